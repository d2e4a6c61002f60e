package com.valmeren.web.event;

import com.valmeren.connector.nom.Connector;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.util.Queue;
import com.valmeren.util.logger.CordysLogger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * EventClient handles notifications for its clients.
 * It subscribes/unsubscribes the subjects the clients want to get notifications for.
 * Received notifications are put in the client's event queue, from where the client can call waitForEvent() and get the notification.
 */
public class EventClient
{
	private static LDAPDirectory directory;
	private static Connector connector;
	private static String eventService;
	private static Hashtable subjects = new Hashtable();
	private static String organizationalContext;
	
    static CordysLogger eventLogger = CordysLogger.getCordysLogger( "Cordys.Integrator.Gateway.Event" );

    private String event;
    
    /**
     * intializes basic event handling components required for the subscription and unsubscription
     * @throws DirectoryException
     */
	private static synchronized void initialize() throws DirectoryException, ExceptionGroup
	{
		directory = new LDAPDirectory();
		eventService = null;
		// For a context like "o=acme,cn=x" valueStart is 2 and the component becomes
		// "acmeEventService"; without '=' or ',' the substring call throws.
		int valueStart = organizationalContext.indexOf('=') + 1;
        if (valueStart <=1 && eventLogger.isWarningEnabled())
        {
            eventLogger.warn("Invalid Organizational context received " + organizationalContext); 
        }
		
		// The connector name comes from the first relative name of the organization, so every
		// client of one organization shares one event service connector.
		String clientComponent = organizationalContext.substring(valueStart,organizationalContext.indexOf(",")) + "EventService";
		connector = Connector.getInstance(clientComponent); 
		if ( eventLogger.isDebugEnabled() )
	    {
	        eventLogger.debug( "Initializing EventClient for " + clientComponent);
	    }
		connector.getMiddleware().getDirectory().setOrganization( organizationalContext );
        eventService = connector.getMiddleware().getDirectory().findSOAPNode( organizationalContext, "http://schemas.cordys.com/1.0/eventservice", "Subscribe");      
        if ( eventLogger.isDebugEnabled() )
        { 
            eventLogger.debug( "Subscribing Service " + eventService);
        }
		// Keeps retrying every three seconds until the connector opens; an interrupt ends the loop.
		while (!connector.isOpen())
		{
            connector.open();
            try
            {
            	if(!connector.isOpen())
            	{
                    Thread.currentThread();
                    Thread.sleep(3000);
            	}
            } catch (InterruptedException ie)
            {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while opening connector " + connector);
            }
		}
	}
	
	
	private Queue eventQueue = new Queue(10);
	private Vector subscriptions = new Vector(5);
	private final String clientContext;

	/**
	 * Constructs the EventClient object for the given organizational context.
	 * @param organizationalContext organizational context of the user.
	 */
	public EventClient(String organizationalContext)
	{
		// The context is kept per client and handed to initialize when this client subscribes.
		this.clientContext = organizationalContext;
		if (eventLogger.isDebugEnabled() )
        {
            eventLogger.debug("Creating new EventClient");
        }
	}

	/**
	 * Unsubscribing from all the Subjects.
	 */
	public void unsubscribeAll()
	{
		Enumeration subscribers = subscriptions.elements();
		while (subscribers.hasMoreElements())
		{
			Subscription subscription = (Subscription) subscribers.nextElement();
			if (eventLogger.isInfoEnabled() )
	        {
	            eventLogger.info("Unsubscribing from subscription " + subscription.getSubject());
	        }
			subscription.removeClient(this);
		}
	}
	
	/**
	 * Unsubscribes for a particular Subject
	 * @param subject subject from which unsubscribing.
	 */
	public void unsubscribe(String subject)
	{
		Enumeration subscribers = subscriptions.elements();
		while (subscribers.hasMoreElements())
		{
			Subscription subscription = (Subscription) subscribers.nextElement();
			if (subscription.getSubject().equals(subject))
			{
				if (eventLogger.isInfoEnabled() )
		        {
		            eventLogger.info("Unsubscribing from subscription " + subscription.getSubject());
		        }
				subscription.removeClient(this);
			}
		}

	}
	
	/**
	 * Subscribes for the Topic
	 * @param subject Subject for which subscribing.
	 * @throws DirectoryException when the event service of the organization cannot be found.
	 * @throws ExceptionGroup when the subscription cannot be sent to the event service.
	 */

	public void subscribe(String subject) throws DirectoryException, com.valmeren.directory.DirectoryException, ExceptionGroup
	{
		try
		{
			// Initialization runs again on every subscribe, recreating the directory and
			// re-resolving the event service under the class lock.
			Connector clientConnector;
			String clientEventService;
			synchronized (EventClient.class)
			{
				EventClient.organizationalContext = clientContext;
				initialize();
				clientConnector = connector;
				clientEventService = eventService;
			}
			Subscription subscription = Subscription.getSubscription(subject, clientEventService, clientConnector);
			subscription.addClient(this);
			subscriptions.addElement(subscription);
		} catch (Throwable t)
		{
			if (eventLogger.isErrorEnabled() )
	        {
	            eventLogger.error("Something went wrong in subscribing to " + subject, t);
	        }
			// The failure reaches the caller, so it knows the subject was not subscribed.
			throw t;
		}
	}
	
	/**
	 * Puts the response of the Notification received to the Clients Event Queue for serving to the clients.
	 * @param notify the Notification XML Message in byte format.
	 */

	public void put(byte[] notify)
	{
		eventQueue.put(notify);
	}
	
	/**
	 * Clients Seeks the XML message corresponding for the Notification.
	 * @return the XML message for a Notification in the SOAP thread.
	 */
	public byte[] waitForEvent()
	{
		// Blocks until a notification is put in the queue by put or onReceiveEvent.
		return (byte[]) eventQueue.get();
	}
	/**
	 * Place holder for to capture the notification for the clients by the subscriber.
	 * @param event notification message received in the form of XML in byte array
	 */
	public synchronized void onReceiveEvent(byte[] event)
	{
		eventQueue.put(event);
	}

}
