package com.valmeren.transport.jms;

import com.valmeren.util.logger.CordysLogger;

import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

/**
 * ByteMessageListener is used to handle JMS messages as they arrive
 * in a JMS Queue. When a message is received, the onMessage() method
 * forwards its content to the transport message listener.
 */

public class ByteMessageListener implements MessageListener{
    /** 
     *  messageListener represents the MessageProcessor
     *  to whom we have to forward the message
     */
    private com.valmeren.transport.MessageListener messageListener = null;

    private Hashtable JMSProps = new Hashtable(); 
    static CordysLogger jmsLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Transport.JMS");


    /**
     * The properties table is kept as given and is not read by onMessage.
     */
    public ByteMessageListener(com.valmeren.transport.MessageListener messageListener, Hashtable JMSProps){
        this.JMSProps = JMSProps;
        this.messageListener = messageListener;
    }


    /**
     * onMessage() method is called when a JMS message arrives in a JMS Queue.
     * Depending on the type of the received message, we get the bytes of
     * data from the received message and create a com.valmeren.transport.Message
     * Once the com.valmeren.transport.Message is ready, we give it to MessageProcessor
     * by calling MessageProcessorInterface.onReceive(message)
     */ 
    public void onMessage(Message message){
        // Bytes messages must carry a "messagesize" property from the sender; text messages are
        // forwarded as their text bytes.
        BytesMessage msg = null;
        TextMessage txtMsg = null;
        int lengthOfMessage;
        final int EXPECTED_SIZE = 1024;
        byte[] data;

        try{
            if (message instanceof BytesMessage) {
                msg = (BytesMessage)message;
                lengthOfMessage = msg.getIntProperty("messagesize");
                // Rejects a negative size or one larger than the body before allocating, so a bad
                // property cannot cause a huge or failing read; the message is dropped with a
                // warning.
                if (lengthOfMessage < 0 || lengthOfMessage > msg.getBodyLength()) {
                    if (jmsLogger.isWarningEnabled()) 
                        jmsLogger.warn("Message size " + lengthOfMessage +
                                " does not match body length " + msg.getBodyLength());
                    return;
                }
                // Only lengthOfMessage bytes are read, so trailing body bytes beyond the declared
                // size are ignored.
                data = new byte[lengthOfMessage];
                msg.readBytes(data);
                if (jmsLogger.isInfoEnabled()) 
                    jmsLogger.info("Received message " + new String(data));
                messageListener.onReceive(new com.valmeren.transport.Message(data));
            }else if(message instanceof TextMessage){
                txtMsg = (TextMessage)message;
                messageListener.onReceive(new com.valmeren.transport.Message(txtMsg.getText().getBytes()));
            }else{
                if (jmsLogger.isWarningEnabled()) 
                    jmsLogger.warn("Message of wrong type: " +
                            message.getClass().getName());
            }
        }catch(JMSException e){
            if (jmsLogger.isErrorEnabled()) 
                jmsLogger.error("JMSException in onMessage()",e);
        }catch(Throwable t){
            // Every failure is logged and swallowed so nothing propagates back into the JMS
            // provider's delivery thread.
            if (jmsLogger.isErrorEnabled()) 
                jmsLogger.error("Exception in onMessage()",t);
        }
    }

}
