/*
 * Serves a WSDL document over HTTP by finding its method set in the LDAP directory and fetching
 * the stored WSDL from the XMLStore. prepare reads the request and opens the connections. Through
 * analyzeURL, it finds the guid of a busmethodset entry whose labeleduri equals the "wsdl"
 * parameter, searching under the organizational context first and then under each groupOfNames
 * entry below the directory root. execute then requests the document stored under that guid,
 * rewrites each port address to point at the SOAP gateway, and hands the serialized bytes to the
 * WSDLGateway. guid and methodSetName are set during prepare and read during execute, so prepare
 * must run first. Every failure is reported through raiseSOAPFault rather than thrown.
 */
package com.valmeren.web.application;

import com.valmeren.connector.nom.Connector;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.web.gateway.SOAPTransaction;
import com.valmeren.web.isapi.ExtensionControlBlock;
import com.valmeren.web.isapi.Request;
import com.valmeren.web.isapi.Response;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;

/**
 *
 *  WSDLSOAPTransaction processes WSDL requests.
 *  The WSDL is retrieved from the XMLStore through a shared connector.
 */

public class WSDLSOAPTransaction extends SOAPTransaction
{
    
    /**
     * Shared by all instances; it is assigned once in intialize under the class lock and reused by
     * every later getWSDL call.
     */
    private static Connector wsdlConnector = null;
    
    /* Exceptions types */
    private static final String WSDL_CATEGORY = "WSDLGATEWAY";
    /**
     * Fault code used for every directory failure mapped in raiseLDAPException.
     */
    private static final String LDAP_FAULTCODE = "Server.CommunicationFailure";
    
    /* Global Variable */
    private static final String WSDL_ISV_FOLDER = "/cordys/wcp/webservices/wsdl/";
    /**
     * Request parameter carrying the WSDL target namespace, matched against the labeleduri
     * attribute.
     */
    private static final String WSDL = "wsdl";
    /**
     * Server variable whose value becomes the host part of the location URL written into the
     * served WSDL.
     */
    private static final String SERVER_NAME = "SERVER_NAME";
    /**
     * Optional request parameter that narrows the directory search to a method set with this cn.
     */
    private static final String METHODSET = "methodset";
    private static final String GATEWAY_ERROR = "Gateway.Error";
    private static final String CLIENT_ERROR = "Client.MissingInformation";
    private static final String WSDL_404 = "wsdl namespace is not specified";

    /* instance level varaibles */
    private String guid = null;
    /**
     * serverName and wsdlTargetNamespace are read from the request in analyzeURL; methodSetName
     * may afterwards be replaced by the cn of the matching entry.
     */
    private String serverName = null;
    private String methodSetName = null;
    private String wsdlTargetNamespace = null;

    /* request, response variable */
    private Request request = null;
    private Response response = null;
    
    /**
     * Set in prepare by casting preprocessor; execute passes the finished WSDL bytes to it.
     */
    private WSDLGateway wsdlGateway = null;

    static CordysLogger wsdlLogger = CordysLogger
            .getCordysLogger("Cordys.Integrator.Tools.WSDL");

    /**
     * Initializes the connections.
     * This method creates the directory connection and the WSDL gateway Connector.
     */
    public void intialize() throws ExceptionGroup, DirectoryException
    {
        // Runs on every call; only the connector block below is limited to the first caller.
        createConnection();
        // The class lock keeps concurrent transactions from each fetching and assigning their own
        // connector.
        synchronized (WSDLSOAPTransaction.class)
        {
            if (wsdlConnector == null)
            {
                Connector connector = Connector.getInstance("WSDLGateway Connector");
                if (!connector.isOpen())
                {
                    connector.open();
                    
                }
                // Assigned only after the open attempt, so a later caller that finds the field set
                // skips opening it.
                wsdlConnector = connector;
            }
        }
    }

    /**
     * Constructor for a SOAP transaction object.
     * 
     * @param ecb
     *                the extension control block that triggered calling this
     *                instance
     * @param p_wsdlGateway
     *                the gateway processor that will process SOAP requests for
     *                this HTTP call
     */
    public WSDLSOAPTransaction(ExtensionControlBlock ecb,WSDLGateway p_wsdlGateway)
    {
        // The same gateway fills both gateway parameters of the superclass, which is why prepare
        // can cast preprocessor back to WSDLGateway.
        super(ecb, p_wsdlGateway, p_wsdlGateway);
    }

