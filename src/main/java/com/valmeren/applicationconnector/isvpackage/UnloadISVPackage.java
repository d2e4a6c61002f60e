/*
 * Unloads an installed ISV package archive from this host and, when no other host still has it,
 * removes its shared LDAP and registry entries. prepare() validates the request's file element and
 * resolves the archive inside the packages directory. It also opens LDAP, derives the short host
 * name, extracts and loads isv.xml into a per-package temp folder, and checks that the XML-store
 * registry lists this host, recording whether it is the only entry. commit() depends on every
 * field prepare() set: it walks the content elements of isv.xml, reflectively creating each item's
 * loader and calling unload, optionally filtered by an ._uninst log, then cleans up LDAP, the
 * registry, the temp folder and the log, and reports a status. Loader failures are gathered by
 * writetoLog into an in-memory Exceptions tree, and progress is broadcast through a Publish
 * request built during the file checks.
 */
package com.valmeren.applicationconnector.isvpackage;

import com.valmeren.connector.nom.Connector;
import com.valmeren.contentmanagement.ISVContentManager;
import com.valmeren.contentmanagement.ISVPackage;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.util.ZipUtil;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Fields such as transaction, response, document, requestInterface, isvpLogger, FILE_SEPARATOR and
 * ISV_CONTENT_DIR are used without being declared here, so they come from ISVPackageMethod;
 * prepare must succeed before commit, and rollBack only clears the temp folder.
 */
class UnloadISVPackage extends ISVPackageMethod {
    /**
     * Built at the end of prepare from the archive, the loaded isv.xml and the package DN; commit
     * passes it to every loader's unload and reads the archive name from it for the status text.
     */
    ISVPackage isvPackage;

    /**
     * Static, so all instances share one connector; prepare overwrites it with
     * ISVPConnector.connector on every request.
     */
    static Connector connector;
    
    /**
     * Set in prepare once the file checks pass; every later failure path in prepare, rollBack and
     * the end of commit delete it recursively.
     */
    private File tempFolder = null;
    private File isvpZipFile = null;
    
    /**
     * Node handle of the loaded isv.xml; 0 means nothing was loaded, and prepare rejects any value
     * that is not positive. commit frees it at the very end.
     */
    int isvPackageXML = 0;
    
    /**
     * Built as "cn=" plus the cn read from isv.xml plus the ldap.root property, for example
     * "cn=Orders,o=acme".
     */
    private String isvpackageDN = null;
    private String isvpackageCN = null;

	/**
	 * Holds the request's file text with ".isvp" appended, e.g. "orders" becomes "orders.isvp";
	 * the part before ".isvp" names the registry folder, the ._uninst log and the error log.
	 */
	String isvpackageFileName = null;
    
    /**
     * Only the first label of the local host name, used as the last segment of this host's
     * registry key.
     */
    private String hostName = null;
    
    /**
     * The user's home directory plus "_isvtemp"; prepare appends "__" and the package file name to
     * get a folder unique per package.
     */
    private final String ISV_TEMP_FOLDER = new StringBuffer().append(System.getProperty("user.home")).append(FILE_SEPARATOR).append("_isvtemp").toString();
    
    private LDAPDirectory directory = null;

    // Flag to check if this is last member of the group
    private boolean isLastMember = false;
    
    /**
     * 0 until writetoLog is first called; a non-zero value at the end of commit switches the
     * status to "with errors" and causes the error log to be written.
     */
    private int errorLogRoot = 0;
    
    /**
     * Handle of the prepared Publish request; it stays 0 if preparation failed, and then
     * publishSOAPMessage sends nothing.
     */
    private int publishMethod = 0;
    
    /**
     * Read from the request's user element in commit and written into the header of every outgoing
     * LDAP and XML-store request through updateUserDetails.
     */
    private String userDN = "";
    
    private ZipUtil zipUtil = new ZipUtil();
    
