package com.valmeren.transport.catsclouder;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.exception.BusException;
import com.valmeren.transport.IInboundQueue;
import com.valmeren.transport.IOutboundQueue;
import com.valmeren.transport.ITransportProvider;
import com.valmeren.transport.MessageListener;
import com.valmeren.transport.URI;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  The Class CATS Provider class. This class implement the ITransportProvider interface. 
 */
public class TransportProvider implements ITransportProvider
{
	private Vector           supportedProtocols;
	private Dictionary       inboundQueues;
    private Dictionary       outboundQueues;

	/**
	 * CATS TRANSPORT PROVIDER
	 */
    public TransportProvider()
    {
    	supportedProtocols = new Vector(); 
    	inboundQueues = new Hashtable();
    	// Outbound queues are kept in an OutboundQueueCache built with 100, unlike the plain
    	// Hashtable used for inbound queues.
    	outboundQueues = new OutboundQueueCache(100);
        supportedProtocols.addElement("catsqueue");
        CatsClouderLogger.logConsole(" registered the new CATS TRANSPORT PROVIDER"); 
        // Retrieve the information about all the cluster managers
        ClusterManagerHeartbeatListener cmhl = new ClusterManagerHeartbeatListener();
        cmhl.start(); 
        ClusterManagerPinger.sendPingPacket();
         
        CatsClouderLogger.logConsole(" STarted to get infos about all the cluster managers "); 
    }

	/**
	 *  Opens the transport provider. Does nothing.
	 */
	public void open()
	{
	}
	/**
	 *  Gets a enumeration of the supported protocols.
	 * 
	 * @return An enumeration of supported protocol names.
	 */
	public Enumeration getSupportedProtocols()
	{   
		return supportedProtocols.elements();
	}

	/**
	 *  Gets a value indicating whether this transport provider supports a certain protocol.
	 * 
	 * @param protocol  The protocol in question.
	 * 
	 * @return true if the protocol is supported, false otherwise.
	 */	
	public boolean supportsProtocol(String protocol)
	{
		return supportedProtocols.contains(protocol);
	}

	/**
     * Gets a inbound queue for the specified URI.
     * 
	 * @param uri             The URI for which to get the inbound queue.
	 * @param listener        The listener to forward messages to.
	 * 
	 * @return The inbound queue.
	 * 
	 * @exception BusException If an inbound queue was already issued for the URI.
	 */

	public synchronized IInboundQueue getInboundQueue(URI uri, MessageListener listener)
		throws BusException
	{
        // Only one inbound queue may exist per URI; a second request for the same URI fails until
        // unregisterInboundQueue removes the first.
        IInboundQueue inboundQueue = (IInboundQueue)inboundQueues.get(uri);
        if(inboundQueue != null)
        {
            throw new BusException(
                "An InboundQueue for URI '" + uri + "' has already been issued");
        }
        inboundQueue = new InboundQueue(uri, listener, this);
        // The queue is stored under its own getURI() value, the same key that
        // unregisterInboundQueue removes.
        inboundQueues.put(inboundQueue.getURI(), inboundQueue);
        return inboundQueue;
    }

	/**
	 *  Gets an outbound queue for the specified URI, creating it if it does not exist yet.
	 * 
	 * @param uri       The URI for which to get the outbound queue.
	 * @param listener  The listener to forward reply messages to.
	 * 
	 * @return  The outbound queue.
	 * 
	 * @exception BusException If an error occurred.
	 */
	public synchronized IOutboundQueue getOutboundQueue(URI uri,MessageListener listener) throws BusException
    {
        // Unlike inbound queues, outbound queues are shared: repeated calls for one URI return the
        // cached instance, and the listener argument is not used.
        IOutboundQueue outboundQueue = (IOutboundQueue) outboundQueues.get(uri);
        if (outboundQueue == null)
        {
        	outboundQueue = new OutboundQueue(uri);
            outboundQueues.put(uri, outboundQueue);
        }
        return outboundQueue;
    }

	/**
	 * Closes all outbound queues.
	 */
	public synchronized void close()
	{
        System.out.println("CLOSING OUTBOUND QUEUES IN TRANSPORT PROVIDER");
        // Only outbound queues are closed here; inbound queues stay registered.
        Enumeration queues = outboundQueues.elements();
        while (queues.hasMoreElements())
        {
            OutboundQueue outboundQueue = (OutboundQueue) queues.nextElement();
            outboundQueue.close();
        }
	}

	/**
	 * Frees the URI so getInboundQueue can issue a new inbound queue for it.
	 */
	synchronized void unregisterInboundQueue(IInboundQueue inboundQueue)
	{
        inboundQueues.remove(inboundQueue.getURI());
	}
}
