/*
 * Starts SyncUp members and a RemoteSyncUp on loopback and checks what they do over the network
 * and in the shared state registry. Helpers add each member's monitor entry with a syncup
 * configuration to the directory and pick free ports. Other helpers poll a member's state registry
 * until the expected number of members or values appears or a timeout passes. Each helper deletes
 * the registry nodes it reads after copying their text. The ring test removes its directory
 * entries in a finally block.
 */
package com.valmeren.util.syncup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.testutil.Slapd;
import com.valmeren.transport.groupmembership.NOMSerializable;
import com.valmeren.util.syncup.clients.CanHandleMessage;
import com.valmeren.util.syncup.clients.RemoteSyncUp;
import com.valmeren.util.syncup.internal.LDAPConfiguration;
import com.valmeren.util.syncup.statereg.StateRegistry;
import com.valmeren.util.syncup.statereg.StateRegistryException;
import com.valmeren.util.syncup.statereg.StateRegistryImpl;
import com.valmeren.util.syncup.statereg.StateRegistryTransaction;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.ObjectOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * Two cluster members (master SyncUps, as the monitor starts them from its LDAP entry) on this
 * machine, each with its own syncup configuration: one multicast group on the loopback interface, a
 * token port and a state server port on 127.0.0.1 each. They form one ring, agree on its
 * membership, share the state registry, and the one left sees the other leave.
 */
public class SyncUpRingTest {
    /**
     * Random group addresses and ports make two runs on one machine less likely to collide.
     */
    private static final Random RANDOM = new Random();
    private final Document doc = new Document();

    /** A monitor entry whose configuration holds this member's syncup settings. */
    private static String addMonitor(LDAPConnection c, String name, String group, int groupPort, int tokenPort, int remotePort) throws Exception {
        // The entry is created as a child of Slapd.SOAP_NODE.
        String dn = "cn=" + name + "," + Slapd.SOAP_NODE;
        // ssPort is always tokenPort + 1, the TCP port freePortPair checks alongside the one it
        // returns; a time-to-live of 1 keeps multicast traffic from crossing a router.
        String syncup = "<syncup>"
            + "<remote><host name=\"localhost\" port=\"" + remotePort + "\"/></remote>"
            + "<groupmembership>"
            + "<groupconfiguration><multicastaddress ipaddress=\"" + group + "\" port=\"" + groupPort + "\" timetolive=\"1\"/></groupconfiguration>"
            + "<groupparticipants><machine name=\"none\" default=\"true\">"
            + "<networkaddress ipaddress=\"127.0.0.1\" port=\"" + tokenPort + "\" ssPort=\"" + (tokenPort + 1) + "\"/>"
            + "</machine></groupparticipants>"
            + "</groupmembership></syncup>";
        LDAPAttributeSet monitor = new LDAPAttributeSet();
        monitor.add(new LDAPAttribute("objectclass", "bussoapprocessor"));
        monitor.add(new LDAPAttribute("cn", name));
        monitor.add(new LDAPAttribute("computer", "localhost"));
        monitor.add(new LDAPAttribute("automaticstart", "false"));
        monitor.add(new LDAPAttribute("bussoapprocessorconfiguration", "<configurations><configuration>" + syncup + "</configuration></configurations>"));
        c.add(new LDAPEntry(dn, monitor));
        return dn;
    }

    /** A port whose UDP port and the TCP port after it are free on loopback. */
    private static int freePortPair() throws Exception {
        // Tries up to 100 random ports in 20000..49999; both test sockets are closed before the
        // port is returned.
        for (int i = 0; i < 100; i++) {
            int port = 20000 + RANDOM.nextInt(30000);
            // Binding both sockets is the check: if either bind fails, the exception is swallowed
            // and the next port is tried.
            try (DatagramSocket udp = new DatagramSocket(port, InetAddress.getLoopbackAddress());
                 ServerSocket tcp = new ServerSocket(port + 1, 1, InetAddress.getLoopbackAddress())) {
                return port;
            } catch (Exception inUse) {
            }
        }
        throw new IllegalStateException("no free ports");
    }

    /**
     * Port 0 lets the system pick a free TCP port, whose number is returned after the socket
     * closes.
     */
    private static int freeTcpPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** The members of the ring as the member's state registry lists them. */
    private static List<String> members(SyncUp syncUp) {
        List<String> result = new ArrayList<String>();
        // The root node fetched here is deleted in finally once the member texts are read, even if
        // matching throws.
        int root = syncUp.getStateRegistry().getRoot();
        try {
            int[] nodes = Find.match(root, "?<membership><member>");
            for (int i = 0; i < nodes.length; i++) {
                result.add(Node.getData(nodes[i]));
            }
        } finally {
            Node.delete(root);
        }
        // Sorted so the lists from two members compare equal whatever order each registry holds
        // them in.
        java.util.Collections.sort(result);
        return result;
    }

