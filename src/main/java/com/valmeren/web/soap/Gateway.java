package com.valmeren.web.soap;

import com.valmeren.directory.soap.DN;
import com.valmeren.management.IManagedComponent;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.Native;
import com.valmeren.web.gateway.Postprocessor;
import com.valmeren.web.gateway.Preprocessor;
import com.valmeren.web.gateway.SOAPTransaction;
import com.valmeren.web.isapi.ExtensionControlBlock;
import com.valmeren.web.isapi.Request;
import com.valmeren.web.isapi.Response;
import com.valmeren.web.isapi.WebApplication;

/**
 * Gateway allows a client to send requests and receive replies from the SAP/O
 * message-system. It expects SOAP-messages on input and will also return SOAP-messages.
 * 
 * <p>
 * For requests, the user may add options to the querystring to specify several options:
 * 
 * <dl>
 * <dt>receiver</dt>
 * <dd>Specifies a receiver for the request. This parameter is multi-valued, i.e., several
 * receivers may be specified at once. If no receivers are specified, Gateway will take the
 * receiver on the highest level of the organizational context as the default receiver.</dd>
 * <dt>organizationalcontext</dt>
 * <dd>The organizationalcontext for which this request must be run. This context provides Gateway
 * with some additional information, e.g., the receivers that are used if no receiver parameter is
 * specified.</dd>
 * </dl>
 * </p>
 * <p>
 * Gateway determines the user to use when logging on to SAP/O as follows: <br>
 * <ol>
 * <li>If it can find a wcp-session cookie and it is valid, it takes the username that is associated
 * with that session.</li>
 * <li>If no wcp-session cookie is present, Gateway takes the subject of the client certificate or
 * the name of the authenticated user as the name of the current user.</li>
 * <li>If no user name can be determined, a SOAP fault is raised.</li>
 * </ol>
 * </p>
 * 
 * @overview Gateway sends SOAPMessages to and from the SAP/O SOAP Gateway.
 */
public class Gateway extends WebApplication implements Preprocessor, Postprocessor
{

    /** Logger for the Gateway module to log SOAP messages */
    static CordysLogger gateway_soapLogger = 
            CordysLogger.getCordysLogger("Cordys.Integrator.Gateway.SOAP");
    

    /** Used by the performanceCounter mechanism. */
    static Class sessionClass;

    /** Used by the performanceCounter mechanism. */
    static Class gatewayClass;

    /**
     * Requests are handled asynchronously.
     * 
     * @return true
     */
    protected boolean isAsynchronous()
    {
        // Because requests are asynchronous, service returns before the reply exists.
        // setResponseXML ends the request later through finished.
        return true;
    }
 
    /**
     * Returns the name of the ManagedComponentType for use in the performance counter support. The
     * component type is "GatewayWebApplication".
     * 
     * @return "GatewayWebApplication"
     */
    protected String getManagedComponentType()
    {
        return "GatewayWebApplication";
    }

    /**
     * Create the performance counters for this web application. In addition to the default
     * ({@link com.valmeren.web.isapi.WebApplication#createPerformanceCounters(IManagedComponent)}) ,
     * this method adds the counters:
     * <ul>
     * <li>numOfActiveSessions (IPropertyBasedValueCounter): Tracks the number of active logon
     * sessions.</li>
     * </ul>
     * 
     * @param managedComponent the ManagedComponent on top of which the counters are to be created
     */
    protected void createPerformanceCounters(IManagedComponent managedComponent)
    {
        // The counter reads the numberOfActiveSessions property of Session, so that name must
        // match Session. The class object is looked up on first use and cached.
        super.createPerformanceCounters(managedComponent);

        // add Gateway-specific counters

        // Session.numberOfActiveSessions
        managedComponent.createPropertyBasedValueCounter("numOfActiveSessions",
                "Tracks the number of active logon sessions", 
                "numberOfActiveSessions",
                sessionClass == null ? (sessionClass = classForName("com.valmeren.web.soap.Session"))
                        : sessionClass);
    }

