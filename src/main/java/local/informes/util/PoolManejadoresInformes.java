package local.informes.util;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

import org.apache.log4j.Logger;

/**
 * Pool de los manejadores del servidor de informes externo. Cada manejador se presta a un solo
 * llamante a la vez. Propiedades: sicas.servidor_informes.host (por omisión localhost),
 * sicas.servidor_informes.puerto del registro RMI (por omisión 1099) y
 * sicas.servidor_informes.manejadores (por omisión 2).
 */
public final class PoolManejadoresInformes {

  static Logger logger = Logger.getLogger(PoolManejadoresInformes.class.getName());

  /**
   * These are read once at class load. The server and its clients must see the same values to
   * agree on port and names.
   */
  static final String HOST = System.getProperty("sicas.servidor_informes.host", "localhost");
  static final int PUERTO = Integer.getInteger("sicas.servidor_informes.puerto", 1099).intValue();
  /**
   * Must match the server's count, or a lookup fails with NotBoundException. With 0, borrowers
   * wait forever.
   */
  static final int NUMERO_MANEJADORES = Integer.getInteger("sicas.servidor_informes.manejadores", 2).intValue();

  /**
   * Nombre en el registro RMI del manejador de ID i: NOMBRE_MANEJADOR + i.
   */
  static final String NOMBRE_MANEJADOR = "SICAS/ManejadorInformes";

  private static PoolManejadoresInformes instancia = null;

  /**
   * Manejadores prestados, por ID.
   */
  private boolean[] ocupados = new boolean[NUMERO_MANEJADORES];

  /**
   * Constructor.
   */
  private PoolManejadoresInformes() {
  }

  /**
   * @return el pool
   */
  public static synchronized PoolManejadoresInformes obtenInstancia() {
    // Synchronized so that concurrent first calls share one pool.
    if (instancia == null)
      instancia = new PoolManejadoresInformes();
    return instancia;
  }

  /**
   * Presta un manejador: espera hasta que haya uno libre y lo marca como prestado.
   * @return el ID del manejador
   */
  public synchronized int obtenIDdelManejadorExterno() {
    // The lowest free ID wins. When none is free, the caller blocks until liberaManejadorInformes
    // is called.
    while (true) {
      for (int i = 0; i < ocupados.length; i++) {
        if (!ocupados[i]) {
          ocupados[i] = true;
          return i;
        }
      }
      try {
        wait();
      } catch (InterruptedException ie) {
        // The interrupt is logged and the wait resumes; the interrupt status is not restored.
        logger.warn("Interrumpida la espera de un manejador de informes.");
      }
    }
  }

  /**
   * Devuelve un manejador prestado al pool.
   * @param idManejador int
   */
  public synchronized void liberaManejadorInformes(int idManejador) {
    // Callers must release exactly the ID they borrowed, once. A second release frees a handler
    // that someone else may be using.
    ocupados[idManejador] = false;
    notifyAll();
  }

  /**
   * Obtiene la referencia remota de un manejador.
   * @param idManejador int
   * @return ManejadorInformesExterno
   * @throws RemoteException si el servidor de informes no responde
   * @throws NotBoundException si el manejador no está registrado
   */
  public ManejadorInformesExterno obtenManejadorInformes(int idManejador) throws RemoteException, NotBoundException {
    // Looked up on every call with no caching. getRegistry makes no network call; only lookup
    // does.
    return (ManejadorInformesExterno) LocateRegistry.getRegistry(HOST, PUERTO).lookup(NOMBRE_MANEJADOR + idManejador);
  }

  /**
   * Obtiene la revisión.
   * @return String
   */
  public static String getRevision() {
    return "$Id: PoolManejadoresInformes.java,v 1.1 2026/12/12 $";
  }
}
