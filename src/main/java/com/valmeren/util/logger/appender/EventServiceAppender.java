package com.valmeren.util.logger.appender;

import com.valmeren.applicationconnector.event.Subject;
import com.valmeren.connector.nom.Connector;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.exception.BusRuntimeException;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.util.logger.internal.CordysXMLLayout;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * AppenderSkeleton to publish Log events on the Event Service.
 *
 *
 */
public class EventServiceAppender extends AppenderSkeleton {
    /**
     * Shared busy flag guarding against concurrent or nested publishing.
     *
     * Starts as true (busy), so nothing is published until a constructor has set up the event subject.
     */
    private static boolean s_loggerBusy = true;

    /**
     * Set once in the constructor; every append publishes through this subject.
     */
    private final Subject m_eventSubject;
    private final Connector m_publishConnector;
    private final LDAPDirectory m_directory;

    /**
     * Construct an EventServiceAppender with default organization and layout
     * A default XML layout will be created in order to publish the log messages.
     */
    public EventServiceAppender() {
        this(null, null);
    }

    /**
     * Construct an event service appender with the supplied organization.
     *
     * @param organization The organization to publish the event to.
     */
    public EventServiceAppender(String organization) {
        this(organization, null);
    }

    /**
     * Construct an event service appender with the supplied layout.
     *
     * @param layout The layout to use for sending the log messages.
     */
    public EventServiceAppender(Layout layout) {
        this(null, layout);
    }

    /**
     * Construct an EventServiceAppender with layout and organization.
     *
     * @param organization The organization to publish the event to. <br>
     *            If organization is null or empty, the default organization of the
     *            current user will be used.
     * @param layout The layout to use for sending the log message. <br>
     *            If layout is null, new CordysXMLLayout() will be used as layout.
     */
    private EventServiceAppender(String organization, Layout layout) {
        // requiresLayout returns true, so a layout is always set here, falling back to the XML
        // layout when none is given.
        if(layout == null) {
            this.layout = new CordysXMLLayout();
        } else {
            this.layout = layout;
        }

        /*
         * Save the original level of the root logger.
         * We want to make sure that we do not fall into an infinite loop as a result of the publish connector attempting to
         * log a message while we are trying to publish one
         */
        Level originalLevel = Logger.getRootLogger().getLevel();
        // Root logging is switched off while the connector is set up, so log calls made by the
        // connector itself cannot feed back into this appender. The finally block restores the
        // level even when setup throws.
        Logger.getRootLogger().setLevel(Level.OFF);

        try {
            String orgName = organization;

            /*
             * In order to publish events we need a publishing spy.
             */
            m_publishConnector = Connector.getInstance("publishingSpy");

            /*
             * The publisher may be unable to open for some time.
             * Keep the thread waiting until the publisher opens up correctly.
             */
            try {
                // Retries every 3 seconds with no upper bound, so construction blocks until the
                // connector opens.
                while(!m_publishConnector.isOpen()) {
                    m_publishConnector.open();
                    if(!m_publishConnector.isOpen()) {
                        Thread.sleep(3000);
                    }
                }
            } catch(InterruptedException ie) {
                // Restores the interrupt flag before wrapping the exception, so callers further up
                // can still see the interruption.
                Thread.currentThread().interrupt();
                throw new BusRuntimeException(ie);
            }

            m_directory = m_publishConnector.getMiddleware().getDirectory();

            /*
             * If no organization is given, use the user's default organization
             */
            if(orgName == null || orgName.trim().length() == 0) {
                // A null or all-whitespace organization falls back to the directory's default
                // organization.
                orgName = m_directory.getOrganization();
            }

            String eventService = m_directory.findSOAPNode(orgName,
                    "http://schemas.cordys.com/1.0/eventservice", "Subscribe");

            m_eventSubject = new Subject(m_publishConnector, eventService, "LogMessage", null);
            // Publishing 0 is done before any log event is published, and only after it succeeds
            // is the busy flag cleared to enable publishing.
            m_eventSubject.publish(0);
            // The flag starts as busy, so until this line runs, append silently drops every event.
            unsetBusy();
        } catch(DirectoryException ex) {
            throw new BusRuntimeException(ex);
        } catch(ExceptionGroup ex) {
            throw new BusRuntimeException(ex);
        } finally {
            /*
             * Restore the logging level for the root logger
             */
            Logger.getRootLogger().setLevel(originalLevel);
        }
    }

    /**
     * Publishes the LoggingEvent by formatting it with the layout and then using Event Publishing Service.
     *
     * @see org.apache.log4j.Appender#append(org.apache.log4j.spi.LoggingEvent)
     */
    public void append(LoggingEvent event) {
        /*
         * Another EventServiceAppender is busy.
         */
        if(!setBusy()) {
            // The flag is static, so a nested call from publishing code or a concurrent call from
            // another appender is dropped rather than queued.
            return;
        }

        /*
         * Initialize the int variable to hold the loggingEvent
         */
        int logEventNode = 0;

        try {
            /*
             * Parse the string representation in XML to actual XML document
             */
            logEventNode = m_publishConnector.getDocument().parseString(layout.format(event));

            /*
             * Publish the event using event service
             */
            if(logEventNode != 0) {
                // A zero node is skipped, so nothing is published when parsing produced no node.
                m_eventSubject.publish(logEventNode);
            }
        } catch(UnsupportedEncodingException ex) {
            throw new BusRuntimeException(ex);
        } catch(XMLException ex) {
            throw new BusRuntimeException(ex);
        } catch(ExceptionGroup ex) {
            throw new BusRuntimeException(ex);
        } finally {
            if(logEventNode != 0) {
                // The parsed node is native memory and must be freed explicitly, including when
                // publishing throws.
                Node.delete(logEventNode);
            }

            // Always cleared, so one failed publish does not block all later events.
            unsetBusy();
        }
    }

    /**
     * Nothing to clean up.
     *
     * @see org.apache.log4j.Appender#close()
     */
    public void close() {
    }

    /**
     * The layout is always used to create the messages for publishing.
     *
     * @see org.apache.log4j.AppenderSkeleton#requiresLayout()
     */
    public boolean requiresLayout() {
        return true;
    }

    /**
     * Sets the busy status of the logger.
     *
     * @return if the logger is busy then return false, otherwise return true
     */
    private static synchronized boolean setBusy() {
        // Test and set happen under the class lock, making them one atomic step across all
        // instances.
        if(s_loggerBusy) {
            return false;
        }

        s_loggerBusy = true;

        return true;
    }

    /**
     * Clears the busy status of the logger.
     */
    private static synchronized void unsetBusy() {
        s_loggerBusy = false;
    }
}
