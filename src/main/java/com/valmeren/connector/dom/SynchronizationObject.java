package com.valmeren.connector.dom;

import com.valmeren.exception.TimeoutException;
import com.valmeren.util.logger.CordysLogger;

/**
 * An object of this class is registered with a connector when a
 * message is sent over the bus and a synchronous reply is expected. When
 * sending a message over the bus you can say that the process puts that
 * message in a local queue while listening for a response message from
 * the bus.
 */
class SynchronizationObject implements SOAPMessageListener 
{
    private SOAPMessage messages;
    private Object key;
    /**
     * Never read.
     */
    private boolean waiting = true;
    private ListenerPool listeners;
    /**
     * Set only by cancel; suspend checks it before the reply so a cancel wins.
     */
    private boolean canceled = false;
    
    static CordysLogger connectorLogger = CordysLogger.getCordysLogger("Cordys.Integrator.SOAPProcessor");

    SynchronizationObject(Object key, ListenerPool listeners)
    {
        this.key = key;
        this.listeners = listeners;
        // Registered in the constructor so a reply sent before suspend starts is still kept.
        listeners.setListener(key, this);
    }
    
    synchronized void unregister()
    {
        listeners.removeListener(key);
    }
    
    /* Stops waiting for the response and wakes up the waiting thread. */
    synchronized void cancel()
    {
        unregister();      
        canceled = true;
        // Wakes the waiting thread so it sees the cancel flag.
        notifyAll();
    }

    synchronized SOAPMessage suspend(long time)
        throws TimeoutException, CancelRequestException
    {
        if (connectorLogger.isDebugEnabled())
        {
            if (time > 0)
            {
                connectorLogger.debug(new StringBuffer().
                            append("Waiting for message with id ").
                            append(key).
                            append(" (timeout is ").
                            append(time).
                            append(")").toString());
            }
            else
            {
                connectorLogger.debug(new StringBuffer().
                            append("Waiting for message with id ").
                            append(key).
                            append(" (no timeout specified)").toString());
            }
        }
        
        // Wait for a message to come back
        while (true)
        {
            // Checked first, so a reply that arrived together with a cancel is discarded.
            if (canceled) throw new CancelRequestException("Request has been cancelled");
            if (messages != null) return messages;
            try
            {
                if (time > 0)
                {
                    // After one wait, no reply and no cancel means a timeout; a spurious or
                    // interrupted wakeup therefore also ends in a timeout.
                    wait(time);
                    if (messages == null && !canceled)
                    {
                        unregister();
                        throw new TimeoutException(new StringBuffer().
                            append("Timeout of length ").
                            append(time).
                            append(" for a message with id ").
                            append(key).
                            append(" expired").toString());
                    }
                }
                else
                {
                    // No time limit: ends only on a reply or a cancel. Interrupts are swallowed
                    // and the loop waits again.
                    wait();
                }
            }
            catch (InterruptedException ie) { /* ignore */ }
        }
    }

    public synchronized void onReceive(SOAPMessage message)
    {
        // Unregister before storing so no second reply with the same id can overwrite this one.
        unregister();
        this.messages = message;
        notifyAll();
    }
}
