/*
 * Detects concurrent changes to a directory entry before an update: the entry is re-read, and
 * every attribute named in the request must still exist on it with the same set of values.
 * Attributes present only on the server are not compared. Any directory error, including a missing
 * entry, yields false.
 */
package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.schema.SchemaDefinition;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.util.StringSorter;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import java.util.Enumeration;

public class OptimisticCheck
{
    public static boolean optimisticLockCheck(int request, String dn,
                    LDAPDirectory directory){
        try{
            LDAPEntry serverEntry = directory.read(dn);
            LDAPAttribute[] clientAttributeValues = XMLToEntry.getAttributes(request);
            LDAPAttributeSet serverAttributeValues = serverEntry.getAttributeSet();
            SchemaDefinition sd = SchemaDefinition.getCurrent();
            String attributeName;
            // The first attribute that is missing on the server or differs from the client copy
            // stops the loop with false.
            for(int i=0; i<clientAttributeValues.length; i++){
                attributeName = clientAttributeValues[i].getName();
                LDAPAttribute serverAttribute = serverAttributeValues.getAttribute(attributeName);
                if(serverAttribute == null){
                    String msg = "Attribute '" + sd.getAttrByLDAPDisplayName(attributeName).
                            getInternalName() + "' has been deleted by other user";
                    return false;
                }else if(!equalAttributes(clientAttributeValues[i], serverAttribute)){
                    String msg = "Attribute '" + sd.getAttrByLDAPDisplayName(attributeName).
                        getInternalName() + "' has been modified by other user";
                    return false;
                }
                continue;
            }
        }catch(DirectoryException le){
            // 32: the entry no longer exists
            if(le.getResultCode() == LDAPException.NO_SUCH_OBJECT){
                String msg = "Object deleted by other user";
                return false;
            }else{
                // Directory errors other than a missing entry are also reported as a conflict.
                return false;
            }
        }
        return true;
    }
    
    public static boolean equalAttributes(LDAPAttribute newAttribute, LDAPAttribute oldAttribute)
    {
        // Differing value counts rule out equality before any sorting is done.
        if(newAttribute.getStringValueArray().length != 
            oldAttribute.getStringValueArray().length){
            return false;
        }
        // Both value lists are sorted so order is ignored; for example {b, a} and {a, b} match,
        // while {a, a} and {a, b} fail at the second pair. Comparison is case-sensitive.
        Enumeration newEnum = StringSorter.sort(newAttribute.getStringValues());
        Enumeration oldEnum = StringSorter.sort(oldAttribute.getStringValues());
        while(newEnum.hasMoreElements()){
            String newValue = (String)newEnum.nextElement();
            String oldValue = (String)oldEnum.nextElement();
            if(!newValue.equals(oldValue)){
                return false;
            }
            continue;
        }
        return true;
    }
}