    /**
     * Handles the incoming request, and returns the SOAP response.
     * 
     * @param ecb the ExtensionControlBlock seen by the HTTP-server
     */
    public void service(ExtensionControlBlock ecb)
    {
        // Gateway passes itself as both Preprocessor and Postprocessor; the public getters below
        // are the callbacks the transaction uses.
        new SOAPTransaction(ecb, this, this);
    }

    /**
     * Returns the user which will be used with this request. It first tries to lookup the wcp-session
     * cookie, and uses the userid associated with that session. If no wcp-session cookie is found,
     * it uses the subject of the client certificate or the authenticated user name. If no user name
     * can be determined, a SOAP fault is raised.
     * 
     * @param soapTransaction the ExtensionControlBlock associated with the current request
     * 
     * @return the userid
     */
    public String getOSIdentity(SOAPTransaction soapTransaction)
    {
        // Precedence is fixed: a wcp-session parameter, when present, decides the user, and
        // certificate or AUTH_USER are not consulted.
        Request request = soapTransaction.getExtensionControlBlock().getRequest();
        // first obtain the wcp-session cookie
        String wcpsession = request.getParameter("wcp-session");
        String username = null;
        // Only null means no cookie. An empty wcp-session value is still looked up as a session
        // id.
        if (wcpsession != null)
        {
            Session session = Session.getSession(wcpsession);
            if (session == null) // if session is invalid
                soapTransaction.raiseSOAPFault(
                        "Client.NotAuthenticated",
                        "The session is invalid or it has expired.");
            else if (session.expired()) // or, if session is expired
                soapTransaction.raiseSOAPFault(
                        "Client.NotAuthenticated",
                        "The session has expired. Please log on again.");
            else
                // no invalidity or expired in session, then get the association user name
                username = session.getUsername();
        } 
        else // no wcp-session
        {
            String isSecureConnection = request.getServerVariable("HTTPS");
            // A missing HTTPS variable compares as not "on", so plain requests use AUTH_USER.
            if ("on".equalsIgnoreCase(isSecureConnection))
            {
                // If we are working with certificates
                int certFlags;

                // NumberFormatException might occur if we have an invalid certificate.
                // If an invalid certificate is present, we should simply treat as not having a certificate.
                try
                {
                    // An absent CERT_FLAGS makes parseInt throw NumberFormatException, so it is
                    // treated as 0, the same as an unparsable value.
                    certFlags = Integer.parseInt(request.getServerVariable("CERT_FLAGS"));
                } 
                catch (NumberFormatException e)
                {
                    certFlags = 0;
                }

                // Only exactly 1 takes the certificate subject, as an RFC-style DN string. Every
                // other value falls back to AUTH_USER.
                if (certFlags == 1) 
                {
                    // User has provided a certificate
                    username = DN.getDN(
                            request.getServerVariable("CERT_SUBJECT")).toRFCString();
                }                
                else 
                {
                    // Check for client's AUTH_USER
                    username = request.getServerVariable("AUTH_USER");
                    
                }
            }
            else
            {
                 username = request.getServerVariable("AUTH_USER");
            }
            
            // A whitespace-only name counts as missing here. The session branch above has no such
            // check.
            if (username == null || username.trim().length() == 0)
            {
                    // no user name could be determined
                          soapTransaction.raiseSOAPFault("Client.NotAuthenticated", 
                                          "Please specify the user name.");
                 
            }
        }

        // The Gateway class is the key; getRequestXML and setResponseXML read the user back with
        // the same key for their log lines.
        soapTransaction.getExtensionControlBlock().setAssociatedData(
                gatewayClass == null ? (gatewayClass = classForName("com.valmeren.web.soap.Gateway"))
                        : gatewayClass,
                username);
        return username;
    }

