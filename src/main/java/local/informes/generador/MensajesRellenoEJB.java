/*
 * Takes report-fill requests from a JMS queue, generates each report offline and stores it as a
 * gzipped serialized file. onMessage reads a template and a user session from an ObjectMessage
 * list and marks the report record as processing through a stored procedure in its own user
 * transaction. It then fills the template through one of two intermediaries, chosen by a system
 * property, writes the file, and marks the record generated in a second transaction before
 * notifying the generated queue. On failure it rolls back, tries to set the record to state 4 and
 * notifies the error queue. The queue connection and both queues come from ejbCreate and are
 * shared by the two send methods.
 */
package local.informes.generador;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;

import local.informes.obj.AlmacenInforme;
import local.informes.obj.InformesException;
import local.informes.obj.Plantilla;
import local.informes.util.PoolManejadoresInformes;
import local.seguridad.InterfaceSesionUsuario;
import local.seguridad.SesionUsuario;
import local.util.FactoriaConexiones;
import local.util.T3Util;

import net.obj.InfoProceso;
import net.obj.UtilesInfo;

import org.apache.log4j.Logger;

import weblogic.jndi.Environment;

public class MensajesRellenoEJB implements MessageDrivenBean, 
                                           MessageListener
{
    static Logger logger = Logger.getLogger(MensajesRellenoEJB.class.getName());

    private transient MessageDrivenContext mdc = null;
    
    /**
     * Naming context used by onMessage to look up the UserTransaction; it stays null if
     * setMessageDrivenContext could not create it.
     */
    private transient Context context = null;
    
    /**
     * Set only when the pooled intermediary is chosen in onMessage.
     */
    private transient PoolManejadoresInformes pool = null;
 
    
    public MensajesRellenoEJB(){
    }
 
    
    /**
     * If InitialContext creation fails, the error is only logged, so the UserTransaction lookup in
     * onMessage later fails and that message goes through the error path.
     */
    public void setMessageDrivenContext(MessageDrivenContext mdc)
    {
        this.mdc = mdc;
        try
        {
            context = new InitialContext();
        } catch (NamingException ne)
        {
            logger.error ("Error al asignar contexto.", ne);
        }
    }

    
    /**
     * Shared connection on which each send method opens and closes its own non-transacted session.
     */
    QueueConnection conexionCola = null;
    
    Queue colaGenerado = null;
    
    Queue colaError = null;
    
    
    /**
     * Looks up the factory and the two queues through a WebLogic Environment context, not the
     * context field; any failure is only logged and leaves the fields it had not reached null.
     */
    public void ejbCreate()
    {
        try
        {
            String szTrace = MensajesRellenoEJB.class.getName()+".ejbCreate: ";
            logger.debug (szTrace+"Creando recursos JMS.");
        
            Context cx = new Environment().getInitialContext();
        
            QueueConnectionFactory factoriaConexionesCola = 
                                         (QueueConnectionFactory) cx.lookup ("SICAS/JMS/FACTORIA_INFORMES");
            conexionCola = factoriaConexionesCola.createQueueConnection();
        
            colaGenerado = (Queue) cx.lookup ("SICAS/JMS/COLA_INFORMES_G");

            colaError = (Queue) cx.lookup ("SICAS/JMS/COLA_INFORMES_F");
        } catch (Exception e)
        {
            logger.error ("Error al crear conexiones en JMS.", e);
        }
    }
    
    
    /**
     * Handles one request: validation, state 0 to 1, filling, file write, state 1 to 2, then
     * notification, with every failure after validation routed to the outer handler.
     */
    public void onMessage (Message mensaje)
    {
        ObjectMessage msj = null;
        InterfaceSesionUsuario isu = null;
        // Cleared only after both list elements are cast and both string properties are read; any
        // ClassCastException on the way leaves it true.
        boolean mensajeErroneo = true;
        SesionUsuario sesion = null;
        
        Connection con    = null;
        Plantilla plantilla = null;
        String descripcion = null;
        String idInforme = null;
        String nombreInforme= null;
        UserTransaction ut = null;
        
        try
        {
            if (mensaje instanceof ObjectMessage)
            {
                msj = (ObjectMessage) mensaje;
                
                Object o = msj.getObject();
                
                // The expected payload is a list with the Plantilla at index 0 and the session at
                // index 1.
                if (o instanceof ArrayList)
                {
                    ArrayList al = (ArrayList) o;
                
                    try
                    {
                        plantilla = (Plantilla) al.get (0);
                        
                        descripcion = plantilla.getDescripcion();
                    
                        isu = (InterfaceSesionUsuario) al.get (1);
                        
                        idInforme = msj.getStringProperty ("idInforme");
                        nombreInforme = msj.getStringProperty ("nombreInforme");
                        
                        mensajeErroneo = false; 
                        logger.debug("Se procede a rellenar el informe.");
                    } catch (ClassCastException cce)
                    {
                        // Mensaje Erroneo
                    }    
                }
            }
            
            // A malformed message is dropped without touching any record or sending an error
            // message.
            if (mensajeErroneo)
            {
                if(logger.isDebugEnabled()) logger.debug("Se ha recibido un mensaje de informe err\u00f3neo");
                
                return;
            }
        
            // An XA connection, so the procedure calls can take part in the UserTransaction begun
            // below.
            con = FactoriaConexiones.getConnectionXA(false);
        
            ut = (UserTransaction) context.lookup ("javax.transaction.UserTransaction");

            // modificamos el informe para decirle que se esta procesando
            ut.begin();
            
            // Committed on its own, so the processing state stays recorded even when filling later
            // fails; the error path then sets state 4.
            modificaRegistro(con, idInforme, 0, 0, 1,null);
            ut.commit();

            logger.debug("Actualizado informe con ID: "+idInforme);
                        
            // se genera el informe definitivo
            long tiempoProceso = System.currentTimeMillis();

            // A value of "N" selects the pooled IntermediarioPeticion; otherwise
            // IntermediarioPeticionWL is used. Both fill the same InfoProceso.
            String arrancaInformes=System.getProperty("sicas.inicio.servidor_informes");
            
            // Result holder passed to the intermediary, which fills it with the report data read
            // below.
            InfoProceso retorno = new InfoProceso(isu);
            if(UtilesInfo.areStringEquals(arrancaInformes, "N"))
            {
            	pool = PoolManejadoresInformes.obtenInstancia();
            	IntermediarioPeticion intermediario = new IntermediarioPeticion(pool);
            	intermediario.rellenaPlantillaOffLine (plantilla, isu,retorno);
            }
            else
            {
            	IntermediarioPeticionWL intermediario = new IntermediarioPeticionWL();
            	intermediario.rellenaPlantillaOffLine (plantilla, isu,retorno);
            }
            
    		// Elapsed milliseconds of the fill step alone, stored with the final state.
    		tiempoProceso = System.currentTimeMillis() - tiempoProceso;
    		
    		//Obtenemos la coleccion (almacenInforme)
    		List lDatos = retorno.getDatos();
    		// The report data is nested: the first element of the data list is a list whose first
    		// element is the list holding the AlmacenInforme.
    		List lInforme = (List)((List)lDatos.get(0)).get(0);
    		
    		sesion = (SesionUsuario)isu;
    		// For example, a session path "/u1" and report name "inf1" give "/u1/informes/inf1",
    		// stored in the "usuarios" area and later recorded as the route.
    		String rutaFichero = sesion.getPath()+ "/" +"informes/"+nombreInforme;
    		OutputStream t3os = T3Util.getOutputStream ("usuarios", rutaFichero);
    		try
    		{
    		    // Closing the object stream finishes the gzip trailer and closes t3os, so the file
    		    // is complete only after close returns.
    		    ObjectOutputStream oos = new ObjectOutputStream (new GZIPOutputStream (t3os));
    		    
    		    oos.writeObject (((AlmacenInforme) lInforme.get(0)).getInforme());
    		    
    		    oos.flush();
    		    oos.close();
    		} catch (Throwable t)
    		{
    		    // Un fichero que no ha podido escribirse entero se cierra y se borra.
    		    t3os.close();
    		    T3Util.borraFichero ("usuarios", rutaFichero);
    		    // Rethrown so the outer handler rolls back and marks the report with state 4.
    		    throw t;
    		}

			try
            {
        		// modificamos el informe para decirle que se genero correctamente
                ut.begin();
        		// Moves the record from state 1 to 2, storing the elapsed time and the file route.
        		modificaRegistro(con, idInforme, tiempoProceso, 1, 2,rutaFichero);

                // confirmamos la transaccion
                ut.commit();
                
                logger.debug("Actualizado informe con ID: "+idInforme);
            } catch (Exception e)
            {	
                try
                {
                    T3Util.borraFichero ("usuarios", rutaFichero); 
                    
                    if(logger.isDebugEnabled()) logger.debug("El fichero "+rutaFichero+" ha sido eliminado.");
                } catch (Throwable t)
                {
                    logger.error ("El fichero "+rutaFichero+" NO ha podido ser eliminado.", t);
                }
                
                // The file was written but the record could not be updated or committed, so it is
                // deleted before rethrowing to keep no file without a registered route; the outer
                // handler then marks the report as erroneous.
                throw e;
            }
            // Reached only after the state-2 commit succeeded.
            logger.debug ("Enviando mensaje.");

            // envia mensaje a la cola de informes generados; el informe ya consta como generado,
            // así que un fallo del envío no lo marca como erróneo
            try
            {
                enviarMensajeColaGenerado (descripcion, idInforme, rutaFichero,
                                           plantilla.getTipoEmision(), plantilla.getImpresora(), isu);
            } catch (JMSException jmse)
            {
                logger.error ("Error en envío JMS.", jmse);
            }
        } catch (Throwable te)
        {
            // Any failure after validation lands here, including a failed connection or lookup, a
            // failed fill or file write, or a failed update.
            logger.error ("Error en transacción.", te);
            
            try
            {
                // Rollback errors are ignored because no transaction may be active at this point.
                if (ut != null) ut.rollback();
            } catch (Throwable te2)
            {
            }
            
            /* no se pudo realizar la modificacion del registro */
            /* ponemos el informe con error o informemos al usuario */

            try
            {
                // modificamos el estado del informe porque hubo algun error; sin transacción (no se
                // obtuvo la conexión o la UserTransaction) el estado queda desconocido
                if (ut == null) throw new SQLException ("Sin transacción.");
                // Second transaction, just for the error state, with "NO asignada." as the route.
                ut.begin();
                // The change is first tried from initial state 0; if the procedure returns 0, it
                // is retried from state 1, the state set once processing began.
                int n = modificaRegistro (con, idInforme, 0, 0, 4, "NO asignada.");
                if (n == 0) modificaRegistro (con, idInforme, 0, 1, 4, "NO asignada."); 
                
                ut.commit();
                
                // enviamos un mensaje a la cola de error                             
                if (te instanceof InformesException && 
                    te.getMessage().startsWith ("ERINF0019"))
                {
                    // Cause 1 marks an InformesException whose message starts with ERINF0019;
                    // every other failure is sent with cause 0.
                    enviarMensajeColaError (descripcion, idInforme, 1, isu);
                } else
                {
                    enviarMensajeColaError (descripcion, idInforme, 0, isu);
                }
            } catch (SQLException sqle)
            {
                // Also reached by the "Sin transacción." exception, so the error message is still
                // sent with cause 0 even though the record was not updated.
                try
                {
                    if (ut != null) ut.rollback();
                } catch (Throwable te4)
                {
                }
                
                /* no se pudo realizar la modificacion del registro */
                /* el informe queda en estado desconocido */
                 if (logger.isDebugEnabled()) logger.debug ("El informe ID "+idInforme+
                                           " ha quedado en un estado desconocido.");
                
                try
                {
                    enviarMensajeColaError (descripcion, idInforme, 0, isu);
                } catch (JMSException jmse)
                {
                    logger.error ("Error en envío JMS.", jmse);
                }
            } catch (Throwable te3)
            {
                // Any other failure here, such as a JMS send error after the commit, is only
                // logged.
                try
                {
                    if (ut != null) ut.rollback();
                } catch (Throwable te4)
                {
                }
                logger.error ("Error en transacción.", te3);
            }
        } finally
        {
            // Closed on every path, including after an early return for a malformed message, where
            // it is still null.
            if (con != null)
            {
                try{con.close();} catch (SQLException sqle){}    
            }
        }
    }
    
    
    /**
     * Calls PKG_INFO.MODI_INFR_PROC with id, time, final state, route and initial state in that
     * order, and returns its numeric result; callers use 0 to try another initial state.
     */
    private int modificaRegistro (Connection con, 
                                  String idInforme, 
                                  long tiempoProceso, 
                                  int estadoInicial, 
                                  int estadoFinal, 
                                  String ruta) throws SQLException
    {
        CallableStatement cs = null;
        
        try
        {
            cs = con.prepareCall ("{? = call PKG_INFO.MODI_INFR_PROC(?,?,?,?,?)}");
            cs.registerOutParameter (1, Types.NUMERIC);
            // idInforme must be a decimal numeral, or new BigDecimal throws NumberFormatException
            // before the call.
            cs.setBigDecimal (2, new BigDecimal (idInforme));
            cs.setLong (3, tiempoProceso);
            cs.setInt (4, estadoFinal);
            cs.setString (5, ruta);
            cs.setInt (6, estadoInicial);
            cs.executeUpdate();
            
            return cs.getInt(1);
        } finally
        {
            try{if (cs != null) cs.close();}catch (Exception e){}
        }
    }
    
    
    /**
     * Sends the report's description, id, file route, emission type and printers as string
     * properties, with the user session as the only list element of the body.
     */
    private void enviarMensajeColaGenerado (String descripcion,
                                            String idInforme, 
                                            String rutaT3, 
                                            String tipoemision,
                                            String impresoras,
                                            InterfaceSesionUsuario isu) throws JMSException
    {
        QueueSession sesionCola = null;
        
        QueueSender emisorCola  = null;
        
        ObjectMessage nuevoMsj  = null;
        
        // Non-transacted with auto acknowledgement, so the send does not depend on the
        // UserTransaction.
        sesionCola = conexionCola.createQueueSession (false, QueueSession.AUTO_ACKNOWLEDGE);
        try
        {
            emisorCola = sesionCola.createSender (colaGenerado);
            nuevoMsj = sesionCola.createObjectMessage();
            
            nuevoMsj.setStringProperty ("descripcion", descripcion);
            nuevoMsj.setStringProperty ("idInforme", idInforme);
            nuevoMsj.setStringProperty ("rutaT3", rutaT3);    
            nuevoMsj.setStringProperty ("emision", tipoemision);
            nuevoMsj.setStringProperty ("impresoras", impresoras);
            
            ArrayList lista = new ArrayList();
            lista.add (isu);
            nuevoMsj.setObject (lista);
            
            emisorCola.send (nuevoMsj);
        } finally
        {
            // Al cerrar la sesión se cierra también su emisor, aunque falle el envío.
            sesionCola.close();
        }
    }

    
    /**
     * Sends the description and id with fixed state 4 and the given cause, and the session wrapped
     * in a list as the body.
     */
    private void enviarMensajeColaError (String descripcion,
                                         String idInforme, 
                                         int causa, 
                                         InterfaceSesionUsuario isu) throws JMSException
    {
        QueueSession sesionCola = null;
        
        QueueSender emisorCola  = null;
        
        ObjectMessage nuevoMsj  = null;
        
        // Opened per call on the shared connection and always closed in the finally block below.
        sesionCola = conexionCola.createQueueSession (false, QueueSession.AUTO_ACKNOWLEDGE);
        try
        {
            nuevoMsj = sesionCola.createObjectMessage();

            nuevoMsj.setStringProperty ("descripcion", descripcion);
            nuevoMsj.setStringProperty ("idInforme", idInforme);
            nuevoMsj.setIntProperty ("estado", 4);
            nuevoMsj.setIntProperty ("causa", causa);
            
            ArrayList lista = new ArrayList();
            lista.add (isu);
            nuevoMsj.setObject (lista);

            emisorCola = sesionCola.createSender (colaError);
            emisorCola.send (nuevoMsj); 
            
            emisorCola.close();
        } finally
        {
            sesionCola.close();
        }
    }

    
    /**
     * Closes the shared queue connection; errors on close are ignored, and when it is closed
     * successfully the close is logged.
     */
    public void ejbRemove()
    {
        String szTrace = MensajesRellenoEJB.class.getName()+".ejbRemove: ";
    	
        if (conexionCola != null)
        {
            try
            {
                conexionCola.close();
                logger.info (szTrace+"Cerrando recursos JMS.");
            } catch (JMSException jmse)
            {
            }
        }
    }
    
    
    /**
     * Returns a fixed identification string kept in the source.
     */
    public static String getRevision()
    {
        return "$Id: MensajesRellenoEJB.java,v 2.5 2011/01/03 08:05:37 usuario_a Exp $";
    }
  
}
