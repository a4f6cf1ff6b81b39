package net.util;

/**
 * Excepción general de la aplicación. El mensaje es el código de error, por ejemplo ERINF0011.
 */
public class SicasException extends Exception {

  /**
   * Constructor.
   * @param codigo código del error
   */
  public SicasException(String codigo) {
    // getMessage returns the code unchanged, so callers compare it directly with values such as
    // ERINF0002.
    super(codigo);
  }

  /**
   * Obtiene la revisión.
   * @return String
   */
  public static String getRevision() {
    return "$Id: SicasException.java,v 1.1 2026/12/12 $";
  }
}
