package com.valmeren.transport.groupmembership;

/**
 * Thrown when the group membership protocol (communication, ordering, membership states) fails.
 */
public class GroupMembershipException extends Exception {

    /**
     * @param message the message for this exception.
     */
    public GroupMembershipException(String message) {
        // Message only; the two-argument form keeps the underlying exception.
        super(message);
    }

    /**
     * @param message the message for this exception.
     * @param cause the cause of this exception.
     */
    public GroupMembershipException(String message, Throwable cause) {
        // The cause is kept for getCause and printed with the stack trace.
        super(message, cause);
    }
}
