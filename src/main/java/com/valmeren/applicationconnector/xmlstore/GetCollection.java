/*
 * Answers a GetCollection request by listing the files below a requested folder in each store
 * level and returning one tuple element per file. The constructor resolves the folder, its
 * version, and the recursive and detail flags from the request. prepare() then resolves the folder
 * under each level root, rejects paths that leave a root, and walks the matching directories with
 * addFiles(). addFiles() chains tuples as siblings of firstTuple, so a later level overwrites an
 * earlier tuple with the same key. commit() moves that chain into the response, and finalize()
 * deletes whatever chain is left over.
 */
package com.valmeren.applicationconnector.xmlstore;

import com.valmeren.soap.BodyBlock;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

/**
 * This is a class which represents the GetCollection user request and enables taking of the logical decisions and
 * remembering necessary data for the request processing.
 */
class GetCollection extends XMLStoreMethod
{

    /**
     * First of the tuples collected for the response.
     */
    private int firstTuple;

    /**
     * Location of the folder that the user has requested to read.
     */
    private String folder = null;

    /**
     * Whether the sub folders of the requested folder are read as well.
     */
    private boolean readSubDirectories = false;

    /**
     * Whether user requested for file contents or not.
     */
    private boolean isReadCollection = false;

    /**
     * One logger shared by every instance of this class.
     */
    static CordysLogger xmlstoreLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.XMLStoreService");

    /**
     * Cleared when the request interface has no folder element, so addFiles() then skips
     * directories entirely and neither lists nor descends into them.
     */
    private boolean includeFolderNames = true;

    /**
     * Initialize the GetCollection class.
     *
     * @param transaction The parent transaction.
     * @param request The request.
     * @param response The response.
     */
    GetCollection(Transaction transaction, BodyBlock request, BodyBlock response)
    {
        super(transaction, request, response);
        // A folder in the implementation takes priority; its ":name" placeholders are filled from
        // the interface parameters below.
        this.folder = Node.getDataElement(requestImplementation, "folder", null);
        if (folder != null)
        {
            for (int parameter = Node.getFirstChild(requestInterface); parameter > 0; parameter =
                Node.getNextSibling(parameter))
            {
                String name = Node.getLocalName(parameter);
                String data = Node.getData(parameter);

                // Only the first occurrence of each placeholder is replaced. For example, folder
                // "/cfg/:app/x" with parameter <app>sales</app> becomes "/cfg/sales/x".
                int positionInFolder = folder.indexOf(":" + name);
                if (positionInFolder >= 0)
                {
                    folder =
                        folder.substring(0, positionInFolder) + data
                            + folder.substring(positionInFolder + (":" + name).length());
                }
                // Passing the current version as the default keeps it when this parameter has no
                // version attribute, so the last parameter that has one wins.
                this.version = Node.getAttribute(parameter, "version", this.version);
                this.readSubDirectories = "true".equals(Node.getAttribute(parameter, "recursive", "false"));
            }
            // The folder element of the implementation is read after the parameters, so its
            // version (when present) and its recursive flag override what the parameters set.
            this.version = Node.getAttribute(Find.firstMatch(requestImplementation, "fChild<folder>"), "version", version);

            this.readSubDirectories =
                "true".equals(Node.getAttribute(Find.firstMatch(requestImplementation, "fChild<folder>"), "recursive",
                    "false"));
            // Only "consortium" and "workgroup" switch the request to consortia mode, in which
            // prepare() reads the workgroup or consortium roots instead of the isv, organization
            // and user roots.
            if (version != null && (version.equals("consortium") || version.equals("workgroup")))
            {
                isConsortiaTransaction = true;
                buildRoots("folder");
            }
        }
        else
        {
            int folderNode = Find.firstMatch(requestInterface, "fChild<folder>");
            // With no folder element, folderNode is 0, the folder data falls back to "", and the
            // attribute reads on node 0 yield their defaults.
            if (folderNode == 0)
            {
                this.includeFolderNames = false;
            }
            this.version = Node.getAttribute(folderNode, "version");
            // Only this branch reads the detail attribute, so a folder taken from the
            // implementation never loads file contents.
            this.isReadCollection = "true".equals(Node.getAttribute(folderNode, "detail", "false"));
            this.readSubDirectories = "true".equals(Node.getAttribute(folderNode, "recursive", "false"));
            this.folder = Node.getDataElement(requestInterface, "folder", "");
            if (version != null && (version.equals("consortium") || version.equals("workgroup")))
            {
                isConsortiaTransaction = true;
                buildRoots("folder");
            }
        }
        // If the folder name does not end with '/' append '/' at the end
        if (folder.length() > 0 && !folder.endsWith(File.separator) && !folder.endsWith("/"))
        {
            folder = folder.trim();
            folder += "/";
        }
    }

