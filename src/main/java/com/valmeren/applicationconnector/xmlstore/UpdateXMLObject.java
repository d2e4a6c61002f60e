/*
 * Handles one XML store update request in two phases: prepare validates the request tuple and
 * commit carries out the change. Prepare resolves the key under each level's root directory,
 * rejects keys that escape a root, picks one level's file, and then checks access,
 * file-versus-folder type and an optimistic-lock timestamp, writing a SOAP fault and returning
 * false on any failure. Commit then deletes the file, creates the folder, or writes the new
 * document, and returns the tuple in the response with the stored object's key, timestamp, level
 * and path. The fields set by prepare (file, version, tuple, object and the operation flags) are
 * what commit reads, so commit relies on a prepare that returned true.
 */
package com.valmeren.applicationconnector.xmlstore;

import com.valmeren.soap.BodyBlock;
import com.valmeren.util.alert.CordysAlert;
import com.valmeren.util.alert.IntegratorAlerts;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

class UpdateXMLObject extends XMLStoreMethod
{

    /**
     * Node handle of the request's first tuple element; it is edited in place and later moved into
     * the response or into a fault.
     */
    private int tuple;
    /**
     * Node handle of the single element under tuple/new; 0 means no new content, which marks the
     * request as a delete.
     */
    private int object;
    /**
     * Target file at the chosen level, set by prepare; commit writes, creates or deletes exactly
     * this path.
     */
    private File file;
    private boolean unconditional;
    /**
     * Working position for the case-insensitive child lookup in getFile, which replaces it with
     * the matching child.
     */
    private File originalFile;
    private boolean isDeleteOperation;
    private boolean isFolderUpdate;
    private boolean recursive;
    /**
     * Key after normalization to start with "/", used for access requests and log messages.
     */
    private String key; 
    /**
     * Key exactly as the client sent it, echoed back in the tuple's key attribute.
     */
    private String originalKey;


    //Logger
    static CordysLogger xmlstoreLogger = CordysLogger.getCordysLogger( "Cordys.Integrator.ApplicationConnector.XMLStoreService" );

    /**
     * Only a version attribute of exactly "consortium" or "workgroup" on the first tuple turns on
     * the consortia mode and builds the extra roots; any other value, or none, leaves the request
     * as a normal one.
     */
    UpdateXMLObject(Transaction transaction, BodyBlock request, BodyBlock response)
    {
        super(transaction, request, response);
        file = null;
        originalFile = null;
        int versionElement = Find.firstMatch(requestInterface, "fChild<tuple>");
        version = Node.getAttribute(versionElement, "version");
        // Reads as null or (not consortium and not workgroup), so "consortium" and "workgroup"
        // pass, while "Consortium" or "user" return early.
        if(version == null || !version.equals("consortium") && !version.equals("workgroup"))
            return;
        isConsortiaTransaction = true;
        buildRoots("tuple");
    }

