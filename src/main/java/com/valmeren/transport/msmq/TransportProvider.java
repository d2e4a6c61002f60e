package com.valmeren.transport.msmq;

import com.valmeren.exception.BusException;
import com.valmeren.transport.IInboundQueue;
import com.valmeren.transport.IOutboundQueue;
import com.valmeren.transport.ITransportProvider;
import com.valmeren.transport.MessageListener;
import com.valmeren.transport.URI;
import com.valmeren.util.MRUCache;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is the transport provider for the MSMQ protocol.
 *
 */
public class TransportProvider implements ITransportProvider {
    private Vector supportedProtocols = new Vector();

    private Dictionary inboundQueues = new Hashtable();
    /**
     * Holds at most 50 outbound queues, so the least recently used ones can be dropped.
     */
    private Dictionary outboundQueues = new MRUCache(50);

    /**
     * Creates transport provider for the MSMQ protocol.
     * @exception BusException
     */
    public TransportProvider() throws BusException {
        supportedProtocols.addElement("msmq");
    }


    /**
     * No additional initialization is needed.
     */
    public void open() {
        //Do nothing.
    }


    /**
     * Returns a list of all supported protocol.
     * @return The list of supported protocols.
     */
    public Enumeration getSupportedProtocols() {
        return supportedProtocols.elements();
    }


    /**
     * Returns true if protocol is supported
     * @param protocol The protocol string that is validated against the supported protocol.
     * @return If the protocol is supported then returns true.
     */
    public boolean supportsProtocol(String protocol) {
        return supportedProtocols.contains(protocol);
    }


    /**
     * Returns the inbound queue registered for a specific URI.
     * @param uri                   The URI containing the definition of the inbound queue.
     * @param listener             Listener that handles the incoming message.
     * @exception BusException
     * @return an inbound queue for uri
     */
    public synchronized IInboundQueue getInboundQueue(URI uri, MessageListener listener)
            throws BusException {
        // Only one inbound queue may exist per URI until close() removes it.
        IInboundQueue inboundQueue = (IInboundQueue) inboundQueues.get(uri);

        if (inboundQueue != null) {
            // A second request for the same URI is refused, not shared.
            throw new BusException("An InboundQueue for URI " + uri + " has already been issued");
        }

        inboundQueue = new InboundQueue(uri, listener, this);
        // Registered under the queue's own URI, the same key unregisterInboundQueue removes.
        inboundQueues.put(inboundQueue.getURI(), inboundQueue);

        return inboundQueue;
    }


    /**
     * Returns an existing outbound queue for a specific URI. If none exists, one will be created.
     * @param uri The URI containing the definition of the outbound queue.
     * @param listener Ignored parameter.
     * @return The outbound queue for the given uri.
     */
    public synchronized IOutboundQueue getOutboundQueue(URI uri, MessageListener listener)
            throws BusException {
        IOutboundQueue outboundQueue = (IOutboundQueue) outboundQueues.get(uri);

        if (outboundQueue == null) {
            outboundQueue = new OutboundQueue(uri);

            // If put hands back a different queue for this URI, it is closed so its native handle
            // is freed.
            OutboundQueue oldOutboundQueue = (OutboundQueue) outboundQueues.put(uri, outboundQueue);
            if (oldOutboundQueue != null) {
                oldOutboundQueue.close();
            }
        }

        return outboundQueue;
    }


    /**
     * Closes all message queues.
     */
    public synchronized void close() {
        // Only outbound queues are closed; inbound queues stay open until their own close().
        Enumeration queues = outboundQueues.elements();
        while (queues.hasMoreElements()) {
            OutboundQueue outboundQueue = (OutboundQueue) queues.nextElement();
            outboundQueue.close();
        }
    }


    /**
     * Unregisters an inbound queue. This is used to restrict the number of inbound queue that are declare for
     * a specific URI.
     * @param inboundQueue The inbound queue that has to be unregistered based on the queue URI.
     */
    synchronized void unregisterInboundQueue(IInboundQueue inboundQueue) {
        // Removal is by URI, so this clears whatever queue is registered for it.
        inboundQueues.remove(inboundQueue.getURI());
    }
}
