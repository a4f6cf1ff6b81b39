package local.seguridad;

import java.util.HashMap;

/**
 * Sesión de un usuario. El diccionario TBFIDIOM es también la lista de idiomas disponibles.
 */
public class SesionUsuario implements InterfaceSesionUsuario {

  private String idUsuario;
  private String idEntidadGestora;
  private String idioma;
  private int codigoIdioma;
  private String path;

  /**
   * Diccionarios: nombre de la tabla -> (código -> descripción).
   */
  private HashMap tablas = new HashMap();

  /**
   * Constructor.
   * @param idUsuario identificador del usuario
   * @param idEntidadGestora ETG del usuario
   * @param idioma idioma, dos letras
   * @param codigoIdioma código del idioma en TBFIDIOM
   * @param path carpeta del usuario
   */
  public SesionUsuario(String idUsuario, String idEntidadGestora, String idioma, int codigoIdioma, String path) {
    this.idUsuario = idUsuario;
    this.idEntidadGestora = idEntidadGestora;
    this.idioma = idioma;
    this.codigoIdioma = codigoIdioma;
    this.path = path;
  }

  /**
   * Asigna un diccionario.
   * @param tabla nombre de la tabla, por ejemplo TBFIDIOM
   * @param elementos código -> descripción
   */
  public void setTabla(String tabla, HashMap elementos) {
    // A later call with the same table name replaces the earlier dictionary. The map is kept as
    // given, so later changes to it show up in getElemento.
    tablas.put(tabla, elementos);
  }

  public String getIdUsuario() {
    return idUsuario;
  }

  public String getIdEntidadGestora() {
    return idEntidadGestora;
  }

  public String getIdioma() {
    return idioma;
  }

  public int getCodigoIdioma() {
    return codigoIdioma;
  }

  public HashMap getIdiomasDisponibles() {
    // Returns null until a TBFIDIOM dictionary is set. The map returned is the one stored, so
    // changes made through it change this session's dictionary.
    return (HashMap) tablas.get("TBFIDIOM");
  }

  public String getElemento(String tabla, String codigo, String defecto) {
    // A missing table and a missing code both end in defecto, which may itself be null. A stored
    // value that is not a String throws ClassCastException.
    HashMap elementos = (HashMap) tablas.get(tabla);
    Object valor = elementos == null ? null : elementos.get(codigo);
    return valor == null ? defecto : (String) valor;
  }

  /**
   * @return carpeta del usuario en el sistema de ficheros usuarios
   */
  public String getPath() {
    return path;
  }

  /**
   * Obtiene la revisión.
   * @return String
   */
  public static String getRevision() {
    return "$Id: SesionUsuario.java,v 1.1 2026/12/12 $";
  }
}
