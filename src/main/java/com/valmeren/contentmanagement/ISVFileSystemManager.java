package com.valmeren.contentmanagement;

import com.valmeren.util.ZipUtil;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Creates the FileSystem Objects
 */
public class ISVFileSystemManager extends ISVContentManager
{
	/**
	 * used to retrieve cordys installation path  
	 */
	private final String CORDYS_INSTALL_DIR = "cordys_install_dir";
	
	/**
	 * used to retrieve cordys web installation path  
	 */
	private final String CORDYS_WEB_DIR = "cordys_web_dir";
	
	/**
	 * used to retrieve other path that is speicified  
	 */
	private final String OTHER_DIR = "other";
	
	/**
	 * used to contain the folder in which ISVP files are extracted 
	 */
	private final String ISV_TEMP_FOLDER = System.getProperty("user.home")				
	+ FILE_SEPARATOR + "_isvtemp";
	
	/**
	 * not used
	 */
	private PrintWriter prnWriter = null;
	
	/**
	 * reference to the ISVPackage being processed
 	*/
	private ISVPackage isvPackage;
	
	/**
	 * Holds the incoming <filesystemobject> node
	 */
	private int fileSystemNode = 0;
	
	/**
	 * holds the node representing the XML mapped to the 
	 * logfilesystem node to log FileObjects.
	 */
	private int logFileSysNode;
	
	/**
	 * Holds the XML mapped to the document of the incoming node from 
	 * either load() or unload() Methods 
	 */
	static Document document = null;
	
	/**
	 * used to extract the entries from the ISVP
	 */
	private ZipUtil zipUtil = new ZipUtil();
	
	/** 
	 * holds the reference to the File Object 
	 */
	private File isvpzipFile;
	
	/**
	 * Extracts each file listed in the <filesystemobject> node from the
	 * ISVP to its destination through <b>loadFSO()</b>.
	 * @param isvPackage - contain the ISVP related details to process the ISVP
	 * @param fromNode - Node with <filesystemobject> definition
	 * @param toNode - Node to hold the <filesystemobject> definition for rollback
	 * @throws java.lang.Exception  An Exception will be thrown when an error occures during loading of the ISVP FileSystemObjects 
	 */
	public void load(ISVPackage isvPackage, int fromNode,int toNode)
	throws Exception
	{
		try 
		{
		
			/**
			 * Used to contain the source file
			 */
			String source = null;
			
			/**
			 * Used to contain the destination file
			 */
			String destination = null;
			
			/**
			 * Used to retrieve the directory specified other than the
			 * cordys web or install or user directory
			 */
			String otherDir = null;
		
			
			// A non-positive node means there are no file definitions; toNode is not checked.
			if (fromNode <= 0) 
			{
				return;
			}
			
			this.logFileSysNode = toNode;
			
			this.fileSystemNode = fromNode;
			
			this.isvPackage=isvPackage;
			
			// The static document is taken from the log node, so copyFile creates its log elements
			// there.
			document=Node.getDocument(toNode);
			
			int[] files =Find.match(fromNode, "?< file>");
			
			/**
			 * Holds the operating system name
			 */
			String os = System.getProperty("os.name").toLowerCase();
			
			isvpzipFile = isvPackage.getisvpZipFile();
			
			for (int index = 0; index < files.length; index++)	
			{
				
				source = Node.getAttribute(files[index], "source", "").trim();		
				
				
				destination = Node.getAttribute(files[index], "destination", "").trim();
				
				// Only the first letter of os.name is checked. Names starting with 'l' get '\'
				// turned into the platform separator, names starting with 'w' get '/' turned into
				// '\', and any other OS keeps the path as written.
				if(os.charAt(0) == 'l')
				{
					destination = destination.replace('\\',File.separatorChar);
				}
				else if(os.charAt(0) == 'w')
				{
					destination = destination.replace('/','\\');
				}
				
				otherDir = Node.getAttribute(files[index], "dir", "").trim();
			
				// Entries missing either source or destination are skipped without error.
				if (!"".equals(source) && !"".equals(destination)) 
				{
					loadFSO(source.trim(),destination.trim(),otherDir.trim());
				}
			}
		}
		catch(NullPointerException npex)
		{
			// Any NullPointerException in the loop, for example from a missing package or zip, is
			// reported as a path problem.
			throw new Exception("Error occured while loading File System Objects. Please verify the path(s) specified.");
		}	
	}
	
