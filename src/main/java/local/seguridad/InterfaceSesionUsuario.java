package local.seguridad;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Sesión de un usuario: identidad, idioma y diccionarios.
 */
public interface InterfaceSesionUsuario extends Serializable {

  /**
   * @return identificador del usuario
   */
  public String getIdUsuario();

  /**
   * @return identificador de la entidad gestora (ETG) del usuario
   */
  public String getIdEntidadGestora();

  /**
   * @return idioma del usuario, dos letras
   */
  public String getIdioma();

  /**
   * @return código del idioma del usuario en el diccionario TBFIDIOM
   */
  public int getCodigoIdioma();

  /**
   * @return idiomas disponibles: código del idioma -> descripción
   */
  public HashMap getIdiomasDisponibles();

  /**
   * Obtiene un elemento de un diccionario.
   * @param tabla nombre del diccionario, por ejemplo TBFIDIOM
   * @param codigo código del elemento
   * @param defecto valor cuando el elemento no existe
   * @return descripción del elemento
   */
  public String getElemento(String tabla, String codigo, String defecto);
}
