/*
 * Runs a JMS queue receiver on a daemon thread. The constructor builds a JMSUtil connection from
 * the URI and the provider's current description. open starts the thread, and run attaches the
 * transport listener so that arriving messages reach it. close shuts the underlying sessions and
 * connection.
 */
package com.valmeren.transport.jms;

import com.valmeren.exception.BusException;
import com.valmeren.transport.IInboundQueue;
import com.valmeren.transport.MessageListener;
import com.valmeren.transport.URI;
import com.valmeren.util.logger.CordysLogger;

/**
 * It receives messages and dumps
 * them into the MessageProcessor route. 
 */

public class InboundQueue extends Thread implements IInboundQueue{
    private URI uri = null;
    private MessageListener listener = null; 
    private TransportProvider transportProvider = null;
    /**
     * Shared by all instances to number the thread names; it goes up by one on each construction.
     */
    private static int threadInstance = 0;
    private JMSUtil jmsUtil = null;
    String description = null;
    static CordysLogger jmsLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Transport.JMS");


    InboundQueue(URI uri, MessageListener listener, TransportProvider transportProvider) throws BusException{
        super("TCP/IP-InboundQueue-" + threadInstance++);
        // As a daemon thread, an open inbound queue does not keep the JVM alive.
        setDaemon(true);
        this.uri = uri;
        this.listener = listener;
        this.transportProvider = transportProvider;
        initialize();
    }

    /**
     * Reads the provider's description as it stands now, so the caller must first set it for this
     * URI, as getInboundQueue does through setDescription; any failure becomes a BusException
     * naming the URI.
     */
    private void initialize() throws BusException {
        try{
            jmsUtil = new JMSUtil(uri,transportProvider.getDescription());
        }catch(Exception e){
            throw new BusException("Could not create InboundQueue for URI" + uri); 
        }
    }

    public void open(){
        start();
    }
    
    public void run(){
        try{
            // Creates the receiver, sets the listener and starts the connection, then returns; JMS
            // delivers messages on its own threads after run ends, and setup failures are only
            // logged.
            jmsUtil.startReceivingFromQueue(listener);
        }catch(Exception e){
            if (jmsLogger.isErrorEnabled()) 
                jmsLogger.error("failed with exception",e);
        }
    }

    public void close(){
        jmsUtil.close();
    }

    public URI getURI(){
        return uri;
    }
}
