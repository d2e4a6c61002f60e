package com.valmeren.transport.groupmembership.messages;

/**
 * When a DiscoveryMessage is received during the Totem Ring Operational state,
 * a processor will enter Gather state and will broadcast a JoinMessage. The
 * JoinMessage informs other processors in Gather state that they have to agree
 * on a new configuration.
 */
public interface IJoinMessage extends IMessage {

    /**
     * Gets the procSet considered in this JoinMessage.
     *
     * @return The procSet for this JoinMessage.
     */
    public MemberInfo[] getProcSet();

    /**
     * Gets the failSet considered in this JoinMessage.
     *
     * @return The failSet for this JoinMessage.
     */
    public MemberInfo[] getFailSet();

    /**
     * Gets a list of the last memberships the sender
     * observed.
     *
     * @return The old previous memberships of this sender.
     */
    public MemberInfo[] getMembership();

    /**
     * Updates the old previous memberships list.
     *
     * @param value The new value for the membership.
     */
    public void setMembership(MemberInfo[] value);

    /**
     * Gets the ring sequence number for the sender.
     */
    public RingIdentifier getRingSeq();
}
