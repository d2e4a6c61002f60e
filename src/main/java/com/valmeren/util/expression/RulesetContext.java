package com.valmeren.util.expression;

/**
 * This interface defines the interface used to retrieve the evaluation result from the
 * expression evaluation engine.
 */

public interface RulesetContext
{
	/**
	 * This method is called by the evaluator to determine if the current rule can be executed. 
     * Return non zero to execute the rule.
	 *
	 * @param ruleNode The rule node that is being evaluated.
	 * @param soapNode	The root context SOAP node.
	 * @return Returns non zero if the rule should be executed, zero otherwise.
	 */
	public int fireRule(int ruleNode, int soapNode);

	/**
	 * This method is called by the evaluator when an action is encountered.
	 *
	 * @param actionNode The action node that is being processed.
	 * @param soapNode	The root context SOAP node.
	 * @param errorNode	A response node where errors can be inserted.
	 * @return Return non-zero for this method to be completed successfully in a SOAP-Body.
 	 */
	public int handleAction(int actionNode, int soapNode, int errorNode);

	/** 
	 * This method is called by the evaluator after a single precondition is processed.
	 *
	 * @param soapNode	The root context SOAP node.
	 * @param errorNode	A response node where errors can be inserted.
	 * @return Return non-zero for this method process the precondition results successfully in a SOAP-Body.
	 */
	public int processPrecondition(int soapNode, int resultNode, int errorNode);

	/**
	 * This method is called by the evaluator when all the processing is done.
	 *
	 * @param resultNode The SOAP node containing the status of the rules execution.
	 * @param soapNode	The root context SOAP node.
	 * @param errorNode	A response node where errors can be inserted.
	 */
	public void publishStatus(int resultNode, int soapNode, int errorNode);
}
