/*
 * Answers event service SOAP requests by choosing a branch from the local name of the request
 * element: GetAllSubscriptions, GetSubscribers, Publish, Subscribe or Unsubscribe. Every branch
 * reads or changes subscriptions through one shared Administration, and Publish sends each event
 * through the processor's connector middleware. Each method except GetAllSubscriptions needs a
 * non-blank subject, and message operations cancel their reply unless the request asks for a
 * synchronous one. commit and abort do nothing, so every change takes effect while process runs.
 */
package com.valmeren.applicationconnector.event;

import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.Processor;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.transport.Message;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Application transaction of the event service.
 * 
 */
class Transaction implements ApplicationTransaction {

    /**
     * Administration for this application connector.
     */
    private Administration administration;

    /**
     * Processor to which it belongs.
     */
    private Processor processor;

    /**
     * Id of the event service this transaction belongs to.
     */
    private String processorId;

    /**
     * Logger
     */
    static CordysLogger eventserviceLogger =
            CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.EventService");

    /**
     * Constructor that gets the administration passed.
     * 
     * @param administration The administration to use.
     */
    Transaction(Administration administration, Processor processor, String uuid) {
        this.administration = administration;
        this.processor = processor;
        // Administration sends its own GetAllSubscriptions request with this same id, so the id
        // lets a service recognise a request that it sent itself.
        this.processorId = uuid;
    }

    /**
     * Checks whether this application transaction should process the method.
     * 
     * @see com.valmeren.soap.ApplicationTransaction#canProcess(java.lang.String)
     */
    public boolean canProcess(String method) {
        // The match is exact and case-sensitive, so no other method name is handled here.
        return "EventService".equals(method);
    }

    /**
     * No need to do anything here.
     * 
     * @see com.valmeren.soap.ApplicationTransaction#commit()
     */
    public void commit() {
    }

    /**
     * No need to do anything here.
     * 
     * @see com.valmeren.soap.ApplicationTransaction#abort()
     */
    public void abort() {
    }

