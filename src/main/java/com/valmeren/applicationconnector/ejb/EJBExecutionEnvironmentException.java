/*
 * Checked exception that the EJB execution environment throws for bad jar paths, unknown beans and
 * wrapped reflection failures.
 */
package com.valmeren.applicationconnector.ejb;

class EJBExecutionEnvironmentException extends Exception
{
	EJBExecutionEnvironmentException()
	{
		super();
	}

	EJBExecutionEnvironmentException(String msg)
	{
		super(msg);
	}
}
