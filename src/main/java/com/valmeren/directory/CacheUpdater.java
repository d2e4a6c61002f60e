package com.valmeren.directory;

import com.valmeren.applicationconnector.event.Subject;
import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.connector.nom.SOAPMessageListener;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
   Class used as a listener for updates in the LDAP server.
   Any update event received will be used to remove the corresponding
   entries from the cache.
*/
class CacheUpdater implements Runnable, SOAPMessageListener 
{
	/*
	  Connector to listen for updates in the LDAP server
	*/
	private Subject subject;
	private Connector connector;
	
	/*
	  Flags to say that initialization is going on or has crossed  
	  a stage and is finished.
	*/
	private boolean initializing = false;
	private boolean initialized = false;
	
	/*
	  Reference to the cache and the proxy
	*/
	private Cache cache;
	private Proxy proxy;
	
	CacheUpdater (Cache cache, Proxy proxy) 
	{
		this.cache = cache;
		this.proxy = proxy;
	}
	
	//
	// (non-Javadoc)
	// @see com.valmeren.connector.nom.SOAPMessageListener#onReceive(int)
	//
	public boolean onReceive (int soapMessage) 
	{
		// Takes the first element of the SOAP body as the event.
		int ldapEvent = Node.getFirstElement (SOAPMessage.getBodyNode (soapMessage));
		// Acts only on UpdateLDAPCache in the system namespace. Everything else is acknowledged
		// but ignored.
		if ("UpdateLDAPCache".equals (Node.getLocalName (ldapEvent)) && "http://schemas.cordys.com/wcp/system".equals (Node.getNamespaceURI (ldapEvent)))
		{		
			// Each dn child names a changed object. Every search that could contain it is flushed.
			String[] dns = Find.data(ldapEvent, "fChild<dn>");
			for (int i=0; i< dns.length; i++) 
			{
				cache.remove (dns[i]);
			}
		}
		// Always returns true, whatever the message.
		return true;
	}
	
	/** 
		This method subscribes to all the update events related to the
		LDAP Cache. The listener will remove the corresponding entries from the
		Cache.
	*/
	private void initializeUpdateListener() 
	{		
		try 
		{
			// Open a connector and register this object as listener
			connector = Connector.getInstance("LDAP update connector");
			connector.open();
			// The listener is registered before subscribing, so no event that arrives early is
			// missed.
			connector.getListenerPool().setListener("UpdateLDAPCache", this);			
			// Build the subscribe request for the subject
			Document doc = connector.getDocument();
			String namespace = "http://schemas.cordys.com/1.0/eventservice";
			int soapMethod = connector.createSOAPMethod(namespace, "Subscribe");
			int request = Node.getRoot(soapMethod);
			doc.createTextElement("subscriber", connector.getMiddleware().getAddress(), soapMethod);
			doc.createTextElement("subject", "UpdateLDAPCache", soapMethod);
			doc.createTextElement("synchronous", "false", soapMethod);
			// Now send the message out
			connector.send(request);
			// Set only after the subscribe request has been sent. Any exception leaves it false,
			// and run retries.
			initialized = true;
	    } 
		catch (ExceptionGroup eg) 
		{
		}
		catch (Exception e) 
		{			
		}
	}
	
	//
	// (non-Javadoc)
	// @see java.lang.Runnable#run()
	//
	public void run () 
	{
		initializeUpdateListener();
		
		//
		// Keep trying to initialize until successful
		//
		while (!initialized) 
		{
			try 
			{
				// Retries every 5 seconds with no limit on attempts. An interrupt does not end the
				// loop.
				Thread.currentThread().sleep(5000);
			} 
			catch (InterruptedException ie) 
			{
			}
			initializeUpdateListener();
		} 		
	}
}
