package local.informes.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.naming.NamingException;

import local.seguridad.InterfaceSesionUsuario;

/**
 * Deja un aviso sobre un informe en la agenda del usuario (tabla AGE_MENSAJES).
 */
public class EnviarMensajeAgenda {

  /**
   * Estado del aviso de un informe generado.
   */
  public static final int ESTADO_GENERADO = 2;

  private InterfaceSesionUsuario isu;
  private String descripcion;
  private String idInforme;
  private int estado;
  private int causa;

  /**
   * Aviso de un informe generado.
   * @param isu sesión del usuario
   * @param descripcion descripción del informe
   * @param idInforme ID del informe
   */
  public EnviarMensajeAgenda(InterfaceSesionUsuario isu, String descripcion, String idInforme) {
    // A generated report is recorded with cause 0.
    this(isu, descripcion, idInforme, ESTADO_GENERADO, 0);
  }

  /**
   * Aviso de un informe erróneo.
   * @param isu sesión del usuario
   * @param descripcion descripción del informe
   * @param idInforme ID del informe
   * @param estado estado del informe
   * @param causa causa del error
   */
  public EnviarMensajeAgenda(InterfaceSesionUsuario isu, String descripcion, String idInforme, int estado, int causa) {
    this.isu = isu;
    this.descripcion = descripcion;
    this.idInforme = idInforme;
    this.estado = estado;
    this.causa = causa;
  }

  /**
   * Guarda el aviso.
   * @throws NamingException si el origen de datos no está en el árbol JNDI
   * @throws SQLException si no puede guardarse
   */
  public void enviar() throws NamingException, SQLException {
    // Each send opens its own autocommit connection, so the row is committed as soon as
    // executeUpdate returns.
    Connection con = UtilInformes.getConnection(isu);
    try {
      PreparedStatement ps = con.prepareStatement("INSERT INTO AGE_MENSAJES (USR_ID, ETG_ID, INF_ID, AGE_DESCRIPCION, AGE_ESTADO, AGE_CAUSA, AGE_FECHA) VALUES (?,?,?,?,?,?,?)");
      // The user and the managing entity come from the session, so the notice always lands in the
      // caller's own agenda.
      ps.setString(1, isu.getIdUsuario());
      ps.setString(2, isu.getIdEntidadGestora());
      ps.setString(3, idInforme);
      ps.setString(4, descripcion);
      ps.setInt(5, estado);
      ps.setInt(6, causa);
      // This is stamped with this machine's clock at send time, not the time the report was
      // generated.
      ps.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
      ps.executeUpdate();
      ps.close();
    } finally {
      con.close();
    }
  }

  /**
   * Obtiene la revisión.
   * @return String
   */
  public static String getRevision() {
    return "$Id: EnviarMensajeAgenda.java,v 1.1 2026/12/12 $";
  }
}
