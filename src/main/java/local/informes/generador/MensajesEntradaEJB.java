/*
 * Message-driven bean that records each incoming report request in the database and forwards it to
 * a fill queue, or to an error queue if recording fails. onMessage accepts only an ObjectMessage
 * whose payload is an ArrayList with a Plantilla at index 0 and a user session at index 1;
 * anything else is logged at debug level and dropped. A valid request gets a generated file name
 * and is inserted through PKG_INFO.ALTA_INFR_PROC inside a user transaction. Its original payload
 * is then resent to the fill queue with the new id and file name as properties. The queue
 * connection and both queues come from ejbCreate and the connection is closed in ejbRemove; each
 * send opens and closes its own session on that connection.
 */
package local.informes.generador;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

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

import local.informes.obj.Plantilla;
import local.seguridad.InterfaceSesionUsuario;
import local.seguridad.SesionUsuario;
import local.util.FactoriaConexiones;

import org.apache.log4j.Logger;

public class MensajesEntradaEJB implements MessageDrivenBean, MessageListener
{

    static Logger logger = Logger.getLogger(MensajesEntradaEJB.class.getName());
    private transient MessageDrivenContext mdc = null;
    private transient Context context = null;
    public void setMessageDrivenContext(MessageDrivenContext mdc)
    {
        this.mdc = mdc;
        try
        {
            context = new InitialContext();
        }
        catch(NamingException ne)
        {
            logger.error("Error al asignar contexto.", ne);
        }
    }

    /**
     * Filled in by ejbCreate and used by both send methods; a lookup failure there is only logged,
     * leaving these null.
     */
    QueueConnection conexionCola = null;
    Queue colaRellenado = null;
    Queue colaError = null;

    public void ejbCreate()
    {
        try
        {
            String szTrace = MensajesEntradaEJB.class.getName() + ".ejbCreate: ";
            logger.debug(szTrace + "Creando recursos JMS.");
            Context cx = FactoriaConexiones.getInitialContext();
            // All three resources are looked up by fixed JNDI names, and this factory yields the
            // single connection on which every send of this bean instance opens its session.
            QueueConnectionFactory factoriaConexionesCola = (QueueConnectionFactory)cx.lookup("SICAS/JMS/FACTORIA_INFORMES");
            conexionCola = factoriaConexionesCola.createQueueConnection();
            colaRellenado = (Queue)cx.lookup("SICAS/JMS/COLA_INFORMES_R");
            colaError = (Queue)cx.lookup("SICAS/JMS/COLA_INFORMES_F");
        }
        catch(Exception e)
        {
            logger.error("Error al crear conexiones en JMS.", e);
        }
    }

