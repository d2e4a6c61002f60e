package com.valmeren.transport;

import com.valmeren.exception.BusException;

import java.util.Enumeration;

/**
 * A transport provider serves one or more protocols and hands out inbound and outbound queues for
 * the URIs of those protocols.
 */
public interface ITransportProvider
{
    /**
     * Opens the transport provider
     */
    void open();

    /**
     * Lists the supported protocols of this transport layer
     * @return a <code>java.util.Enumeration</code> of string labels for the supported protocols
     */
    Enumeration getSupportedProtocols();

    /**
     * Tells if this transport layer is capable of transporting messages on this type of protocol
     * @param protocol to be supported
     * @return true if the protocol is supported
     */
    boolean supportsProtocol(String protocol);

    /**
     * Returns an accepting inbound queue for a given URI
     * @param uri for the given queue to accept
     * @param listener for the given queue to pass messages to
     * @return an inbound queue for messages on an address specified by a URI
     */
    IInboundQueue getInboundQueue(URI uri, MessageListener listener) throws BusException;

    /**
     * Returns an outbound queue for a given URI
     * @param uri for the outgoing messages
     * @param listener for incoming messages if the same connection used in the opposite direction - optional
     * @return an outbound queue for the given URI
     */
    IOutboundQueue getOutboundQueue(URI uri, MessageListener listener) throws BusException;

    /**
     * Closes the transport provider.
     */
    void close();
}
