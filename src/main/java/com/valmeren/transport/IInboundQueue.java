package com.valmeren.transport;

/**
 *   This interface represents an incoming queue for messages
 *   It is associated with a URI and will accept messages from this URI address.
 */
public interface IInboundQueue
{
    /**
     *   The message queue will be opened and listening.
     */
    void open();

    /**
     * The message queue will be closed and no longer will receive messages
     */
    void close();
    
    /**
     * Returns the URI associated with this message queue
     * @return URI
     */
    URI getURI();
}
