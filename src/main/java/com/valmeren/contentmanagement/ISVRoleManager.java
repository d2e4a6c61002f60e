/*
 * Loads organizational roles. For each <busorganizationalrole> it builds an LDAP Update request
 * holding the role entry under a new DN. Super role references are rewritten to the target origin
 * and root. Each further entry of the role becomes its own tuple, with its acl values rewritten
 * the same way. SOAP envelopes in a role are sent through an ISVSOAPManager while the request is
 * being built, so they go out before the role's Update. The request is deleted once its role is
 * done.
 */
package com.valmeren.contentmanagement;

import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

public class ISVRoleManager extends ISVContentManager {

	private ISVPackage isvPackage;

	/**
	 * Static, and set from the first role node seen, so every instance creates its new elements in
	 * that one document.
	 */
	static Document document;

	private int logContentItem;

	public void load(ISVPackage isvPackage, int rolesNode, int logContentItem)
			throws Exception {

		this.isvPackage = isvPackage;

		// The duplicate is kept in the field so the SOAP manager receives it for each role.
		this.logContentItem = Node.duplicate(logContentItem);

		if (!connector.isOpen())
			connector.open();

		connector.setTimeout(0);

		// Zero or less means there is no roles section, so nothing is sent.
		if (rolesNode <= 0)
			return;

		int[] roles = Find.match(rolesNode,
				"<busorganizationalroles><busorganizationalrole>");

		int noOfRoles = roles.length;
		int request = 0;

		for (int i = 0; i < noOfRoles; i++) {
			request = prepareSOAPMessage(roles[i]);
			updateUserDetails(request);

			if (request > 0)
				connector.sendAndWait(request);

			// Runs whether or not the request was sent.
			Node.delete(request);
		}
	}

	private int prepareSOAPMessage(int roleNode) throws Exception {

		int request = 0;

		request = connector.createSOAPMethod("o=system,"
				+ EIBProperties.getProperty("ldap.root"),
				"http://schemas.cordys.com/1.0/ldap", "Update");

		if (document == null)
			document = Node.getDocument(roleNode);

		// The first entry of the role supplies its name, and it receives the role DN.
		int entry = Find.first(roleNode, "entry");
		String roleName = Find.firstData(roleNode,
				"<busorganizationalrole><entry><cn><string>", "");

		String roleDN = new StringBuffer().append("cn=").append(roleName)
				.append(",").append(origin).append(",").append(root).toString();
		Node.setAttribute(entry, "dn", roleDN);

		// process the super roles

		int[] superRole = Find.match(roleNode, "?<role><string>");
		int noOfSuperRoles = superRole.length;

		// update superrole DN

		if (noOfSuperRoles > 0) {
			String oldData = null;
			String newData = null;
			int parent = 0;

			for (int i = 0; i < noOfSuperRoles; i++) {

				oldData = Node.getData(superRole[i]);
				parent = Node.getParent(superRole[i]);

				// References to the organizational roles container keep only their cn part and
				// move under origin. For example, cn=R,cn=organizational roles,o=x becomes
				// cn=R,<origin>,<root>.
				if (oldData.indexOf("cn=organizational roles") > -1) {
					newData = new StringBuffer().append(
							oldData.substring(0, oldData.indexOf(",") + 1))
							.append(origin).append(",").append(root)
							.toString();

					Node.getFirstChild(superRole[i]);
					Node.delete(superRole[i]);

					document.createTextElement("string", newData, parent);
				} else {
					// Other references keep at most two leading parts and take root as the rest.
					// For example, cn=A,cn=B,o=old becomes cn=A,cn=B,<root>, and cn=A,o=old
					// becomes cn=A,<root>.
					newData = oldData.substring(oldData.indexOf(',') + 1);

					if (newData.indexOf(',') > -1)
						newData = newData.substring(newData.indexOf(',') + 1);

					oldData = oldData.substring(0, oldData.indexOf(newData));

					oldData = new StringBuffer(oldData).append(root).toString();

					// The old string element is deleted, and a new one with the rewritten text is
					// appended under the same parent.
					Node.delete(superRole[i]);
					document.createTextElement("string", oldData, parent);
				}
			}
		}

		int newNode = document.createElement("new", document.createElement(
				"tuple", request));

		// populate new node with current roles entry node
		Node.duplicateAndAppendToChildren(entry, 0, newNode);

		// Envelopes are sent here, before load sends this role's Update request.
		if (Find.match(roleNode, "?<SOAP:Envelope>").length > 0) {
			ISVSOAPManager isvSOAPManager = new ISVSOAPManager();
			isvSOAPManager.setConnector(connector);
			if (!connector.isOpen())
				connector.open();

			isvSOAPManager.setCurrentUserDN(currentUserDN);
			isvSOAPManager.load(isvPackage, roleNode, logContentItem);
		}

		// process the ACS entries

		int[] acsEntries = Find.match(roleNode,
				"<busorganizationalrole><entry>");

		// Further entries exist only when the role holds more than its own entry.
		if (acsEntries.length > 1)
			createACSEntries(acsEntries, request, roleDN, document);

		return Node.getRoot(request);
	}

	private void createACSEntries(int acsEntries[], int request, String roleDN,
			Document document) {
		int noOfACSEntries = acsEntries.length;
		int newNode = 0;
		String acsName = "";

		// Index 0 is the role's own entry, already placed in the request. Each further entry gets
		// its own new tuple and the DN cn=<name>,<role DN>.
		for (int i = 1; i < noOfACSEntries; i++) {
			newNode = document.createElement("new", document.createElement(
					"tuple", request));
			acsName = Find.firstData(acsEntries[i], "?<cn><string>", null);
			Node.setAttribute(acsEntries[i], "dn", new StringBuffer().append(
					"cn=").append(acsName).append(",").append(roleDN)
					.toString());
			updateACLAttributeForRole(acsEntries[i]);
			Node.duplicateAndAppendToChildren(acsEntries[i], 0, newNode);
		}
	}

	private void updateACLAttributeForRole(int role) {
		String oldData = "";
		String newData = "";

		// Starts at the first acl element and walks all of its following siblings, whatever their
		// names. For example, cn=X,cn=Y,o=old becomes cn=X,<origin>,<root>.
		for (int aclString = Find.firstElement(role, "?<acl>"); aclString > 0; aclString = Node
				.getNextSibling(aclString)) {

			oldData = Node.getData(aclString);
			newData = new StringBuffer().append(
					oldData.substring(0, oldData.indexOf(",") + 1)).append(
					origin).append(",").append(root).toString();

			// The acl value is rewritten in place, so every sibling value is visited once.
			Node.setData(aclString, newData);
		}
	}

	@Override
	public void unload(ISVPackage isvPackage, int roleNode, int logcontentItem)
			throws Exception {

		if (!isRolledBack) {
			super.unload(isvPackage, roleNode, logcontentItem);
		}
	}
}
