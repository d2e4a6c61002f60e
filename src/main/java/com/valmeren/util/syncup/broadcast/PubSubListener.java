package com.valmeren.util.syncup.broadcast;

import com.valmeren.util.syncup.SyncUpException;

/**
 * This class provides methods to send broadcast messages
 * to all subscribed clients and to receive broadcast messages
 * from other clients through the onMessage callback.
 * 
 *  
 */
public abstract class PubSubListener {
    
    /**
     * The implementation of the listener
     */
    private BroadcastingImpl m_impl = null;
    
    
    /**
     * The topic of the listener.
     */
    private String  m_topic = null;
    
    /**
     * Boolean flag that indicates that the corresponding listener was stopped and it no longer 
     * has the possibility to publish messages
     */
    private boolean m_stopped = false;
    
    /**
     * Constructs a new PubSubListener. User classes should extend this class.
     */
    protected PubSubListener() {
        
    }
    
    /**
     * This method should be called when creating a new PubSubListener. 
     * It provides a reference to the BroadcastingImpl that spawned the listener.
     * @param impl The object that implements all the communication.
     * @param topic The topic of the listener 
     */
    void setBroadcastingImpl(BroadcastingImpl impl, String topic){
        m_topic = topic;
        m_impl = impl;
    }
    
    /**
     * Method implemented by the user and used for handling broadcast messages.
     * @param message The message received through broadcast.
     * @see PubSubListener#publishMessage(byte[] message)
     */
    public abstract void onMessage(byte[] message);
    
    /**
     * Method used to handle the connection lost event. It is called by the 
     * Syncup object through the BroadcastingImpl when the connection is lost.
     * @see BroadcastingImpl#onConnectionLost()
     */
    public void onConnectionLost(){
        
    }
    
    /**
     * Method used to send messages to all subscribers of the topic.
     * @param message the message to be sent to all subscribers.
     * @throws SyncUpException 
     * @see PubSubListener#onMessage(byte[] message)
     */
    public void publishMessage(byte [] message) throws SyncUpException {      
        // Publishing is refused after stop; before setBroadcastingImpl has run, m_impl is still
        // null and the call fails.
        if (!m_stopped) {
       		m_impl.broadcastMessage(m_topic, message);         
        } else {
        	throw new SyncUpException("Cannot publish the message, the listener was already stopped.");
        }
    }
    
    /**
     * A call to this method will stop the publisher from publishing any messages.
     * NOTE: Once called the publisher will no longer have the possibility
     * to post any message.
     */
    public void stop(){
        // Stop is a no-op when already stopped or never subscribed, so repeated calls do not
        // unregister twice.
        if ((m_stopped) || (m_impl == null)) {
        	return;
        }
        // Unregister first while m_impl is still set; clearing it before this call would leave the
        // listener in the topic list.
        m_impl.stopPublishSubscribe(m_topic, this);
        m_impl = null;
        // Once set, this flag is never cleared, so a stopped listener can no longer publish.
        m_stopped = true;
    }
    
}
