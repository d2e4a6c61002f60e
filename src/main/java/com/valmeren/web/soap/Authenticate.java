package com.valmeren.web.soap;

import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.management.IManagedComponent;
import com.valmeren.management.counters.CounterFactory;
import com.valmeren.management.counters.IEventOccurrenceCounter;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.web.isapi.ExtensionControlBlock;
import com.valmeren.web.isapi.Request;
import com.valmeren.web.isapi.Response;
import com.valmeren.web.isapi.WebApplication;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

/**
 * Authenticate allows a SOAPMessage to "log on" to an organizational structure. To successfully log
 * on, the relevant Validator must check and validate the supplied credentials against an external
 * resource. By default, the external resource is a LDAP server.
 * <p>
 * Authenticate accepts SOAPMessages with the following format: <br>
 * 
 * <pre>
 *  &lt;SOAP:Envelope xmlns:SOAP=&apos;http://schemas.xmlsoap.org/soap/envelope/&apos;&gt;
 *      &lt;SOAP:Body&gt;
 *          &lt;AuthenticateUser&gt;
 *              &lt;username&gt;...&lt;/username&gt;
 *              &lt;password&gt;...&lt;/password&gt;
 *          &lt;/AuthenticateUser&gt;
 *      &lt;/SOAP:Body&gt;
 *  &lt;/SOAP:Envelope&gt;
 * </pre>
 * 
 * where <code>username</code> and <code>password</code> are the credentials of the user. Upon
 * successful authentication, Authenticate will return a SOAPMessage with a different format:
 * 
 * <pre>
 *  &lt;SOAP:Envelope xmlns:SOAP=&apos;http://schemas.xmlsoap.org/soap/envelope/&apos;&gt;
 *      &lt;SOAP:Body&gt;
 *          &lt;AuthenticateUserResponse&gt;
 *              &lt;wcp-session&gt;...&lt;/wcp-session&gt;
 *          &lt;/AuthenticateUserResponse&gt;
 *      &lt;/SOAP:Body&gt;
 *  &lt;/SOAP:Envelope&gt;
 * </pre>
 * 
 * The value of the wcp-session cookie may be used to perform consecutive SOAP requests. The cookie
 * is valid for a period of time, after which the user must log on.
 * 
 * @overview Authenticate authenticates SOAPMessages.
 */
public class Authenticate extends WebApplication
{
    private final static String SPY_CATEGORY = "GATEWAY";

    /**
     * One Document backs every request; nodes loaded into it stay allocated until service frees
     * them in its finally block.
     */
    private static Document document = new Document();

    /**
     * Set only after a Validator instance exists. While false, validate retries initialize on
     * every call.
     */
    private static boolean s_initializationSucceeded = false;

    /** Validator that does the actual password validation. */
    private static Validator validatorClass;

    /** A performance counter. */
    private IEventOccurrenceCounter m_succeededAuthenticationsCounter;

    /** A performance counter. */
    private IEventOccurrenceCounter m_failedAuthenticationsCounter;

    

    /** Logger for the Gateway module to log SOAP messages */
    static CordysLogger gateway_soapLogger = 
            CordysLogger.getCordysLogger("Cordys.Integrator.Gateway.SOAP");
    
    
    /**
     * Runs at class load, after gateway_soapLogger above has been assigned, because static
     * initializers run in textual order. Moving the logger below this block would leave it null
     * inside initialize. A failure here is not fatal, because validate retries.
     */
    static
    {
        initialize();
    }

    /**
     * Returns the name of the ManagedComponentType for use in the performance counter support. The
     * component type is "AuthenticateWebApplication".
     * 
     * @return "AuthenticateWebApplication"
     */
    protected String getManagedComponentType()
    {
        return "AuthenticateWebApplication";
    }

