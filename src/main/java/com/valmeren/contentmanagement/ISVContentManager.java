/*
 * Abstract base for package content handlers. Subclasses implement load(), while the base supplies
 * a default unload that removes SOAP envelope content through ISVSOAPManager, an LDAP recursive
 * delete, and rewriting of a request's sender user to the current user. The connector, origin,
 * reusable properties and delete-references flag are static, so every manager instance shares
 * them, and setConnector() on one manager affects all of them. The installer UI and prompt hooks
 * return null or false here.
 */
package com.valmeren.contentmanagement;

import com.valmeren.connector.nom.Connector;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.awt.Frame;
import java.util.Hashtable;

import javax.swing.JPanel;

public abstract class ISVContentManager {
	private ISVSOAPManager isvSOAPManager;

	/**
	 * Shared by all managers; setConnector opens it if it is closed, and the methods using it
	 * reopen it before sending.
	 */
	protected static Connector connector;

	protected final String FILE_SEPARATOR = System.getProperty("file.separator");

	protected String currentUserDN = null;

	/**
	 * Set to true by the default unload.
	 */
	public boolean isRolledBack;

	protected static String origin = "";// Origin variable is used by all

	// Managers

	protected static final String root = EIBProperties
			.getProperty("ldap.root");

	// Reusable properties
	protected static Hashtable reusableProperties = new Hashtable();

	// Controls whether references are deleted
	protected static boolean isDeleteReferences = true;

	public static CordysLogger isvpLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.ISVP");

	public abstract void load(ISVPackage isvPackage, int contentItemNode,
			int logcontentItem) throws Exception;

	public void unload(ISVPackage isvPackage, int contentItemNode, int logcontentItem)
			throws Exception {
		// Marks the manager as rolled back even when there is nothing to unload.
		isRolledBack = true;
		int[] soapEnvelopes = Find.match(contentItemNode, "?<SOAP:Envelope>");
		// Only content containing SOAP envelopes needs the SOAP manager, which gets the shared
		// connector and the current user.
		if (soapEnvelopes.length > 0) {
			isvSOAPManager = new ISVSOAPManager();
			isvSOAPManager.setConnector(connector);
			if (!connector.isOpen())
				connector.open();
			isvSOAPManager.setCurrentUserDN(currentUserDN);
			isvSOAPManager.unloadXMLObject(contentItemNode);
		}
	}

	public void rollback(String isvpDN) {

	}

	/**
	 * Reads the entry for entryDN with GetLDAPObject, then sends the returned old entry inside a
	 * DeleteRecursive request. Any failure is logged and swallowed, so callers cannot tell whether
	 * the delete happened.
	 */
	public void deleteRecursive(String entryDN) {
		try {
			if (!connector.isOpen()) {
				connector.open();
			}

			// Get the Entry details
			int getReq = connector.createSOAPMethod("o=system,"
					+ EIBProperties.getProperty("ldap.root"),
					"http://schemas.cordys.com/1.0/ldap", "GetLDAPObject");

			Document document = new Document();

			int dn = document.createElement("dn", getReq);
			document.createText(entryDN, dn);

			// The sender user in each request is replaced before sending, so the request runs as
			// the current user.
			updateUserDetails(Node.getRoot(getReq));

			int ldapResponse = connector.sendAndWait(Node.getRoot(getReq));

			// If Nothing is returned ,quit .
			if (ldapResponse < 0) {
				return;
			}
			int oldNode = Find.first(ldapResponse, "old");
			// Without an old node the entry is taken as absent and nothing is deleted.
			if (oldNode > 0) {
				// Create req
				int updateReq = connector.createSOAPMethod("o=system,"
						+ EIBProperties.getProperty("ldap.root"),
						"http://schemas.cordys.com/1.0/ldap",
						"DeleteRecursive");
				int tuple = document.createElement("tuple", updateReq);
				Node.duplicateAndAppendToChildren(oldNode, 0, tuple);

				updateUserDetails(Node.getRoot(tuple));

				connector.sendAndWait(Node.getRoot(updateReq));

			}
		} catch (Exception excep) {
			if (isvpLogger.isErrorEnabled()) {
				isvpLogger.error("Exception during Delete recursive operation \n" +
					excep.toString(),excep);
	 	    }
		} // end of catch
	}// end of method

	public void setCurrentUserDN(String userDN) {
		this.currentUserDN = userDN;
	}

	/**
	 * @return the reusableProperties
	 */
	public static Hashtable getReusableProperties() {
		return reusableProperties;
	}

	/**
	 * @param reusableProperties
	 *            the reusableProperties to set
	 */
	public static void setReusableProperties(Hashtable reusableProperties) {
		ISVContentManager.reusableProperties = reusableProperties;
	}

	/**
	 * @param isDeleteReferences
	 *            The isDeleteReferences to set.
	 */
	public static void setIsDeleteReferences(boolean isDeleteReferences) {
		ISVContentManager.isDeleteReferences = isDeleteReferences;
	}

	public void setConnector(Connector pconnector) {
		connector = pconnector;
		if (!connector.isOpen()) {
			connector.open();
		}
	}

	public void updateUserDetails(int soapEnvelope) {
		// The user is replaced only if the request already has a sender user and a current user is
		// set; the new user element is appended at the end of sender.
		int user = Find.firstMatch(soapEnvelope, "?<header><sender><user>");
		// Replace the sender's user with the current user
		if (user > 0 && currentUserDN != null) {
			int sender = Node.getParent(user);
			Node.delete(user);
			Node.getDocument(sender).createTextElement("user", currentUserDN,
					sender);
		}
	}

	public Hashtable getPromptsFromManager() {
		return null;
	}

	/**
	 * Finds the prompts element for the content item. It first looks for one whose componentid
	 * matches the parent's componentid attribute, or takes the first prompts when the parent has
	 * none. Failing that, it takes the first child of promptset, and the result stays 0 when
	 * promptset has no children.
	 */
	public int getPromptsFromRequest(int contentItemNode, ISVPackage isvpackage) {
		int packagedef = Node.duplicate(isvpackage.getisvpXML());
		String componentName = Node.getAttribute(Node.getParent(contentItemNode), "componentid", null);
		int promptsDefined = 0;
		if (componentName != null) {
			promptsDefined = Find.firstMatch(packagedef, "?<promptset><prompts componentid=\"" + componentName + "\">");
		} else {
			promptsDefined = Find.firstMatch(packagedef, "?<promptset><prompts>");
		}
		// found
		if (promptsDefined > 0) {
			return promptsDefined;
		}

		int promptSetNode = Find.firstMatch(packagedef, "?<promptset>");
		if (Node.getNumChildren(promptSetNode) > 0)
			promptsDefined = Node.getFirstChild(promptSetNode);
		return promptsDefined;
	}

	public void setOrigin(String originString) {
		origin = originString;
	}

	public JPanel getInstallerPanel(ISVPackage isvPackage, int contentItemNode,int promptsetReference) {
		return null;
	}

	public boolean updatePrompts(int promptsetReference, Frame parent) {
		return false;
	}

	public String getPanelDescription(int contentItemNode, int promptsetReference) {
		return null;
	}
}
