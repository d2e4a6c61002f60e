package com.valmeren.util;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * (Un)archiving utility class.   
 * 
 * The ZipUtil utity provides facilities to archive / unarchive the files contents.
 * <pre>
 * ASSUMPTIONS 
 * 1) Archive and zip are used interchangebaly through out this documentation.
 *
 * <b>Compressing files
 * compress(File,String)    - Used to archive the content of the directory where <i>File</i> points to
 * compress(String,String)  - Used to archive the content of the directory specified by the <i>String</i> value,
 *                            uses the call to compress(File,String)
 *
 * <b>UnCompressing files
 * uncompress(File,String)   - Used for uncompressing all files of the archive in the <i>String</i> location specified.  
 * uncompress(String,String) - Used for uncompressing the archive pointed by the first <i>String</i> value specified,
 *                             uses the call to uncompress(File,String)
 *
 * extractFile(File,String,String) and extractFile(String,String,String) only delegate to the extractEntry methods below.
 *
 * extractEntry(File,String,String)    - Used for uncompressing all the files whose entry name starts with the supplied <i>String</i> pattern,
 *                                       along with their directory structure, under the destination <i>String</i> value specified 
 * extractEntry(String,String,String)  - Same as above, taking the archive file name
 *
 * extractEntry(File,String,String,int) and extractEntry(String,String,String,int) extract a file or folder from the supplied pattern,
 * if the pattern matches a file entry exactly only that file is extracted, else the files under the folder are extracted relative
 * to the pattern. Node information is added to the supplied XML node for each extracted file.
 * 
 * </pre>
 */
public class ZipUtil
{
    private String basePath = null;
    private final String FILE_SEPARATOR = System.getProperty("file.separator");
    private boolean isCreated = false;
    /**
     * This document holds the log elements created by the four-argument extractEntry for this
     * instance.
     */
    private Document document = new Document();
    static CordysLogger zipLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Util");
    

    /** 
     * Zips the contents indicated by the file to the destination file.
     *
     * @param pfile path to input directory/file
     * @param poutputFileName path to the destination archive file (relative or absolute)
     * @throw IOException if file could not be found or there are problems reading/writing the archive file.
     * @throw Exception if some other exception occurs not the ones mentioned above.
     **/
    public void compress(String pfile, String poutputFileName) throws IOException, Exception
    {
        File zipFile = new File(pfile);
        compress(zipFile, poutputFileName);
    }

    /** 
     * Zips the file contents indicated by the file to the destination file.
     *
     * @param pdirectory path to input directory/file
     * @param poutputFileName absolute path to the destination archive file, ".zip" is appended if it has no extension
     * @throw IOException if file could not be found or there are problems reading/writing the archive file.
     * @throw ZipException if there are problems writing the archive entries.
     * @throw Exception if some other exception occurs not the ones mentioned above.
     **/
    public void compress(File pdirectory, String poutputFileName) throws IOException, ZipException, Exception
    {
        FileOutputStream fileOutputStream = null;
        ZipOutputStream zipoutputstream = null;

        try
        {
            // A name is extended when it has no dot, or only a dot at index 0. For example, "out"
            // becomes "out.zip" and ".hidden" becomes ".hidden.zip". Any dot further in counts, so
            // "dir.v1/out" is left unchanged.
            if (poutputFileName.indexOf(".") <= 0)
            {
                poutputFileName = poutputFileName + ".zip";
            }

            // See if we have a directory that does not exist yet
            if (poutputFileName.lastIndexOf(FILE_SEPARATOR) != -1)
                new File(poutputFileName.substring(0, poutputFileName.lastIndexOf(FILE_SEPARATOR))).mkdirs();

            fileOutputStream = new FileOutputStream(poutputFileName);
            zipoutputstream = new ZipOutputStream(fileOutputStream);
            zipoutputstream.setMethod(ZipOutputStream.DEFLATED);
            // basePath is instance state. It must be set before compressDir runs, because
            // compressFile trims every entry name with it.
            basePath = pdirectory.getPath();
            // Only regular files become entries, so empty directories do not appear in the
            // archive.
            compressDir(pdirectory, zipoutputstream);
        }
        finally
        {
            // The zip stream is closed first, so the central directory is written before the file
            // stream closes.
            if (zipoutputstream != null)
                zipoutputstream.close();
            if (fileOutputStream != null)
                fileOutputStream.close();
        }
    }

