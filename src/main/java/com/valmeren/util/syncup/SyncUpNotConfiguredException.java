package com.valmeren.util.syncup;

/**
 * This exception is thrown when the SyncUp is not configured.
 */
public class SyncUpNotConfiguredException extends SyncUpException {
	
	/**
	 * Public constructor.
     * @param p_message the message for this exception.
     */
    public SyncUpNotConfiguredException(String p_message) {
        // A subtype, so existing SyncUpException handlers also catch it.
        super(p_message);
    }
}
