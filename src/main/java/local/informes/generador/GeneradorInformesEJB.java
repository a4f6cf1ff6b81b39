package local.informes.generador;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import local.informes.obj.InformesException;
import local.informes.obj.Plantilla;
import local.informes.util.ManejadorInformesImpl;
import local.informes.util.PersistenciaInformes;
import local.informes.util.PoolManejadoresInformes;
import local.seguridad.InterfaceSesionUsuario;
import local.seguridad.SesionUsuario;

import net.obj.InfoProceso;
import net.obj.UtilesInfo;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Generador de informes. EJB sin estado.
 * <p>
 * SICAS/EJB/BSE/EJBGeneradorInformes
 */

public class GeneradorInformesEJB implements javax.ejb.SessionBean {

    /**
    Logger. */
    static Logger logger = Logger.getLogger(GeneradorInformesEJB.class.getName());
 /**
    Contexto. */
  private javax.ejb.SessionContext ctx;

  public void ejbActivate() {
  }

  public void ejbPassivate() {
  }

  public void ejbRemove() {
  }

  private transient PoolManejadoresInformes pool = null;

  public void setSessionContext(javax.ejb.SessionContext ctx) {
    this.ctx = ctx;
  }

public void ejbCreate() {}

  /**
   * Rellena las plantillas especificadas con los campos ($F) o con los parámetros ($P) asociados.
   * Si la propiedad sicas.numero.max.informes.solicitud tiene un valor positivo, se generan como
   * máximo tantos informes como el mayor entre ese valor y 10; los mapas sobrantes se descartan.
   * @param datos InfoProceso cuyo dato 0 es una lista donde:<br>
   *        0) lista de mapas de parámetros ($P).<br>
   *        1) lista de mapas de campos ($F).<br>
   *        2) ruta de la plantilla, como entidadGestora/nombrePlantilla.<br>
   *        3) ID de la plantilla. Debe indicarse la ruta o el ID.<br>
   *        6) lista opcional de rutas de plantillas.<br>
   *        7) código del idioma en el diccionario TBFIDIOM, o "ÑÑ" si las plantillas ya vienen sufijadas.<br>
   *        8) true si se quieren serializar los informes generados.<br>
   *        9) clase que serializa los informes.<br>
   *        10) ETG a cuyo asiento asociar los informes.
   * @param isu sesión de usuario
   * @return InfoProceso con el resultado de la generación.
   * @throws InformesException si los datos de la solicitud no son correctos o falla la generación.
   */

