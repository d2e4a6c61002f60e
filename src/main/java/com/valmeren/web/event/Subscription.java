/*
 * Keeps one shared event subscription per subject and organization, and fans each received event
 * out to the clients registered on it. Callers get instances only through getSubscription, which
 * looks up a static table and, on a miss, builds a new Subscription that registers itself with a
 * Subject as listener and subscribes at the middleware address. Clients are added and removed
 * through addClient and removeClient, and onReceive passes the serialized message to every client
 * in the list.
 */
package com.valmeren.web.event;

import com.valmeren.applicationconnector.event.Subject;
import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessageListener;
import com.valmeren.directory.DirectoryException;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Node;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Subscription implements SOAPMessageListener
{
    /**
     * Static cache shared by every caller, keyed by subject name joined directly to the
     * organization string, so one Subject subscription serves all clients of that pair.
     */
    private static Hashtable subscriptions = new Hashtable();

    static CordysLogger eventLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Gateway.Event");

    public static Subscription getSubscription(String subject, String eventService, Connector connector)
            throws DirectoryException, ExceptionGroup
    {
        if (eventLogger.isDebugEnabled())
        {
            eventLogger.debug("Checking for Subscription '" + subject + "'");
        }

        String organizationalContext = connector.getMiddleware().getDirectory().getOrganization();
        // The key is plain concatenation: subject "sales" in organization "org1" gives
        // "salesorg1".
        Subscription subscription = (Subscription) subscriptions.get(subject + organizationalContext);

        if (subscription == null)
        {
            // Constructing subscribes immediately, so a cache miss costs a subscription call and
            // may throw DirectoryException or ExceptionGroup before anything is cached.
            subscription = new Subscription(subject, eventService, connector);
            subscriptions.put(subject + organizationalContext, subscription);
        }

        return subscription;
    }

    private Subject subject;
    private String subjectName;

    private Vector clients = new Vector();

    /**
     * Private so instances are created only through getSubscription; passing this to Subject makes
     * onReceive the callback for events on the subject.
     */
    private Subscription(String subjectName, String eventService, Connector connector) throws DirectoryException, ExceptionGroup
    {
        if (eventLogger.isDebugEnabled())
        {
            eventLogger.debug("Creating Subscription for subject '" + subjectName + "'");
        }

        this.subjectName = subjectName;
        subject = new Subject(connector, eventService, subjectName, this);
        subject.subscribe(connector.getMiddleware().getAddress());
    }

    public String getSubject()
    {
        return subjectName;
    }

    /**
     * Duplicate clients are ignored, so each client is notified once per event however often it is
     * added.
     */
    public void addClient(Object client)
    {
        if (!clients.contains(client))
        {
            if (eventLogger.isDebugEnabled())
            {
                eventLogger.debug("Adding client " + client);
            }
            clients.addElement(client);
        }
        else
        {
            if (eventLogger.isDebugEnabled())
            {
                eventLogger.debug("Client " + client + " was already listed");
            }
        }

        if (eventLogger.isDebugEnabled())
        {
            eventLogger.debug("Number of connected clients now is " + clients.size());
        }
    }

    public boolean removeClient(Object client)
    {
        if (eventLogger.isDebugEnabled())
        {
            eventLogger.debug("Removing client " + client);
        }

        // Returns false when the client was not listed; the Subject subscription stays active even
        // when the list becomes empty.
        return clients.removeElement(client);
    }

    /**
     * Called with the message node handle; every client must be an EventClient, because each one
     * is cast to that type here.
     */
    public boolean onReceive(int message)
    {
        if (eventLogger.isDebugEnabled())
        {
            eventLogger.debug("Received an Event");
        }

        // Serialized once and the same byte array is handed to every client.
        byte[] event = Node.write(message, message, 0);
        Enumeration ieClients = clients.elements();

        while (ieClients.hasMoreElements())
        {
            EventClient client = (EventClient) ieClients.nextElement();

            client.onReceiveEvent(event);
        }

        // Always reports the message as handled, whatever the clients did with it.
        return true;
    }
}
