/*
 * Checked exception for failures in loading or saving settings; its constructors take a message, a
 * message with a cause, or just a cause.
 */
package com.valmeren.management;

/** Thrown by implementations of ISettingsPersistenceHandler. */
public class SettingsPersistenceException extends Exception {

	/**
	 * A fixed serial version keeps serialized instances compatible between builds.
	 */
	private static final long serialVersionUID = 3257570619939174710L;
	
	@SuppressWarnings("javadoc")
	public SettingsPersistenceException(String message) {
        super(message);
    }
    
	@SuppressWarnings("javadoc")
    public SettingsPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
    
	@SuppressWarnings("javadoc")
    public SettingsPersistenceException(Throwable cause) {
        super(cause);
    }

}
