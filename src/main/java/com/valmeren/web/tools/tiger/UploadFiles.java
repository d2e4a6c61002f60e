/*
 * Decodes a MIME Base64 file body and writes it into a folder under the web directory's
 * wcpdev/java path. The subfolder path is built from the data of the nodes that match "?<name>" in
 * the folder XML, taken in the order returned. Canonical paths must stay inside the base, or the
 * write is refused. The parsed folder XML is deleted in the finally block.
 */
package com.valmeren.web.tools.tiger;

import com.valmeren.soap.SOAPFault;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import java.util.Base64;

public class UploadFiles 
{

	/**
	 * One static parser shared by every toXML call.
	 */
	private static Document document = new Document();
	
	public static void uploadFiles(String fileName,String fileContent,String folderInfo) throws SOAPFault
	{
		FileOutputStream out = null;
		Base64.Decoder dec = null;
		byte[] fileInfo = null; 
		int folderXML = 0;
		String fullPath = "";
		try
		{
			dec = Base64.getMimeDecoder();
			folderXML = toXML(folderInfo);
			int folders[] = Find.match(folderXML, "?<name>");
			
			String basePath = EIBProperties.getWebDir() 
						  + File.separator + "wcpdev" 
						  + File.separator + "java" 
						  + File.separator;
			String path = basePath;
			int folder = 0;
			for (int j=0; j<folders.length; j++)
			{
				folder = folders[j];
				// Each matched node adds one segment, so nodes holding "a" and "b" give base/a/b/.
				path = path + Node.getData(folder) + File.separator;
			}
			
			fileInfo = dec.decode(fileContent);
			// Canonical forms resolve segments such as "..", so a path that climbs out of the base
			// fails the check below.
			File baseDir = new File(basePath).getCanonicalFile();
			File file = new File(path);
			fullPath = path + fileName;
			if (!isInside(baseDir, file.getCanonicalFile())
					|| !isInside(baseDir, new File(fullPath).getCanonicalFile()))
				throw new IOException("Path is outside the upload folder: " + fullPath);
			if (!file.isDirectory())
				file.mkdirs(); 
			
			out = new FileOutputStream(fullPath);
			
			out.write(fileInfo);
			out.close();
		}
		catch(IOException ex)
		{
			// Any I/O failure, including the outside-path check, reaches the caller as a SOAP
			// fault carrying the exception message.
			throw new SOAPFault("File Upload Error", ex.getMessage());
		}
		finally
		{
			if (folderXML != 0)
				Node.delete(folderXML);
		}
	}
	
	private static boolean isInside(File baseDir, File candidate)
	{
		String base = baseDir.getPath();
		String target = candidate.getPath();
		// Appending the separator keeps a base of /x/java from matching /x/javax.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	
	private static int toXML(String xmlAsString) 
	{
		try {
			return document.parseString(xmlAsString);
		} catch (Throwable t) {
			// Parse failures are rethrown unchecked, so they escape the IOException handler above.
			throw new RuntimeException(t.toString());
		}
	}

}
