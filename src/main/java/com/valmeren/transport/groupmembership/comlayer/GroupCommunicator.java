package com.valmeren.transport.groupmembership.comlayer;

import com.valmeren.transport.groupmembership.ConfigurationException;
import com.valmeren.transport.groupmembership.GroupMembershipException;
import com.valmeren.transport.groupmembership.IWriteAppState;
import com.valmeren.transport.groupmembership.NOMSerializable;
import com.valmeren.transport.groupmembership.membership.IHandleIncomingGroupMessages;
import com.valmeren.transport.groupmembership.messages.IMessage;
import com.valmeren.transport.groupmembership.token.IToken;
import com.valmeren.transport.groupmembership.util.ManualResetEvent;
import com.valmeren.transport.groupmembership.util.RMPLogger;
import com.valmeren.util.Queue;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.util.threadpool.Dispatcher;
import com.valmeren.util.threadpool.Work;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.MessageFormat;

// Group communication layer: messages are broadcast via multicast, tokens are sent
// via unicast UDP and application state is requested over TCP.
public class GroupCommunicator implements IGroupCommunicator, Runnable {
	// Message Splitting handler
	private final SplitMessageHandler m_splitMsgHandler = new SplitMessageHandler();

	// A thread pool with 10 work threads for Group state serialization work
	private static Dispatcher s_threadPool = new Dispatcher("ThreadPool_GroupCommunicator", 1, 10, 100, 30000);

	private static final String TRACE_PREFIX = "Com";

	// The maximum number of messages to be dispatched in one bundle
	private static final int MAX_DISPATCH_NUMBER = 100;

	// The interface for incoming messages and state requests
	private IHandleIncomingGroupMessages m_memberObject;

	// Used for (multicast) messages sending and receiving
	private CommsAddressing m_addressGroup;
	// Used for (udp) tokens sending and receiving
	private CommsAddressing m_addressToken;

	// Synchronisation primitive, for all incoming messages
	private Queue m_msgQueue = new Queue(0);
	// Thread that deserializes the received datagrams and puts the messages into the message queue.
	private DatagramPacketReceiver m_dgpReceiver;
	// Synchronisation primitive, for all incoming datagrams.
	private Queue m_datagramQueue = new Queue(0);

	// TokenSender used to send the token directly to another machines
	private DatagramSocket m_tokenSender;
	// Token receiver object, listening at local endpoint
	private TokenReceiver m_tokenReceiver;

	// MulticastClient used to send broadcast messages to all other hosts
	private MulticastClient m_messageSender;
	// MessageReceiver object, listending at local endpoint
	private MessageReceiver m_messageReceiver;

	// TCP listener for state requests
	private StateServer m_stateListener;

	// Indicates that communication is engaged and able to receive messages
	private ManualResetEvent m_groupComStarted = new ManualResetEvent();

	// If set to TRUE, outgoing broadcasts (and tokens addressed to this member) are not sent
	// but are put back into the local message queue for the Dispatching Loop.
	private boolean m_paused = false;

	// Number of tokens forwarded, collected as statistics.
	private long m_tokensCount = 0;

	// Thread that is dispatching the incoming messages to the upper layer objects
	private Thread m_thDispatchLoop;

	// Indicates if this communicator was started
	private boolean m_isStarted = false;

	// This communicator was closed/stopped.
	private boolean m_isStopped = false;

	// Creates an instance without creating any sockets or threads.
	protected GroupCommunicator() {
	}

