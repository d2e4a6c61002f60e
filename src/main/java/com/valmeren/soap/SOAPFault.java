package com.valmeren.soap;

/**
 * SOAP Fault
 * 
 */
public class SOAPFault extends Exception {

	private String faultCode;

	private String faultString;
   
	private String actor;

	private String detail;

	/**
	 * Create a SOAP fault
	 * @param faultCode The fault code.
	 * @param faultString The fault string.
	 * @param actor The fault actor (can be null)
	 * @param detail The detail part of the fault (can be null)
	 */
   
	public SOAPFault(String faultCode, String faultString, String actor, String detail) {
		
		// The message is built before the null checks, so a missing part shows as "null" in the
		// text only if the checks pass.
		super ("\nFault Code:\t" + faultCode + "\nFault String:\t" + faultString + "\nActor:\t" + 
			   actor + "\nDetail:\t" + detail);
  
		// Fault code and fault string are mandatory; actor and detail may be null and are stored
		// as given.
		if (faultCode == null)
		{
			throw new NullPointerException("Cannot create SOAP fault without fault code");
		}
		if (faultString == null)
		{
			throw new NullPointerException("Cannot create SOAP fault without fault string");
		}
		this.faultCode = faultCode;
		this.faultString = faultString;
		this.actor = actor;
		this.detail = detail;
	}
   
  	/**
	 * Create a SOAP fault without a fault actor or detail
	 * @param faultCode The fault code.
	 * @param faultString The fault string.
	 */
   
	public SOAPFault(String faultCode, String faultString) {
	   
		// Actor and detail become null, so getActor and getDetail return null for faults made this
		// way.
		this(faultCode, faultString, null, null);
	}

	/**
	 * Return the fault string.
	 * @return The fault string.
	 */
   
	public String getFaultString() {
		return faultString;
	}
	
	/**
	 * Return the fault code.
	 * @return The fault code.
	 */
	public String getFaultCode() {
		return faultCode;
	}
   
  	/**
	 * Return the fault actor.
	 * @return The fault actor.
	 */
   
	public String getActor() {
		return actor;
	}
   
   	/**
	 * Return the detail part of the fault.
	 * @return The fault detail.
	 */

	public String getDetail() {
		return detail;
	}
	
}
