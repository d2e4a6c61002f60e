package com.valmeren.contentmanagement;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.util.ZipUtil;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Executes SQL Scripts
 */
public class ISVDatabaseManager extends ISVContentManager 
{
	/**
	 * constant with the name of the Temp folder
	 */
	private final String ISV_TEMP_FOLDER = System.getProperty("user.home")							
	+ FILE_SEPARATOR + "_isvtemp";
	
	/**
	 * Holds the ISVP related details needed to extract the ISVP contents
	 */
	private ISVPackage isvPackage;
	
	/**
	 * Holds the XML mapped to the document of the incoming node
	 */
	static Document document = null;
	
	/**
	 * Passes the ISVPackage and script  to the <b>executeScript()</b> method
	 * to run the scripts
	 * @param isvPackage - contain the ISVP related details to process the ISVP
	 * @param dbschemaObjNode - Node representing the schema object
	 * @param logcontentItem - not used
	 * @throws java.lang.Exception  An Exception will be thrown  when an error occures during processing of the ISVP Database object 
	 */
	public void load(ISVPackage isvPackage,int dbschemaObjNode,int logcontentItem) throws Exception
	{
		// A node id of zero or below means there is no schema definition, so nothing is run.
		if (dbschemaObjNode <= 0) 
		{
			return;
		}
		
		this.isvPackage = isvPackage;
		
		// Kept in a static field, so every instance shares the document of the most recent call;
		// the text nodes holding the statements are created in it.
		document = Node.getDocument(dbschemaObjNode);
		int[] schemaObjects = Find.match(dbschemaObjNode,
			"?<dbschema><schema>");
		
		String script = null;
		for (int index = 0; index < schemaObjects.length; index++) 		
		{
			// Only schemas with a non-blank loader attribute run a script; each script is sent as
			// its own request, in document order.
			script = Node.getAttribute(schemaObjects[index], "loader", "").trim();	
			
			if (!"".equals(script)) 
			{
				executeScript(script);
			}	
		}
	}
	
	/**
	 *  @param  srcFile  script to be executed 
	 *  @throws	FileNotFoundException,IllegalArgumentException,IOException, Exception.
	 */
	private void executeScript(String srcFile)
    		throws FileNotFoundException,IOException, Exception
	{
		if (srcFile.trim().length() == 0)
		{
			throw new IllegalArgumentException("ISVDatabaseManager : script missing");
		}
		
		// Read but not used below; path handling depends on FILE_SEPARATOR only.
		String osname = System.getProperty("os.name").toLowerCase();
		BufferedReader bufReader= null; 
		String ddlStmnt = "";
		String line = "";
		int soapHandler=0;
		
		try 
		{
			if (!connector.isOpen()) 
			{
				connector.open();
			}
			connector.setTimeout(0);
		
			try
			{
				// This method node is created only to reach the SOAP body. It is deleted right
				// away, and the body is then filled with one ExecuteDDL per statement.
				soapHandler = connector.createSOAPMethod("http://schemas.cordys.com/1.1/metadata/oledb",
					"ExecuteDDL"); 
			}
			catch (DirectoryException de)
			{
				// for older jdbc connector
				soapHandler = connector.createSOAPMethod("http://schemas.cordys.com/1.0/metadata/jdbc",
					"ExecuteDDL");
			}
			// get soap body
			int bodyNode=Node.getParent(soapHandler);
			
			// delete the exeuteddl method node
			Node.delete(soapHandler);
		
			// Per-package temp folder, e.g. user.home "/home/u" and zip "app.isvp" give
			// "/home/u/_isvtemp__app.isvp".
			String isvptmpfolder = ISV_TEMP_FOLDER + "__" + isvPackage.getisvpZipFile().getName();
			if ("".equals(isvptmpfolder))
			{
				throw new Exception("ISVDatabaseManager " + ISV_TEMP_FOLDER 
						+ " not Found");
			}
			
			ZipUtil zutil = new ZipUtil();
			zutil.extractEntry(isvPackage.getisvpZipFile(), srcFile,
				isvptmpfolder, 0);
			
			// Only the last path segment is kept, so "sql\create.sql" or "sql/create.sql" is read
			// as "<temp folder>/create.sql".
			if (srcFile.indexOf("\\")  != -1)
				srcFile=srcFile.substring(srcFile.lastIndexOf("\\")+1);
			else if (srcFile.indexOf("/") != -1)
				srcFile=srcFile.substring(srcFile.lastIndexOf("/")+1);
			
			srcFile=isvptmpfolder + FILE_SEPARATOR + srcFile;
		
			bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(srcFile),"UTF-8"));
		
