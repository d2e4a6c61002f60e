package com.valmeren.transport.groupmembership.token;

import com.valmeren.transport.groupmembership.comlayer.NOMSerialization;
import com.valmeren.transport.groupmembership.comlayer.NOMSerializationException;
import com.valmeren.transport.groupmembership.messages.MemberInfo;
import com.valmeren.transport.groupmembership.messages.PID;
import com.valmeren.transport.groupmembership.messages.RingIdentifier;

/**
 * A regular token is used to broadcast client payloads to other nodes in the
 * ring.
 * 
 */
public class RegularToken extends Token implements IRegularToken {
	/**
	 * Null stands for an empty list; deserialize turns a count of zero back into null, not an
	 * empty array.
	 */
	private long[] m_retransmit = null;

	/** Retransmit flag * */

	private boolean m_retransmitFlag = false;

	private PID m_retransmitFlagID = null;

	private int m_broadcast = 0; // id of server who is broadcasting message
	// (used for client-server communication)

	private int m_backlog = 0;

	/**
	 * Internal constructor to create a RegularToken from a previous previously.
	 * Regular tokens have the following fields that must be copied from the
	 * previous token:
	 * 
	 * RetransmitFlag, RetransmitFlagID, retransmits, broadcast and backlog.
	 * 
	 * @param previous
	 *            - the token that this one is passed from.
	 * @param senderInfo
	 *            - the PID of the process that is instantiating this object.
	 */
	protected RegularToken(RegularToken previous, MemberInfo senderInfo) {
		super(previous);
		// The array reference is shared with the previous token, so writing into its elements
		// changes both tokens; replace it with setRetransmit instead.
		m_retransmit = previous.m_retransmit;
		m_retransmitFlag = previous.m_retransmitFlag;
		m_retransmitFlagID = previous.m_retransmitFlagID;
		m_broadcast = previous.m_broadcast;
		m_backlog = previous.m_backlog;
		// The sender is replaced because the token being passed on was created by someone else.
		m_senderInfo = senderInfo;
	}

	/**
	 * Create a new Regular Token with a spesific ring id. The created token
	 * will not have any client payloads to broadcast.
	 * 
	 * @param ringID
	 *            - the ringID of this token. This identifier is used to
	 *            identify what ring this token belongs to.
	 * @param senderInfo
	 *            - the PID of the process that is instantiating this object.
	 */
	public RegularToken(RingIdentifier ringID, MemberInfo senderInfo) {
		super(ringID, senderInfo);
	}

	public RegularToken() {
		// Ring id and sender stay null until deserialize overwrites them.
		super(null, null);
	}

	/**
	 * Accessor for the retransmit list, that is used by the ring protocol. The
	 * retransmit list should be used as follows:
	 * 
	 * When a node receives a token, the first thing it does is it checks the
	 * retransmit field. If the field is empty, the nodes checks the last_rx_seq
	 * of each member in the current ring. If the retransmit field is empty, the
	 * node will look for the lowest sequence number missing from any node in
	 * the current ring. In case such a sequence number if found, it adds it to
	 * the retransmit field.
	 * 
	 * If the retransmit field contains an entry, the node checks if it contains
	 * any missing messages that are included in the retransmit field.
	 * 
	 * After the node has checked the tokens retransmit field, it broadcast up
	 * to window messages.
	 * 
	 * When all messages from the broadcast are sent the node is changing the
	 * token before it transmits it to the next node. The first change made is
	 * the removal of all retransmit entries that it has a broadcast, that is
	 * the retransmit field is updated with all the entries that this node has
	 * received. The second removal from the retransmit field currently is the
	 * entire list if there are no more missing entries in the ring. The second
	 * change is the addition of new missing entries that the node can identify
	 * from what it knows.
	 * 
	 * @return long[] - array of sequence numbers for messages that were not
	 *         received in their entity from any node in the ring.
	 */
	public long[] getRetransmit() {
		// Returns the internal array itself, so callers can modify the token through it.
		return m_retransmit;
	}

	/**
	 * Sets the list of sequence numbers of missing entries in the ring.
	 * 
	 * @param value
	 *            - sequence numbers that were not received from any node in the
	 *            ring.
	 */
	public void setRetransmit(long[] value) {
		m_retransmit = value;
	}

	/**
	 * Gets the retransmit flag, that is used instead a sending a regular
	 * message when there are no new messages to be received, but the previous
	 * node in the ring is missing some messages that is known to exist.
	 * 
	 * @return bool - true if the retransmit flag is set.
	 */
	public boolean getRetransmitFlag() {
		return m_retransmitFlag;
	}

	/**
	 * Sets the retransmit flag. The retransmit flag is set when a node receives
	 * a token, but is missing some sequence numbers that it knows exist but
	 * they are not included in the retransmit list.
	 * 
	 * @param value
	 *            - true if the retransmit flag is to be set.
	 */
	public void setRetransmitFlag(boolean value) {
		m_retransmitFlag = value;
	}

	/**
	 * Accessor for the retransmit flag id.
	 * 
	 * @return PID - the Processor ID that did set the retransmit flag.
	 */
	public PID getRetransmitFlagID() {
		return m_retransmitFlagID;
	}

