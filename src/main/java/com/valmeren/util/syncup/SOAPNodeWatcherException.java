package com.valmeren.util.syncup;

/**
 * This exception can be thrown by the SOAP Node watcher class.
 * 
 * 
 */
public class SOAPNodeWatcherException extends Exception {
	/**
	 * Default constructor.
	 * 
	 * @param msg
	 *            the exception message.
	 */
	public SOAPNodeWatcherException(String msg) {
		// A checked exception, so constructor callers must handle a bad SOAP node DN.
		super(msg);
	}
}
