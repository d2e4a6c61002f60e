/*
 * Packages an ISV component into a .isvc archive. prepare() finds the ISVComponent element and its
 * content id, then copies each referenced file, directory, schema loader and unloader, and DLL
 * into a temporary folder under the user home. While copying it rewrites each path attribute to
 * drop any prefix up to the first colon. commit() writes the rewritten component XML there as
 * isv.xml and zips the folder into a directory derived from the organizational context.
 * componentDef, strISVComponentName and tmpFolder carry state from prepare to commit, so commit
 * relies on a successful prepare; failures add a SOAP fault with an error code to the response.
 */
package com.valmeren.applicationconnector.isvpackage;

import com.valmeren.util.ZipUtil;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.zip.ZipException;

/**
* This class provides the methods that are invoked by the applicationconnector engine for creating
* a .isvc file.
*/
public class CreateISVComponent extends ISVPackageMethod {

    /**
     * Taken from the id attribute of the content element; becomes the base name of the .isvc file
     * and of the success status text.
     */
    private String strISVComponentName = null;

    /**
     * Created at the start of prepare and removed by deleteFolder on every failure path or after
     * zipping in createISVC.
     */
    private File tmpFolder = null;

    /**
     * Handle of the ISVComponent element found in prepare; a value of zero or less is treated as
     * not found, and commit serialises this subtree as isv.xml.
     */
    int componentDef = 0;

    // temp folder in which the contents of the ISV component are collected.
    private final String ISV_TEMP_FOLDER = System.getProperty("user.home") + FILE_SEPARATOR + "_isvComponent_"
        + System.currentTimeMillis();

