package local.informes.util;

import java.util.ArrayList;
import java.util.List;

import local.informes.obj.InformesException;
import local.informes.obj.Plantilla;
import local.seguridad.InterfaceSesionUsuario;

/**
 * Manejador de informes: rellena plantillas y administra sus cachés.
 */
public interface ManejadorInformes {

  /**
   * Operación de administraCaches: quita de la caché los registros cuyas claves se indican.
   */
  public static final byte BORRA_REGISTROS = 1;

  /**
   * Operación de administraCaches: vacía la caché.
   */
  public static final byte BORRA_TODO = 2;

  /**
   * Caché de plantillas compiladas, por clave entidad/nombre.
   */
  public static final byte CACHE_PLANTILLAS = 1;

  /**
   * Rellena las plantillas.
   * @param plantillas Plantilla[]
   * @param isu sesión de usuario
   * @return List de AlmacenInforme, uno por plantilla y en su orden
   * @throws InformesException si alguna plantilla no existe o no puede rellenarse
   */
  public List rellena(Plantilla[] plantillas, InterfaceSesionUsuario isu) throws InformesException;

  /**
   * Rellena una plantilla pedida de forma asíncrona.
   * @param plantilla Plantilla
   * @param isu sesión de usuario
   * @return List con un AlmacenInforme
   * @throws InformesException si la plantilla no existe o no puede rellenarse
   */
  public List rellenaOffLine(Plantilla plantilla, InterfaceSesionUsuario isu) throws InformesException;

  /**
   * Administra una caché.
   * @param operacion BORRA_REGISTROS o BORRA_TODO
   * @param registros claves de los registros, para BORRA_REGISTROS
   * @throws InformesException si falla la operación
   */
  public void administraCaches(byte operacion, ArrayList registros) throws InformesException;

  /**
   * Obtiene la carpeta de una caché.
   * @param idCache CACHE_PLANTILLAS
   * @return la carpeta, o null si la caché no existe
   * @throws InformesException si falla la operación
   */
  public String getRutaBase(byte idCache) throws InformesException;
}
