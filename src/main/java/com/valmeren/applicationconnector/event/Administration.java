package com.valmeren.applicationconnector.event;

import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessageListener;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Keeps the subscribers per subject in memory and mirrors them into the subscriptions file under
 * keys "bus.event.subject.<subject>". With fail-over enabled, it also exchanges subscription
 * changes with other event services over SUBSCRIPTION_UPDATE_EVENT.
 */
class Administration {

    /**
     * Name of the file where the subscriptions for each subject are maintained
     */
    private String subscriptionsFileName =
            EIBProperties.getInstallDir() + File.separator + "event.subscriptions";

    /**
     * Topics that have at least one listener is in this hash table
     */
    private Hashtable topics = new Hashtable();

    /**
     * Token used to separate the different subscribers while being put into the properties file.
     */
    private static final String TOKEN = "|";

    /**
     * If true, changes are written to the file; if false, they are kept in memory only.
     */
    private static boolean persist = false;

    /**
     * Subject on which subscription updates are exchanged between event services.
     */
    private final String subscribersEvent = "SUBSCRIPTION_UPDATE_EVENT";

    /**
     * Only opened when fail-over is enabled and null otherwise, so broadcasting may only happen
     * with fail-over on.
     */
    private Connector connector;

    private EventListener eventListener = null;

    /**
     * Address of the event service used for subscription updates.
     */
    private String eventService;

    private Subject subject;

    /**
     * Stores the persisted subscriptions
     */
    private Properties persistedSubscriptions = null;

    /**
     * Default for the broadcast flag of the two-argument add and remove methods. It is cleared
     * when the update subject could not be created.
     */
    private boolean failoverEnabled = false;

    /**
     * Lock guarding the writes to the subscriptions file.
     */
    private static Object writeLock = new Object();

    /**
     * Topic without subscribers. Will be returned in case of an unknown topic.
     */
    private static Topic dummyTopic = new Topic("dummy");

    /**
     * Logger
     */
    static CordysLogger eventserviceLogger =
            CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.EventService");

    /**
     * Reads the previously maintained subscriptions.
     * 
     * @param failoverEnabled
     */
    Administration(String guid, boolean failoverEnabled) {
        this.failoverEnabled = failoverEnabled;
        // persist starts as false, so on first construction the loaded entries are not written
        // back to the file one at a time.
        loadSubscriptions();
        persist = true;
        // Without fail-over the instance works purely locally, and no connector, subject or
        // listener is created.
        if (!this.failoverEnabled) {
            return;
        }
        try {
            eventListener = new EventListener();
            connector = Connector.getInstance("SUBSCRIPTION_UPDATE_CONNECTOR");
            connector.open();

            eventService =
                    connector
                            .getMiddleware()
                            .getDirectory()
                            .findSOAPNode("", "http://schemas.cordys.com/1.0/eventservice",
                                    "Subscribe");
            subject =
                    new Subject(connector, eventService, subscribersEvent, eventListener);
            int getAllRequest =
                    connector.createSOAPMethod(
                            "http://schemas.cordys.com/1.0/eventservice",
                            "GetAllSubscriptions");
            // A service that receives this request skips its reply when the id equals its own, so
            // this service never answers itself.
            Node.setDataElement(getAllRequest, "ProcessorId", guid);
            // Subscribing before requesting the snapshot lets updates published while the snapshot
            // is gathered also reach eventListener.
            subject.subscribe(
                    connector.getMiddleware().getAddress());

            // The reply arrives asynchronously in EventListener.onReceive, which merges it through
            // addToSubscribers. The request XML is deleted right after sending.
            connector.sendAndCallback(Node.getRoot(getAllRequest), eventListener);
            Node.delete(Node.getRoot(getAllRequest));
        } catch (DirectoryException de) {
            // Once subject exists, fail-over stays enabled. Only a failure before that point turns
            // it off.
            if (subject == null) {
                this.failoverEnabled = false;
            }
            if (eventserviceLogger.isWarningEnabled()) {
                eventserviceLogger.warn("The event service cannot server for fail-over situation", de);
            }
        } catch (ExceptionGroup eg) {
            if (subject == null) {
                this.failoverEnabled = false;
            }
            if (eventserviceLogger.isWarningEnabled()) {
                eventserviceLogger.warn("The event service cannot server for fail-over situation", eg);
            }
        }
    }

    /**
     * This class listens to the subscription updates event and updates the in-memory subject listeners
     */
    private class EventListener implements SOAPMessageListener {
        /*
         * (non-Javadoc)
         * @see com.valmeren.connector.nom.SOAPMessageListener#onReceive(int)
         */
        public boolean onReceive(int message) {
            // Find.first returns 0 when no node matches. Updates from other services are applied
            // with broadcast false so they are not sent out again. Every message returns true.
            if (Find.first(message, "GetAllSubscriptionsResponse") > 0)
                addToSubscribers(message);
            else if (Find.first(message, "Subscribe") > 0)
                addSubscriber(Node.getData(Find.first(message, "subject")), Node
                        .getData(Find.first(message, "subscriber")), false);
            else if (Find.first(message, "UnSubscribe") > 0)
                removeSubscriber(Node.getData(Find.first(message, "subject")), Node
                        .getData(Find.first(message, "subscriber")), false);

            return true;
        }
    }

