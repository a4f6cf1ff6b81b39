package local.informes.generador;

/**
 * Factoría para crear EJB de consultas a informes persistentes.
 * 
 */

public interface ConsultaPersistenciaInformesHome extends javax.ejb.EJBHome {

  /**
   * Each call returns a new remote reference to the stateless bean.
   */
  public ConsultaPersistenciaInformes create() throws javax.ejb.CreateException, java.rmi.RemoteException;

}
