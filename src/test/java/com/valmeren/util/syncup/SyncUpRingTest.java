package com.valmeren.util.syncup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valmeren.util.syncup.internal.IConfiguration;
import com.valmeren.util.syncup.statereg.StateRegistry;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * Two cluster members (master SyncUps, as the monitor starts them) on this machine, each with its own
 * syncup configuration: one multicast group on the loopback interface, a token port and a state server
 * port on 127.0.0.1 each. They form one ring, agree on its membership, share the state registry, and
 * the one left sees the other leave.
 */
public class SyncUpRingTest {
    private static final Random RANDOM = new Random();
    private final Document doc = new Document();

    /** A configuration as the monitor's LDAP entry holds it, under &lt;syncup&gt;. */
    private IConfiguration config(String group, int groupPort, int tokenPort, int remotePort) {
        final String xml = "<syncup>"
            + "<remote><host name=\"localhost\" port=\"" + remotePort + "\"/></remote>"
            + "<groupmembership>"
            + "<groupconfiguration><multicastaddress ipaddress=\"" + group + "\" port=\"" + groupPort + "\" timetolive=\"1\"/></groupconfiguration>"
            + "<groupparticipants><machine name=\"none\" default=\"true\">"
            + "<networkaddress ipaddress=\"127.0.0.1\" port=\"" + tokenPort + "\" ssPort=\"" + (tokenPort + 1) + "\"/>"
            + "</machine></groupparticipants>"
            + "</groupmembership></syncup>";
        return new IConfiguration() {
            public int getXml() throws SyncUpException {
                try {
                    return doc.parseString(xml);
                } catch (Exception e) {
                    throw new SyncUpException("bad configuration", e);
                }
            }
        };
    }

    /** A port whose UDP port and the TCP port after it are free on loopback. */
    private static int freePortPair() throws Exception {
        for (int i = 0; i < 100; i++) {
            int port = 20000 + RANDOM.nextInt(30000);
            try (DatagramSocket udp = new DatagramSocket(port, InetAddress.getLoopbackAddress());
                 ServerSocket tcp = new ServerSocket(port + 1, 1, InetAddress.getLoopbackAddress())) {
                return port;
            } catch (Exception inUse) {
            }
        }
        throw new IllegalStateException("no free ports");
    }

    private static int freeTcpPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** The members of the ring as the member's state registry lists them. */
    private static List<String> members(SyncUp syncUp) {
        List<String> result = new ArrayList<String>();
        int root = syncUp.getStateRegistry().getRoot();
        try {
            int[] nodes = Find.match(root, "?<membership><member>");
            for (int i = 0; i < nodes.length; i++) {
                result.add(Node.getData(nodes[i]));
            }
        } finally {
            Node.delete(root);
        }
        java.util.Collections.sort(result);
        return result;
    }

    private static List<String> waitForMembers(SyncUp syncUp, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        List<String> m = members(syncUp);
        while (m.size() != count && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            m = members(syncUp);
        }
        return m;
    }

    private static String valueOn(SyncUp syncUp, String path, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            int node = syncUp.getStateRegistry().getFirst(path);
            if (node != 0) {
                try {
                    return Node.getData(node);
                } finally {
                    Node.delete(node);
                }
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
            Thread.sleep(100);
        }
    }

    @Test(timeout = 120000)
    public void twoMembersFormRingShareStateAndSeeLeave() throws Exception {
        String group = "239.255." + (1 + RANDOM.nextInt(250)) + "." + (1 + RANDOM.nextInt(250));
        int groupPort = freePortPair();
        SyncUp a = SyncUp.getNewInstance(Protocol.MASTER, config(group, groupPort, freePortPair(), freeTcpPort()));
        SyncUp b = null;
        try {
            b = SyncUp.getNewInstance(Protocol.MASTER, config(group, groupPort, freePortPair(), freeTcpPort()));
            assertNotNull(a.getMyPID());
            assertTrue(!a.getMyPID().equals(b.getMyPID()));

            // Both agree on one ring of the two.
            List<String> onA = waitForMembers(a, 2, 30000);
            List<String> onB = waitForMembers(b, 2, 30000);
            assertEquals(2, onA.size());
            assertEquals(onA, onB);
            assertTrue(onA.toString(), onA.contains(a.getMyPID()) && onA.contains(b.getMyPID()));

            // A value set in the state registry on one member is read on the other.
            StateRegistry registry = a.getStateRegistry();
            int value = doc.parseString("<processor transient=\"true\">node1</processor>");
            try {
                registry.insert("", value);
            } finally {
                Node.delete(value);
            }
            assertEquals("node1", valueOn(b, "<processor>", 20000));

            // b leaves; a sees a ring of one, and b's transient data goes with it.
            b.stop();
            b = null;
            List<String> left = waitForMembers(a, 1, 60000);
            assertEquals(Arrays.asList(a.getMyPID()), left);
        } finally {
            if (b != null) {
                b.stop();
            }
            a.stop();
        }
    }
}
