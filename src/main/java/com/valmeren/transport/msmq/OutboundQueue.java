package com.valmeren.transport.msmq;

import com.valmeren.exception.BusException;
import com.valmeren.transport.IOutboundQueue;
import com.valmeren.transport.Message;
import com.valmeren.transport.URI;
import com.valmeren.util.logger.CordysLogger;

/**
 *
 * This class binds to an MSMQ queue in order to send messages to that queue.
 *
 */
class OutboundQueue implements IOutboundQueue {
    private URI uri;
    private MessageQueue queue;

    static CordysLogger msmqLogger = CordysLogger
            .getCordysLogger("Cordys.Integrator.Transport.MSMQ");


    /**
     * Creates an outbound queue object.
     * @param uri Defines the location of the MSMQ queue and has following format: msmq://<machine>/private$/<queue>.
     * @exception BusException
     */
    OutboundQueue(URI uri) throws BusException {
        // Opening with write access here means a queue that cannot be reached fails on creation,
        // not on the first send.
        this.uri = uri;
        this.queue = new MessageQueue(uri, MessageQueue.WRITE_ACCESS);

        if (msmqLogger.isInfoEnabled()) {
            msmqLogger.info("Created OutboundQueue on uri " + uri);
        }
    }


    /**
     * Sends a message to the queue.
     * @param message The message text that has to be sent to the queue.
     * @exception BusException
     */
    public void send(Message message) throws BusException {
        if (msmqLogger.isDebugEnabled()) {
            // Logs the byte count of the payload rather than its content.
            msmqLogger.debug("Now sending " + message.getText().length + " bytes to " + uri);
        }

        // The message bytes go to the native queue unchanged.
        queue.write(message.getText());
    }


    /**
     * Returns the URI of the oubound queue.
     * @return The queue URI.
     */
    public URI getURI() {
        return uri;
    }


    /**
     * Closes the message queue.
     */
    void close() {
        // Only the native handle is closed; the provider's cache is not updated here.
        queue.close();
    }

}
