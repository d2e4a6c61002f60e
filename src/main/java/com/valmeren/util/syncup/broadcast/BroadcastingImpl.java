package com.valmeren.util.syncup.broadcast;

import com.valmeren.util.syncup.SyncUp;
import com.valmeren.util.syncup.SyncUpException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The BroadcastingImpl class provides the implementation of the broadcast
 * methods that syncup provides. Each syncup has a BroadcastingImpl object that
 * provides broadcast functionality. 
 * The user uses one of the predefined broadcast methods that require a topic
 * and an listener to publish messages.
 *  
 *
 */
public class BroadcastingImpl implements Broadcasting {    
	
	
	/**
	 * The syncup object that coordinates the work
	 */
    private SyncUp m_mySyncup;
    
    /**
     * The listeners that are publishing and subscribing to various topics
     */
    private Map m_pubSubListeners;
    
    
    /**
     * Constructs a Broadcasting object
     * @param syncUp The local syncup object used for coordination
     */
    public BroadcastingImpl(SyncUp syncUp) {
    	m_mySyncup = syncUp;
    	m_pubSubListeners = new HashMap();        
    }
    
    public void start() {
        
    }     
    
    /**
     * @see Broadcasting#publishSubscribe(String, PubSubListener)
     */
    public void publishSubscribe(String topic, PubSubListener listener) throws SyncUpException 
    {     	
    	synchronized(m_pubSubListeners) {
    		// Interning lets CanHandleMessage, which keeps interned topics, and the map lookups
    		// work on one canonical string per topic.
    		topic = topic.intern();
    		ArrayList listeners = (ArrayList) m_pubSubListeners.get(topic);
    		// Only the first listener on a topic registers it with the syncup; later listeners
    		// just join the list, so each topic is registered once.
    		if(listeners == null) {
    			listeners = new ArrayList();
    			m_pubSubListeners.put(topic, listeners);
    			m_mySyncup.registerForTopic(topic);
    		}
    		listeners.add(listener);
    		// Binds the listener to this object and topic so its publishMessage and stop can route
    		// back here; a listener added twice is stored twice and gets each message twice.
    		listener.setBroadcastingImpl(this, topic);
    	}        
    }
    
    
    /**
     * Method used to stop subscribing the listener to the specified topic.
     * @param topic The topic of the communication
     * @param listener The message listener
     */
    void stopPublishSubscribe(String topic, PubSubListener listener) {
    	synchronized(m_pubSubListeners) {
    		ArrayList listeners = (ArrayList) m_pubSubListeners.get(topic);
    		// An unknown topic, or one whose last listener already left, is ignored.
    		if(listeners == null) {
    			return;
    		}
    		listeners.remove(listener);
    		// The last listener leaving unregisters the topic and drops its entry, so a later
    		// publishSubscribe registers it again.
    		if(listeners.size() == 0) {
    			m_mySyncup.unregisterForTopic(topic);
    			m_pubSubListeners.remove(topic);
    		}
    	}
    	
    }
    
        
    /**
     * Called to handle broadcast messages that have been sent from 
     * 	the server (i.e. from the master syncup).
     * @param topic The topic of the messages
     * @param message The content of the message 
     */
    public void onBroadcastMessage(String topic, byte[] message) { 
    	synchronized(m_pubSubListeners) {
    		ArrayList listeners = (ArrayList) m_pubSubListeners.get(topic.intern());
    		if(listeners != null) {
    			// Callbacks run while holding the map lock, so a listener that subscribes or stops
    			// from onMessage on another thread waits until delivery finishes.
    			ArrayList snapshot = new ArrayList(listeners);
    			for(int i=0; i<snapshot.size(); i++) {
    				((PubSubListener)snapshot.get(i)).onMessage(message);
    			}
    		}    		
    	}    	     
    }     
    
    /**
     * This method is called when the connection to the master is lost.
     * Every registered listener is notified.
     */
    public void onConnectionLost() {
    	synchronized (m_pubSubListeners) {
    		Collection allListeners = m_pubSubListeners.values();
    		for (Iterator it = allListeners.iterator(); it.hasNext(); ) {
    			ArrayList listeners = (ArrayList) it.next();
    			if(listeners != null) {
    				for(int i=0; i<listeners.size(); i++) {
    					((PubSubListener)listeners.get(i)).onConnectionLost();
    				}
    			} 
    		}
    	}    	    
    }
    
    
    /**
     * Method used for sending the broadcast message to the master.
     * @param topic The topic of the broadcast message
     * @param message The message of the broadcast
     * @throws SyncUpException 
     * @see PubSubListener#publishMessage(byte[])
     */
    void broadcastMessage(String topic, byte[] message) throws SyncUpException 
    {
        m_mySyncup.broadcastMessage(topic, message);    
    }
}
