package com.valmeren.directory.soap;

import com.valmeren.directory.schema.SchemaDefinition;
import com.valmeren.directory.schema.SchemaDefinition.AttributeDefinition;
import com.valmeren.directory.schema.SchemaDefinition.ClassDefinition;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.XMLException;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPModification;

/**
 * This is a utility class that helps make working with LDAPEntries
 * and LDAPAttributes more consistent and less error prone.
 */
public class LDAPUtil {
    
    private LDAPUtil() {
        
    }
    
    /**
     * Returns a string array with all values of the given attribute.
     * If the attribute does not exist, an empty array is returned.
     * 
     * @param entry the LDAPEntry
     * @param attributeName the name of the attribute
     * @return all values for the attribute, never <code>null</code>
    */
    public static String[] getStringValues(LDAPEntry entry, String attributeName) {
        // The name is resolved to an AttributeDefinition through the current schema by its
        // internal name, so the LDAP attribute actually read is the definition's display name, not
        // the string passed in.
        return getStringValues(entry, getAttrDef(attributeName));
    }
    
    /**
     * Returns a string array with all values of the given attribute.
     * If the attribute does not exist, an empty array is returned.
     * 
     * @param entry the LDAPEntry
     * @param attrDef the AttributeDefinition
     * @return all values for the attribute, never <code>null</code>
     */
    public static String[] getStringValues(LDAPEntry entry, AttributeDefinition attrDef) {
        // A null entry is treated like a missing attribute, so callers can pass a failed lookup
        // straight in and still get an empty array.
        if (entry == null) {
            return new String[0];
        }
        LDAPAttribute attribute = entry.getAttribute(attrDef.getLDAPDisplayName());
        if (attribute == null) {
            return new String[0];
        } else {
            // Multiple values come back in the order the LDAP attribute holds them; nothing here
            // sorts or removes duplicates.
            return attribute.getStringValueArray();
        }
    }
    
    /**
     * Returns the byte value of the first byte array of the given attribute.
     * If the attribute does not exist, an empty array is returned.
     * 
     * @param entry the LDAPEntry
     * @param attributeName the name of the attribute
     * @return the value for the attribute, never <code>null</code>
    */
    public static byte[] getBytesValue(LDAPEntry entry, String attributeName) {
        return getBytesValue(entry, getAttrDef(attributeName));
    }
    
    /**
     * Returns the byte value of the first byte array of the given attribute.
     * If the attribute does not exist, an empty array is returned.
     * 
     * @param entry the LDAPEntry
     * @param attrDef the AttributeDefinition
     * @return the value for the attribute, never <code>null</code>
     */
    public static byte[] getBytesValue(LDAPEntry entry, AttributeDefinition attrDef) {
        if (entry == null) {
            return new byte[0];
        }
        LDAPAttribute attribute = entry.getAttribute(attrDef.getLDAPDisplayName());
        if (attribute == null) {
            return new byte[0];
        } else {
            // Only the first binary value is returned; any further values of a multi-valued
            // attribute are ignored.
            byte[][] values = attribute.getByteValueArray();
            if (values.length > 0) {
                return values[0];
            }
            // An attribute that is present but holds no values yields an empty array, the same as
            // an absent attribute.
            return new byte[0];
        }
    }        
    
    /**
     * Returns the value of the first value of the given
     * attribute. If the attribute does not exist, the
     * default value is returned.
     * 
     * @param entry the LDAPEntry
     * @param attributeName the name of the attribute
     * @param defaultValue a default value in case the attribute does not have a value
     * @return the value for the attribute
    */
    public static String getStringValue(LDAPEntry entry, String attributeName, String defaultValue) {
        return getStringValue(entry, getAttrDef(attributeName), defaultValue);
    }
    
    /**
     * Returns the value of the first value of the given
     * attribute. If the attribute does not exist, the
     * default value is returned.
     * 
     * @param entry the LDAPEntry
     * @param attrDef the AttributeDefinition
     * @param defaultValue a default value in case the attribute does not have a value
     * @return the value for the attribute
     */
    public static String getStringValue(LDAPEntry entry, AttributeDefinition attrDef, String defaultValue) {
        if (entry == null) {
            return defaultValue;
        }
        LDAPAttribute attribute = entry.getAttribute(attrDef.getLDAPDisplayName());
        if (attribute == null) {
            return defaultValue;
        } else {
            // Only the first value is returned, so for multi-valued attributes the result depends
            // on the order the entry holds them in.
            String[] values = attribute.getStringValueArray();
            if (values.length > 0) {
                return values[0];
            }
            // An attribute present with zero values also falls back to the default, and the
            // default may itself be null.
            return defaultValue;
        }
    }
    