	/**
	 * @param memberObject
	 *            an object which implements the IHandleIncomingGroupMessages interface
	 * @param xmlConfig
	 *            The configuration XML containing the groupmembership element
	 * @param startPort
	 *            the port to use for the token addressing, 0 to keep the configured ports
	 * 
	 * @throws ConfigurationException
	 */
	public GroupCommunicator(IHandleIncomingGroupMessages memberObject, int xmlConfig, int startPort) throws ConfigurationException {
		// All sockets are opened and bound here, so ports are taken when the object is built. The
		// threads only run once start() is called.
		m_memberObject = memberObject;

		// Retrieve the network settings

		int groupConfig = Find.firstMatch(xmlConfig, "?<groupmembership><groupconfiguration>");
		int participantsConfig = Find.firstMatch(xmlConfig, "?<groupmembership><groupparticipants>");

		// Get the local machine name
		String machineName = "localhost";
		String nameWithoutDomainSuffix = "localhost";
		try {
			InetAddress addr = InetAddress.getLocalHost();
			machineName = addr.getHostName();

			// firstDot > 0 keeps the whole name when it has no dot or starts with one. For
			// alpha.beta.gamma the short name is alpha. If the local host cannot be resolved, both
			// names stay localhost.
			int firstDot = machineName.indexOf('.');
			// Strip the domain suffix from the host name.
			nameWithoutDomainSuffix = firstDot > 0 ? machineName.substring(0, firstDot) : machineName;
		} catch (UnknownHostException ex) {
			// Silently discard this exception, use the default setting.
		}

		// Try to retrieve the configuration path that matches the local machine
		int participantNode = 0;
		int defaultParticipantNode = 0;

		participantNode = Node.getFirstChild(participantsConfig);

		// The first machine element whose name matches the full or short host name, ignoring case,
		// is chosen and the scan stops. Defaults are only used when no name matches.
		while (participantNode != 0) {
			if (Node.getName(participantNode).equals("machine")) {
				String name = Node.getAttribute(participantNode, "name");
				if (name != null && (name.equalsIgnoreCase(machineName) || name.equalsIgnoreCase(nameWithoutDomainSuffix))) {
					break;
				}
				String isDefault = Node.getAttribute(participantNode, "default");
				if (isDefault != null && isDefault.equals("true")) {
					// A later default entry overwrites an earlier one, so the last machine marked
					// default="true" wins.
					defaultParticipantNode = participantNode;
				}
			}
			participantNode = Node.getNextSibling(participantNode);
		}

		// With neither a name match nor a default, participantNode stays 0.
		if (participantNode == 0) {
			participantNode = defaultParticipantNode;
		}

		int[] networkAddresses = Find.match(participantNode, "?<networkaddress>");

		int multicastConfig = Find.firstMatch(groupConfig, "?<groupconfiguration><multicastaddress>");
		// Check whether a group ID is configured, if not throw exception.
		if (multicastConfig == 0) {
			throw new ConfigurationException("Failed to retrieve group multicast address in XML file");
		}

		// Check whether the network card is unique
		if (networkAddresses.length > 1) {
			throw new ConfigurationException("Incorrect number of configured networkaddresses. One network address should be specified, but got: " + networkAddresses.length);
		}

		m_addressGroup = new CommsAddressing(multicastConfig, true);
		// Zero network addresses are accepted, in which case CommsAddressing receives 0 instead of
		// a node.
		m_addressToken = new CommsAddressing(networkAddresses.length == 1 ? networkAddresses[0] : 0, false);
		
		// This must run before the token endpoint and the state server port are read below, since
		// the receivers and the state server take them from m_addressToken.
		if (startPort != 0) {
			m_addressToken.setPorts(startPort);
		}

		// The multicast side uses the address of the token endpoint as its local address.
		RealMulticastOption localmo = new RealMulticastOption(m_addressGroup.getEndPoint(), m_addressToken.getEndPoint().getAddress(), m_addressGroup.getTimeToLive());

		m_messageSender = new MulticastClient(new InetSocketAddress(localmo.getLocalAddress().getAddress(), localmo.getLocalAddress().getPort()));
		m_messageSender.joinMulticastGroup(localmo);

		try {
			m_tokenSender = new DatagramSocket();
		} catch (SocketException ex) {
			throw new ConfigurationException("Failed to create the Token sender.", ex);
		}

		// 30000 is the recovery sleep in milliseconds. Any value other than 0 or Long.MAX_VALUE
		// makes these loops restart after a failure.
		m_tokenReceiver = new TokenReceiver(this, m_addressToken.getEndPoint(), 30000);
		m_messageReceiver = new MessageReceiver(this, localmo, 30000);
		m_dgpReceiver = new DatagramPacketReceiver(this);

		InetSocketAddress stateEndpoint = new InetSocketAddress(m_addressToken.getEndPoint().getAddress(), m_addressToken.getStateServerPort());

		m_stateListener = new StateServer(this, stateEndpoint, 30000);

		// Created here but started only by start(). As a daemon thread it does not keep the JVM
		// alive.
		m_thDispatchLoop = new Thread(this);
		m_thDispatchLoop.setName("GroupCommunicator:Dispatching");
		m_thDispatchLoop.setPriority(Thread.NORM_PRIORITY + 1);
		m_thDispatchLoop.setDaemon(true);
	}

	// Returns the number of tokens forwarded so far.
	public long getTokenRotations() {
		return m_tokensCount;
	}

	// Sends the passed message to the group via multicast.
	public void broadcastMessage(IMessage msg) throws GroupMembershipException {
		if (m_isStopped) {
			throw new GroupMembershipException("GroupCommunicator has been stopped already, unable to send broadcast message.");
		}
		// A zero wait means sending fails at once until start() has set the event, instead of
		// blocking.
		if (!m_groupComStarted.syncOnSet(0)) {
			throw new GroupMembershipException("Messages can not be broadcasted, communication is not started yet.");
		}

		// If the communication was paused, all broadcasted messages should be delivered back to upper level.
		if (m_paused) {
			// The message reaches m_msgQueue from a pool thread. The upper layer therefore gets
			// its own broadcast back through run() on the dispatch thread, never within this call.
			s_threadPool.addWork(new SmuggleInternalMessageWork(m_msgQueue, msg));
			writeTrace(RMPLogger.getMessageTraceLogger(), "MSG: Smuggled {0} back since group comms are PAUSED.", new Object[] { msg.getClass().getName() }, null, Severity.INFO);
			return;
		}

		byte[] msgBytes = new SerializationImpl().serialize(msg);
		try {
			// A normal message must not start with the split message marker
			if (msgBytes[0] == SplitMessage.SPLIT_MSG_BYTE)
			{
				// The receiver tells fragments from whole messages only by the first byte. A whole
				// message starting with the marker would be handed to combineMessage() on arrival.
				throw new GroupMembershipException("Incorrect data in normal SPLIT_MSG!");
			}

			// Split the message if it does not fit into one UDP packet.
			if (msgBytes.length >= MulticastClient.s_MAX_UDP_PACKET_SIZE) {
				// A message of exactly s_MAX_UDP_PACKET_SIZE bytes is split here, while
				// forwardToken() splits only when strictly larger. The token receive buffer holds
				// s_MAX_UDP_PACKET_SIZE bytes, so a token of that exact size still arrives whole.
				SplitMessage[] splitMsgs = m_splitMsgHandler.splitMessage(msgBytes);
				for (int i = 0; i < splitMsgs.length; i++) {
					byte[] splitMsgBytes = splitMsgs[i].serialize();
					writeTrace(RMPLogger.getMessageTraceLogger(), "Split message serialized size = {0} bytes", new Object[] { new Integer(splitMsgBytes.length) }, null, Severity.DEBUG);
					m_messageSender.send(splitMsgBytes, splitMsgBytes.length);
				}
				writeTrace(RMPLogger.getMessageTraceLogger(), "MSG: Sent {0}({1} bytes) split in {2} parts", 
						new Object[] { msg.getClass().getName(), new Integer(msgBytes.length), new Integer(splitMsgs.length) }, 
						null, Severity.DEBUG);
			} else {
				m_messageSender.send(msgBytes, msgBytes.length);

				writeTrace(RMPLogger.getMessageTraceLogger(), "MSG: Sent {0} ({1} bytes) at once", new Object[] { msg.getClass().getName(), new Integer(msgBytes.length) }, null, Severity.DEBUG);
			}
		} catch (GroupMembershipException ex) {
			writeTrace(RMPLogger.getMessageTraceLogger(),"Exception in GroupCommunicator.BroadcastMessage()", null, ex, Severity.ERROR);
			throw ex;
		}
	}

