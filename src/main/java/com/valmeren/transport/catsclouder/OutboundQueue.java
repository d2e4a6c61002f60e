package com.valmeren.transport.catsclouder;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.exception.BusException;
import com.valmeren.exception.NestedBusException;
import com.valmeren.transport.IOutboundQueue;
import com.valmeren.transport.Message;
import com.valmeren.transport.URI;
import com.valmeren.util.logger.CordysLogger;

/**
 * This is the outbound queue of this transport.
 * Messages are sent synchronously to this queue.
 * <p>
 */
class OutboundQueue implements IOutboundQueue {
    /** The URI. */
    private URI uri;
    /** The socket writer which is used to write to this queue. */
    private com.valmeren.transport.catsclouder.CatsQueueWriter writer;
    private com.valmeren.transport.catsclouder.ClusterManagerConnectionManager manager = null;

    static CordysLogger clusterManagerLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.CatsClouder");

    /** Constructor.
     * Creates an outbound queue on the specified uri.
     * @param uri  The uri which is being used for the queue.
     */
    OutboundQueue(URI uri) throws BusException {
        this.uri = uri;
        // Uses the manager for this URI's host. Failed cluster manager connections are removed
        // from that manager.
        manager = com.valmeren.transport.catsclouder.ClusterManagerConnectionManager.getInstance(uri.getHost());
        try {
            // If no writer can be opened, construction fails, so an OutboundQueue never exists
            // without a writer.
            writer = new CatsQueueWriter(uri);
        } catch(Exception ioe) {
             CatsClouderLogger.logConsole(" I COULD NOT GET A SOCKET");
            throw new NestedBusException(ioe, "Could not create Socket Writer for URI '" + uri + "'");
        }
        if(clusterManagerLogger.isInfoEnabled())clusterManagerLogger.info("Created OutboundQueue on uri " + uri);
    }

    /** Sends a message to this queue.
     * @param message  The message.
     */
    public void send(Message message) throws BusException {
        if(clusterManagerLogger.isInfoEnabled())clusterManagerLogger.info("Now sending " + message.getText().length + " bytes to " + this.uri + ":\r\n" + message);

        try {
           writer.send(message);
        }catch(Exception ioe) {
           // Retries once. The failing connection is dropped, a new writer is built and the
           // message is sent again. A second failure goes to the caller. Synchronized, so
           // concurrent failing senders replace the writer one at a time.
           synchronized(this) {
                try{
                    CatsClouderLogger.logConsole("$$$$$$got an io exception so trying to choose another CM $$$$$$");
                    // Removed before the new writer is created, so the failed cluster manager is
                    // no longer in this manager's table at that point.
                    manager.removeClusterManagerConnection(writer.getConnection()); //marking our old connection as bad
                    writer = new CatsQueueWriter(uri);
                    writer.send(message);//sending the message using the new connection
                }catch(Exception secondIOException){
                    throw new NestedBusException(secondIOException , "Could not create Socket Writer for URI '" + uri + "'");
                }
            }
        }
    }

    /**
     * Checks whether the outbound queue should be closed.
     * @return True when the outbound queue should be closed.
     */
    boolean shouldBeClosed() {
        return writer.shouldBeClosed();
    }

    /**
     * Closes the writer of this outbound queue.
     */
    void close() {
        writer.close();
    }

    /** Returns the URI of this queue.
     *  @return  The URI of this queue.
     */
    public URI getURI() {
        return uri;
    }
}
