package com.valmeren.connector.dom;

/**
 * When a message is sent, an object is registered with the connector, which will be notified when 
 * the result of the message is received. A callback listener works in an asynchronous way: the
 * sender does not wait for the result.
 */
class CallBackListener implements SOAPMessageListener 
{
    private SOAPMessageListener callBack;
    private ListenerPool listeners;
    private Object key;
    
    CallBackListener(Object key, SOAPMessageListener listener, ListenerPool listeners)
    {
        this.callBack = listener;
        this.key = key;
        this.listeners = listeners;
        // Registration happens in the constructor, so the listener is already reachable under the
        // key before the caller sends the message; a fast reply cannot miss it.
        listeners.setListener(key, this);
    }

    /**
     * Unregister this listener with this listener pool.
     */
    void unregister()
    {
        listeners.removeListener(key);
    }

    /**
     * This is the method of the {@link SOAPMessageListener} interface that is called when the message
     * has been seen on the bus. Using this method, this listener forwards the message to the callback
     * object that was specified by the creator of this object.
     */
    public void onReceive(SOAPMessage message)
    {
        // Unregister before forwarding so each key delivers at most once, even if the callback is
        // slow or throws.
        unregister();
        callBack.onReceive(message);
    }
}
