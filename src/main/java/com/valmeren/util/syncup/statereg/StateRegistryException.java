package com.valmeren.util.syncup.statereg;

/**
 * A StateRegistryException is thrown when an operation fails an error is encountered. This is raised when
 * insert/update/delete operations fails.
 */
public class StateRegistryException extends Exception {

    /**
     * Creates a new StateRegistryException with an error message and error exception that caused this exception.
     * 
     * @param aMsg
     *            Message describing the error
     * @param aCause
     *            The root cause of this exception
     */
    public StateRegistryException(String aMsg, Throwable aCause) {
        // Keeps the cause so callers can see the underlying SyncUp failure behind an insert,
        // update or delete.
        super(aMsg, aCause);
    }

    /**
     * Creates a new StateRegistryException with an error message.
     * 
     * @param aMsg
     *            Message describing the error
     */
    public StateRegistryException(String aMsg) {
        // Used where there is no underlying cause, such as when this host's PID is not yet known.
        super(aMsg);
    }
}
