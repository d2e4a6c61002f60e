/*
 * Starts a listening socket served by three threads: an acceptor, a read/write thread and a
 * request processor. The acceptor pushes channels into a ConnectionList built on the read selector
 * that ReadWriteThread also gets. ReadWriteThread and RequestProcessor share one queue.
 */
package com.valmeren.transport.catsclouder;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.applicationconnector.catsclouder.ConnectionList;
import com.valmeren.transport.MessageListener;
import com.valmeren.util.Queue;

import java.net.InetAddress;
import java.nio.channels.Selector;

class CatsClouderAsyncSocket {
	AcceptThread accept = null;
	ReadWriteThread rd = null;
	public CatsClouderAsyncSocket(MessageListener listener, int port) throws Exception {
		if(CatsClouderLogger.ENABLED)
			CatsClouderLogger.logConsole("OPENING ASYNC SOCKET FOR LISTENING");
		Selector readSelector = Selector.open();
		Selector acceptSelector = Selector.open();
		ConnectionList connList = new ConnectionList(readSelector);
		Queue queue = new Queue(100);
		RequestProcessor processor = new RequestProcessor(listener, queue);
		accept = new AcceptThread(acceptSelector, connList, port);
		rd = new ReadWriteThread(readSelector, connList, queue);		
		accept.start();
		rd.start();
		processor.start();
	}
	
	/**
	 * This is how callers learn the port that was chosen when a negative port asked for a free
	 * one.
	 */
	public int getLocalPort() {
		return accept.getSocket().getLocalPort();
	}
	
	public InetAddress getInetAddress() {
		return accept.getSocket().getInetAddress();
	}
}
