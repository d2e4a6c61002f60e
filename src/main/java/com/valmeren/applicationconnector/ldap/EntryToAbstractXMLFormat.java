package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.schema.SchemaDefinition;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPEntry;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * LDAP entry attributes to XML conversion.
 * <p>Each attribute value is written as an element named after the attribute's internal schema name, except for
 * the following attributes:</p>
 * <p><ul>
 * <li>common name -&gt; name</li>
 * <li>organization name -&gt; organization</li>
 * <li>method implementation -&gt; implementation</li>
 * <li>dn -&gt; userdn</li>
 * </ul></p>
 */
public class EntryToAbstractXMLFormat {
	/**
	 * Maps internal schema names to the shorter element names listed above; it is built once from
	 * the schema current at class load and cannot be modified.
	 */
	private static final Map s_nameMap;
	static {
		SchemaDefinition sd = SchemaDefinition.getCurrent();
		Map nameMap = new HashMap();
		nameMap.put(sd.attrStdCn.getInternalName(), "name");
		nameMap.put(sd.attrStdOrganizationName.getInternalName(), "organization");
		nameMap.put(sd.attrMethodImplementation.getInternalName(), "implementation");
		nameMap.put(sd.attrStdDn.getInternalName(), "userdn");
		s_nameMap = Collections.unmodifiableMap(nameMap);
	}

	/**
	 * Appends the LDAP attribute values (except objectclass and ignored attributes) as XML elements.
	 * @param entry the LDAP entry to convert.
	 * @param parent the parent to attach the nodes to.
	 */
	public static void appendToChildren(LDAPEntry entry, int parent){
		if(entry.getDN() != null){
			SchemaDefinition sd = SchemaDefinition.getCurrent();
			LDAPAttributeSet attributeSet = entry.getAttributeSet();
			Iterator attributes = attributeSet.iterator();
			while(attributes.hasNext()){
				LDAPAttribute attribute = (LDAPAttribute)attributes.next();
				// The LDAP name is mapped to its XML name before the objectclass and ignore
				// checks, so those checks see the mapped name.
				String originalAttributeName = XMLAttributeNameMapping.getXMLAttributeName(attribute.getName());
				if(originalAttributeName.equalsIgnoreCase("objectclass")||sd.mustIgnoreAttr(originalAttributeName)){
					continue;
				}
				SchemaDefinition.AttributeDefinition attrDef = sd.getAttrByLDAPDisplayName(originalAttributeName);
				String internalName = attrDef.getInternalName();
				String displayName = (String)s_nameMap.get(internalName);
				// Attributes without a special name are written under their internal schema name.
				if(displayName==null){
					displayName = internalName;
				}
				Enumeration values = attribute.getStringValues();
				while(values.hasMoreElements()){
					// A multi-valued attribute produces one sibling element per value, all with
					// the same name.
					Node.createTextElement(displayName, (String)values.nextElement(), parent);
				}
			}
		}
	}
}
