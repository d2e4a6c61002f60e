/*
 * Keeps one long-poll event client per connection ID in a static table shared across threads; each
 * client holds its subject subscriptions, a queue of pending event byte arrays, and at most one
 * parked web request. buildEventBuffer creates or fetches a client, generating an ID with
 * Native.createGuid when the request has none, and binds the current transaction so
 * writeGuidAndFinish can answer with that ID. subscribeOrUnsubscribe updates the client's
 * subscriptions. Later polls go through bindDedicatedClient, which answers at once with up to ten
 * queued events or parks the request until onReceiveEvent delivers an event. pingClientPlugins
 * expires idle clients in two stages, and closeClient removes one explicitly.
 */
package com.valmeren.web.event;

import com.valmeren.connector.nom.Connector;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.util.Queue;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.Native;
import com.valmeren.web.application.EventApplicationPlugin;
import com.valmeren.web.application.EventSOAPTransaction;
import com.valmeren.web.isapi.Request;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Per-connection event client; byteStream, the queue and the parked request are guarded by the
 * instance lock that its synchronized methods share.
 */
public class EventClientPlugin
{
    // define the message to send back to the client.
    private static final byte[] EVENT_CLIENT_ID_MESSAGE_START =
        "<EventService><ConnectionID>".getBytes();
    private static final byte[] EVENT_CLIENT_ID_MESSAGE_END = "</ConnectionID></EventService>".getBytes();


    // define the messages to send when events come in.
    private static final byte[] EVENTLIST_MESSAGE_START = "<EventService><Events>".getBytes();
    private static final byte[] EVENTLIST_MESSAGE_END = "</Events></EventService>".getBytes();

    private static final String OPEN_BRAC = "{";
    private static final String CLOSE_BRAC = "}";
    
    /**
     * Maps connection ID strings to clients. Each Hashtable call is atomic on its own, but create
     * and remove also lock the table so a lookup and the change that follows it act as one step.
     */
    private static Hashtable dedicatedClients = new Hashtable();
    /**
     * Started lazily by the first client creation, then reused.
     */
    private static Thread managerThread = null;

    private String uniqueID = "";
    /**
     * Keyed by SubscriptionPluginKey(subject, event service node), so the same subject under two
     * organizations' services is held twice.
     */
    private Hashtable subscriptions = new Hashtable(5);
    /**
     * Holds events that arrive while no request is parked, until the next poll drains them.
     */
    private Queue eventQueue = new Queue(0);   
    /**
     * Non-null only while a poll request waits for events; set to null whenever that request is
     * answered, so one request is never finished twice.
     */
    private EventApplicationPlugin webapps = null;

    private Connector connector = null;

    /**
     * Moved forward on every poll; ping compares it with tentativeTime.
     */
    private long lastAccessedTime = System.currentTimeMillis();
    /**
     * Time ping sent the empty keep-alive reply; a later poll makes lastAccessedTime larger again,
     * which cancels the expiry.
     */
    private long tentativeTime = 0L;

    static CordysLogger eventLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Gateway.Event");
    
