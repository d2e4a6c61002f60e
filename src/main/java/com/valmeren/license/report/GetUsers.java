/*
 * Builds a license-usage XML report under the given instance root node from LDAP data: an
 * organizations list, a users list, and a components tree of software packages, their roles and,
 * under each role, one entry per organization. For each role and organization, the users holding
 * that role are found by a directory search. Each user is counted against several report nodes
 * through CreateReport.countUser, which shares the m_content table; CreateReport.processNrUsers
 * then processes that table before the root is serialized. addOrganizations and addUsers must run
 * before addComponents, because the component walk iterates the organization elements and
 * registers users under the users element.
 */
package com.valmeren.license.report;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPEntry;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Generates an XML report with the users subscribed for that particular Cordys instance.
 **/
public class GetUsers {

	private LDAPDirectory directory;
	private String m_directoryRoot;
	private Document m_document;
	/**
	 * These are node handles, not counts: the organizations element, the users element and the
	 * report root. A handle of 0 is the no-node value that the Find and sibling calls return.
	 */
	private int m_organizations, m_users, m_root;
	/**
	 * Count table shared by every registerUser call and handed to CreateReport.
	 */
	private Hashtable m_content;
	private boolean m_withUserNames = false;

	static CordysLogger licenseLogger = CordysLogger.getCordysLogger("Cordys.Integrator.License");

	public static String getSubscribedUsers(int instanceroot, boolean withUserNames) {
		String r = new GetUsers(instanceroot, withUserNames).process();
		return r;
	}

	/**
	 * A DirectoryException from opening the directory is rethrown unchecked, so a failed
	 * connection aborts the report before any element is created.
	 */
	private GetUsers(int instanceroot, boolean withUserNames) {
		m_users = 0;
		m_organizations = 0;
		try {
			directory = new LDAPDirectory();
			m_directoryRoot = directory.getDirectorySearchRoot();
			m_document = Node.getDocument(instanceroot);
			m_root = instanceroot;
			m_withUserNames = withUserNames;
			m_content = new Hashtable();
		} catch (DirectoryException le) {
			throw new RuntimeException(le.toString());
		}
	}

	private String process() {
		addOrganizations();
		addUsers();
		addComponents();
		// processNrUsers runs only after every user has been counted into m_content.
		CreateReport.processNrUsers(m_content, m_withUserNames);
		return Node.writeToString(getReport(), true);
	}

	private int getReport() {
		return m_root;
	}

	private void addOrganizations() {
		int o;
		// Each organization one level below the search root (scope 1) becomes an organization
		// element whose id is its DN; that id is later the search base for role holders.
		o = m_organizations = m_document.createElement("organizations", m_root);

		LDAPEntry[] organizationEntries = getLDAPEntries(m_directoryRoot, 1, "objectclass=organization", null, false);
		for (int i = 0; i < organizationEntries.length; i++) {
			LDAPEntry organizationEntry = organizationEntries[i];

			int organizationNode = m_document.createElement("organization", o);
			Node.setAttribute(organizationNode, "id", organizationEntry.getDN());
			String organizationName = LDAPUtil.getStringValue(organizationEntry, "description", "");
			// The display name falls back from description to o when description is missing or
			// only blank.
			if (organizationName.trim().length() == 0) {
				organizationName = LDAPUtil.getStringValue(organizationEntry, "o", "");
			}
			Node.setAttribute(organizationNode, "name", organizationName);
		}
	}

	/**
	 * Only creates the empty users element; registerUser fills it as role holders are found.
	 */
	public void addUsers() {

		m_users = m_document.createElement("users", m_root);

	}

