package local.informes.util;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import local.informes.obj.AlmacenInforme;
import local.informes.obj.InformesException;
import local.informes.obj.Plantilla;
import local.seguridad.InterfaceSesionUsuario;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

import org.apache.log4j.Logger;

/**
 * Manejador de informes con JasperReports. Las plantillas son &lt;carpeta&gt;/&lt;entidad&gt;/&lt;nombre&gt;.jrxml,
 * bajo la carpeta de la propiedad sicas.ruta.plantillas (por omisión plantillas). Cada plantilla se
 * compila una vez y se guarda en la caché por su clave; se rellena con los parámetros ($P) y con los
 * campos ($F) como fuente de datos de una fila.
 */
public final class ManejadorInformesImpl implements ManejadorInformes {

  static Logger logger = Logger.getLogger(ManejadorInformesImpl.class.getName());

  /**
   * Built eagerly at class load, so the templates folder is read from the system properties at
   * that moment.
   */
  private static ManejadorInformesImpl instancia = new ManejadorInformesImpl();

  /**
   * Carpeta de las plantillas.
   */
  private String rutaPlantillas;

  /**
   * Plantillas compiladas: clave entidad/nombre -> JasperReport.
   */
  private HashMap plantillasCompiladas = new HashMap();

  /**
   * Constructor.
   */
  private ManejadorInformesImpl() {
    inicializaInformes();
  }

  /**
   * @return el manejador de informes
   */
  public static ManejadorInformesImpl getInstance() {
    return instancia;
  }

  /**
   * Vuelve a leer la carpeta de las plantillas y vacía la caché.
   */
  public synchronized void inicializaInformes() {
    rutaPlantillas = System.getProperty("sicas.ruta.plantillas", "plantillas");
    // Without clearing, reports compiled from the old folder would still be served under the same
    // keys.
    plantillasCompiladas.clear();
    logger.info("Manejador de informes inicializado. Plantillas: " + rutaPlantillas);
  }

  public List rellena(Plantilla[] plantillas, InterfaceSesionUsuario isu) throws InformesException {
    ArrayList informes = new ArrayList();
    // Templates are filled in order, and the first failure throws, so a partial list is never
    // returned.
    for (int i = 0; i < plantillas.length; i++) {
      // Una plantilla pedida sólo por ID se ubica por su fila de configuración
      if (plantillas[i].getNombre() == null)
        ubica(plantillas[i], isu);
      // Only compila is synchronized. Filling runs concurrently across callers that share the same
      // compiled report.
      informes.add(new AlmacenInforme(llena(compila(plantillas[i]), plantillas[i])));
    }
    return informes;
  }

  public List rellenaOffLine(Plantilla plantilla, InterfaceSesionUsuario isu) throws InformesException {
    return rellena(new Plantilla[] {plantilla}, isu);
  }

  public synchronized void administraCaches(byte operacion, ArrayList registros) {
    if (operacion == BORRA_TODO)
      plantillasCompiladas.clear();
    else if (operacion == BORRA_REGISTROS)
      plantillasCompiladas.keySet().removeAll(registros);
  }

  public synchronized String getRutaBase(byte idCache) {
    return idCache == CACHE_PLANTILLAS ? rutaPlantillas : null;
  }

  /**
   * Asigna entidad y nombre, con su sufijo de idioma, a una plantilla dada por ID.
   * @param plantilla Plantilla
   * @param isu InterfaceSesionUsuario
   * @throws InformesException ERINF0009 si la plantilla no tiene configuración
   */
  private void ubica(Plantilla plantilla, InterfaceSesionUsuario isu) throws InformesException {
    Connection con = null;
    try {
      con = UtilInformes.getConnection(isu);
      HashMap conf = UtilInformes.getInformeConf(plantilla.getID(), con);
      if (conf == null)
        throw new InformesException("ERINF0009");
      plantilla.setEntidad((String) conf.get("INF_ETG"));
      // For example, INF_NOMBRE "carta" with suffix "_ca" gives nombre "carta_ca"; with no suffix
      // the name is used as stored.
      plantilla.setNombre(conf.get("INF_NOMBRE") + (plantilla.getSufijoIdioma() == null ? "" : plantilla.getSufijoIdioma()));
    } catch (InformesException ie) {
      logger.error("La plantilla con ID " + plantilla.getID() + " no tiene configuración.");
      throw ie;
    } catch (Exception e) {
      logger.error("Error recuperando la configuración de la plantilla " + plantilla.getID(), e);
      throw new InformesException("ERINF0009");
    } finally {
      UtilInformes.cierra(con);
    }
  }

  /**
   * Obtiene la plantilla compilada de la caché, o la compila y la guarda.
   * @param plantilla Plantilla
   * @return JasperReport
   * @throws InformesException ERINF0004 si la plantilla no existe o no compila
   */
  private synchronized JasperReport compila(Plantilla plantilla) throws InformesException {
    JasperReport informe = (JasperReport) plantillasCompiladas.get(plantilla.getClave());
    if (informe == null) {
      // For example, folder "plantillas" and clave "ETG1/carta_ca" give
      // plantillas/ETG1/carta_ca.jrxml.
      String fuente = new File(rutaPlantillas, plantilla.getClave() + ".jrxml").getPath();
      try {
        informe = JasperCompileManager.compileReport(fuente);
      } catch (JRException jre) {
        logger.error("Error compilando la plantilla " + fuente, jre);
        throw new InformesException("ERINF0004");
      }
      // A failed compile is never cached, so the next request tries again.
      plantillasCompiladas.put(plantilla.getClave(), informe);
    }
    return informe;
  }

  /**
   * Rellena una plantilla compilada.
   * @param informe JasperReport
   * @param plantilla Plantilla con sus $P y $F
   * @return JasperPrint
   * @throws InformesException ERINF0005 si falla el rellenado
   */
  private JasperPrint llena(JasperReport informe, Plantilla plantilla) throws InformesException {
    // Se copian los $P porque JasperReports añade sus propios parámetros al mapa
    HashMap parametros = plantilla.getParametrosDolarP() == null ? new HashMap() : new HashMap(plantilla.getParametrosDolarP());
    // Without $F, the empty source yields one record, so a parameters-only template still prints
    // its detail band once. With $F, the single row's fields are the map's keys.
    JRDataSource datos = plantilla.getCamposDolarF() == null ? (JRDataSource) new JREmptyDataSource()
        : new JRMapCollectionDataSource(Collections.singletonList(plantilla.getCamposDolarF()));
    try {
      return JasperFillManager.fillReport(informe, parametros, datos);
    } catch (JRException jre) {
      logger.error("Error rellenando la plantilla " + plantilla.getClave(), jre);
      throw new InformesException("ERINF0005");
    }
  }

  /**
   * Obtiene la revisión.
   * @return String
   */
  public static String getRevision() {
    return "$Id: ManejadorInformesImpl.java,v 1.1 2026/12/12 $";
  }
}