    /**
     * One buffer reused for every reply and reset before each use; dataStream writes through into
     * it.
     */
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);

    /**
     * Transaction the next reply is written to; replaced on each create/get and each poll.
     */
    private EventSOAPTransaction m_soapTransaction;

    public static int getNumberOfEventClients()
    {
        return dedicatedClients.size();
    }

    public static void pingClientPlugins(int cleanupTime)
    {
        Hashtable plugins = null;

        // iterate over a clone of the plugins
        plugins = (Hashtable) dedicatedClients.clone();

        Enumeration clientEnum = plugins.elements();

        while (clientEnum.hasMoreElements())
        {
            EventClientPlugin client = (EventClientPlugin) clientEnum.nextElement();
            client.ping(cleanupTime);
        }
    }
    /**
     * This method closes the event client.
     * 
     * @throws ExceptionGroup
     */
    public static void closeClient(EventSOAPTransaction soapTransaction) throws ExceptionGroup
    {
        EventApplicationPlugin webApp = soapTransaction.getWebApplication();
        Request request = soapTransaction.getExtensionControlBlock().getRequest();

        String connectionID = request.getParameter("connectionID");

        removeClient(soapTransaction, connectionID);

        // The close request is answered with an empty message even when no client was registered
        // under the ID.
        webApp.writeAndFinish(soapTransaction, EventSOAPTransaction.EMPTY_MESSAGE);
    }

    /**
     * Removes the given client from the pool.
     * 
     * @param soapTransaction
     * @param connectionID
     * @throws ExceptionGroup
     */
    private static void removeClient(EventSOAPTransaction soapTransaction, String connectionID) throws ExceptionGroup
    {
        EventClientPlugin dedicatedClient = null;

        if (eventLogger.isDebugEnabled())
        {
            eventLogger.debug("Closing connection for id: " + connectionID);
        }

        synchronized (dedicatedClients)
        {
            // Removing under the lock means only one caller gets the instance back, so close runs
            // once; close itself runs outside the table lock.
            dedicatedClient = (EventClientPlugin) dedicatedClients.remove(connectionID);
        }

        if (dedicatedClient != null)
        {
            // Close of the client:
            dedicatedClient.close();

            if (eventLogger.isDebugEnabled())
            {
                eventLogger.debug("Connection closed for id: " + connectionID);
            }
        }
    }

    /**
     * This method fetches the dedicated client for the given connectionID. If there is no element present for the
     * given connectionID one will be added to the list.
     * 
     * @param connectionID
     * @param soapTransaction
     * @return
     * @throws DirectoryException
     * @throws ExceptionGroup
     */
    private static EventClientPlugin createOrGetDedicatedClient(String connectionID, EventSOAPTransaction soapTransaction)
            throws DirectoryException, ExceptionGroup
    {
        if (managerThread == null)
        {
            managerThread = new Thread(new EventClientManager());
            // Daemon, so this thread does not keep the JVM alive.
            managerThread.setDaemon(true);

            managerThread.start();
        }

        Connector connector = soapTransaction.getWebApplication().getConnector();

        // Lookup and insert under one lock, so two requests with the same new ID end up sharing a
        // single client.
        synchronized (dedicatedClients)
        {
            EventClientPlugin dedicatedClient = (EventClientPlugin) dedicatedClients.get(connectionID);

            if (dedicatedClient == null)
            {
                dedicatedClient = new EventClientPlugin(connectionID, connector);
                dedicatedClients.put(connectionID, dedicatedClient);

            }

            // Rebinding on every call makes writeGuidAndFinish answer this request, not an earlier
            // one.
            dedicatedClient.setSoapTransaction(soapTransaction);
            
            return dedicatedClient;
        }

    }

    private void setSoapTransaction(EventSOAPTransaction soapTransaction)
    {
        this.m_soapTransaction = soapTransaction;
    }

    /**
     * This method builds the event buffer.
     * 
     * @param soapTransaction
     * @throws DirectoryException
     * @throws ExceptionGroup
     */
    public static EventClientPlugin buildEventBuffer(EventSOAPTransaction soapTransaction) throws DirectoryException, ExceptionGroup
    {
        Request request = soapTransaction.getExtensionControlBlock().getRequest();
        String connectionID = request.getParameter("connectionID");

        // Warn when a connectionID is given that is not registered
        if (connectionID != null && !dedicatedClients.containsKey(connectionID))
        {
            if (eventLogger.isWarningEnabled())
            {
                eventLogger.warn(connectionID + " : is not present in the client's list");
            }
        }

        if (connectionID == null)
            connectionID = Native.createGuid();

        return createOrGetDedicatedClient(connectionID, soapTransaction);

    }

    public static void bindDedicatedClient(EventSOAPTransaction soapTransaction) throws IOException
    {
        Request request = soapTransaction.getExtensionControlBlock().getRequest();

        String connectionID = request.getParameter("connectionID");
            
        // Unlike buildEventBuffer, a poll never creates a client; the ID must already be in the
        // table.
        EventClientPlugin dedicatedClient = (EventClientPlugin) dedicatedClients.get(connectionID);

        if (dedicatedClient == null)
        {
            if (eventLogger.isWarningEnabled())
            {
                // Keys come from a clone so the list is stable; each key is preceded by ", ", so
                // the logged list starts with a comma.
                Enumeration keys = ((Hashtable) dedicatedClients.clone()).keys();
                StringBuffer availableKeys = new StringBuffer();
                
                while(keys.hasMoreElements())
                {
                    availableKeys.append(", ");
                    availableKeys.append(keys.nextElement());
                }
                
                eventLogger.warn("Client not registered for EventConnectionID: " + connectionID 
                        +  " keys: [" 
                        + availableKeys.toString() + "]");
            }

            throw new RuntimeException("Client not registered for EventConnectionID: " + connectionID);
        }

        dedicatedClient.handoverWebapp(soapTransaction);
    }

    public static void subscribeOrUnsubscribe(EventSOAPTransaction soapTransaction, EventClientPlugin dedicatedClient,
            String organizationalContext, String organizationalUser) throws DirectoryException,
            ExceptionGroup
    {
        Request request = soapTransaction.getExtensionControlBlock().getRequest();

        // With no client passed in, it is looked up by the request's connectionID, and a missing
        // parameter or unknown ID fails the request.
        if (dedicatedClient == null)
        {
            String connectionID = request.getParameter("connectionID");

            if (connectionID != null)
            {
                dedicatedClient = (EventClientPlugin) dedicatedClients.get(connectionID);
            }

            if (dedicatedClient == null)
            {
                throw new RuntimeException("No registration found for connectionID: " + connectionID);
            }
        }

        String subscribe = request.getParameter("subscribe");
        // A missing subscribe parameter means subscribe; for example "TRUE" subscribes, while
        // "false" or "yes" unsubscribes.
        boolean subscribeFlag = subscribe == null || subscribe.equalsIgnoreCase("true");
        String[] subjects = request.getParameterValues("subject");
        
        // Each repeated subject parameter is handled in order; with none, nothing changes.
        for (int i = 0; subjects != null && i < subjects.length; i++)
        {
            if (eventLogger.isInfoEnabled())
            {
                eventLogger.info("Subscribing " + request.getServerVariable("AUTH_USER") + " on subject " + subjects[i]);
            }

            if (subscribeFlag)
                dedicatedClient.subscribe(subjects[i], organizationalContext, organizationalUser);
            else
                dedicatedClient.unsubscribe(subjects[i], organizationalContext);
        }
    }

    public EventClientPlugin(String uniqueID, Connector connector)
    {
        this.uniqueID = uniqueID;
        this.connector = connector;

        if (eventLogger.isDebugEnabled())
        {
            eventLogger.debug("Creating new EventPluginClient");
        }
    }

    private String searchForEventService(String organization) throws DirectoryException
    {
        // The node found here becomes part of the subscription key, so subscribe and unsubscribe
        // must resolve the same organization to the same node.
        String result = connector.getMiddleware().getDirectory().findSOAPNode(organization,
                "http://schemas.cordys.com/1.0/eventservice", "Subscribe");
        

        return result;
    }

    public synchronized void writeGuidAndFinish() throws IOException
    {
        // Discards the bytes of the previous reply.
        byteStream.reset();
        
        byteStream.write(EVENT_CLIENT_ID_MESSAGE_START);
        byteStream.write(getUniqueID().getBytes());
        byteStream.write(EVENT_CLIENT_ID_MESSAGE_END);
        
        // Writes to the transaction that createOrGetDedicatedClient last bound.
        m_soapTransaction.getWebApplication().writeAndFinish(m_soapTransaction, byteStream.toByteArray());
    }

    private void handoverWebapp(EventSOAPTransaction soapTransaction) throws IOException
    {
        // Written outside the lock; ping reads it to decide on expiry.
        lastAccessedTime = System.currentTimeMillis();

        synchronized (this)
        {
            // A request that is still parked gets an empty reply, so each client keeps at most one
            // waiting request.
            EventSOAPTransaction oldTransaction = m_soapTransaction;
            m_soapTransaction = soapTransaction;

            if (webapps != null)
            {
                EventApplicationPlugin oldWebApp = webapps;
                webapps = null;

                // finish the request that was still waiting for events
                oldWebApp.writeAndFinish(oldTransaction, EventSOAPTransaction.EMPTY_MESSAGE);
            }

            // Queued events answer the new request at once; only when nothing is queued does the
            // request stay parked.
            if (!checkForEventsAndSend())
            {
                if (eventLogger.isDebugEnabled())
                    eventLogger.debug("handoverWebapp, web-session waiting for events");

                webapps = m_soapTransaction.getWebApplication();
            }
        }
    }

    /**
     * Returns true only when it wrote a reply, which finishes m_soapTransaction.
     */
    private synchronized boolean checkForEventsAndSend() throws IOException
    {
        if (eventQueue.size() > 0)
        {
            if (eventLogger.isDebugEnabled())
            {
                eventLogger.debug("checkForEventsAndSend sending events: " + eventQueue.size());
            }

            byteStream.reset();

            byteStream.write(EVENTLIST_MESSAGE_START);

            boolean lastEvent = false;
            // Sends at most ten events per reply and stops early when nonBlockingGet returns null.
            // With 13 queued, 10 go out and 3 wait for the next poll; with 3 queued, the fourth
            // get returns null and ends the loop.
            for (int i = 0; i < 10 && !lastEvent; i++)
            {
                byte[] event = (byte[]) eventQueue.nonBlockingGet();
                lastEvent = event == null;
                if (!lastEvent)
                    dataStream.write(event);
            }

            byteStream.write(EVENTLIST_MESSAGE_END);

            byte[] totalMessage = byteStream.toByteArray();

            m_soapTransaction.getWebApplication().writeAndFinish(m_soapTransaction, totalMessage);

            if (eventLogger.isDebugEnabled())
            {
                eventLogger.debug("checkForEventsAndSend events sent, bytes: " + totalMessage.length);
            }

            return true;
        }

        return false;
    }
    
    private synchronized void close() throws ExceptionGroup
    {
        // Subscriptions are dropped first, then any parked request is released with an empty
        // reply.
        unsubscribeAll();

        if (webapps != null)
        {
            webapps.writeAndFinish(m_soapTransaction, EventSOAPTransaction.EMPTY_MESSAGE);
            webapps = null;
        }
    }

    private synchronized void unsubscribeAll() throws ExceptionGroup
    {
        Enumeration subscriptionEnum = subscriptions.elements();

        while (subscriptionEnum.hasMoreElements())
        {
            SubscriptionPlugin subscription = (SubscriptionPlugin) subscriptionEnum.nextElement();
            subscription.removeClient(this);
        }

        // Cleared after the loop, since the enumeration is over this table.
        subscriptions.clear();
    }

    private synchronized void unsubscribe(String subject, String organization) throws DirectoryException,
            ExceptionGroup
    {
        // The directory lookup is repeated so the key equals the one subscribe built.
        String eventService = searchForEventService(organization);
        SubscriptionPlugin subscription = (SubscriptionPlugin) subscriptions
                .remove(new SubscriptionPlugin.SubscriptionPluginKey(subject, eventService));

        if (subscription != null)
            subscription.removeClient(this);
    }

    private void subscribe(String subject, String organization, String organizationUser) throws ExceptionGroup,
            DirectoryException
    {
        if (eventLogger.isDebugEnabled())
        {
            eventLogger.debug("Subscribing for the message in client : " + uniqueID + " " + subject);
        }

        String eventService = searchForEventService(organization);
        SubscriptionPlugin subscription;
        // Fetching or creating the shared subscription and adding this client happen under the
        // class lock, so no other thread holding that lock sees the subscription without this
        // client.
        synchronized (SubscriptionPlugin.class)
        {
            subscription = SubscriptionPlugin.getSubscription(subject, eventService, connector, organization, organizationUser);
            subscription.addClient(this);
        }

        // A repeated subscribe to the same subject and service replaces the earlier table entry.
        subscriptions.put(new SubscriptionPlugin.SubscriptionPluginKey(subject, eventService), subscription);
    }

    private String getUniqueID()
    {
        return uniqueID;
    }

    public synchronized void onReceiveEvent(byte[] event)
    {
        // The parked request's connection is gone, so it is finished without a body and the event
        // is kept for this client's next poll.
        if (webapps != null && !webapps.isConnected(m_soapTransaction))
        {
            webapps.finished(m_soapTransaction.getExtensionControlBlock());
            webapps = null;

            // Keep the event for the next request of this client
            if (event.length > 0)
                eventQueue.put(event);
        }
        else if (webapps != null)
        {
            try
            {
                // byteStream is reset while writes go through dataStream, which fills the same
                // buffer.
                byteStream.reset();

                dataStream.write(EVENTLIST_MESSAGE_START);

                dataStream.write(event);

                dataStream.write(EVENTLIST_MESSAGE_END);

                // The event goes straight to the waiting request, which is then no longer parked.
                webapps.writeAndFinish(m_soapTransaction, byteStream.toByteArray());
                
                webapps = null;
            }
            catch (IOException e)
            {
                if (eventLogger.isErrorEnabled())
                {
                    // Only logged; webapps stays set.
                    eventLogger.error("Exception ",e);
                }
            }
        }
        else
        {
            // Don't put in empty events
            if (event.length > 0)
                eventQueue.put(event);
        }
    }

    /**
     * Two-stage expiry. With cleanupTime 60000 and a last poll at T, a ping after T+60000 records
     * tentativeTime and sends an empty event list to any parked request; if no poll follows, a
     * ping more than 60000 ms after tentativeTime removes the client.
     */
    private void ping(int cleanupTime)
    {
        long now = System.currentTimeMillis();

        if (eventLogger.isDebugEnabled())
        {
            eventLogger.debug("Ping '" + getUniqueID() + "', lastAccessedTime: " + lastAccessedTime
                    + ", tentativeTime: " + tentativeTime + ", now: " + now);
        }

        // check if an empty event has already been sent since the last access
        if (tentativeTime > lastAccessedTime)
        {
            // Second stage: no poll arrived within cleanupTime after the keep-alive.
            if (tentativeTime + cleanupTime < now)
            {
                try
                {
                    if (eventLogger.isDebugEnabled())
                    {
                        eventLogger.debug("Trying to remove client: " + getUniqueID());
                    }

                    // Removes the client from the shared table and closes it, dropping all its
                    // subscriptions.
                    removeClient(m_soapTransaction, getUniqueID());
                }
                catch (ExceptionGroup eg)
                {
                    if (eventLogger.isErrorEnabled())
                    {
                        eventLogger.error("Exception thrown while removing client: " + getUniqueID());
                    }
                }

            }
        }
        else if (lastAccessedTime + cleanupTime < now && tentativeTime < lastAccessedTime)
        {
            tentativeTime = now;
            // A parked request gets an empty event list; with no request parked, nothing is
            // queued.
            onReceiveEvent(new byte[0]);
        }
    }
}
