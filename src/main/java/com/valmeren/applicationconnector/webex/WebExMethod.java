package com.valmeren.applicationconnector.webex;

import com.valmeren.soap.BodyBlock;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import java.util.Base64;

/**
 * Base class for all WebEx methods.
 */
abstract class WebExMethod
{
    /**
     * The document used in case more nodes need to be created.
     */
    protected Document document;

    /**
     * The SOAP request body block.
     */
    protected BodyBlock request;

    /**
     * The SOAP response body block.
     */
    protected BodyBlock response;

    /**
     * The wrapper transaction under which the method is processed.
     */
    protected WebExTransaction transaction;

    /**
     * The request interface as specified in the body block.
     */
    protected int requestInterface;

    /**
     * The request implementation.
     */
    protected int requestImplementation;

    /**
     * The web url.
     */
    protected URL url;

    /**
     * The site id.
     */
    protected int siteID;

    /**
     * The partner id.
     */
    protected String strPartnerID;
    
    /**
     * Mapped user name
     */
    protected String mappedUserName;
    
    /**
     * Mapped user password
     */
    protected String mappedUserPassword;

    /**
     * Executes the prepare step of this method. Called after the call has been programmed and before commit.
     * Provides the actual implementation of this method.
     * 
     * @return true if successful, false otherwise. If false is returned then the SOAP response represents a SOAP fault.
     */
    abstract boolean prepare ();

    /**
     * Commits the transaction. Called after both prepare of this method and commit of the transaction have been done.
     * Provides the actual implementation of this method.
     */
    abstract void commit ();

    /**
     * Creates a WebEx Method.
     * 
     * @param request
     *            is the SOAP request body block.
     * @param response
     *            is the prepared SOAP response body block.
     * @return a newly created WebEx method object, of the correct type, based on the request SOAP interface.
     */
    static WebExMethod createWebExMethod (WebExTransaction transaction, BodyBlock request, BodyBlock response, URL url, int siteID, String partnerID)
    {
        // Only the local name is compared, so any namespace on the request element is ignored.
        String methodName = Node.getLocalName(request.getXMLNode());
        WebExMethod webexMethod = null;
        // Now create the correct object to process this method

        if (methodName.equals("Update"))
        {
            webexMethod = new Update();
        }
        else if (methodName.equals("GetMeetings"))
        {
            webexMethod = new ListMeetings();
        }
        else if (methodName.equals("GetMeeting"))
        {
            webexMethod = new GetMeeting();
        }        
        else if (methodName.equals("StartMeeting"))
        {
            webexMethod = new StartMeeting();
        }        
        else if (methodName.equals("JoinMeeting"))
        {
            webexMethod = new JoinMeeting();
        }        
        else if (methodName.equals("Download"))
        {
            webexMethod = new Download();
        }
        // Initialize all the common fields
        if (webexMethod != null)
        {
            webexMethod.document = Node.getDocument(response.getXMLNode());
            webexMethod.request = request;
            // The implementation node is taken as the first element of the method definition's
            // implementation.
            webexMethod.requestImplementation = Node.getFirstElement(request.getMethodDefinition().getImplementation());
            webexMethod.requestInterface = request.getXMLNode();
            webexMethod.response = response;
            webexMethod.transaction = transaction;
            webexMethod.url = url;
            webexMethod.siteID = siteID;
            webexMethod.strPartnerID = partnerID;
            // The mapped password is expected as Base64 and is decoded into a String with the
            // platform default charset.
            webexMethod.mappedUserName = transaction.getSOAPTransaction().getUserCredentials().getMappedUserName();
            
            // decode the password
            Base64.Decoder decoder = Base64.getMimeDecoder();
            try
            {
                webexMethod.mappedUserPassword = new String(decoder.decode(transaction.getSOAPTransaction().getUserCredentials().getMappedUserPassword())).
                    toString();
            }
            catch (IllegalArgumentException illegalArgumentException)
            {
                response.createSOAPFault("Server.Exception","Couldn't read Webex Credentials");
            }
        }

        return webexMethod;
    }
    
    /**
     * Escapes a value for use as XML element text in a request template.
     */
    static String escapeXml(String value)
    {
        if (value == null)
            return null;
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Posts the request text to the configured URL and returns the whole reply with line breaks
     * removed. For example, the lines "<a>" and "</a>" come back as "<a></a>".
     */
    protected String sendAndGet(String pstrWBXReq) throws IOException
    {        
        HttpURLConnection      urlConn = null;
        DataOutputStream dOStream = null;
        BufferedReader  webResponse = null;
        
        try
        {
            urlConn =(HttpURLConnection) url.openConnection();
            urlConn.setDoOutput(true);
            dOStream = new DataOutputStream(urlConn.getOutputStream());

            // getBytes() uses the platform default charset, so request text outside ASCII depends
            // on the server's default encoding.
            dOStream.write(pstrWBXReq.getBytes());
            
            webResponse = new BufferedReader(
                                    new InputStreamReader(urlConn.getInputStream()));

            String strLine = ""; 
            String strWebExResponse = "";
            
            while((strLine = webResponse.readLine())!=null)
            {
                // Always true inside the loop, because the loop condition already excludes null.
                if(strLine != null)
                {
                    strWebExResponse += strLine;
                }
            }
            return strWebExResponse;
        }
        finally
        {
            // If opening the connection or either stream fails, the stream variables stay null.
            // The resulting exception here is swallowed, and the close calls after the failing one
            // are skipped.
            try
            {
                dOStream.close();
                webResponse.close();
                urlConn.disconnect();
            }catch(Exception e){}
        }
    }
        
}
