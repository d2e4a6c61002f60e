package com.valmeren.transport.groupmembership.token;

import com.valmeren.transport.groupmembership.messages.IMessage;
import com.valmeren.transport.groupmembership.messages.MemberInfo;

/**
 * The only thing a Token and a Message has in common is that they are both RingMessages.
 * The parent class is not sufficient to give the application information about the following token.
 * 
 */
public interface IToken extends IMessage {
	/**
	 * The accessor for the destination field. When you do que a message the
	 * token will route it to the host that is specified in the destination
	 * field.
	 * 
	 * @return NodeInfo - the destination node for the next broadcast.
	 */
	public MemberInfo getDestination();

	/**
	 * Sets the destination node for the next broadcast.
	 * 
	 * @param value
	 *            - the node to receive the next broadcast.
	 */
	public void setDestination(MemberInfo value);

	/**
	 * Accessor for the next rings token sequence number. The token sequence
	 * number is used to identify a token uniquely within the ring.
	 * 
	 * @return long - the next ring's sequence number.
	 */
	public long getTokenSequenceNr();

	/**
	 * Accessor for the all-receive-upper field. The all-receive-upper field is
	 * set to the value that the all-receive-upper field had when this token
	 * were created by a ring member. The all-receive-upper is used to indicate
	 * to other nodes in the ring what messages have been received by all nodes
	 * in the ring by the time this node received the token. Messages with
	 * sequence numbers below this value can be safely discarded, as all ring
	 * members are guaranteed to have received these messages.
	 * 
	 * @return long - the all-received-upper value of the next ring. This will
	 *         be the last-receive-sequence-number of the node that created the
	 *         token.
	 */
	public long getAru();

	/**
	 * Sets the all-receive-upper field in the next token. The
	 * all-receive-upper is the highest numbered message that is known to have
	 * been received by all nodes in the ring.
	 * 
	 * @param value
	 *            - the all received upper sequence number of the next broadcast
	 */
	public void setAru(long value);

	/**
	 * Accessor for the node that set the all-received-upper field. This
	 * property is set to null if no message has been received by the ring.
	 * 
	 * @return NodeInfo - the node that set the value of the
	 *         all-received-upper.
	 */
	public MemberInfo getAruID();

	/**
	 * Sets the node that updated the all-received-upper field. This field
	 * should be set to null if the all-received-upper field is set to 0. This
	 * property should only be set to non-null if all-received-upper is greater
	 * than zero. When a node starts a new token, the aruID will be set to the
	 * node that changed the value most recently or null if the
	 * all-received-upper is 0.
	 * 
	 * @param value
	 *            - the Peer ID of the node that set the all-received-upper
	 */
	public void setAruID(MemberInfo value);

	/**
	 * Base messages cannot be used to generate tokens Create a new ring message
	 * with the same ring identifier as this one. This method should be
	 * overriden by all Ring Messages that has the possibility to create a token
	 * with the same ring id.
	 * 
	 * @param senderInfo
	 *            - the PID of the process that is instantiating this message.
	 * @return IMessage - a new RingMessage with the same ring id as this rind
	 *         message.
	 */
	public IToken getNextToken(MemberInfo senderInfo);
}