    /**
     * This method is invoked by the ApplicationConnector engine when the method call is performed.
     * 
     * @return true if the operation was successful else false.
     */
    boolean prepare() {
        // The folder is created before any validation, so each early return below must call
        // deleteFolder to avoid leaving it behind in the user home.
        tmpFolder = new File(ISV_TEMP_FOLDER);
        tmpFolder.mkdir();

        int componentDetails = request.getXMLNode();
        // A non-positive handle means the element is absent, which is reported as a protocol error
        // with code WCP-5-0002.
        componentDef = Find.firstMatch(componentDetails, "<CreateISVComponent><ISVComponent>");
        if (componentDef <= 0) {
            if (isvpLogger.isWarningEnabled()) {
                isvpLogger.warn("ISV Component element not found in the request.");
            }
            int detail = response.createSOAPFault("ISV.Exception", "ISV Component definition not found");
            Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0002", detail);
            Node.getDocument(detail).createTextElement("errordescription", "Incorrect request protocol", detail);
            deleteFolder(tmpFolder);
            return false;
        }

        int contentNode = Find.firstMatch(componentDetails, "?<CreateISVComponent><ISVComponent><content>");
        // A missing id yields the null default and an empty id is rejected as well, so the archive
        // name is never blank.
        strISVComponentName = Node.getAttribute(contentNode, "id", null);
        if (strISVComponentName == null || strISVComponentName.length() == 0) {
            if (isvpLogger.isWarningEnabled()) {
                isvpLogger.warn("ISV Component name not specified ");
            }
            int detail = response.createSOAPFault("ISV.Exception", "No name specified for ISV Component");
            Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0002", detail);
            Node.getDocument(detail).createTextElement("errordescription", "Incorrect request protocol", detail);
            deleteFolder(tmpFolder);
            return false;
        }

        // Copying also rewrites path attributes inside componentDef, which commit later writes
        // out. ZipException and FileNotFoundException are subclasses of IOException, so they must
        // be caught before it or the code would not compile; all branches share code WCP-5-0050
        // and differ only in message text.
        try {
            moveFileSystemObjects(componentDef);
        } catch (FileNotFoundException fnfException) {
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("Unable to copy files from the specified source path " + fnfException.getMessage(),
                    fnfException);
            }
            int detail = response.createSOAPFault("Server.Exception", "Unable to copy files. "
                + "Please verify the source path(s) \n" + fnfException.getMessage());
            Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0050", detail);
            Node.getDocument(detail).createTextElement("errordescription",
                "Unable to copy the file system objects to specified location", detail);
            deleteFolder(tmpFolder);
            return false;
        } catch (ZipException zipException) {
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("Unable to copy files from the specified source path \n" + zipException.getMessage(),
                    zipException);
            }
            int detail = response.createSOAPFault("Server.Exception", "Unable to copy files. "
                + "Please verify the source path(s) \n" + zipException.getMessage());
            Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0050", detail);
            Node.getDocument(detail).createTextElement("errordescription",
                "Unable to copy the file system objects to specified location", detail);
            deleteFolder(tmpFolder);
            return false;
        } catch (IOException ioException) {
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("Unable to copy files from the specified source path \n "
                    + ioException.getMessage(), ioException);
            }
            int detail = response.createSOAPFault("Server.Exception", "Unable to copy files. "
                + "Please verify the source path(s) \n" + ioException.getMessage());
            Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0050", detail);
            Node.getDocument(detail).createTextElement("errordescription",
                "Unable to copy the file system objects to specified location", detail);
            deleteFolder(tmpFolder);
            return false;
        } catch (NullPointerException npException) {
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("Unable to copy files from the specified source path", npException);
            }
            int detail = response.createSOAPFault("Server.Exception", "Unable to copy files. "
                + "Please verify the source path(s) \n");
            Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0050", detail);
            Node.getDocument(detail).createTextElement("errordescription",
                "Unable to copy the file system objects to specified location", detail);
            deleteFolder(tmpFolder);
            return false;
        } catch (Exception exception) {
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("Unable to copy files from the specified source path", exception);
            }
            int detail = response.createSOAPFault("Server.Exception", "Unable to copy files. "
                + "Please verify the source path(s) \n" + exception.toString());
            Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0050", detail);
            Node.getDocument(detail).createTextElement("errordescription",
                "Unable to copy the file system objects to specified location", detail);
            deleteFolder(tmpFolder);
            return false;

        }
        // Success leaves the populated temp folder and componentDef in place for commit.
        return true;
    }

    /**
     * This method is invoked by the ApplicationConnector engine only if the prepare method succeeds
     * to make any persistent changes to database or filesystem, etc.
     */
    void commit() {

        try {
            // componentDef is passed as both arguments so only the component subtree is written;
            // by now its paths have lost their prefixes, e.g. a source of "C:/data/a.txt" is
            // stored as "/data/a.txt".
            Node.writeToFile(componentDef, componentDef, ISV_TEMP_FOLDER + FILE_SEPARATOR + "isv.xml", 0);
        } catch (XMLException xmlException) {
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("Could not write isv.xml to a file", xmlException);
            }
            int detail = response.createSOAPFault("Server.Exception", "Could not write isv.xml "
                + xmlException.getMessage());
            Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0051", detail);
            Node.getDocument(detail).createTextElement("errordescription", "Specified content is not a valid XML",
                detail);
            deleteFolder(tmpFolder);
            return;
        } catch (Exception ex) {
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("Could not write isv.xml", ex);
            }
            int detail = response.createSOAPFault("Server.Exception", "Could not write isv.xml " + ex.toString());
            Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0051", detail);
            Node.getDocument(detail).createTextElement("errordescription", "Specified content is not a valid XML",
                detail);
            deleteFolder(tmpFolder);
            return;
        }

        // The status is set only when zipping succeeds; on failure createISVC has already added a
        // fault, and the temp folder is removed either way.
        if (createISVC(tmpFolder, strISVComponentName)) {
            Node.setDataElement(response.getXMLNode(), "status", strISVComponentName + ".isvc successfully created.");
        }

    }

    /*
     * This method moves the file system objects specified in the ISV component.
     */
    private void moveFileSystemObjects(int componentDef) throws FileNotFoundException, IOException, ZipException,
        Exception {
        // Each file entry is copied using its original source string, while the attribute keeps
        // only the part after the first colon; with no colon indexOf gives -1 and substring(0)
        // keeps the whole path.
        int[] files = Find.match(componentDef, "?<filesystem>< file>");
        for (int j = 0; j < files.length; j++) {
            String source = Node.getAttribute(files[j], "source").trim();
            Node.setAttribute(files[j], "source", source.substring(source.indexOf(":") + 1));

            copyFile(source);

        }

        int[] scriptFiles = Find.match(componentDef, "?<dbschema><schema>");
        for (int j = 0; j < scriptFiles.length; j++) {
            // Loader and unloader must each exist and be a regular file; a missing one raises
            // FileNotFoundException and a directory raises a generic Exception, both reported by
            // prepare as copy failures.
            String loader = Node.getAttribute(scriptFiles[j], "loader").trim();
            Node.setAttribute(scriptFiles[j], "loader", loader.substring(loader.indexOf(":") + 1));
            if (!new File(loader).exists()) {
                throw new FileNotFoundException(loader + " not found");
            }
            if (new File(loader).isDirectory()) {
                throw new Exception(loader + " is a Directory");
            }
            copyFile(loader);

            String unloader = Node.getAttribute(scriptFiles[j], "unloader").trim();
            if (!new File(unloader).exists()) {
                throw new FileNotFoundException(unloader + " not found");
            }
            if (new File(unloader).isDirectory()) {
                throw new Exception(unloader + " is a Directory");
            }
            Node.setAttribute(scriptFiles[j], "unloader", unloader.substring(unloader.indexOf(":") + 1));
            copyFile(unloader);

        }

        // DLL entries must name single files, so a directory is rejected; a missing file surfaces
        // later as FileNotFoundException from the stream opened in copyFile.
        int[] dlls = Find.match(componentDef, "?<comdlls><dll>");
        for (int j = 0; j < dlls.length; j++) {
            String source = Node.getAttribute(dlls[j], "source").trim();
            Node.setAttribute(dlls[j], "source", source.substring(source.indexOf(":") + 1));
            if (new File(source).isDirectory()) {
                throw new Exception("Each DLL should be entered separately.");
            }
            copyFile(source);
        }

    }

    /**
     * Used to copy a single file or a directory from the source path to the temporary
     * folder.
     * 
     * @throws IOException
     */
    private void copyFile(String source) throws FileNotFoundException, IOException, ZipException, Exception {

        File fSource = new File(source);
        // A directory is mirrored by zipping it to temp.zip inside the temp folder and unpacking
        // that archive at the source path re-rooted under the temp folder.
        if (fSource.isDirectory()) {
            File directoryStructure = new File(ISV_TEMP_FOLDER + FILE_SEPARATOR + source);
            // The isWithin checks reject a source whose re-rooted location resolves outside the
            // temp folder, for example one containing ".." segments.
            if (!isWithin(tmpFolder, directoryStructure)) {
                throw new IOException(source + " is not a valid source path");
            }
            directoryStructure.mkdirs();
            source = source.substring(source.indexOf(":") + 1);
            // No separator is added here because the stripped source is expected to begin with
            // one; e.g. "D:/data/lib" becomes "/data/lib" and unpacks into ISV_TEMP_FOLDER +
            // "/data/lib".
            if (!isWithin(tmpFolder, new File(ISV_TEMP_FOLDER + source))) {
                throw new IOException(source + " is not a valid source path");
            }
            ZipUtil zipUtil = new ZipUtil();
            zipUtil.compress(fSource, ISV_TEMP_FOLDER + FILE_SEPARATOR + "temp.zip");
            zipUtil.uncompress(ISV_TEMP_FOLDER + FILE_SEPARATOR + "temp.zip", ISV_TEMP_FOLDER + source);
            File delFile = new File(ISV_TEMP_FOLDER + FILE_SEPARATOR + "temp.zip");
            // The intermediate archive is removed so it is not packed into the final .isvc.
            delFile.delete();

        } else {
            // For a file, the path after its first separator is re-rooted under the temp folder.
            // With "/" as separator, "C:/a/b/f.txt" gives first 2 and last 6, so the parent "/a/b"
            // is created and the file is written to ISV_TEMP_FOLDER + "/a/b/f.txt".
            int firstSlash = source.indexOf(FILE_SEPARATOR);
            int lastSlash = source.lastIndexOf(FILE_SEPARATOR);
            String directory = "";
            if (firstSlash != lastSlash) {
                directory = ISV_TEMP_FOLDER + source.substring(firstSlash, lastSlash);
                File subDirs = new File(directory);
                if (!isWithin(tmpFolder, subDirs)) {
                    throw new IOException(source + " is not a valid source path");
                }
                if (!subDirs.exists()) {
                    subDirs.mkdirs();
                }
                directory = directory + source.substring(lastSlash);
            } else {
                // With exactly one separator, as in "C:/f.txt", the file lands directly in the
                // temp folder as "/f.txt".
                directory = ISV_TEMP_FOLDER + source.substring(firstSlash);
            }
            // The final destination is checked again, since the file-name part could itself
            // resolve outside the temp folder.
            if (!isWithin(tmpFolder, new File(directory))) {
                throw new IOException(source + " is not a valid source path");
            }
            FileInputStream fileInputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                fileInputStream = new FileInputStream(source);
                fileOutputStream = new FileOutputStream(directory);
                int read;
                byte[] buffer = new byte[1024];
                // read returns -1 only at end of stream, so the loop copies the file in chunks of
                // up to 1024 bytes until then.
                while ((read = fileInputStream.read(buffer)) >= 0) {
                    fileOutputStream.write(buffer, 0, read);
                }
            } finally {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            }
        }
    }

    /** Checks whether the target file lies inside the base folder. */
    private static boolean isWithin(File base, File target) throws IOException {
        // Canonical paths resolve ".." segments and symbolic links before the comparison, so a
        // path that only appears to lie inside is caught.
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Appending the separator stops a sibling such as "/home/x_isvComponent_12" from matching
        // base "/home/x_isvComponent_1" on a bare prefix test.
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /** Utility method to delete a folder */
    private void deleteFolder(File folderName) {
        // Deletes depth-first, because File.delete does not remove a directory that still has
        // entries.
        if (folderName.exists()) {
            if (folderName.isDirectory()) {
                File[] filesToBeDeleted = folderName.listFiles();
                for (int i = 0; i < filesToBeDeleted.length; i++) {
                    if (filesToBeDeleted[i].isDirectory()) {
                        deleteFolder(filesToBeDeleted[i]);
                    }
                    // Subdirectories are emptied by the recursive call just above before this
                    // delete is attempted; results of delete are not checked.
                    filesToBeDeleted[i].delete();
                }
            }
            folderName.delete();
        }
    }

    /** Zips the temporary folder to a ISV package. */
    private boolean createISVC(File folderName, String fileName) {
        try {
            // May throw when the organizational context is malformed; that lands in the generic
            // catch below and becomes fault WCP-5-0052.
            String isvcDir = getISVCDir();
            String isvcFile = isvcDir + FILE_SEPARATOR + fileName + ".isvc";
            // The component name comes from the request, so a name whose resolved path leaves the
            // target directory, e.g. one containing "../", is rejected.
            if (!isWithin(new File(isvcDir), new File(isvcFile))) {
                throw new IOException("Invalid ISV Component name " + fileName);
            }
            ZipUtil zipUtil = new ZipUtil();
            // The temp folder, including isv.xml written in commit, is compressed as the archive
            // content.
            zipUtil.compress(folderName, isvcFile);
        } catch (java.io.IOException ioException) {
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("Unable to zip the directory" + folderName, ioException);
            }
            int detail = response.createSOAPFault("Server.Exception", "Unable to create ISV Component "
                + ioException.toString());
            Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0052", detail);
            Node.getDocument(detail).createTextElement("errordescription", "Unable to create ISV Component", detail);
            return false;
        } catch (Exception exception) {
            if (isvpLogger.isErrorEnabled()) {
                isvpLogger.error("Unable to create .isvc file", exception);
            }
            int detail = response.createSOAPFault("Server.Exception", "Unable to create ISV Component "
                + exception.toString());
            Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0052", detail);
            Node.getDocument(detail).createTextElement("errordescription", "Unable to create ISV Component", detail);
            return false;
        } finally {
            // Runs on success and failure alike, so the temp folder never outlives commit once
            // zipping is attempted.
            deleteFolder(tmpFolder);
        }
        return true;
    }

    /**
     * <p>
     * This method is used to get the directory structure for storing ISV packages.
     * </p>
     * 
     * <p>
     * This directory will be a sub directory of the components directory inside ISV_CONTENT_DIR.
     * </p>
     * 
     * @return directory path where isvc is to be stored.
     */

    private String getISVCDir() {
        // If the organization context = o=dept,o=org,o=comp
        // Then the directory path will be = ISV_CONTENT_DIR/components//ocomp/oorg/odept

        // create directory structure based on the organization context
        String dirs = getDirectoryStructure(organizationalContext);
        // Because the organization path begins with a separator, the joined path holds a doubled
        // separator after "components"; an empty context leaves just "components" plus one
        // separator.
        return new StringBuffer(ISV_CONTENT_DIR).append(FILE_SEPARATOR).append("components").append(FILE_SEPARATOR)
            .append(dirs).toString();
    }

    /**
     * <p>
     * Sample input: o=dept,o=org,o=comp
     * </p>
     * <p>
     * Output returned: /ocomp/oorg/odept
     * </p>
     */
    private String getDirectoryStructure(String context) {
        // Each RDN is prepended, so the last one in the context becomes the outermost directory,
        // matching the sample output.
        StringBuffer dir = new StringBuffer();
        StringTokenizer orgs = new StringTokenizer(context, ",");
        // Tokens are not trimmed, so "o=dept, o=org" produces " oorg" with a leading space. A
        // token without "=" makes indexOf return -1, so substring(0, -1) throws, which createISVC
        // reports as a fault.
        while (orgs.hasMoreTokens()) {
            // o=dept
            String orgCN = orgs.nextToken();

            // o
            String before = orgCN.substring(0, orgCN.indexOf("="));
            // dept
            String after = orgCN.substring(orgCN.indexOf("=") + 1);

            // /odept
            dir.insert(0, FILE_SEPARATOR + before + after);
        }
        // /ocomp/oorg/odept
        return dir.toString();
    }

}
