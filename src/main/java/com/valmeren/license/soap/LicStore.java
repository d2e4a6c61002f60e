/*
 * Reads the license record kept as one directory entry, cn=licinfo under the directory search
 * root, and returns it as a LicInfo of keybase, key and configuration. The directory handle is
 * opened once in the static initializer and shared by all methods. If opening fails it stays null,
 * and the methods that use it fail with a NullPointerException. load returns null for a missing
 * entry, and otherwise first rewrites the keybase so its machine element holds the lower-cased
 * LDAP host name.
 */
package com.valmeren.license.soap;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.license.LicHelper;
import com.valmeren.license.LicInfo;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPEntry;

public class LicStore
{
    private static String LICINFO_OBJECTCLASS = "buslicense";
    private static String LICINFO_OBJECTCLASS_TOP = "top";
    private static String LICINFO_CN = "licinfo";

    private static String ATTR_LICENSEKEY = "licensekey";
    private static String ATTR_LICENSEBASE = "licensebase";
    private static String ATTR_LICENSECONFIG = "licenseconfig";

    static LDAPDirectory ldap = null;
    static
    {
        try
        {
            ldap = new LDAPDirectory();
        } 
        catch (DirectoryException de)
        {
            // ldap stays null if the directory cannot be opened
        }
    }
    
    /**
     * Returns null when the entry is absent; a NullPointerException from a null ldap handle is not
     * caught here and reaches the caller.
     */
    public static LicInfo load() throws DirectoryException
    {
        LDAPEntry entry = null;
        try
        {
            String licRoot = makeLicInfoDN(ldap);

            entry = ldap.read(licRoot);
        } 
        catch (DirectoryException lde)
        {
            if (lde.getLDAPResultCode() == 91)
            {
                //Connect error
                throw lde;
            } 
            else if (lde.getLDAPResultCode() != 32)
            {
                // Anything but "no such object" is passed on
                throw lde;
            }
        } 
          
        LicInfo li = null;                      
        if (entry != null)
        { 
        	li = new LicInfo(addMachineToKeyBase(LDAPUtil.getStringValue(entry, ATTR_LICENSEBASE, null)), 
                             LDAPUtil.getStringValue(entry, ATTR_LICENSEKEY, null), 
                             LDAPUtil.getStringValue(entry, ATTR_LICENSECONFIG, null));
        }
        return li;
    }

    /**
     * Any failure yields null, including a missing entry, because load then returns null and
     * calling getLicenseKey on it throws inside the try.
     */
    public static String getKeyValue()
    {
        try
        {
            return LicStore.load().getLicenseKey();
        } 
        catch (Throwable t)
        {
            return null;
        }
    }

    public static String getKeyBase()
    {
        try
        {
            return LicStore.load().getLicenseBase();
        } 
        catch (Throwable t)
        {
            return null;
        }
    }

    /**
     * With a search root of o=example this is cn=licinfo,o=example.
     */
    public static String getKeyLocation() throws DirectoryException
    {
        return makeLicInfoDN(ldap);
    }

    private static String makeLicInfoDN(LDAPDirectory ldap)
    {
        return "cn=" + LICINFO_CN + "," + ldap.getDirectorySearchRoot();
    }

    /**
     * Sets or adds a machine child under the first keybase element and returns the re-serialized
     * document; if parsing yields handle 0, the input is returned unchanged. E.g. an LDAP server
     * of LDAP1:389 gives a machine value of ldap1.
     */
    private static String addMachineToKeyBase(String keybase)
    {
    	String machineName = getLDAPNodeName().toLowerCase();
    	int xml = LicHelper.toXML(keybase);
    	if (xml != 0)
    	{
    		try
    		{
    			int keybaseNode  = Find.firstMatch(xml, "?<keybase>");
    			int machineNode = Find.firstMatch(keybaseNode, "<keybase><machine>");
            
    			if (machineNode != 0)
    		    {
    		        Node.setDataElement(keybaseNode, "machine", machineName);
    		    }
    			else
    			{
    				Node.getDocument(xml).createTextElement("machine", machineName, keybaseNode);
    			}
            
    			return Node.writeToString(xml, false);
    		}
    		finally
    		{
    			// Released once writeToString has produced the string, and also when a step above
    			// throws.
    			Node.delete(xml);
    		}
    	}
    	return keybase;
    }
    
    private static String removeMachineFromKeyBase(String keybase)
    {
      int xml = LicHelper.toXML(keybase);

      if (xml != 0)
      {
        try 
        {
          int machine = Find.firstMatch(xml, "?<keybase><machine>");
        
          if (machine != 0)
          {
            Node.unlink(machine);
            Node.delete(machine);
            keybase = Node.writeToString(xml, false);
          }
        } finally
        {
          Node.delete(xml);
        }
      }
    
      return (keybase);
    }
  
    /**
     * Get the LDAP host name from the BCP properties.
     * 
     * @return java.lang.String
     */
    private static String getLDAPNodeName() 
    {
        // Cuts at the first colon only when it is not the first character, e.g. dir01:389 gives
        // dir01, while a name without a colon is returned as is.
        String name = EIBProperties.getLDAPServer();
        int pos = name.indexOf(':');
        if (pos > 0) {
            name = name.substring(0, pos);
        }
        return name;
    }
}