    protected void prepare()
    {
        wsdlGateway = (WSDLGateway) preprocessor;
        request = getExtensionControlBlock().getRequest();
        response = getExtensionControlBlock().getResponse();
        try
        {
            // A failure here becomes a Gateway.Error fault, but preparation still continues with
            // the steps below.
            intialize();
        } catch (ExceptionGroup e)
        {
            raiseSOAPFault(GATEWAY_ERROR, e.getMessage());

        } catch (DirectoryException e)
        {
            raiseSOAPFault(GATEWAY_ERROR, e.getMessage());
        }
        osIdentity = preprocessor.getOSIdentity(this);
        // The organizational context is the first LDAP search root and also the organization value
        // in the rewritten location URL.
        organizationalContext = preprocessor.getOrganizationalContext(this);
        timeout = preprocessor.getTimeout(this);
        // Sets the organizational user that getWSDL sends the XMLStore request as.
        determineOrganizationalUser();
        // Its boolean result is ignored here; a missing namespace or unknown method set has
        // already been reported as a fault inside it.
        analyzeURL();
        if (wsdlLogger.isDebugEnabled())
        {
            // Logged after analyzeURL, so server name, namespace and method set name are filled
            // in.
            PublishToSpy();
        }
    }

    protected void execute()
    {

        try
        {
            // A positive handle is a definitions node whose document this method now owns;
            // otherwise getWSDL has already freed the response.
            int wsdlNode = getWSDL();
            if (wsdlNode > 0)
            {
                setLocationURI(wsdlNode);
                byte[] wsdlBytes = Node.write(wsdlNode,false);
                // Frees the whole response document after serializing, so wsdlNode must not be
                // used after this line.
                Node.delete(Node.getRoot(wsdlNode));
                if (wsdlBytes != null)
                {
                    wsdlGateway.setResponseXML(this, wsdlBytes);
                }
            }
            else
            {
                raiseSOAPFault(GATEWAY_ERROR, "WSDL is not defined for the namespace " + wsdlTargetNamespace);
            }
        } catch (Exception ex)
        {
            // This also catches the exception getWSDL throws with the XMLStore faultstring, so
            // that text reaches the client as a Gateway.Error fault.
            raiseSOAPFault(GATEWAY_ERROR, ex.getMessage());
        }

    }

    /**
     * This method analyze the URL to get the target namespace and the method
     * set name in order to get the GUID.
     */
    private boolean analyzeURL()
    {
        serverName = request.getServerVariable(SERVER_NAME);
        wsdlTargetNamespace = request.getParameter(WSDL);
        if (wsdlTargetNamespace == null)
        {
            // A request without the wsdl parameter is a client error; the search is never
            // attempted.
            raiseSOAPFault(CLIENT_ERROR, WSDL_404);
            return false;
        }
        methodSetName = request.getParameter(METHODSET);
        try
        {
            // The search yields not-found as false, which is reported here, while directory
            // failures arrive as a DirectoryException mapped by raiseLDAPException.
            if (searchForMethodSetGuid())
            {
                return true;
            } else
            {
                raiseSOAPFault(GATEWAY_ERROR, "WSDL is not defined for the wsdl namespace " + wsdlTargetNamespace);
                return false;
            }
        } catch (DirectoryException de)
        {
            raiseLDAPException(de);
            return false;
        }
    }

    /**
     * searches for the GUID of the method set
     * 
     * @return true if the guid found
     * @throws DirectoryException
     *                 when it gets an directory exception from LDAP Client
     */
    private boolean searchForMethodSetGuid() throws DirectoryException
    {
        // The organizational context is tried first; the ISV groups are searched only when it
        // holds no match.
        if (getMethodSetGuid(organizationalContext))
        {
            return true;
        } else
        {
            return searchInISVList();
        }
    }

