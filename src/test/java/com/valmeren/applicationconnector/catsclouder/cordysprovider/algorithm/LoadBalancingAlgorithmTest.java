/*
 * Builds named queues of SOAP processes with the queue helper and checks what three balancing
 * algorithms return from chooseProcess for them. The round robin test checks the order per queue
 * and what happens as processes are removed, and the random test checks that repeated draws reach
 * every process. The failover test swaps the static priority and notifier settings on
 * ClusterManagerProperties for its own, then puts the old values back in a finally block. Each
 * test uses its own queue name.
 */
package com.valmeren.applicationconnector.catsclouder.cordysprovider.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valmeren.applicationconnector.catsclouder.ClusterManagerProperties;
import com.valmeren.applicationconnector.catsclouder.cordysprovider.QueueInfo;
import com.valmeren.applicationconnector.catsclouder.cordysprovider.SoapProcessInfo;
import com.valmeren.applicationconnector.catsclouder.interfaces.INodeInfo;
import com.valmeren.applicationconnector.catsclouder.interfaces.IProcessInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * The cluster manager's choice of the process that serves a request on a queue: round robin per
 * queue, random, and failover by system priority.
 */
public class LoadBalancingAlgorithmTest {

    private static QueueInfo queue(String name, String[] ips) {
        QueueInfo queue = QueueInfo.getInstance(name);
        for (int i = 0; i < ips.length; i++) {
            SoapProcessInfo process = SoapProcessInfo.getInstance(name + ":" + ips[i] + ":" + (4000 + i));
            process.setIPAddress(ips[i]);
            process.setPort(4000 + i);
            queue.addProcess(process);
        }
        return queue;
    }

    @Test
    public void roundRobinCyclesPerQueueAndRestartsWhenProcessesGo() {
        // Queue a has three processes and queue b two, so the two counters wrap at different
        // lengths.
        QueueInfo a = queue("rr-a", new String[] {"127.0.0.1", "127.0.0.2", "127.0.0.3"});
        QueueInfo b = queue("rr-b", new String[] {"127.0.0.1", "127.0.0.2"});
        RoundRobinLoadBalancingAlgorithm algorithm = new RoundRobinLoadBalancingAlgorithm();
        // The array is taken before any removal, so the later asserts can still refer to processes
        // that have left the queue.
        IProcessInfo[] list = a.getProcessList();

        // The counter moves before use: 1, 2, 0, 1 ...
        assertSame(list[1], algorithm.chooseProcess(new INodeInfo[] {a}));
        // Another queue keeps its own counter.
        assertSame(b.getProcessList()[1], algorithm.chooseProcess(new INodeInfo[] {b}));
        // After the first pick the counter goes 2, 0, 1, wrapping at the three processes.
        assertSame(list[2], algorithm.chooseProcess(new INodeInfo[] {a}));
        assertSame(list[0], algorithm.chooseProcess(new INodeInfo[] {a}));
        assertSame(list[1], algorithm.chooseProcess(new INodeInfo[] {a}));

        // Processes removed: the counter is past the end and starts again at the first one.
        a.removeProcess(list[0]);
        a.removeProcess(list[2]);
        // Only list[1] is left, so the next counter value (2) is past the end of the one-element
        // list and the pick restarts at index 0.
        assertSame(list[1], algorithm.chooseProcess(new INodeInfo[] {a}));
        assertSame(list[1], algorithm.chooseProcess(new INodeInfo[] {a}));
        a.removeProcess(list[1]);
        // An empty queue gives null rather than an exception.
        assertEquals(null, algorithm.chooseProcess(new INodeInfo[] {a}));
    }

    @Test
    public void randomPicksEveryProcessOfTheQueue() {
        QueueInfo q = queue("random-q", new String[] {"127.0.0.1", "127.0.0.2", "127.0.0.3"});
        RandomLoadBalancingAlgorithm algorithm = new RandomLoadBalancingAlgorithm();
        List<IProcessInfo> all = new ArrayList<IProcessInfo>();
        for (IProcessInfo p : q.getProcessList()) {
            all.add(p);
        }
        Set<IProcessInfo> chosen = new HashSet<IProcessInfo>();
        // Each of the 300 draws must be a process of the queue, and the set of draws must end up
        // holding all three.
        for (int i = 0; i < 300; i++) {
            IProcessInfo p = algorithm.chooseProcess(new INodeInfo[] {q});
            assertTrue(all.contains(p));
            chosen.add(p);
        }
        assertEquals(3, chosen.size());
    }

    /** Records the systems the failover algorithm switches to. */
    public static class RecordingSwitch implements IFailoverSwitch {
        /**
         * Static because the algorithm creates the switch from its class name, so the test never
         * holds that instance and reads what it recorded through the class.
         */
        static final List<String> switches = new ArrayList<String>();

        public void doSwitchOverOperations(String computerName) {
            switches.add(computerName);
        }
    }

    @Test
    public void failoverSticksToHighestPrioritySystemAndSwitchesWhenItGoes() {
        // Saved because these settings are static and seen by every test, and they are restored in
        // the finally block below.
        String priorities = ClusterManagerProperties.FAILOVERPRIORITIES;
        String notifier = ClusterManagerProperties.SWITCHNOTIFIER;
        ClusterManagerProperties.FAILOVERPRIORITIES = "127.0.0.3;127.0.0.1";
        ClusterManagerProperties.SWITCHNOTIFIER = RecordingSwitch.class.getName();
        try {
            QueueInfo q = queue("failover-q", new String[] {"127.0.0.1", "127.0.0.2", "127.0.0.3"});
            FailoverLoadBalancingAlgorithm algorithm = new FailoverLoadBalancingAlgorithm();
            // 127.0.0.2 is not in the priority list, so it is never chosen.
            IProcessInfo first = algorithm.chooseProcess(new INodeInfo[] {q});
            assertEquals("127.0.0.3", first.getIPAddress());
            // A second call returns the same process, and the first choice sends no notice to the
            // switch.
            assertSame(first, algorithm.chooseProcess(new INodeInfo[] {q}));
            assertTrue(RecordingSwitch.switches.isEmpty());

            // The priority system leaves the queue: the next one in the list takes over, and the
            // switch is told.
            q.removeProcess(first);
            IProcessInfo next = algorithm.chooseProcess(new INodeInfo[] {q});
            assertEquals("127.0.0.1", next.getIPAddress());
            assertSame(next, algorithm.chooseProcess(new INodeInfo[] {q}));
            assertEquals(1, RecordingSwitch.switches.size());
            assertEquals("127.0.0.1", RecordingSwitch.switches.get(0));

        } finally {
            ClusterManagerProperties.FAILOVERPRIORITIES = priorities;
            ClusterManagerProperties.SWITCHNOTIFIER = notifier;
        }
    }
}