  public InfoProceso generaInformes(InfoProceso datos, SesionUsuario isu) throws InformesException {

        List lista = null;
        List datosInformes = null;
        List parametrosInformes = null;
        String entidad = null;
        String nombre = null;
        String codigoSufijoIdiomaPlantilla = null;
        String sufijoIdiomaPlantilla = null;
        
        logger.debug(GeneradorInformesEJB.getRevision());
        
        try {
          lista = (List) datos.getDatos(0);

          datosInformes = (List)lista.get(1);
          parametrosInformes = (List)lista.get(0);
          
          // False means at least one list was cut down to the effective maximum; the template list
          // must then be cut the same way.
          boolean estructurasDolarValidas = validacion(datosInformes, parametrosInformes);
          
          // The sizes are read after validation because validacion may truncate both lists in place.
          int numParametros = parametrosInformes.size();
          int numDatos = datosInformes.size();
          
          if (logger.isDebugEnabled ()) logger.debug("Estructura después de validación de $F: " + datosInformes.toString());
          if (logger.isDebugEnabled ()) logger.debug("Número de mapas de $F: " + numDatos);
          if (logger.isDebugEnabled ()) logger.debug("Estructura después de validación de $P: " + parametrosInformes.toString());
          if (logger.isDebugEnabled ()) logger.debug("Número de mapas de $P: " + numParametros);
          
          //La lista de plantillas es opcional. Siempre debemos poner al
          //menos una plantilla. 
          
          try {
            // Missing idioma (null at index 7) falls back to the session language via the
            // NullPointerException catch. "ÑÑ" means names already carry the suffix, so
            // sufijoIdiomaPlantilla stays null. Otherwise the first two letters of the TBFIDIOM
            // description, lowercased, are the suffix, e.g. "Castellano" gives "ca".
            codigoSufijoIdiomaPlantilla = (String) lista.get(7);
            if (codigoSufijoIdiomaPlantilla.equals("ÑÑ")) {
              logger.warn("Las plantillas ya vienen sufijadas.");
            } else
              sufijoIdiomaPlantilla = isu.getElemento("TBFIDIOM", codigoSufijoIdiomaPlantilla, null).substring(0, 2).toLowerCase();
          } catch (NullPointerException npe) {
            sufijoIdiomaPlantilla = isu.getIdioma().toLowerCase();
            // Concatenation with "" turns the numeric language code into a String.
            codigoSufijoIdiomaPlantilla = isu.getCodigoIdioma() + "";
          }

          logger.debug("Sufijo de idioma: " + sufijoIdiomaPlantilla);
          logger.debug("Código del sufijo de idioma: " + codigoSufijoIdiomaPlantilla);

          boolean hayListaPlantillas = false;

          ArrayList listaPlantillas = new ArrayList();
          
          try {
            // A null or empty template list means the single-template path below is used instead.
            listaPlantillas = (ArrayList)lista.get(6);
            if (listaPlantillas != null && listaPlantillas.size() > 0) {
              hayListaPlantillas = true;
              
              //Si la validación ha recortado $F o $P se recorta también
              //la lista de plantillas
              if (!estructurasDolarValidas) {
                // reduceLista(List) re-parses the property without a guard; this is only reached
                // when validacion returned false, which requires a valid positive value.
                reduceLista(listaPlantillas);                
              }
            }
          } catch (NullPointerException npe) {}

          logger.debug("Hay lista de plantillas? " + hayListaPlantillas);

          Plantilla[] arregloPlantillas;
          
          if (hayListaPlantillas) {
            
            arregloPlantillas = new Plantilla[listaPlantillas.size()];

            int i = 0;
            
            StringTokenizer tokenizer;
            
            for (Iterator it = listaPlantillas.iterator(); it.hasNext();) {
              String ruta = (String)it.next();
              
              // Paths are split on "/" first; only if that yields one token is "\\" tried, so
              // "BSE/carta" and "BSE\\carta" both give entidad BSE and nombre carta. Extra
              // segments are ignored.
              tokenizer = new StringTokenizer(ruta, "/");
              if (tokenizer.countTokens() == 1)
                tokenizer = new StringTokenizer(ruta, "\\");
              
              try {
                entidad = tokenizer.nextToken();
                nombre = tokenizer.nextToken();
              } catch (NoSuchElementException nse) {
                logger.error("Error procesando lista de plantillas.", nse);
                throw new InformesException("ERINF0002");
              }
              Plantilla pl = new Plantilla();
              
              pl.setEntidad(entidad);      
              pl.setNombre(nombre);
              
              arregloPlantillas[i] = pl;
              
              i++;
            }
            
            // With a template list, each entry pairs with $F/$P maps by position in
            // completaArregloPlantillas, so the list must be at least as long as the maps used.
            agregaSufijo(arregloPlantillas, sufijoIdiomaPlantilla, codigoSufijoIdiomaPlantilla, isu);
            
          } else {
                      
            StringTokenizer tokenizer;
  
            String ruta = null;
            String id = null;
            
            try {
              ruta = (String)lista.get(2);
              id = (String)lista.get(3);
              
              // Empty strings count as absent; at least one of ruta or ID must be given or
              // ERINF0002 is thrown.
              if (ruta != null && ruta.length() == 0)
                ruta = null;
              if (id != null && id.length() == 0)
                id = null;
              if (ruta == null && id == null)
                throw new InformesException("ERINF0002");
              
            } catch (NullPointerException npe) {}
            
            //Todos los elementos generados son idénticos
            Plantilla pl = new Plantilla();
            
            // An ID takes precedence over a route when both are present.
            if (id != null) {
              logger.debug("ID de la plantilla: " + id);
              
              pl.setID(id); 
              pl.setSufijoIdioma(sufijoIdiomaPlantilla == null ? null : "_" + sufijoIdiomaPlantilla);
              pl.setCodigoSufijoIdioma(codigoSufijoIdiomaPlantilla);
            } else { 
              logger.debug("Ruta de la plantilla: " + ruta);
              tokenizer = new StringTokenizer(ruta, "/");
              if (tokenizer.countTokens() == 1)
                tokenizer = new StringTokenizer(ruta, "\\");
                
              try {
                entidad = tokenizer.nextToken();
                if (sufijoIdiomaPlantilla != null && sufijoIdiomaPlantilla.length() != 0) {
                  // The suffix is appended here directly, e.g. "carta" with suffix "es" becomes
                  // "carta_es"; with "ÑÑ" the name is used as given.
                  nombre = tokenizer.nextToken() + "_" + sufijoIdiomaPlantilla;
                  pl.setSufijoIdioma("_" + sufijoIdiomaPlantilla);
                } else
                  nombre = tokenizer.nextToken();
              } catch (NoSuchElementException nse) {
                logger.error("Error en la ruta de la plantilla.", nse);
                throw new InformesException("ERINF0002");
              }
              pl.setEntidad(entidad);      
              pl.setNombre(nombre);
              pl.setCodigoSufijoIdioma(codigoSufijoIdiomaPlantilla);
              if (logger.isDebugEnabled ()) logger.debug("Nombre de la plantilla: " + pl.getClave());              
            }
            
            //Generación del arreglo
            //Si existe parámetro éste podrá ser aplicado a cada plantilla.
            //P1->Pi si existen más datos que parámetros
            
            int numPlantillas = numDatos > numParametros ? numDatos : numParametros;
            arregloPlantillas = new Plantilla[numPlantillas > 0 ? numPlantillas : 1];
  
            for (int i = 0; i < arregloPlantillas.length; i++) {
              arregloPlantillas[i] = (Plantilla)pl.cuasiClon();
            }
          }
          
          try {
            logger.info("Completar Array Plantillas");
            // A size mismatch between templates and maps shows up as IndexOutOfBoundsException and
            // is reported as ERINF0002.
            completaArregloPlantillas(arregloPlantillas, numDatos, numParametros, (ArrayList)datosInformes, (ArrayList)parametrosInformes);
          } catch (IndexOutOfBoundsException ie) {
            logger.error("Error al completar el arreglo de plantillas.", ie);
            throw new InformesException("ERINF0002");
          } 
          String arrancaInformes = System.getProperty("sicas.inicio.servidor_informes");
          InfoProceso retorno = new InfoProceso(isu);
          int resultado;
          // Only the exact value "N" selects the local handler pool; unset or any other value uses
          // the WL intermediary.
          if(UtilesInfo.areStringEquals(arrancaInformes, "N")){  
            pool = PoolManejadoresInformes.obtenInstancia();
            IntermediarioPeticion intermediario = new IntermediarioPeticion(pool);
           resultado = intermediario.rellenaPlantillas(arregloPlantillas, isu, retorno);
          }else{          
            IntermediarioPeticionWL intermediario = new IntermediarioPeticionWL();
           resultado = intermediario.rellenaPlantillas(arregloPlantillas, isu, retorno);
          }
          // A result of 0 returns the generated reports without storing them.
          if (resultado == 0)
            return retorno;
         
          boolean almacenable = false;
          try {
            // Absent or null at index 8 means not storable.
            almacenable = ((Boolean)lista.get(8)).booleanValue();
          } catch (NullPointerException npe) {}

          logger.debug("almacenable?: " + almacenable);
          
          if (!almacenable)
            return retorno;
          
          //Serialización de los informes generados
          String etg = (String)lista.get(10);
          String clase = (String)lista.get(9);
          if (clase.equals("local.informes.obj.ArchivoSerializableCartasCertificadas")) {
            // Storage keys on the ID of the first template only, so all reports are stored under
            // that template.
            PersistenciaInformes persistenciaInformes = new PersistenciaInformes(isu, arregloPlantillas[0].getID());
            persistenciaInformes.almacenaCartasCertificadas(retorno, etg);
            logger.info("Los informes generados han sido serializados. Clase: " + clase);          
          } else {
            if (logger.isDebugEnabled ()) logger.debug("Se ha solicitado serializar los informes generados pero con una clase no reconocida. Clase: " + clase);
          }    
          
          // After storing, the caller receives an empty list instead of the generated reports.
          return infoProcesoVacio(isu);
        } catch (NullPointerException npe) {
          logger.error("Error en el objeto InfoProceso.", npe);
          throw new InformesException("ERINF0002");
        } catch(Exception e){
          logger.error("Error generando informe ", e);
          throw new InformesException (e.getMessage());
        }
  }
  
