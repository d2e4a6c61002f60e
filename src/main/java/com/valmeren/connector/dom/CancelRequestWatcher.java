/*
 * Pairs cancel requests with received messages by message id. Whichever side arrives first is
 * stored, and the later one triggers the kill. The constructor registers the watcher in the
 * connector's listener pool under the key "cancel-request". Both entry points lock the watcher, so
 * the two tables change together.
 */
package com.valmeren.connector.dom;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class listens for cancel-request messages and checks if a message must be canceled.
 */
class CancelRequestWatcher implements SOAPMessageListener 
{
    /**
     * Messages seen with no pending cancel, keyed by id. Cancel removes the entry, so each entry
     * is killed at most once.
     */
    private Hashtable<String, KillInformation> activeProcesses;
    private Vector<String> processesToKill;
    private Connector connector;
    
    CancelRequestWatcher(Connector connector)
    {
        this.activeProcesses = new Hashtable<String, KillInformation>();
        this.processesToKill = new Vector<String>();
        this.connector = connector;
        connector.getListenerPool().setListener("cancel-request", this);
    }
    
    synchronized void cancel(String msgId)
    {
        KillInformation ki = activeProcesses.remove(msgId);
        // An unknown id is queued rather than dropped, so a cancel that races ahead of its request
        // still applies.
        if (ki != null) ki.kill(); else processesToKill.addElement(msgId);
    }
    
    public synchronized void onReceive(SOAPMessage message)
    {
        int busdoc = 0;
        String msgId = message.getMessageId();
        String processor = "";
        String computer = "";
        // Only the first queued occurrence is removed, so an id canceled twice early still kills
        // one later message with that id.
        if (processesToKill.removeElement(msgId)) {
            KillInformation ki = new KillInformation(msgId, processor, computer);
            ki.kill();
        }
        else activeProcesses.put(msgId, new KillInformation(msgId, processor, computer));
    }

    private class KillInformation 
    {
        private String processor;
        private String computer;
        private String msgId;
        KillInformation(String msgId, String processor, String computer)
        {
            this.msgId = msgId;
            this.processor = processor;
            this.computer = computer;
        }
        
        void kill()
        {
        }
    }
}