    /**
     * Zips the files under the directory to the archive (recursive).
     *
     * @param pdirectory the directory whose files are archived.
     * @param pzipoutputstream output stream to the archive file
     * @throw IOException if file could not be found or there are problems reading/writing the archive file.
     * @throw Exception if some other exception occurs not the ones mentioned
     **/
    private void compressDir(File pdirectory, ZipOutputStream pzipoutputstream) throws IOException, Exception
    {
        if (pdirectory.isDirectory())
        {
            File[] files = pdirectory.listFiles();

            for (int i = 0; i < files.length; i++)
            {
                // Subdirectories are recursed into depth-first, and their files are added under
                // their relative paths.
                if (files[i].isDirectory() == true)
                {
                    compressDir(files[i], pzipoutputstream);
                }

                if (files[i].isFile() == true)
                {
                    compressFile(files[i], pzipoutputstream);
                }
            }

        }
        return;
    }

    /**
     * Zips the file indicated by the file object to the destination file.
     *
     * @param pfile path to input file.
     * @param pzipoutputstream output stream to the archive file
     * @throw IOException if file could not be found or there are problems reading/writing the archive file.
     * @throw Exception if some other exception occurs not the ones mentioned
     **/
    private void compressFile(File pfile, ZipOutputStream pzipoutputstream) throws IOException, Exception
    {
        if (pfile.isDirectory())
            return;

        FileInputStream fileinputstream = null;
        try
        {
            // The entry name is the file path relative to basePath, and the +1 drops the separator
            // that follows it. For example, basePath "/data" and file "/data/sub/a.txt" give
            // "sub/a.txt". This requires every file passed in to lie under basePath.
            ZipEntry zipentry = new ZipEntry(pfile.getPath().substring(basePath.length() + 1));
            byte[] buffer = new byte[1024];

            int read;
            // The file is read once here for its CRC and again below for its data. Size, time and
            // CRC must be set before putNextEntry so the entry header carries them.
            CRC32 crc32 = computeCheckSum(pfile);
            // The size comes from File.length() at this moment. The data copied below is read
            // separately, so both reads must see the same file content.
            zipentry.setSize(pfile.length());
            zipentry.setTime(pfile.lastModified());
            zipentry.setCrc(crc32.getValue());
            pzipoutputstream.putNextEntry(zipentry);

            fileinputstream = new FileInputStream(pfile);

            while ((read = fileinputstream.read(buffer)) > -1)
            {
                pzipoutputstream.write(buffer, 0, read);
            }

        }
        finally
        {
            if (fileinputstream != null)
                fileinputstream.close();
        }

    }

    /**
     * Unzips the contents present in target archive file to the suppled destination location.
     * 
     * @param pzipFileName absolute/relative location of the archive file
     * @param ptargetLocation location under which the zip contents are unarchiced
     * @throw IOException if there are problems accessing the archive file
     * @throw IllegalArgumentException if the supplied archive file is not really a file.
     * @throw Exception for all other exceptions.
     **/
    public void uncompress(String pzipFileName, String ptargetLocation) throws IOException, IllegalArgumentException, Exception
    {
        // A path that is missing or is a directory is rejected before any archive is opened.
        File zipFile = new File(pzipFileName);

        if (zipFile.isFile())
        {
            uncompress(zipFile, ptargetLocation);
        }
        else
        {
            throw new IllegalArgumentException("Not a valid archive file");
        }
    }

