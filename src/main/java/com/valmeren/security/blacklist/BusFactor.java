/*
 * Holds the per-factor weights and the blocking threshold that BlacklistEngine applies to user
 * session counters. All values are loaded once, from the blacklist security properties, when the
 * class is initialized.
 */
package com.valmeren.security.blacklist;

import com.valmeren.util.system.SecurityProperties;

//Soap Factors 
public class BusFactor 
{
	/**
	 * Field initializers run before the static block, so these literals are always replaced at
	 * class initialization. A missing property yields 0.0, not the literal shown here.
	 */
	public static double THRESHOLD_VALUE				=	5;
	public static double NUM_REQUESTS					=	0.2;
	public static double NUM_INVALID_MESSAGES			=	2.5;
	public static double UNKNOWN_USER					=	2.5;
	public static double NUM_MESSAGE_SENT				=	0.2;
	public static double NUM_MESSAGE_RECEVIED			=	0.2;
	public static double NUM_TIME_OUT_ERRORS			=	0.5;
	public static double NUM_SOAP_FAULTS				=	0.5;
	
	static
	{
		NUM_REQUESTS					=	Double.parseDouble(SecurityProperties.getProperty("blacklist","bus.blacklist.factor.NUM_REQUESTS", "0.0"));
		NUM_INVALID_MESSAGES			=	Double.parseDouble(SecurityProperties.getProperty("blacklist","bus.blacklist.factor.NUM_INVALID_MESSAGES", "0.0"));
		UNKNOWN_USER					=	Double.parseDouble(SecurityProperties.getProperty("blacklist","bus.blacklist.factor.UNKNOWN_USER", "0.0"));
		NUM_MESSAGE_SENT				=	Double.parseDouble(SecurityProperties.getProperty("blacklist","bus.blacklist.factor.NUM_MESSAGE_SENT", "0.0"));
		NUM_MESSAGE_RECEVIED			=	Double.parseDouble(SecurityProperties.getProperty("blacklist","bus.blacklist.factor.NUM_MESSAGE_RECEVIED", "0.0"));
		NUM_TIME_OUT_ERRORS				=	Double.parseDouble(SecurityProperties.getProperty("blacklist","bus.blacklist.factor.NUM_TIME_OUT_ERRORS", "0.0"));
		NUM_SOAP_FAULTS					=	Double.parseDouble(SecurityProperties.getProperty("blacklist","bus.blacklist.factor.NUM_SOAP_FAULTS", "0.0"));
		// Stored already divided by the total weight, to match the same division in
		// BlacklistEngine. With a threshold property of 5 and weights summing to 6.6, it becomes
		// about 0.758. Changing a weight later does not rescale this value.
		THRESHOLD_VALUE					=	Double.parseDouble(SecurityProperties.getProperty("blacklist","bus.blacklist.thresholdvalue", "0.0"))/getTotalWeightfactors();
	}
	
	//Weight Factors
	public static double getTotalWeightfactors() 
	{
		return NUM_REQUESTS + NUM_INVALID_MESSAGES + UNKNOWN_USER + NUM_MESSAGE_SENT +
		NUM_MESSAGE_RECEVIED + NUM_TIME_OUT_ERRORS + NUM_SOAP_FAULTS;
	}
}
