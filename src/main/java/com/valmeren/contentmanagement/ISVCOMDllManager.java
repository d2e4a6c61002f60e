/*
 * Installs and removes COM DLLs shipped in a package. load() extracts each dll entry from the
 * package zip to a resolved destination, checks that the file landed inside its base directory,
 * and registers it through COMRegistry, marking its log entry as registered. unload() works only
 * from that log, unregistering and deleting the files it recorded. Destinations are resolved
 * against the install directory or a package prompt value, and ensureInsideBase() rejects any path
 * whose canonical form falls outside that base.
 */
package com.valmeren.contentmanagement;

import com.valmeren.util.ZipUtil;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;

public class ISVCOMDllManager extends ISVContentManager {

	/**
	 * Location token that selects the install directory as base; any other dir value is treated as
	 * a prompt id.
	 */
	private final String CORDYS_INSTALL_DIR = "cordys_install_dir";

	public boolean register(String dllPath) {
		return COMRegistry.register(dllPath);
	}

	public boolean unregister(String dllPath) {
		return COMRegistry.unregister(dllPath);
	}

	public void load(ISVPackage isvPackage, int dllContentNode, int logcontentItem)
			throws Exception {
		int[] dllNodes = null;
		String filePath = "";
		String dllName = "";
		String destination;
		String destnDir = "";
		ZipUtil zipUtil = new ZipUtil();
		Document document = Node.getDocument(logcontentItem);

		dllNodes = Find.match(dllContentNode, "?<dll>");
		
		for (int i = 0; i < dllNodes.length; i++) {
			filePath = Node.getAttribute(dllNodes[i], "source");
			destnDir = Node.getAttribute(dllNodes[i],"destination");
			// Slashes in the destination become the platform separator before the path is
			// resolved.
			if(destnDir.indexOf("/") != -1) {
				destnDir = destnDir.replace("/".charAt(0),FILE_SEPARATOR.charAt(0));
			}					
			// The dir attribute picks the base, either the install directory token or a prompt id,
			// and destination gives the subfolder under it.
			destination = getRealPath(destnDir, Node.getAttribute(dllNodes[i], "dir",""), isvPackage, dllContentNode);
			zipUtil.extractEntry(isvPackage.getisvpZipFile(), filePath, destination, logcontentItem);
			if(filePath.indexOf("/") != -1)
			filePath = filePath.replace("/".charAt(0),FILE_SEPARATOR.charAt(0));
			// The dll name is the part after the last separator, e.g. "lib/a.dll" gives "a.dll"; a
			// source with no separator is used whole.
			if (filePath.indexOf(FILE_SEPARATOR) != -1)
				dllName = filePath.substring(filePath.lastIndexOf(FILE_SEPARATOR) + 1);
			else
				dllName = filePath;
			File dllFile = new File(new StringBuffer().append(destination).append(FILE_SEPARATOR).append(dllName).toString());
			// The extracted file's full path must also stay inside the resolved destination.
			ensureInsideBase(destination, dllFile.getPath());
			if (!dllFile.exists()) {
				throw new Exception("Could not find file :"
								+ destination + FILE_SEPARATOR + dllName);
			}
			// The log entry used is the log item's last child, which is renamed to dll.
			int logDll = Node.getLastChild(logcontentItem);
			Node.setName(logDll, "dll");
			// On failed registration the extracted file is deleted, then each ancestor directory
			// left empty is removed in turn until one still has entries, and the load fails.
			if (!this.register(new StringBuffer().append(destination).append(FILE_SEPARATOR).append(dllName).toString())) {
				if (dllFile.exists()) {
					File parentFile = dllFile.getParentFile();
					dllFile.delete();
					while (parentFile.listFiles().length == 0) {
						dllFile = parentFile.getParentFile();
						parentFile.delete();
						parentFile = dllFile;
					}
				}
				throw new Exception("Could not register the DLL :" + dllName);
			}
			Node.setAttribute(logDll, "registered", "true");							
		}
	}

