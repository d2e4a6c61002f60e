/*
 * Installs an ISV package archive on the current host in two phases. prepare() gets the connector,
 * downloads the .isvp when the request gives a URL, extracts isv.xml into a temp folder and merges
 * it with the request's definition (promptset, chosen components, platform check, default role).
 * It then derives the package DN and host name and checks LDAP and the XML-store registry for an
 * earlier install. commit() records the package in LDAP and the registry and runs the loader class
 * of each content item, keeping what it loaded so rollback() can unload it if any loader fails. On
 * success it writes a read-only uninstall log. commit relies on the fields prepare fills, so it
 * may only run after prepare returned true; progress is published as events through one reused
 * Publish SOAP method.
 */
package com.valmeren.applicationconnector.isvpackage;

import com.valmeren.connector.nom.Connector;
import com.valmeren.contentmanagement.ISVContentManager;
import com.valmeren.contentmanagement.ISVPackage;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.exception.TimeoutException;
import com.valmeren.util.ZipUtil;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;
import com.novell.ldap.LDAPEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.ZipException;


/**
 * Methods related to publishing and loading ISV Package
 */
class LoadISVPackage extends ISVPackageMethod {

    /**
     * ISV Package object
     */
    ISVPackage isvPackage = null;

    /**
     * isv.xml definition
     */
    int isvpDefinition = 0;

    /**
     * content node of the ISV package definition
     */
    int contentNode = 0;

    /**
     * ISV Package name
     */
    private String isvpackageName = null;

    /**
     * ISV Package Name (cn) defined in the definition
     */
    private String isvpackageCN = null;

    /**
     * Host name on which ISV package has to be loaded
     */
    private String hostName = null;

    /**
     * boolean to indicate whether the isvpackageName is already
     * present in the host computer
     */
    private boolean existsAsMember;

    /**
     * boolean to indicate whether the isvpackageName is already
     * registered in the LDAP
     */
    private boolean existsInLDAP;

    /**
     * boolean to indicate whether the host computer is the
     * last one to unload ISV Package
     */
    private boolean isLastMember;

    /**
     * ISV Package file
     */
    private File isvpZipFile = null;

    /**
     * temp folder to extract the ISV package
     */
    private File tempFolder = null;

    /**
     * stores all the objects loaded so that it can be
     * retrieved if rollback is required
     */
    private Hashtable loadedObjects = new Hashtable(11);

    /**
     * stores the loader classes found through the custom classpath so that
     * they can be used again if rollback is required
     */
    private Hashtable customLoaders = new Hashtable(11);

    /**
     * DN where ISV Package has to be loaded
     */
    private String isvPackageDN = null;

    /**
     * handler to chk out connection to cb
     */
    static Connector connector = null;

    /**
     * temp folder where the ISV Packages shall be extracted
     */
    private final String ISV_TEMP_FOLDER = new StringBuffer(System.getProperty("user.home")).append(FILE_SEPARATOR).append("_isvtemp").toString();

    /**
     * SOAP message that has to be used to publish events
     */
    private int publishMethod = 0;

    /**
     * userDN passed in the request envelope
     */
    private String userDN = "";

    /**
     * Custom classloader to load plugins that are not
     * availabe in Java Classpath
     */
    private DynamicClassLoader dynamicClassLoader;

    /**
     * Loaded Objects delimiter. Used for storing the loaded objects along with the component name
     */
    private String COMP_DELIMITER = "compDelim_";

    /**
     * Prepare stage. Checks the role of the current  machine and
     * the presence of the isvp file.
     * If prepare returns true, then commit method will be invoked else
     * it stops executing.
     */
    boolean prepare() {

        // get the connection to Cordys
        transaction.getISVPService();
        // The static connector must be set here, before prelimFileChecks, because
        // preparePublishRequest and the LDAP and registry helpers all call it. getISVPService is
        // called first so that ISVPConnector.connector is ready to be copied.
        connector = ISVPConnector.connector;

        // if the file checks are done successfully
        // proceed to check whether the package exists
        // by looking into the LDAP and the Filesystem
        // on the machine where it is loaded.
        if (!prelimFileChecks()) {
            // prelimFileChecks has already written its own SOAP fault and removed the temp folder
            // where needed, so prepare only stops here without adding a second fault.
            return false;
        }

        // prelimFileChecks can return true while isvpDefinition is still 0, because
        // buildCompleteDefinition returns 0 when either the archive or the request definition is
        // missing. This branch catches that case.
        if (isvpDefinition >  0) {
            // Package DN is built from the cn in the request and the ldap.root property; for cn
            // "Sales" and root "o=example" it becomes "cn=Sales,o=example". alreadyExists,
            // createLDAPEntry and the ISVPackage object all use this value.
            isvPackageDN = new StringBuffer("cn=").append(isvpackageCN).append(",").append(EIBProperties.getProperty("ldap.root")).toString();
        } else {
            // The fault is written into the response; the extracted temp folder is removed because
            // commit will not run to clean it up.
            int detail = response.createSOAPFault("Server.Exception", "Could not find ISV Package definition to load");
            Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-5-0062", detail);
            Node.getDocument(detail).createTextElement("wcperrordescription",
                                                       "Invalid ISV Package Definition in isv.xml",
                                                       detail);

            // Each early exit in prepare deletes the temp folder itself, since only commit or
            // rollback would otherwise remove it.
            if (tempFolder.exists()){
                deleteFolder(tempFolder);
            }
            return false;
        }

        // ensure that content tag exists
        contentNode = Find.firstMatch(isvpDefinition, "<ISVPackage><content>");
        // commit walks every ISVPackage/content node, so a definition without at least one is
        // rejected here before any LDAP or registry work is done.
        if (contentNode <= 0) {
            int detail = response.createSOAPFault("Client.Invalid", "Invalid ISV Package. content tag missing");
            Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-5-0002", detail);
            Node.getDocument(detail).createTextElement("wcperrordescription", "Invalid request Protocol", detail);
            if (tempFolder.exists()){
                deleteFolder(tempFolder);
            }
            return false;
        }

        // get the host name of the current machine
        try {
            // The host name comes back as "cn=<short name>" and is later cut after '=' to build
            // registry keys, so it must be known before alreadyExists runs.
            hostName = getHostName();
        } catch (Exception e) {
            // UnknownHostException from the local address lookup ends up here and stops the load
            // with a Server.Exception fault.
            int detail = response.createSOAPFault("Server.Exception", "Unable to load the ISV Package, Could not read the host computer name.");
            Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-5-0060", detail);
            Node.getDocument(detail).createTextElement("wcperrordescription",
                                                       "Unable to read the host name",
                                                       detail);
            if (tempFolder.exists()){
                deleteFolder(tempFolder);
            }
            return false;
        }

        // make sure the ISVPackage is not already loaded on the current machine
        alreadyExists();
        // alreadyExists has just set existsInLDAP and existsAsMember; it needs isvPackageDN and
        // hostName, which is why it is called only after both are set. A host that is already a
        // registry member is refused, so commit never sees existsAsMember true.
        if (existsAsMember) {
            if (tempFolder.exists()) {
                deleteFolder(tempFolder);
            }
            // The fault text names the package file and the "cn=" host string, for example
            // "Sales.isvp already loaded on cn=build01".
            int detail = response.createSOAPFault("Server.Exception", new StringBuffer().append(isvpackageName).append(" already loaded on ").append(hostName).toString());
            Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-5-0062", detail);
            Node.getDocument(detail).createTextElement("wcperrordescription",
                                                       "ISV Package already exists in the specified machine",
                                                       detail);
            if (tempFolder.exists()){
                deleteFolder(tempFolder);
            }
            return false;
        }

        //build the ISV package object which shall be used by all the loaders
        isvPackage = new ISVPackage(isvpZipFile, isvpDefinition, isvPackageDN);

        // The ISVPackage built just above bundles the archive file, the merged definition and the
        // DN; commit passes it to every loader and rollback passes it to every unloader.
        return true;
    }

