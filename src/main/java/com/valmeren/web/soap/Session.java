package com.valmeren.web.soap;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.util.system.Native;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A single session.
 */
public class Session
{
	//SessionTable-This data structure is used to store active sessions.
    private static Hashtable sessions         = new Hashtable();
    //Cleaning up thread for cleaning up the expired sessions.
    private static SessionCleaner sessionCleanupThread = null;
    static CordysLogger gateway_soapLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Gateway.SOAP");

    private String                  username;
    private String                  sessionId;

    private long                    creationTime;
    private long                    lastAccessedTime  ;
    //duration for which the seession has to be valid
    private long                    duration;
    //flag to check for expiry of session
    private boolean                 hasExpired;
    
    /**
     * Returns the session with the given Id, or null if it is not found.
     */
    public static Session getSession(String sessionId)
    {
    	
    	// Hashtable rejects null keys, so a null id is answered here directly.
    	if (sessionId == null) {
    		return null;
    	}
        // Every miss is logged as a warning. The caller gets null and must handle it.
        Session session = (Session)sessions.get(sessionId);
        if(gateway_soapLogger.isWarningEnabled()) 
        {
        	if(session == null)
        	{
        		gateway_soapLogger.warn("The session could not be found.");
        	}
        }
        return session;
    }

    /**
     * Creates a new session for specified user, with a specific session
     * duration in milliseconds, and registers it in the session table.
     */
    public static Session createSession(String username, long duration)
    {
    	
        Session session = new Session(username,duration);
    	
    	//Add sessionID to SessionTable along with session attributes (only session Id)
        sessions.put(session.getSessionId(), session);
        
        if(gateway_soapLogger.isDebugEnabled()) 
        {
        	gateway_soapLogger.debug("Created session '"+session.getSessionId()+"'");
        }
        return session;
    }
    
    /**
     * Invalidates a single web session, despite missing permissions.
     * 
     */
    public static boolean invalidate(String wcpsessionId)
    {
    	if(gateway_soapLogger.isDebugEnabled()) 
        {
        	gateway_soapLogger.debug("Invalidating the '"+wcpsessionId+"' session");
        }
    	 // Hashtable.remove throws on a null key. Invalidate checks for a null or empty id before
    	 // calling.
    	 Object sessionObject = sessions.remove( wcpsessionId );

         if( sessionObject != null )
         {
             //session removed.
             return true;
         }
         else
         {
        	//invalid session.
             return false;
         }

    }

    /**
     * Creates a new session for specified user, with a specific session
     * duration in milliseconds. Starts the cleaner thread if it is not running yet.
     */
    private Session(String username, long duration)
    {
        // Only the first session created starts the cleaner. The thread then runs until
        // interrupted.
        if (sessionCleanupThread == null)
        {
            sessionCleanupThread = new SessionCleaner();
            sessionCleanupThread.start();
        }

    	//Set session attributes
        this.username = username;
        this.creationTime = System.currentTimeMillis();
        this.lastAccessedTime = this.creationTime;
        // A fresh GUID, "--" and the username, e.g. "<guid>--<user>". The GUID keeps ids distinct
        // for the same user.
        this.sessionId = Native.createGuid() + "--" + username;
        this.duration = duration;
        
        if(gateway_soapLogger.isDebugEnabled()) 
        {
        	gateway_soapLogger.debug("A session, '"+this.sessionId+"', was created for '"+username+"', for '"+this.duration+"' milliseconds.");
        }
        
        
    }

    /**
     * Checks whether the this session has expired. This means that it hasn't been used
     * for a period matching the session duration.
     */
    public boolean expired()
    {
        // Unlike idleTooLong, a check that finds the session live counts as a use and moves
        // lastAccessedTime forward. Active use therefore keeps it alive. Once expired, the flag
        // stays set and the session leaves the table. With duration 60000 and last access at 0, a
        // check at 60001 expires it; at 60000 it is still live.
        long currentAccess = System.currentTimeMillis();
        if (currentAccess - lastAccessedTime > this.duration)
        {
        	this.hasExpired = true;
        }
        else
        {
        	this.lastAccessedTime = currentAccess;
        }
        
        if (this.hasExpired)
        {
        	if(gateway_soapLogger.isDebugEnabled()) 
            {
        		gateway_soapLogger.debug("Removing expired session '"+this.sessionId+"'");
            }
            
            synchronized (sessions)
            {
            	sessions.remove(this.sessionId);
            }
        }

        return this.hasExpired;
    }

