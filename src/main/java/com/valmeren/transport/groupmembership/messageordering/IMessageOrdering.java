package com.valmeren.transport.groupmembership.messageordering;

import com.valmeren.transport.groupmembership.GroupMembershipException;
import com.valmeren.transport.groupmembership.NOMSerializable;
import com.valmeren.transport.groupmembership.messages.IRegularMessage;
import com.valmeren.transport.groupmembership.messages.MemberInfo;
import com.valmeren.transport.groupmembership.messages.RingIdentifier;

/**
 * Contract between the membership state machine and the ordering layer that stores, retransmits
 * and delivers regular messages.
 */
public interface IMessageOrdering {

	/**
	 * Gets an application message to be broadcast in the current token
	 */
	NOMSerializable getMessageToBroadcast();
	
	/** 
	 * Notifies the message controller of the received aru value of a token.
	 */
	void allReceivedUpTo(long aru);
	
	
	/**
	 * Gets a message for retransmission
	 */
	IRegularMessage getMessageToRetransmit(long seq);
	
	/**
	 * Attempts to fill holes in the token seq number list by requesting
	 * messages for re-transmission.
	 */
	long[] getMissingIndexes();


	/**
	 * Receives and stores a message and delivers it to the appropriate
	 * groupCommunicator instance.
	 * @param message The received message
	 * @throws GroupMembershipException
	 */
	public void addNewMessage(IRegularMessage message) throws GroupMembershipException;
	
	/** called by the membership controller when starting a membership transition */
	public void startTransition();
	
	/** called by the membership controller when abandoning a membership transition */
	public void abandonTransition();	
	/**
	 * handle any cleanup that must be performed if a catastrophic exception occurs in
	 * the membership module.
	 */
	public void onCatastrophicException(GroupMembershipException ex);
	/**
	 * do whatever should be done if we get any other error at execution
	 * @param ex
	 */
	public void onExecutionException(GroupMembershipException ex);
	
	/**
	 * Closes a membership transition: messages up to safeIndex belong to the old ring, the new and
	 * transitional memberships are installed, and lowRingAru bounds what was received by all
	 * members of the old ring.
	 */
	public void endTransition(long safeIndex, RingIdentifier oldRingID, RingIdentifier newRingID, MemberInfo[] myNewMemb, MemberInfo[] myTransMemb, long lowRingAru, boolean imTransportFacility);

	/**
	 * Gets the count of how many messages have been broadcast around the ring
	 */
	int getCount();
	
	/**
	 * Get a statistic to see the total number of messages sent in total
	 */
	long getTotal();
	
	/**
	 * Gets the count of how many messages are yet to be broadcast around the ring
	 */
	int getOutPending();

	/**
	 * Gets the 'low water mark' index for this servers aru values 
	 */
	long getLowWaterIndex();

	/**
	 * Gets the 'high water mark' index for this servers aru values
	 */
	long getHighWaterIndex();
	
	/**
	 * Gets the number of message that have been agreed
	 */
	int getAgreedNumber();

	
	/**
	 * Gets the index of the safe message
	 */
	long getSafeIndex();
	
	/**
	 * Gets the start index of the message ordering
	 */
	long getStartIndex();

}
