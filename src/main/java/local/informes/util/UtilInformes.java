package local.informes.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

import javax.naming.NamingException;

import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;

import net.obj.InfoProceso;

/**
 * Utilidades de informes: conexión y configuración de las plantillas (tabla INF_PLANTILLAS).
 */
public final class UtilInformes {

  /**
   * Constructor.
   */
  private UtilInformes() {
  }

  /**
   * Obtiene una conexión con confirmación automática.
   * @param isu sesión de usuario
   * @return Connection
   * @throws NamingException si el origen de datos no está en el árbol JNDI
   * @throws SQLException si no puede obtenerse la conexión
   */
  public static Connection getConnection(InterfaceSesionUsuario isu) throws NamingException, SQLException {
    // true requests autocommit, so each statement run by the callers is committed on its own.
    return FactoriaConexiones.getConnectionXA(true, isu);
  }

  /**
   * Cierra una conexión, si la hay, sin propagar errores.
   * @param con Connection
   */
  public static void cierra(Connection con) {
    try {
      if (con != null)
        con.close();
    } catch (SQLException sqle) { }
  }

  /**
   * Obtiene la configuración de una plantilla por su nombre y su entidad.
   * @param plantilla nombre de la plantilla, sin sufijo de idioma
   * @param etg entidad gestora de la plantilla
   * @param con conexión
   * @param infoProceso proceso que hace la consulta
   * @return HashMap columna -> valor de la fila, con INF_ID entre sus claves; null si no hay fila
   * @throws SQLException si falla la consulta
   */
  public static HashMap getInformeConfExtra(String plantilla, String etg, Connection con, InfoProceso infoProceso) throws SQLException {
    PreparedStatement ps = con.prepareStatement("SELECT * FROM INF_PLANTILLAS WHERE INF_NOMBRE = ? AND INF_ETG = ?");
    ps.setString(1, plantilla);
    ps.setString(2, etg);
    return leeFila(ps);
  }

  /**
   * Obtiene la configuración de una plantilla por su ID.
   * @param idPlantilla ID de la plantilla
   * @param con conexión
   * @return HashMap columna -> valor de la fila, con INF_ETG e INF_NOMBRE; null si no hay fila
   * @throws SQLException si falla la consulta
   */
  public static HashMap getInformeConf(String idPlantilla, Connection con) throws SQLException {
    PreparedStatement ps = con.prepareStatement("SELECT * FROM INF_PLANTILLAS WHERE INF_ID = ?");
    ps.setString(1, idPlantilla);
    return leeFila(ps);
  }

  /**
   * Ejecuta la consulta y cierra la sentencia.
   * @param ps PreparedStatement
   * @return HashMap columna -> valor de la primera fila; null si no hay fila
   * @throws SQLException si falla la consulta
   */
  private static HashMap leeFila(PreparedStatement ps) throws SQLException {
    try {
      ResultSet rs = ps.executeQuery();
      // Only the first row is read; further matches are ignored.
      if (!rs.next())
        return null;
      HashMap fila = new HashMap();
      ResultSetMetaData md = rs.getMetaData();
      for (int i = 1; i <= md.getColumnCount(); i++)
        fila.put(md.getColumnName(i), rs.getString(i));
      return fila;
    } finally {
      // Closing the statement also closes its result set, per JDBC.
      ps.close();
    }
  }

  /**
   * Obtiene la revisión.
   * @return String
   */
  public static String getRevision() {
    return "$Id: UtilInformes.java,v 1.1 2026/12/12 $";
  }
}