			StringBuffer buffer=new StringBuffer(ddlStmnt);
			int execDDL=0;
		
			try
			{
				// Template method node, duplicated once per statement and deleted after the loop.
				execDDL = connector.createSOAPMethod("http://schemas.cordys.com/1.1/metadata/oledb",
					"ExecuteDDL"); 
			}
			catch (DirectoryException de)
			{
				// for older jdbc connector
				execDDL = connector.createSOAPMethod("http://schemas.cordys.com/1.0/metadata/jdbc",
					"ExecuteDDL");
			}
		
			int index=0;
			// A statement ends on any line containing ';'. Lines are trimmed and joined with '\n'
			// until then.
			while((line = bufReader.readLine()) !=null)
			{		
				if(line.trim()!="")
				{
					buffer.append(line.trim()).append('\n');		
				}
		
				index=line.indexOf(";");
			
				if(index>=0)
				{
					ddlStmnt=buffer.toString();
					// Only the text before the first ';' in the buffer is sent; the rest of that
					// line is dropped.
					ddlStmnt=ddlStmnt.substring(0, ddlStmnt.indexOf(";"));
					// delete() clamps the end to the current length, so this empties the buffer.
					buffer.delete(0, buffer.capacity());
				
					// duplicate execute DDL Method
					int execdupNode=Node.duplicate(execDDL);
				
					// append text node
					int textNode=document.createText(ddlStmnt);
					Node.duplicateAndAppendToChildren(textNode, textNode, execdupNode);
		
					// Each statement goes in as a separate ExecuteDDL under the same body, so the
					// whole script is sent in one request.
					Node.duplicateAndAppendToChildren(execdupNode, execdupNode, bodyNode);			
				}
			}
		
			// Deletes the SOAP Method
			Node.delete(execDDL);
		
			// get the soap envelope node
			int soapenvelNode=Node.getParent(bodyNode);
		
			updateUserDetails(soapenvelNode);
		
			if(isvpLogger.isDebugEnabled())
			{
				isvpLogger.debug("ExecuteDDL Request : \n " + Node.writeToString(soapenvelNode, true));
			}
			// send the ExecuteDDL request
			int response = connector.sendAndWait(soapenvelNode, 0);
			if(isvpLogger.isDebugEnabled())
			{
				isvpLogger.debug("ExecuteDDL Response : \n " +  Node.writeToString(response, true));
			}
		
			// A fault anywhere in the response fails the script, with the fault XML as the
			// message.
			int fault =Find.firstMatch(response, "?<SOAP:Fault>");
			if (fault > 0)
			{
				throw new Exception(Node.writeToString(fault, true));
			}
		}
		finally 
		{
				try 
				{
					// bufReader is still null if the reader was never opened; the resulting
					// NullPointerException is swallowed so the original error propagates.
					bufReader.close();
				}
				catch(NullPointerException npe)
				{}
		}
	}
	
	/**
	 * Passes the ISVPackage and script  to the <b>executeScript()</b>
	 * method to run the scripts
	 * @param isvPackage - contain the ISVP related details to process the ISVP
	 * @param dbschemaObjNode - Node representing the schema object
	 * @param logcontentItem - not used
	 * @throws java.lang.Exception  An Exception will be thrown  when an error occures during processing of the ISVP Database object 
	 */
	public void unload(ISVPackage isvPackage,int dbschemaObjNode, int logcontentItem) 
	throws Exception 
	{
		if (dbschemaObjNode <= 0) 
		{
			return;
		}
		
		this.isvPackage = isvPackage;
		
		document = Node.getDocument(dbschemaObjNode);
		int[] schemaObjects =  Find.match(dbschemaObjNode,"?<dbschema><schema>");
		
		String unloadscript = null;
		for (int index = 0; index < schemaObjects.length; index++) 
		{
			// Same as load, but runs the unloader attribute of each schema.
			unloadscript = Node.getAttribute(schemaObjects[index], "unloader", "").trim();
			
			if (!"".equals(unloadscript)) 
			{
				executeScript(unloadscript);
			}		
		}
	}
}
