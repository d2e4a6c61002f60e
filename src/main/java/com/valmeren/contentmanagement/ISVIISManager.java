package com.valmeren.contentmanagement;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;

/**
 * This class holds the  method to create virtual directory
 * 
 * @see com.valmeren.contentmanagement.IWebServerManager
 */
public class ISVIISManager implements IWebServerManager 
{
	private static final String IISMANAGER_LIBRARY_NAME = "eib4java";

	private static final String CORDYS_INSTALL_DIR = "cordys_install_dir";
	
	private static final String CORDYS_WEB_DIR = "cordys_web_dir";

	/**
	 * Bit values match the virtualRootPermission note above createVirtualRoot.
	 */
	private static final int READ_PERMISSION = 0x1;

	private static final int WRITE_PERMISSION = 0x2;

	private static final int EXCEUTE_PERMISSION = 0x4;

	private static final int EXECUTE_SCRIPT_ONLY = 0x200;

	/**
	 * Bit values match the virtualRootAuthType note above createVirtualRoot.
	 */
	private static final int ANONYMOUS_TYPE = 0x1;

	private static final int BASIC_TYPE = 0x2;
	
	static Document document = null;
	
	static CordysLogger isvpLogger = CordysLogger
	.getCordysLogger("Cordys.Integrator.ApplicationConnector.ISVP");

	public void connectToIIS() {
		IISAdmin.connect();
	}

	public void disConnectFromIIS() {
		IISAdmin.disconnect();
	}

	// virtualRootAuthType: 0x1 anonymous, 0x2 basic authentication
	// virtualRootPermission: 0x1 read, 0x2 write, 0x4 execute, 0x200 scripts only
	public void createVirtualRoot(String virtualRootName,
			String physicalPath, long virtualRootAuthType,
			long virtualRootPermission, long siteNumber) {
		IISAdmin.createVirtualRoot(virtualRootName, physicalPath, virtualRootAuthType, virtualRootPermission, siteNumber);
	}

	public void deleteVirtualRoot(String virtualRootName,
			long siteNumber) {
		IISAdmin.deleteVirtualRoot(virtualRootName, siteNumber);
	}

	/**
	 * @see com.valmeren.contentmanagement.IWebServerManager#connect()
	 */
	public void connect() throws Exception 
	{
		connectToIIS();
	}

	/**
	 * @see com.valmeren.contentmanagement.IWebServerManager#disConnect()
	 */
	public void disConnect() throws Exception 
	{
		disConnectFromIIS();
	}

	/**
	 * This Method will  
	 * <li>   Prepare the parameters for creating the virtual directory 
	 * 
	 * @param isvPackage
	 *            ISVPackage Object
	 * @param virtualRootNode
	 *            Node representing the eib_virtualroot object
	 * @param logIISContentNode
	 *            Node to hold the virtualroot definition while rollback
	 * @see com.valmeren.contentmanagement.IWebServerManager#prepareVirtualRoot(com.valmeren.contentmanagement.ISVPackage, int, int)
	 */
	public void prepareVirtualRoot(ISVPackage isvPackage, int virtualRootNode,
			int logIISContentNode) throws Exception 
	{
		//set the virtual directory name
		String virtualRootName = "";
		try 
		{
			//Reading the virtual root node
			document = Node.getDocument(virtualRootNode);
			
			//Reading the virtual root name
			virtualRootName = Node.getAttribute(virtualRootNode, "alias", "")
				.trim();
				
			if (virtualRootName.equals(""))
				throw new Exception("Virtual Root Name Should be Specified");			
			
			//Creating node to log the iis content
			int logVirtualRootNode = document.createElement("vitualroot");
			Node.setAttribute(logVirtualRootNode,"alias",virtualRootName);
			// Always site 1, matching the site number passed to createVirtualRoot and
			// deleteVirtualRoot.
			Node.setAttribute(logVirtualRootNode,"sitenumber","1");
			Node.setAttribute(logVirtualRootNode,"webserver","iis");
			
			
			//Reading the Physical Path
			String physicalPath = Node.getAttribute(virtualRootNode,
					"physicalpath", "").trim();
					
			// Check to see whether  physical path is specifed or not
			if (physicalPath.equals(""))
				throw new Exception("For " + virtualRootName
						+ "Virtual Directory PhysicalPath should be specified");			
			
			//prepare the Physical Path
			String completePath = preparePhysicalPath(physicalPath,
					isvPackage, virtualRootNode);
					
			//preparing the authentication type based on the authtype element
			long authTypeValue = 0;
			String authTypeStr = "";
			int authTypeNode = 0;
			
			authTypeNode = Find.firstMatch(virtualRootNode, "?<authtype>");
			
			if (authTypeNode != 0)
				authTypeStr = Node.getData(authTypeNode);

			// Any value other than anonymous or basic leaves the auth type at 0.
			if (authTypeStr.equalsIgnoreCase("anonymous"))
				authTypeValue |= ANONYMOUS_TYPE;
			if (authTypeStr.equalsIgnoreCase("basic"))
				authTypeValue |= BASIC_TYPE;
				
			//Initializing the permissions with read and script only permissions
			long permissionsValue = READ_PERMISSION | EXECUTE_SCRIPT_ONLY;
			
			// On any failure the root is deleted and created once more; a second failure goes to
			// the outer catch.
			try {
				
				//creating the virtual directory in iis
				createVirtualRoot(virtualRootName, completePath, authTypeValue,
					permissionsValue, 1);
				}
			catch(Exception anyException)
			{
				// if the virtual directory exist, and Deleting the virtual Directory and Crating new one 
				deleteVirtualRoot(virtualRootName,1);
				createVirtualRoot(virtualRootName, completePath, authTypeValue,
					permissionsValue, 1);	
			}
			
			//appending the log iis virtual root node
			Node.appendToChildren(logVirtualRootNode,logIISContentNode);			
	
		} catch (Exception loadingException) 
		{
			if (isvpLogger.isErrorEnabled()) 
			{
				isvpLogger.error("Exception Occured  For Virtual Root "
						+ virtualRootName + ":"
						+ loadingException.getMessage(), loadingException);
			}
			
			// The original exception is logged above; only its message is carried in the rethrown
			// one.
			throw new Exception("While Creating Virtual Root " + virtualRootName
					+ ": " + loadingException.getMessage());
		}
	}

