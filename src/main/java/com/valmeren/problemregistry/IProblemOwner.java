package com.valmeren.problemregistry;

/**
 * Interface for all objects which wants to be problem 
 * owners.
 */

public interface IProblemOwner 
{
	/**
	 * Gets the problem registry instance used by this object for publishing operations.
	 * @return reference of ProblemRegistry in use
	 */
	public ProblemRegistry getProblemRegistry();
	
	/**
	 * Need to add this problem to this owner
	 * @param problem new problem to register
	 */
	public void registerProblem(Problem problem);
	
	/**
	 * Need to remove this problem from this owner
	 * @param problem problem to be removed
	 */
	public void unregisterProblem(Problem problem);
	
	/**
	 * Gives the Problem Owner name/public name
	 * @return String - Public name/Problem owner's name
	 */
	public String getProblemOwnerId();
	
}