    /**
     * Unzips the contents present in target archive file to the suppled destination location.
     * 
     * @param pfile the archive file
     * @param targetLocation location under which the zip contents are unarchiced
     * @throw IOException if there are problems accessing the archive file
     * @throw IllegalArgumentException if the supplied archive file is not really a archive file.
     * @throw Exception for all other exceptions.
     **/
    public void uncompress(File pfile, String targetLocation) throws IOException, IllegalArgumentException, Exception
    {
        // One trailing separator is stripped so later concatenation yields exactly one separator.
        // An empty targetLocation throws StringIndexOutOfBoundsException here.
        if (targetLocation.substring(targetLocation.length() - 1).equals(FILE_SEPARATOR))
        {
            targetLocation = targetLocation.substring(0, targetLocation.length() - 1);
        }

        ZipFile zipFile = null;
        OutputStream boStream = null;
        CheckedInputStream checkedInputStream = null;

        try
        {
            zipFile = new ZipFile(pfile.getAbsolutePath());
            Enumeration entries = zipFile.entries();

            while (entries.hasMoreElements())
            {
                ZipEntry entry = (ZipEntry) entries.nextElement();

                String fqName = entry.getName();

                String directoryTree = "";

                // Separators are rewritten to the platform one only when the foreign separator
                // appears after index 0.
                if ((fqName.indexOf('\\') > 0) && (FILE_SEPARATOR.charAt(0) == '/'))
                {
                    fqName = fqName.replace('\\', '/');
                }
                else if ((fqName.indexOf('/') > 0) && (FILE_SEPARATOR.charAt(0) == '\\'))
                {
                    fqName = fqName.replace('/', '\\');
                }

                // Directory entries are skipped. Their directories are created from the paths of
                // the file entries inside them.
                if (fqName.endsWith(FILE_SEPARATOR))
                {
                    // For directory entry, we do nothing
                    continue;
                }

                // The location check runs before any directory is created or file is opened for
                // this entry.
                ensureWithinTarget(targetLocation, new StringBuffer(targetLocation).append(FILE_SEPARATOR).append(fqName).toString());

                // See if there is a directory in the zip file that need to be created
                //
                if (fqName.lastIndexOf(FILE_SEPARATOR) > 0)
                {
                    // There is a directory tree, construct it
                    directoryTree = new StringBuffer(targetLocation).append(FILE_SEPARATOR).append(
                            fqName.substring(0, fqName.lastIndexOf(FILE_SEPARATOR))).toString();
                }
                else
                {
                    // Only one directory everything goes in the target location
                    directoryTree = targetLocation;
                }

                // directoryTree is empty only when targetLocation is empty.
                if (!"".equals(directoryTree))
                {
                    File dir = new File(directoryTree);

                    if (!dir.exists())
                    {
                        dir.mkdirs();
                    }
                }

                String absFileName = new StringBuffer(targetLocation).append(FILE_SEPARATOR).append(fqName).toString();

                // Each entry gets its own output stream, which is closed inside the loop. The
                // finally block closes the last streams again if an exception interrupts the copy.
                boStream = new BufferedOutputStream(new FileOutputStream(absFileName));
                CRC32 crc32 = computeCheckSum(pfile);
                checkedInputStream = new CheckedInputStream(zipFile.getInputStream(entry), crc32);
                copyFile(checkedInputStream, boStream);
                boStream.close();
                checkedInputStream.close();
                File extractedFile = new File(absFileName);
                // Each extracted file takes the modification time stored in its entry.
                extractedFile.setLastModified(entry.getTime());
            }
        }
        finally
        {
            if (zipFile != null)
                zipFile.close();
            if (boStream != null)
                boStream.close();
            if (checkedInputStream != null)
                checkedInputStream.close();

        }

    }

    /**
     * Verifies that the file name resolves to a location under the target location.
     * 
     * @param ptargetLocation the target location.
     * @param pfileName the file name to verify.
     * @throw IOException if the file name resolves outside the target location
     **/
    private void ensureWithinTarget(String ptargetLocation, String pfileName) throws IOException
    {
        // The separator is added before canonicalising and again afterwards so the prefix test
        // compares whole directory names. For example, base "/out/" rejects "/out2/a", although
        // "/out2/a" starts with "/out".
        String base = new File(ptargetLocation + FILE_SEPARATOR).getCanonicalPath();
        if (!base.endsWith(FILE_SEPARATOR))
        {
            base = base + FILE_SEPARATOR;
        }
        // Canonicalising resolves ".." and symbolic links. For example, "/out/../etc/x" becomes
        // "/etc/x" and fails the prefix test.
        String target = new File(pfileName).getCanonicalPath();
        // Any resolved path not under the target aborts the whole extraction with an IOException.
        // Files already written for earlier entries remain.
        if (!target.startsWith(base))
        {
            throw new IOException("Entry is outside of the target location: " + pfileName);
        }
    }

    /**
     * Copies all data from the input stream to the output stream.
     * 
     * @param inputStream the input stream the data is read from.
     * @param outputStream the output stream the data is written to.
     * @throw IOException if there are problems reading or writing the data
     **/
    private void copyFile(InputStream inputStream, OutputStream outputStream) throws IOException
    {
        byte[] buffer = new byte[1024];
        int bytesRead;
        // Reading stops only at end of stream (-1). A read returning 0 bytes just loops again.
        while ((bytesRead = inputStream.read(buffer)) >= 0)
        {
            outputStream.write(buffer, 0, bytesRead);
        }
        // isCreated is set after the first completed copy and is never reset. From then on it
        // stays true for every later call on this instance.
        isCreated = true;

    }