	/**
	 * Reads the physical path details from the node passed and sets the value
	 * from the isvp.xml file. if cordys_install_dir or cordys_web_dir then prepares
	 * the location getting information from EIBProperties class and puts
	 * the actual path
	 *
	 * @param physicalPath
	 * 					physical path as String
	 * @param isvPackage
	 * 					ISVPackage object that has info required
	 * @param virtualRootNode
	 * 					Node that has the virtual root objects
	 *
	 */
	private String preparePhysicalPath(String physicalPath,
			ISVPackage isvPackage, int virtualRootNode)
		throws Exception
	{
		//Replaces data in the path with the proper .
		physicalPath = physicalPath.replace('/', '\\');
		
		String installDir = "";
		
		int index = 0;
		
		if ((index = physicalPath.indexOf(File.separatorChar)) >= 0) {
			installDir = physicalPath.substring(0,index);
		} else {
			installDir = physicalPath;
		}
		// Example: "cordys_install_dir/site" becomes "cordys_install_dir\site" and resolves to the
		// install dir + "\site".
		if (CORDYS_INSTALL_DIR.equals(installDir)) 
		{
			String cordysInstallDir = EIBProperties.getInstallDir();
			
			if ("".equals(cordysInstallDir))
			{
				throw new Exception("Couldn't read Cordys Installation Directory, " +
				"while Creating Virtual Directory");
			}
			
			try
			{
				// With no separator, indexOf gives -1 and substring throws. A bare keyword
				// therefore resolves to the directory itself.
				return cordysInstallDir +
				physicalPath.substring(physicalPath.indexOf(File.separatorChar));
			}
			catch(IndexOutOfBoundsException ibex)
			{
				return cordysInstallDir;
			}
		}
		else if(CORDYS_WEB_DIR.equals(installDir))
		{
			String cordysWebDir = EIBProperties.getWebDir();
			
			if ("".equals(cordysWebDir))
			{
				throw new Exception("Couldn't read Cordys Web Directory, " +
				"while Creating Virtual Directory");
			}
			
			try
			{
				return cordysWebDir +
				physicalPath.substring(physicalPath.indexOf(File.separatorChar));
			}
			catch(IndexOutOfBoundsException ibex)
			{
				return cordysWebDir;
			}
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
			
			// The component id is read two levels up from the virtual root node, one level further
			// than for file system objects.
			String compId = Node.getAttribute(
					Node.getParent(Node.getParent(virtualRootNode)), "id","").trim();
			int promptNode = -1;
			if(compId != "")
			{
				promptNode = Find.firstMatch(isvpXML, "?<promptset><prompts " +
					"componentid=\"" + compId + "\"" + "><prompt " + 
				"id=\"" + installDir + "\">");
			} 
			else 
			{
				promptNode = Find.firstMatch(isvpXML, "?<prompt " + 
					"id=\"" + installDir + "\">");
			}
			
			String otherDirPath = Node.getAttribute(promptNode,"value","");
			
			if("".equals(otherDirPath))
			{
				throw new Exception("Value not found for " + installDir + 
					". Please provide a valid path.");
			}
			
			//Replaces data in the path with the proper .
			//if not replaced properly it won't create the virtual root.
			otherDirPath = otherDirPath.replace('/', '\\');
			
			try
			{
				return otherDirPath +
				physicalPath.substring(physicalPath.indexOf(File.separatorChar));
			}
			catch(IndexOutOfBoundsException ibex)
			{
				return otherDirPath;
			}
		}
	}
	

	
	/**
	 *This Method will calculate the permission based on the permission node in the vitual root
	 * 
	 * @param permissionNode
	 *	          permission Node
	 */
	private long setPermissions(int permissionNode) 
	{
		// Each attribute defaults to false. Example: read="true" and execute="true" give 0x1 | 0x4
		// = 0x5.
		long permission = 0;
		String permissionStr = Node.getAttribute(permissionNode, "read",
				"false");		
		
		//read permission
		if (permissionStr.equalsIgnoreCase("true"))
			permission = permission | 0x1;
			
		//write permission
		permissionStr = Node.getAttribute(permissionNode, "write", "false");		
		if (permissionStr.equalsIgnoreCase("true"))
			permission = permission | 0x2;
		
		//execute permission
		permissionStr = Node.getAttribute(permissionNode, "execute", "false");		
		if (permissionStr.equalsIgnoreCase("true"))
			permission = permission | 0x4;
		return permission;
	}

	/**
	 * @see com.valmeren.contentmanagement.IWebServerManager#deleteVirtualRoot(String, ISVPackage)
	 */
	public void deleteVirtualRoot(String virtualRootName, ISVPackage isvPackage)
			throws Exception {
		// The package is not used; the root is always removed from site 1.
		deleteVirtualRoot(virtualRootName, 1);
	}
	
}