    /**
     * Add the subscription infor to the in-memory topics.
     * 
     * @param message
     */
    private void addToSubscribers(int message) {
        // Writing is suspended during the bulk merge so the file is written once at the end
        // instead of once per added subscriber.
        persist = false;
        int subjects[] = Find.match(message, "?<subject>");
        for (int i = 0; i < subjects.length; i++) {
            int subscribers[] = Find.match(subjects[i], "?<subscriber>");
            for (int j = 0; j < subscribers.length; j++) {
                addSubscriber(Node.getAttribute(subjects[i], "name"), Node
                        .getData(subscribers[j]), false);
            }
        }
        persist = true;
        writeSubscriptionsToFile();
    }

    /**
     * Loads the subscriptions from the persisted file into memory.
     */
    private void loadSubscriptions() {
        try {
            persistedSubscriptions =
                    EIBProperties.loadPropertiesFromFile(subscriptionsFileName);
        } catch (IOException ioe) {
            persistedSubscriptions = new Properties();
            return;
        }

        Enumeration enums = persistedSubscriptions.propertyNames();
        while (enums.hasMoreElements()) {
            String key = (String) enums.nextElement();
            if (key.startsWith("bus.event.subject")) {
                String value = persistedSubscriptions.getProperty(key);
                if (value != null && value.length() > 0) {
                    // The search starts past "bus.event." and finds the dot after "subject". For
                    // "bus.event.subject.Orders" that dot is at index 17, leaving "Orders". Dots
                    // inside the subject name are kept.
                    int startIndex = key.indexOf('.', 11);
                    key = key.substring(startIndex + 1);
                    // The trailing TOKEN written by persistSubscriptions gives no empty token,
                    // since StringTokenizer skips empty tokens. broadcast must stay false here
                    // because the connector is not open yet.
                    StringTokenizer subscribers = new StringTokenizer(value, TOKEN);
                    while (subscribers.hasMoreTokens())
                        addSubscriber(key, subscribers.nextToken(), false);
                }
            }
        }

    }

    /**
     * Checks whether a topic exists or not. If the topic does not yet exist, it will be created and added to the in-memory map.
     * Otherwise, a reference to the topic is returned.
     * 
     * @param topic
     * @return
     */
    private Topic getOrCreateTopic(String topic, boolean create) {
        // An unknown topic with create false yields the shared dummyTopic, which has no
        // subscribers. Callers only read from it or remove from it.
        Topic tpic = (Topic) topics.get(topic);

        if (tpic == null && create) {
            synchronized (topics) {
                tpic = new Topic(topic);
                topics.put(topic, tpic);
            }
        }

        if (tpic == null)
            tpic = dummyTopic;

        return tpic;
    }

    /**
     * Returns all the subscriptions in the system.
     * 
     * @return
     */
    Hashtable getAllSubscriptions() {
        Hashtable subjectSubscribers = new Hashtable();
        // The table is cloned so the enumeration is not disturbed by concurrent puts or removes.
        // The subscriber vectors are the topics' own, not copies.
        Hashtable clonedTopics = (Hashtable) topics.clone();
        Enumeration enums = clonedTopics.elements();
        while (enums.hasMoreElements()) {
            Topic tpic = (Topic) enums.nextElement();
            subjectSubscribers.put(tpic.topic, tpic.subscribers);
        }
        return subjectSubscribers;
    }

    /**
     * Returns the listeners for a topic as a vector.
     * 
     * @param topic The topic for which to get listeners.
     * @return The listeners.
     */
    Vector getSubscribers(String topic) {
        // A copy is returned so the caller can iterate while subscribers change, as Publish does
        // when it drops unreachable subscribers.
        return (Vector) getOrCreateTopic(topic, false).getSubscribers().clone();
    }

    /**
     * Adds a subscriber to an event(subject).
     * 
     * @param topic The event(subject)
     * @param subscriber The subscriber.
     */
    void addSubscriber(String topic, String subscriber) {
        // Broadcasts to other event services only when fail-over is enabled.
        addSubscriber(topic, subscriber, failoverEnabled);
    }

