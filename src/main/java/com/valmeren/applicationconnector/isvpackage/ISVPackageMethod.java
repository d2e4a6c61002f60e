/*
 * Base for the ISV package request handlers. createISVPackageMethod picks a subclass from the
 * local name of the request body element, then fills in the state every handler shares: the
 * response document, the request and response blocks, the transaction, the credentials and the
 * organizational context. Handlers such as GetComputersByISVP do their lookups in prepare and
 * build the response in commit from fields that prepare set, so prepare must run first. When a
 * check fails, prepare raises a SOAP fault and returns false.
 */
package com.valmeren.applicationconnector.isvpackage;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.soap.BodyBlock;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

abstract class ISVPackageMethod
{
    static CordysLogger isvpLogger = CordysLogger
    .getCordysLogger("Cordys.Integrator.ApplicationConnector.ISVP");

    /**
     * Always the document that owns the response node, so nodes a subclass creates can be appended
     * under the response.
     */
    protected Document document;
    protected BodyBlock request;
    protected BodyBlock response;
    protected Transaction transaction;
    /**
     * The request body element; handlers walk two parents up from it to read the caller's ?<user>
     * value.
     */
    protected int requestInterface;
    protected int requestImplementation;
    protected String userName;
    protected String pwd;
    protected  String organizationalContext;

    abstract boolean prepare();
    abstract void commit();

    /**
     * Returns null when the organizational context cannot be read, after writing a
     * Server.Exception fault into the response.
     */
    static ISVPackageMethod createISVPackageMethod(Transaction transaction, BodyBlock request, BodyBlock response, String userName, String pwd)
    {
        String methodName = Node.getLocalName(request.getXMLNode());
        ISVPackageMethod isvpackageMethod = null;
        
        if(methodName.equals("ListISVPackages"))
        {
            isvpackageMethod = new ListISVPackages();
        }
        else if(methodName.equals("GetISVPackageDefinition"))
        {
            isvpackageMethod = new GetISVPackageDefinition();
        }
        else if(methodName.equals("CreateISVComponent"))
        {
            isvpackageMethod = new CreateISVComponent();
        }
        else if(methodName.equals("CreateISVPackage"))
        {
            isvpackageMethod = new CreateISVPackage();
        }
        else if(methodName.equals("LoadISVPackage"))
        {
            isvpackageMethod = new LoadISVPackage();
        }
        else if(methodName.equals("UnloadISVPackage"))
        {
            isvpackageMethod = new UnloadISVPackage();
        }
        else if(methodName.equals("UploadISVPackage"))
        {
            isvpackageMethod = new UploadISVPackage();
        }
        else if(methodName.equals("GetISVPsByComputer"))
        {
            isvpackageMethod = new GetISVPsByComputer();
        }
        else if(methodName.equals("GetComputersByISVP"))
        {
            isvpackageMethod = new GetComputersByISVP();
        }
        
        isvpackageMethod.document = Node.getDocument(response.getXMLNode());
        isvpackageMethod.request = request;
        // The first element of the method definition's implementation XML.
        isvpackageMethod.requestImplementation = Node.getFirstElement(request.getMethodDefinition().getImplementation());
        isvpackageMethod.requestInterface = request.getXMLNode();
        isvpackageMethod.response = response;
        isvpackageMethod.transaction = transaction;
        isvpackageMethod.userName = userName;
        isvpackageMethod.pwd = pwd;
        
        try
        {
            // The context is derived from the DN of the organizational user in the SOAP
            // credentials; a null DN or a blank DN leads to the fault below.
            String orgDN = getOrganizationalContext(transaction.getSOAPTransaction().getUserCredentials().getOrganizationalUser());
            if (orgDN == null)
            {
                throw new Exception("Couldn't read Organizational Context");
            }
            else
            {
                isvpackageMethod.organizationalContext = orgDN;
            }
        }
        catch (Exception exception)
        {
            // The WCP-5-0059 detail is built here rather than through raiseSOAPFault.
            int detail = response.createSOAPFault("Server.Exception", "Couldn't read the organizational context of current request");
            Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0059", detail);
            Node.getDocument(detail).createTextElement("errordescription", "Organizational context is not specified or invalid",
                                                           detail);
            return null;
        }
                
        return isvpackageMethod;
    }
     
    /**
     * Returns the part of the DN that lies between "cn=organizational users," and the directory
     * search root. For example, with the DN "cn=u1,cn=organizational users,o=orgA,o=root" and the
     * root "o=root", the result is "o=orgA".
     */
    static String getOrganizationalContext(String orgUserDN) throws IllegalArgumentException, DirectoryException
    {
        String org = "";
        if (orgUserDN != null && orgUserDN.trim().length() != 0)
        {
            LDAPDirectory directory = new LDAPDirectory();

            String root = directory.getDirectorySearchRoot();
            int beginIndex = orgUserDN.indexOf("cn=organizational users,") + "cn=organizational users,".length();
            // Subtracting 1 drops the comma that sits before the root, because substring excludes
            // the end index.
            int endIndex = orgUserDN.indexOf(root) - 1;

            org = orgUserDN.substring(beginIndex, endIndex);
        }
        else
        {
            // The caller catches this and turns it into the organizational context fault.
            throw new IllegalArgumentException("Couldn't read Organizational Context");
        }
        
        return org;
    }
    
    /**
     * Creates the fault with its SOAP code and text, then adds errorcode and errordescription
     * children to its detail node. Subclasses pass codes such as WCP-5-0002 for bad requests and
     * WCP-5-0073 for failed lookups.
     */
    protected void raiseSOAPFault (String faultCode, String faultDescription, 
                                                    String errorCode, String errorDescription)
    {
        int detail = response.createSOAPFault(faultCode, faultDescription);
        Node.getDocument(detail).createTextElement("errorcode", errorCode, detail);
        Node.getDocument(detail).createTextElement("errordescription", errorDescription, detail);
    }
    
    protected final String FILE_SEPARATOR = System.getProperty("file.separator");
    /**
     * Computed once for each handler instance when it is constructed: the install directory
     * followed by Web, wcp and isvcontent, joined with the platform file separator. On Unix this
     * gives "<install>/Web/wcp/isvcontent".
     */
    protected final String ISV_CONTENT_DIR = new StringBuffer(EIBProperties.getInstallDir())
                                                                    .append(FILE_SEPARATOR)
                                                                    .append("Web")
                                                                    .append(FILE_SEPARATOR)
                                                                    .append("wcp")
                                                                    .append(FILE_SEPARATOR)
                                                                    .append("isvcontent")
                                                                    .toString();
}
