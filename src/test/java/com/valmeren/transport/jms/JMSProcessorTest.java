/*
 * Brings up slapd and an ActiveMQ broker once for the class, and registers a processor entry with
 * a JMS connection point whose description carries a JNDI environment pointing at that broker. The
 * test opens a Processor on that entry in this JVM and runs ClusterClient in a child JVM that
 * sends one request. It then checks that the client got the processor's fault answer and that the
 * broker dequeued exactly one message from the queue. The class teardown stops the broker and
 * deletes both entries, the connection point before its parent.
 */
package com.valmeren.transport.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.valmeren.applicationconnector.catsclouder.ClusterClient;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.management.IManagedComponent;
import com.valmeren.management.ManagedComponentFactory;
import com.valmeren.management.ManagedProcess;
import com.valmeren.soap.Processor;
import com.valmeren.testutil.Slapd;
import com.valmeren.util.logger.config.LoggerConfigurator;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A processor whose connection point is a JMS queue (jms://queue, the JNDI environment in the
 * connection point's description) gets a request through that queue, on an ActiveMQ broker in this
 * JVM on loopback, and answers it.
 */
public class JMSProcessorTest {
    /**
     * The processor entry sits under the SOAP node of the directory, and the connection point is
     * added below it as cn=jms.
     */
    private static final String PROCESSOR = "cn=JMS Processor," + Slapd.SOAP_NODE;
    private static final String QUEUE = "jmsprocessorq";
    private static Slapd ldap;
    private static BrokerService broker;

    /**
     * The broker must be started before the entries are written, because the connection point
     * description embeds the connector's real address.
     */
    @BeforeClass
    public static void start() throws Exception {
        ldap = Slapd.get();
        broker = new BrokerService();
        broker.setBrokerName("jmsprocessor");
        // Without persistence, messages left on the queue do not outlive the broker.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Port 0 lets the system pick a free port; the address actually bound is read back from
        // the connector after start.
        TransportConnector connector = broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        broker.waitUntilStarted();
        LDAPConnection c = ldap.connect();
        try {
            LDAPAttributeSet processor = new LDAPAttributeSet();
            processor.add(new LDAPAttribute("objectclass", "bussoapprocessor"));
            processor.add(new LDAPAttribute("cn", "JMS Processor"));
            processor.add(new LDAPAttribute("computer", "localhost"));
            processor.add(new LDAPAttribute("automaticstart", "false"));
            // The processor's configuration names only the Java call handler as its
            // implementation.
            processor.add(new LDAPAttribute("bussoapprocessorconfiguration",
                "<configurations><configuration implementation=\"com.valmeren.applicationconnector.java.JavaCallHandler\"/></configurations>"));
            c.add(new LDAPEntry(PROCESSOR, processor));
            LDAPAttributeSet point = new LDAPAttributeSet();
            point.add(new LDAPAttribute("objectclass", "busconnectionpoint"));
            point.add(new LDAPAttribute("cn", "jms"));
            point.add(new LDAPAttribute("labeleduri", "jms://" + QUEUE));
            // Each child element of jndi is one JNDI environment entry: the ActiveMQ initial
            // context factory, the broker's address, the connection factory's JNDI name, and
            // queue.jmsprocessorq, which ActiveMQ's JNDI context binds as a queue of that name.
            point.add(new LDAPAttribute("description", "<jndi>"
                + "<java.naming.factory.initial>org.apache.activemq.jndi.ActiveMQInitialContextFactory</java.naming.factory.initial>"
                + "<java.naming.provider.url>" + connector.getConnectUri() + "</java.naming.provider.url>"
                + "<queueconnectionfactory>QueueConnectionFactory</queueconnectionfactory>"
                + "<queue." + QUEUE + ">" + QUEUE + "</queue." + QUEUE + "></jndi>"));
            // The connection point is a child of the processor entry, so it can only be added
            // after that entry exists.
            c.add(new LDAPEntry("cn=jms," + PROCESSOR, point));
        } finally {
            c.disconnect();
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        // The broker is still null if Slapd.get() failed in start.
        if (broker != null) {
            broker.stop();
        }
        LDAPConnection c = ldap.connect();
        try {
            // The child goes first, since LDAP refuses to delete an entry that still has children.
            c.delete("cn=jms," + PROCESSOR);
            c.delete(PROCESSOR);
        } finally {
            c.disconnect();
        }
    }

    /**
     * The 60 second limit covers the whole test, including the 30 second wait for the client
     * below.
     */
    @Test(timeout = 60000)
    public void requestThroughJmsConnectionPoint() throws Exception {
        LDAPDirectory directory = new LDAPDirectory(ldap.host(), ldap.port(), Slapd.ADMIN_DN, Slapd.ADMIN_PASSWORD);
        // As Processor main does before startProcessor (one process component per JVM)
        IManagedComponent process = ManagedComponentFactory.getRootComponent();
        // A JVM holds one root process component, so one is created only when getRootComponent
        // returns null.
        if (process == null) {
            ManagedProcess.setProcessName("jms_test");
            process = ManagedProcess.createManagedComponent("SOAPProcessorOSProcess", "jms test");
        }
        LoggerConfigurator.initLogger();
        // As startProcessor does
        Processor processor = new Processor(PROCESSOR, directory, process);
        processor.open();
        try {
            // The client runs in its own JVM, so the request leaves it through the processor's
            // connection point rather than straight to a processor in the same JVM.
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // The child runs ClusterClient with this JVM's class path and with user.home set to
            // the folder holding slapd's properties file; its error output is merged into its
            // standard output.
            Process client = new ProcessBuilder(java, "-Duser.home=" + ldap.propertiesFile().getParent(),
                "-cp", System.getProperty("java.class.path"), ClusterClient.class.getName(),
                ldap.host(), String.valueOf(ldap.port()), PROCESSOR)
                .redirectErrorStream(true).start();
            // Closing stdin after the line tells the client that its input has ended.
            client.getOutputStream().write("hello\n".getBytes());
            client.getOutputStream().close();
            // readAllBytes blocks until the client closes its output, so by the time waitFor runs
            // the client has normally finished.
            String output = new String(client.getInputStream().readAllBytes());
            assertTrue("client did not end", client.waitFor(30, TimeUnit.SECONDS));
            // The processor answered (every request is checked against the licence, which the
            // stand-in refuses), and the request went through the queue.
            assertTrue(output, output.contains("faultcode=Client.InvalidLicense"));
            // Exactly one dequeue on the broker's queue shows that the request travelled through
            // the queue, and only once.
            assertEquals(1, broker.getDestination(new ActiveMQQueue(QUEUE)).getDestinationStatistics().getDequeues().getCount());
        } finally {
            // The processor and then its connector are closed even when an assertion fails.
            processor.close();
            processor.getConnector().close();
        }
    }
}
