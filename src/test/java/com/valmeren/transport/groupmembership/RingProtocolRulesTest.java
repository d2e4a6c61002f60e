package com.valmeren.transport.groupmembership;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valmeren.transport.groupmembership.comlayer.IGroupCommunicator;
import com.valmeren.transport.groupmembership.comlayer.SerializationImpl;
import com.valmeren.transport.groupmembership.membership.MembershipData;
import com.valmeren.transport.groupmembership.messageordering.IMessageOrdering;
import com.valmeren.transport.groupmembership.messageordering.MessageOrderingBuffer;
import com.valmeren.transport.groupmembership.messages.DeliveryType;
import com.valmeren.transport.groupmembership.messages.GroupMessageVersion;
import com.valmeren.transport.groupmembership.messages.IJoinMessage;
import com.valmeren.transport.groupmembership.messages.IRegularMessage;
import com.valmeren.transport.groupmembership.messages.MemberInfo;
import com.valmeren.transport.groupmembership.messages.PID;
import com.valmeren.transport.groupmembership.messages.RegularMessage;
import com.valmeren.transport.groupmembership.messages.RingIdentifier;
import com.valmeren.transport.groupmembership.state.StateBase;
import com.valmeren.transport.groupmembership.timer.Timers;
import com.valmeren.transport.groupmembership.token.ICommitToken;
import com.valmeren.transport.groupmembership.token.IRegularToken;
import com.valmeren.transport.groupmembership.token.RegularToken;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

/**
 * The rules the ring rests on: messages are delivered in sequence order (safe ones only once the
 * whole ring has them), and the token passes on its counters and survives its trip through the
 * wire format.
 */
public class RingProtocolRulesTest {
    private final MemberInfo member = new MemberInfo(new PID(5001, "hostA"),
        new InetSocketAddress("127.0.0.1", 5001), new InetSocketAddress("127.0.0.1", 5002), "hash");
    /**
     * The ring is identified by the counter 4 and by member as its representative. The same member
     * object later becomes the aru holder, which the serialization test relies on.
     */
    private final RegularToken token = new RegularToken(new RingIdentifier(4, member), member);

    /**
     * Every message is built on the same token, and the test sets its sequence number and delivery
     * type as needed.
     */
    private IRegularMessage message(long sequenceNr, DeliveryType delivery) {
        RegularMessage m = new RegularMessage(token, delivery);
        m.setSequenceNr(sequenceNr);
        return m;
    }

    /**
     * Reduces delivered messages to their sequence numbers, so results can be compared as arrays.
     */
    private static long[] numbers(IRegularMessage[] messages) {
        long[] n = new long[messages.length];
        for (int i = 0; i < n.length; i++) {
            n[i] = messages[i].getSequenceNr();
        }
        return n;
    }

    @Test
    public void messagesAreDeliveredInSequenceOrder() throws Exception {
        // The buffer has capacity 10 and starts at sequence number 1, so 1 is the first number it
        // may deliver.
        MessageOrderingBuffer buffer = new MessageOrderingBuffer(10, 1L);
        assertTrue(buffer.add(message(3, DeliveryType.newAgreed())));
        assertTrue(buffer.add(message(5, DeliveryType.newAgreed())));
        // Nothing before 1 has come, so nothing can go; 2 and 4 are known to be missing.
        assertEquals(0, buffer.deliver().length);
        assertArrayEquals(new long[] {1, 2, 4}, buffer.getMissingIndexes());

        assertTrue(buffer.add(message(1, DeliveryType.newAgreed())));
        assertFalse("duplicate", buffer.add(message(1, DeliveryType.newAgreed())));
        assertArrayEquals(new long[] {1}, numbers(buffer.deliver()));
        // Once 1 has been delivered, the start index has moved past it, so adding 1 again is
        // refused as well.
        assertFalse("already delivered", buffer.add(message(1, DeliveryType.newAgreed())));

        assertTrue(buffer.add(message(2, DeliveryType.newAgreed())));
        assertTrue(buffer.add(message(4, DeliveryType.newAgreed())));
        // With 2 and 4 filled in, the run from 2 to 5 is complete, so all four are delivered and
        // the start moves to 6.
        assertArrayEquals(new long[] {2, 3, 4, 5}, numbers(buffer.deliver()));
        assertEquals(6, buffer.getStartIndex());
    }

    @Test
    public void safeMessageWaitsUntilTheRingHasIt() throws Exception {
        MessageOrderingBuffer buffer = new MessageOrderingBuffer(10, 1L);
        buffer.add(message(1, DeliveryType.newAgreed()));
        buffer.add(message(2, DeliveryType.newSafe()));
        buffer.add(message(3, DeliveryType.newAgreed()));
        // 3 is agreed, but may not overtake the safe message 2.
        assertArrayEquals(new long[] {1}, numbers(buffer.deliver()));
        // The safe index says the whole ring holds messages up to 2, which lets 2 go and with it
        // the agreed 3 behind it.
        buffer.setSafeIndex(2);
        assertArrayEquals(new long[] {2, 3}, numbers(buffer.deliver()));
        // Delivered and safe messages no longer take room, so retransmission can't find them.
        buffer.setSafeIndex(3);
        assertNull(buffer.get(2));
        assertEquals(0, buffer.getCount());
    }

