package com.valmeren.transport.groupmembership.token;

import com.valmeren.transport.groupmembership.messages.PID;

/**
 * IRegularToken is the applications point of view of a Ring Token. The
 * additional support for flow control in the token can be accessed through this
 * message.
 * 
 */
public interface IRegularToken extends IToken {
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
	public long[] getRetransmit();

	/**
	 * Sets the list of sequence numbers of missing entries in the ring.
	 * 
	 * @param value
	 *            - sequence numbers that were not received from any node in the
	 *            ring.
	 */
	public void setRetransmit(long[] value);

	/**
	 * Gets the retransmit flag, that is used instead a sending a regular
	 * message when there are no new messages to be received, but the previous
	 * node in the ring is missing some messages that is known to exist.
	 * 
	 * @return bool - true if the retransmit flag is set.
	 */
	public boolean getRetransmitFlag();

	/**
	 * Sets the retransmit flag. The retransmit flag is set when a node receives
	 * a token, but is missing some sequence numbers that it knows exist but
	 * they are not included in the retransmit list.
	 * 
	 * @param value
	 *            - true if the retransmit flag is to be set.
	 */
	public void setRetransmitFlag(boolean value);

	/**
	 * Accessor for the retransmit flag id.
	 * 
	 * @return PID - the Processor ID that did set the retransmit flag.
	 */
	public PID getRetransmitFlagID();

	/**
	 * Sets the retransmit flag source.
	 * 
	 * @param value
	 *            - PID of the source of the retransmit fly.
	 */
	public void setRetransmitFlagID(PID value);

	/**
	 * The purpose of this property is to allow token to tell application who
	 * the server is - can store id of any server that is having connection to
	 * cluster at the time.
	 * 
	 * @return serverID - id of the server who is broadcasting the message.
	 */
	public int getBroadcast();

	/**
	 * The purpose of this property is to allow token to tell application who
	 * the server is - can store id of any server that is having connection to
	 * cluster at the time.
	 * 
	 * @param value
	 *            - id of the server who is broadcasting the message.
	 */
	public void setBroadcast(int value);

	/**
	 * Set and read through the regular token, which copies only the retransmit fields when passed
	 * on, so this value is not carried to the next token.
	 */
	public int getBacklog();

	public void setBacklog(int value);
}
