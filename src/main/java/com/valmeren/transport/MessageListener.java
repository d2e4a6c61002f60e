package com.valmeren.transport;

/**
 *   Allows an object to handle an incoming message
 */
public interface MessageListener
{
    /**
     * Callback for a message being handled.
     * Implement this by code to handle the received message
     * @param message : The received message.
     * @exception NotHandledException : if the message cannot be handled by the listener
     */
    void onReceive(Message message) throws NotHandledException;
}