    /**
     * Returns true only when the update may go ahead; on every false path except the two catch
     * blocks, a SOAP fault has been added to the response. A recursive folder delete is carried
     * out here in prepare itself.
     */
    boolean prepare()
    {
        if(isConsortiumTransactionFailed)
            return false;
        tuple = Find.firstMatch(requestInterface, "fChild<tuple>");
        // isFolder must be exactly "true", while unconditional and recursive below are matched
        // ignoring case.
        isFolderUpdate = Node.getAttribute(tuple, "isFolder", "false").equals("true");

        object = Find.firstElement(tuple, "<tuple><new>");
        // No <new> child means the request deletes the key.
        if(object == 0)
            isDeleteOperation = true;
        else
        if(Node.getNumSiblings(object) != 0)
        {
            if(xmlstoreLogger.isWarningEnabled())
            {
                String message = "XMLDocument contains more than one document element";
                xmlstoreLogger.warn(message);
            }
            int faultNode = response.createSOAPFault("Client.InvalidXML", "XMLDocument contains more than one document element");
            document.createTextElement("errorcode", "WCP-5-0002", faultNode);
            document.createTextElement("errordescription", "Incorrect request protocol", faultNode);
            return false;
        }
        unconditional = Node.getAttribute(tuple, "unconditional", "false").equalsIgnoreCase("true");

        recursive = Node.getAttribute(tuple, "recursive", "false").equalsIgnoreCase("true");
        key = Node.getAttribute(tuple, "key");
        
       if(key == null)
       {
            if(xmlstoreLogger.isWarningEnabled())
                xmlstoreLogger.warn("Key attribute not specified");
            int faultNode = response.createSOAPFault("Client.MissingInformation", "Key attribute not specified");
            document.createTextElement("errorcode", "WCP-5-0002", faultNode);
            document.createTextElement("errordescription", "Incorrect request protocol", faultNode);
            return false;
       }
       else
       if( "".equals(key) ||
		   "/".equals(key) ||
		   "\\".equals(key)
		  )
       {
		   if(xmlstoreLogger.isWarningEnabled())
				xmlstoreLogger.warn( "Improper key attibutes . Key attribute contains '/' or '\\' or empty");
		   int faultNode = response.createSOAPFault("Client.MissingInformation", "Improper Key Attribute");
		   document.createTextElement("errorcode", "WCP-5-0002", faultNode);
		   document.createTextElement("errordescription", "Incorrect request protocol", faultNode);
		   return false;
       }
        else {
            originalKey = key;

            // One candidate per level; the workgroup and consortium candidates stay null outside
            // consortia mode, and isWithinRoot treats null as inside its root.
            File isvFile = null, organizationalFile = null, userFile = null, workGroupFile = null, consortiumFile = null;
            boolean outsideRoot = false;
            try
            {
                // On Linux each candidate is resolved through getActualFile; elsewhere the key is
                // appended directly to the root string.
                if(isLinux)
                {
                    isvFile = getActualFile(isvRoot, key);
                }
                else
                {
                    isvFile = new File((new StringBuffer()).append(isvRoot).append(key).toString());
                }

                if(isLinux)
                {
                    organizationalFile = getActualFile(organizationalRoot, key);
                }
                else
                {
                    organizationalFile = new File((new StringBuffer()).append(organizationalRoot).append(key).toString());
                }

                if(isLinux)
                {
                    userFile = getActualFile(userRoot, key);
                }
                else
                {
                    userFile = new File((new StringBuffer()).append(userRoot).append(key).toString());
                }

                if(isConsortiaTransaction)
                {
                if(isLinux)
                {
                    workGroupFile = getActualFile(workGroupRoot, key);
                }
                else
                {
                    workGroupFile = new File((new StringBuffer()).append(workGroupRoot).append(key).toString());
                }
                if(isLinux)
                {
                    consortiumFile = getActualFile(consortiumRoot, key);
                }
                else
                {
                    consortiumFile = new File((new StringBuffer()).append(consortiumRoot).append(key).toString());
                }
                }
                // A key such as "../../x.xml" may resolve, after canonicalization, outside a root;
                // any one such candidate blocks the request.
                outsideRoot = !isWithinRoot(isvRoot, isvFile)
                        || !isWithinRoot(organizationalRoot, organizationalFile)
                        || !isWithinRoot(userRoot, userFile)
                        || (isConsortiaTransaction
                            && (!isWithinRoot(workGroupRoot, workGroupFile) || !isWithinRoot(consortiumRoot, consortiumFile)));
                }
                catch(IOException ioe)
                {
                    if( xmlstoreLogger.isErrorEnabled() )
                    {
                        xmlstoreLogger.error( (new StringBuffer()).append( "UpdateXMLObject:" +
                                " Unable to get the canonical path for the key:" ).append( key ).toString(),ioe);
                    }
                    return false;
                }
                catch(Exception e)
                {
                    return false;
                }
            if(outsideRoot)
            {
                if(xmlstoreLogger.isWarningEnabled())
                    xmlstoreLogger.warn("Improper key attribute. Key refers to a location outside the XMLStore");
                int faultNode = response.createSOAPFault("Client.MissingInformation", "Improper Key Attribute");
                document.createTextElement("errorcode", "WCP-5-0002", faultNode);
                document.createTextElement("errordescription", "Incorrect request protocol", faultNode);
                return false;
            }
            // Keys arrive with or without a leading slash, for example "a/b.xml" becomes
            // "/a/b.xml".
            if(!key.startsWith("/"))
            {
                key = (new StringBuffer()).append("/").append(key).toString();
            }
            
            // In consortia mode the request's own version picks the level; otherwise the first
            // matching rule below wins, and when all three use flags hold, the organization level
            // is used rather than the user level.
            if(isConsortiaTransaction)
            {
                if("consortium".equals(version))
                {
                    file = consortiumFile;
                    version = "consortium";
                } else
                {
                    file = workGroupFile;
                    version = "workgroup";
                }
            } else
            if(useUserVersion() && useOrganizationalVersion() && useISVVersion())
            {
                version = "organization";
                file = organizationalFile;
            } else
            if(useUserVersion())
            {
                version = "user";
                file = userFile;
            } else
            if(useOrganizationalVersion())
            {
                version = "organization";
                file = organizationalFile;
            } else
            if(useISVVersion())
            {
                version = "isv";
                file = isvFile;
            }

            if(xmlstoreLogger.isDebugEnabled())
            {
                String message = (new StringBuffer()).append("UpdateXMLObject: preparing to update file ").append(file.getAbsolutePath()).toString();
                xmlstoreLogger.debug(message);
            }
            
            // A delete of a key that has no file at the chosen level is refused with WCP-0006.
            if(!file.exists() && isDeleteOperation)
            {
                if(xmlstoreLogger.isWarningEnabled())
                {
                    String message = (new StringBuffer()).append("Cannot delete object :").append(file.getAbsolutePath()).append(". Object not found or an ISV object deletion").toString();
                    xmlstoreLogger.warn(message);
                }
                int faultNode = response.createSOAPFault("Client.InvalidInformation","Cannot delete object. Object not found or an ISV object deletion");
                document.createTextElement("errorcode", "WCP-0006", faultNode);
                document.createTextElement("errordescription", "Key does not exist/Unable to delete the object since it is an ISV version", faultNode);
                return false;
            }

            if(file.exists())
            {
                // An existing plain file cannot be turned into a folder.
                if(!file.isDirectory() && isFolderUpdate)
                {
                    if(xmlstoreLogger.isWarningEnabled())
                    {
                        String message = (new StringBuffer()).append("Key :").append(file.getAbsolutePath()).append(" already exists as a file and cannot be converted to a folder").toString();
                        xmlstoreLogger.warn(message);
                    }
                    int faultNode = response.createSOAPFault("Server.InternalError", (new StringBuffer()).append("Cannot convert file into folder").append(file.getAbsolutePath()).toString());
                    document.createTextElement("errorcode", "WCP-0007", faultNode);
                    document.createTextElement("errordescription", "Key already exists as a file and cannot be converted to a folder", faultNode);
                    return false;
                }
                // An existing folder cannot be overwritten with document content; with object == 0
                // this is a folder delete and is allowed through.
                if(file.isDirectory() && !isFolderUpdate && object != 0)
                {
                    if(xmlstoreLogger.isWarningEnabled())
                    {
                        String message = (new StringBuffer()).append("Key :").append(file.getAbsolutePath()).append(" already exists as a file and cannot be converted to a folder").toString();
                        xmlstoreLogger.warn(message);
                    }
                    int faultNode = response.createSOAPFault("Server.InternalError", (new StringBuffer()).append("Cannot convert folder into file").append(file.getAbsolutePath()).toString());
                    document.createTextElement("errorcode", "WCP-0007", faultNode);
                    document.createTextElement("errordescription", "Key already exists as a file and cannot be converted to a folder", faultNode);
                    return false;
                }
            }
                    
            // A lastModified that is missing or "0" marks an insert; any other value marks an
            // update, checked as an optimistic lock below.
            String mod = Node.getAttribute(tuple, "lastModified");

            // The access checks below follow the createRequest call for the normalized key and
            // chosen level.
            createRequest(key, version);
            if(isDeleteOperation && !checkAccess("delete"))
            {
                if(xmlstoreLogger.isWarningEnabled())
                {
                    String message = "Unable to delete key :" + key + "Permission denied";
                    xmlstoreLogger.warn(message);
                }
                int faultNode = response.createSOAPFault("Client.AccessDenied", (new StringBuffer()).append("Could not delete ").append(key).toString());
                document.createTextElement("errorcode", "WCP-0008", faultNode);
                document.createTextElement("errordescription", "Unable to access key: Permission denied", faultNode);
                return false;
            }
            // This branch is not limited to inserts, so a delete sent without lastModified must
            // also pass the insert check.
            if((mod == null || mod.equals("0")) && !checkAccess("insert"))
            {
                if(xmlstoreLogger.isWarningEnabled())
                {
                    String message = "Unable to insert key : " + key + "Permission denied ";
                    xmlstoreLogger.warn(message);
                }
                int faultNode = response.createSOAPFault("Client.AccessDenied", (new StringBuffer()).append("Could not insert ").append(key).toString());
                document.createTextElement("errorcode", "WCP-0008", faultNode);
                document.createTextElement("errordescription", "Unable to access key: Permission denied", faultNode);
                return false;
            }
            else
            if(mod != null && !mod.equals("0") && !checkAccess("update"))
            {
                if(xmlstoreLogger.isWarningEnabled())
                {
                    String message = "Unable to update key :" + key + "Permission denied";
                    xmlstoreLogger.warn(message);
                }
                int faultNode = response.createSOAPFault("Client.AccessDenied", (new StringBuffer()).append("Could not update ").append(key).toString());
                document.createTextElement("errorcode", "WCP-0008", faultNode);
                document.createTextElement("errordescription", "Unable to access key: Permission denied", faultNode);
                return false;
            }
           
            // A folder delete finishes here; an empty folder is removed at once, while a non-empty
            // one needs recursive="true" and an access check on every descendant.
            if(isDeleteOperation && file.isDirectory())
            {
                if(file.list().length > 0)
                {
                    if(!recursive)
                    {
                        if(xmlstoreLogger.isWarningEnabled())
                        {
                            String message = (new StringBuffer()).append("Unable to delete folder: ").append(file.getAbsolutePath()).append(" Folder may not be empty").toString();
                            xmlstoreLogger.warn(message);
                        }
                        int faultNode = response.createSOAPFault("Server.LockError", "Cannot delete folder. It is not empty.");
                        document.createTextElement("errorcode", "WCP-0009", faultNode);
                        document.createTextElement("errordescription", "Unable to delete folder: Folder may not be empty", faultNode);
                        return false;
                    }
                    // Adds an access request for every file and subfolder beneath the folder
                    // before the delete check is run again over all of them.
                    checkFolderAccess(file, version);
                    checkAccess("delete");
                    // One descendant marked acl="blocked" in the access-control result is enough
                    // to refuse the whole recursive delete.
                    int blocked = Find.firstMatch(accessControlRequest.getRootObject(), "?<object acl=\"blocked\">");
                    if(blocked > 0)
                    {
                        if(xmlstoreLogger.isWarningEnabled())
                        {
                            String message = "Unable to delete key : " + file.getAbsolutePath() + " Permission denied";
                            xmlstoreLogger.warn(message);
                        }
                        int faultNode = response.createSOAPFault("Client.AccessDenied", "Could not delete object");
                        document.createTextElement("errorcode", "WCP-0008", faultNode);
                        document.createTextElement("errordescription", "Unable to access key: Permission denied", faultNode);
                        return false;
                    }
                }
                deleteFolder(file);
                return true;
            }
           
            // Unconditional updates skip the timestamp comparison and are refused only when the
            // target exists and is read-only.
            if(unconditional)
            {
                if(file.exists() && !file.canWrite())
                {
                    if(xmlstoreLogger.isWarningEnabled())
                    {
                        String message = (new StringBuffer()).append("Unable to modify object :").append(file.getAbsolutePath()).append("Object is read-only").toString();
                        xmlstoreLogger.warn(message);
                    }
                    int faultNode = response.createSOAPFault("Server.InternalError", "Cannot modify object. It is readonly");
                    document.createTextElement("errorcode", "WCP-0010", faultNode);
                    document.createTextElement("errordescription", "Unable to modify object: Object is read-only", faultNode);
                    return false;
                }
                
                return true;
            }
            // The client's timestamp must equal the stored one: for example, sending 12345 when
            // the file now reports 12399 gives a WCP-0012 lock fault.
            if(mod != null && !mod.equals("0"))
            {
                try
                {
                    long modified = Long.parseLong(mod);
                    // When the level's file does not exist yet, the timestamp is compared with the
                    // ISV level's copy instead.
                    if(!file.exists() && isvFile != null && isvFile.lastModified() != modified)
                    {
                        if(xmlstoreLogger.isWarningEnabled())
                        {
                            String message = (new StringBuffer()).append("optimistic lock error: file : ")
                                    .append(file.getAbsolutePath()).append(". does not exist, and system file has different timestamp")
                                    .append("Object has been changed by other user.").toString();
                            xmlstoreLogger.warn(message);
                        }
                        int faultNode = response.createSOAPFault("Server.LockError", "Cannot modify object. It has been deleted previously.");
                        document.createTextElement("errorcode", "WCP-0012", faultNode);
                        document.createTextElement("errordescription", "The lastModified value of the object differs from the one specified", faultNode);
                        return false;
                    }
                    if(file.exists() && file.lastModified() != modified)
                    {
                        if(xmlstoreLogger.isWarningEnabled())
                        {
                            String message = (new StringBuffer()).append("optimistic lock error: file :").append(file.getAbsolutePath())
                            .append(" has different timestamp").append("Object has been changed by other user.").toString();
                            xmlstoreLogger.warn(message);
                        }
                        int faultNode = response.createSOAPFault("Server.LockError", "Object has been changed by other user.");
                        document.createTextElement("errorcode", "WCP-0012", faultNode);
                        document.createTextElement("errordescription", "The lastModified value of the object differs from the one specified", faultNode);
                        return false;
                    }
                    if(file.exists() && !file.canWrite())
                    {
                        if(xmlstoreLogger.isWarningEnabled())
                        {
                            String message = (new StringBuffer()).append("Unable to modify object : ").append(file.getAbsolutePath()).append(". Object is read-only").toString();
                            xmlstoreLogger.warn(message);
                        }
                        int faultNode = response.createSOAPFault("Server.InternalError", "Cannot modify object. It is readonly");
                        document.createTextElement("errorcode", "WCP-0010", faultNode);
                        document.createTextElement("errordescription", "Unable to modify object: Object is read-only", faultNode);
                        return false;
                    }
                    return true;
                } catch(NumberFormatException nfe)
                {
                    int faultNode = response.createSOAPFault("Client.InvalidInformation", "Cannot perform optimistic lock. Timestamp is invalid.");
                    document.createTextElement("errorcode", "WCP-0013", faultNode);
                    document.createTextElement("errordescription", "The lastModified value specified is not a long value", faultNode);
                    return false;
                }
            } else
            if(file.exists())
            {
                // A delete sent without a timestamp is refused when the target exists.
                if(isDeleteOperation)
                {
                    if(xmlstoreLogger.isWarningEnabled())
                    {
                        String message = (new StringBuffer()).append("Cannot delete object : ").append(file.getAbsolutePath()).append(". Object not found or an ISV object deletion").toString();
                        xmlstoreLogger.warn(message);
                    }
                    int faultNode = response.createSOAPFault("Client.InvalidInformation", "Cannot delete object. Object not found or an ISV object deletion");
                    document.createTextElement("errorcode", "WCP-0006", faultNode);
                    document.createTextElement("errordescription", "Key does not exist/Unable to delete the object since it is an ISV version", faultNode);
                    return false;
                } else
                {
                    // An insert of an existing key fails, but the fault carries the tuple filled
                    // in with the existing object's details so the client can retry as an update.
                    int faultNode = response.createSOAPFault("Server.LockError", "Cannot insert new object. Object already exists");
                    Node.setAttribute(tuple, "key", originalKey);
                    Node.setAttribute(tuple, "lastModified", (new StringBuffer()).append("").append(file.lastModified()).toString());
                    Node.setAttribute(tuple, "level", version);
                    Node.setAttribute(tuple, "name", file.getName());
                    String filePath = file.getAbsolutePath().replace('\\', '/');
                    // Keeps the path after the "collection" segment, for example
                    // "/data/collection/org/a.xml" gives "/org/a.xml".
                    Node.setAttribute(tuple, "original", filePath.substring(filePath.indexOf("collection") + "collection".length()));
                    if(isConsortiaTransaction)
                    {
                        if("workgroup".equals(version))
                            Node.setAttribute(tuple, "workgroupName", workGroupName);
                        Node.setAttribute(tuple, "consortiumName", consName);
                    }
                    // Removes the tuple's first child before the tuple is moved under the fault
                    // node.
                    Node.delete(Node.getFirstChild(tuple), 0);
                    Node.appendToChildren(tuple, tuple, faultNode);
                    document.createTextElement("errorcode", "WCP-0011", faultNode);
                    document.createTextElement("errordescription", "Specified object already exists in the XMLStore", faultNode);
                    return false;
                }
            } else
            {
                // No timestamp and no existing file: a plain insert that may go ahead.
                return true;
            }
        }
    }

