package com.valmeren.soap;

import com.valmeren.security.ac.AccessControlObject;

/**
 * Wrapper class for SOAP requests that the user can manipulate. The user can
 * access the message and its XML handle.
 */
public final class Request
{
	private SOAPTransaction soapTransaction;

	/**
	 * Shared counter incremented without synchronization, so concurrent constructors can give two
	 * requests the same instance number.
	 */
	private static int instanceCounter=0;
	private int instance=0;
	/**
	 * Constructor
	 */
	public Request(SOAPTransaction soapTransaction)
	{
		instance=instanceCounter++;	
		this.soapTransaction = soapTransaction;
	}

	/**
	 * Return the access control object associated with the request
	 * @return The access control object associated with the request
	 */
	public AccessControlObject getAccessControlObject()
	{
		return soapTransaction.getUserCredentials();
	}

	/**
	 * Return the XML handle of the message
	 * @return The XML handle of the message
	 */
	public int getMessageHandle()
	{
		return soapTransaction.getRequestEnvelope();
	}
   	
	/**
	 * Sets the cancel reply flag that prevents the transaction from being replied even if a reply is generated.
	 */
	public void cancelReply()
	{
		// Only sets the flag; whether the reply is actually suppressed is decided by
		// SOAPTransaction.
		soapTransaction.cancelReply(true);
	}

	/**
	 * Returns the cancel reply flag.
	 * @return <code>true</code> if the reply is cancelled, <code>false</code> otherwise.
	 */
	public boolean isCancelled()
	{
		return (soapTransaction.isCancelled());
	}

	/**
	 * @return The timestamp of the SOAP request
	 */
	public long getTimestamp()
	{
		return soapTransaction.getTimestamp();
	}
}