    /**
     * Builds the XML tree.
     *
     * @see com.valmeren.applicationconnector.xmlstore.XMLStoreMethod#prepare()
     */
    boolean prepare()
    {
        // The flag is not set anywhere in this class, so it comes from the superclass.
        if (this.isConsortiumTransactionFailed)
        { // in case of failed consortium transaction we need to stop processing
            return false;
        }
        File isvDirectory = null;
        File organizationalDirectory = null;
        File userDirectory = null;
        File workGroupDirectory = null;
        File consortiumDirectory = null;
        try
        {
            // Each level directory stays null when its name cannot be resolved, and the later
            // isExist() checks then skip that level.
            String originalFile = null;
            // On Linux the actual file name is looked up below the root
            if ( isLinux )
                originalFile = getActualName( isvRoot, folder );
            else
                originalFile = isvRoot + folder;
            if ( null != originalFile )
            {
                if ( xmlstoreLogger.isDebugEnabled() )
                {
                    xmlstoreLogger.debug( "Isv Root is: " + isvRoot + " Actual File Name: " + originalFile );
                }            
                // Throws SecurityException when the path leaves the root, which is turned into the
                // WCP-5-0003 fault below.
                isvDirectory = resolveInRoot( isvRoot, originalFile );
            }
            if ( isLinux )
                originalFile = getActualName( organizationalRoot, folder );
            else
                originalFile = organizationalRoot + folder;
            if ( null != originalFile )
            {
                if ( xmlstoreLogger.isDebugEnabled() )
                {
                    xmlstoreLogger.debug( "Organizatinal Root is: " + organizationalRoot + " Actual File Name is: "
                            + originalFile );
                }
                
                organizationalDirectory = resolveInRoot( organizationalRoot, originalFile );
            }
            originalFile = getActualName( userRoot, folder );
            if ( isLinux )
                originalFile = getActualName( userRoot, folder );
            else
                originalFile = userRoot + folder;
            if ( null != originalFile )
            {
                if ( xmlstoreLogger.isDebugEnabled() )
                {
                    xmlstoreLogger.debug( "User Root is: " + userRoot + "Actual File Name is " + originalFile );
                }
                
                userDirectory = resolveInRoot( userRoot, originalFile );
            }

            // The workgroup and consortium directories are resolved only in consortia mode, so
            // they stay null otherwise.
            if ( this.isConsortiaTransaction )
            {
                if ( isLinux )
                    originalFile = getActualName( workGroupRoot, folder );
                else
                    originalFile = workGroupRoot + folder;
                if ( null != originalFile )
                {
                    workGroupDirectory = resolveInRoot( workGroupRoot, originalFile );
                }
                if ( isLinux )
                    originalFile = getActualName( consortiumRoot, folder );
                else
                    originalFile = consortiumRoot + folder;
                if ( null != originalFile )
                {
                    consortiumDirectory = resolveInRoot( consortiumRoot, originalFile );
                    if ( xmlstoreLogger.isDebugEnabled() )
                    {
                        xmlstoreLogger.debug( "Work Group Root is: " + workGroupRoot + "Actual File Name is: "
                                + originalFile );
                    }                    
                }
            }
        }
        catch (SecurityException e)
        {
            if ( xmlstoreLogger.isErrorEnabled() )
            {
                xmlstoreLogger.error( "Invalid path specified for key " + folder, e );
            }            
            int detail = response.createSOAPFault("Client.InvalidInformation", "Invalid path specified for key " + folder);
            Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0003", detail);
            Node.getDocument(detail).createTextElement("errordescription", "Invalid key", detail);
            return false;
        } 
        catch ( IOException ioe )
        {
            if ( xmlstoreLogger.isErrorEnabled() )
            {
                xmlstoreLogger.error( " Unable to get the canonical path of the folder: "+this.folder, ioe );
            }
            return false;
        }
        catch (Exception e)
        {
            if ( xmlstoreLogger.isErrorEnabled() )
            {
                xmlstoreLogger.error( "Invalid path specified for key " + folder, e );
            }           
            int detail = response.createSOAPFault("Client.InvalidInformation", "Invalid path specified for key " + folder);
            Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0003", detail);
            Node.getDocument(detail).createTextElement("errordescription", "Invalid key", detail);
            return false;
        }

        if (this.isConsortiaTransaction)
        {
            // Any version other than "consortium" is treated as "workgroup", so exactly one of the
            // two blocks below can run.
            if(!"consortium".equals(version))
            {
                version = "workgroup";
            }
            else
            {
                version = "consortium";
            }
            if (isExist(consortiumDirectory) && "consortium".equals(version) && consortiumDirectory.isDirectory())
            {
                if ( xmlstoreLogger.isDebugEnabled() )
                {
                    xmlstoreLogger.debug( "Reading Consortium folder " + consortiumDirectory.getAbsolutePath() );
                }
                // The root's absolute path length is cut off each file path in addFiles(), so keys
                // are relative to the level root. For example, root "/store/cons" (11 characters)
                // and file "/store/cons/a/b.xml" give key "/a/b.xml".
                int lengthOfRootFolder = new File(consortiumRoot).getAbsolutePath().length();
                if (!addFiles(consortiumDirectory, consortiumDirectory.getAbsolutePath() + File.separator, lengthOfRootFolder, "consortium"))
                {
                    return false;
                }
            }

            if (isExist(workGroupDirectory) && "workgroup".equals(version) && workGroupDirectory.isDirectory())
            {
                if ( xmlstoreLogger.isDebugEnabled() )
                {
                    xmlstoreLogger.debug( "Reading workgroup folder " + workGroupDirectory.getAbsolutePath() );
                }
                int lengthOfRootFolder = new File(workGroupRoot).getAbsolutePath().length();
                if (!addFiles(workGroupDirectory, workGroupDirectory.getAbsolutePath() + File.separator, lengthOfRootFolder, "workgroup"))
                {
                    return false;
                }
            }
        }
        else
        {
            // Levels are read in the order isv, organization, user. Because addFiles() reuses a
            // tuple with an equal key, a file in a later level replaces the earlier level's entry.
            if (isExist(isvDirectory) && useISVVersion() && isvDirectory.isDirectory())
            {
                if ( xmlstoreLogger.isDebugEnabled() )
                {
                    xmlstoreLogger.debug( "Reading isv folder " + isvDirectory.getAbsolutePath() );
                }
                int lengthOfRootFolder = new File(isvRoot).getAbsolutePath().length();
                if (!addFiles(isvDirectory, isvDirectory.getAbsolutePath() + File.separator, lengthOfRootFolder, "isv"))
                {
                    return false;
                }
            }

            if (isExist(organizationalDirectory) && useOrganizationalVersion() && organizationalDirectory.isDirectory())
            {
                if ( xmlstoreLogger.isDebugEnabled() )
                {
                    xmlstoreLogger.debug( "Reading organizational folder " +
                        organizationalDirectory.getAbsolutePath() );
                }
                int lengthOfRootFolder = new File(organizationalRoot).getAbsolutePath().length();
                if (!addFiles(organizationalDirectory, organizationalDirectory.getAbsolutePath() + File.separator, lengthOfRootFolder, "organization"))
                {
                    return false;
                }
            }

            if (isExist(userDirectory) && useUserVersion() && userDirectory.isDirectory() )
            {
                if ( xmlstoreLogger.isDebugEnabled() )
                {
                    xmlstoreLogger.debug( "Reading user folder " + userDirectory.getAbsolutePath() );
                }
                int lengthOfRootFolder = new File(userRoot).getAbsolutePath().length();
                if (!addFiles(userDirectory, userDirectory.getAbsolutePath() + File.separator, lengthOfRootFolder, "user"))
                {
                    return false;
                }
            }
            // Access checks and blocked-tuple removal run only outside consortia mode, after all
            // three levels have been added.
            checkAccess("read");
            deleteBlockedTuples();
        }
        return true;
    }