	/**
	 *  Resolves the destination path and extracts the source entry of the ISVP to it.
	 * @param source - holds the source attribute file
	 * @param destination - holds the destination attribute file 
	 * @param otherDir - holds the directory other than install or web dir
	 * @throws java.lang.IOException An IOException is thrown 
	 * @throws Exception   
	 * @throws java.lang.IllegalArgumentException   An IllegalArgumentException is thrown 
	 * @throws FileNotFoundException An FileNotFoundException is thrown 
	 */
	private void loadFSO(String source,String destination,String otherDir)
	throws IOException,FileNotFoundException,IllegalArgumentException,Exception
	{
		
		/**
		 * holds the extracted temp folder of the isvp 
		 */
		String isvptmpfolder = ISV_TEMP_FOLDER + "__" + isvPackage.getisvpZipFile().getName();	
	
		// Both parts are always non-empty here, so this never throws.
		if ("".equals(isvptmpfolder))
		{
			throw new Exception(ISV_TEMP_FOLDER + " not Found " +
				"while processing FileSystemObjects");
		}
		
		
		// When dir is "other" (any case), the destination is used exactly as written. Any other
		// dir value is resolved to a base directory.
		if(!OTHER_DIR.equalsIgnoreCase(otherDir))
		{
			
			// destination is non-empty here because load skips empty ones. The separator is
			// prefixed so the substring below keeps the whole relative path.
			if(destination.charAt(0) != new String(FILE_SEPARATOR).charAt(0))
			{

				//If cordys_install or web dir is specified but destination 
				//attribute not prefixed with separator then add the separator.
				//Else it will be appended with the filname and lead to 
				//problems. To avoid this.
				
				destination = FILE_SEPARATOR + destination;
			}
			// The install dir keyword must match exactly, while the web dir keyword ignores case.
			if(CORDYS_INSTALL_DIR.equals(otherDir))
			{
				String installDir = EIBProperties.getInstallDir();
				
				if ("".equals(installDir.trim()))
				{
					throw new Exception("Couldn't read Installation Directory, " +
					"while processing FileSystemObjects");
				}
				
				// After prefixing, indexOf is 0, e.g. install "/opt/app" and "lib/x.jar" give
				// "/opt/app/lib/x.jar".
				destination = installDir + 
					destination.substring(destination.indexOf(FILE_SEPARATOR));
			}
			else if(CORDYS_WEB_DIR.equalsIgnoreCase(otherDir))
			{
				String cordysWebDir = EIBProperties.getWebDir();
				
				if ("".equals(cordysWebDir.trim()))
				{
					throw new Exception("Couldn't read Web Directory, "
						+ "while processing FileSystemObjects");
				}
				
				destination = cordysWebDir + 
					destination.substring(destination.indexOf(FILE_SEPARATOR));
			}
			else
			{
				//read the isvp.xml and see for the prompt to obtain the value
				//which will be prefixed in the destination and be used later	
					
 				int isvpXML = Node.duplicate(isvPackage.getisvpXML());
				if(isvpXML <= 0)
				{
					throw new Exception("Couldn't read the ISVP Definition");
				}
				
				// The component id comes from the parent of the <filesystemobject> node, which
				// limits the prompt search to that component.
				String compId = Node.getAttribute(
						Node.getParent(fileSystemNode), "id","").trim();
				
				int promptNode = -1;
				
				if(compId != "")
				{
					promptNode = Find.firstMatch(isvpXML, "?<promptset><prompts " +
						"componentid=\"" + compId + "\"" + "><prompt " + 
					"id=\"" + otherDir + "\">");
				} 
				else 
				{
					promptNode = Find.firstMatch(isvpXML, "?<prompt " + 
						"id=\"" + otherDir + "\">");
				}
				
				// A prompt that is missing or has an empty value attribute stops the load with the
				// exception below.
				String otherDirPath = Node.getAttribute(promptNode,"value",""); 
				
				if("".equals(otherDirPath))
				{
					throw new Exception("Value not found for " + otherDir + 
						". Please provide a valid path.");
				}

				//If the value of the path ends with the separator and the
				//destination path begins with it (e.g. destination=\app_configs)
				//then remove the separator from the destination before appending.
				if(otherDirPath.endsWith(FILE_SEPARATOR) && destination.charAt(0) 
					== new String(FILE_SEPARATOR).charAt(0))
				{
					
					// Drops the duplicate separator, e.g. "/data/" and "/cfg/a.xml" give
					// "/data/cfg/a.xml" instead of "/data//cfg/a.xml".
					destination = otherDirPath + 
					destination.substring(
						destination.indexOf(FILE_SEPARATOR)+1);
				}
				else
				{
					//the destination path should begin with / always
					destination = otherDirPath + 
						destination.substring(
							destination.indexOf(FILE_SEPARATOR));
				}
			}
		}
		// All branches end here; the entry is extracted to the resolved destination.
		zipUtil.extractEntry(isvpzipFile, source, destination, 
				logFileSysNode);
	}	
	
