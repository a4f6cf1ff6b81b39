package local.informes.obj;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Plantilla de informe que se quiere rellenar: su ubicación (entidad/nombre o ID), su idioma y los
 * valores de sus campos ($F) y parámetros ($P). Viaja en los mensajes JMS y en las llamadas RMI.
 */
public class Plantilla implements Serializable, Cloneable {

  private String entidad;
  private String nombre;
  private String id;
  /**
   * Includes the underscore; ubica appends it unchanged to the configured name.
   */
  private String sufijoIdioma;
  private String codigoSufijoIdioma;
  private boolean tieneCamposOParametros;
  /**
   * The $F values become the single data row. The $P map is copied before filling, so the fill
   * does not alter this map.
   */
  private HashMap camposDolarF;
  private HashMap parametrosDolarP;
  private String validez;
  private String descripcion;
  private String tipoEmision;
  private String impresora;

  /**
   * Clave de la plantilla: entidad/nombre, con el sufijo de idioma en el nombre si lo lleva.
   * @return String
   */
  public String getClave() {
    // This is both the cache key and the template path under the templates folder. For example,
    // entidad "ETG1" and nombre "carta_ca" give "ETG1/carta_ca". Each language suffix is therefore
    // a separate entry. A null entidad yields the text "null".
    return entidad + "/" + nombre;
  }

  /**
   * Copia de la plantilla sin los mapas de campos ($F) ni de parámetros ($P).
   * @return Object una Plantilla
   */
  public Object cuasiClon() {
    try {
      // This is a shallow copy, so strings and settings are shared. The maps are cleared only in
      // the copy, and the original keeps its $F and $P.
      Plantilla copia = (Plantilla) clone();
      copia.camposDolarF = null;
      copia.parametrosDolarP = null;
      return copia;
    } catch (CloneNotSupportedException cnse) {
      // This cannot happen while the class implements Cloneable. It is rethrown unchecked so
      // callers need not handle it.
      throw new IllegalStateException(cnse.getMessage());
    }
  }

  public String getEntidad() {
    return entidad;
  }

  public void setEntidad(String entidad) {
    this.entidad = entidad;
  }

  public String getNombre() {
    return nombre;
  }

  public void setNombre(String nombre) {
    this.nombre = nombre;
  }

  public String getID() {
    return id;
  }

  public void setID(String id) {
    this.id = id;
  }

  /**
   * @return sufijo de idioma con su guion bajo, por ejemplo "_ca"
   */
  public String getSufijoIdioma() {
    return sufijoIdioma;
  }

  public void setSufijoIdioma(String sufijoIdioma) {
    this.sufijoIdioma = sufijoIdioma;
  }

  public void setCodigoSufijoIdioma(String codigoSufijoIdioma) {
    this.codigoSufijoIdioma = codigoSufijoIdioma;
  }

  public void setTieneCamposOParametros(boolean tieneCamposOParametros) {
    this.tieneCamposOParametros = tieneCamposOParametros;
  }

  public HashMap getCamposDolarF() {
    return camposDolarF;
  }

  public void setCamposDolarF(HashMap camposDolarF) {
    this.camposDolarF = camposDolarF;
  }

  public HashMap getParametrosDolarP() {
    return parametrosDolarP;
  }

  public void setParametrosDolarP(HashMap parametrosDolarP) {
    this.parametrosDolarP = parametrosDolarP;
  }

  /**
   * @return validez del informe en días, como texto numérico
   */
  public String getValidez() {
    return validez;
  }

  public void setValidez(String validez) {
    this.validez = validez;
  }

  public String getDescripcion() {
    return descripcion;
  }

  public void setDescripcion(String descripcion) {
    this.descripcion = descripcion;
  }

  public String getTipoEmision() {
    return tipoEmision;
  }

  public void setTipoEmision(String tipoEmision) {
    this.tipoEmision = tipoEmision;
  }

  public String getImpresora() {
    return impresora;
  }

  public void setImpresora(String impresora) {
    this.impresora = impresora;
  }

  /**
   * Obtiene la revisión.
   * @return String
   */
  public static String getRevision() {
    return "$Id: Plantilla.java,v 1.1 2026/12/12 $";
  }
}
