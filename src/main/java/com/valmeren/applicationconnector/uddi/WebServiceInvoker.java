package com.valmeren.applicationconnector.uddi;

import com.valmeren.util.EncryptProfile;
import com.valmeren.util.logger.CordysLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 *
 * <pre>
 * This is the web service invoker class
 * </pre>
 */
public class WebServiceInvoker {
    /** this variable contains the service location URI */
    private String serviceURI = null;
    /** this variable contains the soap action */
    private String soapAction = null;
    /** This variable contains the security context */
    private SecurityContext sContext = null;
    /** Logger object to log the errors and warnings */
    static CordysLogger uddiLogger = CordysLogger
            .getCordysLogger("Cordys.Integrator.ApplicationConnector.UDDICallService");

    /**
     *
     * <p>
     * This is the constructor function to initialize the web service invoker
     * parameters
     * </p>
     *
     * @param sContext
     */
    public WebServiceInvoker(SecurityContext sContext) {
        this.sContext = sContext;
    }

    /**
     *
     * <p>
     * This function will set the serviceURI .
     * </p>
     *
     * @param serviceURI
     */
    public void setServiceURI(String serviceURI) {
        this.serviceURI = serviceURI;
    }

    /**
     *
     * <p>
     * This function will set the soapAction
     * </p>
     *
     * @param soapAction
     */
    public void setSoapAction(String soapAction) {
        this.soapAction = soapAction;
    }

    /**
     *
     * <p>
     * This funciton will returns the Soap action which is used to Invoke
     * the operation.
     * </p>
     *
     * @return soapAction The Soap Action which is used to process the invoke
     *         request.
     */
    public String getSoapAction() {
        return soapAction;
    }

    /**
     *
     * <p>
     * This function will returns the serviceURI Value which is used get the
     * invoked service details.
     * </p>
     *
     * @return serviceURI The service URI whose service will be invoked.
     */
    public String getServiceURI() {
        return serviceURI;
    }

    /**
     *
     * <p>
     * This function will connect that specified url and execute the specified
     * content by sending to the specified url
     * </p>
     *
     * @param messageText the contents that have to be posted on the web servers.
     * @return SOAPResponse The soap response for the invoked request.
     * @throws WebServiceInvocationException when the url is invalid or if any
     *             errors got occured.
     */
    public SOAPResponse invoke(String messageText)
            throws WebServiceInvocationException {
        SOAPResponse response = null;
        ByteArrayOutputStream baos = null;
        HttpURLConnection connection = null;
        URL url = null;
        // Both the endpoint and the SOAPAction header are required, so a missing one fails before
        // any connection is opened.
        if (null == serviceURI) {
            throw new WebServiceInvocationException("Client.Invalid",
                    " Could not get the Service End Point");
        }
        if (null == soapAction) {
            throw new WebServiceInvocationException("Client.Invalid",
                    " Soap Action can not be null ");
        }

        if (uddiLogger.isDebugEnabled()) {
            uddiLogger.debug("Service End point url is " + serviceURI);
        }
        try {
            url = new URL(serviceURI);
            // The cast assumes an http or https URI; another scheme gives a non-HTTP connection
            // and a ClassCastException, which this catch does not handle.
            connection = (HttpURLConnection) url.openConnection();
        } catch (IOException ioe) {
            throw new WebServiceInvocationException(
                    "Server.Exception",
                    "Can not open the connection to " + serviceURI);
        }
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",
                    "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", soapAction);

            // Credentials are sent only when a security context exists and the endpoint is not
            // marked anonymous for this URI.
            if (null != sContext && (sContext.checkForAnonymous(serviceURI) == false)) {
                if (uddiLogger.isDebugEnabled()) {
                    uddiLogger.debug("System is running under security context");
                }
                String userID = sContext.getUserId();
                String passWord = sContext.getPassword();

                // With no user id no Authorization header is sent and the call goes out without
                // credentials.
                if (userID != null) {
                    EncryptProfile oEncryptProfile = new EncryptProfile();
                    // The stored password is encrypted, and the user id is passed as the key to
                    // decrypt it before it goes into the Basic header.
                    String password = oEncryptProfile.decryptMessage(passWord, userID);
                    connection.setRequestProperty("Authorization", "Basic "
                            + Util.encode(userID + ":" + password));
                }
            }
            connection.setDoInput(true);
            connection.setDoOutput(true);
            OutputStream oOutputStream = connection.getOutputStream();
            if (oOutputStream != null) {
                // The body is always encoded as UTF-8 to match the charset declared in the
                // Content-Type header.
                oOutputStream.write(messageText.getBytes("UTF-8"));
                oOutputStream.flush();
            }
            int bt = 0;
            if (uddiLogger.isDebugEnabled()) {
                uddiLogger.debug("Sent the request to the webservice and waiting for the response");
            }

            // The request length is only a starting size for the buffer, which grows as needed for
            // larger responses.
            baos = new ByteArrayOutputStream(messageText.length());
            // getInputStream throws on an HTTP error status, which sends control to the generic
            // catch below so the server's fault body can still be read.
            while ((bt = connection.getInputStream().read()) != -1) {
                baos.write(bt);
            }
            // The response bytes are wrapped as they are, without being decoded.
            response = new SOAPResponse(baos.toByteArray());
            if (uddiLogger.isDebugEnabled()) {
                uddiLogger.debug("Received the response from the webservice");
            }
        } catch (MalformedURLException mfurlEx) {
            if (uddiLogger.isWarningEnabled()) {
                uddiLogger.warn("Webservice invokation failed :Invalid URL");
            }
            throw new WebServiceInvocationException("Server.MalformedURL",
                    mfurlEx.getMessage());
        } catch (UnknownHostException uhEx) {
            throw new WebServiceInvocationException("Server.UnknownHost",
                    uhEx.getMessage());
        } catch (Exception ex) {
            // try to return the error response sent by the server
            InputStream errStream = null;
            // A fresh buffer is used so that no partial success output is mixed into the fault
            // body.
            baos = new ByteArrayOutputStream();
            try {
                // The error stream holds the body of an HTTP error reply, such as a SOAP fault,
                // and is null when the server sent none.
                errStream = connection.getErrorStream();
                if (errStream != null) {
                    int bt = -1;
                    do {
                        bt = errStream.read();
                        if (bt == -1) {
                            break;
                        }
                        baos.write(bt);

                    } while (bt != -1);
                    // A fault body is returned as a normal response, so callers must inspect its
                    // content and not rely on an exception.
                    response = new SOAPResponse(baos.toByteArray());
                    if (uddiLogger.isErrorEnabled()) {
                        uddiLogger.error(" Webservice invokation failed "
                                + baos.toString(), ex);
                    }
                } else {
                    // With no error body the original failure is rethrown, so the outer handler
                    // maps it to a Server.Exception.
                    throw new Exception(ex.getMessage());
                }
            } catch (Exception ie) {
                if (uddiLogger.isErrorEnabled()) {
                    uddiLogger.error("Exception at Invocation.", ie);
                }
                // The cause is only logged and the caller gets a generic message.
                throw new WebServiceInvocationException("Server.Exception",
                        "Unable to Process the Request");
            }
        } finally {
            if (connection != null) {
                // The connection is always disconnected, on success and on failure.
                connection.disconnect();
                connection = null;
            }
            baos = null;
        }
        return response;
    }
}