	// Opens a connection to the state server at the specified endpoint and returns the stream carrying the serialized state.
	public InputStream getSerializedState(InetSocketAddress endPoint) throws GroupMembershipException {
		try {
			// The socket is not closed here. Closing the returned stream closes the socket, so the
			// caller owns it.
			Socket client = new Socket(endPoint.getAddress(), endPoint.getPort());
			// A read that blocks for more than 10 seconds throws a SocketTimeoutException.
			client.setSoTimeout(10000);
			return client.getInputStream();
		} 
		catch (IOException e) {
			throw new GroupMembershipException("Failed to retrieve input stream from endPoint " + endPoint, e);
		}
	}

	// Sends a token to its destination via unicast UDP.
	public void forwardToken(IToken t) throws GroupMembershipException {
		if (m_isStopped) {
			throw new GroupMembershipException("GroupCommunicator - already stopped");
		}
		if (!m_groupComStarted.syncOnSet(0)) {
			throw new GroupMembershipException("Token cannot be forwarded, communication is not started yet.");
		}

		if (m_paused) {
			// While paused, only a token addressed to this member itself is looped back. Any other
			// token is dropped without being sent.
			if (t.getDestination().equals(t.getSenderInfo())) {
				s_threadPool.addWork(new SmuggleInternalMessageWork(m_msgQueue, t));
			}
			writeTrace(RMPLogger.getCommunicationTraceLogger(), "TOKEN: Smuggled back locally since group comms are PAUSED.", null, null, Severity.INFO);
			return;
		}

		byte[] tokenBytes = new SerializationImpl().serialize(t);
		DatagramPacket dgp;
		try {
			// Split the token if it does not fit into one UDP packet
			if (tokenBytes.length > MulticastClient.s_MAX_UDP_PACKET_SIZE) {
				SplitMessage[] splitTokens = m_splitMsgHandler.splitMessage(tokenBytes);
				for (int i = 0; i < splitTokens.length; i++) {
					byte[] splitTokenBytes = splitTokens[i].serialize();
					writeTrace(RMPLogger.getMessageTraceLogger(), "Split token serialized size = {0} bytes", new Object[] { new Integer(splitTokenBytes.length) }, null, Severity.DEBUG);
					dgp = new DatagramPacket(splitTokenBytes, splitTokenBytes.length, t.getDestination().m_tokenAddress);

					m_tokenSender.send(dgp);
				}
				writeTrace(RMPLogger.getMessageTraceLogger(), "TOKEN: Sent to {0} on {1} ({2}  bytes) in {3} parts", new Object[] { t.getDestination().m_memberID, t.getDestination().m_tokenAddress,
						new Integer(tokenBytes.length), new Integer(splitTokens.length) }, null, Severity.DEBUG);
			} else {
				dgp = new DatagramPacket(tokenBytes, tokenBytes.length, t.getDestination().m_tokenAddress);
				m_tokenSender.send(dgp);
				writeTrace(RMPLogger.getMessageTraceLogger(), "TOKEN: Sent {0} ({1} bytes) at once", new Object[] { t.getClass().getName(), new Integer(tokenBytes.length) }, null, Severity.DEBUG);
			}
			// Incremented only after every datagram went out without an IOException. Looped-back,
			// dropped and failed tokens are not counted in getTokenRotations().
			m_tokensCount += 1;

			writeTrace(RMPLogger.getCommunicationTraceLogger(), "TOKEN: Sent to {0} on {1} ({2} bytes)", new Object[] { t.getDestination().m_memberID, t.getDestination().m_tokenAddress,
					new Integer(tokenBytes.length) }, null, Severity.DEBUG);
		} catch (IOException ex) {
			writeTrace(RMPLogger.getCommunicationTraceLogger(),"Exception in GroupCommunicator.ForwardToken()", null, ex, Severity.ERROR);
			throw new GroupMembershipException("Failed to forward token: " + ex.getLocalizedMessage(), ex);
		}
	}

	public void run() {
		writeTrace(RMPLogger.getCommunicationTraceLogger(), "GroupCommunicator: Dispatching Loop started", null, null, Severity.DEBUG);
		while (!Thread.currentThread().isInterrupted()) {
			try {
				// Messages are dispatched one at a time.
				IMessage[] msgBuffer = new IMessage[1];
				// Blocks until an object is queued. Only IMessage instances are accepted; anything
				// else is reported and the loop moves on to the next entry.
				Object queuedObject = m_msgQueue.get();
				if (queuedObject instanceof IMessage) {
					msgBuffer[0] = (IMessage) queuedObject;
				} else {
					throw new GroupMembershipException("Unsupported data in message queue");
				}
				if (!Thread.currentThread().isInterrupted()) {
					writeTrace(RMPLogger.getMessageTraceLogger(), "GroupCommunicator: dispatching {0} messages", new Object[] { new Integer(msgBuffer.length) }, null, Severity.DEBUG);
					m_memberObject.onMessagesReceived(msgBuffer);
				}
			} catch (Exception ex) {
				// Once stop() has interrupted the thread, exceptions are treated as part of
				// shutdown and not reported. The while test then ends the loop.
				if (!Thread.currentThread().isInterrupted()) {
					onExecutionException(new GroupMembershipException("Exception in DispatchingLoop(while...):" + ex, ex));
				}
			}
		}
	}

	public boolean isPaused() {
		return m_paused;
	}

	/**
	 * Pausing affects both directions. Broadcasts and self-addressed tokens are looped back
	 * locally, while MessageReceiver drops incoming datagrams and DatagramPacketReceiver drops
	 * decoded ones.
	 */
	public void setPaused(boolean value) {
		m_paused = value;
	}

