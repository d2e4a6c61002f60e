package com.valmeren.tools.admin.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPEntry;

import java.util.Enumeration;

/**
 * LDAP common utility functions.
 */
public class LDAPUtil
{               
    /**
     * Returns false for a null entry, a missing attribute or no matching value; never throws on
     * those.
     */
    static boolean containsStringValue(LDAPEntry entry, String attributeName, String value,
                                       boolean caseSensitive)
    {
        if (entry == null) {
            return false;
        }
        LDAPAttribute attr = entry.getAttribute(attributeName);
        if (attr == null) {
            return false;
        }
        // Values are compared one by one, and the first match returns at once.
        Enumeration<?> values = attr.getStringValues();
        while (values.hasMoreElements()) {
            String currentValue = (String) values.nextElement();
            if (caseSensitive) {
                if (currentValue.equals(value)) {
                    return true;
                }
            } else {
                if (currentValue.equalsIgnoreCase(value)) {
                    return true;
                }
            }
            
        }
        return false;
    }

    
    /**
     * Return the first value from the given attribute.
     *  
     * @return Return the first value for the given attribute or the given default value if 
     * no attribute can be found.
     */
    public static String getStringValue(LDAPEntry entry, String attributeName, 
                                        String defaultValue)
    {
        // The default also covers an attribute that is present but has no values.
        if (entry == null) {
            return defaultValue;
        }
        LDAPAttribute attr = entry.getAttribute(attributeName);
        if (attr == null) {
            return defaultValue;
        }
        Enumeration<?> values = attr.getStringValues();
        if (values.hasMoreElements()) {
            return (String) values.nextElement();
        }
        return defaultValue;    
    }
    
    
    /**
     * Returns all stringValues for given attribute.
     *  
     * @return All available string values for the given attribute.
     */
    public static String[] getStringValues(LDAPEntry entry, String attributeName)
    {
        // Always returns a non-null array, which is empty when the entry or attribute is missing.
        if (entry == null) {
            return new String[0];
        }
        LDAPAttribute attr = entry.getAttribute(attributeName);
        if (attr == null) {
            return new String[0];
        }
        return attr.getStringValueArray();   
    }           

}