    /**
     * Returns the file for the given name, provided that it lies within the given root folder.
     *
     * @param root The root folder.
     * @param name The file name below the root.
     * @return The file.
     * @throws IOException If the canonical path cannot be determined.
     */
    private static File resolveInRoot(String root, String name) throws IOException
    {
        // The File built from the uncanonicalized name is returned, but containment is decided on
        // canonical paths, so ".." segments and links are resolved before the check.
        File file = new File(name);
        String rootPath = new File(root).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator-terminated prefix stops a sibling such as "/store/isv2" from passing as
        // inside "/store/isv". The root itself is accepted through the equality test.
        String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        if (!filePath.equals(rootPath) && !filePath.startsWith(rootPrefix))
        {
            throw new SecurityException("Path is outside of the root folder: " + name);
        }
        return file;
    }

    /**
     * Adds the files to the xml tree.
     * 
     * @param fileObject Absolute path of the folder given by a user.
     * @param path absolute path of the root folder of the user plus folder.
     * @param lengthOfPrefixToCutOff length of the root directory
     * @param level Denotes the level of a tuple e.g. ISV,org,user, workgroup or consortium.
     * @return boolean value indicating success or failure.
     */
    private boolean addFiles(File fileObject, String path, int lengthOfPrefixToCutOff, String level)
    {
        try
        {
            // Any exception raised during the walk, including failing canonical paths in the
            // recursion, reaches the outer catch and becomes fault WCP-5-0005.
            String[] fileList = fileObject.list();
            if ( xmlstoreLogger.isDebugEnabled() )
            {
                xmlstoreLogger.debug("adding list of files to the xml");
            }
            for (int i = 0; i < fileList.length; i++)
            {
                File file = new File(path + fileList[i]);
                // Windows separators are normalized so that keys always use '/', e.g. "\\a\\b.xml"
                // becomes "/a/b.xml".
                String key = file.getAbsolutePath().substring(lengthOfPrefixToCutOff).replace(File.separatorChar, '/');
                if (!file.isDirectory() || this.includeFolderNames)
                {
                    int tuple;
                    // Linear case-insensitive search of the existing chain. When it finds a match,
                    // the old folder marker is dropped so that the tuple can be reused, and tuple
                    // stays nonzero.
                    for (tuple = firstTuple; tuple != 0; tuple = Node.getNextSibling(tuple))
                    {
                        if (key.equalsIgnoreCase(Node.getAttribute(tuple, "key")))
                        {
                            Node.removeAttribute(tuple, "isFolder");
                            break;
                        }
                    }
                    // Runs for both new and overwritten keys, with the level that is current now.
                    this.createRequest(key, level);
                    if (tuple == 0)
                    {
                        if ( xmlstoreLogger.isDebugEnabled() )
                        {
                            xmlstoreLogger.debug( " Appending file " + file.getAbsolutePath() );
                        }
                        tuple = document.createElement("tuple");
                        // The first tuple becomes the head of the chain, and later ones are
                        // attached to it so that the sibling walk above and commit() can find
                        // them.
                        if (firstTuple == 0)
                        {
                            firstTuple = tuple;
                        }
                        else
                        {
                            Node.append(tuple, firstTuple);
                        }
                    }
                    else
                    {
                        if ( xmlstoreLogger.isDebugEnabled() )
                        {
                            xmlstoreLogger.debug( "Overwriting previously appended file with " +
                                file.getAbsolutePath() );
                        }
                    }
                    // Overwritten tuples get every attribute replaced, so key, name, lastModified
                    // and level always describe the last level that supplied the file.
                    Node.setAttribute(tuple, "key", key);
                    Node.setAttribute(tuple, "lastModified", file.lastModified() + "");
                    Node.setAttribute(tuple, "name", fileList[i]);
                    Node.setAttribute(tuple, "level", level);
                    if (this.isConsortiaTransaction)
                    {
                        if ("workgroup".equals(level))
                            Node.setAttribute(tuple, "workgroupName", workGroupName);
                        Node.setAttribute(tuple, "consortiumName", consName);
                    }
                    String filePath = file.getCanonicalPath().replace('\\', '/');
                    // Keeps the part of the canonical path after the first "collection". For
                    // example, "/srv/collection/isv/a.xml" gives "/isv/a.xml".
                    Node.setAttribute(tuple, "original", filePath.substring(filePath.indexOf("collection") + "collection".length()));

                    if (file.isDirectory())
                    {
                        Node.setAttribute(tuple, "isFolder", "true");
                        // The recursion passes the same prefix length, so nested keys stay
                        // relative to the level root rather than to the subfolder. Its failure
                        // aborts the whole listing.
                        if (readSubDirectories && !addFiles(file, file.getAbsolutePath() + File.separator, lengthOfPrefixToCutOff, level))
                        {
                            return false;
                        }
                    }
                    else
                    {
                        if (isReadCollection)
                        {
                            try
                            {
                                // Clears any content a reused tuple got from an earlier level
                                // before loading this level's file under a new "old" element.
                                Node.delete(Node.getFirstChild(tuple), Node.getLastChild(tuple));
                                int old = document.createElement("old", tuple);
                                int xml = document.load(file.getAbsolutePath());
                                Node.appendToChildren(xml, old);
                            }
                            catch (XMLException xmlException)
                            {
                                if ( xmlstoreLogger.isErrorEnabled() )
                                {
                                    xmlstoreLogger.error( "XmlException occurred  - Failed to parse " + level +
                                        " version of object for key " + key, xmlException );
                                }
                                // An unparsable file fails the whole request with code WCP-5-0004
                                // and the parser message in parse-error.
                                int detail = response.createSOAPFault("Client.InvalidInformation", "Failed to parse " + level + " version of object for key " + key);
                                document.createTextElement("parse-error", xmlException + "", detail);
                                document.createTextElement("errorcode", "WCP-5-0004", detail);
                                document.createTextElement("errordescription",
                                        "Content of specified key is not a valid XML", detail);
                                return false;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ioException)
        {
            if ( xmlstoreLogger.isErrorEnabled() )
            {
                xmlstoreLogger.error( "Failed to get canonical path for folder" + folder, ioException );
            }
            int detail = response.createSOAPFault("Client.invalidInformation", "Failed to get canonical path for folder" + folder);
            document.createTextElement("errorcode", "WCP-5-0005", detail);
            document.createTextElement("errordescription", "Unable to get the canonical path of the specified folder",
                    detail);
            return false;
        }
        return true;
    }

    /**
     * Deletes the tuples of objects whose acl is blocked at the tuple's level. Tuples marked with the isFolder
     * attribute are kept.
     */

    private void deleteBlockedTuples()
    {
        // The chain is moved under a temporary element so that Find can search all tuples at once.
        // This leaves firstTuple as the first child of temp, and commit() later moves the same
        // range out of it.
        int tempElement = document.createElement("temp");
        Node.appendToChildren(firstTuple, 0, tempElement);

        // keys maps each request key to an object node whose id attribute names the level. Only
        // that level's tuple is removed, so a blocked user version does not remove a tuple that a
        // different level produced.
        Enumeration enums = keys.keys();
        while (enums.hasMoreElements())
        {
            String key = (String) enums.nextElement();
            int object = ((Integer) keys.get(key)).intValue();
            int blocked = Find.firstMatch(object, "?<object acl=\"blocked\">");
            if (blocked > 0)
            {
                String version = Node.getAttribute(object, "id");
                int delTuple = Find.firstMatch(tempElement, "?<tuple key=\"" + key + "\" level=\"" + version + "\">");
                if (delTuple > 0)
                {
                    // Folder tuples are kept even when blocked.
                    if (!Node.getAttribute(delTuple ,"isFolder","false").equalsIgnoreCase("true"))
                    {
                        // When the head is deleted, firstTuple advances to its next sibling so
                        // that commit() still starts at a live tuple.
                        if (delTuple == firstTuple)
                        {
                            firstTuple = Node.getNextSibling(firstTuple);
                        }
                        Node.delete(delTuple);
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.valmeren.applicationconnector.xmlstore.XMLStoreMethod#commit()
     */
    void commit()
    {
        if ( xmlstoreLogger.isDebugEnabled() )
        {
            xmlstoreLogger.debug("commit from GetCollection");
        }
        // Moves every tuple from firstTuple through its last sibling into the response. firstTuple
        // is then reset so that finalize() does not delete tuples that now belong to the response.
        Node.appendToChildren(firstTuple, 0, response.getXMLNode());
        firstTuple = 0;
        if ( xmlstoreLogger.isInfoEnabled() )
        {
            xmlstoreLogger.info( "Response from XMLStore Service is ...\n" +
                    Node.writeToString( response.getXMLNode(), true ) );
        }
    }

    protected void finalize()
    {
        // Removes the tuple chain when the method was prepared but never committed.
        Node.delete(firstTuple, 0);
    }

}
