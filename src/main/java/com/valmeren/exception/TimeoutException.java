/*
 * BusException signalling that a wait ran out; carries only a message.
 */
package com.valmeren.exception;

public class TimeoutException extends BusException
{

	public TimeoutException(String message)
	{
		super(message);
	}

}