	/**
	 * Receivers and the state server start first and must be running before m_groupComStarted is
	 * set, since that event is what lets broadcastMessage() and forwardToken() send. A repeated
	 * call after success returns at once; after stop() it throws.
	 */
	public void start() throws GroupMembershipException {
		if (m_isStopped) {
			throw new GroupMembershipException("GroupCommunicator - object was already closed, use setPaused() to pause the communication temporaly");
		}

		if (m_isStarted) {
			return;
		}

		try {
			m_tokenReceiver.start();
			m_messageReceiver.start();
			m_stateListener.start();
		} catch (ConfigurationException ex) {
			// Each stop() returns immediately for a loop that is not alive, so this also covers
			// loops that never started.
			m_tokenReceiver.stop();
			m_messageReceiver.stop();
			m_stateListener.stop();
			throw new GroupMembershipException("Failed to start GroupCommunicator", ex);
		}

		// Started after the receivers; datagrams they queue in the meantime wait in
		// m_datagramQueue.
		m_dgpReceiver.start();

		m_thDispatchLoop.start();

		m_groupComStarted.set();
		m_isStarted = true;
		return;
	}

	// Called by higher-level wrapper, should disconnect and not send any messages
	public void stop() {
		// Forbid further calls.
		if (m_isStopped) {
			return;
		}
		// Set before the m_isStarted check, so even a communicator that was never started refuses
		// start() afterwards.
		m_isStopped = true;

		if (!m_isStarted) {
			return;
		}

		m_tokenReceiver.stop();
		m_messageReceiver.stop();

		m_tokenSender.close();
		m_messageSender.close();

		m_stateListener.stop();
		m_dgpReceiver.stop();

		// Interrupt the dispatching loop to make it exit
		writeTrace(RMPLogger.getCommunicationTraceLogger(), "Stopping GroupCommunicator Dispatch thread", null, null, Severity.INFO);
		if (m_thDispatchLoop.isAlive())
			try {
				m_thDispatchLoop.interrupt();
				// The dispatch thread gets at most 100 ms to finish. Being a daemon thread, it
				// cannot keep the JVM alive if it is still running.
				m_thDispatchLoop.join(100);
			} catch (InterruptedException ex) {
			}

		writeTrace(RMPLogger.getCommunicationTraceLogger(), "GroupCommunicator Dispatch thread stopped", null, null, Severity.INFO);
	}

	// Called by Token- or MessageReceiving or DispatchingLoops() whenever an exception occurs
	// For now just delegate it to the client's code
	public void onExecutionException(GroupMembershipException ex) {
		m_memberObject.onExecutionException(ex);
	}

	/**
	 * Releases sockets and threads if the object is collected without stop(). Calling stop() again
	 * after an earlier stop() does nothing.
	 */
	protected void finalize() {
		stop();
	}

	/**
	 * Returns the address actually bound, which carries the real port when port 0 was configured.
	 * After stop() it falls back to the configured endpoint.
	 */
	public InetSocketAddress getLocalEndpoint() {
		return m_tokenReceiver.getLocalEndpoint();
	}

	public InetSocketAddress getLocalStateServerEndpoint() {
		return m_stateListener.getLocalEndpoint();
	}

	/**
	 * Formatting happens only when the severity is enabled. The text always goes through
	 * MessageFormat, so apostrophes and braces in format, including concatenated names, are read
	 * as pattern syntax. The exception is logged as a second entry.
	 */
	static void writeTrace(CordysLogger logger, String format, Object[] args, Exception ex, Severity severity) {
		if (logger != null && logger.isEnabled(severity)) {
			logger.log(severity, MessageFormat.format(format, args));
			if (ex != null) {
				logger.log(severity, null, ex);
			}
		}
	}

	// Execution of this work puts an object into a queue, thus creating one more object
	// for the Dispatching Loop(Run()). Something like a smuggling.
	private class SmuggleInternalMessageWork implements Work {
		Object m_state;
		Queue m_msgQueue;

		public SmuggleInternalMessageWork(Queue msgQueue, Object state) {
			m_state = state;
			m_msgQueue = msgQueue;
		}

		/**
		 * Runs on a pool thread, so the caller of broadcastMessage() or forwardToken() does not
		 * perform the put itself.
		 */
		public void execute() {
			m_msgQueue.put(m_state);
		}
	}

	/**
	 * Receives token datagrams on the unicast endpoint and queues them undecoded in
	 * m_datagramQueue. The socket is bound in the constructor, and run() creates one only when
	 * none is held.
	 */
	private class TokenReceiver implements Runnable {
		// The configured time to sleep between recovery attempts
		// 0 or Long.MAX_VALUE - no attempts of recovery should be done
		private final long m_recoverTimeMs;

		// This TokenReceiver has to be recovered after an exception.
		// The receiver is non-recoverable when 0 or Long.MAX_VALUE is set as a parameter to recovery attempts.
		private final boolean m_recoverable;
		private final GroupCommunicator m_parent;
		private final InetSocketAddress m_localEndpoint;

		private Thread m_theLoop;

		private Exception m_startException = null;

		private DatagramSocket m_udpTokenReceiver = null;

		private ManualResetEvent m_trStarted = new ManualResetEvent();

		public TokenReceiver(GroupCommunicator parent, InetSocketAddress localEndpoint, long recoverTime) throws ConfigurationException {
			m_recoverTimeMs = recoverTime;

			// If recoverTime == 0 or Long.MAX_VALUE => no recovery is done.
			if (m_recoverTimeMs == Long.MAX_VALUE || m_recoverTimeMs == 0) {
				m_recoverable = false;
			} else {
				m_recoverable = true;
			}

			m_parent = parent;
			m_localEndpoint = localEndpoint;

			try {
				m_udpTokenReceiver = new DatagramSocket(m_localEndpoint);
			} catch (SocketException ex) {
				writeTrace(RMPLogger.getCommunicationTraceLogger(), "TokenReceiver: Exception occurred during creation of DatagramSocket", null, ex, Severity.ERROR);
				m_udpTokenReceiver = null;
				throw new ConfigurationException("TokenReceiver: failed to create socket on address " + m_localEndpoint, ex);
			}
			m_theLoop = new Thread(this);
			m_theLoop.setPriority(1 + Thread.NORM_PRIORITY);
			m_theLoop.setName("GroupCommunicator:TokenReceiving(" + localEndpoint + ")");
			m_theLoop.setDaemon(true);
		}

