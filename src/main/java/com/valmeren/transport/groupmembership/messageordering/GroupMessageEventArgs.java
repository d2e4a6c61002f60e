package com.valmeren.transport.groupmembership.messageordering;

import com.valmeren.transport.groupmembership.NOMSerializable;
import com.valmeren.transport.groupmembership.messages.PID;
import com.valmeren.transport.groupmembership.messages.RingIdentifier;

/**
 * The arguments describing the event in which a specified NOMSerializable {@code m_msg}
 * was delivered within the group with the sequence number {@code m_sequenceNumber},
 * ring {@code m_ringID} and the originating member {@code m_originatingMember}.
 */
public class GroupMessageEventArgs {
    
    /**
     * The delivered message together with where it sits in the total order: ring, sequence number
     * and sender.
     */
    public final NOMSerializable m_msg;
    public final RingIdentifier m_ringID;
    public final long m_sequenceNumber;
    public final PID m_originatingMember;

	/**
	 * Package-private, so only the message ordering package creates these events; fields are final
	 * and fixed once built.
	 */
	GroupMessageEventArgs(NOMSerializable msg,  RingIdentifier ringID, long sequenceNumber, PID originatingMember) {
        m_msg = msg;
        m_ringID = ringID;
        m_sequenceNumber = sequenceNumber;
        m_originatingMember = originatingMember;
    }
}
