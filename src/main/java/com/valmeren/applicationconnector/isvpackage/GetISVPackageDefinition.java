package com.valmeren.applicationconnector.isvpackage;

import com.valmeren.contentmanagement.ISVContentManager;
import com.valmeren.util.CordysClassPath;
import com.valmeren.util.ZipUtil;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class handles the 'GetISVPackgeDefinition' request.
 */
class GetISVPackageDefinition extends ISVPackageMethod
{
	/**
	 * The nodes of the incoming request, the response and the loaded ISV definition.
	 */
	int requestNode = 0, responseNode = 0, documentElement = 0;

	/**
	 * Indicates if we are reading an ISV Component or an ISV Package.
	 */
	private String fileType = null;

	/**
	 * Contains the complete path of the ISV package file
	 */
	private String isvpFile = null;

	/**
	 * Contains the complete path to the temporary folder where the ISV package file is extracted
	 */
	private File tempFolder = null;

	/**
	 * Contains the util class to operate on ZIP packages
	 */
	private ZipUtil zipUtil = null;

	/**
	 * Contains the directory where the ISV Package file is extracted. We named it as temp. This can be a
	 * constant value
	 */
	private final String ISV_TEMP_FOLDER = System.getProperty("user.home") + FILE_SEPARATOR
			+ "_isvtemp";

	/**
	 * Contains the file type - isvcomponent
	 */
	private final String ISV_COMPONENT = "isvcomponent";

	/**
	 * Contains the file type - isvpackage
	 */
	private final String ISV_PACKAGE = "isvpackage";

	/**
	 * Dynamic Class Loader used to load custom loader classes extracted from the package.
	 */
	private DynamicClassLoader dynamicClassLoader;

	/**
	 * Boolean field to indicate whether to transform only XML data or not.
	 */
	private boolean onlyXML = false;

	/**
	 * Boolean field to indicate whether the "wizardsteps" attribute should be processed
	 */
	private boolean wizardsteps = false;

	/**
	 * Boolean field to indicate whether the "swing" attribute should be processed or not.
	 */
	private boolean swingAttr = false;

	/**
	 * Cordys classpath. It is needed during custom loader scenario.
	 */
	private String cordysClassPath = "";

	/**
	 * Classpath of the jar containing custom loader classes
	 */
	private String loaderClassPath = "";

	/**
	 * Web directory to which files are extracted
	 */
	private String tmpWebDir = "";

