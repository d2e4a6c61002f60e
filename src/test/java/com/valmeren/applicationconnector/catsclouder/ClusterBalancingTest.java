package com.valmeren.applicationconnector.catsclouder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.valmeren.applicationconnector.catsclouder.cordysprovider.ClientRequest;
import com.valmeren.applicationconnector.catsclouder.cordysprovider.QueueInfo;
import com.valmeren.applicationconnector.catsclouder.interfaces.IBuildClientRequest;
import com.valmeren.applicationconnector.catsclouder.interfaces.IClientRequest;
import com.valmeren.applicationconnector.catsclouder.interfaces.INodeInfo;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.management.IManagedComponent;
import com.valmeren.management.ManagedComponentFactory;
import com.valmeren.management.ManagedProcess;
import com.valmeren.soap.ConnectorHost;
import com.valmeren.soap.Processor;
import com.valmeren.testutil.Slapd;
import com.valmeren.transport.IInboundQueue;
import com.valmeren.transport.URI;
import com.valmeren.transport.catsclouder.TransportProvider;
import com.valmeren.transport.catsclouder.ClusterManagerConnection;
import com.valmeren.transport.catsclouder.ClusterManagerConnectionManager;
import com.valmeren.util.Queue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cluster manager runs in a processor as its connector (ClusterManagerConnector); two processors
 * have a connection point on one queue of the cluster transport (catsqueue://group/queue). Requests
 * that a client (in its own JVM) sends to the queue are balanced round robin over the two processors,
 * and go to the other one once one stops, or at random once the algorithm is changed. The cluster's
 * multicast groups and ports come from the settings, on the loopback interface.
 */
public class ClusterBalancingTest {
    private static final Random RANDOM = new Random();
    private static final String ONE = "cn=Cluster One," + Slapd.SOAP_NODE;
    private static final String TWO = "cn=Cluster Two," + Slapd.SOAP_NODE;
    private static final String THREE = "cn=Cluster Three," + Slapd.SOAP_NODE;
    private static final String FOUR = "cn=Cluster Four," + Slapd.SOAP_NODE;
    private static final String FIVE = "cn=Cluster Five," + Slapd.SOAP_NODE;
    private static final String SIX = "cn=Cluster Six," + Slapd.SOAP_NODE;
    private static final String[] SETTINGS = {"WCP_CLUSTER_COMM_ADDRESS", "wcp.clustermanagers.broadcast",
        "WCP_CLUSTER_MANAGER_ADVERTISE_PORT", "WCP_CLUSTER_HEARTBEAT_PORT", "WCP_CLUSTER_COMMAND_PORT", "WCP_CLUSTER_COMM_INTERFACE"};
    private static Slapd ldap;
    private static ConnectorHost clusterManager;
    private static String group;

    private static int freeUdpPort() throws Exception {
        for (int i = 0; i < 100; i++) {
            int port = 20000 + RANDOM.nextInt(30000);
            try (DatagramSocket udp = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
                return port;
            } catch (Exception inUse) {
            }
        }
        throw new IllegalStateException("no free port");
    }

    private static int freeTcpPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** A processor entry hosting the Java call connector, with a connection point on the cluster queue. */
    private static void addProcessor(LDAPConnection c, String dn, String uri) throws Exception {
        LDAPAttributeSet processor = new LDAPAttributeSet();
        processor.add(new LDAPAttribute("objectclass", "bussoapprocessor"));
        processor.add(new LDAPAttribute("cn", dn.substring(3, dn.indexOf(','))));
        processor.add(new LDAPAttribute("computer", "localhost"));
        processor.add(new LDAPAttribute("automaticstart", "false"));
        processor.add(new LDAPAttribute("bussoapprocessorconfiguration",
            "<configurations><configuration implementation=\"com.valmeren.applicationconnector.java.JavaCallHandler\"/></configurations>"));
        c.add(new LDAPEntry(dn, processor));
        LDAPAttributeSet point = new LDAPAttributeSet();
        point.add(new LDAPAttribute("objectclass", "busconnectionpoint"));
        point.add(new LDAPAttribute("cn", "cluster"));
        point.add(new LDAPAttribute("labeleduri", uri));
        c.add(new LDAPEntry("cn=cluster," + dn, point));
    }

    @BeforeClass
    public static void startClusterManager() throws Exception {
        ldap = Slapd.get();
        group = "239.255." + (1 + RANDOM.nextInt(250)) + "." + (1 + RANDOM.nextInt(250));
        System.setProperty("WCP_CLUSTER_COMM_ADDRESS", group);
        System.setProperty("wcp.clustermanagers.broadcast", "239.254." + (1 + RANDOM.nextInt(250)) + "." + (1 + RANDOM.nextInt(250)));
        System.setProperty("WCP_CLUSTER_MANAGER_ADVERTISE_PORT", String.valueOf(freeUdpPort()));
        System.setProperty("WCP_CLUSTER_HEARTBEAT_PORT", String.valueOf(freeUdpPort()));
        System.setProperty("WCP_CLUSTER_COMMAND_PORT", String.valueOf(freeUdpPort()));
        System.setProperty("WCP_CLUSTER_COMM_INTERFACE", "127.0.0.1");
        LDAPConnection c = ldap.connect();
        try {
            // Both on queue "orders"; the port only tells the two URIs apart in this one JVM.
            addProcessor(c, ONE, "catsqueue://" + group + ":1/orders");
            addProcessor(c, TWO, "catsqueue://" + group + ":2/orders");
            // A processor opens once in a JVM, so the algorithm test has its own two, on "invoices".
            addProcessor(c, THREE, "catsqueue://" + group + ":3/invoices");
            addProcessor(c, FOUR, "catsqueue://" + group + ":4/invoices");
            // And the unsupported algorithm test its own two, on "payments".
            addProcessor(c, FIVE, "catsqueue://" + group + ":5/payments");
            addProcessor(c, SIX, "catsqueue://" + group + ":6/payments");
        } finally {
            c.disconnect();
        }
        clusterManager = new ConnectorHost("<configuration implementation=\"com.valmeren.applicationconnector.catsclouder.ClusterManagerConnector\">"
            + "<multicastip>" + group + "</multicastip>"
            + "<serviceport>" + freeTcpPort() + "</serviceport>"
            + "<clustername>testcluster</clustername>"
            + "</configuration>", new String[0][]);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (clusterManager != null) {
            clusterManager.close();
        }
        LDAPConnection c = ldap.connect();
        try {
            for (String dn : new String[] {ONE, TWO, THREE, FOUR, FIVE, SIX}) {
                c.delete("cn=cluster," + dn);
                c.delete(dn);
            }
        } finally {
            c.disconnect();
        }
    }

    private static Processor openProcessor(String dn) throws Exception {
        LDAPDirectory directory = new LDAPDirectory(ldap.host(), ldap.port(), Slapd.ADMIN_DN, Slapd.ADMIN_PASSWORD);
        IManagedComponent process = ManagedComponentFactory.getRootComponent();
        if (process == null) {
            ManagedProcess.setProcessName("cluster_test");
            process = ManagedProcess.createManagedComponent("SOAPProcessorOSProcess", "cluster test");
        }
        Processor processor = new Processor(dn, directory, process);
        processor.open();
        return processor;
    }

    /** Waits until the cluster manager knows both processors of the queue, then starts a client JVM that sends to one. */
    private static Process startClient(String queue, String processor) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (QueueInfo.getInstance(queue).getNumberOfProcesses() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(2, QueueInfo.getInstance(queue).getNumberOfProcesses());

        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-Duser.home=" + ldap.propertiesFile().getParent());
        for (String setting : SETTINGS) {
            command.add("-D" + setting + "=" + System.getProperty(setting));
        }
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(ClusterClient.class.getName());
        command.add(ldap.host());
        command.add(String.valueOf(ldap.port()));
        command.add(processor);
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    @Test(timeout = 120000)
    public void requestsAreBalancedAndFailOver() throws Exception {
        Processor one = openProcessor(ONE);
        Processor two = openProcessor(TWO);
        Process client = null;
        try {
            client = startClient("orders", ONE);
            PrintWriter requests = new PrintWriter(client.getOutputStream(), true);
            BufferedReader answers = new BufferedReader(new InputStreamReader(client.getInputStream()));

            String[] by = new String[4];
            for (int i = 0; i < 4; i++) {
                by[i] = answer(requests, answers);
            }
            assertTrue(by[0], by[0].equals(ONE) || by[0].equals(TWO));
            assertTrue(by[1], !by[1].equals(by[0]) && (by[1].equals(ONE) || by[1].equals(TWO)));
            assertEquals(by[0], by[2]);
            assertEquals(by[1], by[3]);

            // Processor one stops; the cluster manager sends the rest to two.
            one.close();
            one.getConnector().close();
            for (int i = 0; i < 4; i++) {
                assertEquals(TWO, answer(requests, answers));
            }
            requests.close();
            assertTrue(client.waitFor(20, TimeUnit.SECONDS));
        } finally {
            if (client != null) {
                client.destroy();
            }
            two.close();
            two.getConnector().close();
        }
    }

    @Test(timeout = 120000)
    public void algorithmChangedAtRunTimeRoutesTheNextRequests() throws Exception {
        Processor three = openProcessor(THREE);
        Processor four = openProcessor(FOUR);
        Process client = null;
        try {
            client = startClient("invoices", THREE);
            PrintWriter requests = new PrintWriter(client.getOutputStream(), true);
            BufferedReader answers = new BufferedReader(new InputStreamReader(client.getInputStream()));
            assertEquals("success", ClusterManager.getInstance().setClusterAlgorithm("Cordys", "RANDOM"));
            // Round robin alternates; twenty random picks between two alternate only once in 2^19.
            boolean repeated = false;
            String last = answer(requests, answers);
            for (int i = 0; i < 19; i++) {
                String by = answer(requests, answers);
                assertTrue(by, by.equals(THREE) || by.equals(FOUR));
                repeated |= by.equals(last);
                last = by;
            }
            assertTrue(repeated);
            requests.close();
        } finally {
            ClusterManager.getInstance().setClusterAlgorithm("Cordys", "ROUND_ROBIN");
            if (client != null) {
                client.destroy();
            }
            for (Processor p : new Processor[] {three, four}) {
                p.close();
                p.getConnector().close();
            }
        }
    }

    /** An algorithm name the cluster does not support keeps the current algorithm, so requests are still routed. */
    @Test(timeout = 120000)
    public void unsupportedAlgorithmKeepsTheCurrentOne() throws Exception {
        Processor five = openProcessor(FIVE);
        Processor six = openProcessor(SIX);
        Process client = null;
        try {
            client = startClient("payments", FIVE);
            PrintWriter requests = new PrintWriter(client.getOutputStream(), true);
            BufferedReader answers = new BufferedReader(new InputStreamReader(client.getInputStream()));
            Cluster cluster = (Cluster) ClusterManager.getInstance().getClusters().get("Cordys");
            String current = cluster.getCurrentAlgorithm();
            ClusterManager.getInstance().setClusterAlgorithm("Cordys", "NO_SUCH_ALGORITHM");
            String by = answer(requests, answers);
            assertTrue(by, by.equals(FIVE) || by.equals(SIX));
            assertEquals(current, cluster.getCurrentAlgorithm());
            requests.close();
        } finally {
            ClusterManager.getInstance().setClusterAlgorithm("Cordys", "ROUND_ROBIN");
            if (client != null) {
                client.destroy();
            }
            for (Processor p : new Processor[] {five, six}) {
                p.close();
                p.getConnector().close();
            }
        }
    }

    /** Once a node is disabled, the cluster's enabled nodes are the other ones, with no empty entries. */
    @Test
    public void enabledNodesLeaveOutADisabledNode() throws Exception {
        NodeInfoManager nodes = ((Cluster) ClusterManager.getInstance().getClusters().get("Cordys")).getNodeInfoManager();
        for (String queue : new String[] {"enabled-a", "enabled-b"}) {
            nodes.updateNodeInfoList(("<PingPacket><queuename>" + queue + "</queuename><soapprocessorname>cn=" + queue
                + "</soapprocessorname><host>localhost</host><port>1</port></PingPacket>").getBytes());
        }
        assertEquals("Success", ClusterManager.getInstance().disableNode("Cordys", "enabled-a"));
        try {
            List<INodeInfo> enabled = Arrays.asList(nodes.getEnabledNodeInfoInstances());
            assertFalse(enabled.toString(), enabled.contains(null));
            assertFalse(enabled.contains(nodes.getNodeInfo("enabled-a")));
            assertTrue(enabled.contains(nodes.getNodeInfo("enabled-b")));
        } finally {
            ClusterManager.getInstance().enableNode("Cordys", "enabled-a");
            nodes.removeNodeInfoInstance(nodes.getNodeInfo("enabled-a"));
            nodes.removeNodeInfoInstance(nodes.getNodeInfo("enabled-b"));
        }
    }

    /** Nodes listed while heartbeats add nodes and others are removed are all there, with no empty entries. */
    @Test(timeout = 60000)
    public void nodesListedWhileNodesComeAndGoHaveNoEmptyEntries() throws Exception {
        NodeInfoManager nodes = ((Cluster) ClusterManager.getInstance().getClusters().get("Cordys")).getNodeInfoManager();
        Thread heartbeats = new Thread(() -> {
            for (int round = 0; round < 2000; round++) {
                for (int i = 0; i < 8; i++) {
                    nodes.updateNodeInfoList(("<PingPacket><queuename>churn-" + i + "</queuename><soapprocessorname>cn=churn-" + i
                        + "</soapprocessorname><host>localhost</host><port>1</port></PingPacket>").getBytes());
                }
                for (int i = 0; i < 8; i++) {
                    nodes.removeNodeInfoInstance(nodes.getNodeInfo("churn-" + i));
                }
            }
        });
        heartbeats.start();
        try {
            while (heartbeats.isAlive()) {
                List<INodeInfo> listed = Arrays.asList(nodes.getNodeInfoInstances());
                assertFalse(listed.toString(), listed.contains(null));
            }
        } finally {
            heartbeats.join();
        }
    }

    /** Two requests in a row to the same cluster manager each write on a socket of their own. */
    @Test
    public void eachClusterManagerConnectionHasASocketOfItsOwn() throws Exception {
        try (ServerSocket clusterManager = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            ClusterManagerConnectionManager manager = ClusterManagerConnectionManager.getInstance("own-socket-test");
            manager.addClusterManagerConnection(new ClusterManagerConnection("{own-socket-test}", "127.0.0.1", clusterManager.getLocalPort(), 1));
            ClusterManagerConnection first = manager.getClusterManagerConnection();
            ClusterManagerConnection second = manager.getClusterManagerConnection();
            assertNotSame(first.getSocket(), second.getSocket());
            first.getSocket().close();
            second.getSocket().close();
        }
    }

    /**
     * A read selector closes with its last channel; a channel accepted before the reader's next pass is read
     * from the new selector, by the cluster manager's reader and by the queue transport's.
     */
    @Test(timeout = 60000)
    public void aChannelAcceptedWhileTheReadSelectorIsClosedIsRead() throws Exception {
        final ArrayBlockingQueue<String> read = new ArrayBlockingQueue<String>(1);
        IBuildClientRequest builder = new IBuildClientRequest() {
            public void buildClientRequest(ByteBuffer data, SuperList list, SelectionKey key) {
                if (data.hasRemaining()) {
                    read.add(new String(data.array(), 0, data.limit()));
                }
            }
            public IClientRequest getLastRequest(SelectionKey key) {
                return null;
            }
            public void dropLastRequest(SelectionKey key) {
            }
        };
        Queue queue = new Queue(10);
        // The transport's reader (com.valmeren.transport.catsclouder) is package private.
        Constructor<?> transportReader = Class.forName("com.valmeren.transport.catsclouder.ReadWriteThread")
            .getDeclaredConstructor(Selector.class, ConnectionList.class, Queue.class);
        transportReader.setAccessible(true);
        SocketChannel[] clients = new SocketChannel[2];
        try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            // Each reader starts as its last channel left it, the selector closed, with a new channel accepted.
            for (int i = 0; i < 2; i++) {
                Selector closed = Selector.open();
                closed.close();
                ConnectionList accepted = new ConnectionList(closed);
                clients[i] = SocketChannel.open(server.getLocalAddress());
                accepted.push(server.accept());
                Thread reader = i == 0 ? new ReadWriteThread(closed, accepted, new SuperList(), builder, null)
                    : (Thread) transportReader.newInstance(closed, accepted, queue);
                reader.setDaemon(true);
                reader.start();
            }
        }
        clients[0].write(ByteBuffer.wrap("hello".getBytes()));
        assertEquals("hello", read.poll(10, TimeUnit.SECONDS));
        ByteBuffer message = ByteBuffer.allocate(19).putInt(6).putInt(5).put("orders".getBytes()).put("hello".getBytes());
        message.flip();
        clients[1].write(message);
        ClientRequest request = null;
        for (long end = System.currentTimeMillis() + 10000; request == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            request = (ClientRequest) queue.nonBlockingGet();
        }
        assertTrue(request != null && "hello".equals(request.getMessage()));
        clients[0].close();
        clients[1].close();
    }

    /** A closed inbound queue frees its URI, so a queue can be issued on it again; on the sync and the async (Java 1.4) path. */
    @Test(timeout = 60000)
    public void aClosedInboundQueueFreesItsUri() throws Exception {
        TransportProvider provider = new TransportProvider();
        String version = System.getProperty("java.version");
        for (String path : new String[] {"closing-sync", "closing-async"}) {
            URI uri = URI.createURI("catsqueue://" + group + "/" + path);
            if (path.endsWith("async")) {
                System.setProperty("java.version", "1.4.2");
            }
            try {
                IInboundQueue queue = provider.getInboundQueue(uri, message -> {});
                queue.open();
                queue.close();
            } finally {
                System.setProperty("java.version", version);
            }
            provider.getInboundQueue(uri, null).close();
        }
    }

    /** Sends one request and answers the processor that answered it. */
    private static String answer(PrintWriter requests, BufferedReader answers) throws Exception {
        requests.println("hello");
        for (String line = answers.readLine(); line != null; line = answers.readLine()) {
            if (line.startsWith("answered-by=")) {
                return line.substring("answered-by=".length());
            }
        }
        throw new IllegalStateException("client ended");
    }
}
