package com.valmeren.transport.groupmembership.token;

import com.valmeren.transport.groupmembership.messages.MemberInfo;
import com.valmeren.transport.groupmembership.messages.RingIdentifier;

/**
 * Interface to be implemented by commit token. The commit token is used in the
 * commit phase of the membership protocol.
 * 
 */
public interface ICommitToken extends IToken {
	/**
	 * Accessor for the member list in the commit token. The next ring is known
	 * after the commit token includes the member list of the next ring
	 * 
	 * @return MemberInfo[] - List of members in the next ring.
	 */
	public MemberInfo[] getMemberList();

	/**
	 * Accessor for the elder list in the commit token. The elder list is used
	 * to identify what nodes that are regarded as elders by other nodes. A node
	 * becomes an elder when it receives the commit-token the first rime.
	 * 
	 * @return MemberInfo[] - List of elders in the commit token.
	 */
	public MemberInfo[] getElderList();

	/**
	 * Adds a new node to the members list in the commit token.
	 * 
	 * @param info
	 *            - information about the info object to append
	 */
	public void addNewMemberInfo(MemberInfo info);

	/**
	 * Adds information about an elder node to the commit token message.
	 * 
	 * @param elderInfo
	 *            - information about the elder node.
	 */
	public void addElderInfo(MemberInfo elderInfo);

	/**
	 * Ring identifier of the generated token.
	 * 
	 * @return RingIdentifier - the next-ring-id as stored in the Commit-ring
	 *         home.
	 */
	public RingIdentifier getNextRingID();

	/**
	 * Sets the ring identifier to be used for the next ring.
	 * 
	 * @param value
	 *            - the ring identifier for the next ring.
	 */
	public void setNextRingID(RingIdentifier value);

	/**
	 * Getter for the Emergency shut-down flag.
	 * 
	 * @return bool - true if the emergency shut-down message is to be raised.
	 */
	public boolean getEmergencyShutdown();
}
