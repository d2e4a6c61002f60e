package com.valmeren.applicationconnector.xmlstore;

import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.security.ac.AccessControlRequest;
import com.valmeren.soap.BodyBlock;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPDN;
import com.novell.ldap.util.DN;
import com.novell.ldap.util.RDN;

import java.io.File;
import java.util.Hashtable;
import java.util.StringTokenizer;

abstract class XMLStoreMethod {
   protected  Transaction             transaction;
   protected  Document                document;
   protected  BodyBlock               response;
   protected  BodyBlock               request;
   protected  int                     requestInterface;
   protected  int                     requestImplementation;
   protected  String                  isvRoot;
   protected  String                  organizationalRoot;
   protected  String                  userRoot;
   protected  boolean                 isConsortiaTransaction;
   protected  boolean                 isConsortiumTransactionFailed;
   protected  LDAPDirectory 		  directory;
   protected  String                  workGroupRoot = "";
   protected  String                  consortiumRoot = "";
   protected  String				  consName ="";
   protected  String				  workGroupName ="";
   protected  AccessControlRequest    accessControlRequest;
   protected  int                     acr;
   protected  Hashtable               keys = new Hashtable();
   protected  final String fileSeparator =  "/";
   protected  final char fileSeparatorChar = '/';
   /**
    * Evaluated once at class load. Only an os.name of exactly "Linux" (any case) counts.
    */
   protected  static boolean isLinux = "Linux".equalsIgnoreCase(System.getProperty("os.name"));
   protected  String version ;
   
   
   abstract boolean prepare();
   abstract void commit();
   
   static CordysLogger xmlstoreLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.XMLStoreService");
   
   /**
    * The implementation's first element names the method. When there is none, the request
    * element's name is used. MoveXMLObject and CopyXMLObject share one class. An unknown name
    * writes a Server.NotImplemented fault and returns null.
    */
   static XMLStoreMethod createMethod(Transaction transaction, BodyBlock request, BodyBlock response) {
     
	  int requestInterface = request.getXMLNode();
     
	  if(xmlstoreLogger.isInfoEnabled())
     	  xmlstoreLogger.info(new StringBuffer().append("Request received to the XMLStore Service is .." ).append("\n") 
    		  .append(Node.writeToString(requestInterface,true)).toString());
	  
      int requestImplementation = Node.getFirstElement(request.getMethodDefinition().getImplementation());
      String methodName =
         (requestImplementation > 0) ? Node.getLocalName(requestImplementation) : Node.getLocalName(requestInterface); 

      if ("GetCollection".equals(methodName)) {
         return new GetCollection(transaction, request, response);   
      }
      else if ("GetXMLObject".equals(methodName)) {                  
         return new GetXMLObject(transaction, request, response);
      }            
      else if ("UpdateXMLObject".equals(methodName)) {
         return new UpdateXMLObject(transaction, request, response);            
      }
      else if ("MoveXMLObject".equals(methodName) || "CopyXMLObject".equals(methodName))
      {
          return new MoveXMLObject(transaction, request, response);      
      }      
      else if ("AppendXMLObject".equals(methodName)) {
          return new AppendXMLObject(transaction, request, response);
      }
      else { // Error message for an invalid SOAP action
    	  if (xmlstoreLogger.isWarningEnabled()) {
				xmlstoreLogger.warn(
									new StringBuffer().append("Invalid method [").append(methodName).append("] for XML store").toString());
			}
         int detail = response.createSOAPFault("Server.NotImplemented", new StringBuffer().append("Invalid method [").append(methodName).append("] for XML store").toString());
         Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0001", detail);
         Node.getDocument(detail).createTextElement("errordescription", "Unable to find implementation for the specified method ", detail);
      }    

      return null;
   }
   
   XMLStoreMethod(Transaction transaction, BodyBlock request, BodyBlock response) {
      this.transaction = transaction;
      isvRoot = transaction.getISVRoot();
      organizationalRoot = transaction.getOrganizationalRoot();
      userRoot = transaction.getUserRoot();      
      document = Node.getDocument(request.getXMLNode());
      this.request = request;
      this.requestInterface = request.getXMLNode();
      this.requestImplementation = Node.getFirstElement(request.getMethodDefinition().getImplementation());
      this.response = response; 
      
      accessControlRequest = transaction.getXMLStore().getRegistration().createAccessControlRequest();
   }
   
   /**
    * A null or unrecognised version, including "consortium" and "workgroup", enables all three
    * levels. For example, "user" enables only useUserVersion.
    */
   protected boolean useISVVersion() {
     return !"organization".equals(version) && !"user".equals(version);

   }
   
