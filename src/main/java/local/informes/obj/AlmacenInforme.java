package local.informes.obj;

import java.io.Serializable;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Informe rellenado a partir de una plantilla.
 */
public class AlmacenInforme implements Serializable {

  /**
   * The filled report is part of this object's serialized form, so it travels whole in the lists
   * returned over RMI.
   */
  private JasperPrint informe;

  /**
   * Constructor.
   * @param informe informe rellenado
   */
  public AlmacenInforme(JasperPrint informe) {
    this.informe = informe;
  }

  public JasperPrint getInforme() {
    return informe;
  }

  /**
   * Obtiene la revisión.
   * @return String
   */
  public static String getRevision() {
    return "$Id: AlmacenInforme.java,v 1.1 2026/12/12 $";
  }
}
