package com.valmeren.transport.groupmembership.messages;

import com.valmeren.transport.groupmembership.comlayer.NOMSerialization;
import com.valmeren.transport.groupmembership.comlayer.NOMSerializationException;

/**
 * This is the base class for all different types of messages that can be sent between processors in the
 * network (on the Totem Single Ring Protocol level).
 */
public class Message implements IMessage {

    /**
     * Sequence number stamped by the sender to order messages being sent within
     * a configuration.
     */
    protected long m_sequenceNr;

    /**
     * The member who has actually sent the message. It does not describe the overall
     * originator of the message; it signifies just the one that has sent it.
     */
    protected MemberInfo m_senderInfo;

    /**
     * ID of the configuration during which the message was sent.
     */
    protected RingIdentifier m_ringID;

    /**
     * Default constructor that is needed for the deserialization of NOM objects
     */
    public Message() {
        // A default Message starts with ring 0 and no sender, and serialize then writes a null
        // sender.
        m_ringID = new RingIdentifier(0);
        m_senderInfo = null;
    }

    /**
     * References are copied, not the objects, so the sender info and ring ID are shared with src.
     */
    protected Message(IMessage src) {
        this.m_senderInfo = src.getSenderInfo();
        this.m_ringID = src.getRingID();
        this.m_sequenceNr = src.getSequenceNr();
    }

    /**
     * @param ring  Configuration associated with this message.
     * @param sender This is the sender as in the sender of the message; processorID.
     */
    public Message(RingIdentifier ring, MemberInfo sender) {
        // The sequence number is left at 0 until setSequenceNr is called.
        this.m_senderInfo = sender;
        this.m_ringID = ring;
    }

    /**
     * Gets the sequence number of a message on the Totem Ring within the configuration
     * for which it was sent.
     *
     * @return The sequence number of the message.
     */
    public long getSequenceNr() {
        return m_sequenceNr;
    }

    /**
     * Sets the sequence number of a message on the Totem Ring within the configuration
     * for which it was sent.
     *
     * @param value The new sequence number of this message.
     */
    public void setSequenceNr(long value) {
        m_sequenceNr = value;
    }

    /**
     * The member who has actually sent the message. It does not describe the overall
     * originator of the message; it signifies just the one that has sent it.
     *
     * @return The identifier of the sender of the current message.
     */
    public MemberInfo getSenderInfo() {
        return m_senderInfo;
    }

    /**
     * ID of the configuration the message belongs to.
     *
     * @return ID of the configuration the message belongs to.
     */
    public RingIdentifier getRingID() {
        return m_ringID;
    }

    /**
     * Sets the ID of the configuration the message belongs to.
     *
     * @param value The ID of the configuration the message belongs to.
     */
    public void setRingID(RingIdentifier value) {
        m_ringID = value;
    }

    /**
     * Subclasses call this first and nest their own node under the "M" node it returns.
     */
    public int serialize(int parentNode, NOMSerialization xmlSer) {
        int myNode = xmlSer.serializeNode("M", parentNode);
        xmlSer.serialize("nr", m_sequenceNr, myNode);
        xmlSer.serialize("si", m_senderInfo, myNode);
        xmlSer.serialize("rID", m_ringID, myNode);
        return myNode;
    }

    /**
     * Each subclass deserializer calls this first and then reads its own node from the returned
     * one, so the nesting must match serialize.
     */
    public int deserialize(int parentNode, NOMSerialization xmlSer) throws NOMSerializationException {
        int myNode = xmlSer.deserializeNode("M", parentNode);
        m_sequenceNr = xmlSer.deserializeLong("nr", myNode);
        m_senderInfo = (MemberInfo) xmlSer.deserializeXml("si", myNode);
        m_ringID = (RingIdentifier) xmlSer.deserializeXml("rID", myNode);
        return myNode;
    }
}