	private String getRealPath(String destnDir, String location, ISVPackage isvPackage,int dllContentNode) throws Exception {			
		String destination = "";		
		// Makes sure destnDir starts with a separator, e.g. "bin" becomes "/bin" on Linux, so it
		// can be appended straight to a base.
		if(destnDir.indexOf(FILE_SEPARATOR) != 0)
			destnDir = new StringBuffer().append(FILE_SEPARATOR).append(destnDir).toString();
		// The install-dir token is matched case-insensitively here.
		if (this.CORDYS_INSTALL_DIR.equalsIgnoreCase(location)) {
			String installDirectory = EIBProperties.getInstallDir();
			if ("".equals(installDirectory.trim()))
				throw new Exception("Couldn't read Installation Directory, while processing FileSystemObjects");
			destination = new StringBuffer().append(installDirectory).append(destnDir).toString();
			ensureInsideBase(installDirectory, destination);
		}
		else {
			String dirFromPrompt = "";
			int promptNode = 0;
			int isvpXML = Node.duplicate(isvPackage.getisvpXML());
			if(isvpXML <= 0)
				throw new Exception("Couldn't read the ISVP Definition");
			// The component id is read from the dll content node's parent; when present, the
			// prompt is looked up under that component's prompts.
			String componentName = Node.getAttribute(Node.getParent(dllContentNode), "id","").trim();
			if(componentName != "") 
				promptNode = Find.firstMatch(isvpXML, "?<promptset><prompts componentid=\"" + componentName +"\""+ ">" + "<prompt id=\"" + location + "\">");
			else
			promptNode = Find.firstMatch(isvpXML, "?<prompt id=\"" + location + "\">");
			dirFromPrompt = Node.getAttribute(promptNode, "value", "");
			if ("".equals(dirFromPrompt))
				throw new Exception("Value not found for " + location
						+ ". Please provide a valid path.");
			if(dirFromPrompt.endsWith(FILE_SEPARATOR))
				destination = new StringBuffer().append(dirFromPrompt).append(destnDir.substring(destnDir.indexOf(FILE_SEPARATOR))).toString();
			else
			destination = new StringBuffer().append(dirFromPrompt).append(destnDir).toString();				
			ensureInsideBase(dirFromPrompt, destination);
		}//end of else block	
		return destination;
	}	

	/**
	 * Compares canonical paths, so ".." segments are resolved first; the target must equal the
	 * base or start with the base plus a separator. E.g. base /opt/a accepts /opt/a/x but rejects
	 * /opt/ab/x, because the prefix tested is "/opt/a/".
	 */
	private void ensureInsideBase(String base, String path) throws Exception {
		String basePath = new File(base).getCanonicalPath();
		String targetPath = new File(path).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix))
			throw new Exception("Path " + path + " is outside of " + base);
	}
	/**
	 * Reverses load() from the log. Each logged dll with a path is unregistered if it is marked
	 * registered. Unless overwrite is "true", the file is deleted only when its modified time
	 * still equals the logged timestamp, and empty parent directories are then removed. Failures
	 * do not stop the loop; only the last error message is thrown at the end.
	 */
	public void unload(ISVPackage isvPackage, int comDllsNode, int logcontentItem)
			throws Exception {
		int[] logDlls = null;
		String dllPath = "";
		String overwrite = "";
		boolean isError = false;
		String errorMessage = "";

		logDlls = Find.match(logcontentItem, "?<dll>");
		for (int i = 0; i < logDlls.length; i++) {
			dllPath = Node.getAttribute(logDlls[i], "path","");			
			if (!dllPath.equals("")) {
				if(Node.getAttribute(logDlls[i], "registered","").equals("true") && !this.unregister( dllPath)) {
					isError = true;
					errorMessage ="Could not unregister the dll :" + dllPath;
				}
				overwrite = Node.getAttribute(logDlls[i], "overwrite","");
				if (!overwrite.equals("true")) {
					File dllFile = new File(dllPath);
					if (dllFile.exists()) {
						String strTimeStamp = Node.getAttribute(logDlls[i],"timestamp");
						// The timestamp attribute must parse as a long; a non-numeric value throws
						// NumberFormatException.
						long timeStamp = new Long(strTimeStamp).longValue();
						File parentFile = dllFile.getParentFile();
						if (dllFile.lastModified() == timeStamp)
							dllFile.delete();
						while (parentFile.listFiles().length == 0) {
							dllFile = parentFile.getParentFile();
							parentFile.delete();
							parentFile = dllFile;
						}
					}
				}
			}//end if (!dllPath.equals(""))
		}//end for loop			
		if(isError) throw new Exception(errorMessage);
	}
}