    /**
     * Computes the checksum of the file.
     * 
     * @param pfile the file.
     * @return computed CRC32 checksum.
     * @throw Exception if the file cannot be read
     **/
    private CRC32 computeCheckSum(File pfile) throws Exception
    {
        CRC32 crc32 = new CRC32();
        byte[] buffer = new byte[1024];
        FileInputStream fileinputstream = null;
        int read;

        try
        {
            fileinputstream = new FileInputStream(pfile);

            while ((read = fileinputstream.read(buffer)) > -1)
            {
                crc32.update(buffer, 0, read);
            }
        }
        finally
        {
            if (fileinputstream != null)
                fileinputstream.close();
        }

        return crc32;
    }

    /**
     * Unzips the contents present in target archive file to the suppled destination location.
     * Delegates to extractEntry(String, String, String).
     * 
     * @deprecated
     **/
    public void extractFile(String pzipFileName, String pZipEntryName, String ptargetLocation) throws IOException, Exception
    {
        if (zipLogger.isWarningEnabled())
        {
            zipLogger
                    .warn("ZipUtil - extractEntry(File, String, String) || extractEntry(String, String, String) has not been implemented. Using deprecated version");
        }

        extractEntry(pzipFileName, pZipEntryName, ptargetLocation);

    }

    /**
     * Unzips the contents present in target archive file to the suppled destination location.
     * 
     * @deprecated Delegates to extractEntry(File, String, String). 
     **/
    public void extractFile(File pzipFile, String pZipEntryName, String ptargetLocation) throws ZipException, IOException, IllegalArgumentException,
            Exception
    {
        if (zipLogger.isWarningEnabled())
        {
            zipLogger.warn("ZipUtil - extractEntry(File, String, String) || extractEntry(String, String, String) has not been implemented. "
                    + "Using deprecated version");
        }

        extractEntry(pzipFile, pZipEntryName, ptargetLocation);
    }

    /**
     * Unzips the contents present in target archive file to the suppled destination location with the entry name specified.
     * 
     * @param pzipFileName the archive file name
     * @param pZipEntryName the entry which is to be extracted, this entry could be a file or a directory
     * @param ptargetLocation the destination location to which content is to be extracted.
     * @throw IOException if there are problems accessing the archive file
     * @throw IllegalArgumentException if the target location or the entry is empty.
     * @throw Exception for all other exceptions.
     **/
    public void extractEntry(String pzipFileName, String pZipEntryName, String ptargetLocation) throws IOException, Exception
    {
        File zipFile = new File(pzipFileName);
        // Only empty strings are rejected here. A null entry or target reaches the File-based
        // overload.
        if ("".equals(ptargetLocation))
        {
            throw new IllegalArgumentException("Invalid Target location");
        }
        if ("".equals(pZipEntryName))
        {
            throw new IllegalArgumentException("Invalid Entry");
        }
        extractEntry(zipFile, pZipEntryName, ptargetLocation);

    }

