package com.valmeren.transport.groupmembership;

/**
 * Thrown when the group membership configuration (addresses, ports, multicast options) is invalid or cannot be applied.
 */
public class ConfigurationException extends Exception {

    /**
     * @param message the message for this exception.
     */
    public ConfigurationException(String message) {
        // Message only; the two-argument form is there for a failure caused by another exception.
        super(message);
    }

    /**
     * @param message the message for this exception.
     * @param cause the cause of this exception.
     */
    public ConfigurationException(String message, Throwable cause) {
        // The cause is kept for getCause and printed with the stack trace.
        super(message, cause);
    }
}
