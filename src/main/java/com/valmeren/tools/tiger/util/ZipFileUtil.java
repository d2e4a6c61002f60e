/*
 * Writes one zip archive, named the given name plus .zip, in a given directory or the working
 * directory. Its entries come from in-memory text, an error log, or the plain files of a
 * directory. A constructor opens the output stream, each add method starts a new entry on that
 * shared stream, and close finishes the archive. The add methods are synchronized, so concurrent
 * calls on one instance cannot interleave entry bytes. Their general catch blocks close the
 * stream, so any later add on that instance fails as well.
 */
package com.valmeren.tools.tiger.util;

import com.valmeren.util.logger.CordysLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
*<code> ZipFileUtil </code> Class for creating and writing to Zip files.
*/
public class ZipFileUtil {

	
	private final String ZIP_CREATE_EXCEPTION="TIGeR ,Error in Creating the Zip File"; 
	private final String ZIP_IO_EXCEPTION="TIGeR ,Target Directory Not Found";
	
	/**
	 * Opened by a constructor and used by every add method; it is null after close or destroy, and
	 * any add then throws.
	 */
	private ZipOutputStream zos;
	private ZipEntry zipEntry;
	
	private static final String FILE_SEPERATOR = java.io.File.separator;
	static CordysLogger tigerLogger=CordysLogger.getCordysLogger("Cordys.Integrator.Tools.TIGER");
	
	public ZipFileUtil(String targetDirectory,String zipFileName)throws IOException,Exception
	{
			try {
				// .zip is always appended, so "out" gives out.zip and "out.zip" gives out.zip.zip.
				zipFileName = zipFileName+".zip";
				File outputFile =  new File(targetDirectory,zipFileName );
				zos  = new ZipOutputStream( new FileOutputStream(outputFile) );
			} catch (IOException ioex) {
				// An unwritable or missing target directory surfaces as FileNotFoundException, an
				// IOException, and is reported with the fixed directory message.
				throw new IOException(ZIP_IO_EXCEPTION);
			}catch (Exception ex) {
				throw new Exception(ZIP_CREATE_EXCEPTION);
			}
	}
	
	
		public  ZipFileUtil(String zipFileName) throws IOException,Exception
		{
			try {
					// user.dir is the JVM's working directory.
					String  targetDirectory = System.getProperty("user.dir");
					zipFileName   =   zipFileName+".zip";
					File outputFile  =  new File(targetDirectory,zipFileName );
					zos  = new ZipOutputStream( new FileOutputStream(outputFile) );
				} catch (IOException ioex) {
					throw new IOException(ZIP_IO_EXCEPTION);
				}catch (Exception ex) {
					throw new Exception(ZIP_CREATE_EXCEPTION);
				}
		}

		public synchronized  void createZipFile(String folderName, String zipContentfileName,StringBuffer sbFileContents)throws ZipException,Exception
		{
			byte[]  generatedFile=null;	
			try{
				 
				 // The separator is the platform's, so folder src and name A.java give src/A.java
				 // on Unix and src\A.java on Windows.
				 zipContentfileName = folderName+FILE_SEPERATOR+zipContentfileName;	 
				 // getBytes uses the platform default charset.
				 generatedFile = sbFileContents.toString().getBytes();
				 int fileLength = generatedFile.length;
				// make the entry in the zip file
			 	 zipEntry = new ZipEntry(zipContentfileName);
				 // putNextEntry closes any open entry first, so no closeEntry is needed; a name
				 // already written raises ZipException, which is rethrown with the entry name and
				 // leaves the stream open.
				 zos.putNextEntry(zipEntry);
				 zos.write(generatedFile,0,fileLength);
				 generatedFile=null;				 
			}catch(ZipException zex)
			{
				throw new ZipException("Error, adding the  zipEntry  -"+zipContentfileName);
			}catch(Exception ex)
			{
				zos.close();
				zipEntry = null;	
				if(tigerLogger.isErrorEnabled())
				{
					tigerLogger.error("TIGeR ,Error in Creating the Zip File",ex);
				}				
				throw new Exception(ZIP_CREATE_EXCEPTION);
			}finally
			{
				generatedFile=null;
			}
		
		}
		
