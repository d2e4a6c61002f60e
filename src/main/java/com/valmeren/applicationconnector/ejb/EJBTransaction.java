package com.valmeren.applicationconnector.ejb;

import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.guid.Guid;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * Handles the EJB Transaction.
 */
class EJBTransaction implements ApplicationTransaction {
    /*
     * Instance of SOAP transaction
     */
    private SOAPTransaction soapTransaction;

    /*
     * Instance of EJBExecutionEnviornment
     */
    private EJBExecutionEnvironment ejbExecutionEnvironment;

    /**
     * Never read in this class.
     */
    private boolean ismetaDataMethodFlag = false;

    /** Reference to Document */
    private static Document doc = new Document();

    /** Log reference */
    static CordysLogger ejbLogger = CordysLogger
            .getCordysLogger("Cordys.Integrator.ApplicationConnector.EJBCallService");

    /**
     * Constructor of the class.
     * 
     * @param soapTransaction soapTransaction.
     * @param ejbExecutionEnvironment ejbExecutionEnvironment.
     */
    EJBTransaction(SOAPTransaction soapTransaction, EJBExecutionEnvironment ejbExecutionEnvironment) {
        this.soapTransaction = soapTransaction;
        this.ejbExecutionEnvironment = ejbExecutionEnvironment;
    }

    /**
     * @see com.valmeren.soap.ApplicationTransaction#abort()
     */
    public void abort() {
        // No implementation needed.
    }

    /**
     * @see com.valmeren.soap.ApplicationTransaction#commit()
     */
    public void commit() {
        // No need of any implementation here.
    }

    /**
     * checks whether this implementation supports a given implementation type
     * 
     * @param type implementation type.
     * @return boolean true if it supports
     */
    public boolean canProcess(String type) {
        return "EJB".equals(type);
    }

    /**
     * processes the EJB request.
     * 
     * @param requestBodyBlock requestBodyBlock.
     * @param responseBodyBlock responseBodyBlock.
     */
    public boolean process(final BodyBlock requestBodyBlock, final BodyBlock responseBodyBlock) {
        // Both are node handles; the response is filled in place, not returned.
        int request = requestBodyBlock.getXMLNode();
        int response = responseBodyBlock.getXMLNode();
        String methodName = Node.getLocalName(request);
        if (ejbLogger.isInfoEnabled()) {
            ejbLogger.info("Request received to EJBCall Service is .. \n" + Node.writeToString(request, true));
        }

        // Below logic will check if the method identifies an EJB meta data method.
        // getSessionBeans, getEntityBeans, getInterfaceInfo etc methods are the EJB
        // meta data methods.
        // if request is for meta data method operation, then we will handle the meta data method.

        try {
            // Meta-data methods are recognised by the request element's local name alone and take
            // priority over any bean implementation.
            boolean isMetaMethod = handleMetaDataMethods(methodName, request, response);
            if (isMetaMethod) {
                return true;
            }
        } catch (EJBExecutionEnvironmentException e) {
            // On failure a SOAP fault is written and false returned; no response logging happens
            // on this path.
            responseBodyBlock.createSOAPFault("Server.WrongImplementation", e.getMessage());
            return false;
        }

        // getting the implementation part from the soap body.
        int implementation = 0;
        // The implementation node comes from the method definition, not from the request.
        implementation = requestBodyBlock.getMethodDefinition().getImplementation();
        try {
            handleBeanCalls(request, response, implementation);
        } catch (EJBExecutionEnvironmentException e) {
            responseBodyBlock.createSOAPFault("Server.WrongImplementation", e.getMessage());
            return false;
        }
        if (ejbLogger.isInfoEnabled()) {
            ejbLogger.info("Response from EJBCall Service is ..\n" + Node.writeToString(response, true));
        }
        return true;
    }

