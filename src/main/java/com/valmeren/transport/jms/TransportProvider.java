/*
 * Serves the "jms" protocol, issuing one inbound queue per URI and caching outbound queues per
 * URI. Before creating a queue, setDescription searches LDAP under the middleware's name (inbound)
 * or target (outbound) for a busconnectionpoint whose labeleduri equals the URI. It stores that
 * entry's description in a shared field, which the new queue reads to build its JNDI environment.
 * close shuts the cached outbound queues.
 */
package com.valmeren.transport.jms;

import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.exception.BusException;
import com.valmeren.transport.IInboundQueue;
import com.valmeren.transport.IOutboundQueue;
import com.valmeren.transport.ITransportProvider;
import com.valmeren.transport.MessageListener;
import com.valmeren.transport.Middleware;
import com.valmeren.transport.URI;
import com.valmeren.util.logger.CordysLogger;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TransportProvider implements ITransportProvider {
    private Vector supportedProtocols = new Vector();
    /**
     * Keyed by URI; a second request for a URI already here is refused with a BusException.
     */
    private Dictionary inboundQueues = new Hashtable();
    /**
     * Holds at most 100 outbound queues keyed by URI and runs its own sweeper thread.
     */
    private Dictionary outboundQueues = new OutboundQueueCache(100);
    /**
     * setDescription writes this field, and the next queue created reads it; setDescription is
     * called only from synchronized methods, so another request cannot overwrite the value between
     * writing and reading.
     */
    private String description;
    static CordysLogger jmsLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Transport.JMS");

    public TransportProvider(){
        supportedProtocols.addElement("jms");
    }

    public void open(){}

    public Enumeration getSupportedProtocols(){
        return supportedProtocols.elements();
    }

    public boolean supportsProtocol(String protocol){
        return supportedProtocols.contains(protocol);
    }

    public synchronized IInboundQueue getInboundQueue(URI uri, MessageListener listener) throws BusException{
        // The listener must be a Middleware; any other type fails here with a ClassCastException.
        Middleware middleware = (Middleware)listener;
        setDescription(middleware.getName(),uri);

        IInboundQueue inboundQueue = (IInboundQueue) inboundQueues.get(uri);
        if (inboundQueue != null){
            throw new BusException("An InboundQueue for URI '" + uri + "' has already been issued");
        }
        inboundQueue = new InboundQueue(uri, listener, this);
        inboundQueues.put(inboundQueue.getURI(), inboundQueue);
        return inboundQueue;
    }

    private void setDescription(String name, URI uri){
        // Reset first, so a URI with no matching entry gets null rather than the previous URI's
        // description.
        description = null;
        try{
            LDAPDirectory directory = new LDAPDirectory();
            LDAPEntry [] results = directory.search(name, LDAPConnection.SCOPE_SUB, "(objectclass=busconnectionpoint)", null, false);
            for(int i = 0;i < results.length; i++){
                LDAPEntry connectiopoint = results[i];
                LDAPAttribute labeledURI = connectiopoint.getAttribute("labeleduri");
                // The last connection point whose first labeled URI equals this URI supplies the
                // description; on no match it stays null.
                if (uri.toString().equals(labeledURI.getStringValueArray()[0]))
                    description = connectiopoint.getAttribute("description").getStringValueArray()[0];
            }
        }catch(Exception e){
            // Lookup errors are printed and ignored, leaving the description as found so far.
            e.printStackTrace();
        }
    }

    public String getDescription(){
        return description;
    }

    public synchronized IOutboundQueue getOutboundQueue(URI uri, MessageListener listener) throws BusException{
        Middleware middleware = (Middleware)listener;
        // Only a cache miss triggers the LDAP lookup and the JMSUtil connection; a hit returns the
        // existing queue unchanged.
        IOutboundQueue outboundQueue = (IOutboundQueue) outboundQueues.get(uri);
        if (jmsLogger.isDebugEnabled()) 
            jmsLogger.debug("got the outbound queue");
        try{
            if(outboundQueue == null){ 
                setDescription(middleware.getTarget(),uri);
                outboundQueue = new OutboundQueue(uri,description);
                outboundQueues.put(uri,outboundQueue);
            }
            return outboundQueue;
        }catch(Exception e){
            if (jmsLogger.isErrorEnabled()) 
                jmsLogger.error("Exception while creating an outbound queue", e);
            // Failures from the lookup or the construction are logged and then reported as a
            // single BusException.
            throw new BusException("exception at getOutboundQueue");
        }
    }

	public synchronized void close(){
		// Closes only the outbound queues, and leaves them in the cache; inbound queues stay
		// registered.
		Enumeration queues = outboundQueues.elements();
		while (queues.hasMoreElements()){
			OutboundQueue outboundQueue = (OutboundQueue) queues.nextElement();
			outboundQueue.close();
		}
	}

    /**
     * Frees the URI so that getInboundQueue can issue a new queue for it.
     */
    synchronized void unregisterInboundQueue(IInboundQueue inboundQueue){
        inboundQueues.remove(inboundQueue.getURI());
    }
}
