package com.valmeren.transport.catsclouder;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.exception.BusException;
import com.valmeren.exception.NestedBusException;
import com.valmeren.transport.IInboundQueue;
import com.valmeren.transport.MessageListener;
import com.valmeren.transport.URI;
import com.valmeren.util.logger.CordysLogger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * This is the Inbound queue of the transport.
 * <p>
 *
 */
class InboundQueue extends Thread implements IInboundQueue {
    private static int threadInstance = 0;
    /** The uri */
    private URI uri;
    /** Message listener */
    private MessageListener listener;
    /** The server socket which is used to listen to incoming connections */
    private ServerSocket socketServer;
    /** The port number taken from the uri */
    private int port = 0;
    /** Connection backlog size */
    private int backlog = 50;
    /** The socket reader administration */
    private Vector socketReaderAdministration = new Vector();
    /** The provider that created this inbound queue */
    private TransportProvider transportProvider;
    private String uriQueueName;

    private String ClusterCommAddress = null;

    static CordysLogger clusterManagerLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.CatsClouder");

    /**
     * Constructor.
     * @param uri    The uri which is being used for the queue.
     * @param listener  The listener which is called for each message.
     * @param provider  The transport provider which created the queue.
     */
    InboundQueue(URI uri, MessageListener listener, TransportProvider provider) throws BusException {
 
        super("CatsClouder-InboundQueue-" + threadInstance++);
        this.setDaemon(true);
        this.uri = uri;
        this.listener = listener;
        this.transportProvider = provider;
        initialize();
    }

    /**
     * Initializer. Initializes the inbound queue, namely opens the ServerSocket
     * and subscribes to the cats queue.
     *
     * @throws BusException When an unexpected exception occurs while initializing.
     */
    private void initialize() throws BusException {
        try {
            uri.getHost();
            this.uriQueueName = uri.getPath();
            this.port = uri.getPort();
            if(uriQueueName ==  null) throw new CatsClouderException();
        } catch (CatsClouderException cce) {
            throw new NestedBusException(cce, "Cannot create InboundQueue on uri " + uri);
        }
        try {
            /* USE THE NIO LIBRARY IF IT IS JVM 1.4 else use the old sync API */
            int socketServerPort = 0;
            if(System.getProperty("java.version").indexOf("1.4") > -1){
                CatsClouderAsyncSocket socketServer = new CatsClouderAsyncSocket(this.listener , this.port);
                socketServerPort = socketServer.getLocalPort();
            }else{
                /* Bind to any free port; the port is passed on to the subscriber */
                 socketServer = new ServerSocket(0);
                 socketServerPort = socketServer.getLocalPort();
            }

            if(clusterManagerLogger.isDebugEnabled())clusterManagerLogger.debug("trying to subscribe to a cats queue");
            Thread cqs = new CatsQueueSubscriber(uri.getHost() , uriQueueName ,socketServerPort);
            cqs.start();
        }
        catch (Exception ioe) {
            throw new NestedBusException(ioe, "Failed to open InboundQueue on uri " + uri);
        }
    }

    /**
     * Opens the inbound queue. Starts the thread that listens on incoming connections.
     */
    public void open() {
        if(System.getProperty("java.version").indexOf("1.4") == -1){ 
            this.start();
            if(clusterManagerLogger.isDebugEnabled())clusterManagerLogger.debug("Could Not Detect JVM 1.4 , so using Sync I/O");
        }else{
            if(clusterManagerLogger.isDebugEnabled())clusterManagerLogger.debug("CatsClouder -Detected JVM 1.4  , so using ASync I/O");
        }
    }

    /**
     * Listens on the listening portnumber and establishes a new connection when incoming
     * requests are found.
     */
    public void run() {
        try {
            if(clusterManagerLogger.isDebugEnabled())clusterManagerLogger.debug("Opened InboundQueue on uri " + uri + " for incoming documents");
            if(this.listener != null){
                try {
                    while (true) {
                        Socket incomingMessage = socketServer.accept();
                        if(CatsClouderLogger.ENABLED)CatsClouderLogger.logConsole("accepted socket");
                        CatsQueueReader qr = new CatsQueueReader(incomingMessage , listener);
                        socketReaderAdministration.addElement(qr);
                        if(CatsClouderLogger.ENABLED)CatsClouderLogger.logConsole(" created new reader");
                        qr.start();
                    }
                }catch (Exception e) {
                    CatsClouderLogger.logConsole(e);
                    if(clusterManagerLogger.isErrorEnabled())clusterManagerLogger.error("Failed with exception", e);
                }
            }
        }
        catch (ThreadDeath td) {
            throw td; // Always re-throw thread death
        }
        catch (Throwable t) {
            if(clusterManagerLogger.isErrorEnabled())clusterManagerLogger.error("Failed with exception", t);
        }
    }
    /**
     * Closes the inbound queue. Stops the thread, closes the serversocket and
     * removes itself from the administration in the transport provider.
     */
    public void close() {
        if(clusterManagerLogger.isDebugEnabled())clusterManagerLogger.debug("Closing InboundQueue on uri " + uri);
        interrupt();
        for (int i = socketReaderAdministration.size() - 1; i >= 0; i--) {
            ((CatsQueueReader) socketReaderAdministration.elementAt(i)).close();
        }
        try {
            // On the async path the listening socket belongs to the CatsClouderAsyncSocket; there is none here.
            if (socketServer != null) {
                socketServer.close();
            }
        }
        catch (IOException e) {
            if(clusterManagerLogger.isErrorEnabled())clusterManagerLogger.error("Could not close ServerSocket of InboundQueue on uri " + uri, e);
        }
        Thread.currentThread().yield();
        transportProvider.unregisterInboundQueue(this);
        if(clusterManagerLogger.isDebugEnabled())clusterManagerLogger.debug("Closed InboundQueue on uri " + uri);
    }
    /** Returns the URI of this queue.
     *  @return  The URI of this queue.
     */
    public URI getURI() {
        return uri;
    }

}