   protected boolean useOrganizationalVersion() {
     return !"isv".equals(version) && !"user".equals(version);

   }
   
   protected boolean useUserVersion() {
     return !"isv".equals(version) && !"organization".equals(version);    
   }   
   
   /**
    * Only the "consortium" and "workgroup" versions set consortiumRoot or workGroupRoot. Other
    * versions leave both empty. On any failure a fault is written and
    * isConsortiumTransactionFailed is set, which callers must check.
    */
   protected void buildRoots(String tag) {
      try {
    	 /*
          *  Consortium request: the name or DN of the consortium is read from
          *  the consortiumName attribute of the tag element.
          */
         
  		if ("consortium".equals(version)) {

  			consName = Node.getAttribute(Find
					.firstMatch(requestInterface, new StringBuffer().append(
							"fChild<").append(tag).append(">").toString()),
					"consortiumName", "").trim();
  			if (consName == null || "".equals(consName)) {

  				if (xmlstoreLogger.isWarningEnabled()) {

  					xmlstoreLogger
  							.warn("Consortium Name not specified");

  				}

  				response.createSOAPFault("Client.InvalidInformation",
  						"Consortium Name not specified");
  				this.isConsortiumTransactionFailed = true;
  				return;
  			}
  			String consDN = "";
  			
             directory = new LDAPDirectory();
             // A name starting with "cn=" is used as an RDN as given. Otherwise it is escaped as
             // "cn=<name>". Both end up as "<rdn>,cn=consortia,<search root>".
             if(consName.startsWith("cn=")){
            	 consDN = new StringBuffer().append(consName).append(",cn=consortia,").append(directory
            			.getDirectorySearchRoot()).toString();
             }else{
            	 consDN = new StringBuffer().append(LDAPDN.escapeRDN("cn=" + consName)).append(",cn=consortia,").append(directory
     					.getDirectorySearchRoot()).toString();
             }
			
			
			if (isValidUser(consDN, false)) {
				
				DN consortiumDN = new DN(consDN);
				
				RDN consortiumRDN = (RDN)consortiumDN.getRDNs().firstElement();

				// The type is joined to the value with its first letter upper-cased. For example,
				// "cn=sales" gives "cnSales", so consortiumRoot is root + "cnSales/collection/".
				// An empty value makes charAt throw, and the handler below turns that into a
				// Server.Exception fault.
				String consorRelativePath = new StringBuffer().append(consortiumRDN.getType())
						.append(Character.toUpperCase(consortiumRDN
								.getValue().charAt(0))).append(
								consortiumRDN.getValue().substring(1)).toString();
				
				consortiumRoot = new StringBuffer().append(transaction.getXMLStore().getRoot())
						.append(consorRelativePath).append(File.separator).append("collection")
						.append(File.separator).toString();

			} else {
				this.isConsortiumTransactionFailed = true;
				return;
			}
  			

  		}

  		

         
        /*
         *  Workgroup request: the consortium and workgroup names or DNs are read
         *  from the consortiumName and workgroupName attributes of the tag element.
         */
         if ("workgroup".equals(version)) {
			consName = Node.getAttribute(Find.firstMatch(requestInterface,
					new StringBuffer().append("fChild<").append(tag).append(
							">").toString()), "consortiumName", "").trim();
			workGroupName = Node.getAttribute(Find.firstMatch(requestInterface,
					new StringBuffer().append("fChild<").append(tag).append(
							">").toString()), "workgroupName", "").trim();
			if (consName == null || "".equals(consName) || workGroupName == null
					|| "".equals(workGroupName)) {

				if (xmlstoreLogger.isWarningEnabled()) {

					xmlstoreLogger
							.warn("Consortium name/Workgroup name not specified");

				}

				response.createSOAPFault("Client.InvalidInformation",
						"Consortium name/Workgroup name not specified");
				this.isConsortiumTransactionFailed = true;
				return;
			}
			String consDN = "";
            directory = new LDAPDirectory();
            if(consName.startsWith("cn=")){
           	 consDN = new StringBuffer().append(consName).append(",cn=consortia,").append(directory
           			.getDirectorySearchRoot()).toString();
            }else{
           	 consDN = new StringBuffer().append(LDAPDN.escapeRDN("cn=" + consName)).append(",cn=consortia,").append(directory
    					.getDirectorySearchRoot()).toString();
            }
            
            String strWorkGroupDN = "";
            if(workGroupName.startsWith("cn=")){
            	strWorkGroupDN = new StringBuffer().append(workGroupName).append(",").append(consDN).toString();
 			}else{
 				strWorkGroupDN = new StringBuffer().append(LDAPDN.escapeRDN("cn=" + workGroupName)).append(",").append(consDN).toString();
 			}

				if (isValidUser(strWorkGroupDN, true)) {
					
					DN workGroupDN = new DN(strWorkGroupDN);
					
					// Element 0 is the workgroup RDN and element 1 the consortium RDN, as in
					// "cn=team,cn=sales,cn=consortia,...".
					RDN consortiumRDN = (RDN)workGroupDN.getRDNs().elementAt(1);
					

					String consorRelativePath = new StringBuffer().append(consortiumRDN.getType())
							.append(Character.toUpperCase(consortiumRDN
									.getValue().charAt(0))).append(
											consortiumRDN.getValue().substring(1)).toString();
					
					RDN workGroupRDN = (RDN)workGroupDN.getRDNs().firstElement();
					
					// Example: "cn=team" under "cn=sales" gives root +
					// "cnSales/cnTeam/collection/".
					workGroupRoot = new StringBuffer().append(transaction.getXMLStore().getRoot())
							.append(consorRelativePath).append(File.separator)
							.append(workGroupRDN.getType())
							.append(
									Character.toUpperCase(workGroupRDN.getValue()
											.charAt(0))).append(
											workGroupRDN.getValue().substring(1)).append(
											File.separator).append("collection")
							.append(File.separator).toString();

				} else {
					this.isConsortiumTransactionFailed = true;
					return;
				}

		}     
      }
      catch (Exception exception) {
    	  if (xmlstoreLogger.isErrorEnabled()) {

				xmlstoreLogger.error("server.exception", exception);

			}

			response.createSOAPFault("Server.Exception",
					exception.toString());
			this.isConsortiumTransactionFailed = true;
         
      }
   }
   
