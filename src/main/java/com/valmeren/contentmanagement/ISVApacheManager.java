/*
 * Publishes virtual roots from a package definition as Apache HTTP Server configuration. connect()
 * locates a fixed config file under the install directory's WCP/Apache folder.
 * prepareVirtualRoot() then walks each virtualroot node, resolves its physical path, records the
 * root in a log node and builds one marked Alias/Directory block per root. Each block is fenced by
 * "#Begin by ISVP" and "#End by ISVP" lines carrying the package zip name and alias, and
 * deleteVirtualRoot() uses these markers to find and cut an earlier block out of the file in
 * place. connect() must run before the other calls, because the config path field starts empty and
 * is set only there.
 */
package com.valmeren.contentmanagement;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

public class ISVApacheManager implements IWebServerManager {
	/**
	 * Placeholder tokens: a physicalpath whose first segment exactly equals one of these is
	 * rebased onto the install or web directory instead of onto a prompt value.
	 */
	private final String CORDYS_INSTALL_DIR = "cordys_install_dir";  
	private final String CORDYS_WEB_DIR = "cordys_web_dir";
    /**
     * Set by connect(); every later read and write of the config goes to this path.
     */
    private String apache_config_file = "";
    /**
     * Document that owns the virtual content node; log elements are created in it and attached
     * under the log node.
     */
    private Document document = null;

    static CordysLogger isvpLogger  = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.ISVP");

    /* (non-Javadoc)
     * @see com.valmeren.contentmanagement.IWebServerManager#connect()
     */
    public void connect() throws Exception {
        apache_config_file = EIBProperties.getInstallDir() + File.separator + "WCP" + File.separator
                + "Apache" + File.separator + "cordys_apache.conf";

        File configFile = new File(apache_config_file);
        // A missing config aborts connect(), so nothing is later appended to a file that was not
        // already there.
        if (!configFile.exists())
            throw new Exception(apache_config_file + "not found");

    }

    /* (non-Javadoc)
     * @see com.valmeren.contentmanagement.IWebServerManager#disConnect()
     */
    public void disConnect() {
    }

    /* (non-Javadoc)
     * @see com.valmeren.contentmanagement.IWebServerManager#prepareVirtualRoot(com.valmeren.contentmanagement.ISVPackage, int, int)
     */
    public void prepareVirtualRoot(ISVPackage isvPackage, int virtualContentNode, int logContentNode) throws Exception {
        this.document = Node.getDocument(virtualContentNode);
        int[] virtualRoots = null;
        String virtualRootName = "";
        // Every root is logged with site number 1.
        String virtualRootSite = "1";
        String physicalPath = "";
        // The OS name decides which authentication directives a root with basic auth gets.
        String osName = System.getProperty("os.name").toLowerCase();
        String isvpName =  isvPackage.getisvpZipFile().getName();
        // Blocks for all roots accumulate here and are written in one append after the loop, so a
        // failure on any root appends none of them.
        StringBuffer config_writer = new StringBuffer();
        try {
            virtualRoots = Find.match(virtualContentNode, "?<virtualroot>");
            for (int i = 0; i < virtualRoots.length; i++) {
                virtualRootName = Node.getAttribute(virtualRoots[i], "alias", "").trim();
                // An empty or blank alias aborts the whole call before anything is appended.
                if (virtualRootName.equals(""))
                    throw new Exception("Virtual Root Name Should be Specified");
                int log_virtualrootNode = document.createElement("vitualroot", logContentNode);
                Node.setAttribute(log_virtualrootNode, "alias", virtualRootName);
                Node.setAttribute(log_virtualrootNode, "sitenumber", virtualRootSite);
                physicalPath = Node.getAttribute(virtualRoots[i], "physicalpath", "").trim();
                // The raw path is normalised and rebased; e.g. on Linux "cordys_web_dir\app"
                // becomes the web directory plus "/app".
                physicalPath = preparePhysicalPath(physicalPath,isvPackage,virtualRoots[i]);
                Node.setAttribute(log_virtualrootNode, "physicalpath", physicalPath);
                Node.setAttribute(log_virtualrootNode, "webserver", "apache");
                // The marker text must match beginLine in deleteVirtualRoot, which compares
                // trimmed lines, so a later reinstall can remove this block; for package x.zip and
                // alias docs it reads "#Begin by ISVP - x.zip - docs".
                config_writer.append("\n" + "#Begin by ISVP - " + isvpName + " - " + virtualRootName);
                config_writer.append("\n" + "\t" + "Alias " + "/" + virtualRootName + " " + "\"" + physicalPath
                        + "\"");
                config_writer.append("\n" + "\t" + "<Directory " + " " + "\"" + physicalPath + "\"" + ">");
                // Get the Authtype Parameter
                String authTypeStr = "";
                int authTypeFlag = 0;
                // A missing authtype leaves the string empty, which maps to flag 0 and emits no
                // auth directives; matching of the type is case-insensitive.
                int authTypeNode = Find.firstMatch(virtualRoots[i], "?<authtype>");
                if (authTypeNode != 0) {
                    authTypeStr = Node.getData(authTypeNode);
                }
                if (authTypeStr.equalsIgnoreCase("anonymous"))
                    authTypeFlag = 1;
                if (authTypeStr.equalsIgnoreCase("basic"))
                    authTypeFlag = 2;
                // Flag 1 allows anonymous access; flag 2 requires a valid user, checked against
                // /etc/shadow with Basic auth on Linux and through SSPI on any other OS.
                switch (authTypeFlag) {
                case 1:
                    config_writer.append("\n" + "\t" + " AllowOverride None");
                    config_writer.append("\n" + "\t" + "  Anonymous anonymous");
                    break;
                case 2:
                    if (osName.indexOf("linux") >= 0) {
                        config_writer.append("\n" + "\t" + " AllowOverride None");
                        config_writer.append("\n" + "\t" + " AuthType Basic");
                        config_writer.append("\n" + "\t" + " AuthName Cordys");
                        config_writer.append("\n" + "\t" + " AuthUserFile \"/etc/shadow\"");
                        config_writer.append("\n" + "\t" + " Require valid-user");
                    }
                    else {
                        config_writer.append("\n" + "\t" + " AllowOverride None");
                        config_writer.append("\n" + "\t" + " AuthType SSPI");
                        config_writer.append("\n" + "\t" + " AuthName Cordys");
                        config_writer.append("\n" + "\t" + " SSPIAuth On");
                        config_writer.append("\n" + "\t" + " SSPIAuthoritative On");
                        config_writer.append("\n" + "\t" + " Require valid-user");
                    }
                default:

                }
                config_writer.append("\n" + "\t" + "</Directory>");

                config_writer.append("\n" + "#End by ISVP - " + isvpName + " - " + virtualRootName);
                
                // ---------------- to delete if Exists, before adding ----------
                try {
                // Any earlier block with the same package and alias is removed before the new one
                // is appended, so reinstalling does not duplicate it; failures here are ignored.
                deleteVirtualRoot(virtualRootName,isvPackage);
                }
                catch (Exception exp) {
                    
                }
            }
            // Written once, after every root has been deleted and built.
            appendToConfigFile(config_writer);
        }
        catch (Exception loadException) {
            // Any failure is logged with its stack trace, then rethrown as a plain Exception that
            // carries only the message.
            if(isvpLogger.isErrorEnabled()) {
            	isvpLogger.error("Exception Occured" + loadException.getMessage(), loadException);
            }
            throw new Exception(loadException.getMessage());
        }
        finally {
            if (config_writer != null)
                config_writer = null;
        }

    }