    /**
     * Publishes an event, subscribes or unsubscribes to a subject, or returns subscribers.
     * 
     * @see com.valmeren.soap.ApplicationTransaction#process(com.valmeren.soap.BodyBlock, com.valmeren.soap.BodyBlock)
     */
    public boolean process(BodyBlock bodyBlock, BodyBlock response) {
        int requestNode = bodyBlock.getXMLNode();
        int responseNode = response.getXMLNode();

        if (eventserviceLogger.isInfoEnabled()) {
            eventserviceLogger
                    .info("Request received to the event service is ..."
                            + Node.writeToString(requestNode, true));
        }
        // Stores the method being called on the event service.
        String method = Node.getLocalName(requestNode);

        // Stores the subject on which the method is being called on the event service.
        String subject = Node.getDataElement(requestNode, "subject", "");

        // Check to see if the request is for getall subscriptions
        // right away because this doesnt have a subscription.
        if (method.equals("GetAllSubscriptions")) {
            // A missing ProcessorId gives null, and the reply is then kept; only a request
            // carrying this service's own id gets its reply cancelled.
            String uuid = Node.getDataWithDefault(Find.first(requestNode, 
                    "ProcessorId"), null); 
            if (uuid != null && uuid.equals(processorId))
                bodyBlock.getSOAPTransaction().cancelReply(true);

            if (eventserviceLogger.isDebugEnabled())
                eventserviceLogger.debug("Reading the list of all subscribers");

            // The keys are topic names and the values are subscriber Vectors; Administration
            // builds the table from a clone of its topics table.
            Hashtable topics = administration.getAllSubscriptions();
            Enumeration enums = topics.keys();
            while (enums.hasMoreElements()) {
                String key = (String) enums.nextElement();

                // Each topic becomes one subject element with one subscriber child per entry. For
                // example, topic A with x and y gives a subject named A holding two subscriber
                // elements, in the order of the Hashtable enumeration.
                int subjectNode =
                        Node.getDocument(responseNode).createElement("subject",
                                responseNode);

                Node.setAttribute(subjectNode, "name", key);

                Vector subscribersVector = (Vector) topics.get(key);
                for (int i = 0; i < subscribersVector.size(); i++)
                    Node.getDocument(responseNode).createTextElement("subscriber",
                            (String) subscribersVector.elementAt(i), subjectNode);
            }
            if (eventserviceLogger.isInfoEnabled()) {
                eventserviceLogger.info("Response from event service is ..."
                        + Node.writeToString(responseNode, true));
            }
            return true;
        }

        // Everything else is relative to a subject, check if a subject has been
        // passed
        if (subject.trim().length() == 0) {
            // A missing subject element defaults to "", so a missing subject and a blank one both
            // end here with a fault and a false result.
            response.createSOAPFault("Client.MissingInformation",
                    "Subject has not been specified in method " + method);
            if (eventserviceLogger.isInfoEnabled()) {
                eventserviceLogger.info("Response from event service is ..."
                        + Node.writeToString(responseNode, true));
            }
            return false;
        }

        // Else check for administrative methods
        if (method.equals("GetSubscribers")) {
            if (eventserviceLogger.isDebugEnabled()) {
                eventserviceLogger
                        .debug("Reading the subscribers for the subject : " + subject);
            }
            // An unknown subject resolves to the empty dummy topic, so the response has a subject
            // element with no subscribers instead of a fault.
            Enumeration subscribers = administration.getSubscribers(subject).elements();
            int subjectNode =
                    Node.getDocument(responseNode).createElement("subject", responseNode);
            Node.setAttribute(subjectNode, "name", subject);

            while (subscribers.hasMoreElements()) {
                Node.getDocument(responseNode).createTextElement("subscriber",
                        (String) subscribers.nextElement(), subjectNode);

            }
            if (eventserviceLogger.isInfoEnabled()) {
                eventserviceLogger.info("Response from event service is ..."
                        + Node.writeToString(responseNode, true));
            }
            return true;
        }

        // Methods below are message handling operations
        // Check if reply is required to the sender
        String synchronous = Node.getDataElement(requestNode, "synchronous", "false");
        // Any value other than "true", in any case, cancels the reply, and so does a missing
        // element. This check runs before the method is known, so an unknown method in an
        // asynchronous request also loses its reply.
        if (!synchronous.equalsIgnoreCase("true")) {
            SOAPTransaction st = bodyBlock.getSOAPTransaction();
            st.cancelReply(true);
        }

        if (method.equals("Publish")) {
            // Get the event to send
            int event = Find.firstMatch(requestNode, "fChild<event>");
            // Publishing without an event element is a client error and sends nothing.
            if (event == 0) {
                response.createSOAPFault("Client.MissingInformation",
                        "No event specified to publish");
                if (eventserviceLogger.isInfoEnabled()) {
                    eventserviceLogger.info("Response from event service is ..."
                            + Node.writeToString(responseNode, true));
                }
                return false;
            }

            // Create a SOAP message
            int envelope = Node.getRoot(bodyBlock.getXMLNode());
            // The new envelope keeps the request's header, and the event's content is placed in
            // its body, so subscribers get the event itself, not the Publish wrapper.
            int multicastEnvelope = SOAPMessage.duplicateMessageHeader(envelope);
            Node.appendToChildren(Node.getFirstChild(event), 0, SOAPMessage
                    .getBodyNode(multicastEnvelope));

            // Convert SOAP message to a Message
            Message message = SOAPMessage.toMessage(multicastEnvelope);
            // The envelope is deleted once it has been converted to a Message, because only the
            // Message is used after this point.
            Node.delete(multicastEnvelope, multicastEnvelope);

            // Send out the message to all listeners.
            Vector participants = administration.getSubscribers(subject);
            boolean removed = false;
            for (int i = participants.size() - 1; i >= 0; i--) {
                Object participant = participants.elementAt(i);

                try {
                    // Each subscriber gets its own copy with a single target, so one failed send
                    // does not affect the other deliveries.
                    Message copy = message.copy();
                    copy.setTargets(new String[] { participant.toString() });
                    processor.getConnector().getMiddleware().send(copy);
                } catch (ExceptionGroup eg) {
                    // Remove listener for dead participant
                    removed =
                            (administration.removeSubscriber(subject, (String) participant)
                                    || removed);
                    if (eventserviceLogger.isWarningEnabled()) {
                        eventserviceLogger.warn("Could not send event of subject "
                                + subject + "to subscriber " + participant, eg);
                    }
                }
            }
            participants = null;
            // removeSubscriber does not save anything, so the file is written once after the loop.
            // persistSubscriptions also drops the topic when no subscribers remain.
            if (removed)
                administration.persistSubscriptions(subject);
        } else if (method.equals("Subscribe")) {
            String subscriber = Node.getDataElement(requestNode, "subscriber", "");
            // addSubscriber ignores a subscriber that is already present. Only a new one is saved,
            // and it is broadcast when failover is enabled. A missing subscriber element adds the
            // empty string.
            administration.addSubscriber(subject, subscriber);
            if (eventserviceLogger.isDebugEnabled()) {
                eventserviceLogger.debug("Adding the subscriber :" + subscriber
                        + " to the subject  : " + subject);
            }
        } else if (method.equals("Unsubscribe")) {
            String subscriber = Node.getDataElement(requestNode, "subscriber", "");
            // Only a real removal is saved. An unknown subject or subscriber returns false, so
            // nothing is written or logged.
            if (administration.removeSubscriber(subject, subscriber)) {
                administration.persistSubscriptions(subject);
                if (eventserviceLogger.isDebugEnabled()) {
                    eventserviceLogger.debug("Removing the subscriber : " + subscriber
                            + " to the subject : " + subject);
                }
            }
        } else {
            // The fault is created even when the reply was cancelled above for a request that is
            // not synchronous.
            response.createSOAPFault("Client.InvalidMethod", "Method " + method
                    + " not recognized by event service");
            return false;
        }
        if (eventserviceLogger.isInfoEnabled()) {
            eventserviceLogger.info("Response from event service is ..."
                    + Node.writeToString(responseNode, true));
        }
        return true;
    }
}
