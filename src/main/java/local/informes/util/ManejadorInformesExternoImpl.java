package local.informes.util;

import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;

import local.informes.obj.InformesException;
import local.informes.obj.Plantilla;
import local.seguridad.InterfaceSesionUsuario;

import org.apache.log4j.Logger;

/**
 * Servidor de informes externo: cada manejador remoto pasa sus llamadas a ManejadorInformesImpl.
 * main() crea el registro RMI en esta máquina, registra los manejadores del pool y espera hasta
 * que se le pida aturar().
 */
public class ManejadorInformesExternoImpl extends UnicastRemoteObject implements ManejadorInformesExterno {

  static Logger logger = Logger.getLogger(ManejadorInformesExternoImpl.class.getName());

  /**
   * Registro RMI del servidor; null cuando está parado.
   */
  private static Registry registro = null;

  /**
   * Constructor.
   * @throws RemoteException si no puede exportarse
   */
  public ManejadorInformesExternoImpl() throws RemoteException {
    super();
  }

  public ArrayList rellena(Plantilla[] plantillas, InterfaceSesionUsuario isu) throws InformesException {
    // The cast holds because ManejadorInformesImpl.rellena always builds an ArrayList. The remote
    // signature needs that concrete serializable list.
    return (ArrayList) ManejadorInformesImpl.getInstance().rellena(plantillas, isu);
  }

  public ArrayList rellenaOffLine(Plantilla plantilla, InterfaceSesionUsuario isu) throws InformesException {
    return (ArrayList) ManejadorInformesImpl.getInstance().rellenaOffLine(plantilla, isu);
  }

  public void administraCaches(byte operacion, ArrayList registros) {
    ManejadorInformesImpl.getInstance().administraCaches(operacion, registros);
  }

  public String getRutaBase(byte idCache) {
    return ManejadorInformesImpl.getInstance().getRutaBase(idCache);
  }

  public void aturar() {
    // Unbinds the handlers and wakes main(), which waits one second before exiting so this reply
    // can reach the caller.
    detiene();
  }

  public boolean ping() {
    // Any answer means the server is up; a dead server shows up as a RemoteException instead.
    return true;
  }

  /**
   * Arranca el servidor de informes y termina el programa cuando se le pide aturar().
   * @param args no se usan
   * @throws Exception si no puede arrancarse
   */
  public static void main(String[] args) throws Exception {
    arranca();
    System.out.println("Servidor de informes preparado en " + PoolManejadoresInformes.HOST + ":" + PoolManejadoresInformes.PUERTO
        + " con " + PoolManejadoresInformes.NUMERO_MANEJADORES + " manejadores.");
    synchronized (ManejadorInformesExternoImpl.class) {
      // The loop guards against spurious wakeups; only detiene() sets registro to null.
      while (registro != null)
        ManejadorInformesExternoImpl.class.wait();
    }
    // Se deja tiempo para responder a aturar()
    Thread.sleep(1000);
    logger.info("Servidor de informes detenido.");
    System.exit(0);
  }

  /**
   * Crea el registro RMI, registra los manejadores e inicializa el manejador de informes.
   * @throws RemoteException si no puede crearse el registro
   * @throws AlreadyBoundException si ya hay un manejador registrado
   */
  public static synchronized void arranca() throws RemoteException, AlreadyBoundException {
    // A hostname given on the command line is kept. Otherwise stubs advertise HOST, the same
    // address clients use to find the registry.
    if (System.getProperty("java.rmi.server.hostname") == null)
      System.setProperty("java.rmi.server.hostname", PoolManejadoresInformes.HOST);
    // Fails if the port is already in use, for example by another running instance.
    registro = LocateRegistry.createRegistry(PoolManejadoresInformes.PUERTO);
    for (int i = 0; i < PoolManejadoresInformes.NUMERO_MANEJADORES; i++)
      registro.bind(PoolManejadoresInformes.NOMBRE_MANEJADOR + i, new ManejadorInformesExternoImpl());
    // Rereads the templates folder and empties the cache, so a restart in the same JVM picks up
    // changes.
    ManejadorInformesImpl.getInstance().inicializaInformes();
  }

  /**
   * Retira los manejadores y el registro RMI.
   */
  private static synchronized void detiene() {
    try {
      String[] nombres = registro.list();
      for (int i = 0; i < nombres.length; i++)
        registro.unbind(nombres[i]);
      // Forced unexport frees the port even while calls are still in flight.
      UnicastRemoteObject.unexportObject(registro, true);
    } catch (Exception e) {
      logger.error("Error deteniendo el servidor de informes.", e);
    }
    // Set even when unbinding failed, so main() always ends.
    registro = null;
    // detiene is static synchronized, so it already holds the class lock that notifyAll requires.
    ManejadorInformesExternoImpl.class.notifyAll();
  }

  /**
   * Obtiene la revisión.
   * @return String
   */
  public static String getRevision() {
    return "$Id: ManejadorInformesExternoImpl.java,v 1.1 2026/12/12 $";
  }
}
