package com.valmeren.transport.groupmembership.messageordering;

import com.valmeren.transport.groupmembership.ConfigurationException;
import com.valmeren.transport.groupmembership.GroupMembershipException;
import com.valmeren.transport.groupmembership.IWriteAppState;
import com.valmeren.transport.groupmembership.NOMSerializable;
import com.valmeren.transport.groupmembership.membership.GroupMembership;
import com.valmeren.transport.groupmembership.membership.GroupMessageListener;
import com.valmeren.transport.groupmembership.membership.IProvideInitialState;
import com.valmeren.transport.groupmembership.messages.ConfigChangeMessage;
import com.valmeren.transport.groupmembership.messages.IConfigChangeMessage;
import com.valmeren.transport.groupmembership.messages.IRegularMessage;
import com.valmeren.transport.groupmembership.messages.MemberInfo;
import com.valmeren.transport.groupmembership.messages.PID;
import com.valmeren.transport.groupmembership.messages.RingIdentifier;
import com.valmeren.transport.groupmembership.state.StateBase;
import com.valmeren.util.Queue;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The local replica of the Ring Membership Protocol.
 * 
 * 
 */
public class MessageOrderer implements IWriteAppState, IProvideInitialState, IGroupMessaging, IMessageOrdering, Runnable {
	// The current queue used by this replica.
	private MessageOrderingBuffer m_currentQueue;

	// The regular queue (not used during transitions).
	private MessageOrderingBuffer m_regularQueue;

	// The transitional buffer (only used during transitions).
	private MessageOrderingBuffer m_transitionalQueue;

	// The normal (unagreed) FIFO queue contain outgoing messages.
	private Queue m_outQueue = new Queue(10);

	// Reference to the actual state machine
	private GroupMembership m_membership;

	// A flag that indicates whether or not a transitory is in progress.
	private boolean m_transitional;

	// The ringID of the current configuration.
	private RingIdentifier m_ringID;

	/**
	 * The application associated with the RMP
	 */
	private IWriteAppState m_app;

	/**
	 * Returns whether or not the System is currently in a transitional state.
	 * 
	 * @return <b>true</b> if the System is currently in a transitional state; <b>false</b> otherwise.
	 */
	public boolean isTransitional() {
		return m_transitional;
	}

	/**
	 * The thread used to deliver messages to the application layer.
	 */
	private Thread m_thDeliverer;

	/**
	 * The queue used to serialize message deliveries.
	 */
	private Queue m_deliveryQueue = new Queue(1);

	/**
	 * Capacity of each ordering buffer. A message more than this many indexes ahead of the last
	 * freed slot makes add() throw.
	 */
	private static final int BUFFER_SIZE = 1100;

	/**
	 * Instantiate a new Ring replica with default endpoint.
	 * 
	 * @param xmlConfig
	 *            The XML configuration information.
	 * @param app
	 *            The app to associate with this object.
	 * @throws ConfigurationException
	 *             thrown if the configuration file is invalid.
	 */
	public MessageOrderer(int xmlConfig, IWriteAppState app) throws ConfigurationException {
		this(xmlConfig, app, null, true, 0);
	}

	/**
	 * Instantiate a new Ring replica
	 * 
	 * @param xmlConfig
	 *            The XML configuration information.
	 * @param app
	 *            The app to associate with this object.
	 * @param startPort
	 *            The Start port to use.
	 * @throws ConfigurationException
	 *             thrown if the configuration file is invalid.
	 */
	public MessageOrderer(int xmlConfig, IWriteAppState app, int startPort) throws ConfigurationException {
		this(xmlConfig, app, null, true, startPort);
	}

	/**
	 * Instantiate a new Ring replica
	 * 
	 * @param xmlConfig
	 *            The XML configuration information.
	 * @param app
	 *            The app to associate with this object.
	 * @param membership
	 *            The membership to use.
	 * @throws ConfigurationException
	 *             thrown if the configuration file is invalid.
	 */
	public MessageOrderer(int xmlConfig, IWriteAppState app, GroupMembership membership)
			throws ConfigurationException {
		this(xmlConfig, app, membership, false, 0);
	}