  /**
   * Devuelve un InfoProceso con una lista de datos vacía.
   * @param isu InterfaceSesionUsuario
   * @return InfoProceso
   */  
  private InfoProceso infoProcesoVacio(InterfaceSesionUsuario isu) {
    InfoProceso ipVacio = new InfoProceso(isu);
    ipVacio.addDatos(new ArrayList());
    return ipVacio;
  }
  
  /**
   * Dado un arreglo de plantillas y un sufijo de idioma
   * será agregado este sufijo al nombre de las plantillas,
   * salvo que las plantillas ya vengan sufijadas.
   * Este método modifica las plantillas recibidas.
   * @param plantilla Plantilla[]
   * @param sufijoIdioma String
   * @param codigoSufijo String
   * @param isu InterfaceSesionUsuario
   */   
  private void agregaSufijo(Plantilla[] plantilla, String sufijoIdioma, String codigoSufijo, InterfaceSesionUsuario isu) {
    
    if (plantilla.length == 0)
      return;
    
    String sufijo = null;
    if (sufijoIdioma != null && sufijoIdioma.length() > 0) {
      sufijo = sufijoIdioma;
    } else {
      // Without a given suffix, it is taken from the first template's key after its last "_", e.g.
      // key ending "carta_es" gives "es".
      sufijo = plantilla[0].getClave().substring(plantilla[0].getClave().lastIndexOf("_") + 1);
    }
    
    String codigo = codigoSufijo;
    
    // codigoSufijo must be non-null here, or a NullPointerException propagates to the caller's
    // catch.
    boolean codFalso = codigo.equals("ÑÑ");
    // With "ÑÑ" the real code is looked up as the available language whose first two lowercased
    // letters equal the suffix; if none matches, the code stays "ÑÑ".
    if (codFalso) {
      
      //Se busca el código del idioma disponible que corresponde al sufijo
      Iterator itera = isu.getIdiomasDisponibles().keySet().iterator();
      HashMap valores = isu.getIdiomasDisponibles();
      Object clave;
      while (itera.hasNext()) {
        clave = itera.next();
        if (((String)valores.get(clave)).substring(0, 2).toLowerCase().equals(sufijo)) {
          codigo = (String)clave;
          break;
        }
      }
    }
    
    for (int i = 0; i < plantilla.length; i++) {
      if (!codFalso)
        plantilla[i].setNombre(plantilla[i].getNombre() + "_" + sufijo);
      plantilla[i].setSufijoIdioma("_" + sufijo);
      plantilla[i].setCodigoSufijoIdioma(codigo);
    }  
    if (!codFalso) 
      logger.debug("Plantillas sufijadas.");

    logger.debug("Agregado sufijo " + sufijo + " y código " + codigo + ".");
  }

