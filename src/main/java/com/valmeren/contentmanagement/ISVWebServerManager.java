package com.valmeren.contentmanagement;

import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;

/**
 * Loads and unloads web server virtual roots for an ISVP through an Apache or IIS manager, picked
 * by the web.server.vendor property. The state it keeps is what rollback replays.
 */
public class ISVWebServerManager extends ISVContentManager
{

	private ISVPackage isvPackage;
	/**
	 * Static, so every instance shares the last parsed document. Rollback parses into it, and a
	 * load on any instance replaces it.
	 */
	static Document   document          = null;
	private int       logIISContentNode = 0, iisContentNode = 0;
	private String    fileSeparator     = System.getProperty ("file.separator");

	/**
	 * This method loads the web server content specified in the ISVP
	 * 
	 * @param isvPackage_
	 * @param iisContentItemNode
	 * @param logcontentItem
	 * @throws Exception
	 */
	public void load (ISVPackage isvPackage_, int iisContentItemNode, int logcontentItem) throws Exception
	{

		// Kept in fields because rollback calls unload later with only the old content string.
		isvPackage = isvPackage_;//for rollback
		iisContentNode = iisContentItemNode;
		logIISContentNode = logcontentItem;
		String webServer = EIBProperties.getProperty ("web.server.vendor",""); // Eg:iis or apache
		webServer = webServer.trim ();
		if (webServer.equals (""))
		{
			return;// No webserver has been configured, so IIS/Apache information should not be added to the ISVP
		}

		if (iisContentItemNode <= 0)
		{
			return;// no IIS content in the contentItem
		}

		// On Linux, any stale delete script for this package is removed before loading. A failure
		// to delete is swallowed and does not stop the load.
		if (System.getProperty ("os.name").toLowerCase ().indexOf ("linux") >= 0)
		{
			String ISVP_SCRIPTS_DIR = EIBProperties.getInstallDir () + fileSeparator + "ISVPScripts";
			String deleteScriptFilePath = ISVP_SCRIPTS_DIR + fileSeparator + isvPackage_.getisvpZipFile ().getName () + "_delete_virtualdir.sh";
			try
			{
				File deleteScriptFile = new File (deleteScriptFilePath);
				if (deleteScriptFile.exists ())
				{
					deleteScriptFile.delete ();
				}
			}
			catch (Exception e)
			{
			}
		}

		document = Node.getDocument (iisContentItemNode);
		IWebServerManager webserverManager = null;
		// The vendor check is a substring match, so a value naming both apache and iis runs both
		// branches in turn.
		if (webServer.indexOf ("apache") >= 0)
		{
			webserverManager = new ISVApacheManager ();
			try
			{
				webserverManager.connect ();
				webserverManager.prepareVirtualRoot (isvPackage_, iisContentNode, logIISContentNode);
			}
			catch (Exception loadingException)
			{
				if (isvpLogger.isErrorEnabled())
				  isvpLogger.error("Exception Occured " + loadingException.getMessage());
				// The new exception carries only the message, so the cause and its stack trace are
				// dropped for the caller.
				throw new Exception (loadingException.getMessage ());
			}
			finally
			{
				// Runs even when connect fails, so disConnect must tolerate a connection that was
				// never opened.
				webserverManager.disConnect ();
			}
		}
		if (webServer.indexOf ("iis") >= 0)
		{
			webserverManager = new ISVIISManager ();
			try
			{
				webserverManager.connect ();
				// IIS gets one prepareVirtualRoot call per virtualroot element, while Apache gets
				// the whole content node at once.
				int vRoots[] = Find.match (iisContentNode, "?<virtualroot>");
				for (int i = 0; i < vRoots.length; i++)
				{
					webserverManager.prepareVirtualRoot (isvPackage_, vRoots[i], logIISContentNode);
				}
			}
			catch (Exception loadingException)
			{
				if (isvpLogger.isErrorEnabled())
				  isvpLogger.error("Exception Occured " + loadingException.getMessage (), loadingException);
				throw new Exception (loadingException.getMessage ());
			}
			finally
			{
				webserverManager.disConnect ();
			}
		}
		// Reached only when the vendor string names neither apache nor iis.
		if (webserverManager == null)
		{
			throw new Exception (" WebServer Not Found");
		}
	}