	private void addComponents() {
		try {
			int components = m_document.createElement("components", m_root);
			// Add all components/entities defined in the Directory as:
			// <softwarepackage dn = "..." name = "...">
			// <role dn = "..." name = "...">
			// <organization id="...">
			LDAPEntry[] groupNames = getLDAPEntries(m_directoryRoot, 1, "objectclass=groupOfNames", null, false);
			// A groupOfNames entry becomes a software package only if at least one
			// busorganizationalrole entry sits directly below it; other groups produce no output.
			for (int i = 0; i < groupNames.length; i++) {

				LDAPEntry[] entry = getLDAPEntries(groupNames[i].getDN(), 1, "objectclass=busorganizationalrole",
						null, false);
				if (entry.length > 0) {
					LDAPEntry component = groupNames[i];
					int componentNode = m_document.createElement("softwarepackage", components);
					Node.setAttribute(componentNode, "dn", component.getDN());
					Node.setAttribute(componentNode, "name", LDAPUtil.getStringValue(component, "cn", ""));

					// The role search uses scope 2, whereas the package test above used scope 1.
					LDAPEntry[] roles = getLDAPEntries(component.getDN(), 2, "objectclass=busorganizationalrole",
							null, false);
					for (int k = 0; k < roles.length; k++) {

						LDAPEntry roleEntry = roles[k];
						int roleNode = m_document.createElement("role", componentNode);
						Node.setAttribute(roleNode, "dn", roleEntry.getDN());
						String description = LDAPUtil.getStringValue(roleEntry, "description", "");
						if (description.trim().length() == 0) {
							description = LDAPUtil.getStringValue(roleEntry, "cn", "");
						}
						Node.setAttribute(roleNode, "name", description);
						// Walks the organization elements made by addOrganizations and adds one
						// organization child per role, so each role lists every organization, even
						// where nobody holds it.
						for (int organizationNode = Node.getFirstChild(m_organizations); organizationNode != 0; organizationNode = Node
								.getNextSibling(organizationNode)) {

							int organizationNodeInRole = m_document.createElement("organization", roleNode);
							Node.setAttribute(organizationNodeInRole, "id", Node.getAttribute(organizationNode,
									"id"));
							getUsersForRole(roleNode, roleEntry, organizationNode, organizationNodeInRole);
						}
					}
				}
			}
		} catch (Exception ex) {
			if (licenseLogger.isErrorEnabled()) {
				licenseLogger.error("failed with exception", ex);
			}
			// Any failure while building components is logged and rethrown unchecked as a
			// RuntimeException built from its text.
			throw new RuntimeException(ex.toString());
		}
	}

	/**
	 * Copies the search result into a fresh array. If directory is null, or the search throws a
	 * DirectoryException (which is logged), an empty array is returned, so callers see no entries
	 * rather than an error.
	 */
	private LDAPEntry[] getLDAPEntries(String dn, int scope, String filter, String[] attributeNames,
			boolean withValues) {
		Vector entries = new Vector();

		try {
			if (directory != null) {
				LDAPEntry[] ldapEntries = directory.search(dn, scope, filter, attributeNames, withValues);
				for (int i = 0; i < ldapEntries.length; i++) {
					entries.addElement(ldapEntries[i]);
				}
			}
		} catch (DirectoryException le) {
			if (licenseLogger.isErrorEnabled()) {
				licenseLogger.error("Directory exception", le);
			}
		}
		LDAPEntry[] entryArray = new LDAPEntry[entries.size()];
		entries.copyInto(entryArray);
		return entryArray;
	}

	public void getUsersForRole(int roleNode, LDAPEntry roleEntry, int organizationNode, int organzationInRoleNode) {

		// Searches under the organization's DN for entries whose role attribute equals this role's
		// DN.
		LDAPEntry[] roleEntries = getLDAPEntries(Node.getAttribute(organizationNode, "id"), 2, "role="
				+ roleEntry.getDN(), null, false);

		for (int i = 0; i < roleEntries.length; i++) {
			if (LDAPUtil
					.containsStringValue(roleEntries[i], "objectclass", "busorganizationaluser", true)) {
				LDAPEntry userEntry = roleEntries[i];

				// One user is counted against five nodes: the role's organization child, the
				// top-level organization element, the role, its enclosing software package, and
				// the node the instanceroot pattern finds from that package.
				registerUser(organzationInRoleNode, userEntry);
				registerUser(organizationNode, userEntry);
				registerUser(roleNode, userEntry);

				int softwarepackageNode = Find
						.firstMatch(roleNode, "<role>^<softwarepackage>");
				registerUser(softwarepackageNode, userEntry);
				int instancerootNode = Find.firstMatch(softwarepackageNode,
						"<softwarepackage>^<instanceroot>");
				registerUser(instancerootNode, userEntry);
			}
			// An entry that is itself a role is recursed into with the same report nodes, so
			// holders of that nested role are counted under the outer role; an entry carrying both
			// object classes is handled both ways.
			if (LDAPUtil.containsStringValue(roleEntries[i], "objectclass", "busorganizationalrole", true)) {
				getUsersForRole(roleNode, roleEntries[i], organizationNode, organzationInRoleNode);
			}
		}
	}

	/**
	 * The user element is looked up by cn under users and created only on first sight, named from
	 * description or, if that is blank, from cn. countUser is called on every call, whether or not
	 * the element already existed.
	 */
	private void registerUser(int parent, LDAPEntry userEntry) {
		String userId = LDAPUtil.getStringValue(userEntry, "cn", "");
		int userNode = Find.firstMatch(m_users, "<users><user id=\"" + userId + "\">");
		if (userNode == 0) {
			userNode = m_document.createElement("user", m_users);
			Node.setAttribute(userNode, "id", userId);
			String userName = LDAPUtil.getStringValue(userEntry, "description", "");
			if (userName.trim().length() == 0) {
				userName = LDAPUtil.getStringValue(userEntry, "cn", "");
			}
			Node.setAttribute(userNode, "name", userName);
		}
		CreateReport.countUser(m_content, userId, parent);
	}
}
