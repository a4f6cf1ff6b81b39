/*
 * Stand-in for WebLogic's JNDI tree (not available here). The tree is built once in each JVM that asks
 * for it and holds what the server would configure: the XA data source (Atomikos over an H2 file
 * database with the schema of sql/informes.sql, AUTO_SERVER so that several processes share it), the
 * UserTransaction (Atomikos), the JMS connection factory of an embedded ActiveMQ broker and the report
 * queues. weblogic.Server binds the EJB homes into it. It is also the default factory (jndi.properties),
 * so that new InitialContext() reaches the same tree.
 */
package weblogic.jndi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.jndi.ReadOnlyContext;
import org.h2.jdbcx.JdbcDataSource;

import com.atomikos.icatch.jta.UserTransactionImp;
import com.atomikos.jdbc.AtomikosDataSourceBean;

public class WLInitialContextFactory implements InitialContextFactory {

  /** Database URL, property sicas.bd.url. */
  public static final String URL_BD = System.getProperty("sicas.bd.url", "jdbc:h2:./bd/sicas;AUTO_SERVER=TRUE");

  private static HashMap arbol = null;

  public Context getInitialContext(Hashtable entorno) {
    synchronized (WLInitialContextFactory.class) {
      // Binding through this context throws OperationNotSupportedException, unlike WebLogic's
      // tree; objects go in only through enlaza.
      return new ReadOnlyContext(entorno, getArbol());
    }
  }

  /** Binds an object into the tree of this JVM. */
  public static synchronized void enlaza(String nombre, Object objeto) {
    getArbol().put(nombre, objeto);
  }

  private static synchronized HashMap getArbol() {
    if (arbol != null)
      return arbol;
    arbol = new HashMap();
    JdbcDataSource h2 = new JdbcDataSource();
    h2.setURL(URL_BD + ";INIT=RUNSCRIPT FROM 'classpath:sql/informes.sql'");
    AtomikosDataSourceBean ds = new AtomikosDataSourceBean();
    ds.setUniqueResourceName("SICAS_XA");
    ds.setXaDataSource(h2);
    ds.setLocalTransactionMode(true);
    ds.setMaxPoolSize(20);
    arbol.put("SICAS/JDBC/POOL_XA", ds);
    arbol.put("javax.transaction.UserTransaction", new UserTransactionImp());
    ActiveMQConnectionFactory factoria = new ActiveMQConnectionFactory("vm://sicas?broker.persistent=false&broker.useJmx=false");
    factoria.setTrustedPackages(Arrays.asList(new String[] {"local", "net", "java"}));
    arbol.put("SICAS/JMS/FACTORIA_INFORMES", factoria);
    String[] colas = {"E", "R", "G", "F"};
    for (int i = 0; i < colas.length; i++)
      arbol.put("SICAS/JMS/COLA_INFORMES_" + colas[i], new ActiveMQQueue("COLA_INFORMES_" + colas[i]));
    return arbol;
  }
}
