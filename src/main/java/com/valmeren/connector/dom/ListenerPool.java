package com.valmeren.connector.dom;

import com.valmeren.util.logger.CordysLogger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class acts as a pool of listeners. When a message listener is written to
 * the bus, its message id is used as the identifier to register the listener in
 * the pool. So if a message is received, it looks it up by its message id and
 * delvers it to the listener. If no listener is found, the listener pool handles
 * the message itself by ignoring it.
 */
public class ListenerPool implements SOAPMessageListener
{
    private Hashtable listeners;
    private SOAPMessageListener defaultListener;
    static CordysLogger connectorLogger = CordysLogger.getCordysLogger("Cordys.Integrator.SOAPProcessor");

    /**
     * Acts almost the same as the {@link #getListener(SOAPMessage)} method but instead of using
     * the regular envelope message object, the message id is used. First, the listener which is
     * registered with the given key is checked and after this the default listener is returned.
     * When no listener could be returned either this object is returned.
     * 
     * @param key The key for which the listener must be returned.
     * @return The listener object which is returned by the {@link Hashtable#get(Object)} method,
     *   the default listener or this object.
     */
    public SOAPMessageListener getListener(Object key)
    {
        // Holds the registered listener found for the key, if any.
        SOAPMessageListener defListener = null;
        // A null key or an empty pool skips the lookup and goes straight to the fallbacks.
        if (listeners != null && key != null) {
            defListener = (SOAPMessageListener) listeners.get(key);
            if (defListener != null) return defListener;
        }
        if (defaultListener != null) return defaultListener;
        
        // Return this listener object. Upon receiving a message we will execute
        // the onReceive method of this listener object (which will ignore it).
        return this;
    }

    /**
     * Returns an enumeration of all the listeners which are registered with this listener pool.
     * @return All the listeners which have been registered.
     */
    public Enumeration getListeners()
    {
        // The table is dropped when the last listener is removed, so an empty pool yields an
        // empty enumeration.
        Hashtable table = listeners;
        return (table == null) ? new Hashtable().elements() : table.elements();
    }

    /**
     * This method will return all the keys with which the listener pool has been populated.
     * @return All the registered keys.
     */
    public Enumeration getListenerKeys()
    {
        // Same as getListeners: an empty enumeration when no listener is registered.
        Hashtable table = listeners;
        return (table == null) ? new Hashtable().keys() : table.keys();
    }

    /**
     * Returns the number of listeners which are registered with this pool.
     */
    public int size()
    {
        // An empty pool has no table and counts as zero.
        Hashtable table = listeners;
        return (table == null) ? 0 : table.size();
    }

    /**
     * Returns the default listener.
     */
    public SOAPMessageListener getDefaultListener()
    {
        return defaultListener;
    }

    /**
     * Sets the listener which receives messages for which no listener has been registered.
     *  
     * @param newListener The new default listener.
     * @return The previous default listener.
     */
    public SOAPMessageListener setDefaultListener(SOAPMessageListener newListener)
    {
        SOAPMessageListener onldListener = this.defaultListener;
        this.defaultListener = newListener;
        return onldListener;
    }

    /**
     * Registers a listener with the given key. The listener will be contained in an
     * internal hashtable object. The used key which is given as parameter to this
     * method can be used to store the listener and get it back at a later time.
     *  
     * @param key The identifier with which the listener will be saved.
     * @param newListener The listener that has to be registered with the hashtable.
     * @return The replaced listener, when a keypair has been overridden.
     */
    public synchronized SOAPMessageListener setListener(Object key, SOAPMessageListener newListener)
    {
        // The table is created lazily and dropped again when it empties, so it is null whenever
        // nothing is registered.
        if (listeners == null) listeners = new Hashtable();
        // A second registration under the same key silently replaces the first, and that listener
        // then gets no reply.
        return (SOAPMessageListener) listeners.put(key, newListener);
    }

    /**
     * Removes a listener that was registered with the given key.
     * If no listener was ever added with that key, the method will return null.
     * When the hashtable becomes empty, it is removed from memory.
     * 
     * @param key The identifier of the listener that will be deleted.
     * @return The deleted listener.
     */
    public synchronized SOAPMessageListener removeListener(Object key)
    {
        if (listeners == null) {
            return null;
        }
        Object currentListener = listeners.remove(key);
        // Freeing the table keeps an idle pool small, but callers must treat a null table as
        // empty.
        if (listeners.isEmpty()) {
            listeners = null;
        }
        return (SOAPMessageListener) currentListener;
    }

    /**
     * Acts like the {@link #getListener(Object)} method but instead of using an key
     * to retrieve the listener, a {@link SOAPMessage} is given as parameter. The message id
     * of this SOAPMessage is used to look up the registered listener. When a registered
     * listener is found, this listener is returned. When no listeners are registered at all,
     * the default listener is returned.
     * 
     * @param envelope The SOAP message object for which the listener must be returned.
     * @return The registered listener, the default listener or this object.
     */
    public synchronized SOAPMessageListener getListener(SOAPMessage envelope)
    {
        // With nothing registered this returns the default listener or, when none is set,
        // this pool, like the key-based overload.
        if (listeners == null) return (defaultListener != null) ? defaultListener : this;
        String msgId = envelope.getMessageId();
        if (msgId != null) {
            SOAPMessageListener defListener = (SOAPMessageListener) listeners.get(msgId);
            if (defListener != null) return defListener;
        }
        if (defaultListener != null) return defaultListener;
        
        // Return this listener object. Upon receiving a message we will execute
        // the onReceive method of this listener object (which will ignore it).
        return this;
    }

    /**
     * Listens to an incoming message for which no listener has been registered. When a
     * message cannot find a listener this object will be called and the message is trashed.
     * 
     * @param envelope The SOAP message which could not find a registered listener.
     */
    public synchronized void onReceive(SOAPMessage envelope)
    {
        // The message is only logged and then dropped.
        if (connectorLogger.isWarningEnabled())
        {
            // The opening quote around the id is never closed in the logged text.
            connectorLogger.warn(new StringBuffer().
                        append("Ignoring SOAP message with id '").
                        append(envelope.getMessageId()).toString());
        }
    }
}