    /**
     * committing data if prepare is successful
     */
    void commit() {
        // get the ISV content nodes
        // and load their setup data and
        // propagate the respective SOAP Message
        // every content will be given a handle
        // to access the SOAP Manager so that
        // they can send the messages as and when they want.
        int contentItem = 0;
        // Root of the uninstall log tree; it starts at 0 so the finally block can delete it even
        // when it was never created.
        int logRoot = 0;
        // Holds the loader instance for the current content item; a new one is created for every
        // item.
        ISVContentManager isvContentManager = null;
        // Loader class name of the current item, also used in fault and log texts.
        String className = "";
        // Description attribute of the current item, shown in published progress events.
        String description = "";

        // get user for tracking purpose
        userDN = Find.firstData(Node.getParent(Node.getParent(requestInterface)), "?<user>", "");

        // append the entry in the ISV Package Registry
        if (existsInLDAP && !existsAsMember) {
            // The package already has an LDAP entry from another host, so only this host's
            // registry entry is added; the LDAP group is left as it is.
            if (!updateLDAPEntry()) {
                int detail = response.createSOAPFault("Server.Internal", "Unable to update LDAP Entry of the ISV Package");
                Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-5-0064", detail);
                Node.getDocument(detail).createTextElement("wcperrordescription",
                                                           "Unable to update LDAP",
                                                           detail);
                if (tempFolder.exists()) {
                    deleteFolder(tempFolder);
                }
                return;
            }
        } else if (!existsInLDAP) {
            // First load anywhere: createLDAPEntry writes the groupOfNames entry and then this
            // host's registry entry; either failing returns false and stops the load before any
            // loader runs.
            if (!createLDAPEntry()) {
                if (isvpLogger.isErrorEnabled()) {
                    isvpLogger.error("Unable to create LDAP Entry for the ISV Package");
                }
                int detail = response.createSOAPFault("Server.Internal", "Unable to create LDAP Entry for the ISV Package");
                Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-5-0064", detail);
                Node.getDocument(detail).createTextElement("wcperrordescription",
                                                           "Unable to update LDAP",
                                                           detail);
                if (tempFolder.exists()) {
                    deleteFolder(tempFolder);
                }
                return;
            }
        }

        //create the log file for uninstalling the package
        File logFile = new File(new StringBuffer(EIBProperties.getInstallDir()).append(FILE_SEPARATOR).append(isvpackageName.substring(0, isvpackageName.indexOf(".isvp"))).append("._uninst").toString());
        // A log left from an earlier load is removed so the new file is written from scratch; it
        // is read-only once written, which is why it is deleted rather than overwritten.
        if (logFile.exists()) {
            logFile.delete();
        }

        try {
            // The log tree is built in the shared document and filled by the loaders through the
            // per-item log nodes; it is written to disk only after every component loaded.
            logRoot = document.createElement("isvpackage");
            int logDesc = document.createElement("description", logRoot);
            document.createTextElement("title", isvpackageName, logDesc);
            document.createTextElement("user", userDN, logDesc);
            document.createTextElement("note",
                                       "Do not Delete or Modify the Contents of this File. If tampered with, the ISV Package will not be unloaded properly",
                                       logDesc);
            document.createTextElement("starttime", new Date().toString(), logDesc);
            String componentName = null;
            int logComponent = 0;
            int logContentItem = 0;
            // Each content node is one component; they are handled in document order, and each may
            // carry an id that is also used to prefix the keys in loadedObjects.
            int[] contentNodes = Find.match(isvpDefinition, "?<ISVPackage><content>");
            int noOfComponents = contentNodes.length;
            for (int i=0; i < noOfComponents; i++) {
                // Get the component name from the definition of the package
                componentName = Node.getAttribute(contentNodes[i], "id", "").trim();

                // create the log record
                logComponent = document.createElement("content", logRoot);
                Node.setAttribute(logComponent, "id", componentName);

                // A filesystem child is loaded before any sibling of its component, whatever its
                // position; systemenvironment supplies the class path used when a loader is not on
                // the normal classpath.
                int fileObjectsContent  = Find.firstMatch(contentNodes[i], "?<filesystem>");
                int systemEnvContent = Find.firstMatch(contentNodes[i], "?<systemenvironment>");
                boolean isFileContentLoaded = false;
                String keyForCompName = "";

                // The key prefix keeps loaders of the same class in different components apart:
                // component "core" gives "corecompDelim_", so the key becomes
                // "corecompDelim_com.x.Loader". With no id the key is the bare class name.
                if (!componentName.equals("")) {
                    keyForCompName = new StringBuffer().append(componentName).append(COMP_DELIMITER).toString();
                }

                // Walks the component's children. On the first pass, if a filesystem node exists,
                // the current item is parked in originalContentItem and the filesystem node is
                // loaded in its place.
                contentItem = Node.getFirstChild(contentNodes[i]);
                while (contentItem > 0) {
                    int originalContentItem = 0;
                    boolean loadingFilesInProgress = false;

                    // Trace for children [A, filesystem, B]: first pass loads filesystem and then
                    // restores A; A loads next; filesystem is then skipped by the check below; B
                    // loads last.
                    if (fileObjectsContent > 0 && !isFileContentLoaded){
                        originalContentItem = contentItem;
                        contentItem = fileObjectsContent;
                        loadingFilesInProgress = true;
                    }
                    // Reached when the walk comes to the filesystem node in its own position after
                    // it was already loaded at the start, so it is skipped rather than loaded
                    // twice.
                    if (contentItem == fileObjectsContent && !loadingFilesInProgress) {
                        contentItem = Node.getNextSibling(contentItem);
                        continue;
                    }

                    // Children without a loader attribute are passed over without error.
                    className = Node.getAttribute(contentItem, "loader", "").trim();
                    if (className.length() > 0) {
                        description = Node.getAttribute(contentItem, "description", "").trim();
                        if (description.length() > 0) {
                            // Progress text such as "Loading Roles of core", or just "Loading
                            // Roles" when the component has no id; nothing is published when the
                            // description is empty.
                            if (componentName != "") {
                                publishSOAPMessage(new StringBuffer().append("Loading ").append(description).append(" of ").append(componentName).toString());
                            } else {
                                    publishSOAPMessage(new StringBuffer().append("Loading ").append(description).toString());
                            }
                        }

                        try {
                            if (isvpLogger.isDebugEnabled()) {
                                isvpLogger.debug(new StringBuffer().append("loading ").append(className).append("dynamically ").toString());
                            }

                            // A log element named after the content item is created under this
                            // component's log node; the loader records into it what it created so
                            // the same node can drive its unload.
                            logContentItem = document.createElement(Node.getName(contentItem), logComponent);
                            // First attempt uses the normal classpath; a ClassNotFoundException
                            // moves to the custom class path below.
                            isvContentManager = (ISVContentManager)Class.forName(className).newInstance();
                            isvContentManager.setConnector(ISVPConnector.getConnector());
                            isvContentManager.setCurrentUserDN(userDN);
                            isvContentManager.setOrigin(new StringBuffer().append("cn=").append(isvpackageCN).toString());
                            // Both the content node and its log node are stored before load is
                            // called, so rollback also unloads a loader whose load threw part-way
                            // through. A second loader of the same class in the same component
                            // replaces the earlier entry.
                            loadedObjects.put(new StringBuffer().append(keyForCompName).append(className).toString(), new Integer(contentItem));
                            loadedObjects.put(new StringBuffer().append("logItemFor").append(keyForCompName).append(className).toString(), new Integer(logContentItem));
                            isvContentManager.load(isvPackage, contentItem, logContentItem);
                        } catch (ClassNotFoundException cNFException) {
                            try {
                                // When no class path entry holds the class, loadCustomClass throws
                                // a plain Exception, which is handled by the last catch of this
                                // inner block rather than the ClassNotFoundException one.
                                Class customLoaderClass = loadCustomClass(systemEnvContent, componentName, className);
                                customLoaders.put(new StringBuffer().append(keyForCompName).append(className).toString(), customLoaderClass);
                                isvContentManager = (ISVContentManager)customLoaderClass.newInstance();
                                isvContentManager.setConnector(ISVPConnector.getConnector());
                                isvContentManager.setCurrentUserDN(userDN);
                                isvContentManager.setOrigin(new StringBuffer().append("cn=").append(isvpackageCN).toString());
                                loadedObjects.put(new StringBuffer().append(keyForCompName).append(className).toString(), new Integer(contentItem));
                                loadedObjects.put(new StringBuffer().append("logItemFor").append(keyForCompName).append(className).toString(), new Integer(logContentItem));
                                isvContentManager.load(isvPackage, contentItem, logContentItem);
                            } catch (ClassNotFoundException cNFException1) {
                                if (isvpLogger.isErrorEnabled()) {
                                    isvpLogger.error(new StringBuffer().append("Unable to locate the Loader ").append(className).toString(), cNFException1);
                                }
                                int detail = response.createSOAPFault("Server.Internal", new StringBuffer().append("Unable to locate the Loader ").append(className).toString());
                                Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-5-0065", detail);
                                Node.getDocument(detail).createTextElement("wcperrordescription", "Loader class not specified or not found in the classpath", detail);
                                // Every failing path calls rollback before returning so that
                                // loaders already run are undone; the outer finally still cleans
                                // up afterwards.
                                rollback();
                                return;
                            } catch (InstantiationException cNFException1) {
                                if (isvpLogger.isErrorEnabled()) {
                                    isvpLogger.error(new StringBuffer().append("Unable to instantiate the Loader ").append(className).toString(), cNFException1);
                                }
                                int detail = response.createSOAPFault("Server.Internal", new StringBuffer().append("Unable to instantiate the Loader ").append(className).toString());
                                Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-5-0065", detail);
                                Node.getDocument(detail).createTextElement("wcperrordescription", "Loader class not specified or not found in the classpath", detail);
                                rollback();
                                return;
                            } catch (Exception cNFException1) {
                                if (isvpLogger.isErrorEnabled()) {
                                    isvpLogger.error(new StringBuffer().append("Unable to load ISV Package. Exception while executing").append(className).toString(), cNFException1);
                                }
                                String errMessage = new StringBuffer("Unable to load ISV Package. Exception while executing ").append(className).append("\n").append(cNFException1.getMessage()).toString();
                                int detail = response.createSOAPFault("Server.Internal", errMessage);
                                Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-5-0065", detail);
                                Node.getDocument(detail).createTextElement("wcperrordescription", "Unknown error", detail);
                                rollback();
                                return;
                            }
                        } catch (InstantiationException instEx) {
                            if (isvpLogger.isErrorEnabled()) {
                                isvpLogger.error(new StringBuffer().append("Unable to instantiate the Loader ").append(className).toString(), instEx);
                            }

                            int detail = response.createSOAPFault("Server.Internal", new StringBuffer().append("Unable to instantiate the Loader ").append(className).toString());
                            Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-5-0065", detail);
                            Node.getDocument(detail).createTextElement("wcperrordescription", "Loader class not specified or not found in the classpath", detail);
                            rollback();
                            return;
                        } catch (IllegalAccessException illegalEx) {
                            if (isvpLogger.isErrorEnabled()) {
                                isvpLogger.error(new StringBuffer().append("Illegal Access to ").append(className).toString(), illegalEx);
                            }

                            int detail = response.createSOAPFault("Server.Internal", new StringBuffer().append("Illegal Access to ").append(className).toString());
                            Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-5-0066", detail);
                            Node.getDocument(detail).createTextElement("wcperrordescription", "Unable to access loader class", detail);
                            rollback();
                            return;
                        } catch (TimeoutException timeOutException) {
                            if (isvpLogger.isErrorEnabled()) {
                                isvpLogger.error(new StringBuffer().append("Operation Timed out while executing ").append(className).toString(), timeOutException);
                            }

                            int detail = response.createSOAPFault("Server.Internal", new StringBuffer().append("Operation Timed out while executing ").append(className).toString());
                            Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-5-0067", detail);
                            Node.getDocument(detail).createTextElement("wcperrordescription", "Unable to respond in specified time", detail);
                            rollback();
                            return;
                        } catch (Exception anyException) {
                            if (isvpLogger.isErrorEnabled()) {
                                isvpLogger.error(new StringBuffer().append("Unable to load ISV Package. Exception while executing ").append(className).toString(), anyException);
                            }

                            String errMessage = new StringBuffer("Unable to load ISV Package. Exception while executing ").append(className).append("\n").append(anyException.getMessage()).toString();
                            int detail = response.createSOAPFault("Server.Internal", errMessage);
                            Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-5-0057", detail);
                            Node.getDocument(detail).createTextElement("wcperrordescription", "Unknown error", detail);
                            rollback();
                            return;
                        }
                    }

                    // Moves to the next sibling of the item just handled; when that item was the
                    // filesystem node moved to the front, the walk resumes at the parked item
                    // instead.
                    contentItem = Node.getNextSibling(contentItem);
                    // Resets the swap so the parked item is handled next and the filesystem node
                    // is marked done for the rest of this component.
                    if (loadingFilesInProgress) {
                        loadingFilesInProgress = false;
                        contentItem = originalContentItem;
                        isFileContentLoaded = true;
                    }
                }
            }

            // create ACL entry for everyone role
            if (!existsInLDAP) {
                // The access-control entry is written only when this load created the LDAP entry;
                // a failure here undoes all loaders through rollback.
                if (!createACLForEveryoneRole()) {
                    if (isvpLogger.isErrorEnabled()) {
                        isvpLogger.error("Unable to update the acl entry for the ISV Package");
                    }
                    int detail = response.createSOAPFault("Server.Internal", "Unable to update the acl entry for the ISV Package");
                    Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-5-0064", detail);
                    Node.getDocument(detail).createTextElement("wcperrordescription",
                                                               "Unable to update LDAP",
                                                               detail);
                    rollback();
                    return;
                }
            }

            // Loaders may leave messages in the static reusable property table; both keys are
            // removed once read so they do not carry over into the next load.
            Hashtable properties = ISVContentManager.getReusableProperties();
            String message = (String)properties.get("webServerMsg");
            properties.remove("webServerMsg");

            String warning = (String)properties.get("load_status");
            properties.remove("load_status");


            // For "Sales.isvp" the status reads "Sales loaded successfully.", with any non-blank
            // load_status warning added on a new line.
            String responseMsg = new StringBuffer().append(isvpackageName.substring(0, isvpackageName.indexOf(".isvp"))).append(" loaded successfully.").toString();
            if (warning != null && !warning.trim().equals("")) {
                responseMsg = new StringBuffer().append(responseMsg).append("\n").append(warning).toString();
            }
            // The status element goes into the response, and a non-blank webServerMsg is attached
            // as its info attribute.
            int statusNode = Node.setDataElement(response.getXMLNode(), "status", responseMsg);

            if (message != null && !message.trim().equals("")) {
                Node.setAttribute(statusNode, "info", message);
            }
            publishSOAPMessage(responseMsg);
            document.createTextElement("endtime", new Date().toString(), logDesc);
            // The uninstall log is written only after all loaders and the ACL step succeed, and is
            // then made read-only.
            String fileName = new StringBuffer(EIBProperties.getInstallDir()).append(FILE_SEPARATOR).append(isvpackageName.substring(0, isvpackageName.indexOf(".isvp"))).append("._uninst").toString();
            Node.writeToFile(logRoot, 0, fileName, 1);
            new File(fileName).setReadOnly();

            // The temp folder is removed here only on success; failure paths rely on rollback to
            // remove it.
            deleteFolder(tempFolder);
            // release the dynamic class loader
            dynamicClassLoader = null;
        } catch (XMLException e) {
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("Exception while loading contents", e);
            }
        } finally {
            // Runs on every exit, including the returns after rollback: removes EULA files named
            // by the definition's description, clears both loader tables and frees the definition,
            // log and publish nodes.
            deleteEULA(Find.firstMatch(isvpDefinition, "?<description>"));
            loadedObjects.clear();
            customLoaders.clear();
            Node.delete(isvpDefinition);
            Node.delete(logRoot);
            Node.delete(publishMethod);
        }
    }

    /**
     * performs rollback in case exception is thrown
     */
    private void rollback() {
        // Both kinds of keys are enumerated; only content keys are acted on, and their log keys
        // are looked up from them.
        Enumeration enums = loadedObjects.keys();
        String nextElement = null;
        String className = null;
        int contentItem = 0;
        int logContentItem = 0;
        ISVContentManager isvContentUnLoader = null;
        // Must run before the loop, because it also sets isLastMember, which decides below whether
        // central content is unloaded.
        boolean isMember = isMemberOfLDAP();

        while (enums.hasMoreElements()) {
            nextElement = (String) enums.nextElement();
            // Log-node keys are companions of content keys and are read through them, so they are
            // skipped as loop items.
            if (nextElement.indexOf("logItemFor") == 0) {
                continue;
            }

            className = nextElement;
            // Matching log node for the same key, for example
            // "logItemForcorecompDelim_com.x.Loader".
            logContentItem = ( (Integer) loadedObjects.get(new StringBuffer().append("logItemFor").append(className).toString())).intValue();
            contentItem = ( (Integer) loadedObjects.get(className)).intValue();

            // Strips the component prefix to recover the class name: "corecompDelim_com.x.Loader"
            // becomes "com.x.Loader"; keys without a prefix are kept whole.
            int indexOfDelim = className.lastIndexOf(COMP_DELIMITER);
            if (indexOfDelim >= 0) {
                className = className.substring(indexOfDelim + COMP_DELIMITER.length());
            }

            // Content that isCentralContent marks is left in place unless this host is the last
            // registered member, so other hosts that loaded the package keep it.
            if (!isLastMember && isCentralContent(className, contentItem)) {
                continue;
            }

            Node.getAttribute(contentItem, "description", "");
            try {
                if (isvpLogger.isDebugEnabled()) {
                    isvpLogger.debug(new StringBuffer().append("unloading ").append(className).toString());
                }

                // A class found through the custom class path is reused from customLoaders under
                // the full key; otherwise the class is loaded by name from the normal classpath.
                Class unLoaderClass = (Class) customLoaders.get(nextElement);
                if (unLoaderClass == null) {
                    unLoaderClass = Class.forName(className);
                }
                isvContentUnLoader = (ISVContentManager)unLoaderClass.newInstance();
                // The unloader gets the same content node and log node that load received, so it
                // can undo exactly what was recorded.
                isvContentUnLoader.unload(isvPackage, contentItem, logContentItem);
            } catch (Exception anyException) {
                // if exception occurs just display. We cant do anything
                if (isvpLogger.isErrorEnabled()) {
                    // An unload failure is only logged so the remaining loaders still get
                    // unloaded.
                    isvpLogger.error(new StringBuffer().append("Exception while unloading ").append(className).toString(), anyException);
                }
            }
        }

        // delete this member and the isvp definition in LDAP
        if (isMember) {
            // As the last member, the whole LDAP definition and its registry entries are deleted;
            // otherwise only this host's registry entry is removed.
            if (isLastMember) {
                deleteISVPFromLDAP(isvPackageDN);
            } else {
                deleteCurrentMachine();
            }
        }

        // delete the log file if it exists
        new File(new StringBuffer(EIBProperties.getInstallDir()).append(FILE_SEPARATOR).append(isvpackageName.substring(0, isvpackageName.indexOf(".isvp"))).append("._uninst").toString()).delete();

        // Removes the extracted files; the uninstall log was deleted just above so a failed load
        // leaves no log behind.
        if (tempFolder.exists()) {
            deleteFolder(tempFolder);
        }

        // release the dynamic class loader
        dynamicClassLoader = null;
    }

    /**
     * Exiting from the Prepare, if either ISV Package definition is missing
     * in the request, file does not exist or it is a folder
     */
    private boolean prelimFileChecks() {
        // create a SOAP message that has to be used while publishing events
        preparePublishRequest();

        // check if the specified ISVP is at the specified location
        // if not download it.
        downloadISVP();

        // get the ISV Package definition from the request
        int defFromRequest = Find.firstMatch(requestInterface, "<LoadISVPackage><ISVPackage>");

        // Without an ISVPackage element in the request there is nothing to merge with isv.xml. The
        // download above has already run, so a fetched file stays in the packages folder.
        if (defFromRequest == 0) {
            if (isvpLogger.isWarningEnabled()) {
                isvpLogger.warn(new StringBuffer().append("ISV Package definition missing in the request \n").append(Node.writeToString(requestInterface, true)).toString());
            }
            int detail = response.createSOAPFault("Server.Missing", "ISV Package definition missing in the request");
            Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-ISVPACKAGE-5-0002", detail);
            Node.getDocument(detail).createTextElement("wcperrordescription", "Incorrect request protocol", detail);
            return false;
        }

        // get the ISVPackage Name
        // cn field has to be compared as it is used
        // in Role and DN creation.
        isvpackageCN = Find.firstData(defFromRequest, "?<ISVPackage><description><cn>", "");

        // check whether isvp file exists
        isvpZipFile = new File(new StringBuffer(getISVPDir()).append(FILE_SEPARATOR).append(isvpackageName).toString());
        // Covers both a missing url element and a failed download, since downloadISVP deletes
        // partial files.
        if (!isvpZipFile.exists()) {
            if (isvpLogger.isWarningEnabled()) {
                isvpLogger.warn(new StringBuffer().append("ISV Package file ").append(isvpZipFile).append(" does not exist").toString());
            }
            int detail = response.createSOAPFault("Server.NotFound", new StringBuffer().append("ISV Package file ").append(isvpZipFile).append(" missing").toString());
            Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-5-0055", detail);
            Node.getDocument(detail).createTextElement("wcperrordescription",
                                                       "Unable to read the isvp file",
                                                       detail);
            return false;
        } else if (isvpZipFile.isDirectory()) {
            if (isvpLogger.isWarningEnabled()) {
                isvpLogger.warn(new StringBuffer().append(isvpZipFile).append(" is a directory").toString());
            }
            int detail = response.createSOAPFault("Server.Invalid", new StringBuffer().append(isvpZipFile).append(" is a directory").toString());
            Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-5-0057", detail);
            Node.getDocument(detail).createTextElement("wcperrordescription",
                                                       "Specified filename is a folder",
                                                       detail);
            return false;
        }

        // extract the isv.xml from isvp file
        try {
            // Publishes a progress event; it is sent only if preparePublishRequest managed to
            // build the Publish method.
            publishSOAPMessage(new StringBuffer().append("Reading ").append(isvpackageName).toString());
            ZipUtil zipUtil = new ZipUtil();
            // Temp folder is per package, for example "<user.home>/_isvtemp__Sales.isvp", so
            // different packages extract to different folders.
            tempFolder = new File(new StringBuffer().append(ISV_TEMP_FOLDER).append("__").append(isvpackageName).toString());
            // Only isv.xml is extracted here; the rest of the archive is handed to the loaders
            // through the ISVPackage object.
            zipUtil.extractEntry(isvpZipFile, "isv.xml", tempFolder.getPath(), 0);
        } catch (ZipException zipEx) {
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("Unable to extract ISV Package", zipEx);
            }
            int detail = response.createSOAPFault("Server.Internal", new StringBuffer().append("Unable to extract ISV Package \n").append(zipEx.getMessage()).toString());
            Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-ISVPACKAGE-5-0071", detail);
            Node.getDocument(detail).createTextElement("wcperrordescription",
                                                       "Unable to extract the isvp file",
                                                       detail);
            if (tempFolder.exists()) {
                deleteFolder(tempFolder);
            }
            return false;
        } catch (IOException ioException) {
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("Unable to extract ISV Package ", ioException);
            }
            int detail = response.createSOAPFault("Server.Internal", "Unable to extract ISV Package");
            Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-5-0071", detail);
            Node.getDocument(detail).createTextElement("wcperrordescription",
                                                       "Unable to extract the isvp file",
                                                       detail);

            if (tempFolder.exists()) {
                deleteFolder(tempFolder);
            }
            return false;
        } catch (Exception otherEx) {
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("Unable to extract ISV Package \n ", otherEx);
            }
            int detail = response.createSOAPFault("Server.Internal", new StringBuffer().append("Unable to extract ISV Package \n").append(otherEx.toString()).toString());
            Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-5-0071", detail);
            Node.getDocument(detail).createTextElement("wcperrordescription",
                                                       "Unable to extract the isvp file",
                                                       detail);

            if (tempFolder.exists()) {
                deleteFolder(tempFolder);
            }
            return false;
        }

        // buildCompleteDefinition throws when a content item is not compatible with this operating
        // system; that message becomes the fault string.
        try {
            isvpDefinition = buildCompleteDefinition(defFromRequest);
        } catch (Exception otherEx) {
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("Unable to extract ISV Package \n ", otherEx);
            }
            int detail = response.createSOAPFault("Server.Exception", otherEx.toString());
            Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-5-0057", detail);
            Node.getDocument(detail).createTextElement("wcperrordescription",
                                                       "Unknown error",
                                                       detail);
            return false;
        }

        // Success here does not mean a definition was built; prepare checks isvpDefinition for 0
        // afterwards.
        return true;
    }

    /**
     * Downloads the isvp file from the location specified in the request
     * and stores it in the packages folder of the ISV content directory
     */
    private void downloadISVP() {

        // The url element is optional; when blank nothing is downloaded and isvpackageName stays
        // unset.
        String isvpLoc = Find.firstData(requestInterface, "<LoadISVPackage><url>", "");
        if (!isvpLoc.trim().equals("")) {
            isvpackageName = isvpLoc.substring(isvpLoc.lastIndexOf('/') + 1);
            String absPath = new StringBuffer(getISVPDir()).append(FILE_SEPARATOR).append(isvpackageName).toString();
            File file = new File(absPath);
            // A package already present in the packages folder is reused and not fetched again.
            if (!file.exists()) {
                publishSOAPMessage(new StringBuffer().append("Downloading ").append(isvpackageName).toString());
                // Creates the packages folder on first use so FileOutputStream can create the
                // file.
                File folder = new File(absPath.substring(0, absPath.lastIndexOf(FILE_SEPARATOR)));
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                // encode the URL to handle space
                StringTokenizer strTokens = new StringTokenizer(isvpackageName, " ");
                StringBuffer sbuf = new StringBuffer();
                while (strTokens.hasMoreTokens()) {
                    sbuf.append(strTokens.nextToken()).append("%20");
                }
                isvpLoc = new StringBuffer().append(isvpLoc.substring(0, isvpLoc.lastIndexOf('/') + 1)).append(
                        sbuf.toString().substring(0, sbuf.toString().length() - 3)).toString();

                URLConnection urlConn = null;
                InputStream fileInputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    if (isvpLogger.isDebugEnabled()) {
                        isvpLogger.debug(new StringBuffer().append(
                                "Trying to download the ISVP from  ").append(isvpLoc).toString());
                    }
                    // The userName and pwd fields are trimmed, joined with ':' and Base64-encoded
                    // into an HTTP Basic Authorization header.
                    String userPassword = new StringBuffer().append(userName.trim()).append(":").append(pwd.trim()).toString();
                    String encoding = java.util.Base64.getEncoder().encodeToString(userPassword.getBytes());
                    URL url = new URL(isvpLoc);
                    urlConn = url.openConnection();
                    urlConn.setRequestProperty("Authorization", new StringBuffer().append("Basic ").append(encoding).toString());
                    urlConn.setDoOutput(true);
                    fileInputStream = urlConn.getInputStream();
                    fileOutputStream = new FileOutputStream(absPath);
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = fileInputStream.read(buffer)) >= 0) {
                        fileOutputStream.write(buffer, 0, read);
                    }
                } catch (Exception exc) {
                    if (isvpLogger.isErrorEnabled()) {
                        isvpLogger.error("Unable to download the ISV Package", exc);
                    }
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException closeEx) {
                            // ignore
                        }
                    }
                    file.delete();
                    int detail = response.createSOAPFault("Server.Exception", "Unable to download the ISV Package");
                    Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-5-0067", detail);
                    Node.getDocument(detail).createTextElement("wcperrordescription",
                                                               "Unable to download isvp file",
                                                               detail);
                } finally {
                    // Both streams are closed again after success or failure; any exception from
                    // closing is ignored.
                    try {
                        fileInputStream.close();
                        fileOutputStream.close();
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
        } else if (isvpLogger.isDebugEnabled()) {
            isvpLogger.debug("url element in LoadISVPackage request is empty.");
        }
    }

    /**
     * Builds the complete definition by appending the userspecified
     * prompts to defFromRequest
     */
    private int buildCompleteDefinition(int defFromRequest) throws Exception {
        // Loads the isv.xml extracted into the temp folder; 0 means it was missing or invalid and
        // a fault was already written.
        int defFromArchive = getDefintionFromArchive();

        // Both definitions are needed; when either is 0 the method returns 0 and prepare rejects
        // the load.
        if (defFromArchive > 0 && defFromRequest > 0) {
            // append other prompts to the defFromArchive
            // other than the one mentioned in the request
            int promptsetInReq = Find.firstMatch(defFromRequest, "?<promptset>");
            // When the request has no promptset, the archive definition is returned as is, without
            // component filtering, platform checks or the default role.
            if (promptsetInReq <= 0) {
                return defFromArchive;
            }

            // The archive's promptset is replaced by the request's, so the values given in the
            // request drive prompt lookups during loading.
            int promptsetInArchive = Find.firstMatch(defFromArchive, "?<promptset>");
            Node.delete(promptsetInArchive);

            // append the promptset defined in the request
            Node.duplicateAndAppendToChildren(promptsetInReq, promptsetInReq, defFromArchive);

            // loop thro each content node in defFromArchive
            // and check whether component exists in the request
            // if not remove it from defFromArchive

            // first check whether user wants all the components
            int[] contentNodesInReq = Find.match(defFromRequest, "?<content>");
            // A single content element with no id in the request means every component is wanted;
            // each is checked for platform support and none are removed.
            if (contentNodesInReq.length == 1 && "".equals(Node.getAttribute(contentNodesInReq[0], "id", ""))) {
                int[] archiveContents = Find.match(defFromArchive, "?<content>");
                for (int i = 0; i < archiveContents.length; i++) {
                    checkPlatformCompatibility(archiveContents[i]);
                }
                return checkForRole(defFromArchive);
            }

            String curName = null;
            int backupNextContent = 0;

            // The next sibling is saved before the current node may be deleted, so the walk goes
            // on after a removal.
            for (int component = Node.getFirstChild(defFromArchive); component > 0; component = backupNextContent) {
                backupNextContent = Node.getNextSibling(component);

                // Check for the node with tagname content
                if (!"content".equalsIgnoreCase(Node.getName(component))) {
                    continue;
                }

                // Get the component name from the definition of the package
                curName = Node.getAttribute(component, "id", "");
                // Components whose id is not in the request are removed from the merged
                // definition, so commit never loads them.
                if (!containsInRequest(curName, defFromRequest)) {
                    // Remove the node as user has not specified this component
                    Node.delete(component);
                    continue;
                }

                // check for platform compatibility
                checkPlatformCompatibility(component);
            }

            // Adds the default role node when no component declares a role.
            return checkForRole(defFromArchive);
        }

        return 0;
    }

    /**
     * Gets the definition from the archive
     *
     * @return Nodeid of the definition
     */
    private int getDefintionFromArchive() {
        // The archive definition is read from the temp folder filled by prelimFileChecks, so that
        // extraction must have happened first.
        File isvFile = new File(new StringBuffer().append(tempFolder.getAbsolutePath()).append(FILE_SEPARATOR).append("isv.xml").toString());

        int documentElement = 0;

        if (isvFile.exists()) {
            try {
                // Loading returns the root node in the shared document; a value above 0 is the
                // definition.
                documentElement = document.load(isvFile.getAbsolutePath());

                if (documentElement > 0) {
                    return documentElement;
                }
                if (isvpLogger.isWarningEnabled()) {
                    isvpLogger.warn("Invalid isv.xml in the .isvp archive");
                }
                // A zero root is reported as invalid XML and the temp folder is removed.
                int detail = response.createSOAPFault("Server.Exception", "Invalid isv.xml in the .isvp archive");
                Node.getDocument(detail).createTextElement("wcperrorcode",
                                                           "WCP-5-0051",
                                                           detail);
                Node.getDocument(detail).createTextElement("wcperrordescription",
                                                           "Specified content is not a valid XML",
                                                           detail);

                if (tempFolder.exists()) {
                    deleteFolder(tempFolder);
                }

                return 0;
            } catch (XMLException loadEx) {
                if (isvpLogger.isErrorEnabled()) {
                    isvpLogger.error("Could not load the definition from isv.xml \n", loadEx);
                }
                int detail = response.createSOAPFault("Server.Exception ", new StringBuffer().append("Could not load the definition from isv.xml \n").append(loadEx.toString()).toString());
                Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-5-0068", detail);
                Node.getDocument(detail).createTextElement("wcperrordescription",
                                                           "Invalid ISV Package definition",
                                                           detail);

                if (tempFolder.exists()) {
                    deleteFolder(tempFolder);
                }

                return 0;

            }
        } else {
            // isv.xml missing from the extracted archive is reported as an unreadable package.
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("isv.xml does not exist");
            }
            int detail = response.createSOAPFault("Server.Exception ", "Could not read the ISV ");
            Node.getDocument(detail).createTextElement("wcperrorcode",
                                                       "WCP-5-0055",
                                                       detail);
            Node.getDocument(detail).createTextElement("wcperrordescription",
                                                       "Unable to read the isvp file",
                                                       detail);

            if (tempFolder.exists()) {
                deleteFolder(tempFolder);
            }

            return 0;

        }
    }

    /**
     * checks whether the content is compatible for loading in the operating systems
     * specified in platform attribute
     *
     * @throws Exception if incompatible
     */
    private void checkPlatformCompatibility(int contentNode) throws Exception {
        // The os.name system property is the value each compatible attribute is tested against.
        String osName = System.getProperty("os.name");

        int contentItem = Node.getFirstChild(contentNode);
        while (contentItem > 0) {
            // A blank or "both" compatible value accepts any system. Otherwise the value must
            // occur in os.name, case-sensitively: "Linux" passes on a Linux system, "Windows"
            // there throws and stops the load.
            String platform = Node.getAttribute(contentItem, "compatible", "");
            if (!platform.equals("") && !platform.equalsIgnoreCase("both")) {
                if (osName.indexOf(platform) == -1) {
                    throw new Exception(new StringBuffer().append("This ISVPackage consists of some content which is incompatible with ").append(osName).toString());
                }
            }

            contentItem = Node.getNextSibling(contentItem);
        }
    }

    /**
     * checks whether the isv.xml definition has specified the roles
     * This first searches the roles in all the content nodes of the definition
     * and if it does not find any then it appends a default roles node
     * to the first content node.
     */
    private int checkForRole(int defFromArchive) {
        boolean exists = false;

        // Searches every component for a busorganizationalrole element at any depth; finding one
        // anywhere is enough.
        int[] component = Find.match(defFromArchive, "?<content>");
        for (int i = 0; i < component.length; i++) {
            int[] role = Find.match(component[i], "?<busorganizationalrole>");

            if (role.length > 0) {
                exists = true;
                break;
            }
        }

        // When no role is declared, the default roles node is appended to the first component, so
        // the roles loader runs as part of it.
        if (!exists && component.length > 0) {
            Node.appendToChildren(buildRolesNode(defFromArchive), component[0]);
        }

        return defFromArchive;
    }

    /**
     * builds the standard roles node to be used whenever user has not specified explicitly
     */
    private int buildRolesNode(int defFromArchive) {
        // The node is created in the document that owns the definition so it can be appended into
        // it.
        Document document = Node.getDocument(defFromArchive);
        int rolesNode = document.createElement("busorganizationalroles");
        // The loader attribute makes commit load this node through the role loader like any
        // declared content.
        Node.setAttribute(rolesNode, "loader", "com.valmeren.contentmanagement.ISVRoleManager");
        Node.setAttribute(rolesNode, "description", "Roles");

        int roleNode = document.createElement("busorganizationalrole", rolesNode);
        int entryNode = document.createElement("entry", roleNode);
        int objectClass = document.createElement("objectclass", entryNode);

        document.createTextElement("string", "top", objectClass);
        document.createTextElement("string", "busorganizationalrole", objectClass);
        document.createTextElement("string", "busorganizationalobject", objectClass);

        int cnNode = document.createElement("cn", entryNode);
        // Role cn and description are "everyoneIn" plus the package cn, for example
        // "everyoneInSales".
        document.createTextElement("string", new StringBuffer().append("everyoneIn").append(isvpackageCN).toString(), cnNode);

        int desc = document.createElement("description", entryNode);
        document.createTextElement("string", new StringBuffer().append("everyoneIn").append(isvpackageCN).toString(), desc);

        document.createElement("role", entryNode);

        return rolesNode;
    }

    /**
     * Checks whether the content with the specified id is present in the
     * request
     */
    private boolean containsInRequest(String componentName, int request) {
        // Collects content elements at any depth in the request.
        int[] components = Find.match(request, "?<content>");

        String curId = "";
        for (int count = 0; count < components.length; count++) {
            curId = Node.getAttribute(components[count], "id", "");
            // Ids match case-insensitively; an empty componentName matches a content element with
            // no id, since the default is "".
            if (componentName.equalsIgnoreCase(curId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Loads the specified class from the classpath entries declared
     * in the systemenvironment node.
     */
    private Class loadCustomClass(int systemEnvNode, String componentName, String className) throws Exception{
        // Without a systemenvironment node there is no class path to search, so the method goes
        // straight to the final throw.
        if (systemEnvNode > 0) {
            boolean classFound = false;
            int promptsNode = 0;

            // A component uses the prompts group whose componentid matches its id, and falls back
            // to the whole promptset when there is no such group.
            if (componentName != "") {
                promptsNode = Find.firstMatch(isvpDefinition, new StringBuffer().append("?<ISVPackage><promptset><prompts componentid=\"").append(componentName).append("\">").toString());
                if (promptsNode <= 0) {
                    promptsNode = Find.firstMatch(isvpDefinition, "?<ISVPackage><promptset>");
                }
            } else {
                promptsNode = Find.firstMatch(isvpDefinition, "?<ISVPackage><promptset>");
            }

            // Only variables named classpath (any case) are used; several such variables are tried
            // in document order.
            int[] varNodes = Find.match(systemEnvNode, "?<variable>");

            for (int count = 0; count < varNodes.length; count++) {
                if (Node.getAttribute(varNodes[count], "name", "").equalsIgnoreCase("classpath")) {
                    String keyValue = Node.getAttribute(varNodes[count], "value", null);

                    // Separators are converted to this platform's form: with '\' as file
                    // separator, '/' becomes '\' and ':' becomes ';', and the reverse on other
                    // systems.
                    if (FILE_SEPARATOR.equals("\\")) {
                        keyValue = keyValue.replace('/', '\\');
                        keyValue = keyValue.replace( ':', ';');
                    } else {
                        keyValue = keyValue.replace('\\', '/');
                        keyValue = keyValue.replace( ';', ':');
                    }

                    // The class path string is split and resolved into one absolute path per
                    // entry, with prompt and directory placeholders replaced.
                    String[] refinedkeyValues = prependOrReplace(keyValue, promptsNode);

                    for (int index=0; index < refinedkeyValues.length; index++) {
                        try {
                            // A new class loader is built for each entry and the first one that
                            // defines the class wins; dynamicClassLoader keeps the loader that
                            // found it.
                            URL[] urls = new URL[1];
                            urls[0] = new File(refinedkeyValues[index]).toURL();
                            dynamicClassLoader = new DynamicClassLoader(urls);
                            Class customLoaderClass = dynamicClassLoader.getClass(className);
                            classFound = true;
                            return customLoaderClass;
                        } catch (ClassNotFoundException cnfEx) {
                            // check for the next classpath
                        }
                    }
                }
            }

            // Reaching this point means no classpath entry held the class, since a successful
            // lookup returns from inside the loop.
            if (!classFound) {
                dynamicClassLoader = null;
                throw new Exception("Class Not Found");
            }
        }
        // Reached only when the component has no systemenvironment node.
        throw new Exception("Class Not Found");
    }

    /**
     * Prepends the value prompt value specified user or replace the
     * value with the default installation directory of roaming
     */
    private String[] prependOrReplace(String queryString, int promptsNode) throws Exception {
        String[] keyValues;
        int keyIndex = 0;
        String modifiedValue = "";
        char environmentDelimiter;

        // The entry delimiter matches the separators set in loadCustomClass: ';' with '\' as file
        // separator, ':' otherwise.
        if (FILE_SEPARATOR.equals("\\")) {
            environmentDelimiter = ';';
        } else {
            environmentDelimiter = ':';
        }

        // With prompts available, entries may name prompt ids or directory placeholders whose
        // values are taken from the promptset or the install and web directories.
        if (promptsNode > 0) {
            StringTokenizer tokens = new StringTokenizer(queryString, new Character(environmentDelimiter).toString());
            String nextToken = null;
            String directory = null;
            // The result array has one slot per token.
            keyValues = new String[tokens.countTokens()];

            while (tokens.hasMoreTokens()) {
                nextToken = tokens.nextToken().trim();

                if (nextToken.equals("")) {
                    continue;
                }

                // A leading separator is dropped and the rest lowercased: "/Prompt1/lib/a.jar"
                // becomes "prompt1/lib/a.jar".
                if (nextToken.charAt(0) == FILE_SEPARATOR.charAt(0)) {
                    nextToken = nextToken.substring(1).toLowerCase();
                }

                // there might be some prompts mentioned in the path
                // so we have to replace that with the actual values as given by user
                if (nextToken.indexOf("prompt") >= 0) {
                    String promptID = "";
                    try {
                        promptID = nextToken.substring(0, nextToken.indexOf(FILE_SEPARATOR));
                    } catch (StringIndexOutOfBoundsException ex) {
                        if (nextToken.length() > 8) {
                            promptID = nextToken.substring(0, nextToken.length() - 1);
                        } else {
                            promptID = nextToken;
                        }
                    }

                    // A prompt without a value stops class loading with an exception, which
                    // reaches commit and triggers rollback.
                    directory = getValueForPrompt(promptsNode, promptID);
                    if ("".equals(directory)) {
                        throw new Exception(new StringBuffer().append("Value not found for ").append(promptID).toString());
                    }
                    // The prompt id is replaced by its value: value "/opt/app" and token
                    // "prompt1/lib/a.jar" give "/opt/app" plus "/lib/a.jar". A value ending in '\'
                    // drops the separator too, and a token with no separator leaves just the
                    // value.
                    try {
                        if (!directory.endsWith("\\")) {
                            nextToken = nextToken.substring(nextToken.indexOf(FILE_SEPARATOR));
                        } else {
                            nextToken = nextToken.substring(nextToken.indexOf(FILE_SEPARATOR) + 1);
                        }
                    } catch (StringIndexOutOfBoundsException ex) {
                        nextToken = "";
                    }

                    if (modifiedValue.endsWith(new Character(environmentDelimiter).toString())) {
                        modifiedValue = new StringBuffer(modifiedValue).append(directory).append(nextToken).toString();
                    } else {
                        modifiedValue = new StringBuffer(modifiedValue).append(environmentDelimiter).append(directory).append(nextToken).toString();
                    }
                } else {
                    // The two placeholders checked here map to the install and web directories;
                    // any other token keeps an empty directory and is used as written.
                    directory = "";
                    if (nextToken.indexOf("cordys_install_dir") >= 0) {
                        directory = EIBProperties.getInstallDir();
                    } else if (nextToken.indexOf("cordys_web_dir") >= 0) {
                        directory = EIBProperties.getWebDir();
                    }

                    // The placeholder itself is cut off: with install dir "/opt/app",
                    // "<placeholder>/lib/x.jar" becomes "/lib/x.jar", or "lib/x.jar" when the
                    // directory already ends with a separator.
                    if (!"".equals(directory) && !directory.endsWith(FILE_SEPARATOR)) {
                            nextToken = nextToken.substring(nextToken.indexOf(FILE_SEPARATOR));
                        } else if (!"".equals(directory) && directory.endsWith(FILE_SEPARATOR)) {
                            nextToken = nextToken.substring(nextToken.indexOf(FILE_SEPARATOR)+1);
                        }

                    if (directory != null && !"".equals(directory)) {
                        if (modifiedValue.endsWith(new Character(environmentDelimiter).toString())) {
                            modifiedValue = new StringBuffer(modifiedValue).append(directory).append(nextToken).toString();
                        } else {
                            modifiedValue = new StringBuffer(modifiedValue).append(environmentDelimiter).append(directory).append(nextToken).toString();
                        }
                    }
                }
                // Each entry is directory plus remaining path; for plain tokens directory is ""
                // and the token stays relative.
                keyValues[keyIndex++] = new StringBuffer().append(directory).append(nextToken).toString();
            }
        } else {
            // replace all the cordys_ with install dir
            // and append at every ;
            String installDir = EIBProperties.getInstallDir();

            if (!installDir.endsWith(FILE_SEPARATOR)) {
                installDir = new StringBuffer(installDir).append(FILE_SEPARATOR).toString();
            }

            StringTokenizer tokens = new StringTokenizer(queryString, new Character(environmentDelimiter).toString());
            keyValues = new String[tokens.countTokens()];
            String nextToken = null;

            while (tokens.hasMoreTokens()) {
                nextToken = tokens.nextToken();

                if ("".equals(nextToken.trim())){
                    continue;
                }

                // A leading separator is removed so the entry joins cleanly onto installDir.
                if (nextToken.charAt(0) == FILE_SEPARATOR.charAt(0)) {
                    nextToken = nextToken.substring(1);
                }

                // A token that starts with the placeholder prefix loses everything up to its first
                // separator: with install dir "/opt/app/", "<placeholder>/lib/a.jar" gives
                // "/opt/app/lib/a.jar", and plain "lib/b.jar" gives "/opt/app/lib/b.jar".
                if (nextToken.indexOf("cordys_") == 0) {
                    nextToken = nextToken.substring(nextToken.indexOf(FILE_SEPARATOR) + 1);
                }

                modifiedValue = new StringBuffer(modifiedValue).append(installDir).append(nextToken.trim()).append(environmentDelimiter).toString();
                keyValues[keyIndex++] = new StringBuffer().append(installDir).append(nextToken.trim()).toString();
            }
        }

        return keyValues;
    }

    /**
     * gets the value corresponding to the specified promptID
     */
    private String getValueForPrompt(int promptsNode, String promptID) {
        // A null or blank id has no value, and prependOrReplace turns that "" into an exception.
        if (promptID == null || promptID.trim() == "") {
            return "";
        }

        // When given the whole promptset, the search moves to its first child, so only the first
        // prompts group is searched.
        if (Node.getName(promptsNode).equalsIgnoreCase("promptset")) {
            promptsNode = Node.getFirstChild(promptsNode);
        }

        String name = null;
        // Prompts are matched by id ignoring case and the value attribute is returned, or "" when
        // no prompt matches.
        for (int child = Node.getFirstChild(promptsNode); child > 0; child = Node.getNextSibling(child)) {
            name = Node.getAttribute(child, "id", "");
            if (promptID.equalsIgnoreCase(name)) {
                return Node.getAttribute(child, "value", "");
            }
        }

        return "";
    }

    /**
     * prepares the SOAP envelope that has to be used to publish the events
     */
    private void preparePublishRequest() {
        try {
            // The connector is opened on demand before the method is created.
            if (!connector.isOpen()) {
                connector.open();
            }

            // One Publish method with subject and msg-id "ISVStatus" is built once and reused;
            // publishSOAPMessage swaps its event text for each message.
            publishMethod = connector.createSOAPMethod("http://schemas.cordys.com/1.0/eventservice", "Publish");
            Node.setDataElement(publishMethod, "subject", "ISVStatus");
            int header = Find.first(Node.getRoot(publishMethod), "header");
            Node.setDataElement(header, "msg-id", "ISVStatus");
        } catch (DirectoryException dirExec) {
            if (isvpLogger.isWarningEnabled()) {
                isvpLogger.warn("Exception While preparing Publish Message ", dirExec);
            }
        }
    }

    /**
     * retrives the current machine name and prefixes it with cn=
     *
     * @return host name
     */
    private String getHostName() throws UnknownHostException, StringIndexOutOfBoundsException {
        InetAddress localhost = java.net.InetAddress.getLocalHost();
        // Only the first label of the host name is kept: "build01.example.org" gives "cn=build01".
        // A name with no dot, or one starting with a dot, is used whole.
        int firstDot = localhost.getHostName().indexOf('.');
        if (firstDot > 0) {
            return new StringBuffer().append("cn=").append(localhost.getHostName().substring(0, firstDot)).toString();
        }

        return new StringBuffer().append("cn=").append(localhost.getHostName()).toString();
    }

    /**
     * Checks whether the ISVPackage has already been loaded in the current machine
     * It does this by first checking the LDAP and then checking the ISV Package Registry,
     * and sets existsInLDAP and existsAsMember accordingly
     */
    private void alreadyExists() {
        try {
            // The cached entry for the DN is removed first so the read reflects the directory's
            // current state.
            LDAPDirectory ldapDir = new LDAPDirectory();
            // clear cache in case it exists
            ldapDir.getCache().remove(isvPackageDN);
            // A null entry means the package is new to LDAP, so this host cannot be a member
            // either and the registry is not queried.
            LDAPEntry entry = ldapDir.read(isvPackageDN);
            if (entry == null) {
                // not found in the LDAP so it is not a member
                existsAsMember = false;
                existsInLDAP = false;
                return;
            }

            existsInLDAP = true;
        } catch (com.valmeren.directory.soap.DirectoryException ex) {
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error(new StringBuffer().append("Exception when trying to read ").append(isvPackageDN).toString(), ex);
            }

            existsAsMember = false;
            existsInLDAP = false;
            return;
        }

        try {
            // try to access the xml store
            int getObjectRequest = connector.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "GetXMLObject");
            document.createTextElement("key", new StringBuffer().append("/Cordys/WCP/ISV Package Registry/").append(isvpackageName.substring(0, isvpackageName.lastIndexOf(".isvp"))).append("/").append(hostName.substring(hostName.indexOf('=') + 1)).toString(), getObjectRequest);

            int getObjectResponse = connector.sendAndWait(Node.getRoot(getObjectRequest), 0);
            // A fault means no entry; otherwise a GetXMLObjectResponse with children means this
            // host already has a registry entry.
            if (getObjectResponse > 0 && Find.firstMatch(getObjectResponse, "?<SOAP:Fault>") > 0) {
                existsAsMember = false;
            } else {
                int resp = Find.firstMatch(getObjectResponse, "?<GetXMLObjectResponse>");
                if (Node.getNumChildren(resp) > 0) {
                    existsAsMember = true;
                } else {
                    existsAsMember = false;
                }
            }
            Node.delete(getObjectRequest);
            Node.delete(getObjectResponse);
        } catch (Exception getObjectException) {
            if (isvpLogger.isErrorEnabled()){
                isvpLogger.error("Exception when trying to read ISV package Registry", getObjectException);
            }
            existsAsMember = false;
        }
    }

    /**
     * updates the ldap entry for ISV Package in the current machine
     */
    private boolean updateLDAPEntry() {
        // For a package already in LDAP only this host's registry entry is written; any exception
        // becomes false.
        try {
            if (createISVPRegistryEntry()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Creates isvp definition in the LDAP
     */
    private boolean createLDAPEntry() {
        int updateResponse = 0;

        try {

            // Progress event before the LDAP update; it is sent only when the publish method
            // exists.
            publishSOAPMessage(new StringBuffer().append("Creating entry for ").append(isvpackageCN).toString());

            if (!connector.isOpen()) {
                connector.open();
            }

            // Builds an LDAP Update request with tuple/new/entry whose dn is the package DN.
            int ldapRequest = connector.createSOAPMethod("http://schemas.cordys.com/1.0/ldap", "Update");
            int entry = document.createElement("entry", document.createElement("new", document.createElement("tuple", ldapRequest)));
            Node.setAttribute(entry, "dn", isvPackageDN);
            // A single string template is duplicated for every value; objectclass gets "top" and
            // "groupOfNames".
            int objectClass = document.createElement("objectclass");
            int stringNode = document.createElement("string");
            int valueNode = Node.duplicate(stringNode);
            document.createText("top", valueNode);
            Node.appendToChildren(valueNode, objectClass);
            valueNode = Node.duplicate(stringNode);
            document.createText("groupOfNames", valueNode);
            Node.appendToChildren(valueNode, objectClass);
            Node.appendToChildren(objectClass, entry);

            // member holds "cn=" plus the file name (for example "cn=Sales.isvp"), cn holds the
            // package cn, and owner holds "cn=" plus that cn.
            int member = document.createElement("member", entry);
            valueNode = Node.duplicate(stringNode);
            String memberValue = new StringBuffer("cn=").append(isvpackageName).toString();
            document.createText(memberValue, valueNode);
            Node.appendToChildren(valueNode, member);

            valueNode = Node.duplicate(stringNode);
            document.createText(isvpackageCN, valueNode);
            Node.appendToChildren(valueNode, document.createElement("cn", entry));

            valueNode = Node.duplicate(stringNode);
            document.createText(new StringBuffer().append("cn=").append(isvpackageCN).toString(), valueNode);
            Node.appendToChildren(valueNode, document.createElement("owner", entry));

            // update userdetails
            updateUserDetails(Node.getRoot(ldapRequest));

            // A SOAP fault means the LDAP entry was not created and no registry entry is
            // attempted.
            updateResponse = connector.sendAndWait(Node.getRoot(ldapRequest), 0);
            if (updateResponse > 0 && Find.firstMatch(updateResponse, "?<SOAP:Fault>") > 0) {
                return false;
            }

            // create entry in ISV Package Registry
            if (createISVPRegistryEntry()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception exc) {
            // Any exception is printed to standard error and reported as false, which makes commit
            // stop with a fault.
            exc.printStackTrace();
            return false;
        }
    }

    /**
     * Creates isvp registry entry in xml store
     */
    private boolean createISVPRegistryEntry() {
        try {
            // Builds an UpdateXMLObject request for this host's registry key, marked with version
            // "isv" and sent unconditionally.
            int updateRequest = connector.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "UpdateXMLObject");
            int tuple = document.createElement("tuple", updateRequest);
            Node.setAttribute(tuple, "key", new StringBuffer().append("Cordys/WCP/ISV Package Registry/").append(isvpackageName.substring(0, isvpackageName.lastIndexOf(".isvp"))).append("/").append(hostName.substring(hostName.indexOf('=') + 1)).toString());
            Node.setAttribute(tuple, "version", "isv");
            Node.setAttribute(tuple, "unconditional", "true");

            // The new element carries the loadingdetails tree that describes what was loaded.
            int newNode = document.createElement("new", tuple);

            //prepare the loading details
            int detailsNode = prepareLoadingDetails();

            // append the loadingdetails node to the returned object of prepareLoadingDetails
            // so that it creates in ISVP Registry
            Node.appendToChildren(detailsNode, newNode);

            // update userdetails
            updateUserDetails(Node.getRoot(updateRequest));

            // send the SOAP Request
            int updateResponse = connector.sendAndWait(Node.getRoot(updateRequest), 0);
            // The response must contain a tuple and no fault to count as success.
            if (!isValidResponse(updateResponse)) {
                return false;
            }

            Node.delete(updateRequest);
            Node.delete(updateResponse);

            return true;
        } catch (Exception isvpERegexc) {
            return false;
        }
    }

    /**
     * Prepares an xml structure of loading details with all the information
     * given or not given during the setup
     */
    private int prepareLoadingDetails() {
        // The details node starts detached and is appended to the request by the caller.
        int detailsNode = document.createElement("loadingdetails");
        int contentNode = document.createElement("content", detailsNode);
        int compNode;

        int[] components = Find.match(isvpDefinition, "?<ISVPackage><content>");

        // The component list is written only when the definition has more than one component.
        if (components.length > 1) {
            for (int i = 0; i < components.length; i++) {
                String idValue = Node.getAttribute(components[i], "id", "");
                compNode = document.createElement("component", contentNode);
                Node.setAttribute(compNode, "name", idValue);
            }
        }

        // A copy of the merged definition's promptset records the prompt values used for this
        // load.
        int promptsetFromDef = Find.firstMatch(isvpDefinition, "?<ISVPackage><promptset>");

        Node.duplicateAndAppendToChildren(promptsetFromDef, 0, detailsNode);

        // Load time is stored as "dd/MM/yyyy HH:mm:ss" in the default time zone.
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String timeStr = df.format(new Date());

        document.createTextElement("timeofloading", timeStr, detailsNode);
        // The value of the first part of userDN is stored: "cn=jdoe,o=example" gives "jdoe".
        // userDN must contain a comma, or substring throws and createISVPRegistryEntry returns
        // false.
        String user = userDN.substring(0, userDN.indexOf(','));

        document.createTextElement("loadedby", user.substring(user.indexOf('=') + 1), detailsNode);

        return detailsNode;
    }

    /**
     * updates the user in the SOAP Envelope
     */
    private void updateUserDetails(int soapEnvelope) {
        // Replaces the header's sender user with the request's userDN; envelopes without that
        // element are left unchanged.
        int user = Find.firstMatch(soapEnvelope, "?<header><sender><user>");
        if (user > 0 && userDN != null) {
            int sender = Node.getParent(user);
            Node.delete(user);
            Node.getDocument(sender).createTextElement("user", userDN, sender);
        }
    }

    /**
     * publishes the specified description
     */
    private void publishSOAPMessage(String description) {
        // Does nothing when preparePublishRequest could not build the Publish method.
        if (publishMethod > 0) {
            try {
                if (!connector.isOpen()) {
                    connector.open();
                }

                // The previous event text is removed so each message carries only the current
                // description.
                int oldEvent = Find.first(publishMethod, "?<event>");
                if (oldEvent > 0) {
                    Node.delete(oldEvent);
                }

                Node.setDataElement(publishMethod, "event", description);
                // Sent without waiting for a reply; failures are only logged as warnings.
                connector.send(Node.getRoot(publishMethod));
            } catch (ExceptionGroup eg) {
                if (isvpLogger.isWarningEnabled()) {
                    isvpLogger.warn("Exception while publishing event ", eg);
                }
            }
        }
    }

    /**
     * Check whether the current machine is a member of ISV Package
     */
    private boolean isMemberOfLDAP() {
        try {
            // try to access the xml store
            int getObjectRequest = connector.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "GetXMLObject");
            // Same registry key as alreadyExists, built from the package name and short host name.
            document.createTextElement("key", new StringBuffer().append("/Cordys/WCP/ISV Package Registry/").append(isvpackageName.substring(0, isvpackageName.lastIndexOf(".isvp"))).append("/").append(hostName.substring(hostName.indexOf('=') + 1)).toString(), getObjectRequest);

            int getObjectResponse = connector.sendAndWait(Node.getRoot(getObjectRequest), 0);

            // A fault or a response without a tuple means this host is not registered, so rollback
            // leaves LDAP and the registry alone.
            if (!isValidResponse(getObjectResponse)) {
                Node.delete(getObjectRequest);
                Node.delete(getObjectResponse);
                return false;
            }

            int resp = Find.firstMatch(getObjectResponse, "?<GetXMLObjectResponse>");
            // An empty GetXMLObjectResponse means no entry exists for this host.
            if (Node.getNumChildren(resp) < 1) {
                // not a member of ISV Package Registry
                return false;
            }
            // if accessed successfully that means it is a member
            // now check if this is the last member of this ISV Package
            int getCollectionReq = connector.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "GetCollection");
            document.createTextElement("folder", new StringBuffer().append("/Cordys/WCP/ISV Package Registry/").append(isvpackageName.substring(0, isvpackageName.lastIndexOf(".isvp"))).toString(), getCollectionReq);

            int getCollectionResp = connector.sendAndWait(Node.getRoot(getCollectionReq), 0);
            if (!isValidResponse(getCollectionResp)) {
                Node.delete(getCollectionReq);
                Node.delete(getCollectionResp);
                return false;
            }

            // More than one tuple means other hosts remain: entries for build01 and build02 give
            // isLastMember false; only this host's entry gives true.
            int[] tuples = Find.match(getCollectionResp, "?<tuple>");
            if (tuples.length > 1) {
                isLastMember = false;
            } else {
                isLastMember = true;
            }

            Node.delete(getObjectRequest);
            Node.delete(getObjectResponse);
            Node.delete(getCollectionReq);
            Node.delete(getCollectionResp);
            return true;
        } catch (Exception e) {
            // may be it is not a member
            return false;
        }
    }


    /**
     * creates acl for everyone role
     */
    private boolean createACLForEveryoneRole() {
        // add entry for cn=<isvp.cn>,cn=everyone,cn=Cordys WCP 1.2,<ldap root>
        int updateResponse = 0;

        try {
            // Progress event before the ACL update; sent only when the publish method exists.
            publishSOAPMessage(new StringBuffer().append("Creating ACL entry for ").append(isvpackageCN).toString());
            if (!connector.isOpen()) {
                connector.open();
            }

            String ldapRoot = EIBProperties.getProperty("ldap.root");
            // The Update is created with the "o=system" organisation DN under the LDAP root passed
            // as its first argument.
            int ldapRequest = connector.createSOAPMethod(new StringBuffer().append("o=system,").append(ldapRoot).toString(), "http://schemas.cordys.com/1.0/ldap", "Update");
            int entry = document.createElement("entry", document.createElement("new", document.createElement("tuple", ldapRequest)));
            // The ACL entry sits under the everyone role: "cn=<package cn>,cn=everyone,..."
            // followed by the LDAP root.
            String dn = new StringBuffer("cn=").append(isvpackageCN).append(",cn=everyone,cn=Cordys WCP 1.2,").append(ldapRoot).toString();
            Node.setAttribute(entry, "dn", dn);
            // objectclass gets "top" and "busaccesscontrolset"; the string template is duplicated
            // for each value.
            int objectClass = document.createElement("objectclass");
            int stringNode = document.createElement("string");
            int valueNode = Node.duplicate(stringNode);
            document.createText("top", valueNode);
            Node.appendToChildren(valueNode, objectClass);
            valueNode = Node.duplicate(stringNode);
            document.createText("busaccesscontrolset", valueNode);
            Node.appendToChildren(valueNode, objectClass);

            Node.appendToChildren(objectClass, entry);

            valueNode = Node.duplicate(stringNode);
            document.createText(isvpackageCN, valueNode);
            Node.appendToChildren(valueNode, document.createElement("cn", entry));

            int acotree =  document.createElement("acobjecttree", entry);
            valueNode = Node.duplicate(stringNode);
            String acot = getACObjectTree();

            // An empty object tree means getACObjectTree failed, so no entry is sent.
            if ("".equals(acot)) {
                return false;
            }

            document.createText(acot, valueNode);
            Node.appendToChildren(valueNode, acotree);

            // The acl value names the everyone role DN that the rights apply to.
            int acl = document.createElement("acl", entry);
            valueNode = Node.duplicate(stringNode);
            String aclValue = new StringBuffer().append("cn=everyone,cn=Cordys WCP 1.2,").append(ldapRoot).toString();
            document.createText(aclValue, valueNode);
            Node.appendToChildren(valueNode, acl);
            updateUserDetails(Node.getRoot(ldapRequest));
            updateResponse = connector.sendAndWait(Node.getRoot(ldapRequest), 0);
            // A SOAP fault in the reply is reported as false, which makes commit roll back.
            if (updateResponse > 0 && Find.firstMatch(updateResponse, "?<SOAP:Fault>") > 0) {
                return false;
            }
            return true;
        } catch (Exception exc) {
            return false;
        }
    }

    /**
     * Returns the acobjecttree for the current ISV package
     */
    private String getACObjectTree() {
        try {
            // Builds object/dn/$root$/cn=<lowercased package cn>, so for "Sales" the innermost id
            // is "cn=sales".
            int object = document.createElement("object");

            int objectDn = document.createElement("object", object);
            Node.setAttribute(objectDn, "id", "dn");

            int objectRoot = document.createElement("object", objectDn);
            Node.setAttribute(objectRoot, "id", "$root$");


            int objectCn = document.createElement("object", objectRoot);
            Node.setAttribute(objectCn, "id", new StringBuffer().append("cn=").append(isvpackageCN.toLowerCase()).toString());

            // Read is open while update, insert and delete are blocked, giving everyone read-only
            // access to the package entry.
            int methodRead = document.createElement("method", objectCn);
            Node.setAttribute(methodRead, "id", "read");
            Node.setAttribute(methodRead, "acl", "open");

            int methodUpdate = document.createElement("method", objectCn);
            Node.setAttribute(methodUpdate, "id", "update");
            Node.setAttribute(methodUpdate, "acl", "blocked");

            int methodInsert = document.createElement("method", objectCn);
            Node.setAttribute(methodInsert, "id", "insert");
            Node.setAttribute(methodInsert, "acl", "blocked");

            int methodDelete = document.createElement("method", objectCn);
            Node.setAttribute(methodDelete, "id", "delete");
            Node.setAttribute(methodDelete, "acl", "blocked");
            // Serialised without formatting for use as the acobjecttree value; any exception gives
            // "".
            return Node.writeToString(object, false);
        } catch (Exception exc) {
            return "";
        }
    }

    /**
     * This method is called when exception occurs or user deletes the package
     * from this machine AND this machine is not the last member of the ISV Package
     */
    private boolean deleteCurrentMachine() {
        try {
            // The connector is opened on demand before the registry entry is removed.
            if (!connector.isOpen()) {
                connector.open();
            }

            // Only this host's registry entry is removed; the shared LDAP definition stays for the
            // other hosts.
            if (deleteISVPRegistryEntry()) {
                return true;
            }

            return false;
        } catch (Exception exe) {
            return false;
        }
    }

    /**
     * Deletes isvp entry in xmlstore for the current machine
     */
    private boolean deleteISVPRegistryEntry() {
        try {
            // try to access the xml store
            // check whether it exists or not
            int getObjectRequest = connector.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "GetXMLObject");
            // Reads this host's registry entry first so its tuple can be sent back in the update.
            document.createTextElement("key", new StringBuffer().append("/Cordys/WCP/ISV Package Registry/").append(isvpackageName.substring(0, isvpackageName.lastIndexOf(".isvp"))).append("/").append(hostName.substring(hostName.indexOf('=') + 1)).toString(), getObjectRequest);

            int getObjectResponse = connector.sendAndWait(Node.getRoot(getObjectRequest), 0);

            // Without a valid tuple there is nothing to remove, and the method reports false.
            if (!isValidResponse(getObjectResponse)) {
                Node.delete(getObjectRequest);
                Node.delete(getObjectResponse);
                return false;
            }

            int tupleNode = Find.firstMatch(getObjectResponse, "?<tuple>");
            // Every child of the tuple, from first to last, is deleted, so the tuple goes back
            // with no content.
            Node.delete(Node.getFirstChild(tupleNode), Node.getLastChild(tupleNode));

            int updateRequest = connector.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "UpdateXMLObject");
            // level is dropped and version set to "isv", matching the attributes
            // createISVPRegistryEntry writes.
            Node.removeAttribute(tupleNode, "level");
            Node.setAttribute(tupleNode, "version", "isv");

            // The tuple node is moved into the update request.
            Node.appendToChildren(tupleNode, updateRequest);

            // update user details
            updateUserDetails(Node.getRoot(updateRequest));

            int updateResponse = connector.sendAndWait(Node.getRoot(updateRequest), 0);

            Node.delete(getObjectRequest);
            Node.delete(getObjectResponse);
            Node.delete(updateRequest);

            // The request nodes are freed before the fault check, and a faulted reply gives false.
            if (updateResponse > 0 && Find.firstMatch(updateResponse, "?<SOAP:Fault>") > 0) {
                Node.delete(updateResponse);
                return false;
            }

            Node.delete(updateResponse);
            return true;

        } catch (Exception exc) {
            return false;
        }
    }

    /**
     * Deletes the ISVPackage definition from LDAP
     *
     * \warning All the child nodes under the isvpDN such as methodsets, roles will be deleted recursively
     *          without even prompting the users whether the roles are assigned to the users.
     */
    private boolean deleteISVPFromLDAP(String isvpDN) {
        try {
            // The connector is opened on demand before any LDAP request.
            if (!connector.isOpen()) {
                connector.open();
            }

            // get the definition
            int getReq = connector.createSOAPMethod(new StringBuffer().append("o=system,").append(EIBProperties.getProperty("ldap.root")).toString(), "http://schemas.cordys.com/1.0/ldap", "GetLDAPObject");
            int dn = document.createElement("dn", getReq);
            document.createText(isvpDN, dn);
            int ldapResponse = connector.sendAndWait(Node.getRoot(getReq), 0);

            // A negative reply is treated as a failed read.
            if (ldapResponse < 0) {
                return false;
            }

            // The current entry arrives inside an old element; without it there is nothing to
            // delete.
            int oldNode = Find.first(ldapResponse, "old");

            if (oldNode <= 0) {
                // entry is not found
                return false;
            }

            // DeleteRecursive receives a copy of the stored entry and removes it with everything
            // below it; its reply is not checked.
            int updateReq = connector.createSOAPMethod(new StringBuffer().append("o=system,").append(EIBProperties.getProperty("ldap.root")).toString(), "http://schemas.cordys.com/1.0/ldap", "DeleteRecursive");
            int tuple = document.createElement("tuple", updateReq);
            Node.duplicateAndAppendToChildren(oldNode, 0, tuple);

            // update user details
            updateUserDetails(Node.getRoot(updateReq));

            // delete the entries in Cordys LDAP
            connector.sendAndWait(Node.getRoot(updateReq), 0);

            // delete the ISV Package Entry in xml store
            if (!deleteISVPRegistryEntry()) {
                return false;
            }

            // check whether it is the last machine or not
            // if the collection folder has only the current machine entry delete the
            // top level registry entry

            // try to access the xml store
            int getCollectionReq = connector.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "GetCollection");
            // Lists the registry root to find the package's own folder entry.
            document.createTextElement("folder", "/Cordys/WCP/ISV Package Registry/", getCollectionReq);

            int getCollectionResp = connector.sendAndWait(Node.getRoot(getCollectionReq), 0);
            if (!isValidResponse(getCollectionResp)) {
                Node.delete(getCollectionReq);
                Node.delete(getCollectionResp);
                return false;
            }

            // Looks for the tuple whose key is the package folder, for example ".../Sales".
            int keyedTuple = Find.firstMatch(getCollectionResp, new StringBuffer().append("?<tuple key=\"/Cordys/WCP/ISV Package Registry/").append(isvpackageName.substring(0, isvpackageName.lastIndexOf(".isvp"))).append("\">").toString());

            if (keyedTuple > 0) {

                // The folder tuple is sent back through UpdateXMLObject with the same attribute
                // changes used for host entries.
                int deleteReq = connector.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "UpdateXMLObject");
                Node.removeAttribute(keyedTuple, "level");
                Node.setAttribute(keyedTuple, "version", "isv");
                Node.appendToChildren(keyedTuple, deleteReq);

                int deleteResp = connector.sendAndWait(Node.getRoot(deleteReq), 0);

                Node.delete(getCollectionReq);
                Node.delete(getCollectionResp);
                Node.delete(deleteReq);

                // A fault on this last update is reported as false; the LDAP entry and host
                // registry entry are already gone by then.
                if (deleteResp > 0 && Find.firstMatch(deleteResp, "?<SOAP:Fault>") > 0) {
                    Node.delete(deleteResp);
                    return false;
                }
                Node.delete(deleteResp);
            }
            else {
                // When there is no folder tuple, only the request nodes are freed and the deletion
                // still counts as success.
                Node.delete(getCollectionReq);
                Node.delete(getCollectionResp);
            }

            return true;
        } catch (Exception exc) {
            return false;
        }
    }

    /**
     * Checks whether the specified node has fault or not
     */
    private boolean isValidResponse(int responseNode) {
        // A fault always makes a response invalid; otherwise it must contain at least one tuple,
        // so a fault-free reply without tuples is also invalid.
        if (responseNode > 0 && Find.firstMatch(responseNode, "?<SOAP:Fault>") > 0) {
            return false;
        } else if (Find.firstMatch(responseNode, "?<tuple>") > 0) {
            return true;
        }
        return false;
    }

    /**
     * deletes the folder delete the files or folders underneath
     */
    private void deleteFolder(File folderName) {
        // Subfolders are emptied depth first before deletion; given a plain file, only the final
        // delete runs.
        if (folderName.isDirectory()) {
            File[] filesToBeDeleted = folderName.listFiles();
            for (int i=0; i < filesToBeDeleted.length; i++) {
                if (filesToBeDeleted[i].isDirectory())
                    deleteFolder(filesToBeDeleted[i]);

                // Each entry is deleted after its own contents, since a folder must be empty
                // before it can be deleted.
                filesToBeDeleted[i].delete();
            }

        }
        // The folder itself goes last, once its contents are gone.
        folderName.delete();
    }

    /**
     * Returns the complete path of the directory where ISV Packages have to be stored
     *
     * @return Fully-qualified path of the directory
     */
    private String getISVPDir() {
        // Packages live in a "packages" folder under ISV_CONTENT_DIR, which is where downloadISVP
        // saves them and prelimFileChecks looks for them.
        return new StringBuffer(ISV_CONTENT_DIR).append(FILE_SEPARATOR).append("packages").toString();
    }

    /**
     * deletes the eula file of the isvp if something goes wrong during load or
     * loading is successful and then package is deleted later
     */
    private void deleteEULA(int descriptionNode) {
        // Without a description node there is no owner, product and version to locate the EULA
        // folder.
        if (descriptionNode <= 0) {
            return;
        }
        String isvOwner = Find.firstData(descriptionNode, "?<owner>", "");
        String isvProduct = Find.firstData(descriptionNode,"?<name>", "");
        String isvVersion = Find.firstData(descriptionNode,"?<version>", "");

        // All three values must be non-blank, so the path never points at a shallower folder.
        if (isvOwner.trim().length() != 0 && isvProduct.trim().length() != 0 && isvVersion.trim().length() != 0) {
            try {
                // EULA folder path is ISV_CONTENT_DIR/<owner>/<product>/<version>, each part
                // trimmed.
                String location = new StringBuffer(ISV_CONTENT_DIR).append(FILE_SEPARATOR).append(isvOwner.trim()).append(FILE_SEPARATOR).append(isvProduct.trim()).append(FILE_SEPARATOR).append(isvVersion.trim()).toString();
                File parentDir = null;
                File locationDir = new File(location);

                // Only entries directly in the version folder are deleted; a non-empty subfolder
                // stays because File.delete removes only empty folders.
                if (locationDir.exists()) {
                    File[] files = locationDir.listFiles();
                    for (int i=0 ; i < files.length; i++) {
                        files[i].delete();
                    }
                }

                // Climbs upwards, deleting each folder that has become empty, and stops at the
                // first one that still has contents.
                while (locationDir.listFiles().length == 0) {
                    parentDir = locationDir.getParentFile();
                    locationDir.delete();
                    locationDir = parentDir;
                }
            } catch (Exception iExc) {
                // Any failure while deleting is logged as a warning and never stops the load or
                // rollback.
                if (isvpLogger.isWarningEnabled()) {
                    isvpLogger.warn("Exception while deleting eula files ", iExc);
                }
            }
        }
    }

    /**
     * Checks whether the current content loader shall be treated as central
     * or not, depending upon the iscentral attribute or the loader class name
     */
    private boolean isCentralContent(String loaderClass, int contentItemNode) {
        // An iscentral attribute of "true" (any case) marks the item as central whatever its
        // loader.
        String attrVal = Node.getAttribute(contentItemNode, "iscentral", "false");
        if (attrVal.equalsIgnoreCase("true")) {
            return true;
        }

        // Otherwise exactly five loader classes are always treated as central; every other loader
        // is not.
        if (loaderClass.equals("com.valmeren.contentmanagement.ISVSOAPManager")) {
            return true;
        }
        else if (loaderClass.equals("com.valmeren.contentmanagement.ISVDatabaseManager")) {
            return true;
        }
        else if (loaderClass.equals("com.valmeren.contentmanagement.ISVMethodSetManager")) {
            return true;
        }
        else if (loaderClass.equals("com.valmeren.contentmanagement.ISVRoleManager")) {
            return true;
        }
        else if (loaderClass.equals("com.valmeren.contentmanagement.ISVWebServerManager")) {
            return true;
        }

        return false;

    }


    /**
     * custom classloader to load classes
     */
    class DynamicClassLoader extends URLClassLoader{
        URL[] urls = new URL[1];

        /**
         * The URLs become this loader's search path, with the default parent loader.
         */
        DynamicClassLoader(URL[] urls) {
            super(urls);
        }

        /**
         * Calls findClass directly, which searches only this loader's URLs and skips parent
         * delegation, so the class must be in that path entry; it throws ClassNotFoundException
         * otherwise.
         */
        public Class getClass(String className) throws ClassNotFoundException {
            return findClass(className);
        }

    }
}
