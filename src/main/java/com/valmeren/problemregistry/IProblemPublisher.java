package com.valmeren.problemregistry;

/**
 * Interface which will be given to different components to publish their
 * problems.
 */

public interface IProblemPublisher 
{
	/**
	 * Register a problem to the problem registry
	 * @param problem problem object to be registered
	 */
	public void registerProblem(Problem problem);
	
	/**
	 * Need to remove this problem from this owner
	 * @param problem problem to be removed
	 */
	public void unregisterProblem(Problem problem);
	
}