		public void start() throws ConfigurationException {
			m_theLoop.start();
			// Waits up to 30 seconds for run() to set m_trStarted. That happens either when the
			// socket is ready or in the finally block after a failure, and m_startException tells
			// the two apart.
			if (!m_trStarted.syncOnSet(30000)) {
				throw new ConfigurationException("Unknown problem while starting " + m_theLoop.getName() + " loop, not started on time");
			}
			if (m_startException != null) {
				m_theLoop.interrupt();
				throw new ConfigurationException("Exception while starting " + m_theLoop.getName() + " loop: " + m_startException.getLocalizedMessage(), m_startException);
			}
		}

		public void stop() {
			writeTrace(RMPLogger.getCommunicationTraceLogger(), "Stopping GroupCommunicator " + m_theLoop.getName(), null, null, Severity.INFO);

			if (!m_theLoop.isAlive()) {
				return;
			}
			// Interrupt before closing the socket. receive() does not react to the interrupt, but
			// closing the socket makes it throw a SocketException. The catch in run() drops that
			// exception only because the flag is already set, so reversing the order would report
			// a normal shutdown as a failure.
			m_theLoop.interrupt();

			try {
				if (m_udpTokenReceiver != null) {
					m_udpTokenReceiver.close();
					m_udpTokenReceiver = null;
				}

				m_theLoop.join(500);
			} catch (InterruptedException ex) {
			}

			writeTrace(RMPLogger.getCommunicationTraceLogger(), "GroupCommunicator " + m_theLoop.getName() + " stopped", null, null, Severity.INFO);
		}

		private InetSocketAddress getLocalEndpoint() {
			if (m_udpTokenReceiver != null) {
				return (InetSocketAddress) m_udpTokenReceiver.getLocalSocketAddress();
			}
			return (m_localEndpoint);
		}

		public void run() {
			do {
				try {
					writeTrace(RMPLogger.getCommunicationTraceLogger(), "TOKEN: Waiting for tokens - " + Thread.currentThread().getName(), null, null, Severity.DEBUG);
					writeTrace(RMPLogger.getCommunicationTraceLogger(), "TOKEN: endpoint listening on: " + m_localEndpoint, null, null, Severity.DEBUG);

					// Recreate the socket when recovering
					if (m_udpTokenReceiver == null) {
						try {
							m_udpTokenReceiver = new DatagramSocket(m_localEndpoint);
						} catch (SocketException ex) {
							writeTrace(RMPLogger.getCommunicationTraceLogger(), "TOKEN: Exception occurred during creation of DatagramSocket", null, ex, Severity.INFO);
							m_startException = ex;
							throw ex;
						}
					}
					// Signalled before the first receive, so start() returns while the loop is
					// already listening.
					m_trStarted.set();

					// This thread is blocked, until an datagram is received.
					while (!Thread.currentThread().isInterrupted()) {
						// A fresh buffer is needed for every datagram. The packet is queued and
						// decoded later on the DatagramPacketReceiver thread, so reusing one
						// buffer would overwrite data still waiting in the queue. A datagram
						// longer than s_MAX_UDP_PACKET_SIZE is truncated to the buffer length.
						byte[] data = new byte[MulticastClient.s_MAX_UDP_PACKET_SIZE];
						DatagramPacket dgp = new DatagramPacket(data, data.length);
						
						m_udpTokenReceiver.receive(dgp);
						m_datagramQueue.put(dgp);
					}
				} catch (SocketException e) {
					// If the loop was interrupted, the closing of the socket would cause this exception,
					// which can be safely discarded
					if (!Thread.currentThread().isInterrupted()) {
						m_parent.onExecutionException(new GroupMembershipException("TOKEN: SocketException in TokenReceivingLoop(): " + e, e));
					}
				} catch (IOException e) {
					// Other I/O errors are reported even during shutdown, then the recovery below
					// applies.
					m_parent.onExecutionException(new GroupMembershipException("TOKEN: SocketException in TokenReceivingLoop(): " + e, e));
				} finally {
					// Release the start routine, whether the loop started or failed
					m_trStarted.set();
				}

				// Loop has its execution terminated ONLY if either it is not marked as recoverable or it should not retry the
				// operation recovery (i.e. parent has called .stop());
				if (m_recoverable && !Thread.currentThread().isInterrupted()) {
					try {
						writeTrace(RMPLogger.getCommunicationTraceLogger(), "TOKEN: trying to recover TokenReceivingLoop() after sleeping {0} milliseconds on endpoint {1} (threadname: {2})",
								new Object[] { new Long(m_recoverTimeMs), m_localEndpoint, Thread.currentThread().getName() }, null, Severity.INFO);
						Thread.sleep(m_recoverTimeMs);
					} catch (InterruptedException ex) {
						// Restores the flag cleared by the interrupted sleep so the do-while test
						// ends the loop.
						Thread.currentThread().interrupt();
					}
				}
			} while (m_recoverable && !Thread.currentThread().isInterrupted());

			writeTrace(RMPLogger.getCommunicationTraceLogger(), "TOKEN: Receiving loop {0} Stopped.", new Object[] { Thread.currentThread().getName() }, null, Severity.WARN);
		}
	}

	/**
	 * Receives multicast datagrams and queues them undecoded. The client is created in the
	 * constructor but joins the group only in run(), on every start or restart of the loop.
	 */
	private class MessageReceiver implements Runnable {
		// The configured time to sleep between recovery attempts
		// 0 or Long.MAX_VALUE - no attempts of recovery should be done
		private final long m_recoverTimeMs;
		// This MessageReceiver has to be recovered after an exception.
		// The receiver is non-recoverable when 0 or Long.MAX_VALUE is set as a parameter to recovery attempts.
		private final boolean m_recoverable;
		private final GroupCommunicator m_parent;
		private final RealMulticastOption m_option;

		private MulticastClient m_messageReceiver;
		private Exception m_startException = null;
		private ManualResetEvent m_mrStarted = new ManualResetEvent();

		private Thread m_theLoop;

