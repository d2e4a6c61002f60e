package com.valmeren.applicationconnector.uddi;

/**
 * WebServiceInvocationException is thrown when invoking a web service fails. The fault code and
 * the message become the SOAP faultcode and faultstring of the response.
 */
class WebServiceInvocationException extends Exception
{
	private String faultCode;

	WebServiceInvocationException(String faultCode, String faultString)
	{
		super(faultString);
		this.faultCode = faultCode;
	}

	String getFaultCode()
	{
		return faultCode;
	}
}
