/*
 * Posts asynchronous report requests to the COLA_INFORMES_E queue, each an ObjectMessage holding a
 * list of Plantilla and session. It then polls AGE_MENSAJES and INF_INFORMES until the notices
 * appear. It checks that generated reports are stored gzipped and serialized under the user's path
 * with state "2", and that a missing template ends in state "4". It also checks that malformed
 * messages add no rows, and that MensajesErrorEJB logs one ERROR when a message lacks its estado
 * and causa properties. One JMS connection, session and sender serve all tests and are closed
 * after the class.
 */
package local.informes.generador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.Context;

import local.informes.obj.Plantilla;
import local.seguridad.SesionUsuario;
import local.util.FactoriaConexiones;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Peticiones asíncronas: alta, rellenado y avisos en la agenda.
 */
public class MensajesInformesTest {

  private static QueueConnection conexion;
  private static QueueSession sesion;
  private static QueueSender emisor;

  @BeforeClass
  public static void despliega() throws Exception {
    Pruebas.despliega();
    Context ctx = FactoriaConexiones.getInitialContext();
    conexion = ((QueueConnectionFactory) ctx.lookup("SICAS/JMS/FACTORIA_INFORMES")).createQueueConnection();
    // A non-transacted AUTO_ACKNOWLEDGE session sends each message at once, with no commit to wait
    // for.
    sesion = conexion.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
    emisor = sesion.createSender((Queue) ctx.lookup("SICAS/JMS/COLA_INFORMES_E"));
  }

  @AfterClass
  public static void cierra() throws Exception {
    conexion.close();
  }

  private static void pide(String nombre, String titulo, SesionUsuario isu) throws Exception {
    Plantilla plantilla = new Plantilla();
    plantilla.setEntidad("BSE");
    plantilla.setNombre(nombre);
    plantilla.setParametrosDolarP(Pruebas.mapa("TITULO", titulo));
    // NOMBRE is the user id, so each generated text shows which session it came from.
    plantilla.setCamposDolarF(Pruebas.mapa("NOMBRE", isu.getIdUsuario()));
    plantilla.setDescripcion("Informe " + titulo);
    plantilla.setValidez("30");
    // The message body is a list whose first element is the Plantilla and whose second is the
    // session.
    emisor.send(sesion.createObjectMessage(new ArrayList(Arrays.asList(new Object[] {plantilla, isu}))));
  }

  /** Espera a que el usuario tenga el número de avisos indicado y los devuelve: estado, causa, informe. */
  private static List avisos(String usuario, int numero) throws Exception {
    List avisos = null;
    // Polls up to 300 times, 100 ms apart (about 30 seconds). On timeout it returns the last,
    // shorter result, so the caller's assertions show the shortfall.
    for (int i = 0; i < 300; i++) {
      avisos = Pruebas.ejecuta("SELECT AGE_ESTADO, AGE_CAUSA, INF_ID FROM AGE_MENSAJES WHERE USR_ID = ? ORDER BY AGE_ID", new Object[] {usuario});
      if (avisos.size() >= numero)
        break;
      Thread.sleep(100);
    }
    return avisos;
  }

  private static List informes(String usuario) throws Exception {
    return Pruebas.ejecuta("SELECT INF_ESTADO, INF_TIEMPO_PROCESO, INF_RUTA, INF_ID FROM INF_INFORMES WHERE USR_ID = ? ORDER BY INF_ID", new Object[] {usuario});
  }

  @Test
  public void generaLasPeticionesYAvisaEnLaAgenda() throws Exception {
    // A per-run user id keeps rows from earlier runs out of both queries.
    SesionUsuario isu = Pruebas.sesion("u3-" + System.currentTimeMillis());
    pide("carta_ca", "A1", isu);
    pide("aviso_ca", "A2", isu);
    List avisos = avisos(isu.getIdUsuario(), 2);
    List informes = informes(isu.getIdUsuario());
    assertEquals(2, informes.size());
    for (int i = 0; i < 2; i++) {
      List informe = (List) informes.get(i);
      // Both queries sort by report ID, so notice i belongs to report i: state "2", cause "0", and
      // that report's ID.
      assertEquals("2", informe.get(0));
      assertTrue(Long.parseLong((String) informe.get(1)) >= 0);
      assertTrue(((String) informe.get(2)).startsWith(isu.getPath() + "/informes/inf"));
      assertEquals(Arrays.asList(new String[] {"2", "0", (String) informe.get(3)}), avisos.get(i));
      // The stored path is relative to the sicas.t3.usuarios folder, as T3Util resolves the
      // usuarios file system when the property is set.
      ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(new FileInputStream(
          new File(System.getProperty("sicas.t3.usuarios"), (String) informe.get(2)))));
      String texto = Pruebas.texto((JasperPrint) ois.readObject());
      ois.close();
      assertEquals((i == 0 ? "Carta A1" : "Aviso A2") + " para " + isu.getIdUsuario() + "\n", texto);
    }
  }

  @Test
  public void unaPlantillaInexistenteTerminaEnErrorYUnMensajeIncorrectoSeDescarta() throws Exception {
    SesionUsuario isu = Pruebas.sesion("u4-" + System.currentTimeMillis());
    int informesAntes = Pruebas.ejecuta("SELECT INF_ID FROM INF_INFORMES", new Object[0]).size();
    // Neither a list whose first element is not a Plantilla nor a TextMessage may create a report
    // row.
    emisor.send(sesion.createObjectMessage(new ArrayList(Arrays.asList(new Object[] {"no es una plantilla", isu}))));
    emisor.send(sesion.createTextMessage("no es una petición"));
    pide("inexistente_ca", "A3", isu);
    List avisos = avisos(isu.getIdUsuario(), 1);
    List informes = informes(isu.getIdUsuario());
    assertEquals(1, informes.size());
    assertEquals("4", ((List) informes.get(0)).get(0));
    assertEquals(Arrays.asList(new String[] {"4", "0", (String) ((List) informes.get(0)).get(3)}), avisos.get(0));
    // Only the request for the missing template adds a row, so the global count grows by exactly
    // one.
    assertEquals(informesAntes + 1, Pruebas.ejecuta("SELECT INF_ID FROM INF_INFORMES", new Object[0]).size());
  }

  @Test
  public void unAvisoDeErrorQueNoPuedeDejarseQuedaEnElRegistroDeErrores() throws Exception {
    final List errores = new ArrayList();
    // Collects only events at ERROR or above from the MensajesErrorEJB logger.
    AppenderSkeleton registro = new AppenderSkeleton() {
      protected void append(LoggingEvent evento) {
        if (evento.getLevel().isGreaterOrEqual(Level.ERROR))
          errores.add(evento);
      }
      public void close() {
      }
      public boolean requiresLayout() {
        return false;
      }
    };
    Logger logger = Logger.getLogger(MensajesErrorEJB.class.getName());
    logger.addAppender(registro);
    try {
      // Sin las propiedades estado y causa
      ObjectMessage mensaje = sesion.createObjectMessage(new ArrayList(Arrays.asList(new Object[] {Pruebas.sesion("u6")})));
      mensaje.setStringProperty("descripcion", "Informe A4");
      mensaje.setStringProperty("idInforme", "1");
      // onMessage is called directly, so the error is logged in this thread before the assertion.
      // The appender is removed in finally so later tests are not captured.
      new MensajesErrorEJB().onMessage(mensaje);
    } finally {
      logger.removeAppender(registro);
    }
    assertEquals(1, errores.size());
  }
}
