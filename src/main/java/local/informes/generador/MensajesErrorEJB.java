/*
 * Message-driven bean that turns each report failure message into a notification through
 * EnviarMensajeAgenda. It accepts only an ObjectMessage whose payload is an ArrayList with the
 * user session at index 0. It reads the description, report id, state and cause from the message
 * properties, the form MensajesEntradaEJB sends. Unrecognised messages are only logged at debug
 * level, and every other error is logged and swallowed, so onMessage never throws.
 */
package local.informes.generador;

import java.util.ArrayList;

import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.naming.Context;

import local.informes.util.EnviarMensajeAgenda;
import local.seguridad.InterfaceSesionUsuario;

import org.apache.log4j.Logger;

public class MensajesErrorEJB implements MessageDrivenBean, MessageListener
{

    static Logger logger = Logger.getLogger(MensajesErrorEJB.class.getName());
    private transient MessageDrivenContext mdc = null;
    private Context context;
    public void setMessageDrivenContext(MessageDrivenContext mdc)
    {
        this.mdc = mdc;
    }

    public void ejbCreate() { }

    public void onMessage(Message mensaje)
    {
        ObjectMessage msg = null;
        InterfaceSesionUsuario isu = null;
        boolean mensajeErroneo = true;
        String descripcion = null;
        String idInforme = null;
        try
        {
            if(mensaje instanceof ObjectMessage)
            {
                msg = (ObjectMessage)mensaje;
                Object o = msg.getObject();
                if(o instanceof ArrayList)
                    try
                    {
                        ArrayList al = (ArrayList)o;
                        // A first element of the wrong type throws ClassCastException, logged at
                        // debug level below, and the message stays flagged as unrecognised.
                        isu = (InterfaceSesionUsuario)al.get(0);
                        descripcion = msg.getStringProperty("descripcion");
                        idInforme = msg.getStringProperty("idInforme");
                        int estadoInforme = msg.getIntProperty("estado");
                        int causa = msg.getIntProperty("causa");
                        // Cleared before the notification is sent, so a failure while sending is
                        // reported by the outer catch rather than as an unrecognised message.
                        mensajeErroneo = false;
                        EnviarMensajeAgenda ema = new EnviarMensajeAgenda(isu, descripcion, idInforme, estadoInforme, causa);
                        ema.enviar();
                        logger.info("Se ha recibido un mensaje de informe y se ha notificado a la agenda.");
                    }
                    catch(ClassCastException cce)
                    {
                        if(logger.isDebugEnabled())
                            logger.debug(MensajesErrorEJB.class.getName() + "| " + cce.getMessage());
                    }
            }
            if(mensajeErroneo)
            {
                if(logger.isDebugEnabled())
                    logger.debug("Se ha recibido un mensaje no reconocido de error de informe.");
            }
        }
        catch(Throwable t)
        {
            // Catches every throwable, including a missing property or an empty list, so no
            // exception leaves onMessage.
            logger.error(MensajesErrorEJB.class.getName() + "| " + t.getMessage(), t);
        }
    }

    public void ejbRemove() { }

    /**
     * Returns a fixed identifier string; no method in this class calls it.
     */
    public static String getRevision()
    {
        return "$Id: MensajesErrorEJB.java,v 2.3 2011/01/03 08:05:37 dev_beta Exp $";
    }

}