    /**
     * The method adds all classes in the inheritance chain of the given
     * ClassDefinition, plus the given ClassDefinition to a
     * AttributeSet. The attribute set can then be passed to the
     * DirectoryProxy to create a new object. 
     * 
     * @param attrSet the LDAPAttributeSet to which the recursive list of classes should be added
     * @param classDef the last class in the hierarchy
     */
    public static void addClassToAttrSet(LDAPAttributeSet attrSet, ClassDefinition classDef) {
        // Recursion runs up to the root class first, so objectclass values are added base-first,
        // with the given class last.
        ClassDefinition baseClassDef = classDef.getSuperClass();
        if (baseClassDef != null) {
            addClassToAttrSet(attrSet, baseClassDef);
        }
        // All classes go into one multi-valued "objectclass" attribute; the set keeps one of a name.
        if (!attrSet.add(new LDAPAttribute("objectclass", classDef.getLDAPDisplayName()))) {
            attrSet.getAttribute("objectclass").addValue(classDef.getLDAPDisplayName());
        }
    }
    
    
    /**
     * Builds an LDAPAttributeSet from an array of AttrNameValue objects.
     * 
     * @param classDef the objectclass of the object that is to be created
     * @param nameValuePairs the list of attribute name value pairs
     * @return the attribute set array
     */
    public static LDAPAttributeSet buildAttrSet(ClassDefinition classDef, AttrNameValue[] nameValuePairs) {
        LDAPAttributeSet attrSet = new LDAPAttributeSet();
        // The objectclass chain goes into the set before the caller's attributes.
        addClassToAttrSet(attrSet, classDef);
        for (int i = 0; i < nameValuePairs.length; i++) {
            // Each pair becomes one attribute; a value of a type other than String, String[],
            // byte[] or null throws UnsupportedOperationException here.
            attrSet.add(nameValuePairs[i].createLDAPAttribute());
        }
        return attrSet;
    }
    
    /**
     * Converts an array of AttrNameValue objects to an LDAPModification array
     * 
     * @param classDef the objectclass of the entry that is to be modified
     * @param modificationType the modification type of the LDAPModification objects to be build
     * @param nameValuePairs the array of attribute/value pairs
     * @return the array of modifications
     */
    public static LDAPModification[] buildLDAPModificationArray(ClassDefinition classDef, int modificationType, AttrNameValue[] nameValuePairs) {
        // One modification per pair, all with the same modificationType; classDef is not used, so
        // no objectclass changes are produced.
        LDAPModification[] modification = new LDAPModification[nameValuePairs.length];
        for (int i = 0; i < nameValuePairs.length; i++) {
            modification[i] = new LDAPModification(modificationType, nameValuePairs[i].createLDAPAttribute());
        }
        return modification;
    }
    
    /**
     * Returns true if the given attribute in the given LDAPEntry has the given
     * attribute and the given value.
     * 
     * @param entry the LDAPEntry
     * @param attributeName the name of the attribute
     * @param expectedValue the value
     * @param caseSensitive true if the values should be compared case sensitive
     * @return true if the attribute and value exists for the attribute
     */
    public static boolean containsStringValue(LDAPEntry entry, String attributeName, String expectedValue, boolean caseSensitive) {
        return containsStringValue(entry, getAttrDef(attributeName), expectedValue, caseSensitive);
    }

    private static AttributeDefinition getAttrDef(String internalName) {
        return SchemaDefinition.getCurrent().getAttrByInternalName(internalName);
    }
    
    /**
     * Returns true if the given attribute in the given LDAPEntry has the given
     * attribute and the given value.
     * 
     * @param entry the LDAPEntry
     * @param attrDef the AttributeDefinition
     * @param expectedValue the value
     * @param caseSensitive true if the values should be compared case sensitive
     * @return true if the attribute and value exists for the attribute
     */
    public static boolean containsStringValue(LDAPEntry entry, AttributeDefinition attrDef, 
            String expectedValue, boolean caseSensitive) {
        if (entry == null) {
            return false;
        }
        
        // If we're looking for the class attribute, always Get the LDAP name of the class
        SchemaDefinition sd = SchemaDefinition.getCurrent();
        // The class attribute is compared by reference against the schema's objectclass
        // definition, and the expected value is then read as a class internal name and translated
        // to its LDAP name. If that name is unknown to the schema, the lookup result is
        // dereferenced and the call fails.
        if (attrDef == sd.attrStdObjectClass) {
            expectedValue = sd.getClassByInternalName(expectedValue).getLDAPDisplayName();
        }
        
        LDAPAttribute attribute = entry.getAttribute(attrDef.getLDAPDisplayName());
        return containsStringValue(attribute, expectedValue, caseSensitive);
    }
    

    
    /**
     * Returns true if the given attribute in the given LDAPEntry has the given
     * attribute and the given value.
     * 
     * @param attribute the LDAPAttribute
     * @param expectedValue the value
     * @param caseSensitive true if the values should be compared case sensitive
     * @return true if the attribute and value exists for the attribute
     */
    public static boolean containsStringValue(LDAPAttribute attribute, String expectedValue, boolean caseSensitive) {
        // An absent attribute counts as not containing the value.
        if (attribute == null) {
            return false;
        }
        String[] stringValues = attribute.getStringValueArray();
        for (int i = 0; i < stringValues.length; i++) {
            if (caseSensitive) {
                // A null expectedValue never matches, since equals and equalsIgnoreCase both
                // return false for null.
                if (stringValues[i].equals(expectedValue)) {
                    return true;
                }
            } else {
                if (stringValues[i].equalsIgnoreCase(expectedValue)) {
                    return true;
                }
            }
        }
        return false;
    }    

