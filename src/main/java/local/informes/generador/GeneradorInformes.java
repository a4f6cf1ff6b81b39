package local.informes.generador;

import java.rmi.RemoteException;

import local.informes.obj.InformesException;
import local.seguridad.SesionUsuario;

import net.obj.InfoProceso;

/**
 * EJB que se encargará del rellenado de plantillas de informes en la generación de informes.
 * 
 */



public interface GeneradorInformes extends javax.ejb.EJBObject {

  /**
   * Rellena las plantillas especificadas con los campos ($F) o con los parámetros ($P) asociados.
   * Si la propiedad sicas.numero.max.informes.solicitud tiene un valor positivo, se generan como
   * máximo tantos informes como el mayor entre ese valor y 10; los mapas sobrantes se descartan.
   * @param datos InfoProceso cuyo dato 0 es una lista donde:<br>
   *        0) lista de mapas de parámetros ($P).<br>
   *        1) lista de mapas de campos ($F).<br>
   *        2) ruta de la plantilla, como entidadGestora/nombrePlantilla.<br>
   *        3) ID de la plantilla. Debe indicarse la ruta o el ID.<br>
   *        6) lista opcional de rutas de plantillas.<br>
   *        7) código del idioma en el diccionario TBFIDIOM, o "ÑÑ" si las plantillas ya vienen sufijadas.<br>
   *        8) true si se quieren serializar los informes generados.<br>
   *        9) clase que serializa los informes.<br>
   *        10) ETG a cuyo asiento asociar los informes.
   * @param isu sesión de usuario
   * @return InfoProceso con el resultado de la generación.
   * @throws InformesException si los datos de la solicitud no son correctos o falla la generación.
   * @throws RemoteException Se lanza excepción remota si hay problemas con la red
   */

  public InfoProceso generaInformes(InfoProceso datos, SesionUsuario isu) throws InformesException, RemoteException;

  /**
   * S'encarrega de realitzar la inicialització del manejador d'informes.
   * @throws RemoteException Se lanza excepción remota si hay problemas con la red
   */
  public void inicializaInformes() throws RemoteException;

}
