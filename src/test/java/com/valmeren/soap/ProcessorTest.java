package com.valmeren.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.valmeren.connector.nom.Connector;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.management.IManagedComponent;
import com.valmeren.management.ManagedComponentFactory;
import com.valmeren.management.ManagedProcess;
import com.valmeren.testutil.Slapd;
import com.valmeren.util.logger.config.LoggerConfigurator;
import com.valmeren.util.syncup.Protocol;
import com.valmeren.util.syncup.SyncUp;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SOAP processor against slapd: main stops on the licence; a processor hosting the Java call
 * connector, built and opened as startProcessor does, answers a request sent through Connector
 * to its socket connection point.
 */
public class ProcessorTest
{
    private static final String CONFIGURATION =
        "<configurations><configuration implementation=\"com.valmeren.applicationconnector.java.JavaCallHandler\"/></configurations>";
    /** Started by main in its own JVM */
    private static final String MAIN_PROCESSOR = "cn=Main Processor," + Slapd.SOAP_NODE;
    /** Started in this JVM */
    private static final String PROCESSOR = "cn=Java Processor," + Slapd.SOAP_NODE;

    private static Slapd ldap;
    private static LDAPDirectory directory;
    private static int mainPort;

    @BeforeClass
    public static void startDirectory() throws Exception
    {
        ldap = Slapd.get();
        LDAPConnection c = ldap.connect();
        try
        {
            mainPort = addProcessor(c, MAIN_PROCESSOR);
            addProcessor(c, PROCESSOR);
        }
        finally
        {
            c.disconnect();
        }
        directory = new LDAPDirectory(ldap.host(), ldap.port(), Slapd.ADMIN_DN, Slapd.ADMIN_PASSWORD);
    }

    /** A processor entry hosting the Java call connector, with a socket connection point on a free port. */
    private static int addProcessor(LDAPConnection c, String dn) throws Exception
    {
        int port;
        // The port is released at once so the processor can bind it; mainPort is kept for the
        // in-use test.
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        LDAPAttributeSet processor = new LDAPAttributeSet();
        processor.add(new LDAPAttribute("objectclass", "bussoapprocessor"));
        // The cn is the first RDN's value: "cn=Main Processor,..." gives "Main Processor".
        processor.add(new LDAPAttribute("cn", dn.substring(3, dn.indexOf(','))));
        processor.add(new LDAPAttribute("computer", "localhost"));
        processor.add(new LDAPAttribute("automaticstart", "false"));
        processor.add(new LDAPAttribute("bussoapprocessorconfiguration", CONFIGURATION));
        c.add(new LDAPEntry(dn, processor));
        LDAPAttributeSet point = new LDAPAttributeSet();
        point.add(new LDAPAttribute("objectclass", "busconnectionpoint"));
        point.add(new LDAPAttribute("cn", "socket"));
        point.add(new LDAPAttribute("labeleduri", "socket://localhost:" + port));
        // The connection point is a child of the processor entry.
        c.add(new LDAPEntry("cn=socket," + dn, point));
        return port;
    }

    @AfterClass
    public static void removeEntries() throws Exception
    {
        LDAPConnection c = ldap.connect();
        try
        {
            for (String dn : new String[] { MAIN_PROCESSOR, PROCESSOR })
            {
                // Child before parent, because LDAP does not delete an entry that still has
                // children.
                c.delete("cn=socket," + dn);
                c.delete(dn);
            }
        }
        finally
        {
            c.disconnect();
        }
    }

    /** main reads the processor, opens its connection point and connectors, then exits on the licence (-1). */
    @Test
    public void mainStopsOnTheLicence() throws Exception
    {
        // A process exit code is seen as 0 to 255, so the constant is masked: -1 becomes 255.
        assertEquals("exit code of Processor.EXIT_1 (licence)", Processor.EXIT_1 & 0xff, runMain());
    }

    /** main stops with EXIT_13 when the socket of the connection point can not be opened. */
    @Test
    public void mainStopsWhenTheConnectionPointIsInUse() throws Exception
    {
        // Holding the port makes the processor's bind fail.
        try (ServerSocket taken = new ServerSocket(mainPort))
        {
            assertEquals("exit code of Processor.EXIT_13", Processor.EXIT_13 & 0xff, runMain());
        }
    }

    /** Runs Processor main for MAIN_PROCESSOR in its own JVM and answers its exit code. */
    private static int runMain() throws Exception
    {
        // The test wcp.properties, with this processor as the one that connects to LDAP directly
        Properties wcp = new Properties();
        try (InputStream in = new FileInputStream(ldap.propertiesFile()))
        {
            wcp.load(in);
        }
        wcp.setProperty("ldap.soap.processor.dn", MAIN_PROCESSOR);
        // A home of its own, so the child reads this wcp.properties with MAIN_PROCESSOR in it.
        File home = new File(ldap.dir(), "main-home");
        home.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(home, "wcp.properties")))
        {
            wcp.store(out, null);
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-Duser.home=" + home,
            "-cp", System.getProperty("java.class.path"), Processor.class.getName(), MAIN_PROCESSOR)
            .redirectErrorStream(true).redirectOutput(new File(home, "processor-main.log")).start();
        // Fails the test rather than waiting forever on a processor that does not exit.
        assertTrue("main did not end", p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue();
    }

    /** A request to the processor's socket connection point gets the processor's answer. */
    @Test
    public void requestThroughSocketTransport() throws Exception
    {
        // As main does before startProcessor (one process component per JVM)
        IManagedComponent process = ManagedComponentFactory.getRootComponent();
        if (process == null)
        {
            ManagedProcess.setProcessName("processor_test");
            process = ManagedProcess.createManagedComponent("SOAPProcessorOSProcess", "processor test");
        }
        LoggerConfigurator.initLogger();
        SyncUp.setPrefferedProtocol(Protocol.LOCAL);
        // As startProcessor does
        Processor processor = new Processor(PROCESSOR, directory, process);
        processor.open();
        try
        {
            Connector client = Connector.getInstance("processor test client");
            client.open();
            int method = client.createSOAPMethodEx(Slapd.NAMESPACE, "Echo", Slapd.ORGANIZATION, Slapd.TEST_ORG_USER, PROCESSOR, null);
            client.getDocument().createTextElement("text", "hello", method);
            // Waits up to 20000 ms for the response.
            int response = client.sendAndWait(Node.getRoot(method), 20000);
            try
            {
                String answer = Node.writeToString(response, false);
                // Every request is checked against the licence, which the stand-in refuses.
                assertEquals(answer, "Client.InvalidLicense", Find.firstData(response, "?<SOAP:faultcode>", null));
            }
            finally
            {
                // Response and request trees are deleted explicitly, also when the assertion
                // fails.
                Node.delete(response);
                Node.delete(Node.getRoot(method));
                client.close();
            }
        }
        finally
        {
            processor.close();
            processor.getConnector().close();
        }
    }
}
