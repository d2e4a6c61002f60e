/*
 * Runs a daemon thread that reads messages from a connected socket and hands each one to a
 * listener. The constructor sets up the socket (no-delay, a read timeout, and linger with zero)
 * and wraps its input in a buffered data stream. start must then be called to launch the thread
 * that runs the read loop. The loop keeps reading after timeouts and skips messages the listener
 * fails on. It stops on a closed socket, any other IOException or an unexpected Throwable, and the
 * socket is then closed, while close shuts the socket and interrupts the thread.
 */
package com.valmeren.transport.catsclouder;

import com.valmeren.exception.BusException;
import com.valmeren.transport.Message;
import com.valmeren.transport.MessageListener;
import com.valmeren.util.logger.CordysLogger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * This class reads messages from the inbound queue.
 */

class CatsQueueReader implements Runnable {
	/**
	 * Shared counter, read and bumped when each instance is created, so successive readers get
	 * increasing numbers in their thread names, e.g. CatsClouderReader-0, then
	 * CatsClouderReader-1.
	 */
	private static int threadInstance = 0;
	private Socket readingSocket;
	private MessageListener listener;
	private DataInputStream is;
	private OutputStream os;
	private Thread thread;
	private String name = "CatsClouderReader-" + threadInstance++;
	static CordysLogger clusterManagerLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.CatsClouder");
	
	/**
	 * Milliseconds passed to setSoTimeout, so a blocked read wakes after 100 seconds with an
	 * InterruptedIOException that run treats as a retry.
	 */
	public static final int SOCKET_TIMEOUT = 100000;
	static final int BUFFER_SIZE = 100000;
	
	CatsQueueReader(Socket readingSocket, MessageListener listener) throws BusException {
		this.readingSocket = readingSocket;
		try {
			readingSocket.setTcpNoDelay(true);
		} catch(SocketException se) {
			if(clusterManagerLogger.isErrorEnabled()) {
				clusterManagerLogger.error("Could not set tcp-no-delay ", se);
			}
		}
		this.listener = listener;
		try {
			this.is = new DataInputStream(new BufferedInputStream(readingSocket.getInputStream(), BUFFER_SIZE));
			readingSocket.setSoTimeout(SOCKET_TIMEOUT);
		} catch (IOException ioe) {
			// Failing to get the stream or set the timeout aborts construction, whereas no-delay
			// and linger failures are only logged.
			throw new BusException("Could not open stream on current serving socket " + ioe);
		}
		try {			
			// Linger on with a zero timeout makes close reset the connection at once instead of
			// waiting to flush unsent data.
			readingSocket.setSoLinger(true, 0);
		} catch (SocketException se) {
			if (clusterManagerLogger.isWarningEnabled()) {
				clusterManagerLogger.warn("Could enable socket linger ", se);
			}
		}
	}

	public void start() {
		thread = new Thread(this, name);
		// Daemon, so an idle reader never keeps the JVM alive on its own.
		thread.setDaemon(true);
		thread.start();
	}

	public void run() {
		if (clusterManagerLogger.isDebugEnabled()) {
			clusterManagerLogger.debug("CatsClouder - Using JDK 1.3.X ???? -  so we are doing Sync reads ");
		}
		try {
			while (true) {
				Message message = null;
				try {
					message = CatsQueueProtocol.syncRead(is);
					if (listener != null) {
						try {
							listener.onReceive(message);
						} catch (Exception nhe) {
							if(clusterManagerLogger.isWarningEnabled()) {
								clusterManagerLogger.warn("Listener did not handle message. Ignoring it. Exception ", nhe);
							}
						}
					}
				}catch(SocketClosedException ignorableException) {
					//socket is closed  .. no worries closing the reader as well.
					return;
				}catch (InterruptedIOException iioe) {
					// Caught ahead of its superclass IOException, so a read timeout loops back to
					// read again instead of ending the reader.
					if(clusterManagerLogger.isDebugEnabled()) {
						clusterManagerLogger.debug("read timed out, waiting again ", iioe);
					}
				} catch (IOException ioe) {
					if(clusterManagerLogger.isWarningEnabled()) {
						clusterManagerLogger.warn("exception ", ioe);
					}
					return;
				}
			}
		} catch (ThreadDeath td) {
			// Rethrown so a stopped thread really stops rather than being logged as a warning; the
			// finally block still closes the socket.
			throw td;
		} catch (Throwable t) {
			if(clusterManagerLogger.isWarningEnabled()) {
				clusterManagerLogger.warn("exception", t);
			}
		} finally {
			// Reached on every way out of the loop, so the socket is closed whether reading ended
			// normally or by error.
			closeReader();
		}
	}
	
	void close() {
		closeReader();
		thread.interrupt();
	}
	
	private void closeReader() {
		if (clusterManagerLogger.isInfoEnabled()) {
			clusterManagerLogger.info("Cluster Manager -Closing queue reader");
		}
		try {
			if (readingSocket != null) {
				readingSocket.close();
				// Nulling the field turns a later closeReader call, such as close after run has
				// exited, into a no-op.
				readingSocket = null;
			}
		} catch (IOException ioe) {
			if (clusterManagerLogger.isWarningEnabled()) {
				clusterManagerLogger.warn("Failed to close serving socket", ioe);
			}
		}
	}
	

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return readingSocket.toString();
	}
}
