package com.valmeren.security.ac;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

/**
 * Access control list registration. An object of this class must be created to use access control list properly.
 */
public class Registration
{
     private static boolean initialized = false;
    
     private long nativeHandle;
     private ACLReader aclReader;
     private Document document;
     private String organizationName;
     private String soapNode;
     
     /**
      * The check and the flag are not synchronized. The access control library (AccessControl)
      * is Java and needs no loading.
      */
     private static void loadLibrary()
     {
            if (!initialized)
            {
                initialized = true;
            }
        }    

    
    static CordysLogger aclLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ACL");
    
    /**
     * Creates a registration without a SOAP node context.
     * @param reader See documentation at ACLReader.
     * @param document A document (XML Container) that is re-used in all the query like functions of the Access Control.
     */
    public Registration(ACLReader reader,Document document)
    {
        loadLibrary();
        nativeHandle = create();
        aclReader = reader;
        this.document = document;
    }
    
    /**
     * Register the reader for evaluating access control properties from the repository.
     * @param serviceUnit The service unit context in which the access rights must be checked.
     * @param reader See documentation at ACLReader.
     * @param document A document (XML Container) that is re-used in all the query like functions of the Access Control.
     */
    public Registration(ACLReader reader, String serviceUnit, Document document)
    {
        loadLibrary();
        nativeHandle = create();
        aclReader = reader;
        this.document = document;
        soapNode = serviceUnit;
    }
    
    /**
     * Gets the SOAP node which is put in context.
     * @return The SOAP node name.
     */
    public String getSOAPNode()
    {
        return soapNode;
    }
    
    /**
     * Sets the SOAP node context in which the access rights must be checked.
     * @see Registration#getSOAPNode()
     * @param serviceUnit The service unit context in which the access rights must be checked.
     */
    public void setBusService(String serviceUnit)
    {
        soapNode = serviceUnit;
    }    
    
    /**
     * Gets the bus service unit name which is put in context; same as getSOAPNode.
     * @return The bus service unit name.
    */
    public String getBusService()
    {
        return getSOAPNode();
    }

    /**
     * Set the organization for which putting in context.
     * @param organizationName The organization name.
     */
    public void setOrganization(String organizationName)
    {
    	this.organizationName = organizationName;
    }

    /**
     * Gets the organization for which put in context.
     * @return The organization.
     */
    public String getOrganization()
    {
    	return organizationName;
    }
    
    /**
     * Function creates a reference to an access control request object.
     * @return the created AccessControlRequest object.     
     */
    public AccessControlRequest createAccessControlRequest()
    {
        return new AccessControlRequest(document);
    }

    /**
     * Evaluates the access control request for the specified user.
     * @param userName The organizational user for which the request is evaluated.
     * @param accessControlRequest An existing access control request that must be matched with all the ACLs.
     * @throws ACLException Containing a report of the evaluation when access is not granted.
     */
    public void evaluate( String userName, AccessControlRequest accessControlRequest ) throws ACLException
    {
        AccessControlObject aco = getAccessControlObject( userName );
        evaluate( aco, accessControlRequest );
    }

    /**
     * Evaluate the access rights for the specified XML ACL tree.
     * @see Registration#evaluate(String, AccessControlRequest) 
     * @param accessControlObject An object obtained from #getAccessControlObject.
     * @param accessControlRequest An existing access control request that must be matched with all the ACLs.
     * @throws ACLException Containing a report of the evaluation when access is not granted.
     */
    public void evaluate( AccessControlObject accessControlObject, AccessControlRequest accessControlRequest )  throws ACLException
    {
        if (aclLogger.isDebugEnabled())
            aclLogger.debug("Evaluating access control for request: " + Node.writeToString(accessControlRequest.getRootObject(), false));
        
        // The report is created for every evaluation and must be deleted unless an exception takes
        // it over.
        int reportNode = document.createElement("report");
        
        try
        {
            int evaluationStatus = evaluateRequest(nativeHandle, accessControlObject.getHandle(), accessControlRequest.getRootObject(), accessControlRequest.getMethod(), reportNode);
            
            if (aclLogger.isDebugEnabled())
                aclLogger.debug("Result of evaluation: " + Node.writeToString(accessControlRequest.getRootObject(), false));
            
            // Any non-zero status counts as access denied. Clearing reportNode before the throw
            // passes ownership to the exception and keeps the finally block from deleting it.
            if (evaluationStatus != 0)
            {
                int report = reportNode;
                reportNode = 0;
                throw new ACLException(report);
            }
        }
        finally
        {
            // The report is deleted unless it was handed over to the exception.
            if (reportNode > 0)
                Node.delete(reportNode);
        }
    }
    
    /**
     * Return an access control object for the specified user. 
     * It is possible to fetch and keep an access control object in memory, and re-use it later.
     *
     * @param name Organizational User for which the AccessControlObject must be fetched.
     * @return A new access control object.
     * @throws ACLException Containing a report when no access control information can be obtained for the specified user.
     */
    public AccessControlObject getAccessControlObject( String name ) throws ACLException
    {
        // The native call fills the report while reading through aclReader in the current SOAP
        // node context.
        int reportNode = document.createElement("report");
        
        try
        {
            long accessControlObjectHandle = getAccessControlObject(nativeHandle, aclReader, name, soapNode, reportNode);
            
            // A handle of 0 means no access control object could be built; the report then goes to
            // the exception.
            if (accessControlObjectHandle == 0)
            {
                int report = reportNode;
                reportNode = 0;
                throw new ACLException(report);
            }
            return new AccessControlObject(accessControlObjectHandle, name);
        }
        finally
        {
            // The report is deleted unless it was handed over to the exception.
            if (reportNode > 0)
                Node.delete(reportNode);
        }
    }     

    /**
     * Marks an access control object as updated to force a re-read.
     * @param name The dn of the access control object.
     */
    public void updateAccessControlObject( String name )
    {
        // Marks the cached object under this registration's current SOAP node; objects cached
        // under another SOAP node keep their status.
        setACOCacheStatusToUpdated( nativeHandle, name, soapNode );
    }
    
    /**
     * Return the current ACL reader associated with the Registration object.
     * @return The access control list reader.
     */
    public ACLReader getACLReader( )
    {
        return aclReader;
    }
    
    /**
     * Frees the native registration. Access control objects keep their own native handles and
     * release them themselves.
     */
    protected void finalize()
    {
        delete(nativeHandle);
    }
    
    private void setACOCacheStatusToUpdated( long registrationHandle, String dn, String soapNode)
    { AccessControl.setACOCacheStatusToUpdated(registrationHandle, dn, soapNode); }
    // Registration management
    private long create( )
    { return AccessControl.create(); }
    private void delete( long registrationHandle )
    { AccessControl.delete(registrationHandle); }
    private int evaluateRequest( long registrationHandle, long accessControlObjectHandle, int rootObject, String method, int report )
    { return AccessControl.evaluateRequest(accessControlObjectHandle, rootObject, method, report); }
    private long getAccessControlObject( long registrationHandle, ACLReader aclReader, String organizationalUserName, String soapNode, int reportNode )
    { return AccessControl.getAccessControlObject(registrationHandle, aclReader, organizationalUserName, soapNode, reportNode); }
}