    /**
     * Polls every 100 ms until the count matches or timeoutMs passes, and returns the last list
     * read, so a failed assertion shows what was seen.
     */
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
            // A result of 0 means nothing matched the path; a found node is deleted after its text
            // is read.
            int node = syncUp.getStateRegistry().getFirst(path);
            if (node != 0) {
                try {
                    return Node.getData(node);
                } finally {
                    Node.delete(node);
                }
            }
            // Checked after a read, so one read happens even with a timeout of 0; returns null if
            // the value never appears.
            if (System.currentTimeMillis() > end) {
                return null;
            }
            Thread.sleep(100);
        }
    }

    private static List<String> valuesOn(SyncUp syncUp, String path, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Every returned node is deleted on each pass, including passes whose count does not
            // match.
            int[] nodes = syncUp.getStateRegistry().get(path);
            List<String> values = new ArrayList<String>();
            for (int i = 0; i < nodes.length; i++) {
                values.add(Node.getData(nodes[i]));
                Node.delete(nodes[i]);
            }
            java.util.Collections.sort(values);
            // A list of any other size is retried until the timeout and then returned as it is.
            if (values.size() == count || System.currentTimeMillis() > end) {
                return values;
            }
            Thread.sleep(100);
        }
    }

    /** A transaction whose commit failed holds no actions any more: committing it again sends nothing. */
    @Test
    public void commitAfterAFailedCommitSendsNothing() throws Exception {
        final List<NOMSerializable> sent = new ArrayList<NOMSerializable>();
        // A SyncUp with a null configuration that reports itself as not connected under a fixed
        // PID and records each message it is asked to send; only the first send throws.
        SyncUp down = new SyncUp(null) {
            public boolean isConnected() { return false; }
            public String getMyPID() { return "member"; }
            protected void setCanHandleMessageProxy(CanHandleMessage proxy) {}
            protected void sendMessage(NOMSerializable msg) throws SyncUpException {
                sent.add(msg);
                if (sent.size() == 1) {
                    throw new SyncUpException("not connected");
                }
            }
        };
        ((StateRegistryImpl) down.getStateRegistry()).start();
        StateRegistryTransaction transaction = down.getStateRegistry().startTransaction();
        transaction.addDelete("<processor>");
        try {
            transaction.commit();
            fail("the commit must fail");
        } catch (StateRegistryException expected) {
        }
        // The second commit must neither throw nor send, so sent still holds only the message of
        // the failed first commit.
        transaction.commit();
        assertEquals(1, sent.size());
    }

    /**
     * A master that accepts the connection but never answers gives way to the next configured one; once
     * that one is gone too, a message sent fails instead of being dropped, and once stopped it no longer
     * reconnects.
     */
    @Test(timeout = 60000)
    public void remoteSyncUpPassesASilentMasterOnAndTellsOfALostOne() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
             ServerSocket master = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            List<Socket> accepted = new ArrayList<Socket>();
            // Accepts the silent master first and only then the real one, the order in which
            // RemoteSyncUp tries them.
            Thread masters = new Thread(() -> {
                try {
                    // The silent one opens its stream and sends nothing more.
                    accepted.add(silent.accept());
                    // An ObjectOutputStream writes its stream header when constructed, so the
                    // client can open its input stream and then waits for a handshake that never
                    // comes.
                    new ObjectOutputStream(accepted.get(0).getOutputStream()).flush();
                    accepted.add(master.accept());
                    ObjectOutputStream out = new ObjectOutputStream(accepted.get(1).getOutputStream());
                    out.writeObject(Integer.valueOf(6)); // HANDSHAKE_MSG, then the master's PID
                    out.writeObject("master");
                    out.flush();
                } catch (Exception closed) {
                }
            });
            masters.setDaemon(true);
            masters.start();
            // "localhost" counts as local, so the silent master is tried first.
            int xml = doc.parseString("<syncup><remote><host name=\"127.0.0.1\" port=\"" + master.getLocalPort()
                + "\"/><host name=\"localhost\" port=\"" + silent.getLocalPort() + "\"/></remote></syncup>");
            // The supplier returns the same parsed node each time; that node is deleted in finally
            // after the RemoteSyncUp is stopped.
            RemoteSyncUp remote = new RemoteSyncUp(() -> xml);
            try {
                remote.start();
                // Connected here means it moved past the silent master to the one that sent the
                // handshake.
                assertTrue(remote.isConnected());
                masters.join();
                // Closing the accepted socket and both listeners leaves no master to reach; the
                // loop below waits until the RemoteSyncUp notices.
                accepted.get(1).close();
                master.close();
                silent.close();
                while (remote.isConnected()) {
                    Thread.sleep(50);
                }
                try {
                    remote.stateRegistryChange(new byte[0]);
                    fail("sent to a master that is gone");
                } catch (SyncUpException expected) {
                }
                remote.stop();
                // Listens again on the master's old port for 2.5 seconds: an accept means the
                // stopped RemoteSyncUp reconnected, while SocketTimeoutException lets the test
                // pass.
                try (ServerSocket back = new ServerSocket(master.getLocalPort(), 1, InetAddress.getByName("127.0.0.1"))) {
                    back.setSoTimeout(2500);
                    back.accept();
                    fail("a stopped RemoteSyncUp reconnected");
                } catch (SocketTimeoutException expected) {
                }
            } finally {
                // Stopped again in finally so a failed assertion does not leave it running.
                remote.stop();
                Node.delete(xml);
            }
        }
    }

    @Test(timeout = 120000)
    public void twoMembersFormRingShareStateAndSeeLeave() throws Exception {
        Slapd ldap = Slapd.get();
        // A group in 239.255.x.y with x and y from 1 to 250, inside the administratively scoped
        // multicast range.
        String group = "239.255." + (1 + RANDOM.nextInt(250)) + "." + (1 + RANDOM.nextInt(250));
        // Both members share the group address and port; each gets its own token and state server
        // pair and its own remote port.
        int groupPort = freePortPair();
        String monitorA;
        String monitorB;
        LDAPConnection c = ldap.connect();
        try {
            monitorA = addMonitor(c, "monitor@ring-a", group, groupPort, freePortPair(), freeTcpPort());
            monitorB = addMonitor(c, "monitor@ring-b", group, groupPort, freePortPair(), freeTcpPort());
        } finally {
            c.disconnect();
        }
        // Both members read their configuration through this one directory connection, each from
        // its own monitor entry.
        LDAPDirectory directory = new LDAPDirectory(ldap.host(), ldap.port(), Slapd.ADMIN_DN, Slapd.ADMIN_PASSWORD);
        // As the monitor starts its SyncUp (getMonitorSyncUp keeps one per JVM; here are two).
        SyncUp a = SyncUp.getNewInstance(Protocol.MASTER, new LDAPConfiguration(directory, monitorA));
        // Null until created, so finally stops only what exists; set back to null once the test
        // has stopped b itself.
        SyncUp b = null;
        try {
            b = SyncUp.getNewInstance(Protocol.MASTER, new LDAPConfiguration(directory, monitorB));
            assertNotNull(a.getMyPID());
            assertTrue(!a.getMyPID().equals(b.getMyPID()));

            // Both agree on one ring of the two.
            List<String> onA = waitForMembers(a, 2, 30000);
            List<String> onB = waitForMembers(b, 2, 30000);
            assertEquals(2, onA.size());
            // Both lists are sorted, so equality means both members see the same set of PIDs.
            assertEquals(onA, onB);
            assertTrue(onA.toString(), onA.contains(a.getMyPID()) && onA.contains(b.getMyPID()));

            // A value set in the state registry on one member is read on the other.
            StateRegistry registry = a.getStateRegistry();
            int value = doc.parseString("<processor transient=\"true\">node1</processor>");
            try {
                // The empty path inserts at the root; the parsed node is deleted right after,
                // whether or not insert succeeds.
                registry.insert("", value);
            } finally {
                Node.delete(value);
            }
            assertEquals("node1", valueOn(b, "<processor>", 20000));
            value = doc.parseString("<processor transient=\"true\">node2</processor>");
            try {
                b.getStateRegistry().insert("", value);
            } finally {
                Node.delete(value);
            }
            // node1 was inserted on a and node2 on b; a must see both, sorted.
            assertEquals(Arrays.asList("node1", "node2"), valuesOn(a, "<processor>", 2, 20000));

            // b leaves; a sees a ring of one, and b's transient data goes with it.
            b.stop();
            b = null;
            List<String> left = waitForMembers(a, 1, 60000);
            assertEquals(Arrays.asList(a.getMyPID()), left);
            // Only node1, inserted on a, remains; node2 was inserted on b.
            assertEquals(Arrays.asList("node1"), valuesOn(a, "<processor>", 1, 5000));
        } finally {
            if (b != null) {
                b.stop();
            }
            a.stop();
            // A new connection, since c was disconnected after the entries were added.
            c = ldap.connect();
            try {
                c.delete(monitorA);
                c.delete(monitorB);
            } finally {
                c.disconnect();
            }
        }
    }
}
