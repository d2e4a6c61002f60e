/*
 * Builds an LDAPEntry from an XML element whose dn attribute names the entry and whose child
 * elements are attributes, each holding its values as child elements of its own. Element names are
 * looked up directly in the current schema, and objectclass values are converted to LDAP display
 * names. An entry of class groupOfNames that has no member value gets one derived from its cn.
 */
package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.schema.SchemaDefinition;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPEntry;

import java.util.Vector;

public class XMLToEntry {
	public static LDAPEntry getEntry(int xmlEntry) {
		String dn = Node.getAttribute(xmlEntry, "dn");
		LDAPAttributeSet attributes = new LDAPAttributeSet();
		LDAPAttribute[] attrs = getAttributes(xmlEntry);
		for (int i = 0; i < attrs.length; i++) {
			attributes.add(attrs[i]);
		}

		LDAPEntry entry = new LDAPEntry(dn, attributes);
		// For cn admins the added member is cn=admins, and with no cn the default gives cn=member.
		// The entry is then rebuilt so that it includes the new attribute.
		if (LDAPUtil.containsStringValue(entry, "objectclass", "groupOfNames", false)
				&& LDAPUtil.getStringValue(entry, "member", null) == null) {
			String attributeValues = "cn=" + LDAPUtil.getStringValue(entry, "cn", "member");
			attributes.add(new LDAPAttribute("member", attributeValues));
			entry = new LDAPEntry(dn, attributes);
		}

		return entry;
	}

	static LDAPAttribute[] getAttributes(int entry) {
		SchemaDefinition sd = SchemaDefinition.getCurrent();
		Vector attributes = new Vector();
		int attributeNode = Node.getFirstElement(entry);
		while (attributeNode != 0) {
			String attributeName = Node.getName(attributeNode);
			SchemaDefinition.AttributeDefinition attrDef = sd.getAttrByInternalName(attributeName);
			String[] attributeValues = readAttributeValues(attributeNode, (attrDef == sd.attrStdObjectClass));
			if (attributeValues.length > 0) {
				attributes.addElement(new LDAPAttribute(attrDef.getLDAPDisplayName(), attributeValues));
			}
			attributeNode = Node.getNextSibling(attributeNode);
		}
		LDAPAttribute[] attributeArray = new LDAPAttribute[attributes.size()];
		attributes.copyInto(attributeArray);
		return attributeArray;
	}

	public static String getGUIDOfEntry(int entry) {
		// Returns the first non-blank value of the first uniqueIdentifier element that has one, or
		// null when none does; the element name must match exactly.
		int attributeNode = Node.getFirstElement(entry);
		while (attributeNode != 0) {
			String attributeName = Node.getName(attributeNode);
			if (attributeName.equals("uniqueIdentifier")) {
				String[] attributeValues = readAttributeValues(attributeNode, false);
				if (attributeValues.length > 0) {
					return attributeValues[0];
				}
			}
			attributeNode = Node.getNextSibling(attributeNode);
		}

		return null;
	}

	private static String[] readAttributeValues(int attributeNode, boolean isClass) {
		SchemaDefinition sd = SchemaDefinition.getCurrent();
		Vector values = new Vector();
		int attributeValue = Node.getFirstElement(attributeNode);
		// Each child element is one value. Blank values are dropped, so an attribute with only
		// blank values yields an empty array, which both callers skip.
		while (attributeValue != 0) {
			String data = Node.getData(attributeValue, "");
			if (data.trim().length() > 0) {
				if (isClass) {
					data = sd.getClassByInternalName(data).getLDAPDisplayName();
				}
				values.addElement(data);
			}
			attributeValue = Node.getNextSibling(attributeValue);
		}
		String[] valueArray = new String[values.size()];
		values.copyInto(valueArray);
		return valueArray;
	}
}
