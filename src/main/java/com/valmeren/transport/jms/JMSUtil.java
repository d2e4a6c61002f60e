package com.valmeren.transport.jms;

import com.valmeren.exception.BusException;
import com.valmeren.transport.MessageListener;
import com.valmeren.transport.URI;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.util.Hashtable;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * JMSUtil provides utility functions which are used to create 
 * a JNDI context using properties gathered from SOAP Directory,
 * finds the connetion factory, creates the required connection 
 * and Session and finally facilitates querying an objectclass 
 * (Queue) and sending messages to Queues and receiving messages.
 */
public class JMSUtil {
	
    Context jndiContext = null;
    QueueConnectionFactory queueConnectionFactory = null;
    QueueConnection queueConnection = null; 
    QueueSession queueWriteSession = null;
    QueueSession queueReadSession = null;
    Queue queue = null;
    QueueReceiver queueReceiver = null;
    QueueSender queueSender = null;
    ByteMessageListener queueListener = null;
    BytesMessage message = null;
    Hashtable JMSProps = null;
    URI g_uri = null;
    Document doc = new Document();
    Vector tagNames = null;
    String queueName = null;

    private boolean CONNECTED_FLAG = false;
    private String g_description = null;
    
    static CordysLogger jmsLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Transport.JMS");

    /**
     * creates a JNDI context using properties gathered from SOAP Directory,
     * finds the connetion factory, creates the required connection 
     * and Session
     */
    public JMSUtil(URI uri, String description) throws BusException , Exception{
        try{
            // Set true before connecting; sendMessageToQueue reconnects only after a send failure
            // clears it.
            CONNECTED_FLAG = true;
            g_uri = uri;
            g_description = description;
            JMSProps = initializeProps(uri,description);
            getJMSReady(JMSProps);
            if (jmsLogger.isDebugEnabled()) 
                jmsLogger.debug("got JMS ready");
        }catch(BusException e){
            throw new BusException();
        }catch(Exception e1){
            throw new Exception("exception at JMSUtil");
        }
    }
    /**
     * @description - creates a JNDI context using properties gathered from SOAP Directory,
     */
    public Hashtable initializeProps(URI uri,String description) throws BusException, Exception{
        Hashtable env = new Hashtable();
        tagNames = new Vector();
        Vector values = new Vector();

        try{
            if (jmsLogger.isDebugEnabled()) 
                jmsLogger.debug("uri is " + uri);

            String urlString = uri.toString();
            // strip the "jms://" prefix to get the queue name
            queueName = urlString.substring(6);

            // Each direct child element of the description XML becomes one JNDI environment entry,
            // tag name as key and text as value.
            int handle = doc.parseString(description);
            Node.getNumChildren(handle);

            for (int first = Node.getFirstChild(handle); 
                (first != 0); 
                first = Node.getNextSibling(first)) 
            {
                String value = Node.getData(first);
                values.add(value);
                String tagName = Node.getName(first);
                tagNames.add(tagName);
            }
            for(int i=0; i<tagNames .size();i++){
                env.put(tagNames.elementAt(i),values.elementAt(i));
            }

            jndiContext = new InitialContext(env);
        }catch(Exception e){
            throw new BusException("exception at initializeProps");
        }
        return env;
    }
    /**
     * @description - queries the calling context to obtain the 
     * destination objects where the message has to be sent
     * and opens a connection on the sending side
     * @param Hashtable JMSProps
     */
    public synchronized void getJMSReady(Hashtable JMSProps) throws BusException,NamingException, Exception{
        String qcfName = null;
        try{
            // The connection factory name must be supplied as a "queueconnectionfactory" element
            // in the description.
            qcfName = (String)JMSProps.get("queueconnectionfactory");
            // lookup JNDI for queue connection factory
            queueConnectionFactory = (QueueConnectionFactory)jndiContext.lookup(qcfName);
            // lookup JNDI for queue to send the message to
            queue = (Queue)jndiContext.lookup(queueName);
        }catch(NamingException e){
            // Lookup failures are only logged; the null factory then fails in the next block and
            // is reported as BusException.
            if (jmsLogger.isErrorEnabled()) 
                jmsLogger.error("Jndi lookup failed ",e );
        }

        try{
            // create a JMS connection
            queueConnection = queueConnectionFactory.createQueueConnection();

            // using JMS connection - get a session on it
            queueReadSession = queueConnection.createQueueSession(false, 
                QueueSession.AUTO_ACKNOWLEDGE);

            // Separate read and write sessions on one connection, since the receiving session is
            // driven by the asynchronous listener.
            queueWriteSession = queueConnection.createQueueSession(false, 
                QueueSession.AUTO_ACKNOWLEDGE);

        }catch(Exception jmse){
            throw new BusException("exception at initializeProps");
        }

    }
    /**
     * Tries at most twice; after a failure the flag is cleared so the second attempt rebuilds the
     * context, connection and sessions first.
     */
    public synchronized void sendMessageToQueue(byte[] msg) throws BusException {
        int numOfTries = 1;
        while(numOfTries <=2) {
            try{
                if(!CONNECTED_FLAG) { 
                    releaseStaleConnection();
                    JMSProps = initializeProps(g_uri,g_description);
                    getJMSReady(JMSProps);
                }
                // The previous sender is closed before a new one is created on every call.
                if (queueSender != null)
                    queueSender.close();
                queueSender = queueWriteSession.createSender(queue);
                message = queueWriteSession.createBytesMessage();
                message.writeBytes(msg);
                // The receiver reads this property to know how many body bytes to take.
                message.setIntProperty("messagesize",msg.length);
                queueSender.send(message);
                CONNECTED_FLAG = true;
                break;
            }catch(JMSException jmse){
				if (jmsLogger.isErrorEnabled()) 
					jmsLogger.error("JMS exception at sending Queue ",jmse);
				CONNECTED_FLAG = false;
				numOfTries++;
				if (numOfTries > 2)
					throw new BusException();
            }catch(Exception e){
				if (jmsLogger.isErrorEnabled()) 
					jmsLogger.error("JMS exception at sending Queue" , e);
				CONNECTED_FLAG = false;
				numOfTries++;
				if (numOfTries > 2)
					throw new BusException();
            }
        }
    }

    /**
     *  startReceivingFromQueue creates a JMS queue listener which listens
     *  for JMS messages arriving in a JMS queue.
     */
    public synchronized void startReceivingFromQueue(MessageListener listener) 
        throws BusException{
        try{
            queueReceiver = queueReadSession.createReceiver(queue);
            queueListener = new ByteMessageListener(listener,JMSProps);
            queueReceiver.setMessageListener(queueListener);
            queueConnection.start();
        }catch(Exception e){
            throw new BusException();
        }
    }

    private void releaseStaleConnection() {
        try {
            if (queueConnection != null)
                queueConnection.close();
        } catch (Exception e) {
            if (jmsLogger.isWarningEnabled()) 
                jmsLogger.warn("JMSException",e);
        }
        try {
            if (jndiContext != null)
                jndiContext.close();
        } catch (Exception e) {
            if (jmsLogger.isWarningEnabled()) 
                jmsLogger.warn("NamingException",e);
        }
    }

    public void close(){
        // Sessions and connection are closed only if a receiver or sender was ever created.
        if (queueReceiver != null || queueSender != null){
            try{
                queueWriteSession.close();
                queueReadSession.close();
                queueConnection.close();
            }catch(JMSException jme){
                if (jmsLogger.isWarningEnabled()) 
                    jmsLogger.warn("JMSException",jme);
            }
        }
    }
}
