/*
 * Runs one blacklist pass over every cached user session. For each user it first applies an
 * optional per-user request limit, then the per-factor weighted thresholds from BusFactor.
 * Offenders are blocked through a Blacklist whose stores are shared with every other Blacklist
 * instance. Sessions that are blocked, or older than their expiry time, are dropped from the
 * UserSession cache, so a returning user starts again with zero counters.
 */
package com.valmeren.security.blacklist;

import com.valmeren.directory.soap.DN;
import com.valmeren.util.MRUCache;
import com.valmeren.util.system.SecurityProperties;

import java.util.Enumeration;

public class BlacklistEngine 
{
	protected Blacklist blacklist = new Blacklist();
	
	public void evaluate()
	{
		hasBlockedUsers();
	}
	
	protected void hasBlockedUsers()
	{
		// This is the same cache that SOAPRequest and SOAPResponse update from their own threads.
		MRUCache cache = UserSession.getUserCache();
		
		Enumeration userKeys = cache.keys();
		
		while(userKeys.hasMoreElements())
		{
			String userDN = (String)userKeys.nextElement();	
			UserSession userSession = (UserSession)cache.get(userDN);
			//Check Business factors If user has used soapFactors
			hasBusfactorsRetriction(DN.getDN(userDN), userSession);
			// Re-reading the cache skips a user that the per-user request check has just removed.
			if(cache.get(userDN) == null)
				continue;
			//Figure Total Ratio
			//TR = B1W1 + B2W2 + B3W3 + B4W4 + B5W5 + B6W6 + B7W7
			double totalRatioFactors = (userSession.numInvalidMessages * BusFactor.NUM_INVALID_MESSAGES) +
									   (userSession.numMessagesReceived * BusFactor.NUM_MESSAGE_RECEVIED) +
									   (userSession.numMessagesSent * BusFactor.NUM_MESSAGE_SENT) + 
									   (userSession.numRequests * BusFactor.NUM_REQUESTS) +
									   (userSession.numSoapFaults * BusFactor.NUM_SOAP_FAULTS) + 
									   (userSession.numTimeoutErrors * BusFactor.NUM_TIME_OUT_ERRORS) +
									   (userSession.numUnknownUser * BusFactor.UNKNOWN_USER);
			double totalValue = userSession.numInvalidMessages +
								userSession.numMessagesReceived+ 
								userSession.numMessagesSent+
								userSession.numRequests  + 
								userSession.numSoapFaults +
								userSession.numTimeoutErrors +
								userSession.numUnknownUser;
			// A blocked session is set to null, so it is not also tested for expiry.
			if(hasUserExceedThreshold(userSession))
			{
				blacklist.add(DN.getDN(userDN));
				cache.remove(userDN);
				userSession = null;
			}
			if(userSession != null && hasSessionExpired(userSession))
			{
				cache.remove(userDN);
				userSession = null;
			}
			
		}
	}
	/**
	 * Blocks a user whose request count exactly equals its per-user request.size property; with no
	 * property the user is not checked.
	 */
	protected void hasBusfactorsRetriction(DN userDN, UserSession userSession)
	{
		if(!SecurityProperties.getProperty("blacklist",userDN+".request.size","").equals(""))
		{
			// A non-numeric value makes parseLong throw NumberFormatException, which ends this
			// pass and reaches the daemon's retry handler.
			long size = Long.parseLong(SecurityProperties.getProperty("blacklist",userDN+".request.size","0"));
			if(size == userSession.numRequests)
			{
				blacklist.add(userDN);
				UserSession.getUserCache().remove(userDN.toString());
				userSession = null;
			}
		}
	}
	
	private boolean hasUserExceedThreshold(UserSession userSession)
	{
		if(userSession == null)
			return false;
		double thresholdvalue = BusFactor.THRESHOLD_VALUE;
		// Each factor is judged on its own, not summed. The weighted count is divided by the total
		// weight and by 100, then compared with a threshold that BusFactor has already divided by
		// the same total. The test therefore reduces to count times weight reaching 100 times the
		// configured threshold. With a threshold of 5 and a weight of 2.5, the cut-off lies at 200
		// counts, so 201 unknown-user faults block the user and 199 do not.
		double weightFactor   = (userSession.numInvalidMessages * BusFactor.NUM_INVALID_MESSAGES) / (BusFactor.getTotalWeightfactors()) /100;
		if(weightFactor >= thresholdvalue)
		{
			return true;
		}
		weightFactor   = (userSession.numMessagesReceived * BusFactor.NUM_MESSAGE_RECEVIED) / (BusFactor.getTotalWeightfactors()) /100;
		if(weightFactor >= thresholdvalue)
		{
			return true;
		}
		weightFactor   = (userSession.numMessagesSent * BusFactor.NUM_MESSAGE_SENT) / (BusFactor.getTotalWeightfactors()) /100;
		if(weightFactor >= thresholdvalue)
		{
			return true;
		}
		weightFactor   = (userSession.numRequests * BusFactor.NUM_REQUESTS) / (BusFactor.getTotalWeightfactors()) /100;
		if(weightFactor >= thresholdvalue)
		{
			return true;
		}
		weightFactor   = (userSession.numSoapFaults * BusFactor.NUM_SOAP_FAULTS) / (BusFactor.getTotalWeightfactors()) /100;
		if(weightFactor >= thresholdvalue)
		{
			return true;
		}
		weightFactor   = (userSession.numTimeoutErrors * BusFactor.NUM_TIME_OUT_ERRORS) / (BusFactor.getTotalWeightfactors()) /100;
		if(weightFactor >= thresholdvalue)
		{
			return true;
		}
		weightFactor   = (userSession.numUnknownUser * BusFactor.UNKNOWN_USER) / (BusFactor.getTotalWeightfactors()) /100;
		if(weightFactor >= thresholdvalue)
		{
			return true;
		}
		return false;
	}
	
	private boolean hasSessionExpired(UserSession userSession)
	{
		long now = System.currentTimeMillis();
		// Measured from session creation, not from the last activity. With the default of 3600000
		// ms, a session created an hour or more ago has expired.
		long pendingPeriod = now - userSession.getSessionStartTime();
		if(pendingPeriod >= userSession.getSessionExpiredTime())
			return true;
		return false;
	}

}