    /**
     * Checks whether this session has been idle longer than its duration,
     * without counting the check itself as a use of the session.
     */
    private boolean idleTooLong()
    {
        // Leaves lastAccessedTime untouched, so counting and cleaning never extend a session.
        if (System.currentTimeMillis() - lastAccessedTime > this.duration)
        {
        	this.hasExpired = true;
        }
        return this.hasExpired;
    }

    /**
     * Returns the username of the session's owner.
     */
    public String getUsername()
    {
        return this.username;
    }

    /**
     * Returns the session's Id.
     */
    public String getSessionId()
    {
        return this.sessionId;
    }
    
    //Returns the no of Active Sessions
    public static int getNumberOfActiveSessions()
    {
    	// Counts sessions not idle longer than their duration. Idle ones get their flag set but
    	// stay in the table.
    	int activeSessions = 0;
    	Enumeration enums = sessions.keys( );
    	while (enums.hasMoreElements()) 
        {
            String sessionId = (String)enums.nextElement();
            Session session  = (Session)sessions.get( sessionId );
            if(!session.idleTooLong())
            	activeSessions++;
        }
        return activeSessions ;
    }
    
    //Returns the no of sessions still held in the session table
    public static int getNumberOfInValidSessions()
    {
    	// Every session still in the table is counted, live or idle.
    	return sessions.size();
    }
    
    //Clearing Expired Sessions
    public static void clearInavlidSessions()
	{
    	if(gateway_soapLogger.isDebugEnabled()) 
        {
        	gateway_soapLogger.debug("Clearing expired sessoins");
        }
        
        // Iterates over a copy so removals from the live table cannot disturb the enumeration. A
        // session added after the copy is handled on the next pass.
        Hashtable clonedSessions = (Hashtable)sessions.clone();
        Enumeration enums = clonedSessions.keys( );
        while (enums.hasMoreElements()) 
        {
            String sessionId = (String)enums.nextElement();
            Session session  = (Session)clonedSessions.get( sessionId );
            
            if (session.idleTooLong())
            {
            	if(gateway_soapLogger.isDebugEnabled()) 
                {
                	gateway_soapLogger.debug("Removing expired session '"+ sessionId +"'");
                }
                
                synchronized (sessions)
                {
                	sessions.remove(sessionId);
                }
            }
        }
	}
    
    /**
     * Thread that is started when the first session is created. The cleaner
     * is responsible for clearing expired sessions from the table sessions.
     */
    private static class SessionCleaner
    	extends Thread
    {
    	public void run()
    	{
            
            // Twice the configured session duration, e.g. "1800000" gives 3600000 ms. A missing,
            // unparsable, zero or negative value falls back to one hour.
            long sleepInterval = 0;
            try 
            {
                String value = EIBProperties.getProperty( "com.valmeren.web.soap.Session.duration", null);
                if (value != null)
                {
                    sleepInterval = Long.parseLong(value) * 2;
                }
            }
            catch( NumberFormatException ignorable )
            {
            }
            if (sleepInterval <= 0)
            {
            	sleepInterval = 3600000; //1 Hr repetitively
            }

            try
            {            
    	        // Stops on interrupt, during sleep or between passes. The flag is restored on the
    	        // way out.
    	        while ( !Thread.interrupted() )
    	        {
    	            Thread.sleep( sleepInterval);
    	            Session.clearInavlidSessions();
    	        }
    	    }
    	    catch ( InterruptedException ie )
    	    {
    	        // interrupted
    	        Thread.currentThread().interrupt();
    	    }
    	}
    
    }
}