		public MessageReceiver(GroupCommunicator parent, RealMulticastOption option, long recoverTimeMs) throws ConfigurationException {
			m_recoverTimeMs = recoverTimeMs;

			// If recoverTime == 0 or Long.MAX_VALUE => no recovery is done.
			if (m_recoverTimeMs == Long.MAX_VALUE || m_recoverTimeMs == 0) {
				m_recoverable = false;
			} else {
				m_recoverable = true;
			}

			m_parent = parent;
			m_option = option;
			try {
				// Create a multicast client on the local address described by the {@link
				// RealMulticastOption} argument.
				m_messageReceiver = new MulticastClient(new InetSocketAddress(m_option.getLocalAddress().getAddress(), m_option.getLocalAddress().getPort()));
			} catch (ConfigurationException ex) {
				writeTrace(RMPLogger.getCommunicationTraceLogger(), "Failed to start the MulticastClient on address {0}", new Object[] { m_option.getLocalAddress() }, ex, Severity.ERROR);
				m_messageReceiver = null;
				throw ex;
			}

			m_theLoop = new Thread(this);
			m_theLoop.setPriority(1 + Thread.NORM_PRIORITY);
			m_theLoop.setDaemon(true);
			m_theLoop.setName("GroupCommunicator:MessageReceiving(" + option.getMulticastAddress() + ")");
		}

		public void start() throws ConfigurationException {
			m_theLoop.start();

			if (!m_mrStarted.syncOnSet(30000)) {
				throw new ConfigurationException("Unknown problem while starting " + m_theLoop.getName() + " loop, timeout expired.");
			}

			if (m_startException != null) {
				m_theLoop.interrupt();
				throw new ConfigurationException("Exception while starting " + m_theLoop.getName() + " loop", m_startException);
			}
		}

		public void stop() {
			writeTrace(RMPLogger.getCommunicationTraceLogger(), "Stopping MessageReceiver " + m_theLoop.getName(), null, null, Severity.INFO);

			if (!m_theLoop.isAlive()) {
				return;
			}

			// Interrupt first, because the catch in run() checks the flag. That way a receive
			// failure caused by closing the client is dropped rather than reported.
			m_theLoop.interrupt();

			try {
				if (m_messageReceiver != null) {
					m_messageReceiver.close();
				}
				m_theLoop.join(500);
			} catch (InterruptedException ex) {
			}

			writeTrace(RMPLogger.getCommunicationTraceLogger(), "MessageReceiver " + m_theLoop.getName() + " stopped", null, null, Severity.INFO);
		}

