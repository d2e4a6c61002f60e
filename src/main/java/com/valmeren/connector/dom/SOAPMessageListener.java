package com.valmeren.connector.dom;

/**
 * This interface is used to call back listener objects. It is called when you want to be notified when
 * a message. It can be used to register callback objects which will be used to wait for the response
 * of a message being that is put on the bus.
 */
public interface SOAPMessageListener 
{
    /**
     * This is the method which is called when a message is received. This message can be
     * both the request or the response to the earlier called request.
     * The message gets delivered when a message is received by the {@link Connector#onReceive(com.valmeren.transport.Message)}
     * method. 
     * 
     * @param message The message what was received.
     */
    void onReceive(SOAPMessage message);
}
