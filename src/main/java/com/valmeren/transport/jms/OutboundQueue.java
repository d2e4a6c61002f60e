/*
 * Sends transport messages to one JMS queue through a JMSUtil built for its URI and description;
 * send hands over the message bytes, and any failure, including a failed constructor, becomes a
 * BusException.
 */
package com.valmeren.transport.jms;

import com.valmeren.exception.BusException;
import com.valmeren.transport.IOutboundQueue;
import com.valmeren.transport.Message;
import com.valmeren.transport.URI;

import java.util.Properties;

public class OutboundQueue implements IOutboundQueue {
    private URI uri;
    private JMSUtil jmsUtil = null;
    private Properties JMSProps = null;

    OutboundQueue(URI uri, String description) throws BusException{
        try{
            this.uri = uri;
            jmsUtil = new JMSUtil(uri,description);
        }catch(Exception e){
            throw new BusException("Could not create Socket Writer for URI '" + uri + "'");
        }
    }

    /**
     * Synchronized per instance; getText supplies both the body bytes and the length written as
     * the messagesize property.
     */
    public synchronized void send(Message message) throws BusException{
        try{
            jmsUtil.sendMessageToQueue(message.getText());
        }catch(Exception e){
            throw new BusException("Could not make connection");
        }

    }

    public void close(){
        jmsUtil.close();
    }

    public URI getURI(){
        return uri;
    }

    /**
     * Returns false, so OutboundQueueCache's sweep never closes this queue.
     */
    public boolean shouldBeClosed(){
        return false;
    }
}
