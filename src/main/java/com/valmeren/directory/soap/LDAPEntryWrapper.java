/*
 * Wraps an LDAP entry so that attribute lookups go through the current schema definition and
 * return cached LDAPAttribute wrappers whose string values are cached as well.
 * getAttribute(String) maps the internal name to its definition, and the definition overload then
 * looks the attribute up by LDAP display name.
 */
package com.valmeren.directory.soap;

import com.valmeren.directory.schema.SchemaDefinition;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPEntry;

import java.util.Hashtable;

/**
* Wrapper class of the LDAPEntry class of the Novell ldap jar file.
* It caches the DN and the wrapped attributes of the entry.
* @see com.valmeren.directory.soap.LDAPAttribute
*/
public class LDAPEntryWrapper extends LDAPEntry
{
   /**
    * Keyed by LDAP display name and filled on first lookup. Only LDAPAttribute wrappers are
    * stored, so the cast on read holds. Missing attributes are not stored, so each miss asks the
    * superclass again.
    */
   private Hashtable attributes = new Hashtable();
   private String dn = null;

   public LDAPEntryWrapper(String dn, LDAPAttributeSet as)
   {
      super(dn, as);
      this.dn = dn;
   }

   public LDAPEntryWrapper(LDAPEntry novellEntry)
   {
      this(novellEntry.getDN(), novellEntry.getAttributeSet());
   }

   public com.novell.ldap.LDAPAttribute getAttribute(String name)
   {
      return getAttribute(SchemaDefinition.getCurrent().getAttrByInternalName(name));
   }

   public com.novell.ldap.LDAPAttribute getAttribute(SchemaDefinition.AttributeDefinition attrDef)
   {
      String ldapDisplayName = attrDef.getLDAPDisplayName();
      LDAPAttribute result = (LDAPAttribute)attributes.get(ldapDisplayName);

      if(result == null)
      {
         com.novell.ldap.LDAPAttribute novellAttribute = super.getAttribute(ldapDisplayName);
         if(novellAttribute != null)
         {
            result = new LDAPAttribute(novellAttribute);
            attributes.put(ldapDisplayName, result);
         }
      }

      return result;
   }

   /**
    * Returns the DN passed to the constructor and asks the superclass only if that DN was null.
    */
   public String getDN()
   {
      if(dn == null)
      {
         dn = super.getDN();
      }

      return dn;
   }
}
