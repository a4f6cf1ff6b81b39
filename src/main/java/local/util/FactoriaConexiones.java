package local.util;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import local.seguridad.InterfaceSesionUsuario;

import weblogic.jndi.Environment;

/**
 * Obtiene del árbol JNDI del servidor el contexto, las conexiones XA y la UserTransaction.
 */
public final class FactoriaConexiones {

  /**
   * Nombre JNDI del origen de datos XA.
   */
  private static final String ORIGEN_DATOS_XA = "SICAS/JDBC/POOL_XA";

  /**
   * Nombre JNDI de la UserTransaction.
   */
  private static final String USER_TRANSACTION = "javax.transaction.UserTransaction";

  /**
   * Constructor.
   */
  private FactoriaConexiones() {
  }

  /**
   * Obtiene el contexto inicial del servidor.
   * @return Context
   * @throws NamingException si no puede obtenerse
   */
  public static Context getInitialContext() throws NamingException {
    // Every lookup in this class builds a new initial context. None is cached or closed here.
    return new Environment().getInitialContext();
  }

  /**
   * Obtiene una conexión del origen de datos XA.
   * @param autoCommit modo de confirmación automática de la conexión
   * @return Connection
   * @throws NamingException si el origen de datos no está en el árbol JNDI
   * @throws SQLException si no puede obtenerse la conexión
   */
  public static Connection getConnectionXA(boolean autoCommit) throws NamingException, SQLException {
    // The caller owns the returned connection and must close it to give it back to the data
    // source.
    Connection con = ((DataSource) getInitialContext().lookup(ORIGEN_DATOS_XA)).getConnection();
    // This is set on every call, so the connection's mode depends only on the argument and not on
    // how it was last used.
    con.setAutoCommit(autoCommit);
    return con;
  }

  /**
   * Obtiene una conexión del origen de datos XA para un usuario.
   * @param autoCommit modo de confirmación automática de la conexión
   * @param isu sesión de usuario
   * @return Connection
   * @throws NamingException si el origen de datos no está en el árbol JNDI
   * @throws SQLException si no puede obtenerse la conexión
   */
  public static Connection getConnectionXA(boolean autoCommit, InterfaceSesionUsuario isu) throws NamingException, SQLException {
    // The session is ignored. Every user gets a connection from the same XA data source with the
    // same settings.
    return getConnectionXA(autoCommit);
  }

  /**
   * Obtiene la UserTransaction del servidor.
   * @return UserTransaction
   * @throws NamingException si no está en el árbol JNDI
   */
  public static UserTransaction getUserTransaction() throws NamingException {
    // If the name is bound to an object that is not a UserTransaction, the cast throws
    // ClassCastException.
    return (UserTransaction) getInitialContext().lookup(USER_TRANSACTION);
  }

  /**
   * Obtiene la revisión.
   * @return String
   */
  public static String getRevision() {
    return "$Id: FactoriaConexiones.java,v 1.1 2026/12/12 $";
  }
}