		public void run() {
			do {
				try {
					writeTrace(RMPLogger.getCommunicationTraceLogger(), "MSG: Waiting for messages - init multicastclient " + Thread.currentThread().getName(), null, null, Severity.DEBUG);
					
					if (m_messageReceiver == null) {
						try {
							// Create a multicast client on the local address described by the {@link
							// RealMulticastOption} argument.
							m_messageReceiver = new MulticastClient(new InetSocketAddress(m_option.getLocalAddress().getAddress(), m_option.getLocalAddress().getPort()));
						} catch (ConfigurationException e) {
							m_startException = e;
							writeTrace(RMPLogger.getCommunicationTraceLogger(), "Failed to start the MulticastClient on address {0}", new Object[] { m_option.getLocalAddress() }, e, Severity.ERROR);
							throw e;
						}
					}

					// Join the multicast group with parameters defined in the mo.

					m_messageReceiver.joinMulticastGroup(m_option);
					// Released only after the group was joined, so start() returns once messages
					// can arrive.
					m_mrStarted.set();

					writeTrace(RMPLogger.getCommunicationTraceLogger(), "MSG: Waiting for messages - multicastclient initiated " + Thread.currentThread().getName(), null, null, Severity.DEBUG);

					while (!Thread.currentThread().isInterrupted()) {
						DatagramPacket dgp = null;
						try {
							dgp = m_messageReceiver.receive();

							// Packets received while paused are discarded, not buffered, so
							// nothing sent during the pause is replayed later.
							if (m_parent.m_paused) {
								// While paused, received datagrams are dropped.
								continue;
							}
							m_datagramQueue.put(dgp);
						} catch (GroupMembershipException ex) {
							// if the current thread was not aborted => throw the onExecException, otherwise the GMEx is just dropped
							if (!Thread.currentThread().isInterrupted()) {
								m_parent.onExecutionException(new GroupMembershipException("MSG: Communication Exception was thrown when receiving incoming message: " + ex, ex));
							}
						} catch (RuntimeException ex) {
							m_parent.onExecutionException(new GroupMembershipException("TOKEN: Communication Exception was thrown when receiving Token message:" + ex, ex));
						}
					}
				} catch (ConfigurationException e) {
					m_parent.onExecutionException(new GroupMembershipException("MSG: Exception in MessageConsumingLoop():" + e, e));
				} finally {
					m_mrStarted.set(); // Release the start routine, whether the loop started or failed
				}
				// Loop has its execution terminated ONLY if either it is not marked as recoverable or it should not retry the
				// operation recovery (i.e. parent has called .stop());
				if (m_recoverable && !Thread.currentThread().isInterrupted()) {
					try {
						writeTrace(RMPLogger.getMessageTraceLogger(), "MSG: recovering loop, sleeping {0} milliseconds.", new Object[] { new Long(m_recoverTimeMs) }, null, Severity.INFO);
						Thread.sleep(m_recoverTimeMs);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			} while (m_recoverable && !Thread.currentThread().isInterrupted());

			writeTrace(RMPLogger.getMessageTraceLogger(), "MSG: Receiving loop " + Thread.currentThread().getName() + " stopped.", null, null, Severity.INFO);
		}
	}

	/**
	 * A single thread decodes the datagrams of both receivers, so m_msgQueue gets them in the
	 * order they were queued. m_datagramQueue holds only DatagramPacket objects.
	 */
	private class DatagramPacketReceiver implements Runnable {
		private final GroupCommunicator m_parent;
		private Thread m_theLoop;

		public DatagramPacketReceiver(GroupCommunicator parent) {
			m_parent = parent;
			m_theLoop = new Thread(this);
			m_theLoop.setPriority(1 + Thread.NORM_PRIORITY);
			m_theLoop.setDaemon(true);
			m_theLoop.setName("GroupCommunicator:DatagramPacketReceiving");
		}

		public void start() {
			writeTrace(RMPLogger.getCommunicationTraceLogger(), "Starting DatagramReceiver " + m_theLoop.getName(), null, null, Severity.INFO);
			m_theLoop.start();
		}

		public void stop() {
			writeTrace(RMPLogger.getCommunicationTraceLogger(), "Stopping DatagramReceiver " + m_theLoop.getName(), null, null, Severity.INFO);
			if (!m_theLoop.isAlive()) {
				return;
			}

			// Nothing is closed here; the loop leaves its blocking get() only through the
			// interrupt, and join waits at most 500 ms.
			m_theLoop.interrupt();

			try {
				m_theLoop.join(500);
			} catch (InterruptedException ex) {
			}

			writeTrace(RMPLogger.getCommunicationTraceLogger(), "DatagramReceiver " + m_theLoop.getName() + " stopped", null, null, Severity.INFO);
		}

		public void run() {
			writeTrace(RMPLogger.getCommunicationTraceLogger(), "MSG: Waiting for packets", null, null, Severity.DEBUG);
			// Deserializes the received datagrams outside of the receiving threads.
			while (!Thread.currentThread().isInterrupted()) {
				DatagramPacket dgp = (DatagramPacket) m_datagramQueue.get();

				try {
					if (!Thread.currentThread().isInterrupted()) {
						NOMSerializable msg = null;

						// Tokens and messages may both arrive split, and the first byte is the
						// only thing that tells a fragment apart.
						if (dgp.getData()[0] == SplitMessage.SPLIT_MSG_BYTE)
						{
							msg = m_splitMsgHandler.combineMessage(dgp.getData(), dgp.getLength());
						} else {
							msg = new SerializationImpl().deserialize(dgp.getData(), dgp.getLength());
						}

						IMessage m = null;
						if (msg instanceof IMessage) {
							m = (IMessage) msg;
						}

						// msg is null while a split message is not yet complete.
						// Messages received while paused are dropped.
						if (msg != null) {
							// Checked again here because packets queued before the pause began are
							// still decoded. Tokens are never filtered by TokenReceiver, so they
							// are dropped only here.
							if (m_parent.m_paused) {
								writeTrace(RMPLogger.getCommunicationTraceLogger(), "Received {0} from {1} from {2} but ignored since group comms are PAUSED.",
										new Object[] { msg.getClass().getName(), m == null ? dgp.getSocketAddress().toString() : m.getSenderInfo().m_memberID.toString(), dgp.getSocketAddress() },
										null, Severity.INFO);
								continue;
							}

							writeTrace(RMPLogger.getCommunicationTraceLogger(), "Received {0} from {1} on {2}",
									new Object[] { msg.getClass().getName(), m == null ? dgp.getSocketAddress().toString() : m.getSenderInfo().m_memberID.toString(), dgp.getSocketAddress() },
									null, Severity.DEBUG);
							// We finally have msg to add to the queue!
							m_parent.m_msgQueue.put(msg);
						}
					}
				} catch (GroupMembershipException ex) {
					writeTrace(RMPLogger.getCommunicationTraceLogger(),"TOKEN: Communication Exception was thrown when deserializing Token message.", null, ex, Severity.WARN);
					m_parent.onExecutionException(ex);
				} catch (RuntimeException ex) {
					m_parent.onExecutionException(new GroupMembershipException("TOKEN: Communication Exception was thrown when receiving Token message: " + ex, ex));
				}
			}

			writeTrace(RMPLogger.getMessageTraceLogger(), "MSG: Receiving loop " + Thread.currentThread().getName() + " stopped.", null, null, Severity.WARN);
		}
	}

	/**
	 * Serves the application state over TCP. Each accepted connection is handed to the pool and
	 * written by SerializeAppStateWork, so a slow reader does not hold up accept().
	 */
	private class StateServer implements Runnable {
		// The configured time to sleep between recovery attempts
		// 0 or Long.MAX_VALUE - no attempts of recovery should be done
		private final long m_recoverTimeMs;

		// This StateServer has to be recovered after an exception.
		// The receiver is non-recoverable when 0 or Long.MAX_VALUE is set as a parameter to recovery attempts.
		private final boolean m_recoverable;
		private final GroupCommunicator m_parent;
		private final InetSocketAddress m_localEndpoint;

		// Listens for state requests from all other members of the group
		private ServerSocket m_theTcpListener;

		private Exception m_startException = null;
		private ManualResetEvent m_ssStarted = new ManualResetEvent();

		private Thread m_theLoop;

		public StateServer(GroupCommunicator parent, InetSocketAddress localEndpoint, long recoverTimeMs) throws ConfigurationException {
			m_recoverTimeMs = recoverTimeMs;

			// If recoverTime == 0 or Long.MAX_VALUE => no recovery is done.
			if (m_recoverTimeMs == Long.MAX_VALUE || m_recoverTimeMs == 0) {
				m_recoverable = false;
			} else {
				m_recoverable = true;
			}

			m_parent = parent;

			m_localEndpoint = localEndpoint;

			try {
				// A backlog of 0 lets ServerSocket use its default queue length.
				m_theTcpListener = new ServerSocket(m_localEndpoint.getPort(), 0, m_localEndpoint.getAddress());
			} catch (IOException ex) {
				m_startException = ex;
				writeTrace(RMPLogger.getCommunicationTraceLogger(), "Failed to create ServerSocket for StateServer.", null, ex, Severity.ERROR);
				throw new ConfigurationException("Failed to create StateServer socket on address " + m_localEndpoint, ex);
			}

			m_theLoop = new Thread(this);
			m_theLoop.setName("GroupCommunicator:StateListening(" + localEndpoint + ")");
			m_theLoop.setDaemon(true);
		}

		public void start() throws ConfigurationException {
			m_theLoop.start();
			if (!m_ssStarted.syncOnSet(30000)) {
				throw new ConfigurationException("Unknown problem while starting " + m_theLoop.getName() + " loop, timed out");
			}
			if (m_startException != null) {
				m_theLoop.interrupt();
				throw new ConfigurationException("Exception while starting " + m_theLoop.getName() + " loop", m_startException);
			}
		}

		public void stop() {
			writeTrace(RMPLogger.getCommunicationTraceLogger(), "Stopping StateServer " + m_theLoop.getName(), null, null, Severity.INFO);
			if (!m_theLoop.isAlive()) {
				return;
			}
			// accept() does not react to the interrupt, but closing the listener below makes it
			// throw. run() suppresses that exception only because the flag is set first.
			m_theLoop.interrupt();

			try {
				if (m_theTcpListener != null) {
					m_theTcpListener.close();
				}
			} catch (IOException ioEx) {
			}
			try {
				m_theLoop.join(500);
			} catch (InterruptedException ex) {
			}

			writeTrace(RMPLogger.getCommunicationTraceLogger(), "StateServer " + m_theLoop.getName() + " stopped", null, null, Severity.INFO);
		}

		private InetSocketAddress getLocalEndpoint() {
			if (m_theTcpListener != null) {
				return (InetSocketAddress) m_theTcpListener.getLocalSocketAddress();
			}
			return (m_localEndpoint);
		}

		public void run() {
			do {
				try {
					writeTrace(RMPLogger.getCommunicationTraceLogger(), "GROUP APP STATE: Waiting for state clients - {0}", new Object[] { Thread.currentThread().getName() }, null, Severity.DEBUG);
					// Recreate the listener when recovering
					if (m_theTcpListener == null) {
						try {
							m_theTcpListener = new ServerSocket(m_localEndpoint.getPort(), 0, m_localEndpoint.getAddress());
						} catch (IOException ex) {
							m_startException = ex;
							writeTrace(RMPLogger.getCommunicationTraceLogger(), "Failed to create ServerSocket for StateServer.", null, ex, Severity.WARN);
							throw ex;
						}
					}
					m_ssStarted.set();
					// Wait to accept a new client
					while (!Thread.currentThread().isInterrupted()) {
						try {
							Socket newSocket = m_theTcpListener.accept();
							writeTrace(RMPLogger.getCommunicationTraceLogger(), "GROUP APP STATE: Sending app state to {0}", new Object[] { newSocket.getInetAddress().getCanonicalHostName() }, null, Severity.INFO);
							// Ownership of newSocket passes to the work item, which closes it when
							// done.
							s_threadPool.addWork(new SerializeAppStateWork(newSocket, m_parent));
						} catch (IOException ex) {
							if (!Thread.currentThread().isInterrupted()) {
								writeTrace(RMPLogger.getCommunicationTraceLogger(), "GROUP APP STATE: Exception in StateListeningLoop():", null, ex, Severity.WARN);
								m_parent.onExecutionException(new GroupMembershipException("Exception in StateListeningLoop: " + ex, ex));
							}
						}
					}
				} catch (IOException ex) {
					// A failure to recreate the listener is only logged, not reported to the
					// parent. The loop then sleeps and retries if it is recoverable.
					writeTrace(RMPLogger.getCommunicationTraceLogger(), "GROUP APP STATE: IOException in StateListeningLoop():", null, ex, Severity.INFO);
				} finally {
					m_ssStarted.set(); // Release the start routine, whether the loop started or failed
				}
				// Loop has its execution terminated ONLY if either it is not marked as recoverable or it should not retry the
				// operation recovery (i.e. parent has called .stop());
				if (m_recoverable && !Thread.currentThread().isInterrupted()) {
					writeTrace(RMPLogger.getCommunicationTraceLogger(), "GROUP APP STATE: recovering loop, sleeping {0} milliseconds.", new Object[] { new Long(m_recoverTimeMs) }, null,
							Severity.INFO);
					try {
						Thread.sleep(m_recoverTimeMs);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			} while (m_recoverable && !Thread.currentThread().isInterrupted());

			writeTrace(RMPLogger.getCommunicationTraceLogger(), "GROUP APP STATE: Receiving loop " + Thread.currentThread().getName() + " stopped.", null, null, Severity.WARN);
		}

		public InetSocketAddress getEndPoint() {
			return m_localEndpoint;
		}

		/**
		 * m_memberObject must also implement IWriteAppState. Otherwise the cast throws a
		 * ClassCastException, which is reported as a RuntimeException failure before the socket is
		 * closed.
		 */
		private class SerializeAppStateWork implements Work {
			private Socket m_sock;
			private GroupCommunicator m_parent;

			public SerializeAppStateWork(Socket state, GroupCommunicator parent) {
				m_sock = state;
				m_parent = parent;
			}

			public void execute() {
				try {
					// The timeout is set before any data is written; the requester side applies
					// its own 10 second read timeout.
					m_sock.setSoTimeout(10000);
					OutputStream sos = m_sock.getOutputStream();
					BufferedOutputStream bos = new BufferedOutputStream(sos);

					// Write the application state to the connected client
					((IWriteAppState) m_parent.m_memberObject).writeSerializedState(bos);
					bos.flush();

					writeTrace(RMPLogger.getCommunicationTraceLogger(), "Group App State: serialized the App state.", null, null, Severity.DEBUG);

				} catch (IOException ex) {
					m_parent.onExecutionException(new GroupMembershipException("Group App State: failed to serialize the App state (IOException): " + ex, ex));
				} catch (RuntimeException ex) {
					writeTrace(RMPLogger.getCommunicationTraceLogger(), "Group App State: failed to serialize the App state.", null, ex, Severity.ERROR);
					m_parent.onExecutionException(new GroupMembershipException("Group App State: failed to serialize the App state (RuntimeException): " + ex, ex));
				} finally {
					// Always close the socket, ignoring failures.
					try {
						// Closing ends the stream the requester obtained from
						// getSerializedState().
						m_sock.close();
					} catch (IOException ex) {
					}
				}
			}
		}
	}

}
