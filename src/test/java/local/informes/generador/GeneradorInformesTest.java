/*
 * Drives generaInformes through requests built by Pruebas.solicitud and compares the concatenated
 * text of the returned JasperPrints. It covers the three ways of naming templates: a path at
 * position 2, a configuration ID at position 3, and a list at position 6. It also covers the
 * language suffix, rejection codes, the per-request cap read from a system property, and template
 * cache eviction through IntermediarioPeticionWL. Class setup upserts the ID_CARTA configuration
 * row used by the ID test.
 */
package local.informes.generador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import local.informes.obj.InformesException;
import local.informes.util.ManejadorInformes;
import local.seguridad.SesionUsuario;

import net.obj.InfoProceso;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Generación inmediata con el manejador de informes del servidor.
 */
public class GeneradorInformesTest {

  private static final SesionUsuario ISU = Pruebas.sesion("u1");

  @BeforeClass
  public static void despliega() throws Exception {
    Pruebas.despliega();
    Pruebas.ejecuta("MERGE INTO INF_PLANTILLAS KEY (INF_ID) VALUES (?, ?, ?)", new Object[] {"ID_CARTA", "BSE", "carta"});
  }

  private static ArrayList lista(Object[] elementos) {
    return new ArrayList(Arrays.asList(elementos));
  }

  /**
   * Returns the JasperPrints taken from the AlmacenInforme objects in the list at datum 0, element
   * 0 of the result.
   */
  private static List genera(List dolarP, List dolarF, String ruta, String id, List plantillas, String idioma) throws Exception {
    return Pruebas.informes(FactoriaInformes.getGeneradorInformes().generaInformes(
        Pruebas.solicitud(ISU, dolarP, dolarF, ruta, id, plantillas, idioma), ISU));
  }

  /**
   * Texts are joined in list order, so each assertion also fixes the order of the reports.
   */
  private static String textos(List informes) {
    String textos = "";
    for (int i = 0; i < informes.size(); i++)
      textos += Pruebas.texto((JasperPrint) informes.get(i));
    return textos;
  }

  /**
   * Every failing case uses language "1", so only the template naming and the data vary.
   */
  private static void fallaCon(String codigo, List dolarP, List dolarF, String ruta, String id, List plantillas) throws Exception {
    try {
      genera(dolarP, dolarF, ruta, id, plantillas, "1");
      fail("Se esperaba " + codigo);
    } catch (InformesException ie) {
      assertEquals(codigo, ie.getMessage());
    }
  }

  @Test
  public void generaUnInformePorMapaDeCamposPorRuta() throws Exception {
    // One parameter map and two field maps on a single path give two reports, each combining the
    // only $P map with one $F map.
    List informes = genera(lista(new Object[] {Pruebas.mapa("TITULO", "T1")}),
        lista(new Object[] {Pruebas.mapa("NOMBRE", "Ana"), Pruebas.mapa("NOMBRE", "Luis")}), "BSE/carta", "", null, "1");
    assertEquals("Carta T1 para Ana\nCarta T1 para Luis\n", textos(informes));
  }

  @Test
  public void generaUnInformePorPlantillaDeLaLista() throws Exception {
    // List entries may use either "/" or "\" as separator; each template gets one report with the
    // same $P and $F.
    List informes = genera(lista(new Object[] {Pruebas.mapa("TITULO", "T2")}), lista(new Object[] {Pruebas.mapa("NOMBRE", "Eva")}),
        null, null, lista(new Object[] {"BSE/carta", "BSE\\aviso"}), "1");
    assertEquals("Carta T2 para Eva\nAviso T2 para Eva\n", textos(informes));
  }

  @Test
  public void generaPorIDConLaFilaDeConfiguracion() throws Exception {
    // An ID with an empty $F list still gives one report, with NOMBRE printed as null.
    List informes = genera(lista(new Object[] {Pruebas.mapa("TITULO", "T3")}), new ArrayList(), null, "ID_CARTA", null, "1");
    assertEquals("Carta T3 para null\n", textos(informes));
    // An ID without a configuration row is rejected with ERINF0009.
    fallaCon("ERINF0009", new ArrayList(), new ArrayList(), null, "ID_SIN_CONFIGURACION", null);
  }

  @Test
  public void sufijaConElIdiomaPedidoElDeLaSesionONinguno() throws Exception {
    List dolarF = lista(new Object[] {Pruebas.mapa("NOMBRE", "Eva")});
    // Sin idioma se usa el de la sesión
    assertEquals("Carta null para Eva\n", textos(genera(new ArrayList(), dolarF, "BSE/carta", null, null, null)));
    // "ÑÑ": las plantillas ya vienen sufijadas
    assertEquals("Aviso null para Eva\n", textos(genera(new ArrayList(), dolarF, null, null, lista(new Object[] {"BSE/aviso_ca"}), "ÑÑ")));
    // With "ÑÑ", BSE/carta_ca gives the same text that BSE/carta gave above with no language, so
    // that case resolved to the session's "ca" suffix.
    assertEquals("Carta null para Eva\n", textos(genera(new ArrayList(), dolarF, "BSE/carta_ca", null, null, "ÑÑ")));
  }