	/**
	 *  Method that Can be used to copy the directories
	 * @param source - holds the source directory
	 * @param destination - holds the destination directory
	 * @throws java.lang.IOException An IOException is thrown 
	 * @throws Exception   
	 * @throws java.lang.IllegalArgumentException   An IllegalArgumentException is thrown 
	 * @throws FileNotFoundException An FileNotFoundException is thrown 
	 * @see #copyFile(String, String) 
	 */
	private void copyDirectory(File source, String destination)
	throws IOException, FileNotFoundException,Exception
	{
		
	
		// Recursive, depth-first copy. mkdirs result is ignored; an existing directory is fine.
		File fDestination = new File(destination);
		//create the directory and continue
		fDestination.mkdirs();	
		File[] dirContents = source.listFiles();
		
		/**
		 *   gets the number of files in a directory 
		 */
		int noOfItems = dirContents.length;
		/**
		 * name of the current item
		 */
		String curItem;
		/**
		 * Used to get the current source file 
		 */
		String curSource;
		/**
		 * Used to get the current destination file 
		 */
		String curDest;
		
		for(int i = 0; i < noOfItems; i++)
		{
			curItem = dirContents[i].getName();
			
			// Built from the File's string form plus the name, so recursion passes full paths
			// down.
			curSource = source + FILE_SEPARATOR + curItem;
			
			curDest = destination + FILE_SEPARATOR + curItem;
			
			
			if(dirContents[i].isDirectory())
			{
				copyDirectory(new File(curSource),curDest);
			}
			else
			{
				copyFile(curSource,curDest);
			}
		}
	}
	
	/**
	 * Method that Can be used to copy the file
	 * @param source - holds the source file
	 * @param destination - holds the destination file
	 * @throws java.lang.IOException An IOException is thrown 
	 * @throws Exception   
	 * @throws java.lang.IllegalArgumentException   An IllegalArgumentException is thrown 
	 * @throws FileNotFoundException An FileNotFoundException is thrown 
	 * @see #copyDirectory(File, String) 
	 */
	private void copyFile(String source, String destination)
	throws IOException, FileNotFoundException,Exception
	{
		// The destination must contain FILE_SEPARATOR, because its parent directory is taken from
		// the last one.
		File destinationDir = new File(destination.substring(0,
			destination.lastIndexOf(FILE_SEPARATOR)));
		/**If the directories not exists it can create the directory according to 
		 * the given path specified
		 */
		if(!destinationDir.exists())
		{
			destinationDir.mkdirs();
		}
		/**To know whether the file is overwritted or not
		*/
		File fileToCreate = new File(destination);
		boolean isCreated = false;
		//to know whether the file present or not in the 
		//specified location.
		boolean alreadyExists = false;
		// An existing file is replaced and marked as overwritten, so unload will leave it in
		// place.
		if(fileToCreate.exists())
		{
			alreadyExists = true;
			fileToCreate.delete();
		}
		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		
		try 
		{
			//open the files
			fileInputStream = new FileInputStream(source);
			fileOutputStream = new FileOutputStream(destination);
			
			//set up the output buffer
			byte[] buffer = new byte[1024];
			int nrOfBytesRead = 0;
			// read() returns -1 at end of stream; a zero-byte read writes nothing.
			while ((nrOfBytesRead = fileInputStream.read(buffer)) >= 0)
			{
				fileOutputStream.write(buffer, 0, nrOfBytesRead);
			}
			isCreated = true;
		} 
		finally 
		{
			fileInputStream.close();
			fileOutputStream.close();
			//log the destination file path
			if(isCreated)
			{
				// Logging happens only after a full copy. lastModified is read after close, and it
				// is the exact value unload compares against.
				fileToCreate = new File(destination.trim());
				/**
				 * holds the node to log the file
				 */
				int logFileNode = document.createElement("file",logFileSysNode);
				Node.setAttribute(logFileNode,"path",
					fileToCreate.getCanonicalPath());
				Node.setAttribute(logFileNode,"timestamp",
						new Long(fileToCreate.lastModified()).toString());
				if(alreadyExists)
				{
					Node.setAttribute(logFileNode,"overwrite","true");
				}
			}
		}
	}
	