    /**
     * Defaults to true; it becomes false only when the file element carries
     * deletereference="false" in any letter case. It is passed to every loader and to
     * DeleteRecursive.
     */
    private boolean deleteReference = true;
   
    
    /**
     * Returns false as soon as a check fails, after adding a SOAP fault with an error code to the
     * response. The order matters: prelimFileChecks sets the file name the temp folder is named
     * after, and the host name must be known before isMemberOfLDAP builds its registry key.
     */
    boolean prepare() {
        this.transaction.getISVPService();

        // Assigns the static field, so every instance sees the connector current at the time of
        // the latest prepare.
        this.connector = ISVPConnector.connector;
  
        try {
            // commit later uses this connection to drop and re-read the package entry from the
            // cache.
            directory = new LDAPDirectory();
        } catch (DirectoryException directoryException) {
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("Couldn't open a connection to LDAP", directoryException);
            }
            int detail = this.response.createSOAPFault ("Server.Exception", "Couldn't open a connection to LDAP");            
            Node.getDocument (detail).createTextElement ("errorcode", "WCP-5-0069",detail);
            Node.getDocument (detail).createTextElement ("errordescription", "Unable to connect to LDAP",detail);
            return false;
        }

        
        try {       
        	InetAddress localhost = InetAddress.getLocalHost();
        	// indexOf returns -1 with no dot and 0 for a leading dot; only a dot after the first
        	// character truncates, so "build01.corp.local" gives "build01" and "build01" stays
        	// whole.
        	int firstDot = localhost.getHostName().indexOf('.');
        	
        	if(firstDot > 0)
        		this.hostName = localhost.getHostName().substring(0,firstDot);
        	else
        		this.hostName = localhost.getHostName();
        }
        catch(UnknownHostException hostUnknown){
        	if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("Unable to read the host computer name ", hostUnknown);
            }
        	int detail = this.response.createSOAPFault ("Server.Exception", "Unable to read the host computer name "+hostUnknown.getMessage());
            Node.getDocument (detail).createTextElement ("errorcode", "WCP-5-0069",detail);
            Node.getDocument (detail).createTextElement ("errordescription", "Unable to read the host computer name",detail);
        	return false;
        }
        catch(StringIndexOutOfBoundsException siob){
        	if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("Unable to read the host computer name ", siob);
            }
        	int detail = this.response.createSOAPFault ("Server.Exception", "Unable to read the host computer name "+siob.getMessage());
            Node.getDocument (detail).createTextElement ("errorcode", "WCP-5-0069",detail);
            Node.getDocument (detail).createTextElement ("errordescription", "Unable to read the host computer name",detail);
        	
        	return false;
        }
        
