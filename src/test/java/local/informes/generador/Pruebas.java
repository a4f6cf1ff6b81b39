package local.informes.generador;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import local.informes.obj.AlmacenInforme;
import local.seguridad.SesionUsuario;
import local.util.FactoriaConexiones;

import net.obj.InfoProceso;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;

/**
 * Ayudas comunes de las pruebas: sesiones, solicitudes, texto de los informes y la base de datos.
 */
final class Pruebas {

  private Pruebas() {
  }

  /** Despliega el servidor sustituto en esta JVM. */
  static void despliega() throws Exception {
    weblogic.Server.despliega();
  }

  /** Sesión con TBFIDIOM 1 -> Castellano, 2 -> English. */
  static SesionUsuario sesion(String usuario) {
    // The session has language "ca", code 1, and path "/" plus the user. Because the path starts
    // with a slash, it is joined under the usuarios folder.
    SesionUsuario sesion = new SesionUsuario(usuario, "BSE", "ca", 1, "/" + usuario);
    HashMap idiomas = new HashMap();
    idiomas.put("1", "Castellano");
    idiomas.put("2", "English");
    sesion.setTabla("TBFIDIOM", idiomas);
    return sesion;
  }

  static HashMap mapa(String clave, Object valor) {
    HashMap mapa = new HashMap();
    mapa.put(clave, valor);
    return mapa;
  }

  /** Lista de solicitud de GeneradorInformes: 0 $P, 1 $F, 2 ruta, 3 ID, 6 plantillas, 7 idioma. */
  static InfoProceso solicitud(SesionUsuario isu, List dolarP, List dolarF, String ruta, String id, List plantillas, String idioma) {
    // Eleven nulls let set() reach positions 0 to 10. Positions 4, 5 and 8 to 10 stay null unless
    // the caller fills them.
    ArrayList lista = new ArrayList(Arrays.asList(new Object[11]));
    lista.set(0, dolarP);
    lista.set(1, dolarF);
    lista.set(2, ruta);
    lista.set(3, id);
    lista.set(6, plantillas);
    lista.set(7, idioma);
    InfoProceso datos = new InfoProceso(isu);
    datos.addDatos(lista);
    return datos;
  }

  /** Informes rellenados de un resultado de generaInformes. */
  static List informes(InfoProceso resultado) {
    ArrayList informes = new ArrayList();
    // Datum 0 of the result is a list whose element 0 is the list of AlmacenInforme.
    for (Iterator it = ((List) ((List) resultado.getDatos(0)).get(0)).iterator(); it.hasNext();)
      informes.add(((AlmacenInforme) it.next()).getInforme());
    return informes;
  }

  /** Texto de todos los elementos de texto de un informe. */
  static String texto(JasperPrint informe) {
    // Pages and elements are read in order and non-text elements are skipped. Each text ends in
    // '\n', which is why the expected strings do too.
    StringBuffer texto = new StringBuffer();
    for (Iterator paginas = informe.getPages().iterator(); paginas.hasNext();)
      for (Iterator it = ((JRPrintPage) paginas.next()).getElements().iterator(); it.hasNext();) {
        JRPrintElement elemento = (JRPrintElement) it.next();
        if (elemento instanceof JRPrintText)
          texto.append(((JRPrintText) elemento).getFullText()).append('\n');
      }
    return texto.toString();
  }

  /** Ejecuta una sentencia con parámetros; de una consulta devuelve las filas, cada una como lista de textos. */
  static List ejecuta(String sql, Object[] parametros) throws Exception {
    ArrayList filas = new ArrayList();
    // Auto-commit makes each statement persist on its own. The connection is closed in finally, so
    // a failing statement does not keep one from the data source.
    Connection con = FactoriaConexiones.getConnectionXA(true);
    try {
      PreparedStatement ps = con.prepareStatement(sql);
      for (int i = 0; i < parametros.length; i++)
        ps.setObject(i + 1, parametros[i]);
      // execute returns true only for a query, so updates and MERGE give an empty list.
      if (ps.execute()) {
        ResultSet rs = ps.getResultSet();
        while (rs.next()) {
          ArrayList fila = new ArrayList();
          for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
            fila.add(rs.getString(i));
          filas.add(fila);
        }
      }
    } finally {
      con.close();
    }
    return filas;
  }
}
