package com.valmeren.transport.groupmembership.messages;

/**
 * When a new processor on the Totem Single Ring Protocol initializes, it sends a DiscoveryMessage to
 * discover all the processors in its neighborhood. When replying to this message, a processor includes
 * all the members in Gather, Commit or Operational state known to it in the DiscoveryMessage.
 * <p/>
 * The new processor can collect all the other processors in the neighborhood and therefore there is no
 * designated leader. The processor with the smallest member ID in the neighborhood serves as a leader
 * for the Gather/Commit phase of the Totem Ring Protocol.
 */
public interface IDiscoveryMessage extends IMessage {

    /**
     * Gets the designated leader for Gather and Commit in the Totem Operational Ring Protocol.
     *
     * @return The designated leader among the members of this DiscoveryMessage.
     */
    public MemberInfo getRepresentative();

    /**
     * Gets a list of all members known to the Originator of this discovery message.
     *
     * @return A list of all MemberInfo known to the Originator.
     */
    public MemberInfo[] getMembers();

    /**
     * Returns the number of members known to the originator of the discovery message.
     *
     * @return The number of members known to the originator of the discovery message.
     */
    public int getMembersCount();
}
