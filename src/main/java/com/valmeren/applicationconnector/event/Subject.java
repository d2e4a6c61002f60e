package com.valmeren.applicationconnector.event;

import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.connector.nom.SOAPMessageListener;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.exception.TimeoutException;
import com.valmeren.xml.nom.Node;

/**
 * This class provides an easy to use client interface for publishing and subscribing to event services.<BR>
 * 
 */
public class Subject {
    private Connector connector;

    private String eventService;

    private String subject;

    private String namespace = "http://schemas.cordys.com/1.0/eventservice";

    private boolean synchronous = false;

    private SOAPMessageListener listener = null;

    /**
     * Creates a new subject.
     * 
     * @param connector The connector through which the message will be sent.
     * @param eventService The XPath to a service group that hosts the event service. The path is the DN of the service group, followed by
     *            ":", followed by the name, namespace, and root node in clark notation of the service inside the group.
     * @param subject The subject.
     * @param listener
     */
    public Subject(Connector connector, String eventService, String subject,
            SOAPMessageListener listener) {
        this.connector = connector;
        this.subject = subject;
        this.eventService = eventService;
        this.listener = listener;
    }

    /**
     * Publishes a subject.
     * 
     * @param event The event message.
     * @throws ExceptionGroup If an exception occurs.
     */
    public void publish(int event) throws ExceptionGroup {
        int soapBody = connector.createSOAPMessage(eventService, null);
        int message = Node.getParent(soapBody);

        int methodNode = Node.createElement("Publish", soapBody);
        Node.setAttribute(methodNode, "xmlns", namespace);
        // The message id is the subject, which is also the key under which subscribe registers the
        // listener in the connector's listener pool.
        SOAPMessage.setMessageId(message, subject);

        Node.createTextElement("subject", subject, methodNode);
        // synchronous is never set to true in this class, so requests carry "false" and no reply
        // is awaited.
        Node.createTextElement("synchronous", synchronous + "", methodNode);

        int eventNode = Node.createElement("event", methodNode);
        // The event is duplicated, so the caller keeps ownership of its node and must delete it.
        Node.appendToChildren(Node.duplicate(event), eventNode);

        sendAndDelete(message);
    }

    /**
     * Subscribes the specified subscriber.
     * 
     * @param subscriber The DN of the subscriber.
     * @throws ExceptionGroup If the subscribe was NOT successful.
     */
    public void subscribe(Object subscriber) throws ExceptionGroup {
        subscribe(subscriber, null);
    }

    /**
     * Subscribes the specified subscriber impersonating a certain organizational user.
     * 
     * @param subscriber
     * @param organizationUser
     * @throws ExceptionGroup
     */
    public void subscribe(Object subscriber, String organizationUser)
            throws ExceptionGroup {
        int message = 0;

        // The listener is registered before sending, so messages for the subject reach it as soon
        // as the subscription takes effect.
        if (listener != null)
            connector.getListenerPool().setListener(subject, listener);

        int soapBody =
                connector.createSOAPMessage(eventService, organizationUser, null);
        message = Node.getParent(soapBody);

        int methodNode = Node.createElement("Subscribe", soapBody);
        Node.setAttribute(methodNode, "xmlns", namespace);
        SOAPMessage.setMessageId(message, subject);

        // Concatenation turns the subscriber into text, and a null subscriber is sent as "null".
        Node.createTextElement("subscriber", subscriber + "", methodNode);
        Node.createTextElement("subject", subject, methodNode);
        Node.createTextElement("synchronous", synchronous + "", methodNode);

        sendAndDelete(message);
    }

    /**
     * Unsubscribes the specified subscriber.
     * 
     * @param subscriber The DN of the subscriber.
     * @throws ExceptionGroup If the unsubscribe was NOT successful.
     */
    public void unsubscribe(Object subscriber) throws ExceptionGroup {
        unsubscribe(subscriber, null);
    }

    /**
     * Unsubscribes the specified subscriber impersonating a certain organizational user.
     * 
     * @param subscriber
     * @param organizationUser
     * @throws ExceptionGroup
     */
    public void unsubscribe(Object subscriber, String organizationUser)
            throws ExceptionGroup {
        int message = 0;
        // The listener is removed before sending, so no further messages for the subject reach it
        // even if sending fails.
        if (listener != null)
            connector.getListenerPool().removeListener(subject);

        int soapBody =
                connector.createSOAPMessage(eventService, organizationUser, null);
        message = Node.getParent(soapBody);

        int methodNode = Node.createElement("Unsubscribe", soapBody);
        Node.setAttribute(methodNode, "xmlns", namespace);
        SOAPMessage.setMessageId(message, subject);

        Node.createTextElement("subscriber", subscriber + "", methodNode);
        Node.createTextElement("subject", subject, methodNode);
        Node.createTextElement("synchronous", synchronous + "", methodNode);

        sendAndDelete(message);
    }

    /**
     * Sends the message, waiting for the reply when synchronous, and deletes it afterwards.
     * 
     * @param message
     * @throws ExceptionGroup
     */
    private void sendAndDelete(int message) throws ExceptionGroup {
        try {
            if (synchronous) {
                try {
                    int reply = connector.sendAndWait(message);
                    Node.delete(reply);
                } catch (TimeoutException te) {
                    // A timeout on the reply is ignored
                }
            } else
                connector.send(message);
        } finally {
            // The request is always deleted, even when sending throws. An awaited reply is deleted
            // too, and a timeout counts as success.
            Node.delete(message);
        }
    }
}
