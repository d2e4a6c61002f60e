package com.valmeren.util.syncup;

/**
 * This exception is thrown when a client needs to use the connection to the transport but
 * the connection is already closed.
 */
public class ConnectionClosedException extends SyncUpException {
	
	/**
	 * Public constructor
	 * @param p_message	the message for this exception.
	 */
    public ConnectionClosedException(String p_message) {
        // The message passes up unchanged to SyncUpException, so callers can still catch this as
        // the general SyncUp failure.
        super(p_message);
    }
    
    /**
     * Public constructor
     * @param p_message the message for this exception.
     * @param p_cause	the cause of this exception.
     */
    public ConnectionClosedException(String p_message, Throwable p_cause) {
      // Keeping the cause lets the original transport failure show in the stack trace.
      super(p_message, p_cause);
    }
}