	/**
	 * Instantiate a new Ring replica
	 * 
	 * @param xmlConfig
	 *            The XML configuration information.
	 * @param app
	 *            The app to associate with this object.
	 * @param membership
	 *            The membership to use.
	 * @param createMembershipObj
	 * @param startPort
	 * @throws ConfigurationException
	 */
	private MessageOrderer(int xmlConfig, IWriteAppState app, GroupMembership membership,
			boolean createMembershipObj, int startPort) throws ConfigurationException {
		if (xmlConfig == 0) {
			throw new ConfigurationException("No XML configuration specified");
		}
		int groupConfig = Find.firstMatch(xmlConfig, "?<groupmembership><groupconfiguration");
		int memberConfig = Find.firstMatch(xmlConfig, "?<groupmembership><groupparticipants>");
		if (groupConfig == 0) {
			throw new ConfigurationException("Invalid configuration file, missing group configuration tag");
		}
		if (memberConfig == 0) {
			throw new ConfigurationException("Invalid configuration file, missing group participants tag");
		}
		writeTraceMessage("Using configuration: " + Node.writeToString(xmlConfig, true));

		// The delivery thread is a daemon so it cannot keep the JVM alive. Its name includes the
		// start port to tell replicas apart within one process.
		m_thDeliverer = new Thread(this);
		m_thDeliverer.setDaemon(true);
		m_thDeliverer.setName("MessageOrderer:MessageDelivery_" + startPort);

		int ringConfig = Find.firstMatch(groupConfig, "?<ringidentifier>");
		// The ring ID defaults to 1 when the configuration has no ringidentifier element or no id
		// attribute.
		int m_lastInstalledRingID = 1;
		if (ringConfig != 0) {
			m_lastInstalledRingID = Node.getAttributeInt(ringConfig, "id", 1);
		}
		m_ringID = new RingIdentifier(m_lastInstalledRingID, (MemberInfo) null);
		// Both buffers start at sequence number 1, so the first expected message is 1.
		m_regularQueue = new MessageOrderingBuffer(BUFFER_SIZE, 1L);
		m_transitionalQueue = new MessageOrderingBuffer(BUFFER_SIZE, 1L);
		m_transitional = false;
		m_currentQueue = m_regularQueue;
		m_app = app;

		// Only the package-private constructor path that passes a membership object skips creating
		// its own.
		if (!createMembershipObj) {
			m_membership = membership;
		} else {
			m_membership = new GroupMembership(this, m_ringID, xmlConfig, startPort);
		}
	}

	/**
	 * Assign an actual state machine.
	 * 
	 * @param membership
	 *            The state machine to use.
	 */
	public void setMembership(GroupMembership membership) {
		m_membership = membership;
	}

	/**
	 * Gets the group ring's unique identifier.
	 * 
	 * @return
	 */
	public PID getPID() {
		return m_membership.getPID();
	}

	/**
	 * Start the ring; i.e. assume control over transitions, broadcasting, and connections from the state machine.
	 * 
	 * @throws GroupMembershipException
	 *             if the ring has not been configured.
	 */
	public void start() throws GroupMembershipException {
		// The deliverer is started first so that events queued by the membership during start-up
		// have a consumer.
		m_thDeliverer.start();
		m_membership.start();
	}

