package local.informes.generador;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;

import local.informes.obj.InformesException;
import local.informes.util.PersistenciaInformes;
import local.informes.util.UtilInformes;
import local.seguridad.InterfaceSesionUsuario;
import local.seguridad.SesionUsuario;

import net.obj.InfoProceso;

import org.apache.log4j.Logger;

/**
 * EJB sin estado para consultar informes almacenados.
 */

public class ConsultaPersistenciaInformesEJB implements javax.ejb.SessionBean {

    /**
    Logger. */
    static Logger logger = Logger.getLogger(ConsultaPersistenciaInformesEJB.class.getName());
 /**
    Contexto. */
  private javax.ejb.SessionContext ctx;

  public void ejbActivate() {
  }

  public void ejbPassivate() {
  }

  public void ejbRemove() {
  }

  public void setSessionContext(javax.ejb.SessionContext ctx) {
    this.ctx = ctx;
  }

  public void ejbCreate() {}

  /**
   * Recupera informes de un expediente almacenados en forma de objeto
   * serializado.
   * Este método recupera informes de un tipo concreto para usarlos en el
   * alta de envío.
   * @param datos InfoProceso en el cual hay una lista donde get(0) es
   *        un String con la fecha, get(1) es un String
   *        con el índice del informe referenciado, get(2) es un
   *        String con el nombre de la clase serializada, get(3) es el ETG
   *        y get(4) es el nombre de la plantilla. El único valor admitido
   *        para get(2) es local.informes.obj.ArchivoSerializableCartasCertificadas.
   *        Es requisito INDISPENSABLE que la fecha coincida en formato y valor
   *        con la guardada en la base de datos. 
   * @param isu Sesión de usuario.
   * @return InfoProceso con los informes recuperados.
   * @throws InformesException si el objeto InfoProceso presenta problemas.
   */
  public InfoProceso recuperaCartasCertificadas(InfoProceso datos, SesionUsuario isu) throws InformesException {
        // Any missing element, wrong type or null value in the request list surfaces as a
        // NullPointerException or cast failure; NullPointerExceptions are turned into ERINF0002 by
        // the catch below.
        List lista = null;
        String etg = null;
        String fecha = null;
        String indice = null;        
        String clase = null;
        String plantilla = null;

        try {
          // The request list is dato 0 of the InfoProceso and must hold at least five elements,
          // read by position: 0 fecha, 1 índice, 2 clase, 3 ETG, 4 plantilla.
          lista = (List) datos.getDatos(0);
          etg = (String) lista.get(3);
          fecha = (String) lista.get(0);
          indice = (String) lista.get(1);          
          clase = (String) lista.get(2);
          plantilla = (String) lista.get(4);

          if (logger.isDebugEnabled ()) logger.debug("ETG: " + etg + "fecha: " + fecha + " índice: " + indice + " clase: " + clase + "plantilla: " + plantilla);
          
          // The empty branch is the accepted path: only this exact class name continues; any other
          // name is logged and rejected with ERINF0002. A null clase throws NullPointerException
          // and ends in the same code.
          if (clase.equals("local.informes.obj.ArchivoSerializableCartasCertificadas")) {            

          } else {
            logger.error("Se ha solicitado serializar los informes generados pero con una clase no reconocida. Clase: " + clase);
            throw new InformesException("ERINF0002");
          }

          // The template ID is resolved from the template name before the lookup, so a template
          // unknown to the configuration fails here with ERINF0009, not as a missing report.
          PersistenciaInformes persistenciaInformes = new PersistenciaInformes(isu, recuperaIDPlantilla(plantilla, isu));
          // fecha is passed as given; it has to match the stored value in both format and value,
          // or nothing is found.
          return  persistenciaInformes.recuperaCartasCertificadas(etg, fecha, indice);
            
        } catch (NullPointerException npe) {
          if (logger.isDebugEnabled())
            logger.debug("Error en el objeto infoProceso.", npe);
          throw new InformesException("ERINF0002");
        }
  }

/**
 * Recupera id de plantilla. 
 * @param plantilla String
 * @param isu InterfaceSesionUsuario
 * @return String
 * @throws InformesException
 */  
  private String recuperaIDPlantilla(String plantilla, InterfaceSesionUsuario isu) throws InformesException {
    Connection cx = null;
    try {
      // A fresh InfoProceso is created for the configuration lookup so the caller's request object
      // is not touched.
      InfoProceso ipNuevo = new InfoProceso(isu);
      cx = UtilInformes.getConnection(isu);
      HashMap datosExtra = UtilInformes.getInformeConfExtra(plantilla,isu.getIdEntidadGestora(),cx, ipNuevo);
      // Returns null if the configuration map has no INF_ID entry; every exception, including a
      // null map, becomes ERINF0009.
      return (String) datosExtra.get("INF_ID");
    } catch (Exception e) {
      logger.error("Error recuperando ID de plantilla.", e);
      throw new InformesException("ERINF0009");      
    } finally {
      UtilInformes.cierra(cx);
    }
  }
/**
   * Recupera Revision
   * @return String
   */
  public static String getRevision() {
    return "$Id: ConsultaPersistenciaInformesEJB.java,v 2.4 2011/01/03 08:05:37 usuario_a Exp $";
	}
}
