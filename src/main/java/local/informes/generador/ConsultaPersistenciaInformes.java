package local.informes.generador;

import local.informes.obj.InformesException;
import local.seguridad.SesionUsuario;

import net.obj.InfoProceso;

/**
 * EJB para consultar informes almacenados en forma de objetos serializados.
 * 
 */

public interface ConsultaPersistenciaInformes extends javax.ejb.EJBObject {
  /**
   * Recupera informes de un expediente almacenados en forma de objeto
   * serializado.
   * Este método recupera informes de un tipo concreto para usarlos en el
   * alta de envío.
   * @param datos InfoProceso en el cual hay una lista donde get(0) es
   *        un String con la fecha, get(1) es el índice en forma
   *        de String que referencia al informe descrito, get(2) es el
   *        nombre de la clase serializada, get(3) es el ETG y get(4) es el nombre de la plantilla.
   *        Es requisito INDISPENSABLE que la fecha coincida en formato y valor
   *        con la guardada en la base de datos.<br>
   *        El único valor admitido para get(2) es
   *        local.informes.obj.ArchivoSerializableCartasCertificadas.
   * @param isu Sesión de usuario.
   * @return InfoProceso con los informes recuperados.
   * @throws InformesException si el objeto InfoProceso presenta problemas.
   * @throws java.rmi.RemoteException Se lanza excepción remota si hay problemas con la red
   */
  
  public InfoProceso recuperaCartasCertificadas(InfoProceso datos, SesionUsuario isu) throws InformesException, java.rmi.RemoteException;
}