    /**
     * Returns the byte value of the given attribute. The value is
     * loaded into the given XML document.
     * 
     * @param entry the LDAPEntry
     * @param attributeName the name of the attribute
     * @param document the XML document
     * @return the XML node that contains the value
     */
    public static int getXMLNode(LDAPEntry entry, String attributeName, Document document) {
        return getXMLNode(entry, getAttrDef(attributeName), document);
    }
    
    /**
     * Returns the byte value of the given attribute. The value is
     * loaded into the given XML document.
     * 
     * @param entry the LDAPEntry
     * @param attrDef the AttributeDefinition
     * @param document the XML document
     * @return the XML node that contains the value
     */
    public static int getXMLNode(LDAPEntry entry, AttributeDefinition attrDef, Document document) {
        if (entry == null) {
            return 0;
        }
        LDAPAttribute attribute = entry.getAttribute(attrDef.getLDAPDisplayName());
        if (attribute == null) {
            return 0;
        } else {
            byte[][] bytes = attribute.getByteValueArray();
            // All binary values are joined end to end into one buffer before loading. For example,
            // values of 10 and 5 bytes give a 15-byte document, with the first value at offset 0
            // and the second at offset 10.
            int totalBytes = 0;
            for (int i = 0; i < bytes.length; i++) {
                totalBytes += bytes[i].length;
            }
            byte[] xml = new byte[totalBytes];
            int offset = 0;
            for (int i = 0; i < bytes.length; i++) {
                System.arraycopy(bytes[i], 0, xml, offset, bytes[i].length);
                offset += bytes[i].length;
            }
            try {
                // The loaded node belongs to the given document, so the caller owns it and must
                // free it.
                return document.load(xml, totalBytes);
            } catch (XMLException xmle) {
                // Zero means "no node": the same result is returned for a missing entry, a missing
                // attribute and XML that cannot be parsed.
                return 0;
            }
        }
    }
    
    /**
     * An inner class to be used as a tuple of an attribute definition
     * and the value for that attribute.
     * 
     */
    public static class AttrNameValue {
        
        /**
         * The attribute definition.
         */
        public final AttributeDefinition attrDef;

        /**
         * The attribute value.
         */
        public final Object value;
        
        /**
         * Constructor taking a single value.
         * 
         * @param attrDef the attribute definition
         * @param value the value
         */
        public AttrNameValue(AttributeDefinition attrDef, String value) {
            this.attrDef = attrDef;
            this.value = value;
        }
        
        /**
         * Constructor taking a multi valued string.
         * 
         * @param attrDef the attribute definition
         * @param value the values
         */
        public AttrNameValue(AttributeDefinition attrDef, String[] value) {
            this.attrDef = attrDef;
            this.value = value;
        }
        
        /**
         * Constructor taking a single value.
         * 
         * @param attrDef the attribute definition
         * @param value the value
         */
        public AttrNameValue(AttributeDefinition attrDef, byte[] value) {
            this.attrDef = attrDef;
            this.value = value;
        }
        
        /**
         * Returns an LDAPAttribute object corresponding to the value
         * The type of attribute is various depending
         * on the type the constructor was called with.
         * @return the LDAPAttribute
         */
        public LDAPAttribute createLDAPAttribute() {
            String ldapDisplayName = this.attrDef.getLDAPDisplayName();
            if (this.value == null) {
                // A null value is passed on as a null String.
                return new LDAPAttribute(ldapDisplayName, (String)this.value); 
            } else if (this.value instanceof String) {
                return new LDAPAttribute(ldapDisplayName, (String)this.value); 
            } else if (this.value instanceof String[]) {
                return new LDAPAttribute(ldapDisplayName, (String[])this.value);
            } else if (this.value instanceof byte[]) {
                return new LDAPAttribute(ldapDisplayName, (byte[])this.value);
            } else {
                // Only reachable if value's type is none of the three accepted by the
                // constructors.
                throw new UnsupportedOperationException("Value type " + this.value.getClass().getName() + " for attribute '" +
                        ldapDisplayName + "' is unsupported");
            }
        }
    }
    
    /**
     * Verifies if a String is possibly a DN.
     *
     * @param possibleDN  the String that is possibly a DN.
     *
     * @return boolean - true if the String is possibly a DN, false otherwise.
     */
    public static boolean isDN(String possibleDN) {
        // Delegates to DN.isDN.
        return DN.isDN(possibleDN);
    } 
}
