package com.valmeren.directory.schema;

import java.util.HashSet;
import java.util.Set;

/**
 * An exception that is thrown when one or more schema criteria are violated.
 *
 */
public class DirectorySchemaViolationException extends Exception {	
	/**
	 * A set, so adding the same message twice keeps one copy, and the order of messages in the
	 * report is not fixed.
	 */
	private Set errMessages = new HashSet();
	public DirectorySchemaViolationException(final String message) {
		super(message);
	}
	public DirectorySchemaViolationException(final String message, final Throwable cause) {
		super(message, cause);		
	}	
	/**
	 * adds a message to the schema error report
	 * @param errMessage the message
	 */
	void addErrorMessage(final String errMessage) {
		errMessages.add(errMessage);	
	}
	
	/**
	 * Returns all error messages that belong to this exception (schema related errors)
	 * @return the error messages
	 */
	public String[] getSchemaErrorMessages() {
		// When no messages were added this returns an empty array, not null.
		String[] errors = new String[errMessages.size()];
		return (String[])errMessages.toArray(errors);		
	}
	
	/**
	 * Creates a single string out of all the error messages (split by a newline char).
	 * @return the combined error messages
	 */
	public String getErrorSchemaReport() {
		// Each message ends with a newline, so two messages give "a\nb\n", and no messages give an
		// empty string.
		String errorSchemaReport = "";
		final String[] errorMessages = this.getSchemaErrorMessages();
		for(int i = 0; i < errorMessages.length; i++) {				
			errorSchemaReport = errorSchemaReport + errorMessages[i] + "\n";
		}
		return errorSchemaReport;
	}	
}
