package net.obj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import local.seguridad.InterfaceSesionUsuario;

/**
 * Datos de entrada o de salida de un proceso, asociados a la sesión de usuario que lo pide.
 */
public class InfoProceso implements Serializable {

  /**
   * Sesión de usuario del proceso.
   */
  private InterfaceSesionUsuario sesion;

  /**
   * Datos del proceso, en orden de alta.
   */
  private ArrayList datos = new ArrayList();

  /**
   * Constructor.
   * @param isu sesión de usuario
   */
  public InfoProceso(InterfaceSesionUsuario isu) {
    this.sesion = isu;
  }

  /**
   * Obtiene el dato de la posición indicada.
   * @param posicion int
   * @return Object
   */
  public Object getDatos(int posicion) {
    // Positions follow the order of addDatos, starting at 0. A position past the end throws
    // IndexOutOfBoundsException.
    return datos.get(posicion);
  }

  /**
   * Obtiene la lista de datos.
   * @return List
   */
  public List getDatos() {
    // Returns the live list, not a copy. Adding or replacing through it changes this object's
    // data.
    return datos;
  }

  /**
   * Añade un dato al final.
   * @param dato Object
   */
  public void addDatos(Object dato) {
    datos.add(dato);
  }

  /**
   * Obtiene la revisión.
   * @return String
   */
  public static String getRevision() {
    return "$Id: InfoProceso.java,v 1.1 2026/12/12 $";
  }
}