    /**
     * 
     * @param topic
     * @param subscriber
     * @param broadcast
     */
    void addSubscriber(String topic, String subscriber, boolean broadcast) {
        boolean added = false;
        // Duplicates are ignored, so nothing is persisted or broadcast when the subscriber was
        // already present.
        Topic addTo = getOrCreateTopic(topic, true);
        synchronized (addTo) {
            added = addTo.addSubscriber(subscriber);
        }
        if (added) {
            persistSubscriptions(topic);
            if (broadcast) {
                // Subject.publish duplicates the update element into its own message, so the
                // element is deleted here after publishing.
                Document doc = connector.getDocument();
                int subscribe = doc.createElement("Subscribe");
                doc.createTextElement("subscriber", subscriber, subscribe);
                doc.createTextElement("subject", topic, subscribe);
                publishSubscriptionUpdate(subscribe);
                Node.delete(subscribe);
            }
        }
    }

    /**
     * 
     * @param topic
     * @param subscriber
     * @return
     */
    boolean removeSubscriber(String topic, String subscriber) {
        return removeSubscriber(topic, subscriber, failoverEnabled);
    }

    /**
     * 
     * @param topic
     * @param subscriber
     * @param broadcast
     * @return
     */
    boolean removeSubscriber(String topic, String subscriber, boolean broadcast) {
        // Unlike addSubscriber, removal does not persist. Callers that want the file updated call
        // persistSubscriptions afterwards.
        boolean removed = false;
        Topic removeFrom = getOrCreateTopic(topic, false);
        synchronized (removeFrom) {
            removed = removeFrom.removeSubscriber(subscriber);
        }
        if (removed && broadcast) {
            Document doc = connector.getDocument();
            int unsubscribe = doc.createElement("UnSubscribe");
            doc.createTextElement("subscriber", subscriber, unsubscribe);
            doc.createTextElement("subject", topic, unsubscribe);
            publishSubscriptionUpdate(unsubscribe);
            Node.delete(unsubscribe);
        }
        return removed;
    }

    /**
     * Stores the subscribers of the event(subject) in the persisted subscriptions and writes them to the file
     * 
     * @param subject The subject whose subscribers are persisted
     */
    void persistSubscriptions(String subject) {
        Topic tpic = getOrCreateTopic(subject, false);
        synchronized (tpic) {
            Vector subscribers = tpic.getSubscribers();
            // The value is each subscriber followed by TOKEN, e.g. "a|b|" for subscribers a and b.
            if (subscribers.size() > 0) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < subscribers.size(); i++)
                    sb.append(subscribers.elementAt(i) + TOKEN);
                persistedSubscriptions.setProperty("bus.event.subject." + subject, sb
                        .toString());
            } else {
                // A topic without subscribers is dropped from both the file and the in-memory
                // table. Later lookups then fall back to dummyTopic until someone subscribes
                // again.
                persistedSubscriptions.remove("bus.event.subject." + subject);
                synchronized (topics) {
                    topics.remove(subject);
                }
            }
        }
        writeSubscriptionsToFile();
    }

    /**
     * Persists the subscriptions to the file
     */
    private void writeSubscriptionsToFile() {
        if (!persist)
            return;
        // writeLock is static, so writes from all instances are serialized. An IO failure is only
        // logged, and the in-memory change stays.
        synchronized (writeLock) {
            try {
                EIBProperties.savePropertiesToFile(persistedSubscriptions,
                        subscriptionsFileName);
            } catch (IOException ioe) {
                if (eventserviceLogger.isWarningEnabled()) {
                    eventserviceLogger.warn(
                            "Unable to persist the subscribers for subject: "
                                    + subject, ioe);
                }
            }
        }
    }

    /**
     * Private class to make the administration wrapped
     * 
     */
    private static class Topic {
        /** Unique topic identifier */
        String topic;

        /**
         * Holds each subscriber once, in the order added. getSubscribers hands out this live
         * vector, so callers lock on the Topic while changing it.
         */
        private Vector subscribers = new Vector();

        /** Private constructor */
        private Topic(String topic) {
            this.topic = topic;
        }

        /** add a new subscriber */
        boolean addSubscriber(String subscriber) {
            if (!subscribers.contains(subscriber)) {
                subscribers.addElement(subscriber);
                return true;
            }
            return false;
        }

        /** Remove a subscriber */
        boolean removeSubscriber(String subscriber) {
            if (subscribers.removeElement(subscriber))
                return true;
            return false;
        }

        /** returns subscribers */
        Vector getSubscribers() {
            return subscribers;
        }

        /** Check for subscribers */
        boolean hasSubscribers() {
            return subscribers.size() > 0;
        }
    }

    /**
     * Publishes a subscription update to the other event services.
     * 
     * @param updateEvent
     */
    private void publishSubscriptionUpdate(int updateEvent) {
        // A failed publish is only logged. The local change has already been applied by then.
        try {
            subject.publish(updateEvent);
        } catch (ExceptionGroup eg) {
            if (eventserviceLogger.isWarningEnabled()) {
                eventserviceLogger.warn("Exception occured while publishing the "
                        + " subscription update event"
                        + Node.writeToString(updateEvent, true), eg);
            }
        }
    }
}
