package com.valmeren.web;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.connector.nom.SOAPMessageListener;
import com.valmeren.soap.ConnectorHost;
import com.valmeren.testutil.Slapd;
import com.valmeren.xml.nom.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Properties;

/**
 * The web tests' bus: slapd, the ISAPI host stand-in started by its main in its own JVM (as a user
 * starts it, with the test wcp.properties and an extension mapping), and the test SOAP processor
 * in this JVM (started as ConnectorHost does, behind the licence check) that the gateways reach.
 * One per JVM, stopped on exit.
 */
public final class WebHost
{
    /**
     * This is static state, one host per JVM, guarded by the synchronized start methods.
     */
    private static ConnectorHost processor;
    private static Process host;
    private static int port;

    private WebHost()
    {
    }

    public static synchronized void start() throws Exception
    {
        start(null);
    }

    /**
     * As start(), with the given host of the test processor (a test's own connectors) as the
     * processor of this JVM instead of one with the Java call connector only.
     */
    public static synchronized void start(ConnectorHost testProcessor) throws Exception
    {
        // Later calls return here, so a testProcessor given after the first start is not used.
        if (host != null)
        {
            return;
        }
        Slapd ldap = Slapd.get();
        // The child gets the slapd properties plus the logon extension mapping, as wcp.properties
        // under its own user.home.
        Properties wcp = new Properties();
        try (InputStream in = new FileInputStream(ldap.propertiesFile()))
        {
            wcp.load(in);
        }
        wcp.setProperty("com.valmeren.web.isapi.extension.logon", "com.valmeren.web.soap.Authenticate");
        File home = new File(ldap.dir(), "web-home");
        home.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(home, "wcp.properties")))
        {
            wcp.store(out, null);
        }
        // Binding port 0 picks a port; the socket is closed so the child can bind the port itself.
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        // The child runs on the same Java binary and class path as the tests.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Child output and errors go to isapihost.log, the file the start failure names.
        host = new ProcessBuilder(java, "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
            "com.valmeren.web.isapi.ISAPIHost", String.valueOf(port))
            .redirectErrorStream(true).redirectOutput(new File(home, "isapihost.log")).start();
        // Nothing else stops the child; it is destroyed only when this JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> host.destroy()));
        // This tries to connect every 100 ms for up to 30 s, and fails at once if the child has
        // died.
        for (long end = System.currentTimeMillis() + 30000;;)
        {
            try (Socket s = new Socket("127.0.0.1", port))
            {
                break;
            }
            catch (java.io.IOException notYet)
            {
                if (!host.isAlive() || System.currentTimeMillis() > end)
                    throw new IllegalStateException("The ISAPI host did not start, see " + new File(home, "isapihost.log"));
                Thread.sleep(100);
            }
        }
        // The processor is set only once the host answers. Only the default processor gets a
        // shutdown hook; a given one is left to its caller.
        processor = testProcessor;
        if (processor == null)
        {
            processor = new ConnectorHost("<configuration implementation=\"com.valmeren.applicationconnector.java.JavaCallHandler\"/>", new String[0][]);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> processor.close()));
        }
    }

    /** Sends a request to the host and answers the response body (as UTF-8 text). */
    public static String post(String pathAndQuery, String contentType, byte[] body) throws Exception
    {
        HttpURLConnection c = open(pathAndQuery);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (contentType != null)
        {
            c.setRequestProperty("Content-Type", contentType);
        }
        try (OutputStream out = c.getOutputStream())
        {
            out.write(body);
        }
        // getResponseCode sends the request; any status but 200 throws with that status.
        if (c.getResponseCode() != 200)
        {
            throw new IllegalStateException("HTTP " + c.getResponseCode());
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream())
        {
            in.transferTo(answer);
        }
        return answer.toString("UTF-8");
    }

    public static HttpURLConnection open(String pathAndQuery) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
        // Only a read timeout is set, 60 s, for slow bus round trips.
        c.setReadTimeout(60000);
        return c;
    }

    /** Adds an entry to slapd; attributes are name, value pairs (a name given again adds a value). */
    public static void add(String dn, String... attributes) throws Exception
    {
        LDAPAttributeSet set = new LDAPAttributeSet();
        // Arguments come in name, value pairs; an odd count fails on the last name.
        for (int i = 0; i < attributes.length; i += 2)
        {
            // A repeated name adds a value: "objectclass", "a", "objectclass", "b" gives one
            // attribute with two values.
            LDAPAttribute attribute = set.getAttribute(attributes[i]);
            if (attribute == null)
            {
                set.add(new LDAPAttribute(attributes[i], attributes[i + 1]));
            }
            else
            {
                attribute.addValue(attributes[i + 1]);
            }
        }
        LDAPConnection c = Slapd.get().connect();
        try
        {
            c.add(new LDAPEntry(dn, set));
        }
        finally
        {
            c.disconnect();
        }
    }

    /** Deletes entries from slapd, in the order given. */
    public static void delete(String... dns) throws Exception
    {
        LDAPConnection c = Slapd.get().connect();
        try
        {
            // A failing delete stops the rest; children must come before their parents.
            for (int i = 0; i < dns.length; i++)
            {
                c.delete(dns[i]);
            }
        }
        finally
        {
            c.disconnect();
        }
    }

    /**
     * A bus service of a test: registers the processor entry processor with a socket connection
     * point (cn=socket) on a free port, which the gateways' middleware looks up and sends to, and
     * opens a bus client (the platform's Connector) that listens there.
     */
    public static Connector listen(String processor, SOAPMessageListener listener) throws Exception
    {
        // This local port is the service's own and is separate from the host's port field.
        int port;
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        // The cn comes from the dn: "cn=Foo,o=Bar" gives "Foo". The dn must start with "cn=" and
        // contain a comma.
        add(processor, "objectclass", "bussoapprocessor", "cn", processor.substring(3, processor.indexOf(',')),
            "computer", "localhost", "automaticstart", "false");
        add("cn=socket," + processor, "objectclass", "busconnectionpoint", "cn", "socket", "labeleduri", "socket://localhost:" + port);
        // Both entries are added before the connector is created from the connection point dn.
        Connector connector = Connector.getInstance("cn=socket," + processor);
        connector.getListenerPool().setDefaultListener(listener);
        connector.open();
        return connector;
    }

    /**
     * A bus service of a test (as listen) that hands each request to the connectors of host, as the
     * processor does behind the licence check, and answers with their response.
     */
    public static Connector serve(String processor, ConnectorHost host) throws Exception
    {
        // The array lets the listener reach the connector that listen returns.
        Connector[] service = new Connector[1];
        service[0] = listen(processor, request -> {
            try
            {
                // Only the first element of the request body is handed to the connectors.
                int answer = host.call(Node.writeToString(Node.getFirstElement(SOAPMessage.getBodyNode(request)), false));
                int response = SOAPMessage.createResponse(request, processor);
                // A copy of the answer goes into the response body, and the response is deleted
                // once sent.
                Node.appendToChildren(Node.duplicate(answer), SOAPMessage.createBodyNode(response));
                service[0].send(response);
                Node.delete(response);
            }
            catch (Exception e)
            {
                // Checked exceptions are wrapped, since the listener cannot throw them.
                throw new RuntimeException(e);
            }
            return true;
        });
        return service[0];
    }

    /** Closes a bus service of listen and removes its entries. */
    public static void stop(Connector service, String processor) throws Exception
    {
        // The service is closed first; the connection point is then deleted before its processor
        // entry.
        service.close();
        delete("cn=socket," + processor, processor);
    }
}