    /**
     * Returns the name of organizational context to use from the request.
     * 
     * @param soapTransaction the ExtensionControlBlock associated with the current request
     * 
     * @return the organizational context
     */
    public String getOrganizationalContext(SOAPTransaction soapTransaction)
    {
        Request request = soapTransaction.getExtensionControlBlock().getRequest();
        // "organization" wins over "organizationalcontext". An empty value counts as present and
        // is returned as is.
        String organizationalContext = request.getParameter("organization");
        if (organizationalContext == null)
        {
            organizationalContext = request.getParameter("organizationalcontext");
        }
        return organizationalContext;
    }

    /**
     * Returns the message id from the request.
     * 
     * @param soapTransaction the ExtensionControlBlock associated with the current request
     * 
     * @return the message id
     */
    public String getMessageId(SOAPTransaction soapTransaction)
    {
        Request request = soapTransaction.getExtensionControlBlock().getRequest();
        String theMessageId = request.getParameter("messageId");
        // A GUID is generated only when the parameter is absent; an empty messageId is kept.
        if (theMessageId == null)
            theMessageId = Native.createGuid();
        return theMessageId;
    }

    /**
     * Returns the list of receivers to use from the request.
     * 
     * @param soapTransaction the ExtensionControlBlock associated with the current request
     * 
     * @return string array of receivers
     */
    public String[] getReceivers(SOAPTransaction soapTransaction)
    {
        Request request = soapTransaction.getExtensionControlBlock().getRequest();
        // The parameter is multi-valued, so every repeated receiver value is returned.
        return request.getParameterValues("receiver");
    }

    
    /**
     * Returns true if the noresponse request parameter is set to "true".
     * 
     * @param soapTransaction the ExtensionControlBlock associated with the current request
     * 
     * @return true if a response is not needed
     */
    public boolean getNoResponse(SOAPTransaction soapTransaction)
    {
        Request request = soapTransaction.getExtensionControlBlock().getRequest();
        // Only "true", in any letter case, yields true. An absent or other value yields false.
        return "true".equalsIgnoreCase(request.getParameter("noresponse"));
    }

    /**
     * Reads the timeout value from the request. If not specified, or in case of a fault, it
     * returns a default value of 30000 which is equal to 30 seconds.
     * 
     * @param soapTransaction the ExtensionControlBlock associated with the current request
     * 
     * @return the timeout Value
     */
    public long getTimeout(SOAPTransaction soapTransaction)
    {
        long timeout = 30000; // default

        try
        {
            Request request = soapTransaction.getExtensionControlBlock().getRequest();
            // An absent parameter makes parseLong throw, as does a non-numeric one. Both keep the
            // default.
            timeout = Long.parseLong(request.getParameter("timeout"));
        } 
        catch (Exception exception)
        {
        }

        // if no proper default value has been set
        if (timeout <= 0)
        {
            // Zero or negative values, for example timeout=0 or timeout=-5, become 30000 ms.
            timeout = 30000;
        }

        return timeout;
    }

    /**
     * Returns the URL for debug logging.
     * 
     * @param request
     * 
     * @return the URL to the disk file on the server that has been mapped to the client's URL
     */
    private String getURL(Request request)
    {
        // Used only to build log messages.
        return request.getPathTranslated() + "?" + request.getQueryString();
    }

    /**
     * Reads the HTTP Request, which is expected to contain a SOAP message, returning the complete
     * message in a byte[].
     * 
     * @param soapTransaction the ExtensionControlBlock associated with the current request
     * 
     * @return the complete SOAP message
     */
    public byte[] getRequestXML(SOAPTransaction soapTransaction)
    {
        Request request = soapTransaction.getExtensionControlBlock().getRequest();
        byte[] requestXML = request.binaryRead();
        if (gateway_soapLogger.isInfoEnabled())
        {                   
            gateway_soapLogger.info("Request received from user '"
                                    + soapTransaction.getExtensionControlBlock().getAssociatedData(
                                            gatewayClass == null ? (gatewayClass = classForName("com.valmeren.web.soap.Gateway"))
                                                    : gatewayClass) + "' (posted to url '"
                                    + getURL(request) + "')\r\n" + new String(requestXML));
        }
        return requestXML;
    }
    
