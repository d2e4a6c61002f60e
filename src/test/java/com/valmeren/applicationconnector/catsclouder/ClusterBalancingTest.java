package com.valmeren.applicationconnector.catsclouder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valmeren.soap.ConnectorHost;
import com.valmeren.testutil.Slapd;
import com.valmeren.transport.IInboundQueue;
import com.valmeren.transport.IOutboundQueue;
import com.valmeren.transport.ITransportProvider;
import com.valmeren.transport.Message;
import com.valmeren.transport.MessageListener;
import com.valmeren.transport.URI;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cluster manager runs in a processor as its connector (ClusterManagerConnector); two processors'
 * inbound queues on one catsqueue serve it. Requests that a client sends through the cluster
 * transport are balanced round robin over the two, and go to the other one once one stops.
 * The cluster's multicast groups and ports come from the settings, on the loopback interface.
 */
public class ClusterBalancingTest {
    private static final Random RANDOM = new Random();
    private static ConnectorHost host;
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

    @BeforeClass
    public static void startClusterManager() throws Exception {
        Slapd.get();
        group = "239.255." + (1 + RANDOM.nextInt(250)) + "." + (1 + RANDOM.nextInt(250));
        System.setProperty("WCP_CLUSTER_COMM_ADDRESS", group);
        System.setProperty("wcp.clustermanagers.broadcast", "239.254." + (1 + RANDOM.nextInt(250)) + "." + (1 + RANDOM.nextInt(250)));
        System.setProperty("WCP_CLUSTER_MANAGER_ADVERTISE_PORT", String.valueOf(freeUdpPort()));
        System.setProperty("WCP_CLUSTER_HEARTBEAT_PORT", String.valueOf(freeUdpPort()));
        System.setProperty("WCP_CLUSTER_COMMAND_PORT", String.valueOf(freeUdpPort()));
        System.setProperty("WCP_CLUSTER_COMM_INTERFACE", "127.0.0.1");
        host = new ConnectorHost("<configuration implementation=\"com.valmeren.applicationconnector.catsclouder.ClusterManagerConnector\">"
            + "<multicastip>" + group + "</multicastip>"
            + "<serviceport>" + freeTcpPort() + "</serviceport>"
            + "<clustername>testcluster</clustername><debug>" + System.getProperty("catsclouder.debug", "") + "</debug>"
            + "</configuration>", new String[0][]);
    }

    @AfterClass
    public static void stop() {
        if (host != null) {
            host.close();
        }
    }

    private static IInboundQueue serve(ITransportProvider provider, URI uri, final String name, final BlockingQueue<String> served) throws Exception {
        IInboundQueue queue = provider.getInboundQueue(uri, new MessageListener() {
            public void onReceive(Message message) {
                served.add(name + ":" + new String(message.getText()));
            }
        });
        queue.open();
        return queue;
    }

    @Test(timeout = 120000)
    public void requestsAreBalancedAndFailOver() throws Exception {
        BlockingQueue<String> served = new LinkedBlockingQueue<String>();
        // Two processors, each with its own transport provider, on the same queue of the cluster.
        ITransportProvider one = new com.valmeren.transport.catsclouder.TransportProvider();
        ITransportProvider two = new com.valmeren.transport.catsclouder.TransportProvider();
        IInboundQueue first = serve(one, URI.createURI("catsqueue://" + group + "/orders"), "one", served);
        IInboundQueue second = serve(two, URI.createURI("catsqueue://" + group + "/orders"), "two", served);
        Thread.sleep(6000);

        ITransportProvider client = new com.valmeren.transport.catsclouder.TransportProvider();
        IOutboundQueue out = client.getOutboundQueue(URI.createURI("catsqueue://" + group + "/orders"), null);
        String[] by = new String[4];
        for (int i = 0; i < 4; i++) {
            out.send(new Message(("<request>" + i + "</request>").getBytes()));
            String s = served.poll(20, TimeUnit.SECONDS);
            assertNotNull("request " + i + " not served", s);
            assertTrue(s, s.endsWith("<request>" + i + "</request>"));
            by[i] = s.substring(0, s.indexOf(':'));
        }
        System.out.println(java.util.Arrays.toString(by));
        assertTrue(!by[0].equals(by[1]));
        assertEquals(by[0], by[2]);
        assertEquals(by[1], by[3]);

        // One processor stops; the rest go to the other.
        first.close();
        for (int i = 4; i < 8; i++) {
            out.send(new Message(("<request>" + i + "</request>").getBytes()));
            String s = served.poll(20, TimeUnit.SECONDS);
            assertNotNull("request " + i + " not served", s);
            assertEquals("two:<request>" + i + "</request>", s);
        }
        second.close();
    }
}