    /**
     * @param request int reference to Request Node.
     * @param response int reference to Response Node.
     * @param implementation - int reference to implementation node
     * @throws EJBExecutionEnvironmentException exception if any.
     */
    private void handleBeanCalls(int request, int response, int implementation)
            throws EJBExecutionEnvironmentException {
        // EJBCall to be used to make the invocations
        EJBCall ejbCall = null;
        // Get the bean definition
        int beanDefinition = Find.firstMatch(implementation, "<implementation><bean>");
        // Get the home interface definition
        int homeNode = Find.firstMatch(implementation, "<implementation><bean><home>");
        // Get the remote interface definition
        int remoteNode = Find.firstMatch(implementation, "<implementation><bean><remote>");
        // Find the bean id in the request
        int beanIDNode = Find.firstMatch(request, "?<beanid>");
        // beanId holds the id sent by the client, beanID the one created here; at most one of them
        // is set.
        String beanId = null;
        Guid beanID = null;
        // Creating a tuple node in the response
        int tupleNode = doc.createElement("tuple", response);

        // Creating an old node in the response
        int oldTagNode = doc.createElement("old", tupleNode);
        // Checking if the beanIdNode is not equal to zero
        if (beanIDNode != 0) {
            // Getting the data of the bean id node
            beanId = Node.getDataWithDefault(beanIDNode, "beanid");
            // Getting the ejb with beanId
            ejbCall = getEJBCallById(beanId);
        } else if (null == ejbCall) {
            // With no beanid in the request, a new call is started and the remote object created
            // first; ejbCall is always null here, so the null check never blocks this branch.
            ejbCall = getEJBCallByName(beanDefinition);
            beanID = createEJBObject(homeNode, remoteNode, request, ejbCall);
            // This means only one method called i.e Home Interface
            if (remoteNode == 0) {
                // Get the method name
                String homeMethod = Node.getDataElement(homeNode, "method", "");
                // For a home-only call the new bean id goes under an element named after the home
                // method, so the client can reuse it later.
                int beanNameNode = doc.createElement(homeMethod, oldTagNode);
                doc.createTextElement("beanid", beanID.toString(), beanNameNode);
            }
        }

        // Reached with either an existing call found by id or the one just created; the bean id is
        // echoed under old in both cases.
        if (remoteNode != 0) {
            Object returnObject = executeRemoteMethod(remoteNode, request, ejbCall);
            // checking if the Guid of the bean is not equal to null
            // add it to the old node
            if (beanID != null) {
                // The beanid and method elements are siblings under old, unlike the home-only
                // layout where beanid sits inside the method element.
                doc.createTextElement("beanid", beanID.toString(), oldTagNode);
            } else {
                // populate with the beanId passed
                doc.createTextElement("beanid", beanId, oldTagNode);
            }
            // Getting the method name
            String beanMethod = Node.getDataElement(remoteNode, "method", "");
            int beanNameNode = doc.createElement(beanMethod, oldTagNode);
            // Checking if the returnObject is not equal to null - add to bean node in tuple node
            if (null != returnObject) {
                // The result is written as its toString text; a null result leaves the method
                // element empty.
                doc.createText(returnObject.toString(), beanNameNode);
            }
        }
    }

    /**
     * @param beanId the bean id as a string
     * @return the EJBCall registered for the bean id
     * @throws EJBExecutionEnvironmentException
     */
    private EJBCall getEJBCallById(String beanId) throws EJBExecutionEnvironmentException {
        EJBCall ejbCall = null;

        // Any failure, including an unparseable id, is reported with the same "BeanId is not
        // correct." message.
        try {
            // create Guid from string beanId
            Guid beanID = Guid.createGuid(beanId);
            if (ejbLogger.isDebugEnabled()) {
                ejbLogger.debug("Bean ID is" + beanID);
            }
            // Getting the ejpCall from the execution environment
            ejbCall = ejbExecutionEnvironment.getEJBCall(beanID);
            return ejbCall;
        } catch (Exception e) {
            throw new EJBExecutionEnvironmentException("BeanId is not correct." + e.getMessage());
        }
    }

    /**
     * This function gets the ejbCall by bean name
     * 
     * @param beanDefinition int reference to beanDefinition
     * @return the started EJBCall
     * @throws EJBExecutionEnvironmentException
     */
    private EJBCall getEJBCallByName(int beanDefinition) throws EJBExecutionEnvironmentException {
        // get the bean name
        String beanName = Node.getAttribute(beanDefinition, "name", "");
        // The bean name attribute is used as the JNDI identifier; blank names are rejected before
        // any lookup.
        if (beanName == null || beanName.trim().length() == 0) {
            throw new EJBExecutionEnvironmentException("JNDI Identifier of bean is not specified");
        }
        if (ejbLogger.isDebugEnabled()) {
            ejbLogger.debug("Creating call for bean " + beanName);
        }

        return ejbExecutionEnvironment.startCall(beanName);
    }

    /**
     * This function calls the home method and registers the created object
     * 
     * @param homeNode int reference to homeNode
     * @param remoteNode int reference to remoteNode
     * @param request int reference to request
     * @param ejbCall EJBCall
     * @return the Guid under which the call is registered
     * @throws EJBExecutionEnvironmentException
     */
    private Guid createEJBObject(int homeNode, int remoteNode, int request, EJBCall ejbCall)
            throws EJBExecutionEnvironmentException {
        // Creating a guid to store the beanid in request
        Guid beanID = null;
        // Getting the method name
        try {
            // Getting the data Element
            String homeMethod = Node.getDataElement(homeNode, "method", "");
            if (homeMethod.trim().length() == 0) {
                throw new EJBExecutionEnvironmentException("Home Method is not specified");
            }

            if (ejbLogger.isDebugEnabled()) {
                ejbLogger.debug("Calling Home interfaces " + homeMethod + " method");
            }

            // This will call the parameter handler with the home node and request.
            // The handler will validate the home parameters with request and return the
            // parameter types and values.
            ParameterHandler params = null;
            // When a remote method follows, the home parameters are taken from the
            // implementation's home node itself, not from the request; only home-only calls read
            // argument values from the request.
            if (remoteNode == 0) {
                params = getParameters(homeNode, request);
            } else {
                params = getParameters(homeNode, homeNode);
            }
            // In case of fault we will return the fault information in response.
            // Present transaction will handle the rollback.
            ejbCall.createRemoteObject(homeMethod, params.getValues(), params.getTypes());
            // The call is registered under a fresh Guid only after the remote object was created,
            // so a failed create leaves nothing registered.
            beanID = Guid.createGuid();

            ejbExecutionEnvironment.addEJBCall(beanID, ejbCall);

            return beanID;
        } catch (EJBCallException ecEx) {
            throw new EJBExecutionEnvironmentException("EJBCall failed: " + ecEx.getMessage());
        } catch (ArgumentException ecEx) {
            throw new EJBExecutionEnvironmentException("Improper Arguments -" + ecEx.getMessage());
        }
    }

