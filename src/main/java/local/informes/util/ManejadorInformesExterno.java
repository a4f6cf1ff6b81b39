package local.informes.util;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;

import local.informes.obj.InformesException;
import local.informes.obj.Plantilla;
import local.seguridad.InterfaceSesionUsuario;

/**
 * Manejador de informes del servidor de informes externo, al que se llama por RMI.
 */
public interface ManejadorInformesExterno extends Remote {

  /**
   * @see ManejadorInformes#rellena(Plantilla[], InterfaceSesionUsuario)
   */
  public ArrayList rellena(Plantilla[] plantillas, InterfaceSesionUsuario isu) throws InformesException, RemoteException;

  /**
   * @see ManejadorInformes#rellenaOffLine(Plantilla, InterfaceSesionUsuario)
   */
  public ArrayList rellenaOffLine(Plantilla plantilla, InterfaceSesionUsuario isu) throws InformesException, RemoteException;

  /**
   * @see ManejadorInformes#administraCaches(byte, ArrayList)
   */
  public void administraCaches(byte operacion, ArrayList registros) throws InformesException, RemoteException;

  /**
   * @see ManejadorInformes#getRutaBase(byte)
   */
  public String getRutaBase(byte idCache) throws InformesException, RemoteException;

  /**
   * Detiene el servidor de informes después de responder.
   * @throws RemoteException si hay problemas con la red
   */
  public void aturar() throws RemoteException;

  /**
   * @return true si el servidor de informes responde
   * @throws RemoteException si hay problemas con la red
   */
  public boolean ping() throws RemoteException;
}
