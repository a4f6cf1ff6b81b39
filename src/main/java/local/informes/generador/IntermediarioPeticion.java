/*
 * Forwards report requests to an external report handler borrowed from a shared pool: filling
 * templates online or offline, administering caches, reading a cache's base path, stopping the
 * report server and checking connectivity. Every method follows the same order. It takes a handler
 * id from the pool, fetches the handler for that id and calls it, then returns the id in a finally
 * block, so the handler is released whether the call succeeds or fails. Failures are logged and
 * rethrown as InformesException with code ERINF0003, except an InformesException from
 * rellenaPlantillas, which passes through unchanged, and ping, which reports false instead of
 * throwing.
 */
package local.informes.generador;

import java.util.ArrayList;

import local.informes.obj.InformesException;
import local.informes.obj.Plantilla;
import local.informes.util.ManejadorInformesExterno;
import local.informes.util.PoolManejadoresInformes;
import local.seguridad.InterfaceSesionUsuario;

import net.obj.InfoProceso;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class IntermediarioPeticion{

	static Logger logger = Logger.getLogger(IntermediarioPeticion.class.getName());

	// miembros de configuración
	private PoolManejadoresInformes pool = null;
	
	/**
	 * Every method uses this pool, so a null pool makes the first request throw
	 * NullPointerException before any handler id is taken.
	 */
	public IntermediarioPeticion(final PoolManejadoresInformes pool){
		this.pool = pool;
		logger.debug(getRevision());
	}

	/**
	 * Returns the number of results the handler produced and hands the results back through
	 * infoProceso. When there is at least one result, the whole list is wrapped as the only
	 * element of a new list and added there. For example, three filled templates give a list of
	 * size 3, infoProceso receives [[r1, r2, r3]] and the method returns 3. An empty result adds
	 * nothing and returns 0.
	 */
	public int rellenaPlantillas(final Plantilla [] plantillas, final InterfaceSesionUsuario isu, final InfoProceso infoProceso) throws InformesException{
		// Taken before the try, so the finally block only ever releases an id that was actually
		// obtained.
		final int idManejador = this.pool.obtenIDdelManejadorExterno();		
		try{
		    ManejadorInformesExterno		    	manejadorInformes = this.pool.obtenManejadorInformes(idManejador);		    		    	
		    ArrayList			    			resultado = manejadorInformes.rellena(plantillas, isu);		    	
	    	if (resultado.size() > 0){
	    		ArrayList datosRetorno = new ArrayList();
 				datosRetorno.add(0, resultado);
 				infoProceso.addDatos(datosRetorno);
	    	}	    	
	    	return resultado.size();
		}catch(InformesException ie){
			// Rethrown as it is so its own error code reaches the caller instead of being replaced
			// by ERINF0003; the finally block still releases the handler.
			throw ie;
		}catch(Throwable t){
			logger.error("Error al intentar rellenar las plantillas de informe.", t);
			throw new InformesException("ERINF0003");
		}finally{
			this.pool.liberaManejadorInformes(idManejador);
		}
	}

	/**
	 * Unlike rellenaPlantillas, the result is added to infoProceso even when empty and nothing is
	 * returned; every failure, an InformesException included, becomes ERINF0003.
	 */
	public void rellenaPlantillaOffLine(final Plantilla plantilla, final InterfaceSesionUsuario isu, final InfoProceso infoProceso) throws InformesException{
		final int idManejador = this.pool.obtenIDdelManejadorExterno();		
		try{
		    ManejadorInformesExterno		    	manejadorInformes = this.pool.obtenManejadorInformes(idManejador);		    		    	
		    ArrayList			    			resultado = manejadorInformes.rellenaOffLine(plantilla, isu);
	    	ArrayList datosRetorno = new ArrayList();
 			datosRetorno.add(0, resultado);
 			infoProceso.addDatos(datosRetorno);
		}catch(Throwable t){
			logger.error("Error al intentar rellenar la plantilla de informe en off-line.", t);
			throw new InformesException("ERINF0003");
		}finally{
			this.pool.liberaManejadorInformes(idManejador);
		}
	}

	/**
	 * Passes the operation code and records straight to the handler, which decides what they mean.
	 */
	public void administraCaches(final byte operacion, final ArrayList registros) throws InformesException{
		final int idManejador = this.pool.obtenIDdelManejadorExterno();		
		try{
		    ManejadorInformesExterno		    	manejadorInformes = this.pool.obtenManejadorInformes(idManejador);
		    manejadorInformes.administraCaches(operacion, registros);
		}catch(Throwable t){
			logger.error("Error al administrar las cachés del servidor de informes.", t);
			throw new InformesException("ERINF0003");
		}finally{
			this.pool.liberaManejadorInformes(idManejador);
		}
	}

	/**
	 * Returns whatever path the handler reports for the cache id, null if it reports none.
	 */
	public String getRutaBase(final byte idCache) throws InformesException{
		String				rutaBase = null;
		final int idManejador = this.pool.obtenIDdelManejadorExterno();		
		try{
		    ManejadorInformesExterno		    	manejadorInformes = this.pool.obtenManejadorInformes(idManejador);
		    rutaBase = manejadorInformes.getRutaBase(idCache);		    
		}catch(Throwable t){
			logger.error("Error al intentar obtener caché de objetos.", t);
			throw new InformesException("ERINF0003");
		}finally{
			this.pool.liberaManejadorInformes(idManejador);
		}
		return rutaBase;
	}

	/**
	 * Only Exception is caught here, so an Error from the handler propagates unwrapped, though the
	 * finally block still releases the handler.
	 */
	public void aturar() throws InformesException{
		final int idManejador = this.pool.obtenIDdelManejadorExterno();		
		try{
		    ManejadorInformesExterno		    	manejadorInformes = this.pool.obtenManejadorInformes(idManejador);		    		    	
	    	manejadorInformes.aturar();
		}catch(Exception e){
            if (logger.isEnabledFor(Level.WARN)){
            	logger.warn("S'ha produït un error al intentar aturar el servidor d'informes.", e);
            }
            throw new InformesException("ERINF0003");
		}finally{
			this.pool.liberaManejadorInformes(idManejador);
		}
	}

	/**
	 * Returns true only when the handler reports a connection; an Exception is logged at WARN
	 * level and yields false rather than an error.
	 */
	public boolean ping(){
		boolean bHiHaConnexio = false;
		final int idManejador = this.pool.obtenIDdelManejadorExterno();		
		try{
		    ManejadorInformesExterno		    	manejadorInformes = this.pool.obtenManejadorInformes(idManejador);		    		    	
		    bHiHaConnexio = manejadorInformes.ping();
		}catch(Exception e){
            if (logger.isEnabledFor(Level.WARN)){
            	logger.warn("No hi ha connectivitat amb el servidor d'informes.", e);
            }
            // The finally block still runs after this return, so the handler is released on this
            // path too.
            return bHiHaConnexio;
		}finally{
			this.pool.liberaManejadorInformes(idManejador);
		}
	    return bHiHaConnexio;
	}

	/**
	 * Returns a fixed identifier string that the constructor writes to the debug log.
	 */
	public static String getRevision(){
		return "$Id: IntermediarioPeticion.java,v 3.2 2010/03/11 08:23:57 dev_alfa Exp $";
	}

}
