package com.valmeren.transport.groupmembership.util;

import com.valmeren.util.logger.CordysLogger;

/**
 * Order and arrange logger tracing reference.
 */
public class RMPLogger {
    
    /** The message trace (for inbound/outbound) logger. */
    private static CordysLogger messageTraceLogger = null;
    /** The communication (join/leave) events logger. */
    private static CordysLogger communicationTraceLogger = null;
    /** The membership layer logger. */
    private static CordysLogger membershipTraceLogger = null;
    /** The ordering layer logger */
    private static CordysLogger orderingTraceLogger = null;
    
    /** The recovery logger */
    private static CordysLogger recoveryTraceLogger = null;
    
    /** The logger for the group apps. */
    private static CordysLogger groupAppTraceLogger = null;

    /** The logger for the token statistics. */
    private static CordysLogger tokenStatsTraceLogger = null;
    
    /** The logger for the eldership events. */
    private static CordysLogger eldershipTraceLogger = null;
    
    /** The logger for the windowing events. */
    private static CordysLogger windowingTraceLogger = null;

    /**
     * Returns the (lazy) logger for tracing windowing information.
     * @return The windowing tracing logger.
     */
    public static CordysLogger getWindowingTraceLogger()
    {
    	// Each logger is created on first request and cached in a static field; the check is
    	// unsynchronized, so concurrent first calls may each look it up.
    	if(windowingTraceLogger==null)
    		windowingTraceLogger = CordysLogger.getCordysLogger("Cordys.Integrator.RMP.Windowing");
    	
    	return windowingTraceLogger;
    }

    /**
     * Returns the (lazy) logger for tracing eldership information.
     * @return The eldership tracing logger.
     */
	public static CordysLogger getEldershipTraceLogger()
    {
    	// Same lazy pattern; the category name string is what trace configuration matches against.
    	if(eldershipTraceLogger==null)
    		eldershipTraceLogger = CordysLogger.getCordysLogger("Cordys.Integrator.RMP.Eldership");
    	
    	return eldershipTraceLogger;
    }

	/**
	 * Returns the (lazy) logger for tracing token statistics information. 
	 * @return The token stats tracing logger.
	 */
	public static CordysLogger getTokenStatsTraceLogger()
    {
    	// Created on first use under the TokenStatistics category.
    	if(tokenStatsTraceLogger==null)
    		tokenStatsTraceLogger = CordysLogger.getCordysLogger("Cordys.Integrator.RMP.TokenStatistics");
    	
    	return tokenStatsTraceLogger;
    }
    
    /**
     * Returns the (lazy) logger for tracing recovery information.
     * @return The recovery tracing logger.
     */
    public static CordysLogger getRecoveryTraceLogger()
    {
    	// Created on first use under the Recovery category.
    	if(recoveryTraceLogger==null)
    		recoveryTraceLogger = CordysLogger.getCordysLogger("Cordys.Integrator.RMP.Recovery");
    	
    	return recoveryTraceLogger;
    }

    /**
     * Returns the (lazy) logger for tracing ordering layer messages.
     * @return The ordering layer message tracing logger.
     */
	public static CordysLogger getOrderingTraceLogger() {
		// Created on first use under the Ordering category.
		if(orderingTraceLogger==null)
    		orderingTraceLogger = CordysLogger.getCordysLogger("Cordys.Integrator.RMP.Ordering");
    	
    	return orderingTraceLogger;
	}
	
    /**
     * Returns the (lazy) logger for tracing messages.
     * @return The message tracing logger.
     */
    public static CordysLogger getMessageTraceLogger()
    {
    	// Created on first use under the Messages category, covering inbound and outbound traffic.
    	if(messageTraceLogger==null)
    		messageTraceLogger = CordysLogger.getCordysLogger("Cordys.Integrator.RMP.Messages");
    	
    	return messageTraceLogger;
    }
    
    /**
     * Returns the (lazy) logger for tracing communication events (joins, leaves).
     * @return The communication tracing logger.
     */
    public static CordysLogger getCommunicationTraceLogger(){
        // Created on first use under the Communication category for joins and leaves.
        if (communicationTraceLogger == null) {
        	communicationTraceLogger = CordysLogger.getCordysLogger("Cordys.Integrator.RMP.Communication");
        }
        return communicationTraceLogger;
    }
    
    /**
     * Returns the (lazy) logger for tracing membership events (changes in the group).
     * @return The membership tracing logger.
     */
    public static CordysLogger getMembershipTraceLogger(){
        // Created on first use under the Membership category for group changes.
        if (membershipTraceLogger == null) {
            membershipTraceLogger = CordysLogger.getCordysLogger("Cordys.Integrator.RMP.Membership");
        }
        return membershipTraceLogger;
    }

	/**
	 * Returns the lazily created logger for group application tracing.
	 */
	public static CordysLogger getGroupAppTraceLogger() {
        if (groupAppTraceLogger == null) {
            groupAppTraceLogger = CordysLogger.getCordysLogger("Cordys.Integrator.RMP.GroupApplication");
        }
        return groupAppTraceLogger;
	}

}