    /**
     * Compares canonical paths, and a separator is added to the root so that "/store/isv" does not
     * accept "/store/isv2/a.xml". A candidate equal to the root itself also counts as inside.
     */
    private static boolean isWithinRoot(String root, File candidate) throws IOException
    {
        // A null root or candidate, for example a level not built outside consortia mode, is
        // treated as inside.
        if(root == null || candidate == null)
            return true;
        String base = new File(root).getCanonicalPath();
        String path = candidate.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Walks the folder tree depth-first and issues createRequest for each descendant's key at the
     * given level, so the caller's checkAccess covers all of them.
     */
    private void checkFolderAccess(File file, String version)
    {
        // An unrecognized version leaves the root empty, and getKey then matches at index 0.
        String root = "";
        if(version.equals("isv"))
            root = isvRoot;
        else
        if(version.equals("organization"))
            root = organizationalRoot;
        else
        if(version.equals("user"))
            root = userRoot;
	else
        if(version.equals("consortium"))
	    root = consortiumRoot;
	else
        if(version.equals("workgroup"))	    
            root = workGroupRoot;
        
        File filesToBeDeleted[] = file.listFiles();
        for(int i = 0; i < filesToBeDeleted.length; i++)
        {
            // Turns the absolute child path back into a store key relative to the level root.
            String key = getKey(filesToBeDeleted[i].getAbsolutePath(), root);
            createRequest(key, version);
            if(filesToBeDeleted[i].isDirectory())
                checkFolderAccess(filesToBeDeleted[i], version);
        }

    }

    /**
     * Applies the change that prepare approved: a delete, a folder creation, or a document write.
     * On success the tuple, stripped of its first child, is appended to the response; on failure a
     * warning element is added to the tuple instead.
     */
    void commit()
    {
    	if(isDeleteOperation)
        {
    		if(xmlstoreLogger.isDebugEnabled())
    		{
    			String message = (new StringBuffer()).append("UpdateXMLObject: deleting file ").append(file.getAbsolutePath()).toString();
    			xmlstoreLogger.debug(message);
    		}
    		// A failed delete is only reported when the file is still present, so a file already
    		// gone passes without a warning.
    		boolean isDeleted = file.delete();
    		if(!isDeleted && file.exists())
    		{
    			if(xmlstoreLogger.isWarningEnabled())
    			{
    				String message = (new StringBuffer()).append("UpdateXMLObject: could not delete file ").append(file.getAbsolutePath()).toString();
    				xmlstoreLogger.warn(message);
    			}
    			document.createTextElement("warning", "internal error during deletion of file", tuple);
    		}
    		// The deleted object's content child is removed from the tuple.
    		Node.delete(Node.getFirstChild(tuple), 0);
    	} else
    	if(isFolderUpdate)
    	{
    		if(xmlstoreLogger.isDebugEnabled())
    		{
    			String message = (new StringBuffer()).append("UpdateXMLObject: creating folder structure ").append(file.getAbsolutePath()).toString();
    			xmlstoreLogger.debug(message);
    		}
    		try
    		{
    			// mkdirs also creates any missing parent folders, so a nested key such as "/a/b/c"
    			// works in one request.
    			file.mkdirs();
    			Node.setAttribute(tuple, "key", originalKey);
    			Node.setAttribute(tuple, "lastModified", (new StringBuffer()).append("").append(file.lastModified()).toString());
    			Node.setAttribute(tuple, "level", version);
    			Node.setAttribute(tuple, "name", file.getName());
    			// The canonical path may throw IOException, which is reported through an alert and
    			// a warning on the tuple.
    			String filePath = file.getCanonicalPath().replace('\\', '/');
    			Node.setAttribute(tuple, "original", filePath.substring(filePath.indexOf("collection") + "collection".length()));
    			if(isConsortiaTransaction)
    			{
    				if("workgroup".equals(version))
    					Node.setAttribute(tuple, "workgroupName", workGroupName);
    				Node.setAttribute(tuple, "consortiumName", consName);
    			}
    			Node.delete(Node.getFirstChild(tuple), 0);
    			Node.appendToChildren(tuple, tuple, response.getXMLNode());
    		}
    		catch(IOException ioException)
    		{
    			CordysAlert alert = new CordysAlert(IntegratorAlerts.XMLSTORE_NO_UPD, new String[] {
    					Node.getAttribute(tuple, "key")
    			}, ioException);
    			alert.publish();
    			document.createTextElement("warning", "internal write error for object", tuple);
    		}
    	} else
    	{
    		// Missing parent folders are created only when there is document content to write.
    		File parent = new File(file.getParent());
    		if(!parent.exists() && object != 0)
    		{
                if( xmlstoreLogger.isDebugEnabled() )
                {
                    String message = ( new StringBuffer() ).append("UpdateXMLObject: creating parent directories for file ").append(file.getAbsolutePath()).toString();
                    xmlstoreLogger.debug(message);
                }
                parent.mkdirs();
            }
            try
            {
                if( xmlstoreLogger.isDebugEnabled() )
                {
                    String message = ( new StringBuffer() ).append("UpdateXMLObject : Destination File is ").append(file.getAbsolutePath()).toString();
                    xmlstoreLogger.debug(message);
                }
                // The lastModified attribute set next is read after this write, so the client
                // receives the new timestamp to send with its next update.
                Node.writeToFile(object, 0, file.getAbsolutePath(),0);
                Node.setAttribute(tuple, "key", originalKey);
                Node.setAttribute(tuple, "lastModified", (new StringBuffer()).append("").append(file.lastModified()).toString());
                Node.setAttribute(tuple, "level", version);
                Node.setAttribute(tuple, "name", file.getName());
                String filePath = file.getCanonicalPath().replace('\\', '/');
                Node.setAttribute(tuple, "original", filePath.substring(filePath.indexOf("collection") + "collection".length()));
                if(isConsortiaTransaction)
                {
                    if("workgroup".equals(version))
                        Node.setAttribute(tuple, "workgroupName", workGroupName);
                    Node.setAttribute(tuple, "consortiumName", consName);
                }
                Node.delete(Node.getFirstChild(tuple), 0);
                Node.appendToChildren(tuple, tuple, response.getXMLNode());
            }
            catch(IOException ioException)
            {
                CordysAlert alert = new CordysAlert(IntegratorAlerts.XMLSTORE_NO_UPD, new String[] {
                    Node.getAttribute(tuple, "key")
                }, ioException);
                alert.publish();
                document.createTextElement("warning", "internal write error for object", tuple);
            }
            catch(Exception xe)
            {
                CordysAlert alert = new CordysAlert(IntegratorAlerts.XMLSTORE_NO_UPD, new String[] {
                    Node.getAttribute(tuple, "key")
                }, xe);
                alert.publish();
                document.createTextElement("warning", "internal write error for object", tuple);
            }
        }
        // Logs the full response only when info logging is enabled, since serializing it costs
        // time.
        if(xmlstoreLogger.isInfoEnabled())
            xmlstoreLogger.info((new StringBuffer()).append("Response from XMLStore Service is ...\n").append(Node.writeToString(response.getXMLNode(), true)).toString());
    }

    /**
     * Joins the remaining tokens onto token with a separator after each; with "/" as separator,
     * token "a" and tokens "b", "c" give "a/b/c/".
     */
    private String buildKey(StringTokenizer st, String token)
    {
        if(!token.endsWith(File.separator))
            token = (new StringBuffer()).append(token).append(File.separator).toString();
        // The loop body is empty; the update clause performs the append for each token.
        for(; st.hasMoreTokens(); token = (new StringBuffer()).append(token).append(st.nextToken()).append(File.separator).toString());
        return token;
    }

    /**
     * Moves originalFile down to the child whose name matches token ignoring case, for example
     * "Data" finds "data". It returns false when originalFile is not a folder or has no such
     * child.
     */
    private boolean getFile(String token)
    {
        if(originalFile.isDirectory())
        {
            File subFiles[] = originalFile.listFiles();
            for(int i = 0; i < subFiles.length; i++)
                if(subFiles[i].getName().equalsIgnoreCase(token))
                {
                    originalFile = subFiles[i];
                    return true;
                }

            return false;
        } else
        {
            return false;
        }
    }

    /**
     * Deletes children before their parent, since a folder can only be removed once it is empty.
     */
    private void deleteFolder(File folderName)
    {
        File filesToBeDeleted[] = folderName.listFiles();
        for(int i = 0; i < filesToBeDeleted.length; i++)
        {
            if(filesToBeDeleted[i].isDirectory())
                deleteFolder(filesToBeDeleted[i]);
            filesToBeDeleted[i].delete();
        }

        folderName.delete();
    }

    /**
     * Keeps the last character of root, usually its trailing separator, as the key's leading
     * slash: root "/store/org/" and path "/store/org/a/b.xml" give "/a/b.xml". A path that does
     * not contain root gives an empty key.
     */
    private String getKey(String path, String root)
    {
        String key = "";
        if(path.indexOf(root) != -1)
            key = path.substring(path.indexOf(root) + root.length() - 1);
        return key.replace('\\', '/');
    }
}