    /**
     * Unzips the contents present in target archive file to the suppled destination location with the entry name specified.
     * 
     * @param pzipFile the archive file
     * @param pEntry the entry which is to be extracted, this entry could be a file or a directory
     * @param ptargetLocation the destination location to which content is to be extracted.
     * @throw IOException if there are problems accessing the archive file
     * @throw ZipException if the archive file is not valid
     * @throw Exception for all other exceptions.
     **/
    public void extractEntry(File pzipFile, String pEntry, String ptargetLocation) throws ZipException, IOException, IllegalArgumentException, Exception
    {
        // One trailing separator is stripped, as in uncompress. An empty target throws
        // StringIndexOutOfBoundsException.
        if (ptargetLocation.substring(ptargetLocation.length() - 1).equals(FILE_SEPARATOR))
        {
            ptargetLocation = ptargetLocation.substring(0, ptargetLocation.length() - 1);
        }

        ZipFile zipFile = new ZipFile(pzipFile);
        ZipEntry entry = null;
        Enumeration entries = zipFile.entries();
        String entryName = null;
        OutputStream boStream = null;
        InputStream inputStream = null;

        try
        {
            while (entries.hasMoreElements())
            {
                entry = (ZipEntry) entries.nextElement();
                entryName = entry.getName();

                // Both separators are mapped to the platform separator, so archives written on
                // either platform match pEntry.
                if (FILE_SEPARATOR.charAt(0) == '/')
                {
                    entryName = entryName.replace("\\".charAt(0), FILE_SEPARATOR.charAt(0));
                }
                else if (FILE_SEPARATOR.charAt(0) == '\\')
                {
                    entryName = entryName.replace("/".charAt(0), FILE_SEPARATOR.charAt(0));
                }

                // A leading separator is dropped, so an entry "/a/b" matches pEntry "a/b" and
                // still lands under the target.
                if (entryName.indexOf(FILE_SEPARATOR) == 0)
                {
                    entryName = entryName.substring(1, entryName.length());
                }

                // This is a plain string prefix, not a path-segment prefix, so pEntry "conf" also
                // matches "config.xml". Directory entries are skipped here too.
                if ((entryName.indexOf(pEntry) == 0) && !entryName.endsWith(FILE_SEPARATOR))
                {

                    // The full entry path is kept below the target. For example, "a/b/c.txt" goes
                    // to target/a/b/c.txt.
                    String absFileName = new StringBuffer(ptargetLocation).append(FILE_SEPARATOR).append(entryName).toString();
                    ensureWithinTarget(ptargetLocation, absFileName);

                    String dirTree = absFileName.substring(0, absFileName.lastIndexOf(FILE_SEPARATOR));
                    File dir = new File(dirTree);

                    if (!dir.exists())
                    {
                        dir.mkdirs();
                    }

                    boStream = new BufferedOutputStream(new FileOutputStream(absFileName));
                    inputStream = zipFile.getInputStream(entry);
                    copyFile(inputStream, boStream);
                    boStream.close();
                    inputStream.close();
                }
            }
        }
        finally
        {
            // Errors while closing are swallowed, so they never replace an exception from the
            // loop.
            try
            {
                if (boStream != null)
                    boStream.close();
                if (inputStream != null)
                    inputStream.close();
                zipFile.close();
            }
            catch (Exception ex)
            {
                // Might be due to file not found ,
                // Hence do nothing

            }

        }

    }

    /**
     * Unzips the contents present in target archive file to the suppled destination location with the entry name specified.
     * creates an appropriate XML node structure with all the details supplied of the objects extracted.
     * 
     * @param pzipFileName the archive file name
     * @param pZipEntryName the entry which is to be extracted, this entry could be a file or a directory
     * @param ptargetLocation the destination location to which content is to be extracted.
     * @param logContentNode an appropriate XML Node where details are appended once the extraction takes place.
     * @throw IOException if there are problems accessing the archive file
     * @throw IllegalArgumentException if the target location or the entry is empty.
     * @throw Exception for all other exceptions.
     **/
    public void extractEntry(String pzipFileName, String pZipEntryName, String ptargetLocation, int logContentNode) throws IOException, Exception
    {
        File zipFile = new File(pzipFileName);
        if ("".equals(ptargetLocation))
        {
            throw new IllegalArgumentException("Invalid Target location");
        }
        if ("".equals(pZipEntryName))
        {
            throw new IllegalArgumentException("Invalid Entry");
        }
        extractEntry(zipFile, pZipEntryName, ptargetLocation, logContentNode);

    }

