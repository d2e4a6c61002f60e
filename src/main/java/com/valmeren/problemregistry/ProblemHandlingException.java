package com.valmeren.problemregistry;

/**
 * Adapter exception class to wrap exceptions pertaining to problem registry and problem monitor.
 */
public class ProblemHandlingException extends Exception
{
	/**
	 * Creates the exception with no message and no cause.
	 */
	public ProblemHandlingException ()
	{
		super();
		
	}

	/**
	 * Constructs the exception using the message passed.
	 * @param message string - details of the exception
	 */
	public ProblemHandlingException (String message)
	{
		super(message);
	}

	/**
	 * Constructs the exception using the message and Throwable object passed.
	 * @param message - string details of the exception
	 * @param cause Throwable object 
	 */
	public ProblemHandlingException (String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Constructs the exception using the Throwable object passed.
	 * @param cause Thowable object
	 */
	public ProblemHandlingException (Throwable cause)
	{
		super (cause);
	}

}
