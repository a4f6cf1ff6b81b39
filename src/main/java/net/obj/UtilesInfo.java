package net.obj;

/**
 * Utilidades generales.
 */
public final class UtilesInfo {

  /**
   * Constructor.
   */
  private UtilesInfo() {
  }

  /**
   * Compara dos cadenas admitiendo nulos: dos nulos son iguales.
   * @param a String
   * @param b String
   * @return boolean
   */
  public static boolean areStringEquals(String a, String b) {
    // Null equals only null. Otherwise the comparison is String.equals, so "ca" and "CA" differ.
    return a == null ? b == null : a.equals(b);
  }

  /**
   * Obtiene la revisión.
   * @return String
   */
  public static String getRevision() {
    return "$Id: UtilesInfo.java,v 1.1 2026/12/12 $";
  }
}
