package com.valmeren.tools.wsdl;

import com.valmeren.connector.nom.Connector;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;

/**
 * This class provides a set of utility methods for getting metadata and persisting wsdls to the  xml store
 */


public class WSDLUtil
{
/*-----------------------------------------------------------------------------Static Fields ----------------------------------------------------------------------------*/ 

	private static LDAPDirectory  directory = null;
	private static Connector 	  wsdlConnector = null;
	private static Document       document = null;
	private static WSDLGeneratorException initializeError = null;
	private static final String   WSDL_CATEGORY = "WSDL_UTIL";
	static CordysLogger wsdlLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Tools.WSDL");
    
    /**
     * The static initializer keeps any failure, so when the xml store connector cannot be set up
     * every later call throws it instead of failing on the null static fields.
     */
    static
	{
    	try
    	{
    		WSDLUtil.intialize();
    	}
    	catch(WSDLGeneratorException e)
    	{
    		initializeError = e;
    	}
	}
    
    /**
     * This method intializes and sets up the connector to xml store
     * it is invoked from the static initializer
     * @throws WSDLGeneratorException
     */
    
    public static void intialize() throws WSDLGeneratorException
    {    	
    	try
		{
            // The directory, the connector and the shared document are all static, so every caller
            // of this class shares one connection and one document.
            directory = new LDAPDirectory("WDSL Gateway");            
            wsdlConnector = Connector.getInstance("WSDL Xml Store Connector");
            
            // The connector instance may already be open when it is obtained, so it is opened only
            // when needed.
            if(!wsdlConnector.isOpen())
            	wsdlConnector.open();
            	
            document = wsdlConnector.getDocument();
		}
		catch(Exception e)
		{
			// The cause is kept, so its stack trace reaches the caller.
			throw (WSDLGeneratorException) new WSDLGeneratorException(e.getMessage()).initCause(e);			
		} 	        
    }
    
    /**
     * This method returns the cn of method set found by targetnamespace under organizationalContext 
     * @param organizationalContext - parent organizational context under which we have to search for method set name
     * @param nameSpace - targetnamespace that has to be searched on
     * @return cn of method set if a matching method set is found by its namespace
     * @exception DirectoryException if searching fails.
     */
    
    public static String getMethodSetName(String organizationalContext,
			String nameSpace) throws DirectoryException, WSDLGeneratorException
	{		
		if (directory == null)
			throw initializeError;
		// This changes the search root of the shared directory, so it affects every later search
		// that reads the root back.
		directory.setDirectorySearchRoot( organizationalContext );
		
		// The namespace is concatenated into the LDAP filter as given, so characters with filter
		// meaning such as parentheses or asterisks change the filter.
		String methodSearchFilter = "(&(objectclass=busmethodset)(labeleduri=" + nameSpace + "))";
		    	
		String [] attributeList  = { "cn" };
		
		if(wsdlLogger.isDebugEnabled())
		{
			wsdlLogger.debug("Search Root : "+directory.getDirectorySearchRoot());
			wsdlLogger.debug("Search Filter :"+methodSearchFilter);
		}
		
		LDAPEntry [] methodResult = directory.search(directory.getDirectorySearchRoot(), LDAPConnection.SCOPE_SUB, methodSearchFilter, attributeList, false);
		
		// When several method sets share the namespace, only the cn of the first entry returned is
		// used.
		if(methodResult.length > 0)
		{
			if(wsdlLogger.isDebugEnabled())
			wsdlLogger.debug("Attributes Value "+methodResult[0].getAttribute("cn"));	
			return LDAPUtil.getStringValue(methodResult[0],"cn",null);
		}		
		
		// A null return means no method set under the context has this namespace.
		return null;
	}
    
    /**
     * Returns the GUID of a given MethodSet
     * @param methodSetNameDN DN of a method set 
     * @return GUID of method set
     * @exception Exception if the method set is not found.
     */
       
    public static String getMethodSetGUID(String methodSetNameDN) throws Exception
	{
		LDAPEntry methodSetEntry;
		String guid = null;
		if (directory == null)
			throw initializeError;
		
	    // A missing entry is turned into a plain Exception, while a method set without a guid
	    // attribute returns null.
	    methodSetEntry = directory.read(methodSetNameDN);
		
		if (methodSetEntry == null) 
			throw new Exception("Method Set with DN as "+ methodSetNameDN +" is not found");					
			
		guid = LDAPUtil.getStringValue(methodSetEntry, "guid", null);
		
		return guid;
	}
    	
    /**
     * The search is one level deep under the context, unlike the subtree search for method sets,
     * and all attributes are requested.
     */
    private static LDAPEntry[] getLDAPEntries(String Filter, String organizationalContext) throws DirectoryException 
    {
    	directory.setDirectorySearchRoot(organizationalContext);
    	
    	if(wsdlLogger.isDebugEnabled())
		{
    		wsdlLogger.debug("Search Root : "+directory.getDirectorySearchRoot());
			wsdlLogger.debug("Search Filter :" + Filter);
		}
    	
    	LDAPEntry[] methodResult = directory.search(directory.getDirectorySearchRoot(), LDAPConnection.SCOPE_ONE, Filter, null, false);

        if (methodResult.length == 0)
		{
			if(wsdlLogger.isDebugEnabled())
			wsdlLogger.debug("No Method Search Results Are found");
			
			// An empty result is reported as null, not as an empty array, so callers must check
			// for null.
			return null;
		}

        return methodResult;
    }
    
