/*
 * Tests run in name order because they share the PoolManejadoresInformes singleton and t3 stops
 * the server. Setup starts the external RMI server and sets sicas.inicio.servidor_informes to "N",
 * which is cleared afterwards. t1 generates through the external server, administers its caches
 * and fills a template off line. t2 checks that each of the two handlers is lent to one caller at
 * a time and that a third caller waits for a release. t3 checks that aturar stops the server,
 * makes generation fail with ERINF0003, and returns its handler to the pool.
 */
package local.informes.generador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import local.informes.obj.InformesException;
import local.informes.obj.Plantilla;
import local.informes.util.ManejadorInformes;
import local.informes.util.ManejadorInformesExternoImpl;
import local.informes.util.PoolManejadoresInformes;
import local.seguridad.SesionUsuario;

import net.obj.InfoProceso;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Servidor de informes externo por RMI y su pool de manejadores (dos, por omisión).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServidorInformesExternoTest {

  private static final SesionUsuario ISU = Pruebas.sesion("u5");

  @BeforeClass
  public static void arranca() throws Exception {
    Pruebas.despliega();
    ManejadorInformesExternoImpl.arranca();
    System.setProperty("sicas.inicio.servidor_informes", "N");
  }

  @AfterClass
  public static void restaura() {
    System.clearProperty("sicas.inicio.servidor_informes");
  }

  private static InfoProceso genera() throws Exception {
    return FactoriaInformes.getGeneradorInformes().generaInformes(Pruebas.solicitud(ISU,
        new ArrayList(Arrays.asList(new Object[] {Pruebas.mapa("TITULO", "externa")})), new ArrayList(), "BSE/carta", null, null, "1"), ISU);
  }

  /** Pide un manejador desde otro hilo; el ID queda en ids[posicion]. */
  private static Thread presta(final PoolManejadoresInformes pool, final int[] ids, final int posicion) {
    Thread hilo = new Thread() {
      public void run() {
        // The ID is written into the shared array, and join makes the write visible to the test
        // thread.
        ids[posicion] = pool.obtenIDdelManejadorExterno();
      }
    };
    hilo.start();
    return hilo;
  }

  @Test
  public void t1_generaEnElServidorExternoYAdministraSusCaches() throws Exception {
    List informes = Pruebas.informes(genera());
    assertEquals(1, informes.size());
    assertEquals("Carta externa para null\n", Pruebas.texto((JasperPrint) informes.get(0)));
    IntermediarioPeticion intermediario = new IntermediarioPeticion(PoolManejadoresInformes.obtenInstancia());
    assertEquals(System.getProperty("sicas.ruta.plantillas"), intermediario.getRutaBase(ManejadorInformes.CACHE_PLANTILLAS));
    intermediario.administraCaches(ManejadorInformes.BORRA_TODO, null);
    // Petición asíncrona (MensajesRellenoEJB)
    Plantilla plantilla = new Plantilla();
    plantilla.setEntidad("BSE");
    plantilla.setNombre("aviso_ca");
    plantilla.setCamposDolarF(Pruebas.mapa("NOMBRE", "Eva"));
    InfoProceso retorno = new InfoProceso(ISU);
    intermediario.rellenaPlantillaOffLine(plantilla, ISU, retorno);
    assertEquals("Aviso null para Eva\n", Pruebas.texto((JasperPrint) Pruebas.informes(retorno).get(0)));
  }

  @Test
  public void t2_cadaManejadorSePrestaAUnSoloLlamante() throws Exception {
    PoolManejadoresInformes pool = PoolManejadoresInformes.obtenInstancia();
    // -1 marks an ID not yet obtained.
    int[] ids = {-1, -1, -1};
    presta(pool, ids, 0).join(5000);
    presta(pool, ids, 1).join(5000);
    // With two handlers numbered 0 and 1, a sum of 1 means the two callers got different handlers.
    assertEquals(1, ids[0] + ids[1]);
    Thread tercero = presta(pool, ids, 2);
    tercero.join(300);
    // After 300 ms the third caller is still waiting, because both handlers are lent.
    assertTrue(tercero.isAlive());
    pool.liberaManejadorInformes(ids[1]);
    tercero.join(5000);
    // Releasing ids[1] hands that same handler to the waiting caller.
    assertEquals(ids[1], ids[2]);
    pool.liberaManejadorInformes(ids[0]);
    // Both handlers go back so t3 starts with a full pool.
    pool.liberaManejadorInformes(ids[2]);
  }

  @Test
  public void t3_aturarDetieneElServidor() throws Exception {
    GeneradorInformesEJB generador = new GeneradorInformesEJB();
    assertTrue(generador.ping());
    generador.aturar();
    assertFalse(generador.ping());
    try {
      genera();
      fail("Se esperaba ERINF0003");
    } catch (InformesException ie) {
      assertEquals("ERINF0003", ie.getMessage());
    }
    // aturar() devuelve su manejador al pool
    PoolManejadoresInformes pool = PoolManejadoresInformes.obtenInstancia();
    int[] ids = {-1, -1};
    presta(pool, ids, 0).join(5000);
    presta(pool, ids, 1).join(5000);
    // Had aturar kept its handler, one of these threads would still be waiting after 5000 ms and
    // its ID would stay -1.
    assertEquals(1, ids[0] + ids[1]);
  }
}
