/*
 * Checks that a generation request flagged at list positions 8 to 10 stores the filled letters as
 * certified letters for an ETG, and that recuperaCartasCertificadas returns them filtered by date,
 * index, class, ETG and template. Class setup deploys the server in this JVM and upserts the
 * configuration row for ID_CERT. Each recovery opens a new request, so the repeated loop also
 * checks that recoveries do not hold on to pooled connections.
 */
package local.informes.generador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import local.informes.obj.ArchivoSerializableCartasCertificadas;
import local.informes.obj.InformesException;
import local.seguridad.SesionUsuario;

import net.obj.InfoProceso;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cartas certificadas: almacenamiento al generarlas y recuperación.
 */
public class CartasCertificadasTest {

  private static final String CLASE = "local.informes.obj.ArchivoSerializableCartasCertificadas";
  private static final SesionUsuario ISU = Pruebas.sesion("u2");
  /**
   * The current time makes the ETG unique per run, so letters stored by earlier runs never reach
   * the size assertions.
   */
  private static final String ETG = "ETG" + System.currentTimeMillis();

  @BeforeClass
  public static void despliega() throws Exception {
    Pruebas.despliega();
    // MERGE keyed on INF_ID lets the setup run again without a duplicate-key failure.
    Pruebas.ejecuta("MERGE INTO INF_PLANTILLAS KEY (INF_ID) VALUES (?, ?, ?)", new Object[] {"ID_CERT", "BSE", "aviso"});
  }

  private static List recupera(String fecha, String indice, String clase, String plantilla) throws Exception {
    InfoProceso datos = new InfoProceso(ISU);
    // The recovery request is one list in the fixed order date, index, class, ETG, template; the
    // result's first datum is the list of stored letters.
    datos.addDatos(new ArrayList(Arrays.asList(new Object[] {fecha, indice, clase, ETG, plantilla})));
    return (List) FactoriaInformes.getConsultaPersistenciaInformes().recuperaCartasCertificadas(datos, ISU).getDatos(0);
  }

  private static void fallaCon(String codigo, String clase, String plantilla) throws Exception {
    try {
      // Only class and template vary between the failing cases; date and index stay fixed.
      recupera("01/01/2000", "0", clase, plantilla);
      fail("Se esperaba " + codigo);
    } catch (InformesException ie) {
      assertEquals(codigo, ie.getMessage());
    }
  }

  @Test
  public void almacenaLasCartasGeneradasYLasRecupera() throws Exception {
    InfoProceso solicitud = Pruebas.solicitud(ISU, new ArrayList(Arrays.asList(new Object[] {Pruebas.mapa("TITULO", "certificada")})),
        new ArrayList(Arrays.asList(new Object[] {Pruebas.mapa("NOMBRE", "Primera"), Pruebas.mapa("NOMBRE", "Segunda")})),
        null, "ID_CERT", null, "1");
    // Pruebas.solicitud leaves positions 8, 9 and 10 null; here they switch storage on and give
    // the stored class and the ETG.
    List lista = (List) solicitud.getDatos(0);
    lista.set(8, Boolean.TRUE);
    lista.set(9, CLASE);
    lista.set(10, ETG);
    InfoProceso resultado = FactoriaInformes.getGeneradorInformes().generaInformes(solicitud, ISU);
    // Storing returns one datum holding an empty list, so no filled reports come back to the
    // caller.
    assertEquals(1, resultado.getDatos().size());
    assertEquals(0, ((List) resultado.getDatos(0)).size());

    String hoy = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
    // Más recuperaciones que conexiones tiene el origen de datos (20): ninguna debe quedarse con la suya.
    for (int i = 0; i < 25; i++) {
      // Two field maps were generated, and index "1" yields exactly one letter, the one built from
      // the second map, "Segunda".
      List cartas = recupera(hoy, "1", CLASE, "aviso");
      assertEquals(1, cartas.size());
      assertEquals("Aviso certificada para Segunda\n", Pruebas.texto(((ArchivoSerializableCartasCertificadas) cartas.get(0)).getInforme()));
    }
    // A date with no stored letters gives an empty list, not an error.
    assertEquals(0, recupera("01/01/2000", "1", CLASE, "aviso").size());
  }

  @Test
  public void rechazaOtraClaseYPlantillasSinConfiguracion() throws Exception {
    // Another class and a null class both fail with ERINF0002; a template with no configuration
    // row fails with ERINF0009.
    fallaCon("ERINF0002", "local.informes.obj.Plantilla", "aviso");
    fallaCon("ERINF0002", null, "aviso");
    fallaCon("ERINF0009", CLASE, "sin_configuracion");
  }
}
