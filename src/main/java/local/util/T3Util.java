package local.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Acceso a los sistemas de ficheros con nombre del servidor. Cada sistema de ficheros es una
 * carpeta, dada por la propiedad sicas.t3.&lt;nombre&gt; (por omisión t3/&lt;nombre&gt;).
 */
public final class T3Util {

  /**
   * Constructor.
   */
  private T3Util() {
  }

  /**
   * Abre un fichero para escritura, creando las carpetas que falten.
   * @param sistemaFicheros nombre del sistema de ficheros, por ejemplo usuarios
   * @param ruta ruta del fichero dentro del sistema de ficheros
   * @return OutputStream
   * @throws IOException si no puede crearse
   */
  public static OutputStream getOutputStream(String sistemaFicheros, String ruta) throws IOException {
    File fichero = getFichero(sistemaFicheros, ruta);
    // The result of mkdirs is ignored. If the folders cannot be created, the failure shows up as a
    // FileNotFoundException on the next line.
    fichero.getParentFile().mkdirs();
    // An existing file at the same path is overwritten from the start.
    return new FileOutputStream(fichero);
  }

  /**
   * Borra un fichero.
   * @param sistemaFicheros nombre del sistema de ficheros
   * @param ruta ruta del fichero dentro del sistema de ficheros
   * @return true si se ha borrado
   */
  public static boolean borraFichero(String sistemaFicheros, String ruta) {
    // Returns false both when the file does not exist and when it cannot be deleted.
    return getFichero(sistemaFicheros, ruta).delete();
  }

  /**
   * Fichero de una ruta dentro de un sistema de ficheros.
   * @param sistemaFicheros String
   * @param ruta String
   * @return File
   */
  private static File getFichero(String sistemaFicheros, String ruta) {
    // A relative default is resolved against the JVM working directory. An absolute ruta is joined
    // under the folder. For example, usuarios with "/u3/informes/inf1" gives
    // t3/usuarios/u3/informes/inf1.
    return new File(System.getProperty("sicas.t3." + sistemaFicheros, "t3/" + sistemaFicheros), ruta);
  }

  /**
   * Obtiene la revisión.
   * @return String
   */
  public static String getRevision() {
    return "$Id: T3Util.java,v 1.1 2026/12/12 $";
  }
}