		/**
		 * The entry name is used exactly as given, with no folder prefix.
		 */
		public synchronized  void createZipFile( String zipContentfileName,StringBuffer sbFileContents)throws ZipException,Exception
		{
			byte[]  generatedFile =null;
			try{
				 
				 generatedFile = sbFileContents.toString().getBytes();
				 int fileLength = generatedFile.length;
				// make the entry in the zip file
			 	 zipEntry = new ZipEntry(zipContentfileName);
				 zos.putNextEntry(zipEntry);
				 zos.write(generatedFile,0,fileLength);
				 generatedFile=null;				 
			}catch(ZipException zex)
			{
				throw new ZipException("Error, adding the  zipEntry  -"+zipContentfileName);
			}catch(Exception ex)
			{
				zos.close();
				zipEntry = null;	
				generatedFile = null;
				if(tigerLogger.isErrorEnabled())
				{
					tigerLogger.error("TIGeR ,Error in Creating the Zip File",ex);
				}				
				throw new Exception(ZIP_CREATE_EXCEPTION);
			}finally
			{
				generatedFile=null;
			}
		
		}
		
		public synchronized  void createErrorLog(String zipErrorContent,String languageType)throws ZipException, Exception{
			byte[]  generatedFile=null;		
			try{				
				generatedFile = zipErrorContent.getBytes();
				// languageType CPP gives Error_CPP.log; a second log for the same language is a
				// duplicate entry, and because this method has no separate ZipException catch,
				// that closes the stream.
				zipEntry = new ZipEntry("Error_"+languageType+".log");
				int fileLength = generatedFile.length;
				zos.putNextEntry(zipEntry);
				zos.write(generatedFile,0,fileLength);
				generatedFile=null;
			}catch(Exception ex){
				zos.close();
				zipEntry = null;
				generatedFile =null;	
				if(tigerLogger.isErrorEnabled())
				{
					tigerLogger.error("TIGeR ,Error in Creating the Zip File",ex);
				}		
				throw new Exception(ZIP_CREATE_EXCEPTION);
			}finally
			{
				generatedFile=null;
			}
		}
		
	/**
	 * Adds only the regular files directly inside fileLocation, without recursing into
	 * subdirectories. folderName is prefixed with no separator added, so "gen/" and A.java give
	 * gen/A.java.
	 */
	public synchronized  void createZipFile(String folderName, String fileLocation) throws ZipException, Exception {        
        byte[] fileContentBuffer = new byte[1024];
        FileInputStream fileinputstream =null;
        File outputFile = null;
        String  zipContentfileName="";
        try {           
            //Folder to be added to zip file
            outputFile = new File(fileLocation);                    
            // File.list returns null when fileLocation is not a readable directory, and the
            // resulting NullPointerException goes to the general catch.
            String filenames[] = outputFile.list();            
            for (int i=0; i<filenames.length; i++) {
            	// Skipping .zip names also keeps this archive out when it is being written into
            	// the same directory.
            	if(!filenames[i].endsWith(".zip"))
            	{
	                zipContentfileName= filenames[i];
	                outputFile = new File(fileLocation,zipContentfileName);
	               //Make the entry in the zip file
	                if(!outputFile.isDirectory())
	                {
		                fileinputstream = new FileInputStream(outputFile);	               	               
	    			 	zipEntry        = new ZipEntry(folderName+zipContentfileName);
	                    zos.putNextEntry(zipEntry);
	                    
	                    int read=0;
	                    // read returns -1 at end of file, so each file is copied in chunks of up
	                    // to 1024 bytes.
	                    while( (read = fileinputstream.read(fileContentBuffer)) >-1 )    {
	                        zos.write(fileContentBuffer, 0, read);
	                    }
	                    fileinputstream.close();
	                }
				}
			}
        } catch(ZipException zex){            
            zipEntry = null;
            throw new ZipException("Error, adding the  zipEntry  -"+zipContentfileName);
        }  catch (Exception ex) {        	
        	zipEntry = null;
        	zos.close();
        	if(tigerLogger.isErrorEnabled())
        	{
        		tigerLogger.error("TIGeR ,Error in Creating the Zip File",ex);
        	}
            throw new Exception(ZIP_CREATE_EXCEPTION);
        }finally
        {
        	fileContentBuffer =null;
        	fileinputstream =null;
        	outputFile =null;
        }
    } //end createZipFile()	
	
	
	 /**
	  * Drops the references without closing, so the zip's central directory is never written;
	  * close is the call that finishes the archive.
	  */
	 public void destroy()
	  {    
        zos      = null;
        zipEntry = null;	
	  }
	
	  /**
	   * Calling this a second time throws NullPointerException because zos is already null.
	   */
	  public void close()throws Exception
	  {
	  	zos.close();
		zos = null; 
        zipEntry = null; 	
	  }
}
