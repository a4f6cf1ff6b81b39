package local.informes.generador;

import javax.naming.Context;
import javax.naming.NamingException;

import local.util.FactoriaConexiones;

import net.util.SicasException;

import org.apache.log4j.Logger;

/**
 * Clase que centraliza la creación de los objetos EJB GeneradorInformes
 * y ConsultaPersistenciaInformes.
 * A la hora de pedir el EJB la conexión necesaria se obtiene de {@link local.util.FactoriaConexiones FactoriaConexiones}.
 * 
 */ 

public final class FactoriaInformes {

	/**
	 * Logger.
	 */
  static Logger logger =  Logger.getLogger(FactoriaInformes.class.getName());

  /**
   * Home interfaces are cached on first successful lookup and shared by all callers; the fields
   * are not synchronized, so concurrent first calls may each do the lookup, with the last
   * assignment winning.
   */
  static GeneradorInformesHome home = null;
  static ConsultaPersistenciaInformesHome consultaHome = null;

  /**
   * Constructor.
   */
  protected FactoriaInformes() {
  }

  /**
   * Obtiene un objeto que implementa la interface GeneradorInformes.
   * @return un objeto que implementa la interface GeneradorInformes.
   * @throws Exception Si no puede obtenerse la conexión es lanzada
   */
   public static GeneradorInformes getGeneradorInformes() throws Exception {
      	Context ctx = null;
      	try {
      	  // A new InitialContext is obtained on every call even when the home is already cached; it
      	  // is closed before returning.
      	  ctx = FactoriaConexiones.getInitialContext();

          if (home == null)
            home = (GeneradorInformesHome) ctx.lookup("SICAS/EJB/BSE/EJBGeneradorInformes");

          // Any lookup or create failure, including a wrong JNDI name or a cast failure, is
          // reported only as SicasException ERINF0011; the cause is in the log.
          return home.create();
      } catch (Exception e) {
        logger.error("Error localizando/creando EJB.", e);
        throw new SicasException("ERINF0011");
      } finally {
        cierra(ctx);
      }
   }

  /**
   * Obtiene un objeto que implementa la interface ConsultaPersistenciaInformes.
   * @return un objeto que implementa la interface ConsultaPersistenciaInformes.
   * @throws Exception Si no puede obtenerse la conexión es lanzada
   */
   public static ConsultaPersistenciaInformes getConsultaPersistenciaInformes() throws Exception {
      	Context ctx = null;
      	try {
      	  ctx = FactoriaConexiones.getInitialContext();

          if (consultaHome == null)
            consultaHome = (ConsultaPersistenciaInformesHome) ctx.lookup("SICAS/EJB/BSE/EJBPersistenciaInformes");

          return consultaHome.create();
      } catch (Exception e) {
        logger.error("Error localizando/creando EJB.", e);
        throw new SicasException("ERINF0011");
      } finally {
        cierra(ctx);
      }
   }

  /**
   * Cierra un contexto; los errores al cerrarlo se ignoran.
   * @param ctx Context, puede ser null
   */
  private static void cierra(Context ctx) {
    if (ctx != null)
      try {
        ctx.close();
      } catch (NamingException ne) {}
  }

  /**
   * Obtiene la revisión.
   * @return String
   */
  public static String getRevision() {
     return "$Id: FactoriaInformes.java,v 2.2 2005/02/15 14:38:21 usuario_b Exp $";
   }

}
