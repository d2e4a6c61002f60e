package com.valmeren.transport.socket;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.exception.BusException;
import com.valmeren.transport.IInboundQueue;
import com.valmeren.transport.IOutboundQueue;
import com.valmeren.transport.ITransportProvider;
import com.valmeren.transport.MalformedURIException;
import com.valmeren.transport.MessageListener;
import com.valmeren.transport.URI;
import com.valmeren.util.Base64;
import com.valmeren.util.Queue;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.syncup.SOAPProcessorWatcher;
import com.valmeren.util.syncup.SyncUpException;
import com.valmeren.util.syncup.SyncUpNotConfiguredException;
import com.valmeren.util.system.EIBProperties;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Transport provider for transport between socket
 */
public class TransportProvider implements ITransportProvider
{

    /**
     * The protocols this transport provider implements.
     */
    private Vector supportedProtocols;

    /**
     * Collection of inbound queues opened by this transport provider URI -> Queue
     */
    private Dictionary inboundQueues;

    /**
     * Collection of current outbound queues opened by this transport provider URI -> Queue cache
     */
    private Dictionary outboundQueues;

    /**
     * Thread that watches SOAP processors and enables/disables the outbound queues accordingly.
     */
    private ConnectionKiller killer;

    /**
     * Socket logger.
     */
    static CordysLogger socketLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Transport.Socket");

    /**
     * The maximum size for the queue keeping the Outbound objects pending to be disabled/enabled.
     */
    private static final int MAX_PENDING_REQUESTS = 100;

    /**
     * Constructor, default constructor.
     */
    public TransportProvider()
    {
        this.supportedProtocols = new Vector();
        this.inboundQueues = new Hashtable();
        // Create the outbound queue list.
        this.outboundQueues = new OutboundQueueCache(MAX_PENDING_REQUESTS);
        this.killer = null;

        this.supportedProtocols.addElement("zipsocket");
        this.supportedProtocols.addElement("socket");
        this.supportedProtocols.addElement("sslsocket");
        this.supportedProtocols.addElement("zipsslsocket");
    }

    /**
     * Opens the transport provider: starts the connection killer thread and sets up the SSL
     * trust store properties.
     */
    public synchronized void open()
    {
        if (socketLogger.isDebugEnabled())
        {
            socketLogger.debug("Opened SOCKET transport provider");
        }

        // Guarded so repeated open() calls start only one killer thread; close() resets it to null
        // so a later open() starts a new one.
        if (killer == null)
        {
            killer = new ConnectionKiller();
            killer.start();
        }

        try
        {
            String sPublicKeystoreName = EIBProperties.getProperty("sslsocket.public.keystore", null); 
            String sPublicKeystorePassword = EIBProperties.getProperty("sslsocket.public.keystore.pwd", null);
            
            if( sPublicKeystoreName != null )
            {
                // These are JVM-wide system properties, so they affect every SSL connection in the
                // process, not only this provider's.
                System.setProperty("javax.net.ssl.trustStore", sPublicKeystoreName);
            }
            
            if( sPublicKeystorePassword != null )
            {
                // The password property is stored Base64-encoded and is decoded before being set
                // as the system trust store password.
                sPublicKeystorePassword = Base64.decode( sPublicKeystorePassword );                
                System.setProperty("javax.net.ssl.trustStorePassword", sPublicKeystorePassword);
            }
        
        }
        catch( Exception e )
        {
            // Failures while setting the trust store properties are only logged.
            if (socketLogger.isDebugEnabled())
            {
                socketLogger.debug(e.toString());
            }            
        }
    }

    /**
     * This method is invoked on a transport provider in order to retrieve a list of protocols that
     * it supports. The list of protocols is returned as an enumeration. Each protocol in the
     * enumeration is specified as a String.
     * 
     * @return The protocols supported by the transport provider.
     */
    public Enumeration getSupportedProtocols()
    {
        return this.supportedProtocols.elements();
    }

    /**
     * This method is used to test if this transport provider supports a protocol.
     * 
     * @param protocol The protocol.
     * @return True if this transport provider supports the protocol, false otherwise.
     */
    public boolean supportsProtocol(String protocol)
    {
        return this.supportedProtocols.contains(protocol);
    }

    /**
     * This method retrieves an inbound queue for a certain URI.
     * 
     * @param uri The URI of the queue to retrieve.
     * @param listener The listener to deliver messages received from the inbound queue to.
     * @return The inbound queue.
     * @throws BusException In case of problems.
     */
    public synchronized IInboundQueue getInboundQueue(URI uri, MessageListener listener)
            throws BusException
    {
        // Get queue for uri if it was already retrieved.
        IInboundQueue queue = (IInboundQueue) this.inboundQueues.get(uri);
        // Queue was already retrieved.
        if (queue != null)
        {
            // Only one inbound queue may exist per URI at a time; unregisterInboundQueue must be
            // called before the same URI can be issued again.
            throw new BusException("An InboundQueue for URI '" + uri + "' has already been issued");
        }
        // Create a new inbound queue for the URI.
        queue = new InboundQueue(uri, listener, this);
        // Store the inbound queue for later use.
        this.inboundQueues.put(queue.getURI(), queue);
        // Return the newly created queue.
        return queue;
    }

