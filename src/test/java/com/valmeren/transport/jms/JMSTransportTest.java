/*
 * Starts one ActiveMQ broker on a loopback port for the class and builds, per queue name, the
 * description XML from which JMSUtil and OutboundQueue take their JNDI environment. One test sends
 * a bytes message with an oversized messagesize, a text message and an OutboundQueue message, and
 * checks that the receiver's listener gets only the last two, in that order. The other sends five
 * messages through one OutboundQueue and checks that the broker counts a single producer.
 */
package com.valmeren.transport.jms;

import static org.junit.Assert.assertEquals;

import com.valmeren.transport.Message;
import com.valmeren.transport.MessageListener;
import com.valmeren.transport.URI;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the JMS transport takes from a queue (ActiveMQ broker in this JVM on loopback): bytes messages
 * with their declared size, text messages as their text. The JNDI environment is the connection
 * point's description XML, one element per entry.
 */
public class JMSTransportTest {
    private static BrokerService broker;
    /**
     * Set once the broker has started; description() embeds it, so it is only valid after
     * startBroker.
     */
    private static String brokerUrl;

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = new BrokerService();
        broker.setBrokerName("clustertest");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Advisory messages are turned off along with persistence and JMX.
        broker.setAdvisorySupport(false);
        // Port 0 picks a free port; the address actually bound is read after start.
        TransportConnector connector = broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        broker.waitUntilStarted();
        brokerUrl = connector.getConnectUri().toString();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        if (broker != null) {
            broker.stop();
            // Waits until the broker has fully stopped before the class ends.
            broker.waitUntilStopped();
        }
    }

    /**
     * For queue "clusterq" the last entry is <queue.clusterq>clusterq</queue.clusterq>, which
     * ActiveMQ's JNDI context binds as a queue named clusterq; the other entries give the context
     * factory, the broker URL and the connection factory name.
     */
    private static String description(String queue) {
        return "<jndi>"
            + "<java.naming.factory.initial>org.apache.activemq.jndi.ActiveMQInitialContextFactory</java.naming.factory.initial>"
            + "<java.naming.provider.url>" + brokerUrl + "</java.naming.provider.url>"
            + "<queueconnectionfactory>QueueConnectionFactory</queueconnectionfactory>"
            + "<queue." + queue + ">" + queue + "</queue." + queue + ">"
            + "</jndi>";
    }

    @Test(timeout = 30000)
    public void bytesMessageNeedsItsSizeAndTextMessagesPass() throws Exception {
        URI uri = URI.createURI("jms://clusterq");
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        JMSUtil receiver = new JMSUtil(uri, description("clusterq"));
        // The listener is called on the receiver's side; the blocking queue hands each text to the
        // test thread in arrival order.
        receiver.startReceivingFromQueue(new MessageListener() {
            public void onReceive(Message message) {
                received.add(new String(message.getText()));
            }
        });
        OutboundQueue sender = new OutboundQueue(uri, description("clusterq"));
        // A plain ActiveMQ client writes the raw bytes and text messages, which OutboundQueue does
        // not produce.
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(brokerUrl);
        Connection connection = factory.createConnection();
        try {
            // A bytes message whose messagesize is larger than its body is dropped; a text message
            // is taken as its text; the outbound queue's own messages carry their size.
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = session.createProducer(session.createQueue("clusterq"));
            BytesMessage bad = session.createBytesMessage();
            bad.writeBytes("<bad/>".getBytes());
            // 100 is larger than the 6 bytes of <bad/>, the case in which the transport drops the
            // message.
            bad.setIntProperty("messagesize", 100);
            producer.send(bad);
            producer.send(session.createTextMessage("<text/>"));
            sender.send(new Message("<request>hello</request>".getBytes()));
            // The dropped bytes message never reaches the listener, so the first poll gets the
            // text message; poll returns null after 10 seconds, which would fail the comparison.
            assertEquals("<text/>", received.poll(10, TimeUnit.SECONDS));
            assertEquals("<request>hello</request>", received.poll(10, TimeUnit.SECONDS));
        } finally {
            connection.close();
            sender.close();
            receiver.close();
        }
    }

    /** Each send closes the previous sender, so the queue holds one producer however many messages go out. */
    @Test(timeout = 30000)
    public void sendsKeepOneProducer() throws Exception {
        OutboundQueue sender = new OutboundQueue(URI.createURI("jms://producerq"), description("producerq"));
        try {
            for (int i = 0; i < 5; i++) {
                sender.send(new Message(("<request>" + i + "</request>").getBytes()));
            }
            Destination queue = broker.getDestination(new ActiveMQQueue("producerq"));
            // The broker counts enqueues asynchronously, so the test waits for all five before
            // reading the producer count; the test's 30 second timeout bounds this loop.
            while (queue.getDestinationStatistics().getEnqueues().getCount() < 5) {
                Thread.sleep(50);
            }
            // The producer count goes down as producers close, so a value of 1 after five sends
            // means the earlier senders are gone.
            assertEquals(1, queue.getDestinationStatistics().getProducers().getCount());
        } finally {
            sender.close();
        }
    }
}