   /**
    * Every false return also writes a fault into response and sets isConsortiumTransactionFailed,
    * so callers only need to stop. The DN is first read to prove it exists, then searched for a
    * busconsortiauser entry whose distinguishedName is the current user.
    */
   private boolean isValidUser(String dn, boolean isWorkGroup)
    {
    	

     /**
     * This method invokes Directory read method, if the DN is valid then the
     * user is Valid One else the user is invalid.
     * 
     */

    try
    {
        directory.read(dn);
    }
    catch (LDAPException ldapException)
    {
       

        if (xmlstoreLogger.isWarningEnabled()) {

			xmlstoreLogger
					.warn("Specified consortium/workgroup does not exist",
							ldapException);

		}

		response.createSOAPFault("Server.Exception",
				"Specified consortium/workgroup does not exist");
		isConsortiumTransactionFailed = true;
        return false;
    }

          /* 
 		  * Find workgroup admins. If login user is an admin return true.
 		  */

 		LDAPEntry[] entry = null;
 		
        try
        {
     		// For a workgroup, the search runs under the consortium DN, which is everything after
     		// the first comma of the workgroup DN.
     		if(isWorkGroup)
     			/**
     			 * For the validation of workgroup, since DN of workgroup and consortium users are
     			 * different first get the DN of consortium and then check whether the user performing
     			 * the transaction has privilage to access workgroup
     			 */
     			entry = directory.search(dn.substring(dn.indexOf(",")+1),
     								   			   LDAPConnection.SCOPE_SUB,
     			   								   "&(objectclass=busconsortiauser)(distinguishedName="+ transaction.getUser() +")",null, false); 
     		else
          /* 
 		   * If the DN is valid get the Details of the user and store in
            * an array 
           */	
     			entry = directory.search(dn,
  								   			   LDAPConnection.SCOPE_SUB,
  			   								   "&(objectclass=busconsortiauser)(distinguishedName="+ transaction.getUser() +")",null, false); 

         /* 
         *  If there are no entries found in the array, then the user is invalid.
         *  so send back the error to the client as Server Exception.
          */
        if (entry.length == 0) {
        		
          if (xmlstoreLogger.isWarningEnabled()) {

  			xmlstoreLogger
  					.warn(new StringBuffer().append("User ").append(
  							transaction.getUser()).append(" does not exist in consortium").toString());

  		}

  		response.createSOAPFault("Server.Exception", new StringBuffer().append(
  				"User ").append(transaction.getUser()).append(
  				" does not exist in consortium").toString());
  	    isConsortiumTransactionFailed = true;
   		return false;  
        }

/*
 * 
 * If the consortium user is also a admin workgroup then the requested admin workgroup 
 * is retrieved in an array which is emtpy if it is not exists 
 * 
 * If the user is not a workgroup admin then also the array was empty.
 * 
 * If the user is a valid admin then return true.
 * 
 * If the array is empty then check whether the user is consortiumAdmin or not.
 * If consortium Admin then return true
 * otherwise return false.
 * 
 */

  		String distinguishedName;
  		
  		if(isWorkGroup)
  		{
  		LDAPEntry[] workGroupUserEntry = null;
  		
  			// Returns on the first consortium user entry that also appears under the workgroup DN.
  			// workGroupUserEntry keeps only the last search result.
  			for(int i=0;i<entry.length;i++)
  			{
  				distinguishedName = entry[i].getDN();
  				workGroupUserEntry = directory.search(dn,
  							   			   LDAPConnection.SCOPE_SUB,
  			   								   "&(objectclass=busconsortiauser)(distinguishedName="+ distinguishedName +")",null, false);
  			
  			if(workGroupUserEntry.length > 0)
  				return true;
  			else
  				continue;  			
  			}
  		
  			// Reached when no entry matched under the workgroup. Access then depends on the user
  			// being an administrator under "cn=consortium users" of the parent consortium.
  			if(workGroupUserEntry.length == 0)
  			{
  				DN ldapworkGroupDN = new DN(dn);
  	  			DN ldapConsortiaDN = ldapworkGroupDN.getParent();
  	  			String consortiaDN = ldapConsortiaDN.toString();
  	  			
		  	    /* 
		 	     * Now Invoke LDAP method to find  if the User has administrative priviliges for a workgroup.
		 	     *  The search will be invoked under the base dn with cn= consortium Users entry
		 	     *  filter will be applied to search the entry of the user by 
		           */
		  	    
  	  			LDAPEntry[] AdminUserEntry = directory.search("cn=consortium users,"+consortiaDN,
		  								   			   LDAPConnection.SCOPE_SUB,
		  			   								   "&(objectclass=busconsortiauser)(distinguishedName="+ transaction.getUser() +")(isAdministrator=true)",null, false);
		  		
		  	    /* 
		 	     * If the array is not empty then the user is a valid admin user and return true
		 	    */
		  	    if (AdminUserEntry.length > 0)
		  	    {
		  	    	
		  	       return true; 
		  	    }
		  	    else
		  	    {
		        		response.createSOAPFault("Server.Exception", new StringBuffer().append(
		        				"User ").append(transaction.getUser()).append(
		        				" does not exist in workgroup").toString());
		          isConsortiumTransactionFailed = true;
		         		
		  	          return false;
		  	    }
  			}
  		 return true;
  		}
  		else
  		{
  			return true;
  		}  		
        }
        catch (LDAPException ldapException)
        {
            if (xmlstoreLogger.isErrorEnabled()) {

    			xmlstoreLogger
    					.error("Specified consortium does not exist");

    		}

    		response.createSOAPFault("Server.Exception",
    				"Specified consortium does not exist");
    		isConsortiumTransactionFailed = true;
            
            return false;
        }
    }     