    public void onMessage(Message mensaje)
    {
        ObjectMessage msg = null;
        InterfaceSesionUsuario isu = null;
        // Starts true and is cleared only after the template and the session have both been cast,
        // so any failed check leaves the message treated as unrecognised.
        boolean mensajeErroneo = true;
        SesionUsuario sesion = null;
        Connection con = null;
        Plantilla plantilla = null;
        String nombre = null;
        String validez = null;
        String descripcion = null;
        String nombreInforme = null;
        String idInforme = null;
        String infAdicional = null;
        UserTransaction ut = null;
        try
        {
            if(mensaje instanceof ObjectMessage)
            {
                msg = (ObjectMessage)mensaje;
                Object o = msg.getObject();
                if(o instanceof ArrayList)
                {
                    ArrayList al = (ArrayList)o;
                    try
                    {
                        // A wrong element type throws ClassCastException, which is swallowed below
                        // and leaves the message unrecognised. A list with fewer than two elements
                        // instead throws IndexOutOfBoundsException, which is not caught here and
                        // reaches the outer handler, so an error message goes out with no report
                        // id.
                        plantilla = (Plantilla)al.get(0);
                        nombre = plantilla.getNombre();
                        validez = plantilla.getValidez();
                        descripcion = plantilla.getDescripcion();
                        isu = (InterfaceSesionUsuario)al.get(1);
                        mensajeErroneo = false;
                        // Runs after the flag is cleared, so a non-string value here throws
                        // ClassCastException yet the request is still processed, with infAdicional
                        // left null.
                        infAdicional = (String)plantilla.getParametrosDolarP().get("CAM_INF_INF_ADI");
                        logger.warn("Se ha recibido un mensaje de petición de informe.");
                    }
                    catch(ClassCastException cce) { }
                }
            }
            if(mensajeErroneo)
            {
                if(logger.isDebugEnabled())
                    logger.debug("Se ha recibido un mensaje no reconocido de petición de informe.");
                // Unrecognised messages return before any connection is opened, so the finally
                // block finds nothing to close.
                return;
            }
            sesion = (SesionUsuario)isu;
            // Opened for this message only and closed in the outer finally block on every path.
            con = FactoriaConexiones.getConnectionXA(false, isu);
            // Joins inf, the template name, the current time in milliseconds, the text of a random
            // number without its first two characters, and jrprint.gz. Repeated requests for the
            // same template therefore get different names, for example infX followed by the
            // millisecond count, random digits and jrprint.gz for template X.
            nombreInforme = "inf" + nombre + System.currentTimeMillis() +
            String.valueOf(Math.random()).substring(2) + "jrprint.gz";
            try
            {
                // The insert is committed before the fill message is sent, so the row already
                // exists when the request is queued.
                ut = FactoriaConexiones.getUserTransaction();
                ut.begin();
                // The stored path is the session's path, then informes/, then the generated name,
                // and the row starts in state 0.
                idInforme = insertaRegistro(con, sesion.getPath() + "/" + "informes/" + nombreInforme, descripcion, isu.getIdEntidadGestora(), isu.getIdUsuario(), 0, validez, nombre, infAdicional);
                ut.commit();
                logger.debug("Insertado informe con ID: " + idInforme);
                enviarMensajeColaRellenado(msg, idInforme, nombreInforme);
            }
            catch(SQLException sqle)
            {
                // After the rollback, a second transaction records the failure. If the insert had
                // returned an id, that row is moved to state 4; otherwise a new row is inserted in
                // state 4 with a placeholder path and description. Either way the error queue is
                // then told with that id.
                try
                {
                    if(ut != null)
                        ut.rollback();
                }
                catch(Throwable t) { }
                logger.error("Error en transacción.", sqle);
                ut.begin();
                if(idInforme != null)
                {
                    // Moves the row from state 0 to state 4 with zero processing time and a
                    // placeholder path.
                    modificaRegistro(con, idInforme, 0L, 0, 4, "NO asignada.");
                    ut.commit();
                    logger.debug("Actualizado informe con ID: " + idInforme);
                } else
                {
                    idInforme = insertaRegistro(con, "NO asignada.", "Descripción por omisión.", isu.getIdEntidadGestora(), isu.getIdUsuario(), 4, validez, nombre, infAdicional);
                    ut.commit();
                    logger.debug("Insertado informe con ID: " + idInforme);
                }
                enviarMensajeColaError(descripcion, idInforme, isu);
            }
        }
        catch(Throwable te)
        {
            // Reached for every other failure, including a JMS error from the fill send or an
            // error while recording the SQL failure; the error queue is told with whatever id is
            // known at that point.
            logger.error("Error en transacción.", te);
            try
            {
                if(ut != null)
                {
                    ut.rollback();
                    // Set only after a rollback succeeds, so when no transaction was obtained
                    // idInforme keeps its earlier value, possibly null.
                    idInforme = "NO ASIGNADO";
                }
            }
            catch(Throwable t) { }
            try
            {
                enviarMensajeColaError(descripcion, idInforme, isu);
            }
            catch(JMSException jmse)
            {
                logger.error("Error en envío JMS.", jmse);
            }
        }
        finally
        {
            // Runs on every path, the early return for unrecognised messages included; a failure
            // while closing is ignored.
            if(con != null)
                try
                {
                    con.close();
                }
                catch(SQLException sqle) { }
        }
    }

    /**
     * Calls PKG_INFO.ALTA_INFR_PROC and returns the id it yields. validez must be numeric text, or
     * the BigDecimal constructor throws NumberFormatException.
     */
    private String insertaRegistro(Connection con, String ruta, String descripcion, String etg_id, String usr_id, int estadoInicial, String validez,
                                   String nombre, String infAdicional)
        throws SQLException
    {
        CallableStatement cs = null;
        try
        {
            // One function result followed by nine inputs, bound below in order at indexes 2 to
            // 10.
            cs = con.prepareCall("{? = call PKG_INFO.ALTA_INFR_PROC(?,?,?,?,?,?,?,?,?)}");
            // The value is read back as a string.
            cs.registerOutParameter(1, Types.NUMERIC);
            cs.setString(2, ruta);
            cs.setString(3, descripcion);
            cs.setString(4, etg_id);
            cs.setString(5, usr_id);
            // The processing time is zero for every row created here.
            cs.setLong(6, 0L);
            cs.setInt(7, estadoInicial);
            cs.setBigDecimal(8, new BigDecimal(validez));
            cs.setString(9, "Informe generado a partir de la plantilla: " + nombre);
            cs.setString(10, infAdicional);
            cs.executeUpdate();
            return cs.getString(1);
        }
        finally
        {
            // Close failures are swallowed so they cannot replace the result or the SQLException
            // thrown by the call.
            try
            {
                if(cs != null)
                    cs.close();
            }
            catch(Exception e) { }
        }
    }