//      Perform preliminary Checks. Check whether the file is valid.
        if(!prelimFileChecks()){
        	return false;
        }
        
        
        try{
        	/* Create a temp directory and extract the isv.xml file from the archive */
        	 tempFolder = new File(new StringBuffer(ISV_TEMP_FOLDER).append("__").append(isvpackageFileName).toString());
             
             // Only isv.xml is extracted now; commit pulls database unloader scripts out of the
             // same archive into this folder when it needs them.
             zipUtil.extractEntry(isvpZipFile,"isv.xml",tempFolder.getAbsolutePath(),0);        		        
        }
        catch(IOException ioException){
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("Unable to extract ISV Package", ioException);
            }
            int detail = this.response.createSOAPFault ("Server.Internal", "Unable to extract ISV Package");            
            Node.getDocument (detail).createTextElement ("errorcode", "WCP-5-0071",detail);
            Node.getDocument (detail).createTextElement ("errordescription", "Unable to extract ISV Package",detail);
            if(tempFolder.exists())
            	deleteFolder(tempFolder);
            return false;
        }
        catch(Exception exception){
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("Unable to extract ISV Package", exception);
            }
            int detail = this.response.createSOAPFault ("Server.Internal", "Unable to extract ISV Package" + exception.toString());            
            Node.getDocument (detail).createTextElement ("errorcode", "WCP-5-0071",detail);
            Node.getDocument (detail).createTextElement ("errordescription", "Unable to extract ISV Package",detail);
            if(tempFolder.exists())
            	deleteFolder(tempFolder);
            return false;
        }
      
        /* Check whether isv.xml exists or not */
        File isvpXMLFile = new File(tempFolder,"isv.xml");
        if(!isvpXMLFile.exists()){
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("Invalid isvp file : isv.xml not found.");
            }
            
            int detail = this.response.createSOAPFault ("Server.Invalid", "Invalid isvp file : isv.xml not found.");            
            Node.getDocument (detail).createTextElement ("errorcode", "WCP-5-0055",detail);           
            Node.getDocument (detail).createTextElement ("errordescription", "Unable to read the isvp file",detail);
            if(tempFolder.exists())
            	deleteFolder(tempFolder);
            return false;
        }
        
        // Load the isv.xml file
        try{
            this.isvPackageXML = this.document.load(isvpXMLFile.getAbsolutePath());
        }
        catch(XMLException xmlException){
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("Unable to parse the ISV Package", xmlException);
            }
            
            int detail = this.response.createSOAPFault ("Server.Internal", "Unable to parse the ISV Package");            
            Node.getDocument (detail).createTextElement ("errorcode", "WCP-5-0056",detail);
            Node.getDocument (detail).createTextElement ("errordescription", "isv.xml is invalid",detail);
            if(tempFolder.exists())
            	deleteFolder(tempFolder);
            return false;
        }

        if( isvPackageXML > 0) {
            // Falls back to an empty cn if isv.xml has no <ISVPackage><description><cn>, which
            // gives a DN of "cn=,<root>".
            this.isvpackageCN = Find.firstData(isvPackageXML,"<ISVPackage><description><cn>","");
            this.isvpackageDN = new StringBuffer("cn=").append(this.isvpackageCN).append(",").append(EIBProperties.getProperty("ldap.root")).toString();
            this.isvPackage = new ISVPackage(this.isvpZipFile,this.isvPackageXML,this.isvpackageDN);
        	
            /* Check if the ISV Package is loaded at local machine */
            if(!isMemberOfLDAP()) {
            	int detail = this.response.createSOAPFault ("Server.Exception", "This ISV Package is not loaded on "+this.hostName);            
                Node.getDocument (detail).createTextElement ("errorcode", "WCP-5-0070",detail);
                Node.getDocument (detail).createTextElement ("errordescription", "ISV Package Registry entry not found",detail);
                if(tempFolder.exists())
                	deleteFolder(tempFolder);
            	return false;
            }
        }
        else{
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("Unable to read the ISV Package definiton from isv.xml");
            }
            
            int detail = this.response.createSOAPFault ("Client.Invalid", "Unable to read the ISV Package definiton from isv.xml");           
            Node.getDocument (detail).createTextElement ("errorcode", "WCP-5-0056",detail);
            Node.getDocument (detail).createTextElement ("errordescription", "Unable to read the ISV Package definiton",detail);
            if(tempFolder.exists())
            	deleteFolder(tempFolder);
            return false;
        }
        
        return true;
    }

    
    /**
     * Unloads content item by item, then removes the LDAP and registry entries, then cleans up
     * files and reports. Loader errors do not stop the loop; they only end up in the error log and
     * the final status. Two points return early: a failed extraction of a database unloader
     * script, and a fault from the registry listing.
     */
    void commit() {
        String className = "";
        String description = "";
        
        int schema;
        
        // One node per <content> element under <ISVPackage>; each one's children are the items to
        // unload.
        int[] contentNodes = Find.match(isvPackageXML, "?<ISVPackage><content>");
        
        int noOfComponents = contentNodes.length; 
        
        int logContentItem;
        String contentName, componentName;
        
        int logRoot = 0;

        logContentItem = 0;
        /* Find the User DN from the SOAP Request */
        this.userDN = Find.firstData(Node.getParent(Node.getParent(requestInterface)),"?<user>","");

        try{
            // The log path is the install directory plus the name without ".isvp" plus "._uninst",
            // e.g. "<install>/orders._uninst". If it can't be loaded, logRoot stays 0 and no
            // component is filtered.
            logRoot = document.load(new StringBuffer(EIBProperties.getInstallDir()).append(FILE_SEPARATOR).append(isvpackageFileName.substring(0,isvpackageFileName.indexOf(".isvp"))).append("._uninst").toString());
        }
        catch(XMLException xmlException){
        	logRoot = 0;
        }

        for (int i=0; i < noOfComponents; i++){
        	componentName = Node.getAttribute(contentNodes[i], "id","").trim();
        	
        	// With a log present, a component whose id is not found as a content element in the
        	// log is skipped, so only what the log recorded is unloaded; components without an id
        	// are never filtered.
        	if(logRoot > 0 && componentName != ""){
        		int temp = Find.firstMatch(logRoot, new StringBuffer("?<content id=\"").append(componentName).append("\">").toString());
        		if(!(temp > 0)){
        			/* Go to the next data element */
        			continue;
        		}
        	}
        	
            for (int contentItem = Node.getFirstChild(contentNodes[i]); contentItem > 0;
                 contentItem = Node.getNextSibling(contentItem)) {
            	
                className = Node.getAttribute(contentItem, "loader","");
                description = Node.getAttribute(contentItem,"description","");
                
                //If the current group is the last, then unregister it manually
                if(this.isLastMember == true || ((contentName = Node.getName(contentItem)).equalsIgnoreCase("filesystem")
                							|| contentName.equalsIgnoreCase("systemenvironment") || contentName.equalsIgnoreCase("comdlls")) ){
                	
                	// A progress event is published only when the item has a description, and it
                	// names the component when the component has an id.
                	if(description.length() > 0){
                		if(componentName != "")
                			publishSOAPMessage("Unloading "+ description + " of "+componentName);
                		else
                			publishSOAPMessage("Unloading "+ description);
                	}    
	                
	                // Items with no loader attribute are passed over without any unload and
	                // without any log entry.
	                if (className.length() > 0) {
	                	/* If the loadername is databaseunistall 
	                	 * get the schema node 
	                	 * and extract unloader script from archive
	                	 */
	                	
                        if (className.equalsIgnoreCase("com.valmeren.contentmanagement.ISVDatabaseManager")) {
                            schema = Node.getFirstChild(contentItem);
                            String unloaderScript = Node.getAttribute(schema, "unloader", "");
                            
                            if(unloaderScript.equals(""))
                            	continue;
                            
                            	try{
                            		// substring(1) drops the leading character, so
                            		// "/scripts/drop.sql" is extracted as the entry
                            		// "scripts/drop.sql" into the temp folder.
                            		zipUtil.extractEntry(this.isvpZipFile,unloaderScript.substring(1),this.tempFolder.getAbsolutePath(),0);
                            	}
                            	catch(Exception exception){
            	   		            int detail = this.response.createSOAPFault ("Server.Exception", "Couldn't extract the unloader script from archive"+exception.toString());           
            	   		            Node.getDocument (detail).createTextElement ("errorcode", "WCP-5-0071",detail);
            	   		            Node.getDocument (detail).createTextElement ("errordescription", "Unable to extact the isvp file",detail);            		    
            	    		        // This aborts commit completely: the temp folder is removed,
            	    		        // but no LDAP or registry cleanup runs, no status is set and
            	    		        // the ._uninst file is left in place.
            	    		        rollBack();
            	    		        return;
                            	}
                        }
                        
                        String curContentNode = Node.getName(contentItem);
		                
		                // Finds this item's counterpart in the log; for example, component "db1"
		                // and item "database" give the pattern ?<content id="db1"><database>.
		                // Without a log, logContentItem stays 0.
		                if(logRoot > 0){
		                	if(componentName != "")
		                		logContentItem = Find.firstMatch(logRoot, new StringBuffer("?<content id=\"").append(componentName).append("\"><").append(curContentNode).append(">").toString());
		                	else
		                		logContentItem = Find.firstMatch(logRoot, new StringBuffer("?<content><").append(curContentNode).append(">").toString());
		                }
                        
	                    try{
	                    	// The loader named in isv.xml is instantiated through its no-argument
	                    	// constructor; a class that isn't an ISVContentManager fails the cast
	                    	// and is caught by the generic handler below.
	                    	ISVContentManager isvContentManager = (ISVContentManager) Class.forName(className).newInstance();                                                                
	                    	
	                    	// Called on the class rather than on the instance, so the flag is set
	                    	// statically before each unload.
	                    	ISVContentManager.setIsDeleteReferences(this.deleteReference);
	                    	
	                    	isvContentManager.setConnector(ISVPConnector.getConnector());
	                    	                    	
	                    	/* Set the user's DN from the SOAP Call for identification */
	                    	isvContentManager.setCurrentUserDN(this.userDN);
	                    	
	                    	// Each unload gets the package, the isv.xml item node and the matching
	                    	// log node (0 if there is none).
	                    	isvContentManager.unload(isvPackage,contentItem,logContentItem);

	                    }   
	                    catch (java.lang.ClassNotFoundException classNotFoundException){
	                        String info = new StringBuffer("Unable to locate the Loader ").append(className).toString();
	                        
	                        writetoLog(description, info);
	                    }
	                    catch (java.lang.InstantiationException instantiationException){
	                        String info = new StringBuffer("Unable to instantiate the Loader ").append(className).toString();
	                        
	                        writetoLog(description, info);
	                    }
	                    catch (java.lang.IllegalAccessException illegalAccessException){
	                        String info = new StringBuffer("Illegal Access at ").append(className).toString();
	                        
	                        writetoLog(description, info);
	                    }
	                    catch(Exception exception){
	                        String info = new StringBuffer("Couldn't unload the content: ").append(description).append(" ").append(exception.toString()).toString();     
	
	                        writetoLog(description, info);
	                    }
	                }
     	        }
	        }
        }    
        try{
            // The cached entry is removed and then read again. A DirectoryException from either
            // call skips the registry work and goes to the handler below, which only deletes the
            // entry under the everyone branch.
            directory.getCache().remove(isvpackageDN);
            directory.read(isvpackageDN);
            
          //Check if it is the last set/single resource
            if(isLastMember == true){
    			// Builds the DN of the package entry under the fixed "cn=everyone" branch, e.g.
    			// "cn=Orders,cn=everyone,...,<ldap.root>". It is deleted before the package entry
    			// itself.
    			String param = new StringBuffer("cn=").append(this.isvpackageCN).append(",cn=everyone,cn=cordys wcp 1.2,").append(EIBProperties.getProperty("ldap.root")).toString();
    			
    			deleteRecursive(param);
    			
    			deleteRecursive(isvpackageDN);
    			
    			// Empties this host's registry object; a failure is only logged, and the rest of
    			// the cleanup continues.
    			if(deleteISVPRegistryEntry()==false){
    				writetoLog("ISVPackage Registry","Could not delete "+ this.isvpackageCN+" entry for "+this.hostName);
    			}
    			
    			// Lists the whole registry folder to find the package's own folder object. A fault
    			// returns at once, which skips the temp folder cleanup and the status.
    			int getCollectionReq = this.connector.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "GetCollection");
    			this.document.createTextElement("folder", "/Cordys/WCP/ISV Package Registry/", getCollectionReq);
    			
    			int getCollectionResp = connector.sendAndWait(Node.getRoot(getCollectionReq), 0);
    			
    			if(getCollectionResp > 0 && Find.firstMatch(getCollectionResp, "?<SOAP:Fault>") > 0){
    				Node.delete(getCollectionReq);
    				Node.delete(getCollectionResp);
    				//Error in executing - return(reject the request)
    				return;
    			}
    			
    			// Looks for the package folder key, e.g. ".../ISV Package Registry/orders". When
    			// it is found, it is sent back through UpdateXMLObject with level removed and
    			// version set to "isv", the same way a single host entry is updated.
    			int tuple = Find.firstMatch(getCollectionResp, new StringBuffer("?<tuple key=\"/Cordys/WCP/ISV Package Registry/").append(this.isvpackageFileName.substring(0,this.isvpackageFileName.lastIndexOf(".isvp"))).append("\">").toString());
    			
    			if(tuple > 0){
    			
    				int deleteReq = this.connector.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "UpdateXMLObject");
    				Node.removeAttribute(tuple, "level");
    				Node.setAttribute(tuple, "version", "isv");
    				Node.appendToChildren(tuple, deleteReq);
    				
    				int deleteResp = connector.sendAndWait(Node.getRoot(deleteReq), 0);
    				if(deleteResp > 0 && Find.firstMatch(deleteResp, "?<SOAP:Fault>") > 0){
    					writetoLog("ISVPackage Registry","Could not delete "+ this.isvpackageCN+" folder");
    				}
    				
    				Node.delete(getCollectionReq);
    				Node.delete(getCollectionResp);
    				
    				Node.delete(deleteReq);
    				Node.delete(deleteResp);
    			}    			
    		}
    		else{
    			/* As long as not last member, just update the LDAP entry */
    			updateLDAPEntry();
    		}
    	}
    	catch(DirectoryException directoryException){
    		
    		String param = new StringBuffer("cn=").append(this.isvpackageCN).append(",cn=everyone,cn=cordys wcp 1.2,").append(EIBProperties.getProperty("ldap.root")).toString();
			
			deleteRecursive(param);    		
    	}
    	catch(Exception exception){
			writetoLog("ISVPackage Registry","Could not delete "+ this.isvpackageCN+" entry");
    	}
    	    	
    	// Runs on every path that reaches here, including after a DirectoryException or another
    	// exception in the registry step.
    	deleteFolder(tempFolder);
    	    	
    	// Same base as the ._uninst path, install directory plus the name without ".isvp"; the
    	// error log is this base plus "_Error.log".
    	String fileName = new StringBuffer(EIBProperties.getInstallDir()).append(FILE_SEPARATOR).append(isvpackageFileName.substring(0,isvpackageFileName.indexOf(".isvp"))).toString();    	
        File tmpFile = new File(new StringBuffer(fileName).append("._uninst").toString());
        tmpFile.delete();
        
        // Any loader failure was recorded in errorLogRoot; the tree is written to file, the
        // response status and the published event say "with errors", and the tree is then freed.
        if(this.errorLogRoot != 0){
        	try{
        		Node.writeToFile(this.errorLogRoot,0,new StringBuffer(fileName).append("_Error.log").toString(),1);    		

        		Node.setDataElement(this.response.getXMLNode(),"status","Unloaded "+isvPackage.getisvpZipFile().getName()+" with errors. For details, please refer to the error log "+fileName+"_Error.log");
        		
        		publishSOAPMessage("Unloaded "+ isvPackage.getisvpZipFile().getName() + " with Exceptions");
        	}catch(XMLException xmlException){
        		Node.setDataElement(this.response.getXMLNode(),"status","Unloaded "+isvPackage.getisvpZipFile().getName()+" with errors and could not create error log");
        		
        		publishSOAPMessage("Unloaded "+ isvPackage.getisvpZipFile().getName() + " with Exceptions and could not create Error Log");
        		
        	}
        	Node.delete(this.errorLogRoot);
        }
        else{
    		Node.setDataElement(this.response.getXMLNode(),"status","Unloaded "+isvPackage.getisvpZipFile().getName()+" Successfully");
    		
    		publishSOAPMessage("Unloaded "+ isvPackage.getisvpZipFile().getName() + " successfully");
    	}
	
		// Frees the XML trees loaded in prepare and at the start of commit; logRoot may be 0 when
		// no ._uninst log was loaded.
		Node.delete(isvPackageXML);
		
		Node.delete(logRoot);
    }


    /**
     * Only removes extracted files; unloads already done in commit are not undone.
     */
    void rollBack() {
    	// Clean up the temp foler
    	if(tempFolder.exists())
    		deleteFolder(tempFolder);
    }
    
    /**
     * Creates the root lazily on the first error, then appends
     * <Exception><content>desc</content><description>info</description></Exception> for each call.
     */
    private void writetoLog(String desc, String info){
        if(this.errorLogRoot == 0)
        	this.errorLogRoot = this.document.createElement("Exceptions");

        int node = this.document.createElement("Exception", this.errorLogRoot);
        document.createTextElement("content", desc, node);
        document.createTextElement("description", info, node);
    }
    
    /* Do some preliminary checks */
    private boolean prelimFileChecks(){
        /* Check whether File argument is present and is valid */
        int fileElement = Find.first(this.requestInterface, "file");
        // A missing file element and an empty file value both fail with the same protocol error
        // code.
        if (fileElement == 0){

            if (isvpLogger.isErrorEnabled()){
                isvpLogger.error("File tag missing in the request");
            }
            
            int detail = this.response.createSOAPFault ("Server.Missing", "File tag missing in the request");            
            Node.getDocument (detail).createTextElement ("errorcode", "WCP-5-0002",detail);
            Node.getDocument (detail).createTextElement ("errordescription", "Incorrect Request protocol",detail);
            return false;
        }
        this.isvpackageFileName = Node.getData(fileElement);
        
        if(this.isvpackageFileName == null || this.isvpackageFileName.length() == 0){
            if (isvpLogger.isErrorEnabled()){
                isvpLogger.error("No ISV Package file specified for unloading");
            }
            
            int detail = this.response.createSOAPFault ("Server.NotSpecified", "No ISV Package file specified for unloading");            
            Node.getDocument (detail).createTextElement ("errorcode", "WCP-5-0002",detail);
            Node.getDocument (detail).createTextElement ("errordescription", "Incorrect request protocol",detail);
            return false;
        }
        
        // Only the exact text "false", in any case, disables reference deletion; any other value
        // or no attribute keeps the default true.
        String delRef = Node.getAttribute(fileElement,"deletereference","true");
        
        if(delRef.equalsIgnoreCase("false")){
        	this.deleteReference=false;
        }

        // The request names the package without its extension, so ".isvp" is always appended
        // before the path is built.
        this.isvpackageFileName = new StringBuffer(this.isvpackageFileName).append(".isvp").toString();
       
        // The archive is resolved as getISVPDir() plus the separator plus the file name.
        this.isvpZipFile = new File(new StringBuffer(getISVPDir()).append(FILE_SEPARATOR).append(isvpackageFileName).toString());
        
        // Rejects names that contain a ".." segment and any path whose canonical form lies outside
        // the packages directory, so the request cannot point at archives elsewhere.
        if(hasParentReference(this.isvpackageFileName) || !isInISVPDir(this.isvpZipFile)){
        	if(isvpLogger.isErrorEnabled()){
        		isvpLogger.error(new StringBuffer("Invalid ISV Package file name ").append(this.isvpackageFileName).toString());
        	}
        	
        	int detail = this.response.createSOAPFault ("Server.Invalid", new StringBuffer("Invalid ISV Package file name ").append(this.isvpackageFileName).toString());
            Node.getDocument (detail).createTextElement ("errorcode", "WCP-5-0055",detail);
            Node.getDocument (detail).createTextElement ("errordescription", "Unable to read the isvp file",detail);
	        return false;
        }
        
        // The publish request is built only after the name checks, so the earlier rejections
        // publish no events.
        preparePublishRequest();
        
        // A name that passes the checks but has no matching file, or that names a directory, fails
        // with the same error code.
        if(!this.isvpZipFile.exists()){
        	if(isvpLogger.isErrorEnabled()){
        		isvpLogger.error(new StringBuffer("File not found ").append(this.isvpZipFile).toString());
        	}

        	int detail = this.response.createSOAPFault ("Server.NotFound", new StringBuffer("File not found ").append(this.isvpZipFile).toString());            
            Node.getDocument (detail).createTextElement ("errorcode", "WCP-5-0055",detail);
            Node.getDocument (detail).createTextElement ("errordescription", "Unable to read the isvp file",detail);
	        return false;
        }
        
        if(this.isvpZipFile.isDirectory()){
        	if(isvpLogger.isErrorEnabled()){
        		isvpLogger.error(new StringBuffer().append(this.isvpZipFile).append(" : is a directory").toString());
        	}
        	
        	int detail = this.response.createSOAPFault ("Server.Invalid", new StringBuffer().append(this.isvpZipFile).append(" : is a directory").toString());
            Node.getDocument (detail).createTextElement ("errorcode", "WCP-5-0055",detail);           
            Node.getDocument (detail).createTextElement ("errordescription", "Unable to read the isvp file",detail);        	
	        return false;        	
        }   

        return true;
    }
    
    /**
     * This function removes an entry along with all the child object from the
     * LDAP.  Basically this function does not do any LDAP operation
     * specifically it sends a SOAP message to the LDAP service to perform this
     * function.  This does not happen in a transaction. This function is used by
     * the commit activity. 
     * @param isvpDN	LDAP DN of the object to be deleted.
     * @return  true on success and false otherwise.
     */
    public boolean deleteRecursive(String isvpDN) {
        try {            
            if (!this.connector.isOpen())
                this.connector.open();
            
            // The request is addressed to "o=system," plus ldap.root; GetLDAPObject returns the
            // current entry, which is needed as the "old" tuple content for DeleteRecursive.
            int getReq = connector.createSOAPMethod(new StringBuffer("o=system,").append(EIBProperties.getProperty("ldap.root")).toString(), "http://schemas.cordys.com/1.0/ldap","GetLDAPObject");
            
            int dn = this.document.createElement("dn", getReq);
            
            this.document.createText(isvpDN, dn);
            
            updateUserDetails(Node.getRoot(getReq));
            
            int ldapResponse = connector.sendAndWait(Node.getRoot(getReq), 0);

            // A negative response handle is treated as a failure; a response with no <old> element
            // means the entry was not found, and nothing is deleted in either case.
            if (ldapResponse < 0) {
                return false;
            }

            int oldNode = Find.first(ldapResponse, "old");

            if (oldNode <= 0) {
                return false;
            } 

            int req = connector.createSOAPMethod(new StringBuffer("o=system,").append(EIBProperties.getProperty("ldap.root")).toString(), "http://schemas.cordys.com/1.0/ldap", "DeleteRecursive");
            
            // When references must be kept, the flag is sent both as a request child and as an
            // attribute on the tuple.
            if(this.deleteReference != true){
            	this.document.createTextElement("deletereference","false",req);
            }
            int tuple = document.createElement ("tuple", req); 
	        // Copies the fetched <old> element into the delete request's tuple.
	        Node.duplicateAndAppendToChildren (oldNode, 0, tuple);
	        if(this.deleteReference != true){
	        	Node.setAttribute(tuple,"deletereference","false");
	        }
	        
	        updateUserDetails(Node.getRoot(req));

	        publishSOAPMessage("Deleting "+ isvpDN+" from LDAP");

	        // The DeleteRecursive response is not inspected; true means only that the request was
	        // sent without an exception.
	        connector.sendAndWait(Node.getRoot(req), 0);
	        	
            return true;
        } catch (Exception exception) {
            return false;
        }
    }
        
    /**
     * Empties this host's registry object rather than deleting it, and returns false on a fault or
     * an exception. The key is the registry folder plus the package name plus the host, e.g.
     * ".../ISV Package Registry/orders/build01".
     */
    private  boolean deleteISVPRegistryEntry(){
    	try{
            int getObjectRequest = connector.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "GetXMLObject");    
            document.createTextElement("key",  new StringBuffer("/Cordys/WCP/ISV Package Registry/").append(this.isvpackageFileName.substring(0,this.isvpackageFileName.lastIndexOf(".isvp"))).append("/").append(this.hostName).toString(), getObjectRequest);
        
	        int getObjectResponse = connector.sendAndWait(Node.getRoot(getObjectRequest), 0);
	        
	        if(getObjectResponse > 0 && Find.firstMatch(getObjectResponse, "?<SOAP:Fault>") > 0){
	        	Node.delete(getObjectRequest);
	        	Node.delete(getObjectResponse);
	        	return false;
	        }
	        
	        int tupleNode = Find.firstMatch(getObjectResponse, "?<tuple>");
	        
	        // Deletes every child of the tuple, from the first to the last, so the update writes
	        // an empty object.
	        Node.delete(Node.getFirstChild(tupleNode),Node.getLastChild(tupleNode));
	        
	        int updateRequest = this.connector.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "UpdateXMLObject");
	        
	        // The tuple is reused as the update payload after level is removed and version is set
	        // to "isv".
	        Node.removeAttribute(tupleNode, "level");
	        Node.setAttribute(tupleNode, "version", "isv");
	        Node.appendToChildren(tupleNode, updateRequest);
            
	        updateUserDetails(Node.getRoot(updateRequest));
	        
	        publishSOAPMessage("Deleting ISV Package Registry entry");
            
            // The request and response trees are freed before the fault check, and the update
            // response is freed on both outcomes.
            int updateResponse = this.connector.sendAndWait(Node.getRoot(updateRequest), 0);
            
	        Node.delete(getObjectRequest);
        	Node.delete(getObjectResponse);
        	Node.delete(updateRequest);
        	
        	if(updateResponse > 0 && Find.firstMatch(updateResponse, "?<SOAP:Fault>") > 0){
	        	Node.delete(updateResponse);
	        	return false;
	        }
	        
	        Node.delete(updateResponse);
	        
	        return true;
        }
        catch(Exception e){        
        	return false;
        }
    }

    /**
     * Opens the connector if needed and returns the result of deleteISVPRegistryEntry; no LDAP
     * call is made here.
     */
    private boolean updateLDAPEntry(){
    	try{           	    	
        	if (!this.connector.isOpen()){
        		this.connector.open();
        	}
        	
    	 	if(deleteISVPRegistryEntry() == true){
	    	 	
	    	 	return true;
	    	} 
    	 	return false;
    	}
    	catch(Exception exception){
    		return false;
    	}            	     
    }
    /**
     * Returns true only when the package's registry folder has a tuple keyed to this host;
     * isLastMember is then true exactly when that folder holds a single tuple. For example, if
     * hosts a and b are both registered, there are two tuples, so a is not last. A fault or an
     * exception returns false and leaves isLastMember unchanged.
     */
    private boolean isMemberOfLDAP(){
    	try{
    		int getCollectionReq = this.connector.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "GetCollection");
			this.document.createTextElement("folder", new StringBuffer("/Cordys/WCP/ISV Package Registry/").append(this.isvpackageFileName.substring(0,this.isvpackageFileName.lastIndexOf(".isvp"))).toString(), getCollectionReq);
			
			int getCollectionResp = connector.sendAndWait(Node.getRoot(getCollectionReq), 0);
			
			if(getCollectionResp > 0 && Find.firstMatch(getCollectionResp, "?<SOAP:Fault>") > 0){
				Node.delete(getCollectionReq);
				Node.delete(getCollectionResp);
				//Error in executing - return(reject the request)
				return false;
			}
			
			int[] tuples = Find.match(getCollectionResp, new StringBuffer("?<tuple key=\"/Cordys/WCP/ISV Package Registry/").append(this.isvpackageFileName.substring(0,this.isvpackageFileName.lastIndexOf(".isvp"))).append("/").append(this.hostName).append("\">").toString());
			              
			if(tuples.length > 0){	
				// More than one registry entry means other hosts still have the package loaded
				int[] alltuples = Find.match(getCollectionResp, "?<tuple>");
				if(alltuples.length > 1)
					this.isLastMember=false;
				else
					this.isLastMember=true;
				 
				/* Clear the request */							
				Node.delete(getCollectionReq);
				Node.delete(getCollectionResp);
				return true;
			}
			
			// Clear the request
			Node.delete(getCollectionReq);
			Node.delete(getCollectionResp);
			return false;
    	}
    	catch(Exception e){
    		if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("Exception while trying to read ISVP Registry", e);
            }
    		return false;
    	}
    }
    /**
     * The packages directory is ISV_CONTENT_DIR plus the separator plus "packages"; archives
     * outside it are rejected.
     */
    private String getISVPDir(){
    	return new StringBuffer(ISV_CONTENT_DIR).append(FILE_SEPARATOR).append("packages").toString();
    }
    
    private boolean hasParentReference(String name){
    	// Splits on both "/" and "\", so "../x.isvp" and "a\..\x.isvp" are caught, while a name
    	// such as "a..b.isvp" is not.
    	String[] parts = name.split("[\\\\/]");
    	for(int i=0;i<parts.length;i++){
    		if("..".equals(parts[i]))
    			return true;
    	}
    	return false;
    }
    
    private boolean isInISVPDir(File file){
    	try{
    		String base = new File(getISVPDir()).getCanonicalPath();
    		String path = file.getCanonicalPath();
    		// A trailing separator is added before the prefix test, so a sibling directory such as
    		// "packages2" does not pass as being inside "packages".
    		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    	}
    	catch(IOException ioException){
    		return false;
    	}
    }
    
    /**
     * Deletes depth-first, emptying each subdirectory before removing it, then removes the folder
     * itself; the results of delete are ignored.
     */
    private void deleteFolder(File folderName){
    	if(folderName.isDirectory()){
    		File[] filesToBeDeleted = folderName.listFiles();
    	    for(int i=0;i<filesToBeDeleted.length;i++){
    	       if(filesToBeDeleted[i].isDirectory())
    	    	   deleteFolder(filesToBeDeleted[i]);
    	       filesToBeDeleted[i].delete();
    	    }
    	}
    	folderName.delete();
    }
    
    /**
     * Does nothing when no publish request was prepared. The previous event element is removed so
     * each message carries only one event. send is used rather than sendAndWait, and an
     * ExceptionGroup is only logged at info level.
     */
    private void publishSOAPMessage(String description){
    	if(this.publishMethod>0){
    		try{
    			if(!this.connector.isOpen())
    				this.connector.open();
    			
				int oldEvent = Find.first(this.publishMethod, "?<event>");
    			if(oldEvent > 0)
    				Node.delete(oldEvent);
    			Node.setDataElement(this.publishMethod,"event", description);
    			this.connector.send(Node.getRoot(this.publishMethod));
    		}
    		catch(ExceptionGroup eg){
    			if(isvpLogger.isInfoEnabled())
    				isvpLogger.info("Exception while publishing event ",eg);
    		}
    	}
    }
    
    /**
     * Builds one reusable Publish request with subject and msg-id "ISVPUnloadStatus"; a
     * DirectoryException leaves publishMethod at 0, which turns publishing off for the request.
     */
    private void preparePublishRequest(){
    	try{
    		if(!this.connector.isOpen())
				this.connector.open();
						
			this.publishMethod = this.connector.createSOAPMethod("http://schemas.cordys.com/1.0/eventservice", "Publish");
			Node.setDataElement(this.publishMethod,"subject", "ISVPUnloadStatus");
			
			int header = Find.first(Node.getRoot(this.publishMethod), "header");
			
			Node.setDataElement(header,"msg-id", "ISVPUnloadStatus");
	
    	}
    	catch(DirectoryException directoryException){
            if(isvpLogger.isInfoEnabled())
            	isvpLogger.info(new StringBuffer("Exception while preparing Publish Message ").append(directoryException.getMessage()).toString(),directoryException);            
    	}
    }
    
    /**
     * Replaces the header's sender user with userDN so that outgoing requests carry the caller's
     * identity; envelopes with no such element are left unchanged.
     */
    private void updateUserDetails(int soapEnvelope){
        // Update the correct user details
        int user = Find.firstMatch(soapEnvelope, "?<header><sender><user>");
        if(user > 0 && this.userDN != null){
        	int sender = Node.getParent(user);
        	Node.delete(user);  
        	Node.getDocument (sender).createTextElement ("user",this.userDN,sender);        	
        }
    }        
}
