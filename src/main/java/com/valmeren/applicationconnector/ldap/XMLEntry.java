/*
 * Builds an LDAPEntry from an XML element whose dn attribute names the entry and whose child
 * elements are attributes, one value per element. Element names pass through a small alias table
 * and then the current schema to get the LDAP attribute name. Consecutive elements with the same
 * name are merged into one multi-valued attribute, and objectclass values are turned from internal
 * class names into LDAP display names.
 */
package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.schema.SchemaDefinition;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPEntry;

import java.util.Hashtable;
import java.util.Vector;

public class XMLEntry {

	/**
	 * Maps element names to internal attribute names; names not listed here are used unchanged.
	 */
	private static Hashtable types = new Hashtable();
	private static void setKeys(){
		types.put("name", "cn");
		types.put("organization", "o");
		types.put("implementation", "busmethodimplementation");
		types.put("userdn", "distinguishedName");
	}
	static {
		setKeys();
	}
	
	public static LDAPEntry getEntry(int xmlEntry) {
		String dn = Node.getAttribute(xmlEntry, "dn");
		LDAPAttributeSet attributes = new LDAPAttributeSet();
		LDAPAttribute[] attrs = getAttributes(xmlEntry);
		for (int i = 0; i < attrs.length; i++) {
			attributes.add(attrs[i]);
		}
		
		return new LDAPEntry(dn, attributes);
	}

	static LDAPAttribute[] getAttributes(int entry) {
		SchemaDefinition sd = SchemaDefinition.getCurrent();
		Vector attributes = new Vector();
		int attributeNode = Node.getFirstElement(entry);
		while (attributeNode != 0) {
			String displayAttributeName = Node.getName(attributeNode);
			String actualAttributeName; 
			if(types.containsKey(displayAttributeName)){				
				actualAttributeName = (String)types.get(displayAttributeName);
			} else {
				actualAttributeName = displayAttributeName;
			}
			SchemaDefinition.AttributeDefinition attrDef = sd.getAttrByInternalName(actualAttributeName);
			boolean isClass = (attrDef == sd.attrStdObjectClass);
			Vector values = new Vector();
			// Blank or whitespace-only values are skipped, and an attribute left with no values is
			// not added at all.
			String firstdata = Node.getDataWithDefault(attributeNode, "");
			if(firstdata.trim().length()>0){
				String firstValue = Node.getData(attributeNode);
				if(isClass){
					firstValue = sd.getClassByInternalName(firstValue).getLDAPDisplayName();
				}
				values.addElement(firstValue);
			}
			//for multiple attributes
			//without a set of defined values ...
			//eg repeated uniquemember attributes
			int nextNode = Node.getNextSibling(attributeNode);
			String name = Node.getName(nextNode);
			// Only directly following siblings are merged. For name x, uniquemember a,
			// uniquemember b, the result is the attribute defined for cn with x and one
			// uniquemember attribute with a and b; attributeNode advances so the outer loop
			// resumes after the run.
			while(name!=null && name.equals(displayAttributeName)){
				
				String data = Node.getDataWithDefault(nextNode, "");
				if(data.trim().length()>0){
					if(isClass){
						data = sd.getClassByInternalName(data).getLDAPDisplayName();
					}
					values.addElement(data);	
				}
				attributeNode = nextNode;
				nextNode = Node.getNextSibling(attributeNode);
				name = Node.getName(nextNode);
			}
			
			String[] attributeValues = new String[values.size()];
			values.copyInto(attributeValues);
			if (attributeValues.length > 0) {
				attributes.addElement(new LDAPAttribute(attrDef.getLDAPDisplayName(), attributeValues));
			}

			attributeNode = Node.getNextSibling(attributeNode);
		}
		LDAPAttribute[] attributeArray = new LDAPAttribute[attributes.size()];
		attributes.copyInto(attributeArray);
		return attributeArray;
	}
}
