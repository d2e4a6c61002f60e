package com.valmeren.util.syncup;

/**
 * This exception is thrown when an error occurs in SyncUp, typically network,
 * transport problems.
 */
public class SyncUpException extends Exception {
	
	/**
	 * Public constructor
	 * @param message	the message for this exception.
	 */
    public SyncUpException(String message) {
        // Checked, so callers must handle network and transport failures.
        super(message);
    }
    
    /**
     * Public constructor
     * @param message the message for this exception.
     * @param p_cause	the cause of this exception.
     */
    public SyncUpException(String message, Throwable p_cause) {
        // Keeps the underlying cause for diagnosis.
        super(message, p_cause);
    }
}
