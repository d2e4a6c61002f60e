package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.schema.SchemaDefinition;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPEntry;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * This class uses the methods of the LDAPEntry class to transform an LDAP object into an XML object.
 */
public class EntryToXML {
	
	/**
	 * Puts the LDAP Attributes into the XML object.
	 * @param ldapEntry Entry providing the attributes.
	 * @param parentNode The XML node to write the data to.
	 */
	public static void appendToChildren(LDAPEntry ldapEntry, int parentNode) {
		// An entry without a DN produces no XML at all.
		if (ldapEntry.getDN() != null) {
			SchemaDefinition sd = SchemaDefinition.getCurrent();

			// The root of the entry object is "entry".
			int entry = Node.createElement("entry", parentNode);

			// Get DN of the entry as an attribute.
			Node.setAttribute(entry, "dn", ldapEntry.getDN());

			// Iterate over the attributes of the entry and store the values as strings.
			Iterator loop = ldapEntry.getAttributeSet().iterator();
			while (loop.hasNext()) {
				LDAPAttribute attribute = (LDAPAttribute) loop.next();
				String attrName = attribute.getName();
				
				if(sd.mustIgnoreAttr(attrName))
					continue;
				
				SchemaDefinition.AttributeDefinition attrDef = sd.getAttrByLDAPDisplayName(attrName);
				// Object class values are class names, not plain strings, so they are translated
				// to internal class names below.
				boolean isClass = (attrDef == sd.attrStdObjectClass);
					
				int xmlAttribute = Node.createElement(attrDef.getInternalName(), entry);

				// Iterate over string values.
				Enumeration strings = attribute.getStringValues();
				while (strings.hasMoreElements()) {
					String value = strings.nextElement().toString();
					if(isClass)
						value =sd.getClassByLDAPDisplayName(value).getInternalName();
					// Each value becomes its own string child under the attribute element, keeping
					// multi-valued attributes grouped.
					Node.createTextElement("string", value, xmlAttribute);
				}
			}	
		}
	}

}
