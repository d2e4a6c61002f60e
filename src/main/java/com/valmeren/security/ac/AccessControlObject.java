/*
 * Holds a handle from AccessControl together with the user name it was obtained for. Each mapped
 * user getter asks for the properties XML of the handle anew and reads username, password or the
 * profile content from it. Finalization releases the handle.
 */
package com.valmeren.security.ac;

import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

public class AccessControlObject
{    
    private long nativeHandle;
    private String organizationalUserName;

    AccessControlObject(long nativeHandle, String organizationalUserName)
    {        
        this.nativeHandle = nativeHandle;
        this.organizationalUserName = organizationalUserName;
    }          

    public String getName()
    {
        return getOrganizationalUser();
    }
    
    public String getOrganizationalUser()
    {
        return organizationalUserName;
    }
    
    /**
     * Gets the mapped user profile.
     */
    public int getMappedUserProfile( )
    {        
        // The path goes to the profile child and then to its first child, so the result is the
        // profile content, not the profile element.
        return Find.firstMatch(getMappedUserProperties(nativeHandle), "fChild<profile>fChild");
    }

    /**
     * Gets the mapped user name.
     */
    public String getMappedUserName( )
    {        
        // A missing username element gives an empty string.
        return Node.getDataElement(getMappedUserProperties(nativeHandle), "username", "");
    }
        
    /**
     * Gets the mapped user password.
     */
    public String getMappedUserPassword()
    {
        return Node.getDataElement(getMappedUserProperties(nativeHandle), "password", "");
    }    
    
    public long getHandle( )
    {
        return nativeHandle;
    }
    
    
    protected void finalize()
    {
        release(nativeHandle);
    }
    
    // Returns a reference to the XML data structure containing the mapped user information.
    private static int getMappedUserProperties( long nativeHandle )
    { return AccessControl.getMappedUserProperties(nativeHandle); }
    private static void release( long nativeHandle )
    { AccessControl.release(nativeHandle); }
}
