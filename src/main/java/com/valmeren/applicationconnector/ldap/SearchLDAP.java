/*
 * Runs an LDAP search for one SOAP request and turns each readable entry into a tuple element.
 * prepare works out the search root, filter, sort order, scope and attribute list. It takes them
 * from the request itself, or from an implementation whose filter, dn and sort texts hold :name
 * placeholders filled from the request's parameters. Found entries go under a detached holder
 * element, and commit later moves them into the response, so prepare must run first and return
 * true. finalize deletes the holder.
 */
package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.soap.DN;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.security.ac.ACLException;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPCompareAttrNames;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import java.util.ArrayList;
import java.util.Arrays;

class SearchLDAP extends LDAPMethod {
	private String dn;
	/**
	 * Stays 0 when the scope text is not a number, since the parse failure is ignored.
	 */
	private int scope = 0;
	private String sort;
	private String filter;
	private String[] attributeNames;
	private boolean excludeValues;
	static CordysLogger ldapLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP");
		
	/**
	 * Detached element created in prepare that collects the tuple elements until commit; it is 0
	 * until prepare reaches the search.
	 */
	private int tupleParent;

	/**
	 * This method prepares the LDAP search operation.
	 * 
	 * @return True if the preparation succeeds, otherwise false.
	 */
	boolean prepare() {
		// A request whose element is named SearchLDAP carries its own dn, filter and sort; any
		// other method name needs an implementation holding templates.
		if (!Node.getLocalName(requestInterface).equals("SearchLDAP")) {
			if (requestImplementation == 0) {
				int detail = response.createSOAPFault("Server.Implementation", "The implementation of the '" + Node.getLocalName(requestInterface) + "' method is missing.");
				Node.createTextElement("errorcode", "WCP-LDAP-5-0011", detail);
				Node.createTextElement("errordescription", "Unable to find implementation for the specified method", detail);
				return false;
			}
			filter = Node.getDataElement(requestImplementation, "filter", "");
			dn = Node.getDataElement(requestImplementation, "dn", "");
			sort = Node.getDataElement(requestImplementation, "sort", "");
			// Each request child replaces only the first :name occurrence in each template, and
			// only the filter value is escaped. Example: filter (uid=:id) with a child id holding
			// a*b becomes (uid= followed by the escaped a*b and the closing parenthesis.
			for (int parameter = Node.getFirstChild(requestInterface); parameter > 0; parameter = Node.getNextSibling(parameter)) {
				String name = Node.getLocalName(parameter);
				String data = Node.getData(parameter);
				int positionInFilter = filter.indexOf(":" + name);
				if (positionInFilter >= 0) {
					filter = filter.substring(0, positionInFilter ) + getEscapedFilter(data) + filter.substring(positionInFilter + (":" + name).length());
				}

				int positionInDN = dn.indexOf(":" + name);
				if (positionInDN >= 0) {
					dn = dn.substring(0, positionInDN ) + data + dn.substring(positionInDN + (":" + name).length());
				}
				
				int positionInSort = sort.indexOf(":" + name);
				if (positionInSort >= 0) {
					sort = sort.substring(0, positionInSort ) + data + sort.substring(positionInSort + (":" + name).length());
				}
			}
			
			try {
				scope = Integer.parseInt(Node.getDataElement(requestImplementation, "scope", "0"));
			} catch (Exception exception) {
			}
			// Values are left out only when returnValues reads false in any letter case; a missing
			// element keeps them.
			excludeValues = Node.getDataElement(requestImplementation, "returnValues", "true").equalsIgnoreCase("false");
			attributeNames = getAttributeNames(Find.firstMatch(requestImplementation, "fChild<attributes>"));
		} else {
			dn = Node.getDataElement(requestInterface, "dn", "");
			sort = Node.getDataElement(requestInterface, "sort", "");
			filter = Node.getDataElement(requestInterface, "filter", "");
			try {
				scope = Integer.parseInt(Node.getDataElement(requestInterface, "scope", "0"));
			} catch (Exception exception) {
			}
			excludeValues = Node.getDataElement(requestInterface, "returnValues", "true")
					.equalsIgnoreCase("false");
			attributeNames = getAttributeNames(Find.firstMatch(requestInterface, "fChild<attributes>"));
			
		}
		// Checked after the placeholders are filled, so the test applies to the final search root.
		if (DN.isDN(dn) == false) {
			int detail = response.createSOAPFault("Server.Implementation", "The '" + Node.getLocalName(requestInterface) + "' method does not have a proper search root.");
			Node.createTextElement("errorcode", "WCP-LDAP-5-0012", detail);
			Node.createTextElement("errordescription", "Invalid searchroot ", detail);
			return false;
		}
		tupleParent = document.createElement("dummy");
		try {
			LDAPEntry[] results = directory.search(dn, scope, filter, attributeNames, excludeValues, constraints);
			// Sort text other than ascending or descending, including empty, keeps the order the
			// directory returned; sorting compares cn, then o, then ou.
			if (sort.equalsIgnoreCase("ascending")) {
				Arrays.sort(results, new LDAPCompareAttrNames(new String[] { "cn", "o", "ou" }, new boolean[] {
						true, true, true }));
			} else if (sort.equalsIgnoreCase("descending")) {
				Arrays.sort(results, new LDAPCompareAttrNames(new String[] { "cn", "o", "ou" }, new boolean[] {
						false, false, false }));
			}
			for (int i = 0; i < results.length; i++) {
				try {
					// Entries without read access are skipped, while an ACLException stops the
					// whole request with a fault.
					if (checkAccess(results[i], "read")) {
						int tuple = document.createElement("tuple", tupleParent);
						int old = document.createElement("old", tuple);
						EntryToXML.appendToChildren(results[i], old);
					}
				} catch (ACLException ae) {
                    if (ldapLogger.isErrorEnabled()) {
                        ldapLogger.error("'" + dn + "' could not be accessed. ", ae);
                        ldapLogger.error(ae.getXMLReport());
                    }
								
					int detail = response.createSOAPFault("Client.AccessDenied", "'" + dn + "' could not be accessed. " + ae.toString());
					Node.createTextElement("errorcode", "WCP-LDAP-5-0010", detail);
					Node.createTextElement("errordescription", "Access denied on specified object", detail);
					return false;
				}
			}
		} catch (DirectoryException de) {
			// LDAP result 32 (no such object) counts as an empty result, not an error.
			if (de.getLDAPResultCode() == 32) 
				return true;
			
			// Result 91 is a connection error, so the processor is stopped before the fault is
			// returned.
			if (91 == de.getLDAPResultCode()) {
				this.stopProcessor();	
			}
			
			int detail = response.createSOAPFault("Server.LDAPError", de.toString());
			Node.createTextElement("errorcode", "WCP-LDAP-5-0009", detail);
			Node.createTextElement("errordescription", "Unable to find object(s)", detail);
			return false;
		} catch (LDAPException ae) {
			
		}
			
		return true;
	}

	void commit() {
		// Moves the tuples, beginning at the holder's first child, under the response node.
		Node.appendToChildren(Node.getFirstChild(tupleParent), 0, response.getXMLNode());
	}

	static String[] getAttributeNames(int attributes) {
		// No attributes element, or one whose children are all blank, gives null rather than an
		// empty array; names are trimmed before they are kept.
		if (attributes == 0) {
			return null;
		}
		ArrayList names = new ArrayList();
		for (int child = Node.getFirstChild(attributes); child > 0; child = Node.getNextSibling(child)) {
			String name = Node.getData(child);
			if (name != null && name.trim().length() > 0) {
				names.add(name.trim());
			}
		}
		return names.isEmpty() ? null : (String[]) names.toArray(new String[names.size()]);
	}

	protected void finalize() {
		Node.delete(tupleParent);
	}
}
