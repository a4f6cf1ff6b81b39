package local.informes.obj;

import net.util.SicasException;

/**
 * Excepción de la generación de informes. El mensaje es el código de error, por ejemplo ERINF0002.
 */
public class InformesException extends SicasException {

  /**
   * Constructor.
   * @param codigo código del error
   */
  public InformesException(String codigo) {
    // The message is only the code, so no detail of the underlying cause travels with the
    // exception.
    super(codigo);
  }

  /**
   * Obtiene la revisión.
   * @return String
   */
  public static String getRevision() {
    return "$Id: InformesException.java,v 1.1 2026/12/12 $";
  }
}
