package com.valmeren.applicationconnector.ejb;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * <p>
 * This class will transform the parameters of a method call from remote to an array of values and
 * an array of classes.
 * </p>
 */
class ParameterHandler {

    /** Array of classes. */
    private Class[] parameterTypes;

    /** Array of parameters values. */
    private Object[] parameterValues;

    /** Log reference */
    CordysLogger ejbLogger = CordysLogger
            .getCordysLogger("Cordys.Integrator.ApplicationConnector.EJBCallService");

    /**
     * Method to get the parameter values.
     * 
     * @return the parameter values
     */
    public Object[] getValues() {
        return parameterValues;
    }

    /**
     * Method to get the parameter types.
     * 
     * @return the parameter types.
     */
    public Class[] getTypes() {
        return parameterTypes;
    }

    /**
     * Constructor.
     * 
     * @param node A node containing the parameters that we want to investigate.
     * @param request The request node holding the argument values.
     */
    ParameterHandler(int node, int request) throws ArgumentException {
        // Search for the parameters in the node
        int parametersNode = Find.firstMatch(node, "?<parameters>");
        // Get the first parameter
        int parameterNode = Node.getFirstChild(parametersNode);
        // Get the number of parameters that we have
        int numParameters = Node.getNumChildren(parametersNode);

        // With no parameters both arrays stay null rather than empty; callers receive null values
        // and types.
        if (numParameters > 0) {
            // Initialize the arrays
            parameterTypes = new Class[numParameters];
            parameterValues = new Object[numParameters];
        } else {
            if (ejbLogger.isDebugEnabled()) {
                ejbLogger.debug("method has no parameters");
            }
        }

        // For each one of the parameters, get it´s type and value
        for (int i = 0; i < numParameters; i++) {
            String xmlType = null;

            // A parameter without a dt attribute is treated as a string.
            xmlType = Node.getAttribute(parameterNode, "dt", "string");
            // A direct child of the request is taken first, so a nested element with the same
            // name is not picked up before it; the recursive search is kept for values held
            // deeper, such as the parameters of a home node passed as its own request.
            int argNode = findChild(request, Node.getName(parameterNode).trim());
            if(argNode == 0)
                argNode = Find.firstMatch(request, "?<"+Node.getName(parameterNode).trim()+">");
            if(argNode == 0)
                throw new ArgumentException("Invalid Request. Method definition is not matched with Request.");

            Parameter param = new Parameter(argNode, xmlType);

            parameterTypes[i] = param.getType();
            parameterValues[i] = param.getValue();

            parameterNode = Node.getNextSibling(parameterNode);
        }
    }

    /**
     * Leaves both arrays null, the same state as a method without parameters.
     */
    ParameterHandler() {
        parameterTypes = null;
        parameterValues = null;
    }

    /**
     * Returns the first direct child of the given node with the given name, or 0.
     */
    private static int findChild(int parent, String name) {
        for (int child = Node.getFirstChild(parent); child != 0; child = Node.getNextSibling(child)) {
            if (name.equals(Node.getName(child))) {
                return child;
            }
        }
        return 0;
    }

}
