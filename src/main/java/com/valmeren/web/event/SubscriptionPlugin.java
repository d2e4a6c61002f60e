/*
 * Shares one event-service subscription per subject and event service pair among many client
 * plugins, and unsubscribes it once its last client leaves. getSubscription, which holds the class
 * lock, returns a cached instance or creates one; the constructor subscribes with the connector's
 * middleware address and organization user. Clients join through addClient and leave through
 * removeClient; when removal empties the client table, removeSubscription drops the instance from
 * the cache and close unsubscribes it. onReceive serializes each incoming message once and passes
 * the bytes to every registered client.
 */
package com.valmeren.web.event;

import com.valmeren.applicationconnector.event.Subject;
import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessageListener;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Node;

import java.util.Enumeration;
import java.util.Hashtable;

public class SubscriptionPlugin implements SOAPMessageListener
{
    /**
     * Cache key built from subject and event service only; both must be non-null, which keeps
     * equals and hashCode from failing on null fields.
     */
    static class SubscriptionPluginKey
    {
        String eventService = null;
        String subject = null;

        SubscriptionPluginKey(String subject, String eventService)
        {
            if (subject == null)
                throw new IllegalArgumentException("'subject' should not be null");

            if (eventService == null)
                throw new IllegalArgumentException("'eventService' should not be null");

            this.eventService = eventService;
            this.subject = subject;
        }
        
        public boolean equals(Object other)
        {
            SubscriptionPluginKey otherKey = (SubscriptionPluginKey) other;
            
            // Two keys match only when both the event service and the subject are equal.
            return this.eventService.equals(otherKey.eventService) && this.subject.equals(otherKey.subject);
        }
        
        public int hashCode()
        {
            // Sum of the two string hashes, so keys whose fields are equal always land in the same
            // bucket.
            return this.eventService.hashCode() + this.subject.hashCode();
        }
    }
    
    private static Hashtable subscriptions = new Hashtable();
    final static String SPY_CATEGORY = "ES_SUBSCRIPTION";
    
    static CordysLogger eventLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Gateway.Event");
    
    public static int getNumberOfSubscriptions()
    {
        return subscriptions.size();
    }
    
    /**
     * Iterates a clone so that subscriptions added or removed meanwhile do not disturb the walk;
     * the result is a snapshot total of clients over all subscriptions.
     */
    public static int getNumberOfClientSubscriptions()
    {
        int total = 0;
        Enumeration enumer = ((Hashtable) subscriptions.clone()).elements();
        
        while (enumer.hasMoreElements())
        {
            SubscriptionPlugin subPlugin = (SubscriptionPlugin) enumer.nextElement();
            total += subPlugin.clients.size();
        }
        
        return total;
    }

    /**
     * This method removes a subscription from the cache; the subscription resources are cleaned up
     * 
     * @param subscription
     * @throws ExceptionGroup
     */
    public static synchronized void removeSubscription(SubscriptionPlugin subscription) throws ExceptionGroup
    {
        // Rebuilds the key from the instance's own fields, and only an instance still found in the
        // cache is closed, so a second call for the same subscription does not unsubscribe again.
        SubscriptionPlugin oldSubscription = (SubscriptionPlugin) subscriptions.remove(new SubscriptionPluginKey(
                subscription.subjectName, subscription.eventService));

        if (oldSubscription != null)
        {
            oldSubscription.close();
        }
    }

    /**
     * The organization context is only written to the log; the cache key uses subject and event
     * service alone.
     */
    public static synchronized SubscriptionPlugin getSubscription(String subject, String eventService, Connector connector,
            String organizationalContext, String organizationUser)
            throws ExceptionGroup
    {
        SubscriptionPluginKey key = new SubscriptionPluginKey(subject, eventService);
        SubscriptionPlugin subscription = (SubscriptionPlugin) subscriptions.get(key);

        if (subscription == null)
        {
            subscription = new SubscriptionPlugin(subject, eventService, connector, organizationUser);
            subscriptions.put(key, subscription);
        }
        if (eventLogger.isDebugEnabled())
        {
            eventLogger.debug("Subject : " + subject + "Organization : " + organizationalContext + "organizationUser : " + organizationUser);
        }

        return subscription;
    }
    
    private Subject subject = null;
    private String subjectName = null;
    private String eventService = null;
    private String subscriberAddress = null;
    private Hashtable clients = new Hashtable();
  
    /**
     * Stores the subscriber address so that close unsubscribes with the same address used here.
     */
    private SubscriptionPlugin(String subjectName, String eventService, Connector connector, String organizationUser) throws ExceptionGroup
    {
        this.subjectName = subjectName;
        this.eventService = eventService;
        this.subscriberAddress = connector.getMiddleware().getAddress();

        subject = new Subject(connector, eventService, subjectName, this);
        
        subject.subscribe(this.subscriberAddress,organizationUser);
        
        if (eventLogger.isInfoEnabled())
        {
            eventLogger.info("Subscribed for the new Subject : " + subjectName);
        }
    }

    public void close() throws ExceptionGroup
    {
        subject.unsubscribe(subscriberAddress);

        if (eventLogger.isInfoEnabled())
        {
            eventLogger.info("Unsubscribed for the subject: " + subjectName);
        }
    }

    public String getSubject()
    {
        return subjectName;
    }

    /**
     * The client serves as both key and value, so adding the same client twice leaves a single
     * entry.
     */
    public void addClient(EventClientPlugin client)
    {
        if (eventLogger.isDebugEnabled())
        {
            eventLogger.debug("Client added for the subject '" + subjectName + "': " + client.toString());
        }
       
        synchronized(clients)
        {
            clients.put(client, client);
        }
    }

    public boolean removeClient(EventClientPlugin client) throws ExceptionGroup
    {
        if (eventLogger.isDebugEnabled())
        {
            eventLogger.debug("Client removed for the subject '" + subjectName + "': " + client.toString());
        }

        boolean removed = false;
        synchronized(clients)
        {
            removed = (clients.remove(client) != null);
        }
        
        // Takes the class monitor, which the static synchronized methods also hold, so no
        // getSubscription call can hand this instance out between the emptiness check and its
        // removal from the cache.
        synchronized (getClass())
        {
            if (clients.size() == 0)
            {
                // After this the instance is unsubscribed; a later getSubscription for the same
                // pair builds a new subscription.
                removeSubscription(this);
            }
        }
        
        return removed;
    }

    public boolean onReceive(int message)
    {
        // Serialized once, before the loop, so every client receives the same byte array.
        byte[] event = Node.write(message, message, 0);

        if (eventLogger.isDebugEnabled())
        {
            eventLogger.debug("No of clients listening for the subject ( " + subjectName + " ) : " + clients.size());
        }
        
        Enumeration ieClients = clients.elements();

        while (ieClients.hasMoreElements())
        {
            EventClientPlugin client = (EventClientPlugin) ieClients.nextElement();

            client.onReceiveEvent(event);
        }

        // Always reports the message as handled.
        return true;
    }
}
