/*
 * Accepts inbound TCP connections on a non-blocking server channel and pushes each accepted
 * SocketChannel onto a shared ConnectionList. The constructor binds the channel and registers it
 * for OP_ACCEPT. run then loops forever, blocking in select and draining the selected keys through
 * acceptPendingConnections. The selector field is state that run may close and replace.
 */
package com.valmeren.transport.catsclouder;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.applicationconnector.catsclouder.ConnectionList;
import com.valmeren.util.logger.CordysLogger;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

class AcceptThread extends Thread {
	private ServerSocketChannel ssc = null;
	/**
	 * Replaced by run when select wakes with no ready keys, so the selector passed to the
	 * constructor may end up closed.
	 */
	private Selector connectSelector = null;
	private ConnectionList acceptedConnections = null;
	private ServerSocket mySocket = null;

	static CordysLogger clusterManagerLogger = CordysLogger
			.getCordysLogger("Cordys.Integrator.ApplicationConnector.CatsClouder");

	public AcceptThread(Selector connectSelector, ConnectionList list, int port)
			throws Exception {
		super("Cats Transport Acceptor - Thread");
		this.connectSelector = connectSelector;
		this.acceptedConnections = list;
		ssc = ServerSocketChannel.open();
		ssc.configureBlocking(false);

		// A negative port binds to null, which lets the system pick a free port on the wildcard
		// address.
		if (port < 0) {
			if (clusterManagerLogger.isWarningEnabled()) {
				clusterManagerLogger
						.warn("No Port specified so openning free port");
			}
			ssc.socket().bind(null);
		} else {
			if (clusterManagerLogger.isInfoEnabled()) {
				clusterManagerLogger
						.info("Openning Inbound queue on port " + port);
			}
			InetSocketAddress address = new InetSocketAddress(port);
			ssc.socket().bind(address);
		}
		mySocket = ssc.socket();
		ssc.register(this.connectSelector, SelectionKey.OP_ACCEPT);
	}

	public ServerSocket getSocket() {
		return ssc.socket();
	}

	public void run() {
		while (true) {
			if (CatsClouderLogger.ENABLED) {
				CatsClouderLogger
						.logConsole(connectSelector.isOpen()
								+ "connect selector in acceptthread of transport providers");
			}
			try {
				int readyKeys = connectSelector.select();
				// Zero ready keys is treated as a spurious wakeup. The old selector is closed,
				// which cancels its registration, and ssc is registered on a fresh one.
				if (readyKeys == 0) {
					if (CatsClouderLogger.ENABLED)
						CatsClouderLogger
								.logConsole(" LOOKS LIKE A FAKE SELECTOR IN ACCEPT THREAD");
					connectSelector.close();
					connectSelector = Selector.open();
					ssc.register(connectSelector, SelectionKey.OP_ACCEPT);
					if (CatsClouderLogger.ENABLED)
						CatsClouderLogger
								.logConsole("GOT A NEW SELECTOR IN ACCEPTTHREAD");
				}

				// Thread.interrupted clears the flag, and the loop only logs it and keeps running.
				if (Thread.interrupted()) {
					if (CatsClouderLogger.ENABLED)
						CatsClouderLogger.logConsole(" I WAS INTERRUPTED");
				}

				acceptPendingConnections();
			} catch (Exception ex) {
				if (CatsClouderLogger.ENABLED)
					CatsClouderLogger.logConsole(ex);
			}
		}
	}

	protected void acceptPendingConnections() throws Exception {
		Set readyKeys = connectSelector.selectedKeys();
		Iterator i = readyKeys.iterator();
		while (i.hasNext()) {
			SelectionKey key = (SelectionKey) i.next();
			// The selector never removes keys from its selected set, so without this removal the
			// same key would be handled again on the next pass.
			i.remove();
			ServerSocketChannel readyChannel = (ServerSocketChannel) key
					.channel();
			Socket incomingSocket = (readyChannel.accept()).socket();
			SocketChannel incomingChannel = incomingSocket.getChannel();
			acceptedConnections.push(incomingChannel);
		}
	}
}