    /**
     * Turns a physicalpath into an absolute path. The first segment, up to the first separator, is
     * a token that selects the base: the install directory, the web directory, or the value of the
     * matching package prompt. The rest of the path is appended to that base. E.g.
     * "cordys_install_dir/web/x" with install dir /opt/i gives "/opt/i/web/x".
     */
    private String preparePhysicalPath(String physicalPath, ISVPackage isvPackage, int virtualRootNode)
            throws Exception {

        // Normalising first lets the token split on the platform separator whichever slash the
        // package used.
        physicalPath = changeFileSeparator(physicalPath);

        String installDir = "";
        int index = -1;
        if ((index = physicalPath.indexOf(File.separatorChar)) >= 0) {
            installDir = physicalPath.substring(0, index);
        }
        else {
            installDir = physicalPath;
        }

        // Prepare physical path from system properties
        if (this.CORDYS_INSTALL_DIR.equals(installDir)) {
            String cordysInstallDir = EIBProperties.getInstallDir();
            if ("".equals(cordysInstallDir))
                throw new Exception("Couldn't read Cordys Installation Directory, while Creating Virtual Directory");
            try {
                // A path made of the token alone has no separator, so indexOf gives -1 and
                // substring throws IndexOutOfBoundsException; the catch then returns the base
                // alone.
                return cordysInstallDir + physicalPath.substring(physicalPath.indexOf(File.separatorChar));
            }
            catch (IndexOutOfBoundsException ex) {
                return cordysInstallDir;
            }
        }
        if (this.CORDYS_WEB_DIR.equals(installDir)) {
            String webDirectory = EIBProperties.getWebDir();
            if ("".equals(webDirectory))
                throw new Exception("Couldn't read Cordys Web Directory, while Creating Virtual Directory");
            try {
                return webDirectory + physicalPath.substring(physicalPath.indexOf(File.separatorChar));
            }
            catch (IndexOutOfBoundsException ex) {
                return webDirectory;
            }

        }

        int promptNode;
        String dirFromPrompt = "";
        // Prompts are searched in a copy of the package definition.
        int isvpXML = Node.duplicate(isvPackage.getisvpXML());
        if (isvpXML <= 0)
            throw new Exception("Couldn't read the ISVP Definition");
        // The component id comes from the virtual root's grandparent; with an id the prompt must
        // sit under that component's prompts, otherwise the first prompt with a matching id
        // anywhere under prompts is used.
        String componentName = Node.getAttribute(Node.getParent(Node.getParent(virtualRootNode)), "id", "").trim();
        if (!componentName.equals("")) {
            promptNode = Find.firstMatch(isvpXML, "?<promptset><prompts componentid=\"" + componentName + "\"" + ">"
                    + "<prompt id=\"" + installDir + "\">");
        }
        else {
            promptNode = Find.firstMatch(isvpXML, "?<prompts><prompt id=\"" + installDir + "\">");

        }
        dirFromPrompt = Node.getAttribute(promptNode, "value", "");
        if ("".equals(dirFromPrompt))
            throw new Exception("Value not found for " + installDir + ". Please provide a valid path.");
        // Prompt values are normalised as well before the remainder of the path is joined on.
        dirFromPrompt = changeFileSeparator(dirFromPrompt);

        try {
            return dirFromPrompt + physicalPath.substring(physicalPath.indexOf(File.separatorChar));
        }
        catch (IndexOutOfBoundsException ex) {
            return dirFromPrompt;
        }
    }

