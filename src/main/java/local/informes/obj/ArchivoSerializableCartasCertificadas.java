package local.informes.obj;

import java.io.Serializable;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Carta certificada almacenada: la única clase en la que se serializan los informes guardados.
 */
public class ArchivoSerializableCartasCertificadas implements Serializable {

  /**
   * Renaming or moving this class changes CAR_CLASE, so rows stored under the old name no longer
   * match the lookups.
   */
  private JasperPrint informe;

  /**
   * Constructor.
   * @param informe informe generado de la carta
   */
  public ArchivoSerializableCartasCertificadas(JasperPrint informe) {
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
    return "$Id: ArchivoSerializableCartasCertificadas.java,v 1.1 2026/12/12 $";
  }
}