    /**
     * Unzips the contents present in target archive file to the suppled destination location with the entry name specified.
     * creates an appropriate XML node structure with all the details supplied of the objects extracted.
     * 
     * @param pzipFile the archive file
     * @param pEntry the entry which is to be extracted, this entry could be a file or a directory
     * @param ptargetLocation the destination location to which content is to be extracted.
     * @param logContentNode an appropriate XML Node where details are appended once the extraction takes place.
     * @throw IOException if there are problems accessing the archive file
     * @throw ZipException if the archive file is not valid
     * @throw Exception for all other exceptions.
     **/
    public void extractEntry(File pzipFile, String pEntry, String ptargetLocation, int logContentNode) throws ZipException, IOException, IllegalArgumentException, Exception
    {
        if (ptargetLocation.substring(ptargetLocation.length() - 1).equals(FILE_SEPARATOR))
        {
            ptargetLocation = ptargetLocation.substring(0, ptargetLocation.length() - 1);
        }
        // Only one leading separator of either kind is removed.
        if (pEntry.startsWith("\\") || pEntry.startsWith("/"))
        {
            pEntry = pEntry.substring(1);
        }

        ZipFile zipFile = new ZipFile(pzipFile);
        ZipEntry entry = null;
        Enumeration entries = zipFile.entries();
        String entryName = null;
        OutputStream boStream = null;
        InputStream inputStream = null;
        boolean extractFile = false;

        try
        {
            while (entries.hasMoreElements())
            {
                entry = (ZipEntry) entries.nextElement();
                entryName = entry.getName();
                if (FILE_SEPARATOR.charAt(0) == '/')
                {
                    entryName = entryName.replace("\\".charAt(0), FILE_SEPARATOR.charAt(0));
                    // pEntry is normalised on every pass. This is harmless because the replacement
                    // gives the same result each time.
                    pEntry = pEntry.replace("\\".charAt(0), FILE_SEPARATOR.charAt(0));

                }
                else if (FILE_SEPARATOR.charAt(0) == '\\')
                {
                    entryName = entryName.replace("/".charAt(0), FILE_SEPARATOR.charAt(0));
                    pEntry = pEntry.replace("/".charAt(0), FILE_SEPARATOR.charAt(0));
                }

                if (entryName.indexOf(FILE_SEPARATOR) == 0)
                {
                    entryName = entryName.substring(1, entryName.length());
                }

                // If not a directory and matches the incoming data
                if ((entryName.indexOf(pEntry) == 0) && !entryName.endsWith(FILE_SEPARATOR))
                {
                    String absFileName;

                    // If both apply then retain only file name
                    if ((pEntry.compareTo(entryName) == 0) && !entryName.endsWith(FILE_SEPARATOR))
                    {
                        if (entryName.indexOf(FILE_SEPARATOR) != -1)
                        {
                            absFileName = new StringBuffer(ptargetLocation).append(entryName.substring(entryName.lastIndexOf(FILE_SEPARATOR)))
                                    .toString();
                        }
                        else
                        {
                            absFileName = new StringBuffer(ptargetLocation).append(FILE_SEPARATOR).append(entryName).toString();
                        }
                        extractFile = true;
                    }
                    else
                    {
                        // On a prefix match, the path is taken relative to pEntry. For example,
                        // pEntry "a/b" and entry "a/b/c/d.txt" give "/c/d.txt", which is written
                        // to target/c/d.txt.
                        String localPath = entryName.substring(pEntry.length());
                        if (!localPath.startsWith(FILE_SEPARATOR))
                        {
                            // An entry that only shares the leading characters, such as
                            // "a/bx.txt" for pEntry "a/b", is not under pEntry and is skipped.
                            if (!pEntry.endsWith(FILE_SEPARATOR))
                            {
                                continue;
                            }
                            // A separator is added when the prefix ended at a separator. For
                            // example, pEntry "a/b/" with entry "a/b/x.txt" gives "/x.txt".
                            localPath = new StringBuffer(FILE_SEPARATOR).append(localPath).toString();
                        }
                        absFileName = new StringBuffer(ptargetLocation).append(localPath).toString();
                    }
                    ensureWithinTarget(ptargetLocation, absFileName);

                    String dirTree = absFileName.substring(0, absFileName.lastIndexOf(FILE_SEPARATOR));
                    File dir = new File(dirTree);

                    if (!dir.exists())
                    {
                        dir.mkdirs();
                    }

                    File fileToCopy = new File(absFileName);
                    boolean alreadyExists = false;

                    // An existing file is deleted before writing. The overwrite is remembered so
                    // it can be recorded in the log node.
                    if (fileToCopy.exists())
                    {
                        alreadyExists = true;
                        fileToCopy.delete();
                    }
                    boStream = new BufferedOutputStream(new FileOutputStream(absFileName));
                    inputStream = zipFile.getInputStream(entry);
                    copyFile(inputStream, boStream);
                    boStream.close();
                    inputStream.close();
                    // A logContentNode of 0 means no log elements are created. Each extracted file
                    // otherwise adds one "file" child element with its canonical path and
                    // timestamp.
                    if (isCreated && logContentNode != 0)
                    {
                        fileToCopy = new File(absFileName.trim());
                        // The element is created in this instance's own document and appended
                        // under logContentNode.
                        int logFileNode = document.createElement("file", logContentNode);
                        Node.setAttribute(logFileNode, "path", fileToCopy.getCanonicalPath());
                        Node.setAttribute(logFileNode, "timestamp", new Long(fileToCopy.lastModified()).toString());
                        if (alreadyExists)
                        {
                            Node.setAttribute(logFileNode, "overwrite", "true");
                        }
                    }
                    if (extractFile)
                    {
                        // Returning here still runs the finally block, which closes the archive.
                        return;
                    }

                }
            }
        }
        finally
        {
            try
            {
                // A failure to close is printed rather than thrown, so it never masks an earlier
                // exception.
                zipFile.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }
    }

}