    /**
     * This function calls the Remote Method and returns its result
     * 
     * @param remoteNode int reference to remoteNode
     * @param request int reference to request
     * @param ejbCall EJBCall
     * @throws EJBExecutionEnvironmentException
     */
    private Object executeRemoteMethod(int remoteNode, int request, EJBCall ejbCall)
            throws EJBExecutionEnvironmentException {
        Object returnObject = null;
        try {
            // Getting the method name
            String beanMethod = Node.getDataElement(remoteNode, "method", "");
            // Checking for the Remote Method is empty
            if (beanMethod.trim().length() == 0) {
                // This exception is not caught by the handlers below and propagates unchanged.
                throw new EJBExecutionEnvironmentException("Remote Method is not specified");
            }
            if (ejbLogger.isDebugEnabled()) {
                ejbLogger.debug("Calling Remote interfaces " + beanMethod + " method");
            }
            // This will call the parameter handler with the remote node and request.
            // The handler will validate the remote parameters with request and return the
            // parameter types and values.
            ParameterHandler params = getParameters(remoteNode, request);
            // In case of fault we will return the fault information in response.
            // Present transaction will handle the rollback.
            returnObject = ejbCall.invokeRemote(beanMethod, params.getValues(), params.getTypes());
            return returnObject;
        } catch (EJBCallException ecEx) {
            // Throwing an exception to be handled by the calling function.
            throw new EJBExecutionEnvironmentException("EJBCall failed: " + ecEx.getMessage());
        } catch (ArgumentException ecEx) {
            // Throwing an exception to be handled by the calling function.
            throw new EJBExecutionEnvironmentException("Improper Arguments - " + ecEx.getMessage());
        }

    }

    /**
     * This function creates a parametr handler by passing node and request and returns it
     * 
     * @param node int reference to node
     * @param request int reference to request
     */
    private ParameterHandler getParameters(int node, int request) throws ArgumentException {
        // Throws ArgumentException when the request lacks an argument named in the definition.
        return new ParameterHandler(node, request);
    }

    /**
     * This function checks for if the call is for Meta data method
     * 
     * @param methodName method name
     * @param request int reference to request
     * @param response int reference to response
     * @return true if the method was a meta data method
     * @throws EJBExecutionEnvironmentException
     */
    private boolean handleMetaDataMethods(String methodName, int request, int response)
            throws EJBExecutionEnvironmentException {
        // Any method name outside the four listed here falls through to a bean call.
        boolean isMetaMethod = true;
        if ("getSessionBeans".equals(methodName)) {
            if (ejbLogger.isDebugEnabled()) {
                ejbLogger.debug("Calling getSessionBeans() Method");
            }
            // Getting the Session beans from the execution Environment
            ejbExecutionEnvironment.getBeans("session", response);
        } else if ("getEntityBeans".equals(methodName)) {
            if (ejbLogger.isDebugEnabled()) {
                ejbLogger.debug("Calling getEntityBeans() Method");
            }
            // Getting the entity beans from the execution Environment
            ejbExecutionEnvironment.getBeans("entity", response);
        } else if ("getBeanInfo".equals(methodName)) {
            if (ejbLogger.isDebugEnabled()) {
                ejbLogger.debug("Calling getBeanInfo() Method");
            }
            // declaring a string to store bean name
            String beanName = null;
            // Getting the beanname node from request
            // get the beanname from the node and store it to string beanname
            beanName = Node.getData(Find.firstMatch(request, "?<beanname>"));
            // passing beanname to execution environment
            ejbExecutionEnvironment.getBeanInfo(beanName, response);
        } else if ("getInterfaceInfo".equals(methodName)) {
            if (ejbLogger.isDebugEnabled()) {
                ejbLogger.debug("Calling getInterfaceInfo() Method");
            }
            // declaring a string to store class name and bean name
            String className = null;
            String beanName = null;
            beanName = Node.getData(Find.firstMatch(request, "?<beanname>"));
            // get the classname node from request
            className = Node.getData(Find.firstMatch(request, "?<interfacename>"));
            // passing beanname and clasname to executionEnvironment
            // Getting the information of interface for the bean
            ejbExecutionEnvironment.getInterfaceInfo(beanName, className, response);
        } else {
            // setting the flag to false
            isMetaMethod = false;
        }
        // True means the response was already filled and no bean call must be made.
        return isMetaMethod;
    }
}
