package com.valmeren.problemregistry;

/**
 * Problems monitor who monitors different problems for 
 * automatic resolving.
 */

public class ProblemMonitor
{
    /**
     * reference of registry instance to use
     */
    ProblemRegistry m_manager;

    /**
     * owner of this monitor object
     */
    final IProblemOwner m_owner;

    /**
     * originator ID for problems
     */
    final String m_originatorID;

    /**
     * Time duration in milliseconds (default 1 minute)
     */
    volatile long m_checkInterval = 60000;

    private volatile boolean m_started = false;
    
    
    /**
     * Constructs an instance for monitoring one class of problems
     * 
     * @param ownerHandle         intended executor component/class
     * @param problemOriginatorID the ID of the module/component/class which will be the originator of problems
     */
    public ProblemMonitor(IProblemOwner ownerHandle,
                          String problemOriginatorID) throws ProblemHandlingException
    {
        String owner = ownerHandle != null ? ownerHandle.getProblemOwnerId() : null;
        
        // Both identifiers must be non-blank, because they make up the monitor thread name and the
        // originator filter.
        if ((owner == null) || (problemOriginatorID == null) || (owner.trim().length() == 0) || (problemOriginatorID.trim().length() == 0))
        {
            throw new ProblemHandlingException ( " Owner and Originator should not be NULL or empty.");
        }    
        this.m_owner = ownerHandle;
        m_manager = m_owner.getProblemRegistry();
        this.m_originatorID = problemOriginatorID;
        // unique monitor thread name
        m_name = "ProblemMonitorThread_" + problemOriginatorID + "_" + owner;
    }


    /**
     * Start the thread to start monitoring problems
     */
    public synchronized void startMonitoring()
    {
    	// Calling this more than once starts only one thread until stopMonitoring is called.
    	if (!m_started)
    	{
    		m_monitor = new MonitorThread(m_name, this);
    		m_monitor.start();
    		m_started = true;
    	}
    }

    
    /**
     * Stops the monitor thread from monitoring
     * <p>This is a thread safe method and will interrupt the monitoring thread if needed</p> 
     */
    public synchronized void stopMonitoring()
    {
    	if (m_started)
    	{
	        // Interrupting ends the thread at its next wait, through the InterruptedException
	        // handler.
	        m_monitor.interrupt();
	        m_monitor = null;
	        m_started = false;
    	}
    }
    
    /**
     * Monitor thread which calls resolveProblem() on each problem with the time 
     * interval 
     * @see Problem#resolveProblem()
     */
    private class MonitorThread extends Thread
    {
        Object m_waitObject;

        MonitorThread (String name, Object waitObject)
        {
            super();
            setName ( name );
            // As a daemon thread it does not keep the JVM alive.
            setDaemon(true);
            this.m_waitObject = waitObject;
        }

        public void run()
        {
            while ( true )
            {
                try
                {
                    Problem [] problems = m_manager.getRegisteredProblems(m_originatorID);
                    int numProblems = problems.length;
                    // The null check comes after problems.length has already been read, so it
                    // never takes effect.
                    if ( problems != null && numProblems > 0 )
                    {
                        for ( int i = 0; i < problems.length; i++ )
                        {
                            try
                            {
                                if ( problems[i] != null && problems[i].resolveProblem() )
                                {
                                    // its already issued problem unregister
                                    m_owner.unregisterProblem(problems[i]);
                                    numProblems--;
                                }
                            }
                            catch (RuntimeException re)
                            {
                                // The problem stays registered and is retried after the interval.
                            }
                        }
                    }
                    // While problems remain unresolved, the thread wakes again after the interval
                    // to retry them.
                    if ( numProblems > 0 )
                    {
                    	// Now instead of waiting on the problemmanager, use this monitor to wait. 
                    	// This will allow each thread to check on different time interval. 

                    	// tap into the monitor and wait
                    	synchronized (m_waitObject)
                    	{
                    		m_waitObject.wait(m_checkInterval);
                    	}
                    }
                    else
                    {

                    	// tap into the problem manager and wait for the problem list to be populated.
                        synchronized (m_manager) {
                        	// The list is fetched again while holding the registry lock, and the
                        	// registry calls notifyAll under this same lock, so a problem
                        	// registered after the earlier check still wakes this thread.
                        	problems = m_manager.getRegisteredProblems(m_originatorID);
                        	if (problems.length == 0 ) {
                        		// Wait for a new problem notification ...
                        		m_manager.wait();
                        		//If any new problem is added, then it is published and notified. 
                        	}
                        	
                        }
                    }
                }
                catch (InterruptedException ie)
                {
                	// Interrupted. So exit from this thread.
                	// We come out of the loop.
                	break;
                    
                }
            }
        }

    }
/**
 * @return String - the m_originatorID
 */
public String getOriginatorID()
{
    return m_originatorID;
}


public String getOwnerId()
{
    return m_owner.getProblemOwnerId();
}

/**
 * @return Value in milliseconds. 
 */
public long getMonitoringInterval()
{
    return m_checkInterval;
}

/**
 * Set the interval.
 * @param interval in milliseconds.
 */
public void setMonitoringInterval( long interval )
{
	// The new value is used from the next wait onward; a wait already in progress keeps its old
	// interval.
	this.m_checkInterval = interval;
}

    private MonitorThread m_monitor;
    private String m_name;

}