    @Test
    public void bufferRefusesMessagesBeyondItsCapacity() throws Exception {
        // With capacity 4 starting at 1, the window covers 1 to 4: 4 still fits and 5 falls
        // outside.
        MessageOrderingBuffer buffer = new MessageOrderingBuffer(4, 1L);
        assertTrue(buffer.add(message(4, DeliveryType.newAgreed())));
        try {
            buffer.add(message(5, DeliveryType.newAgreed()));
            fail("overflow");
        } catch (GroupMembershipException expected) {
        }
    }

    @Test
    public void tokenPassesItsCountersOnAndSurvivesTheWire() throws Exception {
        token.setAru(7);
        token.setAruID(member);
        token.setRetransmit(new long[] {3, 6});
        MemberInfo next = new MemberInfo(new PID(5003, "hostB"),
            new InetSocketAddress("127.0.0.1", 5003), new InetSocketAddress("127.0.0.1", 5004), "hash");
        // Passing the token to the next member raises the token sequence number by one and carries
        // the aru, its holder and the ring id over unchanged.
        RegularToken passed = (RegularToken) token.getNextToken(next);
        assertEquals(token.getTokenSequenceNr() + 1, passed.getTokenSequenceNr());
        assertEquals(7, passed.getAru());
        assertEquals(member, passed.getAruID());
        assertEquals(token.getRingID(), passed.getRingID());

        SerializationImpl wire = new SerializationImpl();
        byte[] bytes = wire.serialize(passed);
        // Deserializing takes the byte count along with the buffer, here the whole array.
        RegularToken received = (RegularToken) new SerializationImpl().deserialize(bytes, bytes.length);
        assertEquals(passed.getTokenSequenceNr(), received.getTokenSequenceNr());
        assertEquals(7, received.getAru());
        assertEquals(member, received.getAruID());
        assertEquals(passed.getRingID(), received.getRingID());
        assertArrayEquals(new long[] {3, 6}, received.getRetransmit());
        // No retransmit flag holder was ever set, so it comes back as null.
        assertNull(received.getRetransmitFlagID());
        // The member that is both the ring's representative and the aru holder comes back as one
        // object.
        assertSame(received.getAruID(), received.getRingID().getMemberInfo());
    }

    @Test
    public void versionReadsBackFromItsText() throws Exception {
        GroupMessageVersion version = new GroupMessageVersion(new RingIdentifier(3), 1234);
        assertEquals(version, GroupMessageVersion.parse(version.toString()));
        // The literal shows the text form the parser accepts: the number, a dot, then the ring
        // counter in parentheses.
        assertEquals(new GroupMessageVersion(new RingIdentifier(3), 5), GroupMessageVersion.parse("5.(3)"));
    }

    /** A state that only runs the flow control every state shares. */
    private static class FlowControl extends StateBase {
        FlowControl(MembershipData data) {
            // Passes null for the state's second constructor argument, which the flow control step
            // run here does not need.
            super(data, null);
        }

        void newMessages(IRegularToken t) throws GroupMembershipException {
            // Runs the shared flow control for a visit of the token, with 0 as its second
            // argument.
            handleNewMessages(t, 0);
        }

        protected void handleMessage(ICommitToken msg) {
        }

        protected void handleMessage(IJoinMessage msg) {
        }

        public void tokenLossTimeout() {
        }

        public void tokenRetransmitTimeout() {
        }

        public void joinTimeout() {
        }

        public void consensusTimeout() {
        }

        public void discoveryTimeout() {
        }
    }

    @Test
    public void memberBroadcastsItsShareWhileOthersHaveABacklogToo() throws Exception {
        final LinkedList pending = new LinkedList();
        for (int i = 0; i < 3; i++) {
            pending.add(new PID(6000 + i, "hostA"));
        }
        final List sent = new ArrayList();
        // The proxy answers getOutPending with the number of messages still waiting and
        // getMessageToBroadcast by taking the next one; every other method returns null.
        IMessageOrdering ordering = (IMessageOrdering) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {IMessageOrdering.class}, (p, m, a) -> "getOutPending".equals(m.getName())
                ? pending.size() : "getMessageToBroadcast".equals(m.getName()) ? pending.removeFirst() : null);
        // Records each message handed to broadcastMessage, so the test can count what left this
        // member.
        IGroupCommunicator com = (IGroupCommunicator) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {IGroupCommunicator.class},
            (p, m, a) -> "broadcastMessage".equals(m.getName()) ? sent.add(a[0]) : null);
        // 3 messages wait here, and the token tells of 4 more waiting at another member.
        token.setBacklog(4);
        // The token reports a backlog of 4 elsewhere and 3 wait here, and the assertion expects
        // all 3 of this member's messages to be broadcast in this visit.
        new FlowControl(new MembershipData(com, ordering, null, member, new Timers())).newMessages(token);
        assertEquals("broadcast on this visit", 3, sent.size());
    }
}
