package com.valmeren.tools.simpleclient;

import com.valmeren.transport.Message;
import com.valmeren.transport.MessageListener;
import com.valmeren.transport.Middleware;

import javax.swing.SwingUtilities;

/**
 * Sends the simple client's requests through its middleware and receives the answers. A put
 * hands over a request with its receiver and how many times to send it; the thread sends them
 * one after the other. Sent and received messages are logged in the client's event table at the
 * rates of BusEvent.logRates (every n-th message), with a session line of both counts every n-th
 * answer.
 */
public class SendThread extends Thread implements MessageListener {

	private final SimpleClient client;
	private Middleware middleware;
	private byte[] request;
	private String receiver;
	private int toSend;
	private boolean running = true;
	private int sent;
	private int received;

	public SendThread(SimpleClient client) {
		super("SimpleClient-Send");
		this.client = client;
		setDaemon(true);
		// Starts at construction and runs as a daemon, so it never keeps the JVM alive.
		// setMiddleware has to come before the first put.
		start();
	}

	public void setMiddleware(Middleware middleware) {
		this.middleware = middleware;
	}

	/**
	 * Replaces any pending request and count instead of queuing; what was left of the previous
	 * burst is dropped.
	 */
	public synchronized void put(byte[] request, String receiver, int count) {
		this.request = request;
		this.receiver = receiver;
		this.toSend = count;
		notifyAll();
	}

	public synchronized void stopSending() {
		toSend = 0;
	}

	public synchronized void resetCounters() {
		sent = 0;
		received = 0;
	}

	public synchronized void stopSendThread() {
		running = false;
		toSend = 0;
		notifyAll();
	}

	public void run() {
		while (true) {
			byte[] text;
			String target;
			int count;
			synchronized (this) {
				// Waits until a put gives work or the thread is stopped; an interrupt ends the
				// thread.
				while (running && toSend <= 0) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (!running) {
					return;
				}
				toSend--;
				text = request;
				target = receiver;
				// Request, receiver and counter are copied under the lock. The send runs outside
				// it, so put, stopSending and onReceive never wait on the network.
				count = ++sent;
			}
			try {
				middleware.send(new Message(text, target));
				if (count % BusEvent.logRates[1] == 0) {
					log(new BusEvent("Sent", new String(text, "UTF-8")));
				}
			} catch (Exception e) {
				// A failed send drops the rest of the burst.
				stopSending();
				log(new BusEvent("Error", e.toString()));
			}
		}
	}

	public void onReceive(Message message) {
		int count;
		int total;
		synchronized (this) {
			count = ++received;
			// Both counters are read in one locked step, so the session line shows a matching
			// pair.
			total = sent;
		}
		try {
			if (count % BusEvent.logRates[0] == 0) {
				log(new BusEvent("Received", new String(message.getText(), "UTF-8")));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			log(new BusEvent("Error", e.toString()));
		}
		if (count % BusEvent.logRates[2] == 0) {
			log(new BusEvent("Session", "Sent " + total + ", received " + count));
		}
	}

	private void log(final BusEvent event) {
		// Table rows change only on the Swing event thread, so events from both threads are handed
		// over to it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SimpleClientTableModel model = client.tableSorter.getModel();
				model.addRow(event);
				model.fireTableDataChanged();
			}
		});
	}
}
