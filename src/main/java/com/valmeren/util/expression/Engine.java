package com.valmeren.util.expression;

import com.valmeren.security.ac.AccessControlObject;

import java.util.Vector;

/**
 * This class represents the engine that performs the evaluation of the 
 * condition expressions. The most important method of this
 * class is the <code>evaluate</code> method that evaluates the current AC
 * against a given expression.
 */
public class Engine 
{
	private long nativeHandle;

	/** The last handle given out by create. */
	private static int s_lastHandle;

    /**
     * This constructor creates an AC evaluation engine that can be used
     * to make multiple evaluations.
     */
	public Engine() 
	{
		// Every evaluation made through this instance receives this handle.
		nativeHandle = create();
	}


    /**
     * This method is used to evaluate the AC on the current objects in the SOAP
     * request against a given expression.
     *
     * @param ac        The AC that contains all the AC information. May be
     *       <code>null</code>.
     * @param request   The SOAP request that contains all the managed objects
     *       that the AC should evaluate.
     * @param expression The expression that should be evaluated.
     * @param resultNode The node used for reporting errors of the evaluation.
     * @return 1 when the expression holds, 0 when not, -1 on an error.
    */
    public int evaluate(AccessControlObject ac, int request, String expression,
                        int resultNode)
    {
        // A null AC is passed on as handle 0.
        long nativeAcoHandle = 0;
        if (ac != null)
            nativeAcoHandle = ac.getHandle();

	   	return evaluate(nativeHandle, nativeAcoHandle, request,
                        expression, resultNode);
    }

    /**
     * Fills the given Vector with the tokens of the expression. The int arguments here and below are
     * node handles.
     */
    public void parseExpression(String expression, Vector tokens, int exception)
    {
        tokenizeExpression(nativeHandle, expression, tokens, exception);
    }

	private int  create()
	{
		synchronized (Engine.class)
		{
			return ++s_lastHandle;
		}
	}

	private void delete(long nativeHandle)
	{
	}

	/** The managed objects of the request are the elements below it, where the paths are found. */
	private int  evaluate(long nativeHandle, long ac, int request,
                                 String expression, int error)
	{
		return Evaluator.evaluate(expression, request, error);
	}

   	private int  evaluateForCoBOC(long nativeHandle, long ac, int request,
                                         String expression, int error)
	{
		return Evaluator.evaluate(expression, request, error);
	}

 	private int  tokenizeExpression(long nativeHandle, String expression, 
                                           Vector tokens, int error)
	{
		return Evaluator.tokenize(expression, tokens, error);
	}

 	private int  evaluateRuleset(long nativeHandle, long ac, 
                                        int condition, int ruleset,
                                        int context, int error)
	{
		return Evaluator.evaluateRules(condition, ruleset, context, error, null);
	}

    /**
    * Evaluate a given condition expression against a set of objects.
    * 
    * @param expression  The condition expression that should be evaluated.
    * @param condition   Set of objects against which the expression should
    *                    be evaluated.
    * @param error       If the evaluation fails, an error is created in
    *                    this SOAP message.
    * @return 1 when the expression holds, 0 when not, -1 on an error.
    */
    public int evaluateExpression(String expression, int condition,
                                  int error)
    {
        // The private signature takes condition before expression, unlike the public method.
        return evaluateExpression(nativeHandle, condition, expression, error);
    }
 	private int  evaluateExpression(long nativeHandle, int condition,
                                           String expression, int error)
	{
		return Evaluator.evaluate(expression, condition, error);
	}

    /**
     * This method is used to evaluate a given rule set against the provided
     * conditions.
     * 
     * @param condition   Set of conditions against which the ruleset should
     *                    be evaluated.
     * @param ruleset     The ruleset that contains the information for
     *                    all the rules.
     * @param statusNode  A node that receives the result of the
     *                    evaluation of the individual rules.
     * @param errorNode   A node used when error message creation is required.
     * @param context     An object that provides methods for handling action
     *                    related information. The methods of the context
     *                    are:
     *                   <ul>
     *                         <li> <code>int fireRule(rule, soap)</code> </li>
     *                         <li> <code>int handleAction(action, soap, error)</code> </li>
     *                         <li> <code>int 
     *                         processPrecondition(soap, result, error)</code> </li>
     *                         <li> <code>void publishStatus(result, soap, error)</code> </li>
     *                   </ul>
     * 
     * @return 1, or -1 when an expression of the rule set failed.
     */

	public int evaluateRules(int condition, int ruleset, 
                             int statusNode, int errorNode, 
                             RulesetContext context)
    {
        // The evaluation calls back into the context's methods.
        return evaluateRules(nativeHandle, condition, ruleset, statusNode, 
                             errorNode, context);
    }

    public int evaluateRules(int condition, int ruleset, int statusNode, 
                             int errorNode)
    {
        return evaluateRuleset(nativeHandle, 0, condition, ruleset, statusNode, 
                               errorNode);
    }
	private int  evaluateRules(long nativeHandle, int condition, 
                                      int ruleset, int statusNode, 
                                      int errorNode, RulesetContext context)
	{
		return Evaluator.evaluateRules(condition, ruleset, statusNode, errorNode, context);
	}
}
