package com.valmeren.problemregistry;

import com.valmeren.util.logger.CordysLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class to register and publish problems of Cordys components. This
 * registry maintains a collection of publishers, which will be used to add or
 * delete problems.
 */
public class ProblemRegistry
{

    private ArrayList m_publishers;
    private Hashtable m_problemsRegistered = new Hashtable();
    
    // logger
	static CordysLogger		processorLogger									    = CordysLogger.getCordysLogger("Cordys.Integrator.SOAPProcessor");

    
    /**
     * Creates an empty registry without publishers.
     */
    public ProblemRegistry ()
    {
        m_publishers = new ArrayList();
    }


    /**
     * Get the problem by the ID of the problem
     * @param problemId ID of the problem
     * @return Problem object given by the guid. Null if no matching found.
     */
    public Problem getRegisteredProblem(String problemId){
    	//lookup the hashtable
    	Problem problem = null;
    	if(problemId != null)
    	{
    		problem = (Problem)m_problemsRegistered.get(problemId);
    	}
    	return problem;
    }
    
    /**
     * add the IProblemPublisher to the global publisher list
     * @param publisher IProblemPublisher object
     */
    public void addPublisher ( IProblemPublisher publisher )
    {
        if ( !m_publishers.contains ( publisher ) )
        {
            m_publishers.add ( publisher );
        }
    }

    /**
     * Publish registrations of problem using IProblemPublisher object
     *
     * @param problem problem object which need to be published
     */
    public void publishProblemRegistration(Problem problem) 
    {
        if ( m_publishers == null )
        {
            if(processorLogger.isFatalEnabled()){
    			processorLogger.fatal (" No IProblemPublisher object is registered.");
    		}
            return;
        }
        if ( problem != null )
        {
            // Publishers are copied to an array first, so the loop walks a fixed snapshot of the
            // list.
            IProblemPublisher publisher[] = (IProblemPublisher [])m_publishers.toArray(new IProblemPublisher[0]);
            for ( int i = 0; i < publisher.length; i++ )
            {
                publisher[i].registerProblem ( problem ); // add to each publisher
            }
            // The problem is stored under its id, so registering the same problem again replaces
            // it instead of adding a copy.
            m_problemsRegistered.put ( problem.getID(), problem );
            // let the waiting threads self heal theirself !!!
            synchronized (this)
            {
            	// This wakes monitor threads waiting on this registry, so they pick up the new
            	// problem without waiting for a timeout.
            	this.notifyAll();
            }
        }
    }

    /**
     * Publish unregistration of problem using IProblemPublisher object
     *
     * @param problem problem object which need to be unregistered
     */
    public void publishProblemUnRegistration(Problem problem) 
    {
        if ( m_publishers == null )
        {
            if(processorLogger.isFatalEnabled()){
    			processorLogger.fatal (" No IProblemPublisher object is registered.");
    		}
            return;
        }
        if ( problem != null )
        {
            IProblemPublisher publisher[] = (IProblemPublisher [])m_publishers.toArray(new IProblemPublisher[0]);
            for ( int i = 0; i < publisher.length; i++ )
            {
                publisher[i].unregisterProblem ( problem ); // remove from each publisher
            }
            m_problemsRegistered.remove ( problem.getID() );
            // let the waiting threads self heal theirself !!!
            synchronized (this)
            {
            	// This also wakes waiters after a removal; they check the list again and wait if
            	// no problems are left.
            	this.notifyAll();
            }
        }
    }

    /**
     * Get the registered problem objects for a given originator ID
     *
     * @param originatorID originator to (who has created problem)
     * @return list of registered problem array, or null if originatorID is null
     */
    public Problem[] getRegisteredProblems(String originatorID) 
    {
        // For a null originator this returns null, whereas a non-null originator with no problems
        // gets an empty array.
        if ( originatorID == null )
        {
            return null;
        }
        ArrayList list = new ArrayList();
        Problem problem;
        Enumeration enumerator = m_problemsRegistered.elements();

        while ( enumerator.hasMoreElements() )
        {
            problem = (Problem)enumerator.nextElement();
            // Entries from every originator are scanned on each call; only those with an equal
            // originator ID are returned.
            if ( problem != null && problem.getOriginatorID().equals ( originatorID) )
            {
            	list.add(problem);
            }
        }
        return (Problem[])list.toArray(new Problem[0]);
    }

}
