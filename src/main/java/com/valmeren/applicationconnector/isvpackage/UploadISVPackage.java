package com.valmeren.applicationconnector.isvpackage;

import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;


/**
 * Class to upload the ISV Packages into the cordys
 * system
 * 
 */
class UploadISVPackage extends ISVPackageMethod 
{	
	/**
	 * Represents name of isv file.
	 */
	private String fileName = null;

	/**
	 * Represents the base64 encoded content 
	 * of the isv file.
	 */
	private int contentNode = 0;

	/**
	 * Represents the response node
	 */
	int responseNode = 0;

	/**
	 * The prepare method validates the request.
	 * reads the file name and content. if everything
	 * is successfull and valid will return true
	 * otherwise false.
	 * 
	 */
	boolean prepare()
	{
		int requestNode = request.getXMLNode();
		responseNode = response.getXMLNode();

		// A missing name element yields null, which is rejected with a fault before commit can
		// build a path from it.
		fileName = Find.firstData(requestNode, "?<UploadISVPackage><name>",null);		
		if(fileName == null)
		{
			if(isvpLogger.isWarningEnabled())
				isvpLogger.warn("file name missing in the upload request"+
							Node.writeToString(requestNode, true));

			int detail = response.createSOAPFault("ISV.Exception", 
							"file name missing in the upload request");
							
			Node.getDocument(detail).createTextElement("errorcode", 
								"WCP-5-0002", detail);

			Node.getDocument(detail).createTextElement("errordescription", 
							"Incorrect request protocol", detail);

			return false;
		}

		// The content element's children hold the base64 chunks that commit() decodes in order.
		contentNode = Find.firstMatch(requestNode, "?<UploadISVPackage><content>");
		if(contentNode <= 0)
		{
			if(isvpLogger.isWarningEnabled())
				isvpLogger.warn("file content missing in the upload request "+
							Node.writeToString(requestNode, true));

			int detail = response.createSOAPFault("ISV.Exception", 
							"file content missing in the upload request");
							
			Node.getDocument(detail).createTextElement("errorcode", 
								"WCP-5-0002", detail);

			Node.getDocument(detail).createTextElement("errordescription", 
							"Incorrect request protocol", detail);

			return false;
		}
		return true;
	}

	/** 
	 * If the prepare method returns true, then this method
	 * is called. Upload method creates the file under isvcontent
	 * directory.
	 * 
	 */
	void commit()
	{
		// decode the base64 data
		java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();

		FileOutputStream fout = null;
	
		try 
		{
			// byte buffer to hold the data
			byte[] fileInfo;

			String isvPackagesDir = new StringBuffer(ISV_CONTENT_DIR).append(FILE_SEPARATOR)
				.append("packages").append(FILE_SEPARATOR).toString();

			// create the packages directory, if it is not created
			File file = new File(isvPackagesDir);
			if (!file.exists()) 
			{
				// The mkdirs result is not checked; if it fails, opening the stream throws
				// IOException and the file fault is returned.
				file.mkdirs();
			}
			
			// only the last name component is used, so the file stays in the packages directory
			String dest = new StringBuffer(isvPackagesDir).append(new File(fileName).getName()).toString();

			// An existing file is deleted first because the stream below opens in append mode and
			// would otherwise add to old content.
			File oldIsvpFile = new File(dest);
			if (oldIsvpFile.exists())
			{
				oldIsvpFile.delete();
			}

			// open the file for appending
			fout = new FileOutputStream(dest, true);

			// decode every base64 chunk
			int nextNode = Node.getFirstChild(contentNode);
			// Each child node is decoded and written in document order. A content element with no
			// children produces an empty file.
			while (nextNode > 0) 
			{
				String fileContent = Node.getData(nextNode);

				// decode the buffer
				fileInfo = decoder.decode(fileContent);

				fout.write(fileInfo);

				// process the next chunk
				nextNode = Node.getNextSibling(nextNode);
			}

			if(isvpLogger.isDebugEnabled())
				
				isvpLogger.debug("Uploaded "+fileName+ " to isvpackages directory");

			// set the URL in the response
			Node.getDocument(responseNode).createTextElement("url", getURL(), responseNode);
		} 
		catch(java.io.IOException ioException)
		{
			if(isvpLogger.isErrorEnabled())
				isvpLogger.error("Could not create the file", ioException);

			int detail = response.createSOAPFault("Server.Exception", 
							"Could not create the file ioException"
							+ioException.getMessage());
							
			Node.getDocument(detail).createTextElement("errorcode", 
								"WCP-5-0073", detail);

			Node.getDocument(detail).createTextElement("errordescription", 
							"Unable to create file", detail);

			// The fault is already set on the response, so the exception is not rethrown and the
			// transaction continues.
			ioException.printStackTrace();
		}
		catch(Exception generalException)
		{
			if(isvpLogger.isErrorEnabled())
				isvpLogger.error("Could not create the file", generalException);

			int detail = response.createSOAPFault("Server.Exception", 
							"Could not create the file "+ 
							generalException.getMessage());
							
			Node.getDocument(detail).createTextElement("errorcode", 
								"WCP-5-0073", detail);

			Node.getDocument(detail).createTextElement("errordescription", 
							"Unable to create file", detail);

			generalException.printStackTrace();	
		}
		finally 
		{

			// The stream is null if the failure happened before it was opened.
			if (fout != null) 
			{
				try 
				{
					// close the file. ignore the exceptions.
					fout.close();
				}
				catch (Exception ignored)
				{
					// ignore the exception
				}
			}
		}
	}

	// return the URL of the isv package that was just uploaded
	private String getURL() 
	{
		try
		{
			// The URL uses fileName as given, while the stored file uses only its last name
			// component, so the two can differ.
			return new StringBuffer("http://").append(getHostName())
			.append("/cordys/wcp/isvcontent/packages/")
			.append(fileName).toString();
		}
		catch(UnknownHostException unkownHost)
		{
			if(isvpLogger.isErrorEnabled())
				isvpLogger.error("Could not form URL for uploaded file", unkownHost);
			// When the host is unknown, the response gets an empty url element instead of a fault.
			return "";
		}
	}

	/**
	 * Get the host name.
	 */
	private String getHostName() throws UnknownHostException
	{
		InetAddress localhost = InetAddress.getLocalHost();
		
		int firstDot = localhost.getHostName().indexOf('.');
		// As in ListISVPackages, the host name is cut at the first dot, e.g. "web01.example.org"
		// becomes "web01".
		if(firstDot > 0)
		{
			// Only the host name is returned
			return (localhost.getHostName().substring(0, firstDot));
		}
		else
		{
			// No domain part, return the name as it is
			return localhost.getHostName();
		}	
	}
}