	/**
	 *	Deletes the files logged under the given log node. A file with a
	 *	logged timestamp is only deleted if it has not been modified since
	 *	installation and was not overwritten during installation. Parent
	 *	directories left empty are deleted as well.
	 * @param isvPackage - contain the ISVP related details to process the ISVP
	 * @param fromNode - Element with <filesystemobject> definition
	 * @param toNode - Node to hold the <filesystemobjectlog> definition for rollback
	 * @throws java.lang.Exception  An Exception will be thrown when an error occures during unloading of the ISVP FileSystemObjects
	 */
	public void unload(ISVPackage isvPackage, int fromNode,int toNode)
	throws Exception 
	{
		if (toNode < 0) 
		{
			return;
		}
		/**
		 * Represents the path of the file
		 */
		String path = null;
		
		/**
		 * flag set when the file was overwritten during installation
		 */
		String overwrite = null;
		
		/**
		 * tag that holds the timestamp of the file extracted from ISVP 
		 */
		String strTimeStamp = null;
		
		/**
		 * tag that holds the timestamp of the file extracted from ISVP in long
		 */
		long  timeStamp= 0;		
		
		/**
		 * used to know the error has occured or not
		 */
		boolean isError = false;
		
		/**
		 * holds the paths of the files that could not be deleted
		 */
		String errorString = "";
		
		/**
		 * holds the instance of file
		 */
		File curFile = null;
		
		/**
		 * holds the parent file of the instance 
		 */
		File parent =  null;
		
		int file = Node.getFirstChild(toNode);
		while (file > 0)	
		{
			path = Node.getAttribute(file, "path", "").trim();
			
			strTimeStamp = Node.getAttribute(file, "timestamp", null);
			
			if(strTimeStamp!=null && !"".equals(strTimeStamp.trim()))
			{
				// A non-numeric timestamp throws NumberFormatException and stops the unload.
				timeStamp = new Long(strTimeStamp).longValue();
			}
			overwrite = Node.getAttribute(file, "overwrite", null);
			
			if (!"".equals(path)) 
			{
				curFile = new File(path);
				
				if(curFile.exists())
				{
					
					parent = curFile.getParentFile();
					//check the timestamp and delete the file
					if(timeStamp>0)
					{
						//Only delete the file if the timestamp of the 
						//file has not been changed since installation
						//and only if the file was not overwritten during
						//Installation
						if(curFile.lastModified() == timeStamp && 
							overwrite == null)
						{
							// A failed delete does not stop the loop; all failing paths are
							// reported together in one exception at the end.
							if(!curFile.delete())
							{
								if(!isError)
								{
									isError = true;
								}
								errorString = errorString + 
									curFile.getAbsolutePath()+" ";
							}
						}
					}
					else
					{
						//Just delete the file which is required.
						curFile.delete();
					}
					//Just delete all the parent directories if they are empty.	
					while(parent.listFiles().length == 0)
					{
						curFile = parent.getParentFile();
						parent.delete();
						parent = curFile;
					}
				}
			}
			file = Node.getNextSibling(file);
		}
		
		if(isError)
		{
			throw new Exception(errorString+" could not be deleted");
		}
		return;
	
	}
	
	/**
	 * Overloaded ISVContentManager.rollBack Method
	 * @param fsoLog - String representation of the logFSO content
	 */

	public void rollback(String fsoLog)
	{
		if("".equals(fsoLog)) return;
		try
		{
			// Rollback may run before load has set the static document.
			if(document == null) document = new Document();
			// The parsed log is the node unload walks. The fromNode argument is not read by
			// unload.
			unload(isvPackage,logFileSysNode,document.parseString(fsoLog));
		}
		catch(Exception e)
		{
			// Rollback errors are logged only, never rethrown.
			if(isvpLogger.isErrorEnabled())
				isvpLogger.error("Exception during rollBack " + e.toString(), e);
		}
	}
}