    /**
     * Returns the REMOTE_ADDR value of the request.
     * 
     * @param soapTransaction SOAPTransaction associated with current request
     * 
     * @return the value received from REMOTE_ADDR
     */
    public String getRemoteAddr(SOAPTransaction soapTransaction)
    {
    	// No fallback here, unlike getRemoteAddress below.
    	Request request = soapTransaction.getExtensionControlBlock().getRequest();
    	String remoteuser = request.getServerVariable("REMOTE_ADDR");
    	return remoteuser;
    }
    /**
     * Updates content length header in the response, and writes the response.
     * 
     * @param soapTransaction the ExtensionControlBlock associated with the current request
     * @param responseXML the complete SOAP reply message
     */
    public void setResponseXML(SOAPTransaction soapTransaction, byte[] responseXML)
    {
        Request request = soapTransaction.getExtensionControlBlock().getRequest();
        if (gateway_soapLogger.isInfoEnabled())
        {
            gateway_soapLogger.info("XML Response for user '"
                                    + soapTransaction.getExtensionControlBlock().getAssociatedData(
                                            gatewayClass == null ? (gatewayClass = classForName("com.valmeren.web.soap.Gateway"))
                                                    : gatewayClass) + "' (reply for url '"
                                    + getURL(request) + "')\r\n" + new String(responseXML));
        }

        Response responseObject = soapTransaction.getExtensionControlBlock().getResponse();
        // The length is the byte count of the encoded reply, not a character count.
        responseObject.setContentType("text/xml");
        responseObject.setContentLength(responseXML.length);
        responseObject.write(responseXML);
        // Must come last: it ends the asynchronous request that service only started.
        finished(soapTransaction.getExtensionControlBlock());
    }

    /**
     * Returns the remote IP address of the client who is connected to the server
     * 
     * @param soapTransaction
     * @return the IP address
     */
    public String getRemoteAddress(SOAPTransaction soapTransaction)
    {
        Request request = soapTransaction.getExtensionControlBlock().getRequest();
        // Falls back from REMOTE_ADDR to REMOTE_HOST and then to "", so the result is never null.
        String serverAddress = request.getServerVariable("REMOTE_ADDR");
        if (serverAddress == null || serverAddress.length() == 0)
        {
            serverAddress = request.getServerVariable("REMOTE_HOST");
            if (serverAddress == null || serverAddress.length() == 0)
            {                
                serverAddress = "";
            }
        } 
        return serverAddress;
    }

    /**
     * Returns the total amount of the content, in bytes.
     * 
     * @param soapTransaction the ExtensionControlBlock associated with the current request
     * 
     * @return  the content length or -1 if it is absent or not a number
     */
    public int getRequestTotalBytes(SOAPTransaction soapTransaction)
    {
        Request request = soapTransaction.getExtensionControlBlock().getRequest();
       
        int requestTotalBytes = -1;
        String totalBytes;

        totalBytes = request.getServerVariable("CONTENT_LENGTH");

        if (totalBytes != null)
        {
            try
            {
                // Values outside int range also fail to parse. For example, 3000000000 yields -1.
                requestTotalBytes = Integer.parseInt(totalBytes);
            } 
            catch (Exception exception)
            {
            }
        }

        return requestTotalBytes;
    }

    /**
     * Loads the class with name: className.
     * 
     * @param className the name of the class to load
     * 
     * @return class with the given name
     * 
     * @exception NoClassDefFoundError if the class is not found
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        } 
        catch (ClassNotFoundException exception)
        {
            // Rethrown as an unchecked Error so callers can use this inline in the cached-lookup
            // expressions without a try block.
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }
}
