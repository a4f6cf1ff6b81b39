/*
 * Serves the same template-filling, cache and base-path requests as the pooled intermediary, with
 * no stop or ping requests. It calls one handler, taken from ManejadorInformesImpl.getInstance()
 * when each object is built, so no borrowing or releasing surrounds each call. Results go back
 * through the InfoProceso the caller passes in. Failures are logged and turned into
 * InformesException with code ERINF0003, except an InformesException from rellenaPlantillas, which
 * is rethrown as it is.
 */
package local.informes.generador;

import java.util.ArrayList;
import java.util.List;

import local.informes.obj.InformesException;
import local.informes.obj.Plantilla;
import local.informes.util.ManejadorInformes;
import local.informes.util.ManejadorInformesImpl;
import local.seguridad.InterfaceSesionUsuario;

import net.obj.InfoProceso;

import org.apache.log4j.Logger;

public class IntermediarioPeticionWL
{

    static Logger logger = Logger.getLogger(IntermediarioPeticionWL.class.getName());
    
    /**
     * Assigned once during construction and used by every method of this object; no method
     * replaces it.
     */
    private ManejadorInformes manejadorInformes = ManejadorInformesImpl.getInstance();

    public IntermediarioPeticionWL()
    {
        logger.debug(getRevision());
    }

    /**
     * Returns the result count and, only when it is above zero, adds to infoProceso a one-element
     * list holding the result list; an empty result leaves infoProceso untouched and returns 0.
     */
    public int rellenaPlantillas(Plantilla plantillas[], InterfaceSesionUsuario isu, InfoProceso infoProceso)
        throws InformesException
    {
        try
        {
            List resultado = manejadorInformes.rellena(plantillas, isu);
            if(resultado.size() > 0)
            {
                ArrayList datosRetorno = new ArrayList();
                datosRetorno.add(0, resultado);
                infoProceso.addDatos(datosRetorno);
            }
            return resultado.size();
        }
        catch(InformesException ie)
        {
            // Passes through untouched so the handler's own error code survives; every other
            // throwable is wrapped below.
            throw ie;
        }
        catch(Throwable t)
        {
            logger.error("Error al intentar rellenar las plantillas de informe.", t);
            throw new InformesException("ERINF0003");
        }
    }

    /**
     * Adds the result to infoProceso even when the list is empty, wrapped as the only element of a
     * new list; nothing is returned.
     */
    public void rellenaPlantillaOffLine(Plantilla plantilla, InterfaceSesionUsuario isu, InfoProceso infoProceso)
        throws InformesException
    {
        try
        {
            List resultado = manejadorInformes.rellenaOffLine(plantilla, isu);
            List datosRetorno = new ArrayList();
            datosRetorno.add(0, resultado);
            infoProceso.addDatos(datosRetorno);
        }
        catch(Throwable t)
        {
            logger.error("Error al intentar rellenar la plantilla de informe en off-line.", t);
            throw new InformesException("ERINF0003");
        }
    }

    public void administraCaches(byte operacion, ArrayList registros)
        throws InformesException
    {
        try
        {
            manejadorInformes.administraCaches(operacion, registros);
        }
        catch(Throwable t)
        {
            logger.error("Error al administrar las cachés del servidor de informes.", t);
            throw new InformesException("ERINF0003");
        }
    }

    /**
     * Returns the handler's path for the cache id, or null if it gives none.
     */
    public String getRutaBase(byte idCache)
        throws InformesException
    {
        String rutaBase = null;
        try
        {
            rutaBase = manejadorInformes.getRutaBase(idCache);
        }
        catch(Throwable t)
        {
            logger.error("Error al intentar obtener caché de objetos.", t);
            throw new InformesException("ERINF0003");
        }
        return rutaBase;
    }

    /**
     * Returns a fixed identifier string that the constructor logs at debug level.
     */
    public static String getRevision()
    {
        return "$Id: IntermediarioPeticion.java,v 3.2 2010/03/11 08:23:57 dev_alfa Exp $";
    }

}
