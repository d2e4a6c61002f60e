/*
 * Per-user message counters kept in a static cache keyed by the user string. Sessions are created
 * on first use and are read and pruned by BlacklistEngine. Each session carries its own expiry
 * interval and creation time.
 */
package com.valmeren.security.blacklist;

import com.valmeren.util.MRUCache;
import com.valmeren.util.system.SecurityProperties;

public class UserSession 
{
	static MRUCache cache = new MRUCache(Integer.MAX_VALUE);
	/**
	 * Read once at class load. A per-user <user>.session.time property overrides it for sessions
	 * created afterwards.
	 */
	static long userSessionExpiredTime = Long.parseLong(SecurityProperties.getProperty("blacklist", "bus.blacklist.usersession.time", "3600000"));
	public volatile int numRequests;
	public volatile int numInvalidMessages;
	public volatile int numUnknownUser;
	public volatile int numMessagesSent;
	public volatile int numMessagesReceived;
	public volatile int numTimeoutErrors;
	public volatile int numSoapFaults;
	private volatile long seesionexpiredTime;
	/**
	 * Set only at creation, so expiry counts from the user's first message, not the latest one.
	 */
	private volatile long startTime;
	
	static UserSession getSession(String user)
	{
		UserSession session	=	(UserSession)cache.get(user);
		if ( session == null )
		{
			session				=	new UserSession();
			session.seesionexpiredTime = Long.parseLong(SecurityProperties.getProperty("blacklist",user+".session.time", Long.toString(userSessionExpiredTime)));
			session.startTime = System.currentTimeMillis();
			cache.put(user, session);
		}
		return session;
	}
	static MRUCache getUserCache()
	{
		return cache;
	}
	
	public long getSessionExpiredTime()
	{
		return seesionexpiredTime;
	}
	
	public long getSessionStartTime()
	{
		return startTime;
	}	
}
