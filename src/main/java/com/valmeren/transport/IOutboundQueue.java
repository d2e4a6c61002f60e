package com.valmeren.transport;

import com.valmeren.exception.BusException;

/**
 *   Defines an outgoing queue for a given URI
 */
public interface IOutboundQueue
{
    /**
     * Sends a message through this message queue
     * @param message Message object to be sent
     * @throws BusException if the message cannot be sent
     */
    void send(Message message) throws BusException;

    /**
     * Returns the URI associated with this message queue
     * @return URI
     */
    URI getURI();
}