    /**
     * Retrieves the GUID used to store the WSDL in the XMLStore. The list of
     * published methods at runtime is derived from the WSDL, hence WSDL should
     * be there.
     * 
     * @param searchRoot
     *                the directory entry under which the method set is searched.
     * @return true if the GUID of the WSDL referred by the target namespace
     *         was found.
     */
    public boolean getMethodSetGuid(String searchRoot)
    {
        try
        {
            String methodSearchFilter = null;
            if (methodSetName == null)
            {
                // For example, namespace "urn:a(b)" gives
                // (&(objectclass=busmethodset)(labeleduri=urn:a\28b\29)).
                methodSearchFilter = "(&(objectclass=busmethodset)(labeleduri=" + escapeFilterValue(wsdlTargetNamespace) + "))";
            } else
            {
                // With method set "MS" the same namespace adds (cn=MS), so both attributes must
                // match.
                methodSearchFilter = "(&(objectclass=busmethodset)(cn=" + escapeFilterValue(methodSetName) + ")" + "(labeleduri="
                        + escapeFilterValue(wsdlTargetNamespace) + "))";
            }

            String[] attributeList = { "cn", "guid" };
            if (wsdlLogger.isDebugEnabled())
            {
                wsdlLogger.debug(WSDL_CATEGORY + "Search Root : " + directory.getDirectorySearchRoot());
                wsdlLogger.debug(WSDL_CATEGORY + "Search Filter :" + methodSearchFilter);
            }

            // Subtree search below searchRoot that returns only cn and guid.
            LDAPEntry[] methodSetEntries = directory.search(searchRoot, LDAPConnection.SCOPE_SUB, methodSearchFilter,
                    attributeList, false);
            if (methodSetEntries.length > 0)
            {
                if (wsdlLogger.isDebugEnabled())
                {
                    wsdlLogger.debug(WSDL_CATEGORY + "No of Method Sets Found under targetNamespace " + wsdlTargetNamespace
                            + " is " + methodSetEntries.length);
                }
                // The first entry that carries a guid wins; entries without one are skipped, and
                // guid stays null when none has one.
                for (int methodSetIndex = 0; methodSetIndex < methodSetEntries.length; methodSetIndex++)
                {
                    guid = LDAPUtil.getStringValue(methodSetEntries[methodSetIndex], "guid", null);
                    if (guid != null)
                    {
                        // Records the cn of the chosen entry, replacing any name taken from the
                        // request.
                        methodSetName = LDAPUtil.getStringValue(methodSetEntries[methodSetIndex], "cn", null);
                        if (wsdlLogger.isDebugEnabled())
                        {
                            wsdlLogger.debug(WSDL_CATEGORY + "Method Set Name  : " + methodSetName);
                            wsdlLogger.debug(WSDL_CATEGORY + "GUID : " + guid);
                        }
                        return true;
                    }
                }
                return false;
            } else
            {
                return false;
            }
        } catch (DirectoryException de)
        {
            // A directory failure is reported as a fault and treated as not found, so
            // searchInISVList moves on to the next ISV.
            raiseLDAPException(de);
            return false;
        }
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP search filter.
     */
    private static String escapeFilterValue(String value)
    {
        if (value == null)
        {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for (int index = 0; index < value.length(); index++)
        {
            char c = value.charAt(index);
            // Each special character becomes a backslash and its two hex digits, as LDAP filter
            // syntax requires; for example, "a*b" becomes "a\2ab". Other characters are copied
            // unchanged.
            switch (c)
            {
                // The backslash is escaped as well, so a backslash in the input is not read as the
                // start of an escape.
                case '\\':
                    escaped.append("\\5c");
                break;
                case '*':
                    escaped.append("\\2a");
                break;
                case '(':
                    escaped.append("\\28");
                break;
                case ')':
                    escaped.append("\\29");
                break;
                case '\0':
                    escaped.append("\\00");
                break;
                default:
                    escaped.append(c);
                break;
            }
        }
        return escaped.toString();
    }

    /**
     * Looks for WSDL in isv folder
     * 
     * @return true if the WSDL found else return false
     * @throws DirectoryException
     */
    private boolean searchInISVList() throws DirectoryException
    {
        // Each groupOfNames entry directly below the directory root is treated as an ISV and used
        // as a search root.
        String searchFilter = "(objectclass=groupOfNames)";
        LDAPEntry[] isvEntries = directory.search(directory.getDirectorySearchRoot(), LDAPConnection.SCOPE_ONE,
                searchFilter, null, false);
        if (wsdlLogger.isDebugEnabled())
        {
            wsdlLogger.debug(WSDL_CATEGORY + "No of ISV " + isvEntries.length);
        }
        if (isvEntries.length > 0)
        {
            for (int index = 0; index < isvEntries.length; index++)
            {
                if (wsdlLogger.isDebugEnabled())
                {
                    wsdlLogger.debug(WSDL_CATEGORY + "ISV DN : " + isvEntries[index].getDN());
                }
                // Returns at the first ISV whose subtree holds a matching method set with a guid;
                // when the list is empty or none matches, the result is false.
                if (getMethodSetGuid(isvEntries[index].getDN()))
                {
                    return true;
                }

            }
        } else
        {
            return false;
        }
        return false;
    }

    /**
     * Retrives the WSDL from the XMLStore.
     * 
     * @return DOM node corresponding to the WSDL accessed via xmlstore.
     * @throws Exception
     */
    private int getWSDL() throws Exception
    {
        
        // Builds a GetXMLObject request in the xmlstore namespace, issued as the organizational
        // user within its context.
        int methodNode = wsdlConnector.createSOAPMethod(organizationalUser, 
                organizationalContext,
                "http://schemas.cordys.com/1.0/xmlstore", "GetXMLObject");
        // For example, guid "G1" gives the key "/cordys/wcp/webservices/wsdl/G1", requested at
        // version "isv".
        String wsdlFullyQualifiedFileName = WSDL_ISV_FOLDER + guid;
        int keyNode = Node.createTextElement("key", wsdlFullyQualifiedFileName, methodNode);
        Node.setAttribute(keyNode, "version", "isv");
        int soapResponse;
        try
        {
            // The finally block frees the request tree whether the send returns or throws; the
            // response is a separate tree.
            soapResponse = wsdlConnector.sendAndWait(Node.getRoot(methodNode), timeout);
        }
        finally
        {
            Node.delete(Node.getRoot(methodNode));
        }
        if (wsdlLogger.isDebugEnabled())
        {
            wsdlLogger.debug(WSDL_CATEGORY + Node.writeToString(soapResponse, true));
        }
        int faultNode = 0;
        // On a SOAP fault, the faultstring text, or "Unknown Exception" when it is absent, is
        // thrown after the response is freed.
        if ((faultNode = Find.firstMatch(soapResponse, "?<SOAP:Fault>")) > 0)
        {
            int soapFaultNode = Find.first(faultNode, "SOAP:faultstring");
            if (soapFaultNode > 0)
            {
                String faultString = Node.getData(Node.getFirstDataNode(soapFaultNode));
                Node.delete(soapResponse);
                throw new Exception(faultString);
            } else
            {
                Node.delete(soapResponse);
                throw new Exception("Unknown Exception");
            }

        }
        // The definitions element may lie anywhere in the response; when it is absent, the
        // response is freed here and the non-positive handle is returned.
        int wsdlNode = Find.firstMatch(soapResponse, "?<definitions>");
        if (wsdlNode <= 0)
        {
            Node.delete(soapResponse);
        }
        return wsdlNode;
    }

    /**
     * Sets the location tag in the wsdl.
     */
    private void setLocationURI(int wsdlNode)
    {
        String gatewayUrl = "http://SERVERNAME/cordys/com.valmeren.web.soap.Gateway.wcp";
        String locationURL = gatewayUrl.replaceFirst("SERVERNAME", serverName);
        locationURL += "?organization=" + organizationalContext;
        if (wsdlLogger.isDebugEnabled())
        {
            wsdlLogger.debug(WSDL_CATEGORY + "locationURL : " + locationURL);
        }
        // The first child of each service port is taken as its address element and its location is
        // overwritten; ports without children are left as they are.
        int[] portList = Find.match(wsdlNode, "?<service><port>");
        for (int index = 0; index < portList.length; index++)
        {
            int addressNode = Node.getFirstChild(portList[index]);
            if (addressNode > 0)
            {
                Node.setAttribute(addressNode, "location", locationURL);
            }
        }
    }
    
    /**
     * Handle Directory Exceptions
     * @param de
     */
    private void raiseLDAPException(DirectoryException de){
        // Result codes other than the three listed get the generic communication failure message.
        switch (de.getResultCode())
        {
            case DirectoryException.LDAP_Conenctor_CommunicationFailure:
                raiseSOAPFault(LDAP_FAULTCODE, "Unable to send message to LDAP SOAP Processor ");
            break;
            case DirectoryException.LDAP_Conenctor_Timeout:
                raiseSOAPFault("Server.Timeout", "Response was not received in time");
            break;
            case DirectoryException.Server_Implementation_Failure:
                raiseSOAPFault(LDAP_FAULTCODE, "Server_Implementation_failure");
            break;
            default:
                raiseSOAPFault(LDAP_FAULTCODE, "Unable to send message to LDAP SOAP Processor");
            break;
        }
    }
    
    /**
     * Logs the data to the spy at debug level
     */
    private void PublishToSpy()
    {
        // Called only when debug logging is enabled, after analyzeURL has filled these fields.
        wsdlLogger.debug(WSDL_CATEGORY + "OS Identity : " + osIdentity);
        wsdlLogger.debug(WSDL_CATEGORY + "Organization User : " + organizationalUser);
        wsdlLogger.debug(WSDL_CATEGORY + "Organization Context : " + organizationalContext);
        wsdlLogger.debug(WSDL_CATEGORY + "WSDL : " + wsdlTargetNamespace);
        wsdlLogger.debug(WSDL_CATEGORY + "Server Name : " + serverName);
        wsdlLogger.debug(WSDL_CATEGORY + "Method Set Name : " + methodSetName);
    }



}
