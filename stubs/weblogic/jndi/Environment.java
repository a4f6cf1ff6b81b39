/*
 * Stand-in for WebLogic's weblogic.jndi.Environment (not available here): only getInitialContext(),
 * which opens the JNDI tree of this JVM built by WLInitialContextFactory.
 */
package weblogic.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class Environment {

  public Context getInitialContext() throws NamingException {
    // Always this JVM's tree; no provider URL or credentials.
    Hashtable entorno = new Hashtable();
    entorno.put(Context.INITIAL_CONTEXT_FACTORY, WLInitialContextFactory.class.getName());
    return new InitialContext(entorno);
  }
}