  @Test
  public void rechazaSolicitudesIncorrectas() throws Exception {
    // An empty path and a path holding only the entity are both ERINF0002.
    fallaCon("ERINF0002", new ArrayList(), new ArrayList(), "", null, null);
    fallaCon("ERINF0002", new ArrayList(), new ArrayList(), "BSE", null, null);
    // $P y $F de distinto número se emparejan por posición
    fallaCon("ERINF0002", lista(new Object[] {Pruebas.mapa("TITULO", "a"), Pruebas.mapa("TITULO", "b")}),
        lista(new Object[] {Pruebas.mapa("NOMBRE", "a"), Pruebas.mapa("NOMBRE", "b"), Pruebas.mapa("NOMBRE", "c")}), "BSE/carta", null, null);
    // A well-formed path whose template does not exist is ERINF0004, not ERINF0002.
    fallaCon("ERINF0004", new ArrayList(), new ArrayList(), "BSE/inexistente", null, null);
  }

  @Test
  public void recortaAlMaximoDeInformesPorSolicitud() throws Exception {
    List dolarF = new ArrayList();
    List plantillas = new ArrayList();
    for (int i = 0; i < 12; i++) {
      dolarF.add(Pruebas.mapa("NOMBRE", "N" + i));
      plantillas.add("BSE/aviso");
    }
    // With the cap at 5, twelve field maps on one path and twelve templates each give 10 reports,
    // while three templates stay at 3.
    System.setProperty("sicas.numero.max.informes.solicitud", "5");
    try {
      assertEquals(10, genera(new ArrayList(), new ArrayList(dolarF), "BSE/carta", null, null, "1").size());
      // Una lista de plantillas más corta que el máximo se queda como está
      assertEquals(3, genera(new ArrayList(), new ArrayList(dolarF), null, null, new ArrayList(plantillas.subList(0, 3)), "1").size());
      assertEquals(10, genera(new ArrayList(), dolarF, null, null, plantillas, "1").size());
    } finally {
      // Clearing the property in finally keeps the cap from affecting the other tests.
      System.clearProperty("sicas.numero.max.informes.solicitud");
    }
  }

  @Test
  public void usaLaPlantillaCambiadaAlQuitarlaDeLaCache() throws Exception {
    IntermediarioPeticionWL intermediario = new IntermediarioPeticionWL();
    // The base path for CACHE_PLANTILLAS must equal sicas.ruta.plantillas, and an unknown cache
    // code such as 99 gives null.
    String rutaBase = intermediario.getRutaBase(ManejadorInformes.CACHE_PLANTILLAS);
    assertEquals(System.getProperty("sicas.ruta.plantillas"), rutaBase);
    assertNull(intermediario.getRutaBase((byte) 99));
    escribe(rutaBase, "V1");
    assertEquals("Cambiante V1\n", textos(genera(new ArrayList(), new ArrayList(), "BSE/cambiante", null, null, "1")));
    escribe(rutaBase, "V2");
    // Overwriting the file with V2 still yields V1, which shows the compiled template is cached.
    assertEquals("Cambiante V1\n", textos(genera(new ArrayList(), new ArrayList(), "BSE/cambiante", null, null, "1")));
    // Eviction takes the suffixed name BSE/cambiante_ca, not the requested BSE/cambiante.
    intermediario.administraCaches(ManejadorInformes.BORRA_REGISTROS, lista(new Object[] {"BSE/cambiante_ca"}));
    assertEquals("Cambiante V2\n", textos(genera(new ArrayList(), new ArrayList(), "BSE/cambiante", null, null, "1")));
    escribe(rutaBase, "V3");
    // BORRA_TODO empties the cache, and inicializaInformes below must also make the next request
    // load the file again.
    intermediario.administraCaches(ManejadorInformes.BORRA_TODO, null);
    assertEquals("Cambiante V3\n", textos(genera(new ArrayList(), new ArrayList(), "BSE/cambiante", null, null, "1")));
    escribe(rutaBase, "V4");
    FactoriaInformes.getGeneradorInformes().inicializaInformes();
    assertEquals("Cambiante V4\n", textos(genera(new ArrayList(), new ArrayList(), "BSE/cambiante", null, null, "1")));
  }

  /**
   * Writes a minimal JRXML whose title band prints "Cambiante <version>"; requests for
   * BSE/cambiante in language "1" read this _ca file.
   */
  private static void escribe(String rutaBase, String version) throws Exception {
    FileWriter fw = new FileWriter(new File(rutaBase, "BSE/cambiante_ca.jrxml"));
    fw.write("<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"cambiante\" pageWidth=\"595\""
        + " pageHeight=\"100\" columnWidth=\"555\"><title><band height=\"20\"><staticText><reportElement x=\"0\" y=\"0\""
        + " width=\"555\" height=\"20\"/><text>Cambiante " + version + "</text></staticText></band></title></jasperReport>");
    fw.close();
  }
}