    /* (non-Javadoc)
     * @see com.valmeren.contentmanagement.IWebServerManager#deleteVirtualRoot(java.lang.String, com.valmeren.contentmanagement.ISVPackage)
     */
    public void deleteVirtualRoot(String virtualRootName, ISVPackage isvPackage) throws Exception {
        // Removes the marked block for this package and alias from the config in place. It scans
        // lines for the begin marker and then the end marker, copies every byte after the end line
        // back to the begin line's position, and truncates the file by the removed length. An
        // empty file or a missing marker leaves the file untouched. E.g. in a 1000-byte file with
        // a block from offset 200 to 350, bytes 350–999 move to 200 and the file ends at 850.
        String isvpName = isvPackage.getisvpZipFile().getName();
        // Trimmed to match the trimmed lines read from the file, so indentation around the markers
        // is tolerated.
        String beginLine = new StringBuffer().append("#Begin by ISVP - " ).append(isvpName).append(" - " ).append(virtualRootName).toString().trim();
        String endLine = new StringBuffer().append("#End by ISVP - " ).append(isvpName).append(" - ").append(virtualRootName).toString().trim();
        long beginLine_FilePointer = 0;
        long endLine_FilePointer = 0;
        // Opened read-write; the same handle both searches and rewrites the file.
        RandomAccessFile rFile = new RandomAccessFile(apache_config_file, "rw");
        long fileLength = rFile.length();
        if(fileLength == 0)
        	{
        	rFile.close();
        	return ;
        	}
        try {
            String currentLine = "";
            String trimedLine = "";
            do {
                currentLine = rFile.readLine();
                // Nothing to delete when the end of the file is reached
                if (currentLine == null)
                    return;
                trimedLine = currentLine.trim();
                if (trimedLine.equals(beginLine))
                    break;
            }while(true);
            // Steps back from just after the begin line to that line's start by subtracting its
            // length plus one terminator byte.
            beginLine_FilePointer = rFile.getFilePointer() - currentLine.length() - 1;
            do {
                currentLine = rFile.readLine();
                if (currentLine == null)
                    return;
                trimedLine = currentLine.trim();
                if (trimedLine.equals(endLine))
                    break;
            }while(true);
            // The end pointer sits after the end line and its terminator, so the removed range
            // includes both markers.
            endLine_FilePointer = rFile.getFilePointer();
            long noOffsetBytesToReplace = endLine_FilePointer - beginLine_FilePointer;
            long newLength = fileLength - noOffsetBytesToReplace;
            long remaingBytesLength = fileLength - endLine_FilePointer;
            // The whole tail after the block is buffered in memory before it is written back.
            byte[] remainingBytes = new byte[(int)remaingBytesLength];
            rFile.readFully(remainingBytes);
            rFile.seek(beginLine_FilePointer);
            rFile.write(remainingBytes);
            // Truncation drops the stale copy of the tail left beyond the shifted bytes.
            rFile.setLength(newLength);
        }catch(EOFException e) {
            // A premature end while reading the tail is logged, and the file is left unchanged
            // because nothing has been written yet.
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("EOF Exception Occured",e);
            }
        	return;        	
        }
        catch(IOException ioEx) {
            // Other I/O failures are rethrown as a plain Exception carrying only the message; the
            // file is closed in every case.
            throw new Exception(ioEx.getMessage());
        }
        finally {
        	if(rFile != null)
        		rFile.close();
        }       

    }

    /**
     * Opens the config in append mode and writes a blank line followed by the accumulated blocks,
     * so existing content is kept.
     */
    private void appendToConfigFile(StringBuffer config_writer) throws Exception {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(apache_config_file,true));
            writer.println();
            writer.println(config_writer.toString());
           }
        finally {
            writer.close();
        }
    }

    /**
     * Maps both '\' and '/' to the platform separator; e.g. on Windows "a/b\c" becomes "a\b\c".
     */
    private String changeFileSeparator(String path) {
        path = path.replace('\\', File.separatorChar);
        path = path.replace('/', File.separatorChar);
        return path;
    }
}