    /**
     * Calls PKG_INFO.MODI_INFR_PROC on the row whose numeric id is idInforme and returns the
     * function's numeric result. idInforme must be numeric text, or the BigDecimal constructor
     * throws NumberFormatException. Parameter 4 receives estadoFinal and parameter 6 receives
     * estadoInicial.
     */
    private int modificaRegistro(Connection con, String idInforme, long tiempoProceso, int estadoInicial, int estadoFinal, String ruta)
        throws SQLException
    {
        CallableStatement cs = null;
        try
        {
            cs = con.prepareCall("{? = call PKG_INFO.MODI_INFR_PROC(?,?,?,?,?)}");
            cs.registerOutParameter(1, Types.NUMERIC);
            cs.setBigDecimal(2, new BigDecimal(idInforme));
            cs.setLong(3, tiempoProceso);
            cs.setInt(4, estadoFinal);
            cs.setString(5, ruta);
            cs.setInt(6, estadoInicial);
            cs.executeUpdate();
            return cs.getInt(1);
        }
        finally
        {
            try
            {
                if(cs != null)
                    cs.close();
            }
            catch(Exception e) { }
        }
    }

    /**
     * Copies the original request payload into a new message for the fill queue and attaches the
     * report id and generated file name as string properties.
     */
    private void enviarMensajeColaRellenado(ObjectMessage msg, String idInforme, String nombreInforme)
        throws JMSException
    {
        QueueSession sesionCola = null;
        QueueSender emisorCola = null;
        ObjectMessage nuevoMsj = null;
        // The session is not transacted and uses AUTO_ACKNOWLEDGE, so the send is independent of
        // the database transaction.
        sesionCola = conexionCola.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
        try
        {
            nuevoMsj = sesionCola.createObjectMessage();
            nuevoMsj.setStringProperty("idInforme", idInforme);
            nuevoMsj.setStringProperty("nombreInforme", nombreInforme);
            nuevoMsj.setObject(msg.getObject());
            emisorCola = sesionCola.createSender(colaRellenado);
            emisorCola.send(nuevoMsj);
            emisorCola.close();
        }
        finally
        {
            // Al cerrar la sesión se cierra también su emisor, aunque falle el envío.
            sesionCola.close();
        }
    }

    /**
     * Sends a list holding only the user session, with the description and id as string properties
     * and the fixed values 4 and 0 as estado and causa, the form in which MensajesErrorEJB reads
     * them back.
     */
    private void enviarMensajeColaError(String descripcion, String idInforme, InterfaceSesionUsuario isu)
        throws JMSException
    {
        QueueSession sesionCola = null;
        QueueSender emisorCola = null;
        ObjectMessage nuevoMsj = null;
        sesionCola = conexionCola.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
        try
        {
            nuevoMsj = sesionCola.createObjectMessage();
            nuevoMsj.setStringProperty("descripcion", descripcion);
            nuevoMsj.setStringProperty("idInforme", idInforme);
            nuevoMsj.setIntProperty("estado", 4);
            nuevoMsj.setIntProperty("causa", 0);
            ArrayList lista = new ArrayList();
            lista.add(isu);
            nuevoMsj.setObject(lista);
            emisorCola = sesionCola.createSender(colaError);
            emisorCola.send(nuevoMsj);
            emisorCola.close();
        }
        finally
        {
            // Closing the session also closes its sender when send throws before the explicit
            // close above.
            sesionCola.close();
        }
    }

    /**
     * Closing the connection also closes any session still open on it; a close failure is ignored
     * and then nothing is logged.
     */
    public void ejbRemove()
    {
        String szTrace = MensajesEntradaEJB.class.getName() + ".ejbRemove: ";
        if(conexionCola != null)
            try
            {
                conexionCola.close();
                logger.info(szTrace + "Cerrando recursos JMS.");
            }
            catch(JMSException jmse) { }
    }

    /**
     * Returns a fixed identifier string; no method in this class calls it.
     */
    public static String getRevision()
    {
        return "$Id: MensajesEntradaEJB.java,v 2.5 2011/01/03 08:05:37 dev_beta Exp $";
    }

}