    /**
     * Dado el set de datos devuelto por el interface comprueba que el número
     * no supere el máximo de informes que se pueden solicitar.<br>
     * Devuelve cierto o falso en función de esto. Si es falso se recortan
     * las listas a la cantidad máxima de mapas.
     * @param listaDatos List
     * @param listaParametros List
     * @return boolean
     */    
    private boolean validacion(List listaDatos, List listaParametros) {
      
      int numDatos = listaDatos.size();
      int numParametros = listaParametros.size();

      int snmis = 0;
      try {
        // A missing property makes parseInt throw NumberFormatException, leaving the limit at 0,
        // which disables the check; negative values also disable it.
        snmis = Integer.parseInt(System.getProperty("sicas.numero.max.informes.solicitud"));
        if (snmis < 0)
          snmis = 0;
      } catch (NumberFormatException nfe) {
        logger.warn("No se ha podido acceder a la propiedad \"sicas.numero.max.informes.solicitud\" o su valor no es correcto.");
      }
      
      if (snmis == 0) {
        logger.warn("La validación de número máximo de informes permitidos en la solicitud se desactiva.");
        return true;
      }
      
      // The effective limit never goes below 10, e.g. a property of 5 allows 10 reports and 25
      // allows 25.
      int numeroMaximoEfectivo = snmis > 10 ? snmis : 10;
      
      if (numDatos > numeroMaximoEfectivo || numParametros > numeroMaximoEfectivo) {
        logger.warn("Se ha sobrepasado la cantidad máxima de informes. Sólo se generarán los " + numeroMaximoEfectivo + " informes primeros.");
        
        if (numParametros > numeroMaximoEfectivo)
          reduceLista(listaParametros, numeroMaximoEfectivo);
        if (numDatos > numeroMaximoEfectivo)
          reduceLista(listaDatos, numeroMaximoEfectivo);
          
        return false;
      }
        
      logger.debug("Validación de datos correcta.");
      return true;
    }    
  
