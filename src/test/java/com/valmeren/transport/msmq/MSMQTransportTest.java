/*
 * Opens, through one TransportProvider, an inbound queue on a local private MSMQ queue, sends two
 * messages through outbound queues, and checks that the listener receives them in order. It then
 * checks that a second inbound queue on an open URI is refused. After the first inbound queue
 * closes and its reader thread ends, a message sent with no reader must wait in the queue for a
 * new inbound queue. A separate test checks that a URI without a queue name is refused.
 */
package com.valmeren.transport.msmq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.valmeren.exception.BusException;
import com.valmeren.transport.IInboundQueue;
import com.valmeren.transport.Message;
import com.valmeren.transport.MessageListener;
import com.valmeren.transport.URI;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A message sent to an MSMQ queue (msmq://host/private$/queue) through the transport provider's
 * outbound queue reaches the listener of the inbound queue on that URI.
 */
public class MSMQTransportTest {

    @Test(timeout = 20000)
    public void messageGoesThroughQueue() throws Exception {
        TransportProvider provider = new TransportProvider();
        URI uri = URI.createURI("msmq://localhost/private$/clustertest");
        // The listener and the test thread share this queue; poll waits up to 10 seconds and
        // returns null on timeout.
        final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
        IInboundQueue inbound = provider.getInboundQueue(uri, new MessageListener() {
            public void onReceive(Message message) {
                received.add(message.getText());
            }
        });
        inbound.open();
        try {
            byte[] first = "<request>1</request>".getBytes("UTF-8");
            byte[] second = "<request>2</request>".getBytes("UTF-8");
            // This URI has a trailing slash, yet the listener on uri must receive the message, so
            // both forms name the same queue.
            provider.getOutboundQueue(URI.createURI("msmq://localhost/private$/clustertest/"), null).send(new Message(first));
            provider.getOutboundQueue(uri, null).send(new Message(second));
            // The messages must arrive in the order they were sent, first and then second.
            assertArrayEquals(first, received.poll(10, TimeUnit.SECONDS));
            assertArrayEquals(second, received.poll(10, TimeUnit.SECONDS));

            // Only one inbound queue per URI while it is open.
            try {
                provider.getInboundQueue(uri, null);
                fail("second inbound queue for " + uri);
            } catch (BusException expected) {
            }
        } finally {
            inbound.close();
        }
        // After close the URI is free again, and the old reader has stopped: a message sent now
        // stays for the new reader.
        ((Thread) inbound).join(5000);
        // Sent while no inbound queue is open, so the message stays in the queue until the new
        // reader takes it.
        provider.getOutboundQueue(uri, null).send(new Message("<request>3</request>".getBytes("UTF-8")));
        IInboundQueue again = provider.getInboundQueue(uri, new MessageListener() {
            public void onReceive(Message message) {
                received.add(message.getText());
            }
        });
        again.open();
        try {
            // The shared received queue is empty at this point, since both earlier messages were
            // taken above.
            byte[] third = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(third);
            assertEquals("<request>3</request>", new String(third, "UTF-8"));
        } finally {
            again.close();
            provider.close();
        }
    }

    @Test
    public void uriWithoutQueueNameIsRefused() throws Exception {
        try {
            new TransportProvider().getOutboundQueue(URI.createURI("msmq://localhost"), null);
            fail("queue without a name");
        } catch (BusException expected) {
        }
    }
}