	/**
	 * (non-Javadoc)
	 * 
	 * This method loads the ISVP or the ISVC file from the file system and reads the XML definition out of
	 * it.
	 * 
	 * @see com.valmeren.applicationconnector.isvpackage.ISVPackageMethod#prepare()
	 */
	boolean prepare()
	{
		zipUtil = new ZipUtil();
		boolean detailAttr = true;
		requestNode = request.getXMLNode();
		responseNode = response.getXMLNode();
		tempFolder = new File(ISV_TEMP_FOLDER);
		int fileNode = Find.first(requestNode, "file");
		if (fileNode == 0)
		{
			if (isvpLogger.isWarningEnabled())
				isvpLogger.warn("Invalid Request : file tag missing in Request "
						+ Node.writeToString(requestNode, false));

			int detail = response.createSOAPFault("Server.Exception",
					"Invalid Request : file tag missing in Request");
			Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0002", detail);
			Node.getDocument(detail)
					.createTextElement("errordescription", "Incorrect request protocol", detail);
			return false;
		}
		String fileName = Node.getData(fileNode);
		if ((fileName == null) || (fileName.trim().equals("")))
		{
			if (isvpLogger.isWarningEnabled())
				isvpLogger.warn("ISV Package file name missing in the request "
						+ Node.writeToString(requestNode, false));
			int detail = response.createSOAPFault("Client.Invalid", "ISV Package file name missing");
			Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0002", detail);
			Node.getDocument(detail)
					.createTextElement("errordescription", "Incorrect request protocol", detail);
			return false;
		}
		else
		{
			fileType = Node.getAttribute(fileNode, "type", null);
			if ((fileType == null) || (fileType.trim().equals(""))
					|| !(ISV_COMPONENT.equalsIgnoreCase(fileType) || ISV_PACKAGE
							.equalsIgnoreCase(fileType)))
			{
				if (isvpLogger.isWarningEnabled())
					isvpLogger.warn("ISV Package file type missing or invalid");

				int detail = response.createSOAPFault("Client.Invalid",
						"ISV Package file type missing or invalid");
				Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0054", detail);
				Node.getDocument(detail).createTextElement("errordescription", "Invalid file type",
						detail);
				return false;
			}

			String detailDefiniton = Node.getAttribute(fileNode, "detail", "");
			if (!detailDefiniton.trim().equals(""))
			{
				// new Boolean yields true only for "true" in any case, so any other non-empty
				// value means false. detail defaults to true; the other flags default to false.
				detailAttr = new Boolean(detailDefiniton).booleanValue();
			}
			String onlyXMLValue = Node.getAttribute(fileNode, "onlyxml", "");
			if (!onlyXMLValue.equals(""))
			{
				onlyXML = new Boolean(onlyXMLValue).booleanValue();
			}
			String wizardstepsValue = Node.getAttribute(fileNode, "wizardsteps", "");
			if (!wizardstepsValue.equals(""))
			{
				wizardsteps = new Boolean(wizardstepsValue).booleanValue();
			}
			String swingAttrValue = Node.getAttribute(fileNode, "swing", "");
			if (!swingAttrValue.equals(""))
			{
				swingAttr = new Boolean(swingAttrValue).booleanValue();
			}
			if (swingAttr == true)
			{
				// The classpath is read only for swing requests; getJarFromClassPath is called
				// only in that mode and tokenizes this value.
				cordysClassPath = new CordysClassPath().toString();
			}
			if (ISV_COMPONENT.equalsIgnoreCase(fileType))
			{
				if (fileName.endsWith(".isvc"))
				{
					// The extension is added only if missing, and the check is case-sensitive:
					// "a.ISVC" becomes "a.ISVC.isvc".
					isvpFile = getISVCDir() + FILE_SEPARATOR + fileName;
				}
				else
				{
					isvpFile = getISVCDir() + FILE_SEPARATOR + fileName + ".isvc";
				}
			}
			else if (ISV_PACKAGE.equalsIgnoreCase(fileType))
			{
				if (fileName.endsWith(".isvp"))
				{
					isvpFile = getISVPDir() + FILE_SEPARATOR + fileName;
				}
				else
				{
					isvpFile = getISVPDir() + FILE_SEPARATOR + fileName + ".isvp";
				}
			}
			String isvDir = ISV_COMPONENT.equalsIgnoreCase(fileType) ? getISVCDir() : getISVPDir();
			// This check runs after the extension is added and before anything is read from the
			// archive, so a file name containing ".." cannot select a file outside the packages or
			// components folder.
			if (!isInsideFolder(isvpFile, isvDir))
			{
				if (isvpLogger.isWarningEnabled())
					isvpLogger.warn("ISV Package file name invalid in the request "
							+ Node.writeToString(requestNode, false));
				int detail = response.createSOAPFault("Client.Invalid", "ISV Package file name invalid");
				Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0002", detail);
				Node.getDocument(detail)
						.createTextElement("errordescription", "Incorrect request protocol", detail);
				return false;
			}
			try
			{
				// Only isv.xml is extracted into the per-user temp folder. On any failure that
				// folder is removed before the fault is returned.
				zipUtil.extractEntry(isvpFile, "isv.xml", tempFolder.getAbsolutePath(), 0);
			}
			catch (Exception e)
			{
				if (isvpLogger.isErrorEnabled())
					isvpLogger.error("Unable to read " + isvpFile + "\n" + e.getMessage(), e);
				int detail = response.createSOAPFault("Server.Exception", "Unable to read " + isvpFile
						+ "\n" + e.getMessage());
				Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0055", detail);
				Node.getDocument(detail).createTextElement("errordescription",
						"Unable to read the ISV Package file", detail);
				deleteFolder(tempFolder);
				return false;
			}

			File isvFile = new File(tempFolder.getAbsolutePath() + FILE_SEPARATOR + "isv.xml");

			if (isvFile.exists())
			{
				try
				{
					documentElement = document.load(isvFile.getAbsolutePath());
					if (documentElement == 0)
					{
						if (isvpLogger.isErrorEnabled())
							isvpLogger.error("isv.xml is invalid");

						int detail = response.createSOAPFault("Server.Exception",
								"Document element not found");
						Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0056", detail);
						Node.getDocument(detail).createTextElement("errordescription",
								"Specified XML (isv.xml) is invalid", detail);
						deleteFolder(tempFolder);
						return false;
					}
					// This must run while the content elements still have children. The
					// detail=false pruning below happens only afterwards.
					readManagerPrompts();

					String isvOwner = Find.firstData(documentElement, "?<owner>", "");
					String isvProduct = Find.firstData(documentElement, "?<name>", "");
					String isvVersion = Find.firstData(documentElement, "?<version>", "");

					// The web folder is owner/name/version only when all three are non-blank; for
					// example, "o", "n" and "1" give "o/n/1". Otherwise the file name from the
					// request is used as it stands.
					if (isvOwner.trim().length() == 0 || isvProduct.trim().length() == 0
							|| isvVersion.trim().length() == 0)
					{
						tmpWebDir = fileName;
					}
					else
					{
						tmpWebDir = new StringBuffer(isvOwner.trim()).append(FILE_SEPARATOR).append(
								isvProduct.trim()).append(FILE_SEPARATOR).append(isvVersion.trim())
								.toString();
					}

					if (!onlyXML && wizardsteps)
					{
						loadWizardPages(tmpWebDir);
					}

					if (!swingAttr)
					{
						// Without swing, the classes extracted for custom loaders are removed once
						// the prompts are read. With swing they are kept, because the loaderpath
						// attribute points at the extracted jar.
						deleteFolder(new File(ISV_CONTENT_DIR + FILE_SEPARATOR + "classes"));
					}
				}
				catch (XMLException e)
				{
					int detail = response.createSOAPFault("Server.Exception ", e.toString());
					Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0057", detail);
					Node.getDocument(detail).createTextElement("errordescription", "Unknown error",
							detail);
					deleteFolder(tempFolder);
					return false;
				}
				catch (Exception e)
				{
					int detail = response.createSOAPFault("Server.Exception ", e.toString());
					Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0057", detail);
					Node.getDocument(detail).createTextElement("errordescription", "Unknown error",
							detail);
					deleteFolder(tempFolder);
					return false;
				}
				// With detail=false, all children of every content element are removed. Prompts
				// and wizard steps have already been taken from them at this point.
				if (!detailAttr)
				{
					int[] contentNodes = Find.match(documentElement, "?<content>");
					for (int count = 0; count < contentNodes.length; count++)
					{
						Node.delete(Node.getFirstChild(contentNodes[count]), Node
								.getLastChild(contentNodes[count]));
					}
				}
				return true;
			}
			else
			{
				int detail = response.createSOAPFault("Server.Exception ", "isv.xml not found in "
						+ isvpFile);
				Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0058", detail);
				Node.getDocument(detail).createTextElement("errordescription",
						"Invalid ISV Package file", detail);
				deleteFolder(tempFolder);
				return false;
			}
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * This method adds the XML definition to the response, then deletes the temporary folder where the
	 * ISV Package file is extracted.
	 * 
	 * @see com.valmeren.applicationconnector.isvpackage.ISVPackageMethod#commit()
	 */
	void commit()
	{
		// The definition is moved into the response first, because the eula and sidebar lookups
		// below search the response.
		Node.appendToChildren(documentElement, responseNode);
		if (!onlyXML && ISV_PACKAGE.equalsIgnoreCase(fileType))
		{
			try
			{
				int eulaNode = Find.firstMatch(responseNode, "?<eula>");
				String eulaName = Node.getAttribute(eulaNode, "source", "");
				if (eulaName.trim().length() != 0)
				{
					if (isvpLogger.isDebugEnabled())
						isvpLogger.debug("Extracting EULA file to" + ISV_CONTENT_DIR + FILE_SEPARATOR
								+ tmpWebDir);
					eulaName = replaceFileSeparator(eulaName);
					// Only the last path segment of source is passed as the archive entry name.
					eulaName = eulaName.substring(eulaName.lastIndexOf(FILE_SEPARATOR) + 1);
					zipUtil.extractEntry(isvpFile, eulaName.trim(), ISV_CONTENT_DIR + FILE_SEPARATOR
							+ tmpWebDir, 0);
				}
				int sidebarimageNode = Find.firstMatch(responseNode, "?<sidebar>");
				String sidebarimageName = Node.getAttribute(sidebarimageNode, "source", "");
				if (sidebarimageName.trim().length() != 0)
				{
					if (isvpLogger.isDebugEnabled())
						isvpLogger.debug("Extracting sidebar file to" + ISV_CONTENT_DIR
								+ FILE_SEPARATOR + tmpWebDir);
					sidebarimageName = replaceFileSeparator(sidebarimageName);
					sidebarimageName = sidebarimageName.substring(sidebarimageName
							.lastIndexOf(FILE_SEPARATOR) + 1);
					zipUtil.extractEntry(isvpFile, sidebarimageName,
							ISV_CONTENT_DIR + FILE_SEPARATOR + tmpWebDir, 0);
				}
			}
			catch (Exception e)
			{
				if (isvpLogger.isErrorEnabled())
					isvpLogger.error(
							"Exception while extracting eula , sidebar files in GetISVPackageDefinition ",
							e);
			}
		}
		// The temp folder is removed on every commit, whether or not the extraction above
		// succeeded.
		deleteFolder(tempFolder);
	}

	/**
	 * Loads wizard pages into ISVContent directory
	 * 
	 */
	private void loadWizardPages(String location) throws Exception
	{
		String pageName = "";
		int[] components = Find.match(documentElement, "<ISVPackage><content>");
		int wizardStepsNode = document.createElement("wizardSteps");
		String loaderClass = "";
		String jarPath = "";
		String key = null;
		String url = null;
		String completePath = "";
		for (int i = 0; i < components.length; i++)
		{
			for (int manager = Node.getFirstChild(components[i]); manager > 0; manager = Node
					.getNextSibling(manager))
			{
				key = Node.getAttribute(manager, "url", null);

				if (key != null)
				{
					if (!swingAttr)
					{
						// Step URLs starting with isv_temp_dir are extracted into the web folder.
						// For example, "isv_temp_dir/pages/s1.htm" extracts entry "pages/s1.htm"
						// and yields "/cordys/wcp/isvcontent/<location>/s1.htm". Other URLs, and
						// all URLs in swing mode, are passed through unchanged.
						if (key.startsWith("isv_temp_dir"))
						{
							completePath = new StringBuffer(ISV_CONTENT_DIR).append(FILE_SEPARATOR)
									.append(location).toString();
							pageName = key;
							if (isvpLogger.isDebugEnabled())
								isvpLogger.debug("Extracting " + key + " to " + completePath);

							if (key.indexOf('/') != -1)
							{
								key = key.substring(key.indexOf('/') + 1);
								pageName = key.substring(key.lastIndexOf('/') + 1);
							}
							if (key.indexOf('\\') != -1)
							{
								key = key.substring(key.indexOf('\\') + 1);
								pageName = key.substring(key.lastIndexOf('\\') + 1);
							}
							zipUtil.extractEntry(isvpFile, key, completePath, 0);
							url = new StringBuffer().append("/cordys/wcp/isvcontent/").append(
									location).append(FILE_SEPARATOR).append(pageName).toString();
						}
						else
						{
							url = key;
						}
					}
					else
					{
						url = key;
					}
					document.createTextElement("url", url, wizardStepsNode);
				}
			}
		}
		// The wizardSteps element is appended during prepare, so it precedes the definition
		// children that commit appends later.
		Node.appendToChildren(wizardStepsNode, responseNode);
	}

	/**
	 * Method returns the jar file specified in classpath . It is used only during custom loader scenario.
	 */
	private String getJarFromClassPath(String className) throws Exception
	{
		boolean classFound = false;
		StringTokenizer tokens = new StringTokenizer(cordysClassPath, System
				.getProperty("path.separator"));
		// One single-slot URL array is reused. Each classpath entry gets a fresh loader, the first
		// entry that yields the class wins, and that loader stays in the field.
		URL[] urls = new URL[1];
		while (tokens.hasMoreTokens())
		{
			String jarPath = tokens.nextToken().trim();
			if (jarPath != null && !jarPath.equals(""))
			{
				try
				{
					urls[0] = new File(jarPath).toURL();
					dynamicClassLoader = new DynamicClassLoader(urls);
					dynamicClassLoader.getClass(className);
					classFound = true;
					return jarPath;
				}
				catch (ClassNotFoundException ce)
				{
				}
			}
		}
		if (!classFound)
		{
			// The loader reference is dropped before requesting collection, so nothing held here
			// keeps the probed jars loaded.
			dynamicClassLoader = null;
			System.gc();
			throw new Exception("Class Not Found " + className);
		}
		return "";
	}

	/**
	 * Recursively delete a folder along with its files and subfolders.
	 * 
	 * @param folderName
	 *            The folder you want to delete
	 */
	private void deleteFolder(File folderName)
	{
		if (!folderName.exists())
		{
			return;
		}
		if (folderName.isDirectory())
		{
			// Contents are deleted before the folder itself, because File.delete fails on a
			// non-empty directory. A missing folder is a no-op.
			File[] filesToBeDeleted = folderName.listFiles();
			for (int i = 0; i < filesToBeDeleted.length; i++)
			{
				if (filesToBeDeleted[i].isDirectory())
				{
					deleteFolder(filesToBeDeleted[i]);
				}
				filesToBeDeleted[i].delete();
			}
		}
		folderName.delete();
	}

	/**
	 * Checks whether the given path lies within the given folder.
	 */
	private boolean isInsideFolder(String path, String folder)
	{
		try
		{
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The base gets a trailing separator so that a sibling folder sharing its prefix does
			// not pass; for example, base /x/packages and target /x/packages2/a.isvp are rejected.
			// Canonical paths resolve ".." and links first.
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Returns the complete path where the ISVP file is located
	 * 
	 * @return String that has the path
	 */
	private String getISVPDir()
	{
		return new StringBuffer(ISV_CONTENT_DIR).append(FILE_SEPARATOR).append("packages").toString();
	}

	/**
	 * Returns the complete path where the ISVC file is located
	 * 
	 * @return String that has the path
	 */
	private String getISVCDir()
	{
		String dirs = getDirectoryStructure(organizationalContext);
		return new StringBuffer(ISV_CONTENT_DIR).append(FILE_SEPARATOR).append("components").append(
				FILE_SEPARATOR).append(dirs).toString();
	}

	/**
	 * Returns the directory structure equivalent to the given organizational context
	 * 
	 * @return java.lang.String that has the directory structure
	 */
	private String getDirectoryStructure(String context)
	{
		StringBuffer dir = new StringBuffer();
		StringTokenizer orgs = new StringTokenizer(context, ",");
		String orgCN = null, before = null, after = null;
		while (orgs.hasMoreTokens())
		{
			orgCN = orgs.nextToken();
			before = orgCN.substring(0, orgCN.indexOf("="));
			after = orgCN.substring(orgCN.indexOf("=") + 1);
			// Each "key=value" token becomes separator+key+value with the '=' dropped, and is
			// inserted at the front, so the order is reversed. For example, "cn=a,o=b" gives
			// "/ob/cna". Every token must contain '='.
			dir.insert(0, new StringBuffer().append(FILE_SEPARATOR).append(before).append(after)
					.toString());
		}
		return dir.toString();
	}

	/**
	 * Reads the prompts of each content manager (loader) defined in the ISV package and adds them to the
	 * ISV definition. Loader classes not on the classpath are loaded from the package itself.
	 */
	private void readManagerPrompts() throws Exception
	{
		int[] components = Find.match(documentElement, "<ISVPackage><content>");
		String managerClass = null, managerDesc = null, componentId = null, managerUrl = "";
		int promptRoot = 0;
		boolean isDynamicLoad = false;
		for (int i = 0; i < components.length; i++)
		{
			componentId = Node.getAttribute(components[i], "id", null);
			if (componentId != null)
			{
				// The prompt root is searched in this order: the prompts element whose componentid
				// matches, or any prompts element when the component has no id, then the promptset
				// itself. If none exists, promptRoot stays 0 and this component's managers are
				// skipped.
				promptRoot = Find.firstMatch(documentElement, new StringBuffer().append(
						"?<promptset><prompts componentid=\"").append(componentId).append("\">")
						.toString());

			}
			else
			{
				promptRoot = Find.firstMatch(documentElement, "?<promptset><prompts>");
			}
			if (promptRoot == 0)
				promptRoot = Find.firstMatch(documentElement, "?<promptset>");

			int systemEnvContent = Find.firstMatch(components[i], "?<systemenvironment>");
			int fileSystemContent = Find.firstMatch(components[i], "?<filesystem>");
			for (int manager = Node.getFirstChild(components[i]); manager > 0; manager = Node
					.getNextSibling(manager))
			{
				managerClass = Node.getAttribute(manager, "loader", null);
				managerDesc = Node.getAttribute(manager, "description", null);
				managerUrl = Node.getAttribute(manager, "url", null);
				if ((managerClass != null) && promptRoot != 0)
				{
					Class customLoaderClass = null;
					ISVContentManager contentManager = null;
					try
					{
						// The server classpath is tried first. Only ClassNotFoundException
						// switches to loading from the package, and any other failure propagates.
						// If the package load also fails, the original ClassNotFoundException is
						// rethrown after logging.
						contentManager = (ISVContentManager) Class.forName(managerClass)
								.newInstance();
						if ((swingAttr) && (managerUrl != null) && wizardsteps)
						{
							// The loaderpath attribute is recorded only for swing wizard requests,
							// and only on managers that have a url.
							Node.setAttribute(manager, "loaderpath", getJarFromClassPath(managerClass));
						}
					}
					catch (ClassNotFoundException cException)
					{
						try
						{
							customLoaderClass = loadCustomClass(systemEnvContent, componentId,
									managerClass, fileSystemContent);
							contentManager = (ISVContentManager) customLoaderClass.newInstance();
							if ((!loaderClassPath.equals("") && swingAttr) && (wizardsteps)
									&& (managerUrl != null))
							{
								Node.setAttribute(manager, "loaderpath", loaderClassPath);
							}
							isDynamicLoad = true;
							if (isvpLogger.isDebugEnabled())
								isvpLogger.debug(managerClass + " is dynamically loaded from "
										+ loaderClassPath);

						}
						catch (Exception e)
						{
							if (isvpLogger.isErrorEnabled())
								isvpLogger.error(
										"Exception while trying to load the class " + managerClass,
										e);

							throw cException;
						}
					}

					Hashtable hash = contentManager.getPromptsFromManager();
					if (hash != null)
					{
						setManagerPromptsInDefinition(hash, promptRoot, managerClass, managerDesc,
								componentId);
					}
				}
			}
		}
		// The loader field is cleared after all components are processed. Collection is requested
		// only if some class came from the package.
		dynamicClassLoader = null;
		if (isDynamicLoad)
		{
			System.gc();
		}
	}

	/**
	 * Method loads the jar specified in systemenvironment tag and returns the class Object . It is used
	 * only during custom loader scenario.
	 */
	private Class loadCustomClass(int systemEnvNode, String componentName, String className,
			int filesNode) throws FileNotFoundException, Exception
	{
		// Loading from the package needs both a systemenvironment and a filesystem section;
		// otherwise it fails immediately.
		if ((systemEnvNode > 0) && (filesNode > 0))
		{
			String environmentDelimiter = System.getProperty("path.separator");
			boolean classFound = false;
			URL[] urls = new URL[1];
			int[] varNodes = Find.match(systemEnvNode, "?<variable>");
			for (int count = 0; count < varNodes.length; count++)
			{
				if (Node.getAttribute(varNodes[count], "name", "").trim().equalsIgnoreCase(
						"classpath"))
				{
					String keyValue = Node.getAttribute(varNodes[count], "value", "").trim();

					// Determine the environment delimiter from the loaded values
					if (keyValue.indexOf(':') != -1)
					{
						environmentDelimiter = ":";
					}
					else if (keyValue.indexOf(';') != -1)
					{
						environmentDelimiter = ";";
					}

					StringTokenizer tokens = new StringTokenizer(keyValue, environmentDelimiter);

					while (tokens.hasMoreTokens())
					{
						String classPathValue = tokens.nextToken().trim();
						String strUrl = extractFiles(classPathValue, ISV_CONTENT_DIR + FILE_SEPARATOR
								+ "classes", filesNode, className);
						try
						{
							urls[0] = new File(strUrl).toURL();
							dynamicClassLoader = new DynamicClassLoader(urls);
							Class customLoaderClass = dynamicClassLoader.getClass(className);
							if (wizardsteps && swingAttr)
							{
								loaderClassPath = strUrl;
							}
							classFound = true;
							return customLoaderClass;
						}
						catch (ClassNotFoundException ce)
						{
						}
					}
				}
			}
			if (!classFound)
			{
				dynamicClassLoader = null;
				System.gc();
				deleteFolder(new File(ISV_CONTENT_DIR + FILE_SEPARATOR + "classes"));
				throw new Exception("Class Not Found");
			}

		}
		else
		{
			throw new Exception("Could not find class " + className);
		}
		return null;
	}

	/**
	 * Method extracts the file matching the given classpath entry to destnDir . Returns the complete
	 * path of the extracted file . It is used only during custom loader scenario
	 */
	private String extractFiles(String classPathValue, String destnDir, int filesNode,
			String className) throws Exception
	{
		try
		{
			classPathValue = replaceFileSeparator(classPathValue);
			File zipFile = new File(isvpFile);
			int[] files = Find.match(filesNode, "?< file>");

			String filePath = "";
			String[] dir = new String[files.length];
			String[] destination = new String[files.length];
			String[] source = new String[files.length];
			boolean exactPathFound = false;
			String sourceCopy = "";
			int i = 0;
			for (i = 0; i < files.length; i++)
			{
				dir[i] = removeFileSeparatorAtBothEnds(replaceFileSeparator(Node.getAttribute(
						files[i], "dir", "").trim()));
				destination[i] = removeFileSeparatorAtBothEnds(replaceFileSeparator(Node
						.getAttribute(files[i], "destination", "").trim()));
				source[i] = removeFileSeparatorAtBothEnds(replaceFileSeparator(Node.getAttribute(
						files[i], "source", "").trim()));
				sourceCopy = source[i];
				if (sourceCopy.indexOf(File.separatorChar) != -1)
				{
					sourceCopy = sourceCopy.substring(sourceCopy.lastIndexOf(File.separatorChar) + 1);
				}
				filePath = new StringBuffer().append(dir[i]).append(FILE_SEPARATOR).append(
						destination[i]).append(FILE_SEPARATOR).append(sourceCopy).toString();

				// An exact match compares dir/destination/last segment of source with the
				// classpath entry, ignoring case. For example, dir "lib", destination "ext" and
				// source "jars/a.jar" give "lib/ext/a.jar".
				if (filePath.equalsIgnoreCase(classPathValue))
				{
					exactPathFound = true;
					break;
				}
			}

			if (exactPathFound)
			{
				String sourcePath = Node.getAttribute(files[i], "source", "");
				// The raw source attribute is the entry name. The returned path is destnDir plus
				// the last segment of source only.
				zipUtil.extractEntry(zipFile, sourcePath, destnDir, 0);

				if (sourcePath.startsWith("\\") || sourcePath.startsWith("/"))
				{
					sourcePath = sourcePath.substring(1);
				}
				return new StringBuffer().append(destnDir).append(FILE_SEPARATOR).append(sourceCopy)
						.toString();

			}
			else
			{
				// Fallback: the first file whose dir/destination appears in the classpath entry is
				// used. For example, prefix "lib/ext" and entry "lib/ext/x/b.jar" give filePath
				// "/x/b.jar", which is looked up as source+"/x/b.jar" and expected at
				// destnDir+"/b.jar". If that file does not exist, destnDir itself is returned.
				for (i = 0; i < files.length; i++)
				{

					String commonPrefix = new StringBuffer().append(dir[i]).append(FILE_SEPARATOR)
							.append(destination[i]).toString();

					if (classPathValue.indexOf(commonPrefix) >= 0)
					{
						filePath = classPathValue.substring(commonPrefix.length());
						String valueToSearch, fileToBeCreated;
						if (filePath.startsWith(FILE_SEPARATOR))
						{
							valueToSearch = new StringBuffer().append(source[i]).append(filePath)
									.toString();
							fileToBeCreated = new StringBuffer().append(destnDir).append(
									filePath.substring(filePath.lastIndexOf(FILE_SEPARATOR)))
									.toString();
						}
						else if (!filePath.equals(""))
						{
							valueToSearch = new StringBuffer().append(source[i]).append(
									FILE_SEPARATOR).append(filePath).toString();
							fileToBeCreated = new StringBuffer().append(destnDir).append(
									FILE_SEPARATOR).append(
									filePath.substring(filePath.lastIndexOf(FILE_SEPARATOR) + 1))
									.toString();
						}
						else
						{
							valueToSearch = source[i];
							fileToBeCreated = destnDir;
						}

						zipUtil.extractEntry(zipFile, valueToSearch, destnDir, 0);

						File createdFile = new File(fileToBeCreated);
						if (createdFile.exists())
						{
							return fileToBeCreated;
						}
						else
						{
							return destnDir;
						}
					}
				}
				return "";
			}
		}
		catch (Exception e)
		{
			// Any failure removes the extracted classes folder and is reported only by class name;
			// the original exception is not attached.
			deleteFolder(new File(ISV_CONTENT_DIR + FILE_SEPARATOR + "classes"));
			throw new Exception("Could not extract Custom loader class :" + className);
		}

	}

	/**
	 * Adds the manager prompts found in the hashtable to the ISV Definition document. If the given root
	 * is the "promptset" tag, a new "prompts" tag is created under it; a "manager" node holding the
	 * "prompt" nodes is then appended to the "prompts" tag.
	 * 
	 * @param hash
	 *            the prompt ids mapped to their descriptions
	 * @param promptRoot
	 *            the 'promptset' or 'prompts' node to which we add new prompts
	 * @param managerClass
	 *            the name of the manager for which prompts are added.
	 * @param managerDesc
	 *            short description about the manager
	 */
	private void setManagerPromptsInDefinition(Hashtable hash, int promptRoot, String managerClass,
			String managerDesc, String componentId)
	{
		String p_id = null, p_desc = null;
		int prompt = 0, managerprompts;
		managerprompts = document.createElement("manager");
		Node.setAttribute(managerprompts, "class", managerClass);
		
		if (managerDesc != null)
		{
			Node.setAttribute(managerprompts, "description", managerDesc);
		}		
		
		// add the prompts node to this element

		for (Enumeration p_ids = hash.keys(); p_ids.hasMoreElements();)
		{
			p_id = (String) p_ids.nextElement();
			p_desc = (String) hash.get(p_id);
			prompt = document.createElement("prompt", managerprompts);
			Node.setAttribute(prompt, "id", p_id);
			Node.setAttribute(prompt, "description", p_desc);
		}

		// When only a promptset was found, every call creates its own new prompts element, so each
		// manager ends up under a separate prompts node.
		if (Node.getName(promptRoot).equalsIgnoreCase("promptset"))
		{
			promptRoot = document.createElement("prompts", promptRoot);
			if (componentId != null)
			{
				Node.setAttribute(promptRoot, "componentid", componentId);
			}
		}

		Node.appendToChildren(managerprompts, promptRoot);
	}

	/**
	 * this method will replace the file separator in the filepath string, based on the current file
	 * separator of the running platform.
	 * 
	 * @param path
	 * @return String
	 */
	private String replaceFileSeparator(String path)
	{
		String osName = System.getProperty("os.name").toLowerCase();
		// Only the first letter of os.name is checked. On 'l' backslashes become the separator, on
		// 'w' slashes do, and on any other system the path is left unchanged.
		if (osName.charAt(0) == 'l')
		{
			path = path.replace('\\', File.separatorChar);
		}
		else if (osName.charAt(0) == 'w')
		{
			path = path.replace('/', File.separatorChar);
		}
		return path;
	}

	/**
	 * this method will remove the file.separator character at both ends of a Path.
	 * 
	 * @param path
	 * @return String
	 */
	private String removeFileSeparatorAtBothEnds(String path)
	{
		// At most one separator is removed at each end.
		if (path.endsWith(FILE_SEPARATOR))
		{
			path = path.substring(0, path.lastIndexOf(FILE_SEPARATOR));
		}

		if (path.startsWith(FILE_SEPARATOR))
		{
			path = path.substring(1);
		}
		return path;
	}

	/**
	 * 
	 * Dynamic Class Loader inherited from URLClassLoader , used to load custom loader classes extracted
	 * from the package.
	 */
	class DynamicClassLoader extends URLClassLoader
	{
		URL[] urls = new URL[1];

		DynamicClassLoader(URL[] urls)
		{
			super(urls);
		}

		public Class getClass(String className) throws ClassNotFoundException
		{
			// findClass searches only this loader's own URL, not the parent. A class already on
			// the server classpath therefore resolves only if it is really in the given jar, which
			// is what lets the callers identify the jar.
			return findClass(className);
		}
	}
}
