package local.informes.generador;

/**
 * Fábrica para construir EJB generadores de Informes
 * <p>
 * SICAS/EJB/BSE/EJBGeneradorInformes
 */
public interface GeneradorInformesHome extends javax.ejb.EJBHome {

  /**
   * Crea un nuevo EJB
   * @return GeneradorInformes
   * @throws javax.ejb.CreateException Si ocurre algún problema con la creación del bean.
   * @throws java.rmi.RemoteException Se lanza excepción remota si hay problemas con la red
   */

  public GeneradorInformes create() throws javax.ejb.CreateException, java.rmi.RemoteException;

}
