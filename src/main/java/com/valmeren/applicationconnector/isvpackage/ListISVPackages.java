package com.valmeren.applicationconnector.isvpackage;

import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * Class to list the uploaded packages.
 * ListISVPackages method has one parameter called type which
 * can be isvpackage or isvcomponent.
 * 
 */
class ListISVPackages extends ISVPackageMethod 
{
	/**
	 * Represents type of the ISV file - can be isvcomponent
	 * or isvpackage.
	 */
	private String isvFileType = null;
	
	/**
	 * Represents isvcomponent
	 */
	private final String ISV_COMPONENT = "isvcomponent";
	
	/**
	 * Represents isvpackage
	 */
	private final String ISV_PACKAGE = "isvpackage";


	/**
	 *If the prepare method returns true then this method is called.
	 * It gets the file names based on the type from isvcontent
	 * directory and then forms urls.
	 * These urls will be returned in the response.  
	 * 
	 */
    void commit()
    { 
		// Stays the install directory only when the type matches neither constant, and prepare()
		// rejects that case before commit runs.
		String locationDir = EIBProperties.getInstallDir();
		String isvExtn = null;
		String folderStructure = null;

		// The type is compared case-insensitively, so "ISVComponent" and "isvcomponent" both
		// select the component branch.
		if(ISV_COMPONENT.equalsIgnoreCase(isvFileType))
		{
			locationDir = this.getISVCDir();	
			isvExtn = "isvc";

			String dirs = this.getDirectoryStructure(organizationalContext);			
			// Backslash separators are turned into forward slashes because this path becomes part
			// of a URL, not a file path.
			dirs = dirs.replace('\\','/');

			folderStructure = new StringBuffer().append("/cordys/wcp/isvcontent/components")
									  .append(dirs)
									  .append("/").toString();
		}
		else if(ISV_PACKAGE.equalsIgnoreCase(isvFileType))
		{
			locationDir = new StringBuffer(ISV_CONTENT_DIR).append(FILE_SEPARATOR)
				.append("packages").toString();
			isvExtn = "isvp";

			folderStructure = "/cordys/wcp/isvcontent/packages/";
		}
		
		File directory = new File(locationDir);

		// A missing directory is not a fault; the response then carries no url elements.
		if(!directory.exists())
			return;
		 
		String[] files = directory.list();
		String hostName;
		try
		{
			hostName = this.getHostName();
		}
		catch(UnknownHostException exception)
		{
			if(isvpLogger.isErrorEnabled())
				isvpLogger.error("Unable to read the hostName", exception);

			int detail = response.createSOAPFault("Server.Exception", 
							"Unable to read the hostName");
							
			Node.getDocument(detail).createTextElement("errorcode", 
								"WCP-5-0060", detail);

			Node.getDocument(detail).createTextElement("errordescription", 
							"Unable to read the host name", detail);
			return;
		}

		// Only names ending in the type's extension are listed, so other files in the same
		// directory are skipped.
		for(int i=0; i<files.length; i++)
		{
			Document resDocument = Node.getDocument(response.getXMLNode());
			// For each file with the matching extension add the URL 
			if (files[i].endsWith(isvExtn)) 
			{
				String url = new StringBuffer().append("http://").append(hostName)
							.append(folderStructure)
							.append(files[i]).toString();

				resDocument.createTextElement("url", url, response.getXMLNode());
			}
		}
    }

	/**
	 * Get the host name.
	 */
	private String getHostName() throws UnknownHostException
	{
		InetAddress localhost = InetAddress.getLocalHost();
		
		// The domain part is dropped, e.g. "web01.example.org" becomes "web01". A name starting
		// with a dot (firstDot 0) is kept whole.
		int firstDot = localhost.getHostName().indexOf('.');
		if(firstDot > 0)
		{
			// Only the host name
			return (localhost.getHostName().substring(0, firstDot));
		}
		else
		{
			// No domain part, return the name as it is
			return localhost.getHostName();
		}	
	}

	/**
	 * Check for the isv file type, reads it and validates it.
	 * If it is valid returns true otherwise false.
	 * 
	 */
	boolean prepare()
	{
    	int requestNode = request.getXMLNode();

		// A missing type element yields null, which is answered with a client fault instead of
		// listing anything.
		isvFileType = Find.firstData(requestNode, "?<ListISVPackages><type>",null);
		if(isvFileType == null)
		{
			if(isvpLogger.isWarningEnabled())
				isvpLogger.warn("isv file type missing in the request "+
							Node.writeToString(requestNode, true));

			int detail = response.createSOAPFault("Client.Invalid", 
							"isv file type missing in the request");
							
			Node.getDocument(detail).createTextElement("errorcode", 
								"WCP-5-0002", detail);

			Node.getDocument(detail).createTextElement("errordescription", 
							"Incorrect request protocol", detail);

			return false;
		}

		if( (!ISV_COMPONENT.equalsIgnoreCase(isvFileType)) &&
			(!ISV_PACKAGE.equalsIgnoreCase(isvFileType)))
		{
			if(isvpLogger.isWarningEnabled())
				isvpLogger.warn("Could not understand the file type "+
							Node.writeToString(requestNode, true));

			int detail = response.createSOAPFault("Client.Invalid", 
							"Could not understand the file type");
							
			Node.getDocument(detail).createTextElement("errorcode", 
								"WCP-5-0054", detail);

			Node.getDocument(detail).createTextElement("errordescription", 
							"Invalid file type", detail);

			return false;
		}

		// This checks only that the install directory can be read; commit() depends on it as the
		// default location.
		if(EIBProperties.getInstallDir() == null)
		{
			if(isvpLogger.isErrorEnabled())
				isvpLogger.error("Could not read cordys installation directory ");

			int detail = response.createSOAPFault("Server.Missing", 
							"Registry lookup failed");
							
			Node.getDocument(detail).createTextElement("errorcode", 
								"WCP-5-0061", detail);

			Node.getDocument(detail).createTextElement("errordescription", 
							"Unable to read the entries from the registry", detail);
			return false;
		}
		return true;
	}

    /**
     * The component directory is nested under the organization path built by
     * getDirectoryStructure.
     */
    private String getISVCDir()
    {
    	String dirs = this.getDirectoryStructure(organizationalContext);

		return new StringBuffer(ISV_CONTENT_DIR).append(FILE_SEPARATOR)
			.append("components").append(dirs).toString();
	}

	private String getDirectoryStructure(String context)
	{
		StringBuffer dir = new StringBuffer();
			
		// Each comma-separated part of the context must contain "=", otherwise indexOf returns -1
		// and substring throws.
		StringTokenizer orgs = new StringTokenizer(context, ",");
			
		while(orgs.hasMoreTokens())
		{
			String orgCN = orgs.nextToken();
			// The key and value are joined with the "=" removed, e.g. "o=acme" gives "oacme".
			String value = new StringBuffer().append(
					orgCN.substring(0, orgCN.indexOf("=")))
					.append(orgCN.substring(orgCN.indexOf("=") + 1)).toString();
							
			// Parts that reduce to whitespace only are skipped so they add no empty directory
			// level.
			if (value.trim().length() == 0)
			{
				continue;
			}

			// Each part is inserted at the front, which reverses the order. For example "cn=a,o=b"
			// gives "/ob/cna", the outermost part first.
			dir.insert(0, new StringBuffer().append(FILE_SEPARATOR).append(value).toString());
		}

		return dir.toString();
	}
}