  /**
   * Builds the access path root → version → each lower-cased key segment, leaving acr at the last
   * node. For example, key "Dir/File.xml" with version "isv" gives root → isv → dir → file.xml.
   * keys maps "dir/file.xml" to the isv node, not the leaf. Only "/" separates segments, and empty
   * segments are skipped.
   */
  final void createRequest (String key, String version){
      /* Build the access control request path */
            acr = accessControlRequest.getRootObject();       
          StringTokenizer st = new StringTokenizer(key.toLowerCase(), fileSeparator);
            acr = accessControlRequest.addObject(version, acr);      
            keys.put(key.toLowerCase(), new Integer(acr));
      
            while (st.hasMoreTokens()) {
               acr = accessControlRequest.addObject(st.nextToken(), acr);
            } 
   }

  /**
   * Uses the acr left by the latest createRequest, so createRequest must run first.
   */
  boolean checkAccess(String method) {
      return new CheckXMLObjectAccess(method, request.getSOAPTransaction().getUserCredentials() ).hasAccess(acr, accessControlRequest, transaction.getXMLStore().getRegistration());
      
  }

   /**
    * On Linux a null file gives false instead of failing.
    */
   final boolean isExist(File fileObj){
      if(isLinux) return (fileObj!=null && fileObj.exists());
      else
        return fileObj.exists();
   }

// Returns the entry of rootPath whose name matches key case-insensitively
private String printStructure(String rootPath,String key) {
	
	if(key == null) return null;
	
	File fileObject = new File(rootPath);
	// list() returns null when rootPath is not a readable directory. With two entries differing
	// only in case, whichever the listing gives first is returned.
	String[] filesList= fileObject.list();

	if(filesList == null)
      return null;
	
	else
	{
		for(int i=0;i < filesList.length; i++)
		{
			if(filesList[i].equalsIgnoreCase(key))
					return filesList[i];
		}
	}
    return null;
}

/* This method is used to get the actual name of a file or directory.
 * The path is traversed forward and each segment of the key is matched
 * case-insensitively against the existing entries, so the names are
 * returned as they exist on disk.
*/
protected String getActualName(String rootPath, String keyString) throws Exception {
    
   // Returns null as soon as a segment has no case-insensitive match on disk. For example,
   // rootPath "/r" and key "docs/A.XML", with "Docs/a.xml" on disk, give "/r/Docs/a.xml".
   if(keyString == null || rootPath == null)
	   throw new Exception("Missing Inputs. Check for rootPath and Key");
   
   /* if the operating system is LINUX then we need to convert all the file separators to linux file separator*/
   if(isLinux)
	   keyString = keyString.replace('\\', '/');
   
   if(xmlstoreLogger.isDebugEnabled())
		{
			xmlstoreLogger.debug(new StringBuffer().append( "Root path is: ").append(rootPath).append(" key is: ").append(keyString).toString());
		}
	
	// Off Linux, only File.separator splits the key.
	StringTokenizer tokenizer = new StringTokenizer(keyString, File.separator);
		
	while (tokenizer.hasMoreTokens()) {
		String token=null;
		token = tokenizer.nextToken();
		token = printStructure(rootPath, token);
			
			if(token == null) {
				return null;
			}
			
			else {
				rootPath = new StringBuffer().append(rootPath).append(File.separator).append(token).toString();
			}
	}
		return  rootPath;

}

