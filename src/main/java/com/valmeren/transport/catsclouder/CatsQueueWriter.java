/*
 * Writes framed messages for one queue over the socket of a connection that
 * ClusterManagerConnectionManager picks for the URI's host. If no connection is available, the
 * constructor sends a ping, waits four seconds and asks once more before failing. send checks the
 * socket and the manager's record before writing through CatsQueueProtocol. close shuts the socket
 * and removes the connection from the manager.
 */
package com.valmeren.transport.catsclouder;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.transport.Message;
import com.valmeren.transport.URI;
import com.valmeren.util.logger.CordysLogger;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * Transport provider to the CATS Clouder. 
 * This class is used to write messages to the CATS cluster.
 */

class CatsQueueWriter {
	static int num = 0;
	private static int threadInstance = 0;
	private static final int BUFFER_SIZE = 10000;
	private Socket writerSocket;
	private DataOutputStream outputStream;
	private InputStream inputStream;
	private long lastWritten;
	private String name;
	private String queueName;
	private URI uri;
	private ClusterManagerConnectionManager manager = null;
	private ClusterManagerConnection currentConnection = null;
	
	static CordysLogger clusterManagerLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.CatsClouder");

	CatsQueueWriter(URI uri) throws IOException {
		this.uri = uri;
		// Names come from a static counter: CatsQueueWriter-0, CatsQueueWriter-1, and so on.
		this.name = "CatsQueueWriter-" + threadInstance++;
		this.queueName = uri.getPath();
		this.manager = ClusterManagerConnectionManager.getInstance(uri.getHost());
		this.currentConnection = this.manager.getClusterManagerConnection();
		if(this.currentConnection == null) {
			// The ping and wait give cluster managers time to answer before the single retry. An
			// interrupt only cuts the wait short.
			ClusterManagerPinger.sendPingPacket();
			try {
				CatsClouderLogger.logConsole("SLEEPING FOR SOMETIME");
				Thread.currentThread().sleep(4000);
			}catch(InterruptedException ioe) {
				CatsClouderLogger.logConsole(ioe);
			}
			this.currentConnection = this.manager.getClusterManagerConnection();
			if(this.currentConnection == null) {
				CatsClouderLogger.logConsole(" WE NEED TO RETURN AN ERROR SOAP DOC TELLING THAT NO CLUSTER MANAGERS ARE AVAILABLE");
				throw new IOException("No cluster managers are available for " + uri);
			}
		}
		this.writerSocket = this.currentConnection.getSocket();
		try {
			writerSocket.setTcpNoDelay(true);
		} catch(SocketException se) {
			if(clusterManagerLogger.isWarningEnabled()) {
				clusterManagerLogger.warn("Could not set tcp-no-delay: " , se );
			}
		}
		try {
			// Linger on with a zero timeout makes close reset the connection at once, discarding
			// any unsent data.
			writerSocket.setSoLinger(true, 0);
		} catch (SocketException se) {
			if (clusterManagerLogger.isWarningEnabled()) {
				clusterManagerLogger.warn("Could not enable socket linger ", se);
			}
		}
		// Frames are buffered up to 10000 bytes, and CatsQueueProtocol.write flushes after each
		// one.
		this.outputStream = new DataOutputStream(new BufferedOutputStream(writerSocket.getOutputStream(), BUFFER_SIZE));
		this.inputStream = writerSocket.getInputStream();
	}

	/**
	 * Returns the whole URI, while the path sent on the wire is held in queueName.
	 */
	public URI getQueueName() {
		return this.uri;
	}

	public ClusterManagerConnection getConnection() {
		return this.currentConnection;
	}

	/**
	 * Nothing is read from this socket, so any readable byte, or a failure to check, is taken to
	 * mean the connection should be dropped.
	 */
	boolean shouldBeClosed() {
		try {
			int available = this.inputStream.available();
			if (available <= 0) {
				return false;
			}
			return true;
		} catch (IOException ioe) {
			return true;
		}
	}

	void send(Message message) throws Exception {
		if (shouldBeClosed()) {
			throw new IOException();
		}
		if (manager.exists(currentConnection) == false) {
			throw new IOException();
		}
		CatsQueueProtocol.write(this.outputStream, this.queueName, message);
		this.lastWritten = System.currentTimeMillis();
	}

	void close() {
		try {
			CatsClouderLogger.logConsole("CLOSING THE CATS Q WRITER");
			if (this.writerSocket != null) {
				this.writerSocket.close();
			}
			this.manager.removeClusterManagerConnection(currentConnection);
		} catch (IOException ioe) {
		}
	}
}
