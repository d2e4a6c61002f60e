package com.valmeren.transport.groupmembership.messages;

import com.valmeren.transport.groupmembership.NOMSerializable;

/**
 * This is the base class for all different types of messages that can be sent between processors in the
 * network (on the Totem Single Ring Protocol level).
 */
public interface IMessage extends NOMSerializable {

    /**
     * The member who has actually sent the message. It does not describe the overall
     * originator of the message; it signifies just the one that has sent it.
     *
     * @return The identifier of the sender of the current message.
     */
    public MemberInfo getSenderInfo();

    /**
     * ID of the configuration during which this message was sent.
     *
     * @return The ID of the configuration during which this message was sent.
     */
    public RingIdentifier getRingID();

    /**
     * Sets the ID of the configuration during which this message was sent.
     *
     * @param value The new ID of the configuration during which this message was sent.
     */
    public void setRingID(RingIdentifier value);

    /**
     * Sequence number stamped by the sender to order messages being sent within
     * a configuration.
     *
     * @return The sequence number stamped by the sender to order messages
     *         being sent within a configuration.
     */
    public long getSequenceNr();

    /**
     * Sets the sequence number stamped by the sender to order messages
     * being sent within a configuration.
     *
     * @param value The sequence number stamped by the sender to order messages
     *         being sent within a configuration.
     */
    public void setSequenceNr(long value);
}