	/**
	 * This method unloads the web server content specified in the ISVP
	 * 
	 * @param isvPackage_
	 * @param contentItemNode
	 * @param logcontentItem
	 * @throws Exception
	 */
	public void unload (ISVPackage isvPackage_, int contentItemNode, int logcontentItem) throws Exception
	{
		isvPackage = isvPackage_;
		logIISContentNode = logcontentItem;
		String webServer = EIBProperties.getProperty ("web.server.vendor",""); // Eg:iis or apache
		webServer = webServer.trim ();
		if (webServer.equals (""))
		{
			return;// No webserver has been configured, so IIS/Apache information should not be added to the ISVP
		}

		// Unload is driven by the log node, not by contentItemNode. A non-positive log node means
		// there is nothing to remove.
		if (logcontentItem <= 0)
		{
			return;// no IIS content in the contentItem
		}

		IWebServerManager webserverManager = null;
		String errorMsg = "";

		// On Linux, the create script is deleted so it cannot recreate the virtual directory after
		// unload.
		if (System.getProperty ("os.name").toLowerCase ().indexOf ("linux") >= 0)
		{
			String ISVP_SCRIPTS_DIR = EIBProperties.getInstallDir () + fileSeparator + "ISVPScripts";
			String createScriptFilePath = ISVP_SCRIPTS_DIR + fileSeparator + isvPackage_.getisvpZipFile ().getName ()
			        + "_create_virtualdir.sh";
			try
			{
				File createScriptFile = new File (createScriptFilePath);
				if (createScriptFile.exists ())
				{
					createScriptFile.delete ();
				}
			}
			catch (Exception e)
			{
			}
		}

		if (webServer.indexOf ("apache") >= 0)
		{
			webserverManager = new ISVApacheManager ();
			try
			{
				deleteVirtualDirectory (webserverManager, "apache");
			}
			catch (Exception e)
			{
				// Failures are collected rather than thrown, so the IIS branch still runs after an
				// Apache failure.
				errorMsg = e.getMessage ();
			}
		}
		if (webServer.indexOf ("iis") >= 0)
		{
			webserverManager = new ISVIISManager ();
			try
			{
				deleteVirtualDirectory (webserverManager, "iis");
			}
			catch (Exception e)
			{
				// Errors are joined with newlines. When only IIS fails, the message starts with a
				// newline.
				errorMsg = errorMsg + "\n" + e.getMessage ();
			}
		}
		if (webserverManager == null)
		{
			throw new Exception (" WebServer Not Found");
		}
		// All collected failures are thrown together, after both vendors have been tried.
		if (!errorMsg.equals (""))
		{
			throw new Exception (errorMsg);
		}

	}

	/**
	 * This method deletes virtual directory
	 * 
	 * @param webserverManager -IWebServerManager (can be apache or IIS)
	 * @param webserver -string value (can be apache or IIS)
	 * @throws Exception
	 */
	private void deleteVirtualDirectory (IWebServerManager webserverManager, String webserver) throws Exception
	{

		String vRootName = "";
		String webserverString = "";
		String errorMsg = "";

		try
		{
			webserverManager.connect ();
			// Each child of the log node is a recorded virtual root. Children with an empty alias
			// are skipped.
			for (int vRoot = Node.getFirstChild (logIISContentNode); vRoot > 0; vRoot = Node.getNextSibling (vRoot))
			{
				vRootName = Node.getAttribute (vRoot, "alias", "").trim ();

				if (!"".equals (vRootName))
				{
					webserverString = Node.getAttribute (vRoot, "webserver", "").trim ();
					// The comparison ignores case, so "IIS" in the log matches the "iis" argument.
					if (webserverString.equalsIgnoreCase (webserver))
					{
						// virtual root must be deleted with same webserver
						try
						{
							webserverManager.deleteVirtualRoot (vRootName, isvPackage);
						}
						catch (Exception e)
						{
							// One failing root does not stop deletion of the others. The failures
							// are thrown together after disconnecting.
							errorMsg = errorMsg + " For Virtual Root " + vRootName + ":" + e.getMessage ();
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			if (isvpLogger.isErrorEnabled())
			  isvpLogger.error ("Exception Occured For Virtual Root " + vRootName + ":" + e.getMessage ());
			// vRootName is the last alias read, which may not be the root that caused the failure.
			throw new Exception ("For Virtual Root " + vRootName + ":" + e.getMessage ());

		}

		finally
		{
			webserverManager.disConnect ();
			if (!errorMsg.equals (""))
			{
				// Throwing from finally replaces any exception already raised in the catch block
				// above.
				throw new Exception (errorMsg);
			}
		}

	}

	/**
	 * Rollback method
	 * 
	 * @param oldIISFileSystemContent -XML as String
	 */
	public void rollback (String oldIISFileSystemContent)
	{
		// An empty string means there is nothing to restore. A null argument would reach
		// parseString.
		if ("".equals (oldIISFileSystemContent))
		{
			return;
		}
		try
		{
			// load the old file system backed up information
			if (document == null)
			{
				document = new Document ();
			}
			// The parsed node is passed as contentItemNode, but unload reads only the saved log
			// node.
			unload (isvPackage, document.parseString (oldIISFileSystemContent), logIISContentNode);
		}
		catch (Exception exception)
		{
			// Rollback never throws. Failures are only logged.
			if (isvpLogger.isErrorEnabled())
			  isvpLogger.error ("Exception during rollBack \n" + exception.toString ());
		}
	}

}