    /**
     * Create the performance counters for this web application. In addition to the default
     * ({@link com.valmeren.web.isapi.WebApplication#createPerformanceCounters(IManagedComponent)}) ,
     * this method adds the counters:
     * <ul>
     * <li>succeededAuthentications (IEventOccurrenceCounter): Tracks the frequency of successful
     * authentications.</li>
     * <li>failedAuthentications (IEventOccurrenceCounter): Tracks the frequency of failed
     * authentications.</li>
     * </ul>
     * 
     * @param managedComponent the ManagedComponent on top of which the counters are to be created
     */
    protected void createPerformanceCounters(IManagedComponent managedComponent)
    {
        super.createPerformanceCounters(managedComponent);

        // Both counters stay null if this method is never called; service checks for null before
        // adding events.
        m_succeededAuthenticationsCounter = (IEventOccurrenceCounter) managedComponent
                .createPerformanceCounter("succeededAuthentications",
                        "Tracks the frequency of successful authentications",
                        CounterFactory.EVENT_OCCURRENCE_COUNTER);

        m_failedAuthenticationsCounter = (IEventOccurrenceCounter) managedComponent
                .createPerformanceCounter("failedAuthentications",
                        "Tracks the frequency of failed authentications",
                        CounterFactory.EVENT_OCCURRENCE_COUNTER);
    }

    
    /**
     * Does the work of this extension. The methods: <br>
     * <ol>
     * <li>validate the supplied credentials (username and password),</li>
     * <li>create a session if the credentials are valid,</li>
     * <li>return a wcp-session cookie representing the session.</li>
     * </ol>
     * The wcp-session cookie may be used in consecutive SOAP requests to identify the user on whose
     * behalf the request must be executed.
     * 
     * @param ecb the ExtensionControlBlock seen by the HTTP-server
     */
    public void service(ExtensionControlBlock ecb)
    {
        Response response = ecb.getResponse();
        Request request = ecb.getRequest();
        byte[] requestBytes = request.binaryRead();
        int soapRequestNode; // the outer node of the request document
        // Starts at 0 so the finally block deletes it only once it has been created. If load
        // fails, the method returns before that try, so there is nothing to free.
        int soapResponseNode = 0; // for the response document

        // parse the request
        try
        {
            soapRequestNode = document.load(requestBytes);
        } 
        catch (XMLException xe)
        {
            if (gateway_soapLogger.isWarningEnabled())
            {
                gateway_soapLogger.warn("Request for session does not contain valid XML", xe);
            }
            createSOAPFault(response, "Invalid XML has been sent");
            return;
        }

        try
        {
            // get references to input data
            int soapBodyNode = SOAPMessage.getBodyNode(soapRequestNode);
            // prepare the response document
            soapResponseNode = Node.clone(soapRequestNode, false);
            // The response envelope and body are clones of the request's own elements, so they
            // keep the request's names and namespace prefixes.
            int soapResponseVectorNode = Node.appendToChildren(
                    Node.clone(soapBodyNode, false),
                    soapResponseNode);
            // grab the 'method requested' from the soap:Body. The response element is <method>Response
            int requestedMethodNode = Node.getFirstElement(soapBodyNode);
            int methodResponseNode = Node.clone(requestedMethodNode, false);
            Node.appendToChildren(methodResponseNode, soapResponseVectorNode);
            // For example, a request method AuthenticateUser gives a response element
            // AuthenticateUserResponse.
            Node.setName(methodResponseNode, Node.getName(methodResponseNode) + "Response");
            // parse the input data
            String userid = Node.getDataElement(
                    requestedMethodNode,
                    "username",
                    "");
            // A missing username or password becomes "", so nothing below needs a null check. An
            // empty password still goes to the validator.
            String password = Node.getDataElement(
                    requestedMethodNode,
                    "password",
                    "");

            long sessionDuration = 0; // milliseconds
            try
            {
                String tempString = EIBProperties.getProperty(
                        "com.valmeren.web.soap.Session.duration",
                        null);
                if (tempString != null) sessionDuration = Long.parseLong(tempString);
            } 
            catch (NumberFormatException nfe)
            {
            }
            // Missing, unparsable, zero or negative settings all fall back to 30 * 60 * 1000 =
            // 1,800,000 ms, which is 30 minutes.
            if (sessionDuration <= 0) sessionDuration = 30 * 60 * 1000;

            // without a username there is nothing to validate
            if (userid.length() == 0)                
            {                    
                if (gateway_soapLogger.isWarningEnabled())
                {
                    gateway_soapLogger.warn("Requesting a session, but no username was specified.");
                }
                // An empty username is rejected before validation and is counted in neither
                // counter. The finally block still frees both nodes.
                createSOAPFault(response, "A username was not specified");
                return;
            }

            if (gateway_soapLogger.isDebugEnabled())
                gateway_soapLogger.debug("Requesting a session for user " 
                                           + userid + ", now validating password");
                

            // check the password
            if (validate(response, userid, password))
            {
                // password is valid, starts a new session
                Session currentSession = Session.createSession(userid, sessionDuration);
                // set response wcpsession, and return
                Node.setDataElement(methodResponseNode, "wcp-session", currentSession.getSessionId());
                // The success counter is bumped only after the reply carrying the session id has
                // been written.
                write(response, Node.write(soapResponseNode, false));

                // send an event to signify success
                if (m_succeededAuthenticationsCounter != null)
                    m_succeededAuthenticationsCounter.addEvent();
            } 
            else
            { // password is invalid
                if (gateway_soapLogger.isWarningEnabled()) 
                {
                    gateway_soapLogger.warn("Validation of username and password failed");
                }
                // A SOAP FAULT
                createSOAPFault(response, "Invalid username and password");

                // send an event to signify failure
                if (m_failedAuthenticationsCounter != null)
                    m_failedAuthenticationsCounter.addEvent();
            }
        } finally
        {
            // Frees the request and response trees on every exit, including the early return and
            // any exception.
            if (soapRequestNode != 0) Node.delete(soapRequestNode, 0);
            if (soapResponseNode != 0) Node.delete(soapResponseNode, 0);
        }
    }