    /**
     * The method retrieves an outbound queue for a certain URI.
     * 
     * @param uri The URI of the queue to retrieve.
     * @param listener Not used.
     * @return The outbound queue.
     * @throws BusException In case of problems.
     */
    public IOutboundQueue getOutboundQueue(URI uri, MessageListener listener) throws BusException
    {
        // Check if the queue for the URI was already created and stored previously.
        IOutboundQueue queue = (IOutboundQueue) this.outboundQueues.get(uri);
        if (queue == null)
        {
            // Double-checked creation: the unsynchronized lookup keeps the common path lock-free,
            // and the second lookup under the lock ensures only one OutboundQueue is created and
            // stored per URI.
            synchronized (this)
            {
                // Check again if the queue for the URI was already created and stored previously.
                queue = (IOutboundQueue) this.outboundQueues.get(uri);
                if (queue == null)
                {
                    // Create a new outbound queue for the URI.
                    queue = new OutboundQueue(uri);
                    // Store the outbound queue.
                    this.outboundQueues.put(uri, queue);
                }
            }
        }
        return queue;
    }

    /**
     * This method is invoked on a transport provider in order to indicate that it will not be used
     * any longer. The connection killer thread is stopped and all outbound queues are closed.
     */
    public synchronized void close()
    {
        if (killer != null)
        {
            killer.close();
            killer = null;
        }
        // Every value in the outbound map is cast to OutboundQueue, which holds because
        // getOutboundQueue only stores OutboundQueue instances.
        Enumeration queues = this.outboundQueues.elements();
        while (queues.hasMoreElements())
        {
            OutboundQueue outboundQueue = (OutboundQueue) queues.nextElement();
            outboundQueue.close();
        }
        if (socketLogger.isDebugEnabled())
        {
            socketLogger.debug("Closed SOCKET transport provider");
        }
    }

    /**
     * This method unregisters an inbound queue.
     * 
     * @param queue The queue to be unregistered.
     */
    synchronized void unregisterInboundQueue(IInboundQueue queue)
    {
        this.inboundQueues.remove(queue.getURI());
    }

    /**
     * killer thread
     */
    private class ConnectionKiller extends Thread
    {
        private LDAPDirectory ldap;

        private SOAPProcessorWatcher watcher;

        private boolean notConfigured;

        private OutboundQueuesHandler outboundQHandler;

        public ConnectionKiller()
        {
            super("ConnectionKiller subscriber");
            ldap = null;
            watcher = null;
            notConfigured = false;
            outboundQHandler = null;
            // Daemon threads, so neither this thread nor the handler keeps the JVM alive.
            setDaemon(true);

            // The handler thread starts when the killer is constructed, before the watcher exists,
            // so it is ready for the first callback.
            outboundQHandler = new OutboundQueuesHandler();
            outboundQHandler.start();
        }

        public void run()
        {
            try
            {
                // Retries every 10 seconds until the watcher is created or SyncUp turns out to be
                // not configured; in the latter case the thread ends and outbound queues are never
                // enabled or disabled by processor state.
                while (!notConfigured && watcher == null)
                    try
                    {
                        // The sleep comes before the first attempt as well, so even a successful
                        // start happens no earlier than 10 seconds after open().
                        Thread.sleep(10000L);
                        ldap = new LDAPDirectory();
                        watcher = new SOAPProcessorWatcher(ldap)
                        {
                            public void onSOAPProcessorNotReady(String processorDN)
                            {
                                // Callbacks only enqueue the processor DN and wake the handler
                                // thread, so the directory search never runs on the watcher's
                                // thread.
                                ConnectionKiller.this.stopQueues(processorDN);
                            }

                            public void onSOAPProcessorReady(String processorDN)
                            {
                                ConnectionKiller.this.startQueues(processorDN);
                            }
                        };
                    }
                    catch (SyncUpNotConfiguredException e)
                    {
                        notConfigured = true;
                        if (socketLogger.isInfoEnabled())
                        		socketLogger.info("SyncUp is not configured", e);
                    }
                    catch (SyncUpException e)
                    {                    		
                    		if (socketLogger.isWarningEnabled())
			{
                        		socketLogger.warn("SyncUpException while starting ConnectionKiller, retry in 10 sec.",e);
			}
                    		
                    }
                    catch (DirectoryException e)
                    {                    		
                    		if (socketLogger.isWarningEnabled())
			{
                        		socketLogger.warn("DirectoryException while starting ConnectionKiller, retry in 10 sec.",e);
			}
                    		
                    }
            }
            catch (InterruptedException e)
            {}
        }

