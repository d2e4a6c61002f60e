package com.valmeren.transport.groupmembership.messages;

import com.valmeren.transport.groupmembership.NOMSerializable;

/**
 * A ConfigChangeMessage announces a new regular or transitional configuration of the Totem ring. This
 * message contains the relevant information when receiving a configuration of the group.
 */
public interface IConfigChangeMessage extends IMessage, NOMSerializable {

    /**
     * Id of the configuration, which contains the members.
     * @return The id of the configuration.
     */
    public RingIdentifier getConfID();

    /**
     * Unique identifier of a configuration message
     *
     * @return The identifier of this configuration message.
     */
    public String getMessageID();

    /**
     * All group members
     * @return All group members
     */
    public MemberInfo[] getMembership();

    /**
     * Indicates whether the delivering group member has been part of the previous
     * configuration of the ring. Defines if the current group member is elder coming from
     * a previous configuration.
     *
     * @return true if the sender was elder, false otherwise.
     */
    public boolean isElder();

    /**
     * Defines if it is a transitional or a regular configuration.
     *
     * @return True if it is a regular configuration, false otherwise.
     */
    public boolean isRegular();
}