    /**
     * persist method is used to push wsdl file to the xml store 
     * @param wsdlNode to persisted
     * @param fullyQualifiedWSDLFileName name to persisted in xml store
     * @throws Exception
     */
    
    public static void persistWSDL(int wsdlNode, String fullyQualifiedWSDLFileName) throws Exception
	{
		if (document == null)
			throw initializeError;
		// The wsdl is sent as an UpdateXMLObject request whose tuple names the store key, with the
		// wsdl inside the new element.
		int methodNode = wsdlConnector.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "UpdateXMLObject");
		int soapResponse = 0;
		try
		{
			int tupleNode = document.createElement("tuple",methodNode);		
			// These attributes mark the update as unconditional and place the object in the isv
			// version of the store.
			Node.setAttribute(tupleNode, "unconditional", "true");
			Node.setAttribute(tupleNode, "version", "isv");
			Node.setAttribute(tupleNode, "key", fullyQualifiedWSDLFileName);			
			int newNode = document.createElement("new",tupleNode);
			// This moves the wsdl node under the request, so the caller's node becomes part of the
			// request document and is deleted with it.
			Node.appendToChildren(wsdlNode, newNode);			
			soapResponse = wsdlConnector.sendAndWait(Node.getRoot(methodNode));		
			int faultNode = 0;	
	
			// A fault with a faultstring is rethrown with that text, and a fault without one is logged
			// and reported as unknown.
			if((faultNode = Find.first(soapResponse,"SOAP:Fault")) > 0)
			{
				int soapFaultNode = Find.first(faultNode,"SOAP:faultstring");
			 
				if( soapFaultNode > 0 )
				{	
					String faultString = Node.getData(Node.getFirstDataNode(soapFaultNode));
					throw new Exception(faultString);
				}
				else
				{
					if(wsdlLogger.isErrorEnabled())
					wsdlLogger.error( faultNode );
					throw new Exception("Unknown Exception");		
				}
			}		
		}
		finally
		{
			Node.delete(Node.getRoot(methodNode));
			if(soapResponse != 0)
				Node.delete(soapResponse);
		}
	}
	
    /** getWSDlFromXMLStore method is used to get wsdl for the wsdl file found by filename under isvFolder
     * 
     * @param isvFolder
     * @param fileNameInXmlStore
     * @return
     * @throws Exception
     */
	public static int getWSDlFromXMLStore(String isvFolder , String fileNameInXmlStore) throws Exception
	{
		if (document == null)
			throw initializeError;
		int methodNode = wsdlConnector.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "GetXMLObject");
		int soapResponse = 0;
		int wsdlNode = 0;
		try
		{
			// The key is looked up in the isv version, and the isvFolder argument is not used in the
			// request.
			int keyNode = document.createTextElement("key",fileNameInXmlStore,methodNode);
			Node.setAttribute(keyNode,"version","isv");		
			if(wsdlLogger.isDebugEnabled())
			wsdlLogger.debug(Node.getRoot(methodNode));
			soapResponse = wsdlConnector.sendAndWait(Node.getRoot(methodNode));
			if(wsdlLogger.isDebugEnabled())
			wsdlLogger.debug(soapResponse);
			int faultNode = 0;	
	
			if((faultNode = Find.first(soapResponse,"SOAP:Fault")) > 0)
			{
				int soapFaultNode = Find.first(faultNode,"SOAP:faultstring");
			 
				if( soapFaultNode > 0 )
				{	
					String faultString = Node.getData(Node.getFirstDataNode(soapFaultNode));
					throw new Exception(faultString);
				}
				else
				{
					if(wsdlLogger.isErrorEnabled())
					wsdlLogger.error( faultNode );
					throw new Exception("Unknown Exception while geting WSDL");		
				}
			}	
			// The result is the first definitions element of the response, and it stays inside the
			// response tree, which the caller deletes.
			wsdlNode = Find.firstMatch(soapResponse, "?<definitions>");
			return wsdlNode;
		}
		finally
		{
			Node.delete(Node.getRoot(methodNode));
			if(soapResponse != 0 && wsdlNode <= 0)
				Node.delete(soapResponse);
		}
	}
	
	/**
	 * The search result is discarded, so this method only runs and logs the search under the
	 * current search root.
	 */
	public static void getISVSList() throws DirectoryException, WSDLGeneratorException
	{
		if (directory == null)
			throw initializeError;
		String filter = "(objectclass=groupOfNames)";
		getLDAPEntries(filter, directory.getDirectorySearchRoot());
		
	}
	
	public static void main(String[] s) throws Exception
	{
		getISVSList();
	}
	
	
}