   /**
    * Unlike getActualName, this never returns null. Segments found on disk take their on-disk
    * case, and after the first miss the remaining segments are appended as given, so the File may
    * not exist yet.
    */
   protected File getActualFile (String rootPath, String keyString)
	throws SecurityException, Exception {

    if(keyString == null || rootPath == null){
     throw new Exception("Missing Inputs. Check for rootPath and Key");
   }

   /*
   * if the operating system is LINUX then we need to convert all the file separators to linux file separator
   */

   if(isLinux)
      keyString = keyString.replace('\\', '/');

	boolean failed = false;

	if(xmlstoreLogger.isDebugEnabled()){
		xmlstoreLogger.debug(new StringBuffer().append( "Root path is: ").append(rootPath).append("key is: ").append(keyString).toString());
		}

	StringTokenizer tokenizer = new StringTokenizer(keyString, File.separator);
		
	while (tokenizer.hasMoreTokens()) {
		
		String token=null;
		String rToken = null;
				
		try {

			token = tokenizer.nextToken();

		    // Once a segment is missing, no directory can exist beneath it, so the lookup is
		    // skipped for the rest.
		    if (!failed) {
				rToken = printStructure(rootPath, token);
			}
				
			} catch (Exception e) {
				
			    if(xmlstoreLogger.isErrorEnabled()){
				  xmlstoreLogger.error("Exception occured", e);
				 }
				failed = true;
			}

			// Any ".." segment throws before a path is returned, whether or not earlier segments
			// were found.
			if (token != null && isParentReference(token)) {
				throw new SecurityException(new StringBuffer().append("Invalid key: ").append(keyString).toString());
			}

			// Once a segment is not found, the remaining segments are used as given
			if(rToken == null) {

				failed = true;
				rootPath = new StringBuffer().append(rootPath).append(File.separator).append(token).toString();
			}
			else {
				rootPath = new StringBuffer().append(rootPath).append(File.separator).append(rToken).toString();
				
			}
			
	}
	return  new File(rootPath);
} 

   // Returns true if the segment refers to a parent directory
   private static boolean isParentReference(String token) {
      // Both separators are split here, so a token that still holds "/" or "\" cannot hide a "..".
      StringTokenizer parts = new StringTokenizer(token, "/\\");
      while (parts.hasMoreTokens()) {
         if ("..".equals(parts.nextToken())) {
            return true;
         }
      }
      return false;
   }

     protected void finalize()
   {
   }
   
}