    /**
     * Loads the {@link Validator} implementation specified with the property
     * com.valmeren.web.soap.Validator.
     * 
     * @return true, if the initialization succeeded, else return false
     */
    private static synchronized boolean initialize()
    {
        
        // Synchronized, so concurrent first callers create only one validator. After success,
        // later calls return at once.
        if (s_initializationSucceeded)
        {
            return true;
        }
        
        // LDAPValidator is used when the property is not set.
        String validatorClassName = EIBProperties.getProperty("com.valmeren.web.soap.Validator",
        "com.valmeren.web.soap.LDAPValidator");
        if (gateway_soapLogger.isDebugEnabled()) 
        {
            gateway_soapLogger.debug("Using validator with classname " + validatorClassName);
        }
        try
        {
            // The class needs an accessible no-argument constructor and must implement Validator.
            // Any failure, including a ClassCastException, is caught below and returns false.
            validatorClass = (Validator) Class.forName(validatorClassName).newInstance();
        } 
        catch (Exception exception)
        {
            if (gateway_soapLogger.isWarningEnabled())
            {
                gateway_soapLogger.warn("Could not create validator", exception);
            }
            return false;
        }

        // mark initialization as done
        s_initializationSucceeded = true;

        return true;
    }

    /**
     * Validate the given username/password pair.
     * 
     * @param response the Response to be used when any error occurs
     * @param username the username
     * @param password the password of the user
     * 
     * @return true, if the password of the specified user is the same as the specified
     *         <code>password</code>
     */
    public boolean validate(Response response, String username, String password)
    {
        // Retries loading the validator when the static attempt failed, so a validator class that
        // becomes available later is still picked up.
        if (!s_initializationSucceeded)
        {
            if (!initialize())
            {
                // The fault is written here, and false reaches the caller the same way a rejected
                // password does.
                createSOAPFault(response, "An internal error happened during validation of the credentials");
                return false;
            }
        }
        return validatorClass.validate(username, password);
    }

    /**
     * Creates a SOAP:Fault response in the given HTTP Response object.
     * 
     * @param response the response object
     * @param details the details of the fault message
     */
    public void createSOAPFault(Response response, String details)
    {
        // The faultcode is fixed at Client.InvalidCredentials for every fault this class writes,
        // including invalid XML and internal errors.
        write(
                response,
                new StringBuffer().append(
                        "<SOAP:Envelope xmlns:SOAP='http://schemas.xmlsoap.org/soap/envelope/'><SOAP:Body>").append(
                        "<SOAP:Fault>").append(
                        "<SOAP:faultcode>Client.InvalidCredentials</SOAP:faultcode>").append(
                        "<SOAP:faultstring>").append(details).append("</SOAP:faultstring>").append(
                        "</SOAP:Fault>")
                        .append("</SOAP:Body>").append("</SOAP:Envelope>").toString().getBytes());
    }

    /**
     * Puts the given byte[] in the response, and closes the response. Sets the content type to
     * "text/xml" with the correct length.
     * 
     * @param response the object that is used to send the reply
     * @param message The message that should be sent to the user. This method assumes that the
     *        message is an XML document.
     */
    private void write(Response response, byte[] message)
    {
        // The Content-Length header is carried inside the content-type value, after a CRLF, so
        // both headers go out in one call. message.length counts bytes, which is what the header
        // requires.
        response.setContentType("text/xml\r\nContent-Length: " + message.length);
        response.write(message);

        if (gateway_soapLogger.isDebugEnabled())
        {
            gateway_soapLogger.debug("Web session closed, with message: " + new String(message));
        }
    }
}
