package com.valmeren.applicationconnector.uddi;

/**
 * UDDICallException is the exception class which will be thrown by the UDDICallService. 
 */
class UDDICallException extends Exception{ 
	private String faultCode;
	private String details = null; 
	/**
	 * Fault code and string map onto SOAP faultcode and faultstring; details stay null unless
	 * given.
	 */
	UDDICallException(String faultCode, String faultString){
		super(faultString);
		this.faultCode = faultCode;
	}
	UDDICallException(String faultCode, String faultString, String details){
		super(faultString);
		this.faultCode = faultCode;
		this.details = details;
	}
	/**
	 * Leaves the fault code null.
	 */
	UDDICallException(String msg){
		super(msg);
	}
	String getFaultCode(){
		return faultCode;
	}
	String getDetail(){
		return details;
	}
}