	/**
	 * Sets the retransmit flag source.
	 * 
	 * @param value
	 *            - PID of the source of the retransmit fly.
	 */
	public void setRetransmitFlagID(PID value) {
		m_retransmitFlagID = value;
	}

	/**
	 * Create a new regular token initialized from the previous regular token.
	 * The sender must be passed to the token that is instantiating the object,
	 * as this cannot be determined from this object.
	 * 
	 * @param senderInfo
	 *            - the node that is creating this message.
	 * @return IMessage - a new RingMessage that was produced this this token.
	 */
	public IToken getNextToken(MemberInfo senderInfo) {
		// Broadcast and backlog are carried over, so the ring keeps their running totals.
		return new RegularToken(this, senderInfo);
	}

	/**
	 * The purpose of this property is to allow token to tell application who
	 * the server is - can store id of any server that is having connection to
	 * cluster at the time.
	 * 
	 * @return serverID - id of the server who is broadcasting the message.
	 */
	public int getBroadcast() {
		return m_broadcast;
	}

	/**
	 * The purpose of this property is to allow token to tell application who
	 * the server is - can store id of any server that is having connection to
	 * cluster at the time.
	 * 
	 * @param value
	 *            - id of the server who is broadcasting the message.
	 */
	public void setBroadcast(int value) {
		m_broadcast = value;
	}

	public int getBacklog() {
		return m_backlog;
	}

	public void setBacklog(int value) {
		m_backlog = value;
	}

	/**
	 * Serialize a token into an xml structure. This method should be overriden
	 * by every RingMessage as it needs to serialize its own fields, but it
	 * should also be called by every overriding method.
	 * 
	 * @param parentNode
	 *            - the node in the xml tree to which this object is to be
	 *            added.
	 * @param xmlSer
	 *            - the object that contains the xml tree.
	 * @return int - the new node that was added by this token.
	 */
	public int serialize(int parentNode, NOMSerialization xmlSer) {
		// Serialize the parent objects fields.
		parentNode = super.serialize(parentNode, xmlSer);
		// Fields go under an RT node placed below the base token's node; deserialize walks the
		// same path.
		int myNode = xmlSer.serializeNode("RT", parentNode);
		// Serialize the retransmit array.
		int nrRetrans = (m_retransmit == null) ? 0 : m_retransmit.length;
		// A count is written first because the array may be null; for example three entries give
		// nrR=3 and r_0, r_1, r_2.
		xmlSer.serialize("nrR", nrRetrans, myNode);
		for (int x = 0; x < nrRetrans; x++) {
			xmlSer.serialize("r_" + x, m_retransmit[x], myNode);
		}

		// Serialize the retransmit flag fields.
		xmlSer.serialize("rf", m_retransmitFlag, myNode);
		// This may be null when no flag source is set; deserialize reads it back through
		// deserializeXml.
		xmlSer.serialize("rfID", m_retransmitFlagID, myNode);

		// Serialize the broadcast-backlog fields.
		xmlSer.serialize("bc", m_broadcast, myNode);
		xmlSer.serialize("bl", m_backlog, myNode);

		// Return the token node.
		return myNode;
	}

	/**
	 * Deserialize the item from an xml structure. This method should be
	 * overriden by every RingMessage as it needs to serialize its own fields,
	 * but it should also be called by every overriding method. All original
	 * values of this instance will be overwritten by this method.
	 * 
	 * @param parentNode
	 *            - the node in the xml tree from which this object is to be
	 *            fetched.
	 * @param xmlSer
	 *            - the object that contains the xml tree.
	 * @return int - this deserialization's node in the xml tree.
	 * @throws NOMSerializationException
	 *             - if any of the fetches fail.
	 */
	public int deserialize(int parentNode, NOMSerialization xmlSer)
			throws NOMSerializationException {
		// Deserialize the parent objects fields.
		parentNode = super.deserialize(parentNode, xmlSer);
		// Child names here must match those in serialize, or the matching read will fail.
		int myNode = xmlSer.deserializeNode("RT", parentNode);

		// Deserialize the retransmit array.
		int nrRetrans = xmlSer.deserializeInt("nrR", myNode);
		// A count of zero or less leaves the list null, matching a token that had no retransmits.
		if (nrRetrans > 0) {
			m_retransmit = new long[nrRetrans];
			for (int x = 0; x < nrRetrans; x++) {
				m_retransmit[x] = xmlSer.deserializeLong("r_" + x, myNode);
			}
		} else
			m_retransmit = null;

		// Deserialize the retransmit flag fields.
		m_retransmitFlag = xmlSer.deserializeBoolean("rf", myNode);
		m_retransmitFlagID = (PID) xmlSer.deserializeXml("rfID", myNode);

		// Deserialize the broadcast-backlog fields.
		m_broadcast = xmlSer.deserializeInt("bc", myNode);
		// Every field is overwritten, so nothing from a reused instance survives.
		m_backlog = xmlSer.deserializeInt("bl", myNode);

		// Return the token node.
		return myNode;
	}
}