  /**
   * Se deben poder interpretar todos los arrays de datos con o sin parámetro.
   * @param arregloPlantillas Plantilla[]
   * @param numDatos int
   * @param numParametros int
   * @param listaDatos ArrayList
   * @param listaParametros ArrayList
   */ 
  private void completaArregloPlantillas(Plantilla[] arregloPlantillas, int numDatos, int numParametros, ArrayList listaDatos, ArrayList listaParametros) {
    
    // Each branch assumes the array length equals the larger map count; lists are indexed with i,
    // so a shorter list raises IndexOutOfBoundsException.
    if (numDatos == 0 && numParametros == 0) {
      logger.debug("$F=$P=0");
      for (int i = 0; i < arregloPlantillas.length; i++) {
        arregloPlantillas[i].setTieneCamposOParametros(false);
        arregloPlantillas[i].setCamposDolarF(null);
        arregloPlantillas[i].setParametrosDolarP(null);
      }
      return;
    }
    
    if (numDatos == 0) {
      logger.debug("$F=0");
      for (int i = 0; i < arregloPlantillas.length; i++) {
        arregloPlantillas[i].setTieneCamposOParametros(true);
        arregloPlantillas[i].setCamposDolarF(null);
        arregloPlantillas[i].setParametrosDolarP((HashMap)listaParametros.get(i));
      }
      return;
    }
    
    if (numParametros == 0) {
      logger.debug("$P=0");
      for (int i = 0; i < arregloPlantillas.length; i++) {
        arregloPlantillas[i].setTieneCamposOParametros(true);
        arregloPlantillas[i].setParametrosDolarP(null);
        arregloPlantillas[i].setCamposDolarF((HashMap)listaDatos.get(i));
      }
      return;
    }

    // One $P map shared by all templates; each $F map is cloned so templates do not share a
    // mutable map.
    if (numParametros == 1 && numDatos == arregloPlantillas.length) {
      logger.debug("$P=1 $F=n");
      for (int i = 0; i < arregloPlantillas.length; i++) {
        arregloPlantillas[i].setTieneCamposOParametros(true);
        arregloPlantillas[i].setParametrosDolarP((HashMap)listaParametros.get(0));
        //Cada plantilla recibe su propia copia del mapa de campos
        HashMap datos = (HashMap)listaDatos.get(i);
        arregloPlantillas[i].setCamposDolarF((HashMap)datos.clone());
      }
      return;
    }

    // One $P and one $F map are shared by reference across all templates; reached when a template
    // list is longer than one.
    if (numParametros == 1 && numDatos == 1) {
      logger.debug("$P=1");
      for (int i = 0; i < arregloPlantillas.length; i++) {
        arregloPlantillas[i].setTieneCamposOParametros(true);
        arregloPlantillas[i].setParametrosDolarP((HashMap)listaParametros.get(0));
        arregloPlantillas[i].setCamposDolarF((HashMap)listaDatos.get(0));
      }
      return;
    }

    // General case: $F and $P are paired by position and both lists must be at least as long as
    // the array.
    for (int i = 0; i < arregloPlantillas.length; i++) {
      logger.debug("$F=$P=n");
      arregloPlantillas[i].setTieneCamposOParametros(true);
      arregloPlantillas[i].setParametrosDolarP((HashMap)listaParametros.get(i));
      arregloPlantillas[i].setCamposDolarF((HashMap)listaDatos.get(i));
    }
      
  }
  
