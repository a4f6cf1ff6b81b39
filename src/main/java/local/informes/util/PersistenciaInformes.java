package local.informes.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import local.informes.obj.AlmacenInforme;
import local.informes.obj.ArchivoSerializableCartasCertificadas;
import local.informes.obj.InformesException;
import local.seguridad.InterfaceSesionUsuario;

import net.obj.InfoProceso;

import org.apache.log4j.Logger;

/**
 * Almacena y recupera cartas certificadas (tabla INF_CARTAS_CERTIFICADAS), serializadas en
 * ArchivoSerializableCartasCertificadas. Cada carta se guarda con la ETG, la fecha del día en formato
 * FORMATO_FECHA (dd/MM/yyyy), su índice como texto (0 la primera), el nombre de la clase y el ID de
 * la plantilla.
 */
public class PersistenciaInformes {

  static Logger logger = Logger.getLogger(PersistenciaInformes.class.getName());

  /**
   * Formato de la fecha con que se guardan las cartas.
   */
  public static final String FORMATO_FECHA = "dd/MM/yyyy";

  private static final String CLASE = ArchivoSerializableCartasCertificadas.class.getName();

  private InterfaceSesionUsuario isu;
  private String idPlantilla;

  /**
   * Constructor.
   * @param isu sesión de usuario
   * @param idPlantilla ID de la plantilla de las cartas
   */
  public PersistenciaInformes(InterfaceSesionUsuario isu, String idPlantilla) {
    this.isu = isu;
    this.idPlantilla = idPlantilla;
  }

  /**
   * Almacena los informes generados.
   * @param informes InfoProceso cuyo dato 0 es una lista cuyo elemento 0 es la lista de AlmacenInforme
   * @param etg ETG a cuyo asiento se asocian las cartas
   * @throws InformesException ERINF0010 si no pueden almacenarse
   */
  public void almacenaCartasCertificadas(InfoProceso informes, String etg) throws InformesException {
    // Read before the try: a wrongly shaped InfoProceso fails with a runtime exception rather than
    // ERINF0010.
    List lista = (List) ((List) informes.getDatos(0)).get(0);
    // Day only, in the server's time zone. recuperaCartasCertificadas must be given this exact
    // dd/MM/yyyy text.
    String fecha = new SimpleDateFormat(FORMATO_FECHA).format(new Date());
    Connection con = null;
    try {
      con = UtilInformes.getConnection(isu);
      PreparedStatement ps = con.prepareStatement("INSERT INTO INF_CARTAS_CERTIFICADAS (CAR_ETG, CAR_FECHA, CAR_INDICE, CAR_CLASE, INF_ID, CAR_OBJETO) VALUES (?,?,?,?,?,?)");
      // An empty list inserts nothing and still succeeds. With autocommit, a failure midway leaves
      // the earlier letters stored.
      for (int i = 0; i < lista.size(); i++) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bytes);
        // Wrapped so that the stored object's class is the one named in CAR_CLASE.
        oos.writeObject(new ArchivoSerializableCartasCertificadas(((AlmacenInforme) lista.get(i)).getInforme()));
        oos.close();
        ps.setString(1, etg);
        ps.setString(2, fecha);
        // The index is stored as text ("0", "1", ...). Storing again on the same day for the same
        // ETG reuses the same indices.
        ps.setString(3, String.valueOf(i));
        ps.setString(4, CLASE);
        ps.setString(5, idPlantilla);
        ps.setBytes(6, bytes.toByteArray());
        ps.executeUpdate();
      }
      ps.close();
      logger.debug("Almacenadas " + lista.size() + " cartas certificadas de la ETG " + etg + " con fecha " + fecha);
    } catch (Exception e) {
      logger.error("Error almacenando cartas certificadas.", e);
      throw new InformesException("ERINF0010");
    } finally {
      UtilInformes.cierra(con);
    }
  }

  /**
   * Recupera las cartas certificadas de esta plantilla.
   * @param etg ETG a cuyo asiento se asociaron
   * @param fecha fecha de almacenamiento en formato FORMATO_FECHA
   * @param indice índice de la carta como texto
   * @return InfoProceso cuyo dato 0 es la lista de ArchivoSerializableCartasCertificadas encontrados
   * @throws InformesException ERINF0010 si no pueden recuperarse
   */
  public InfoProceso recuperaCartasCertificadas(String etg, String fecha, String indice) throws InformesException {
    ArrayList cartas = new ArrayList();
    Connection con = null;
    try {
      con = UtilInformes.getConnection(isu);
      // Ordered by CAR_ID, since several rows can match when the same day's letters were stored
      // more than once.
      PreparedStatement ps = con.prepareStatement("SELECT CAR_OBJETO FROM INF_CARTAS_CERTIFICADAS WHERE CAR_ETG = ? AND CAR_FECHA = ? AND CAR_INDICE = ? AND CAR_CLASE = ? AND INF_ID = ? ORDER BY CAR_ID");
      ps.setString(1, etg);
      ps.setString(2, fecha);
      ps.setString(3, indice);
      ps.setString(4, CLASE);
      ps.setString(5, idPlantilla);
      ResultSet rs = ps.executeQuery();
      while (rs.next())
        cartas.add(new ObjectInputStream(new ByteArrayInputStream(rs.getBytes(1))).readObject());
      ps.close();
    } catch (Exception e) {
      logger.error("Error recuperando cartas certificadas.", e);
      throw new InformesException("ERINF0010");
    } finally {
      UtilInformes.cierra(con);
    }
    // With no match, the result is an empty list, not an error.
    InfoProceso retorno = new InfoProceso(isu);
    retorno.addDatos(cartas);
    return retorno;
  }

  /**
   * Obtiene la revisión.
   * @return String
   */
  public static String getRevision() {
    return "$Id: PersistenciaInformes.java,v 1.1 2026/12/12 $";
  }
}
