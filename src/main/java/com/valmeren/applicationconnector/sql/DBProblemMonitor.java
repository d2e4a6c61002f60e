/*
 * Tracks loss of the database behind a DBConnectionPool as one registered problem at a time. A
 * failure report marks the pool as lost on every call, but registers a problem only on the first
 * report of an outage, guarded by the m_connectionLost flag. The problem's resolveProblem tries to
 * re-initialize the pool and clears the flag on success, so the next failure opens a new problem.
 * Monitoring starts at the end of construction.
 */
package com.valmeren.applicationconnector.sql;

import com.valmeren.problemregistry.IProblemOwner;
import com.valmeren.problemregistry.Problem;
import com.valmeren.problemregistry.ProblemHandlingException;
import com.valmeren.problemregistry.ProblemMonitor;
import com.valmeren.util.system.EIBProperties;

public class DBProblemMonitor extends ProblemMonitor
{

    private final DBConnectionPool m_pool;

    /* m_connectionFailure holds the problem registered for a lost connection */
    private volatile DBConnectionFailure m_connectionFailure = null;

    /* connectionLost indicates whether the database is currently unavailable*/
    private volatile boolean m_connectionLost = false;

    private final String m_originatorID;
    private final IProblemOwner m_owner;
    
    public DBProblemMonitor(IProblemOwner ownerHandle, 
            String originatorID, 
            DBConnectionPool pool) throws ProblemHandlingException
    {
        super(ownerHandle, originatorID);

        m_originatorID = originatorID;
        m_owner = ownerHandle;
        m_pool = pool;

        // The check interval comes from the MAX_DB_INTERVAL property, with 120000 when it is
        // unset.
        long reChekInterval = EIBProperties.getInteger("MAX_DB_INTERVAL", 120000).intValue();
        setMonitoringInterval(reChekInterval);

        startMonitoring();        
    }

    /**
     * Synchronized so concurrent reporters register a single problem; later calls during the same
     * outage only mark the pool as lost again.
     */
    public synchronized void registerConnectionFailureProblem()
    {
        m_pool.setConnectionLost(true);
        if ( !m_connectionLost )
        {
            m_connectionFailure = new DBConnectionFailure( m_originatorID, "Database Connection Failed.");
            m_owner.registerProblem(m_connectionFailure);
            m_connectionLost = true;

            if ( ( m_pool.getLogger() != null ) && m_pool.getLogger().isFatalEnabled() )
                m_pool.getLogger().fatal("Database connection is lost. Registered a Problem. ");
        }
    }

    class DBConnectionFailure extends Problem
    {
        DBConnectionFailure( String originatorID, String problemText)
        {
            super(originatorID, problemText);
        }

        /**
         * Succeeds when the pool re-initializes without IllegalStateException, which clears the
         * lost flag; other exceptions from initialize propagate to the caller.
         */
        public boolean resolveProblem()
        {
            try 
            {
                m_pool.initialize();
                m_connectionLost = false;

                if ( ( m_pool.getLogger() != null ) && m_pool.getLogger().isInfoEnabled() )
                    m_pool.getLogger().info("Successfully reconnected to the database. Going to unregister the Problem.");

                return true;
            } 
            catch (IllegalStateException ile) 
            {
                if ( ( m_pool.getLogger() != null ) && m_pool.getLogger().isInfoEnabled() )
                    m_pool.getLogger().info("Failed to reconnect to the database.",ile);

                return false;
            }             
        }
    }    
}
