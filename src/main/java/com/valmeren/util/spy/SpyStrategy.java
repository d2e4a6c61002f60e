package com.valmeren.util.spy;

/**
 * Basic SpyStrategy interface. Implementors of a spy will provide different ways of processing the different kinds of
 * messages - regular messages and exceptions.
 */

public interface SpyStrategy
{
	/**
	 * Send a <em>message</em> to a default category.
	 * 
	 * @param message
	 *            To be sent
	 * 
	 */
	void send(String message);

	/**
	 * Send a <em>message</em> to the specified <em>category</em>.
	 * 
	 * @param message
	 *            To be sent
	 * @param category
	 *            To which the message is to be sent
	 * 
	 */
	void send(String category, String message);

	/**
	 * Send an exception to the exceptions category.
	 * 
	 */
	void send(Throwable t);

	/**
	 * Send the exception to a specified <em>category</em>
	 * 
	 * @param category
	 *            To send exception
	 * @param t
	 *            Throwable to be sent
	 * 
	 */
	void send(String category, Throwable t);
}