        /*
         * This class handles changes to the enable flag of the outbound Q's, as consequence of
         * starting/stopping a SP: the outbound Q's of a stopped SP are disabled, those of a
         * started SP are enabled again.
         */
        class OutboundQueuesHandler extends Thread
        {
            private Queue pendingSPs2Start;

            private Queue pendingSPs2Stop;

            OutboundQueuesHandler()
            {
                super("OutboundQueuesHandler_TP_Socket");
                pendingSPs2Start = new Queue(TransportProvider.MAX_PENDING_REQUESTS);
                pendingSPs2Stop = new Queue(TransportProvider.MAX_PENDING_REQUESTS);

                setDaemon(true);
            }

            public void handleStartQueues(String processorDN)
            {
                pendingSPs2Start.put(processorDN);
                // Warns once the queue is within 5 of its capacity of MAX_PENDING_REQUESTS, i.e.
                // at 95 or more pending entries.
                if (pendingSPs2Start.size() >= TransportProvider.MAX_PENDING_REQUESTS - 5 && TransportProvider.socketLogger.isWarningEnabled())
                {
                    TransportProvider.socketLogger.warn(" Too many Outbound-queues to be started. " + pendingSPs2Start.size());
                }
            }

            public void handleStopQueues(String processorDN)
            {
                pendingSPs2Stop.put(processorDN);
                if (pendingSPs2Stop.size() >= TransportProvider.MAX_PENDING_REQUESTS - 5 && TransportProvider.socketLogger.isWarningEnabled())
                {
                    TransportProvider.socketLogger.warn(" Too many Outbound-queues to be stopped. " + pendingSPs2Stop.size());
                }
            }

            private void handleOutboundQ(String processorDN, boolean toStart) throws DirectoryException
            {
                String filter = "(objectclass=busconnectionpoint)";
                // Searches the whole subtree below the processor entry for connection points; each
                // one's labeleduri is used as the key into the outbound queue map.
                LDAPEntry[] cpEntries = ldap.search(processorDN, LDAPConnection.SCOPE_SUB, filter, null, false);
                for (int i = 0; i < cpEntries.length; i++)
                {
                    // retrieve the labeleduri for the current connectionpoint
                    String uri = LDAPUtil.getStringValue(cpEntries[i], "labeleduri", null);
                    try
                    {
                        OutboundQueue queue = (OutboundQueue) TransportProvider.this.outboundQueues.get(URI
                                .createURI(uri));

                        // Only queues already opened through getOutboundQueue are enabled or
                        // disabled; a connection point with no such queue is skipped.
                        if (queue != null)
                        {
                            if (toStart)
                            {
                                queue.enable();
                            }
                            else
                            {
                                queue.disable();
                            }
                        }
                    }
                    catch (MalformedURIException e)
                    {}
                }
            }

            public void run()
            {
                try
                {
                    do
                    {
                        String processorDN = null;
                        try
                        {
                            boolean toStart = false;
                            // Stop requests are always drained before start requests, so a
                            // processor reported as not ready is acted on even when start requests
                            // are pending.
                            if (pendingSPs2Stop.size() != 0)
                            {
                                processorDN = (String) pendingSPs2Stop.get();
                            }
                            else
                            {
                                if (pendingSPs2Start.size() == 0)
                                {
                                    synchronized (this)
                                    {
                                        // The timed wait bounds the sleep to 10 seconds, so a
                                        // notify sent before this thread reached wait() delays
                                        // processing by at most that long instead of losing it.
                                        wait(10000L);
                                    }
                                    // After a wait the loop checks both queues again; a wakeup
                                    // does not by itself mean a request is pending.
                                    continue;
                                }
                                processorDN = (String) pendingSPs2Start.get();
                                toStart = true;
                            }
                            handleOutboundQ(processorDN, toStart);
                        }
                        catch (DirectoryException de)
                        {}
                    }
                    while (true);
                }
                catch (InterruptedException ie)
                {
                    if (TransportProvider.socketLogger != null)
                    {
                        if (TransportProvider.socketLogger.isErrorEnabled())
                        {
                            TransportProvider.socketLogger.error((new StringBuffer()).append("Unexpected thread interruption of thread named '").append(
                                    getName()).append("'.").toString(), ie);
                        }
                    }
                    return;
                }
            }
        }

        void stopQueues(String processorDN)
        {
            outboundQHandler.handleStopQueues(processorDN);
            synchronized (outboundQHandler)
            {
                outboundQHandler.notify();
            }
        }

        void startQueues(String processorDN)
        {
            outboundQHandler.handleStartQueues(processorDN);
            synchronized (outboundQHandler)
            {
                outboundQHandler.notify();
            }
        }

        private void close()
        {
            // Interrupting stops the retry loop in run(); the handler thread is not interrupted
            // here and, being a daemon, stays alive until the JVM exits.
            interrupt();
            if (watcher != null)
            {
                watcher.stop();
            }
        }

    }

}
