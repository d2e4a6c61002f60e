package com.valmeren.transport.groupmembership.comlayer;

import com.valmeren.transport.groupmembership.GroupMembershipException;

/**
 * Thrown by NOMSerialization when a node is missing, duplicated or cannot be read.
 */
public class NOMSerializationException extends GroupMembershipException {
    /**
     * @param msg msg
     */
    public NOMSerializationException(final String msg) {
        super(msg);
    }
    /**
     * @param msg msg
     * @param ex ex
     */
    public NOMSerializationException(final String msg, final Exception ex) {
        super(msg, ex);
    }

}
