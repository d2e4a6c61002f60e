package com.valmeren.directory.soap;

/**
* This class cover the LDAPAttribute object and cache its StringValueArray for better performance.
* @see com.valmeren.directory.soap.LDAPEntryWrapper
*/
public class LDAPAttribute extends com.novell.ldap.LDAPAttribute
{
   private String [] stringValues = null;

   public LDAPAttribute(com.novell.ldap.LDAPAttribute attribute)
   {
      super(attribute);
   }

   /**
    * The array is fetched from the superclass once and the same instance is returned afterwards,
    * so callers must not modify it.
    */
   public String [] getStringValueArray()
   {
      if(stringValues == null)
      {
         stringValues = super.getStringValueArray();
      }

      return stringValues;
   }
}
