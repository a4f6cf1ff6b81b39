/*
 * Stand-in for the WebLogic server (not available here). It plays the container's part and no more:
 * it builds the JNDI tree (weblogic.jndi.WLInitialContextFactory), binds the homes of the two session
 * beans, deploys each message-driven bean on its queue, and keeps running. despliega() does the same
 * from a test or another class in the same JVM.
 */
package weblogic;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;

import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.naming.Context;

import local.informes.generador.ConsultaPersistenciaInformes;
import local.informes.generador.ConsultaPersistenciaInformesEJB;
import local.informes.generador.ConsultaPersistenciaInformesHome;
import local.informes.generador.GeneradorInformes;
import local.informes.generador.GeneradorInformesEJB;
import local.informes.generador.GeneradorInformesHome;
import local.informes.generador.MensajesEntradaEJB;
import local.informes.generador.MensajesErrorEJB;
import local.informes.generador.MensajesGeneradoEJB;
import local.informes.generador.MensajesRellenoEJB;

import weblogic.jndi.Environment;
import weblogic.jndi.WLInitialContextFactory;

public class Server {

  private static QueueConnection conexion = null;

  public static void main(String[] args) throws Exception {
    despliega();
    System.out.println("Servidor preparado: EJBGeneradorInformes, EJBPersistenciaInformes y los MDB de COLA_INFORMES_E/R/G/F desplegados.");
    Thread.currentThread().join();
  }

  /** Deploys the beans once in this JVM. */
  public static synchronized void despliega() throws Exception {
    if (conexion != null)
      return;
    Context ctx = new Environment().getInitialContext();
    WLInitialContextFactory.enlaza("SICAS/EJB/BSE/EJBGeneradorInformes",
        home(GeneradorInformesHome.class, GeneradorInformes.class, GeneradorInformesEJB.class));
    WLInitialContextFactory.enlaza("SICAS/EJB/BSE/EJBPersistenciaInformes",
        home(ConsultaPersistenciaInformesHome.class, ConsultaPersistenciaInformes.class, ConsultaPersistenciaInformesEJB.class));
    conexion = ((QueueConnectionFactory) ctx.lookup("SICAS/JMS/FACTORIA_INFORMES")).createQueueConnection();
    despliegaMDB(ctx, "SICAS/JMS/COLA_INFORMES_E", new MensajesEntradaEJB());
    despliegaMDB(ctx, "SICAS/JMS/COLA_INFORMES_R", new MensajesRellenoEJB());
    despliegaMDB(ctx, "SICAS/JMS/COLA_INFORMES_G", new MensajesGeneradoEJB());
    despliegaMDB(ctx, "SICAS/JMS/COLA_INFORMES_F", new MensajesErrorEJB());
    conexion.start();
  }

  private static void despliegaMDB(Context ctx, String cola, MessageDrivenBean bean) throws Exception {
    bean.setMessageDrivenContext((MessageDrivenContext) contexto(MessageDrivenContext.class));
    bean.getClass().getMethod("ejbCreate").invoke(bean);
    QueueSession sesion = conexion.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
    sesion.createReceiver((Queue) ctx.lookup(cola)).setMessageListener((MessageListener) bean);
  }

  /** A home whose create() makes a bean and hands back its remote interface. */
  private static Object home(Class interfazHome, final Class interfazRemota, final Class claseBean) {
    return Proxy.newProxyInstance(Server.class.getClassLoader(), new Class[] {interfazHome}, new InvocationHandler() {
      public Object invoke(Object proxy, Method metodo, Object[] args) throws Throwable {
        // Home methods other than create, such as remove or getEJBMetaData, and even toString,
        // throw here, whereas a container's home answers them.
        if (!metodo.getName().equals("create"))
          throw new RemoteException("Operación no soportada: " + metodo.getName());
        SessionBean bean = (SessionBean) claseBean.getDeclaredConstructor().newInstance();
        bean.setSessionContext((SessionContext) contexto(SessionContext.class));
        claseBean.getMethod("ejbCreate").invoke(bean);
        return Proxy.newProxyInstance(Server.class.getClassLoader(), new Class[] {interfazRemota}, new Delegado(bean));
      }
    });
  }

  /** A bean context: the beans keep it and do not use it. */
  private static Object contexto(Class interfaz) {
    return Proxy.newProxyInstance(Server.class.getClassLoader(), new Class[] {interfaz}, new InvocationHandler() {
      public Object invoke(Object proxy, Method metodo, Object[] args) {
        // Every context call gives null, unlike a container; a boolean method such as
        // getRollbackOnly then fails with NullPointerException.
        return null;
      }
    });
  }

  /** Remote interface of one bean: each call goes to the bean's method of the same signature. */
  private static class Delegado implements InvocationHandler {
    private final Object bean;

    Delegado(Object bean) {
      this.bean = bean;
    }

    public Object invoke(Object proxy, Method metodo, Object[] args) throws Throwable {
      Method destino;
      try {
        destino = bean.getClass().getMethod(metodo.getName(), metodo.getParameterTypes());
      } catch (NoSuchMethodException nsme) {
        throw new RemoteException("Operación no soportada: " + metodo.getName());
      }
      try {
        return destino.invoke(bean, args);
      } catch (InvocationTargetException ite) {
        if (ite.getCause() instanceof RuntimeException || ite.getCause() instanceof Error)
          throw new RemoteException("Error en el EJB.", ite.getCause());
        throw ite.getCause();
      }
    }
  }
}
