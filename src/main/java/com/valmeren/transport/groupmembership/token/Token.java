package com.valmeren.transport.groupmembership.token;

import com.valmeren.transport.groupmembership.comlayer.NOMSerialization;
import com.valmeren.transport.groupmembership.comlayer.NOMSerializationException;
import com.valmeren.transport.groupmembership.messages.MemberInfo;
import com.valmeren.transport.groupmembership.messages.Message;
import com.valmeren.transport.groupmembership.messages.RingIdentifier;

/**
 * The only thing a Token and a Message has in common is that they are both
 * RingMessages. The parent class is not sufficient to give the application
 * information about the following token.
 * 
 */
public abstract class Token extends Message implements IToken {
	/**
	 * Each hand-on adds one, so a token passed three times from a fresh one carries 3.
	 */
	public static final int DEFAULT_TOKEN_SEQUENCE_NR = 0;

	public static final int DEFAULT_ARU = 0;

	/**
	 * The destination where this message is sent. Before the token is sent it
	 * must be checked for a destination that can be retrieved with
	 * getDestination().
	 */
	protected MemberInfo m_destination = null;

	/*
	 * NR
	 */
	protected long m_tokenSequenceNr;

	/*
	 * A (All receive upper)
	 */
	protected long m_aru;

	/*
	 * ID host that updated A (all receive upper)
	 */
	protected MemberInfo m_aruID;

	/**
	 * Create a new Token, the equivalent of a Message in the ring protocol. It
	 * is important to notice the differences between a Token and a Message. A
	 * Message always have a ring identifier, differing from Tokens. When a new
	 * Token is created using a message it must first be verified that it
	 * indicates the same ring.
	 */
	public Token() {
		// Uses ring id 0 and no sender, the same defaults a fresh commit token gets.
		super(new RingIdentifier(0), null);
		m_tokenSequenceNr = DEFAULT_TOKEN_SEQUENCE_NR;
		m_aru = DEFAULT_ARU;
		m_aruID = null;
	}

	/**
	 * Create a new Token from a previous one. Because this message replaces the
	 * previous it will increase the token sequence number. All data fields are
	 * copied from the previous token. The id of the sender is set separately.
	 * 
	 * @param previous
	 *            - the token that this one is passed from.
	 */
	protected Token(Token previous) {
		super(previous);
		// The only place the sequence number grows; every getNextToken path goes through here.
		m_tokenSequenceNr = previous.m_tokenSequenceNr + 1;
		m_aru = previous.m_aru;
		// The aru and its setter are kept together so the rule that aruID is null only when aru is
		// 0 carries over.
		m_aruID = previous.m_aruID;
	}

	/**
	 * Create a new Message.
	 * 
	 * @param ringID
	 *            - the identifier of the ring id to which this message belongs.
	 * @param senderInfo
	 *            - the PID of the process that is instantiating this message.
	 */
	public Token(RingIdentifier ringID, MemberInfo senderInfo) {
		// Starts a new token chain at sequence 0 with no aru owner.
		super(ringID, senderInfo);
		m_tokenSequenceNr = DEFAULT_TOKEN_SEQUENCE_NR;
		m_aru = DEFAULT_ARU;
		m_aruID = null;
	}

	/**
	 * The accessor for the destination field. When you do que a message the
	 * token will route it to the host that is specified in the destination
	 * field.
	 * 
	 * @return NodeInfo - the destination node for the next broadcast.
	 */
	public MemberInfo getDestination() {
		return m_destination;
	}

	/**
	 * Sets the destination node for the next broadcast.
	 * 
	 * @param value
	 *            - the node to receive the next broadcast.
	 */
	public void setDestination(MemberInfo value) {
		m_destination = value;
	}

	/**
	 * Accessor for the next rings token sequence number. The token sequence
	 * number is used to identify a token uniquely within the ring.
	 * 
	 * @return long - the next ring's sequence number.
	 */
	public long getTokenSequenceNr() {
		return m_tokenSequenceNr;
	}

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
	public long getAru() {
		return m_aru;
	}

	/**
	 * Sets the all-receive-upper field in the next token. The
	 * all-receive-upper is the highest numbered message that is known to have
	 * been received by all nodes in the ring.
	 * 
	 * @param value
	 *            - the all received upper sequence number of the next broadcast
	 */
	public void setAru(long value) {
		m_aru = value;
	}

	/**
	 * Accessor for the node that set the all-received-upper field. This
	 * property is set to null if no message has been received by the ring.
	 * 
	 * @return NodeInfo - the node that set the value of the
	 *         all-received-upper.
	 */
	public MemberInfo getAruID() {
		return m_aruID;
	}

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
	public void setAruID(MemberInfo value) {
		m_aruID = value;
	}

	/**
	 * Method to abstract the creation of a new RingMessage. This is the only
	 * way that a new message can be created from a Token.
	 * 
	 * @param senderInfo
	 *            - a MemberInfo that contains the information about the member
	 *            that is sending this message.
	 * @return IMessage - The new Message object without a sequence number.
	 */
	public abstract IToken getNextToken(MemberInfo senderInfo);

	/**
	 * Serialize a token into an xml structure. This method should be overriden
	 * by every RingMessage as it needs to serialize its own fields, but it
	 * should also be called by every overriding method.
	 * 
	 * @param parentNode
	 *            - the noe in the xml tree to which this object is to be added.
	 * @param xmlSer
	 *            - the NOMSerialization that contains the xml tree.
	 * @return int - the new node that was added by this token.
	 */
	public int serialize(int parentNode, NOMSerialization xmlSer) {
		// Serialize the parent objects fields.
		parentNode = super.serialize(parentNode, xmlSer);

		// Add the node fro this Token.
		int myNode = xmlSer.serializeNode("T", parentNode);

		// Serialize the token fields.
		xmlSer.serialize("d", m_destination, myNode);
		// The names and order here define the wire format, and deserialize must read them back the
		// same way.
		xmlSer.serialize("NR", m_tokenSequenceNr, myNode);
		xmlSer.serialize("a", m_aru, myNode);
		xmlSer.serialize("aID", m_aruID, myNode);

		// Return the node that was added.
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
	 *            - the NOMSerialization that contains the xml tree.
	 * @return int - this deserialization's node in the xml tree.
	 * @throws NOMSerializationException
	 *             if any of the fetches fail.
	 */
	public int deserialize(int parentNode, NOMSerialization xmlSer)
			throws NOMSerializationException {
		// Deserialize the parent objects fields.
		parentNode = super.deserialize(parentNode, xmlSer);
		// Find the node fro this Token.
		int myNode = xmlSer.deserializeNode("T", parentNode);

		// Deserialize the token fields.
		m_destination = (MemberInfo) xmlSer.deserializeXml("d", myNode);
		// Every field, including the destination, is replaced from the tree, so values set before
		// deserializing are lost.
		m_tokenSequenceNr = xmlSer.deserializeLong("NR", myNode);
		m_aru = xmlSer.deserializeLong("a", myNode);
		m_aruID = (MemberInfo) xmlSer.deserializeXml("aID", myNode);

		// Return the token node.
		return myNode;
	}
}
