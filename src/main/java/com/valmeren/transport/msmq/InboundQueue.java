package com.valmeren.transport.msmq;

import com.valmeren.exception.BusException;
import com.valmeren.transport.IInboundQueue;
import com.valmeren.transport.Message;
import com.valmeren.transport.MessageListener;
import com.valmeren.transport.NotHandledException;
import com.valmeren.transport.URI;
import com.valmeren.util.logger.CordysLogger;

/**
 *
 * This class binds to an MSMQ queue in order to receive messages.
 *
 */
class InboundQueue extends Thread implements IInboundQueue {
    /**
     * Shared by every instance and bumped in the constructor without locking, so thread names are
     * unique only if queues are built one at a time.
     */
    private static int threadInstance = 0;

    private URI uri;
    private MessageQueue queue;
    private MessageListener listener;
    private TransportProvider transportProvider;
    private boolean available = true;

    static CordysLogger msmqLogger = CordysLogger
            .getCordysLogger("Cordys.Integrator.Transport.MSMQ");


    /**
     * Creates an inbound queue object.
     * @param uri Defines the location of the MSMQ queue and has following format: msmq://<machine>/private$/<queue>
     * @param listener Listener that processes messages received on the local queue.
     * @param transportProvider Object used to prevent an inbound queue from being declared twice.
     * @exception BusException
     */
    InboundQueue(URI uri, MessageListener listener, TransportProvider transportProvider)
            throws BusException {
        // The post-increment gives the first queue the name "MSMQ-InboundQueue-0", the next "-1",
        // and so on.
        super("MSMQ-InboundQueue-" + threadInstance++);

        this.uri = uri;
        this.listener = listener;
        this.transportProvider = transportProvider;

        // Opening the queue here means a bad URI or an unreachable queue fails construction before
        // any thread is started.
        queue = new MessageQueue(uri, MessageQueue.READ_ACCESS);
        if (msmqLogger.isInfoEnabled()) {
            msmqLogger.info("Created InboundQueue created on uri " + uri);
        }
    }


    /**
     * Opens the queue for reading.
     */
    public void open() {
        // Starts the reader thread; like any Thread it can be started only once, so a second call
        // throws.
        start();
    }


    /**
     * Continuously receives messages while the queue is opened.
     */
    @Override
    public void run() {
        if (msmqLogger.isInfoEnabled()) {
            msmqLogger.info("Opened InboundQueue on uri " + uri + " for incoming documents");
        }

        try {
            // The loop is left only after available turns false, either from close() or after a
            // failed read.
            while (available) {
                //First read the message.
                try {
                    // Returns null when no message arrives in the read timeout, which only sends
                    // the loop round again.
                    byte[] text = queue.read();

                    //Then give it to the listener.
                    if (text != null) {
                        if (msmqLogger.isInfoEnabled()) {
                            msmqLogger.info("Received a message" + new String(text, "UTF-8") +
                                    " of size " + text.length + " on " + uri);
                        }

                        if (listener != null) {
                            try{
                                // A listener that refuses a message only gets it logged; the
                                // message is not handed back and reading goes on.
                                listener.onReceive(new Message(text));
                            }catch(NotHandledException nhe){
                                if (msmqLogger.isWarningEnabled()) {
                                    msmqLogger.warn("Exception", nhe);
                                }
                            }
                        }
                    }
                } catch (BusException be) {
                    if (msmqLogger.isWarningEnabled()) {
                        msmqLogger.warn("Exception", be);
                    }

                    // The first BusException ends the loop, so one failed read stops this queue
                    // for good.
                    if (available) {
                        available = false;
                    } else {
                        if (msmqLogger.isErrorEnabled()) {
                            msmqLogger
                                    .error("Reading from MSMQ failed, and queue is no longer available. Probably the queue is closed.");
                        }
                    }
                }
            }
        } catch (ThreadDeath td) {
            // ThreadDeath is passed on so that stopping the thread still works, while any other
            // Throwable only ends the loop.
            throw td;
        } catch(Throwable t){
            available = false;
            if(msmqLogger.isErrorEnabled()){
                msmqLogger.error("Exception", t);
            }
        }
    }


    /**
     * Closes the queue and unregister the queue in the transport provider in order to make it
     * possible to declare the queue again in the future.
     */
    public void close() {
        // Cleared before the queue is closed, so a read that fails because of the close ends the
        // loop.
        available = false;

        queue.close();
        // Frees the URI in the provider, so a later getInboundQueue for the same URI can succeed.
        transportProvider.unregisterInboundQueue(this);

        if (msmqLogger.isInfoEnabled()) {
            msmqLogger.info("Closed InboundQueue on uri " + uri);
        }
    }


    /**
     * Returns the URI of the inbound queue.
     * @return The uri of the inbound queue.
     */
    public URI getURI() {
        return uri;
    }

}