	/**
	 * Stop the ring.
	 */
	public void stop() {
		m_membership.stop();
		m_thDeliverer.interrupt();
		try {
			// The wait is bounded at 500 ms because the thread may be blocked in
			// m_deliveryQueue.get(). An InterruptedException here is ignored.
			m_thDeliverer.join(500);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Fire a {@link GroupMessageListener#onCatastrophicException(GroupMembershipException)} event on all signed listeners.
	 * @param ex The exception that occured.
	 */
	public void onCatastrophicException(GroupMembershipException ex) {
		Iterator iter = m_listeners.iterator();
		while (iter.hasNext()) {
			GroupMessageListener mhd = (GroupMessageListener) iter.next();
			mhd.onCatastrophicException(ex);
		}
	}

	/**
	 * Fire a {@link GroupMessageListener#onExecutionException(GroupMembershipException)} event on all signed listeners.
	 * 
	 * @param ex
	 *            The exception that occurred.
	 */
	public void onExecutionException(GroupMembershipException ex) {
		Iterator iter = m_listeners.iterator();
		while (iter.hasNext()) {
			GroupMessageListener mhd = (GroupMessageListener) iter.next();
			mhd.onExecutionException(ex);
		}
	}

	public void run() {
		writeTraceMessage("Thread {0} started", new Object[] { Thread.currentThread().getName() });
		while (!Thread.currentThread().isInterrupted()) {
			// All listener callbacks run on this single thread, in the order events were queued.
			// This is done outside the ordering locks, so a slow listener does not block ordering.
			GroupMessageEventArgs args = (GroupMessageEventArgs) m_deliveryQueue.get();
			// An event taken when no listener is registered is discarded, not kept.
			if (!Thread.currentThread().isInterrupted() && m_listeners.size() != 0) {
				Iterator iter;
				synchronized (m_listeners) {
					iter = new ArrayList(m_listeners).iterator();
				}
				while (iter.hasNext()) {
					GroupMessageListener mhd = (GroupMessageListener) iter.next();
					try {
						mhd.onReceiveGroupMessage(this, args);
					} catch (Throwable ex) {
						// A failing listener is only traced, so the other listeners and later
						// events are still delivered.
						writeTraceMessage("Exception thrown while calling application:\n{0}", new Object[] { ex });
					}
				}
			}
		}
	}

	/*************************************************************************************
	 * IMessageOrdering methods
	 ************************************************************************************* 
	 */

	/**
	 * Get the number of messages currently being handled by the Message Ordering object.
	 * 
	 * @return The number of messages currently being handled by the Message Ordering object.
	 */
	public int getCount() {
		return m_currentQueue.getCount();
	}

	/**
	 * Get the total number of messages added so far to the Message Ordering object.
	 * 
	 * @return The total number of messages added so far to the Message Ordering object.
	 */
	public long getTotal() {
		return m_currentQueue.getTotal();
	}

	/**
	 * Gets the number of messages waiting to be broadcast.
	 * 
	 * @return The number of messages waiting to be broadcast.
	 */
	public int getOutPending() {
		return m_outQueue.size();
	}

	/**
	 * Get the Low Water Index for this object (see ''Message Ordering Algorithm'' documentation for details).
	 * 
	 * @return The Low Water Index for this object (see ''Message Ordering Algorithm'' documentation for details)
	 */
	public long getLowWaterIndex() {
		return m_currentQueue.getLowWaterIndex();
	}

	/**
	 * Get the High Water Index for this object (see ''Message Ordering Algorithm'' documentation for details).
	 * 
	 * @return The High Water Index for this object (see ''Message Ordering Algorithm'' documentation for details)
	 */
	public long getHighWaterIndex() {
		return m_currentQueue.getHighWaterIndex();
	}

	/**
	 * Get the Start Index for this object, i.e. the index of the next message to be delivered.
	 * 
	 * @return The Start Index for this object, i.e. the index of the next message to be delivered.
	 */
	public long getStartIndex() {
		return m_currentQueue.getStartIndex();
	}

	/**
	 * Get the "Agreed Number" for this object (see below for details).
	 * 
	 * @return The "Agreed Number" for this object.
	 */
	public int getAgreedNumber() {
		return m_currentQueue.getAgreedNumber();
	}

	/**
	 * Get the Safe Index of all messages that have been delivered (see below for details).
	 * 
	 * @return The Safe Index of the last message that has been delivered.
	 */
	public long getSafeIndex() {
		return m_currentQueue.getSafeIndex();
	}

	/**
	 * Gets a message that has to be broadcast on behalf of some application. No message is released during a
	 * transition.
	 * 
	 * @return The message that has to be broadcast. This can be <b>null</b>; caller must check.
	 */
	public NOMSerializable getMessageToBroadcast() {
		// Outgoing messages are held back during a transition so that nothing new is stamped into
		// a ring that is being reformed.
		if ((m_outQueue.size() > 0) && (m_transitional == false)) {
			return (NOMSerializable) m_outQueue.get();
		}
		return null;
	}

	/**
	 * Informs the Message Ordering component that this instance of the ring has received all of the messages up to and
	 * including the specified one. This means that if the number of messages received from all ring instances goes up,
	 * there is the potential that the ''safe'' index also goes up.
	 * 
	 * @param safeIndex
	 *            The index that each ring instance has received.
	 */
	public void allReceivedUpTo(long safeIndex) {
		// The safe index is set on the current queue, but deliver() always drains the regular
		// queue. That is why delivery is skipped while the transitional queue is current.
		m_currentQueue.setSafeIndex(safeIndex);
		if (!m_transitional) {
			deliver();
		}
	}

	/**
	 * Return an array containing the sequence numbers of all of the messages that this instance of the ring is missing.
	 * 
	 * @return An array containing the sequence numbers of all of the messages that this instance of the ring is
	 *         missing.
	 */
	public long[] getMissingIndexes() {
		return m_currentQueue.getMissingIndexes();
	}

	/**
	 * If this instance of the ring has the specified message buffered, retrieve it.
	 * 
	 * @param index
	 *            The index to be retrieved.
	 * @return If this instance of the ring has the specified message in its queue, the message with the specified index;
	 *         otherwise null is returned.
	 */
	public IRegularMessage getMessageToRetransmit(long index) {
		return m_currentQueue.get(index);
	}

	/**
	 * Informs the Message ordering object that a new regular message has arrived and has to be buffered.
	 * 
	 * @param msg
	 *            The new message
	 * 
	 * @throws GroupMembershipException
	 *             thrown if there is no more room left in the queue.
	 */
	public void addNewMessage(IRegularMessage msg) throws GroupMembershipException {
		// During a transition messages are only collected in the transitional buffer. They reach
		// the application through deliverOnOldConfig when the transition ends.
		m_currentQueue.add(msg);
		if (!m_transitional) {
			deliver();
		}
	}

	/**
	 * Inform the ordering object that a transitional configuration has to be entered.
	 */
	public void startTransition() {
		synchronized (this) {
			m_transitional = true;
			m_currentQueue = m_transitionalQueue;
		}
	}

	/**
	 * Inform the Ordering object to abandon the current transition.
	 */
	public void abandonTransition() {
		synchronized (this) {
			m_transitional = false;
			// A fresh transitional buffer discards everything collected in the abandoned
			// transition. The regular queue becomes current again unchanged.
			m_transitionalQueue = new MessageOrderingBuffer(BUFFER_SIZE, 1L);
			m_currentQueue = m_regularQueue;
		}
	}

	/**
	 * Informs the Message Ordering component that the termination of a transitional configuration has taken place.
	 * 
	 * @param maxDeliveryPossible
	 *            The message index that all replicas from the current ringID can deliver as best.
	 * @param oldConfigID
	 *            The ringID of the configuration being transformed.
	 * @param transConfigID
	 *            The new ringID that represents the transitional configuration.
	 * @param transMembership
	 *            The membership list for the transitional configuration.
	 * @param newMembership
	 * @param newInstallSequenceNr
	 * @param elder
	 */
	public void endTransition(long maxDeliveryPossible, RingIdentifier oldConfigID, RingIdentifier transConfigID,
			MemberInfo[] transMembership, MemberInfo[] newMembership, long newInstallSequenceNr, boolean elder) {
		synchronized (this) {
			RingIdentifier newConfigID = transConfigID;
			// The order matters. Old-ring messages and the transitional configuration change must
			// be queued for listeners before the regular one, and both must run before the queues
			// are replaced below.
			deliverOnOldConfig(maxDeliveryPossible, oldConfigID, transConfigID, transMembership);
			deliverOnNewConfig(newConfigID, newMembership, newInstallSequenceNr, elder);
			m_transitional = false;
			m_transitionalQueue = new MessageOrderingBuffer(BUFFER_SIZE, 1L);
			// The new regular queue starts numbering at the install sequence number agreed for the
			// new ring. The old regular queue and its undelivered messages are discarded.
			m_regularQueue = new MessageOrderingBuffer(BUFFER_SIZE, newInstallSequenceNr);
			m_currentQueue = m_regularQueue;
			// m_ringID is updated last because both delivery steps above filter messages by the
			// old ring ID.
			m_ringID = transConfigID;
		}
	}

	/**
	 * Deliver messages on the <b>old</b> Configuration. This is also marked as a transitive configuration change
	 * message. Also the messages from the entering members are not delivered.
	 * 
	 * @param maxDeliveryPossible
	 *            The message index that all replicas from the current ringID can deliver as best.
	 * @param oldConfigID
	 *            The ringID of the configuration being transformed.
	 * @param transConfigID
	 *            The new ringID that represents the transitional configuration.
	 * @param transMembership
	 *            The membership list for the transitional configuration.
	 */
	protected void deliverOnOldConfig(long maxDeliveryPossible, RingIdentifier oldConfigID, RingIdentifier transConfigID,
			MemberInfo[] transMembership) {
		synchronized (this) {
			// Move the deliverable messages in m_regQueue
			IRegularMessage[] delivery = m_transitionalQueue.deliver();
			for (int i = 0; i < delivery.length; i++) {
				// Each transitional message carries the original old-ring message as its payload.
				// It is unwrapped and re-added to the regular queue so that it is ordered under
				// its old sequence number.
				IRegularMessage oldRingMsg = (IRegularMessage) delivery[i].getPayload();
				// Deliver only the messages in old ring
				if (oldRingMsg != null && oldRingMsg.getRingID().equals(m_ringID)) {
					try {
						m_regularQueue.add(oldRingMsg);
					} catch (GroupMembershipException ex) {
						writeTraceMessage("Failed to delivered message on the regularQueue (cap = {0}): {1}}",
								new Object[] { new Integer(m_regularQueue.getCapacity()), ex });
					}
				}
			}
			// Raises the regular queue's safe index to what every surviving replica has, so that
			// safe messages held back on the old ring can now be delivered. It is never lowered.
			if (maxDeliveryPossible > 0 && maxDeliveryPossible > m_regularQueue.getSafeIndex()) {
				m_regularQueue.setSafeIndex(maxDeliveryPossible);
			}
			int delivered = deliver();
			if (delivered > 0) {
				writeTraceMessage("###### {0} messages delivered on the old ring", new Object[] { new Integer(
						delivered) });
			} else {
				writeTraceMessage("###### No messages to deliver on the old ring");
			}
			IConfigChangeMessage configChange = new ConfigChangeMessage(oldConfigID, m_membership.getPID(),
					this.getInitialAppStateHash(), transConfigID, transMembership, m_membership.getLocalEndpoint(),
					m_membership.getLocalStateServerEndpoint(), false, false);
			// The sequence number tells the application how far this instance of the ring has progressed.
			configChange.setSequenceNr(m_regularQueue.getSafeIndex());
			deliverApplicationMessage(configChange, oldConfigID, 0, null);
			if (isTracing()) {
				writeTraceMessage("---------- CONFIGURATION CHANGED : TRANSITIONAL-----------");
				writeTraceMessage("\tTransitional RingID: {0}", new Object[] { configChange.getConfID() });
				writeTraceMessage("\tOld RingID: {0}", new Object[] { configChange.getRingID() });
				writeTraceMessage("\tLast Message Delivered on Old Ring: {0}", new Object[] { new Long(configChange
						.getSequenceNr()) });
				writeTraceMessage("\tTransitional Membership List:");
				MemberInfo[] members = configChange.getMembership();
				for (int i = 0; i < members.length; i++) {
					MemberInfo info = members[i];
					writeTraceMessage("\t\t{0}", new Object[] { info.m_memberID });
				}
			}
		}
	}

	/**
	 * Deliver messages on the <b>new</b> Configuration. Also the message from the exiting members are not delivered.
	 * 
	 * @param newConfigID
	 *            The new ringID.
	 * @param newMembership
	 *            The membership list for the new ring.
	 * @param startMsgSequenceNr
	 * @param elder
	 */
	protected void deliverOnNewConfig(RingIdentifier newConfigID, MemberInfo[] newMembership, long startMsgSequenceNr,
			boolean elder) {
		synchronized (this) {
			// Deliver the missing messages for this Ring Id, captured during the transitional configuration.
			int msgCount = 0;
			// The range is the regular queue's window, the same queue the messages are fetched from.
			for (long i = m_regularQueue.getLowWaterIndex() + 1; i <= m_regularQueue.getHighWaterIndex(); i++) {
				IRegularMessage msg = m_regularQueue.get(i);
				// Only messages whose sender survives into the new membership and that carry the
				// old ring ID are delivered here.
				if (msg != null && StateBase.setContainsMember(newMembership, msg.getSenderInfo()) >= 0
						&& msg.getSenderInfo().m_ringID.equals(m_ringID)) {
					msgCount++;
					deliverApplicationMessage(msg.getPayload(), msg.getRingID(), msg.getSequenceNr(),
							msg.getSenderInfo().m_memberID);
				}
			}
			if (isTracing()) {
				if (msgCount > 0) {
					writeTraceMessage("###### {0} messages delivered on the transitional ring.",
							new Object[] { new Integer(msgCount) });
					writeTraceMessage("\tIndexes Start={0} End={1}", new Object[] { new Long(getLowWaterIndex() + 1),
							new Long(getHighWaterIndex()) });
				} else {
					writeTraceMessage("###### No messages to deliver on the transitional ring.");
				}
			}
			IConfigChangeMessage configChange = new ConfigChangeMessage(newConfigID, m_membership.getPID(),
					this.getInitialAppStateHash(), new RingIdentifier(0, (MemberInfo) null), newMembership,
					m_membership.getLocalEndpoint(), m_membership.getLocalStateServerEndpoint(), elder, true);
			// The sequence number tells the application where message numbering starts on the new ring.
			configChange.setSequenceNr(startMsgSequenceNr);
			deliverApplicationMessage(configChange, newConfigID, 0, getPID());
			if (isTracing()) {
				writeTraceMessage("---------- CONFIGURATION CHANGED : REGULAR -----------");
				writeTraceMessage("\tNew RingID: {0}", new Object[] { configChange.getRingID() });
				writeTraceMessage("\tNew Ring Message SequenceNr Starts: {0}", new Object[] { new Long(configChange
						.getSequenceNr()) });
				writeTraceMessage("\tNew Membership List:");
				MemberInfo[] members = configChange.getMembership();
				for (int i = 0; i < members.length; i++) {
					MemberInfo info = members[i];
					writeTraceMessage("\t\t{0}", new Object[] { info.m_memberID });
				}
			}
		}
	}

	/**
	 * Enqueue an application message for broadcasting. Broadcasting will take place when
	 * {@link MessageOrderer#getMessageToBroadcast} is called.
	 * 
	 * @param obj
	 *            The message to be Broadcasted.
	 */
	public void sendApplicationMessage(NOMSerializable obj) {
		m_outQueue.put(obj);
	}

	/**
	 * @return Status of the pause. A value of <b>true</b> means that the member is currently 'paused' and is not
	 *         allowing connections .
	 */
	public boolean isPaused() {
		return m_membership.isPaused();
	}

	/**
	 * Sets the current value of the 'pause' switch. A value of <b>true</b> means that the member is currently 'paused'
	 * and is not allowing connections .
	 * 
	 * @param value
	 *            The new state of the 'pause' switch.
	 */
	public void setPaused(boolean value) {
		m_membership.setPaused(value);
	}

	public void reset() {
		m_membership.reset();
	}

	/**
	 * This array holds all of the listeners that are interested in sending and receiving messages.
	 */
	private ArrayList m_listeners = new ArrayList();

	/**
	 * Hook up a <code>GroupMessageListener</code> to this message ordering object.
	 * 
	 * @param listener
	 *            The non-null listener object.
	 */
	public void addGroupMessageListener(GroupMessageListener listener) {
		synchronized (m_listeners) {
			m_listeners.add(listener);
		}
	}

	/**
	 * Unhook a <code>GroupMessageListener</code> from this message ordering object.
	 * 
	 * @param listener
	 *            The non-null listener object.
	 */
	public void removeGroupMessageListener(GroupMessageListener listener) {
		synchronized (m_listeners) {
			m_listeners.remove(listener);
		}
	}

	public InputStream getSerializedState() throws GroupMembershipException {
		return m_membership.getSerializedState();
	}

	public void writeSerializedState(OutputStream s) {
		try {
			// Failures writing the application state are traced rather than thrown, so the caller
			// sees only a possibly incomplete stream.
			m_app.writeSerializedState(s);
		} catch (Exception ex) {
			writeTraceMessage("Failed to write application state: {0}", new Object[] { ex });
		}
	}

	public String getInitialAppStateHash() {
		return m_app.getInitialAppStateHash();
	}

	/**
	 * Construct the GroupMessageEvent to be sent to the listeners and place it in the outgoing event queue
	 * to be called later on.
	 * 
	 * @param msg
	 *            The application dependent message.
	 * @param ringID
	 *            The ringID of the ring that originated the message (if it was a configuration change).
	 * @param sequenceNumber
	 *            The sequence number of the message for the given ringID.
	 * @param originatingMember
	 */
	private void deliverApplicationMessage(NOMSerializable msg, RingIdentifier ringID, long sequenceNumber,
			PID originatingMember) {
		GroupMessageEventArgs args = new GroupMessageEventArgs(msg, ringID, sequenceNumber, originatingMember);
		m_deliveryQueue.put(args);
	}

	/**
	 * Remove all messages that can be delivered from the regular queue and hand them to the delivery thread.
	 * 
	 * @return The number of messages delivered.
	 */
	private int deliver() {
		synchronized (this) {
			// This always drains the regular queue, whichever queue is current.
			IRegularMessage[] delivery = m_regularQueue.deliver();
			if (delivery.length > 0) {
				writeTraceMessage("Delivered {0} agreed messages", new Object[] { String.valueOf(delivery.length) });
			}

			for (int i = 0; i < delivery.length; i++) {
				IRegularMessage m = delivery[i];
				deliverApplicationMessage(m.getPayload(), m.getRingID(), m.getSequenceNr(), m.getSenderInfo().m_memberID);
				writeTraceMessage("Message: ringID:{0} resnderID:{1} seq:{2}", new Object[] { m.getRingID(),
						m.getSenderInfo(), new Long(m.getSequenceNr()) });
			}
			return delivery.length;
		}
	}

	private static void writeTraceMessage(String format, Object[] args) {
		if (MessageOrderingBuffer.orderingTraceLogger != null
				&& MessageOrderingBuffer.orderingTraceLogger.isDebugEnabled()) {
			MessageOrderingBuffer.orderingTraceLogger.debug(MessageFormat.format(format, args));
		}
	}

	private void writeTraceMessage(String format) {
		writeTraceMessage(format, null);
	}

	private static boolean isTracing() {
		return MessageOrderingBuffer.orderingTraceLogger != null
				&& MessageOrderingBuffer.orderingTraceLogger.isDebugEnabled();
	}
}
