/*
 * Message-driven bean that notifies through EnviarMensajeAgenda when a report has been generated.
 * For each ObjectMessage whose payload is an ArrayList with the user session at index 0, it reads
 * the description and report id properties and sends the notification. It uses the three-argument
 * constructor, so no state or cause is passed. Messages of any other form are logged at debug
 * level, and any error is logged, so onMessage never throws.
 */
package local.informes.generador;

import java.util.ArrayList;

import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import local.informes.util.EnviarMensajeAgenda;
import local.seguridad.InterfaceSesionUsuario;

import org.apache.log4j.Logger;

public class MensajesGeneradoEJB implements MessageDrivenBean, MessageListener
{

    static Logger logger = Logger.getLogger(MensajesGeneradoEJB.class.getName());
    private transient MessageDrivenContext mdc = null;
    public void setMessageDrivenContext(MessageDrivenContext mdc)
    {
        this.mdc = mdc;
    }

    public void ejbCreate() { }

    public void onMessage(Message mensaje)
    {
        ObjectMessage msj = null;
        boolean mensajeErroneo = true;
        String descripcion = null;
        String idInforme = null;
        try
        {
            if(mensaje instanceof ObjectMessage)
            {
                msj = (ObjectMessage)mensaje;
                Object o = msj.getObject();
                if(o instanceof ArrayList)
                    try
                    {
                        ArrayList al = (ArrayList)o;
                        InterfaceSesionUsuario isu = (InterfaceSesionUsuario)al.get(0);
                        descripcion = msj.getStringProperty("descripcion");
                        idInforme = msj.getStringProperty("idInforme");
                        EnviarMensajeAgenda ema = new EnviarMensajeAgenda(isu, descripcion, idInforme);
                        ema.enviar();
                        logger.info("Se ha generado un informe y se ha notificado a la agenda.");
                        // Cleared only after the notification is sent, so a ClassCastException at
                        // any earlier step, the send included, leaves the message reported as
                        // erroneous; other failures skip straight to the outer catch.
                        mensajeErroneo = false;
                    }
                    catch(ClassCastException cce) { }
            }
            // Reached with the flag still set for non-object messages, non-list payloads and a
            // first element of the wrong type.
            if(mensajeErroneo)
                if(logger.isDebugEnabled())
                    logger.debug("Se ha recibido un mensaje de informe erróneo");
                
        }
        catch(Throwable te)
        {
            logger.error("Error al recibir mensaje.", te);
        }
    }

    public void ejbRemove() { }

    /**
     * Returns a fixed identifier string; no method in this class calls it.
     */
    public static String getRevision()
    {
        return "$Id: MensajesGeneradoEJB.java,v 2.4 2011/01/03 08:05:37 dev_beta Exp $";
    }
        
}