  /**
   * Recorta una lista recibida. Quita las posiciones desde el tamaño
   * indicado en adelante.
   * @param lista List
   * @param tamaño int
   */  
  private void reduceLista(List lista, int tamaño) {
    // Modifies the caller's list in place by clearing the tail view; a list no longer than tamaño
    // stays as it is.
    lista.subList(Math.min(tamaño, lista.size()), lista.size()).clear();
  }
  
  /**
   * Recorta una lista recibida. Quita las posiciones desde el tamaño
   * indicado en adelante. El tamaño es el mayor de snmis y 10
   * @param lista List
   */  
  private void reduceLista(List lista) {
    int snmis = Integer.parseInt(System.getProperty("sicas.numero.max.informes.solicitud"));
    int numeroMaximoEfectivo = snmis > 10 ? snmis : 10;
    reduceLista(lista, numeroMaximoEfectivo);
  }

  /**
   * Método para ordenar al servidor de informes su detención.
   * @throws InformesException si se produce un error en intentar aturar el núcleo de informes.
   */
  public void aturar() throws InformesException {
    try {
      pool = PoolManejadoresInformes.obtenInstancia();
      IntermediarioPeticion intermediario = new IntermediarioPeticion(pool);
      intermediario.aturar();
    } catch (Exception e) {
      if (logger.isEnabledFor(Level.ERROR)) logger.error("S'ha produït un error en intentar aturar el servidor d'informes.");
      throw new InformesException("ERADM0312");
    }
  }
  /**
   * Solicita un ping al pool de manejadores y espera respuesta.
   * @return boolean si está activo.
   */
  public boolean ping(){
    pool = PoolManejadoresInformes.obtenInstancia();
    IntermediarioPeticion intermediario = new IntermediarioPeticion(pool);
    return intermediario.ping();
  }
  

  /**
   * S'encarrega de realitzar la inicialització del manejador d'informes.
   */
  public void inicializaInformes() {
    ManejadorInformesImpl.getInstance().inicializaInformes();  
  }
  
  /**
   * Recupera Revision
   * @return String
   */
	public static String getRevision() {
		 return "$Id: GeneradorInformesEJB.java,v 2.13 2011/01/03 08:05:37 usuario_a Exp $";
	}
}
