/*
 * Exposes a few static methods and one static field as instance methods, each a one-line
 * pass-through whose name spells out the package, class and member it forwards to, with dots
 * turned into underscores. The object holds no state, so any instance serves.
 */
package com.valmeren.util;

import com.valmeren.util.guid.Guid;
import com.valmeren.util.spy.Spy;
import com.valmeren.util.system.EIBProperties;

import java.util.Hashtable;
import java.util.Properties;

public class StaticMethodManager
{
    public StaticMethodManager()
    {

    }

    public Guid com_valmeren_util_guid_Guid_createGuidFromString( String str )
    {
        return Guid.createGuid(str);
    }

    public Guid com_valmeren_util_guid_Guid_createGuid()
    {
        return Guid.createGuid();
    }


    public Hashtable com_valmeren_util_system_EIBProperties_getProperties()
    {
        return EIBProperties.getProperties();
    }

    public boolean com_valmeren_util_spy_Spy_isActive()
    {
        // Reads the static Spy.active field directly instead of calling a method.
        return Spy.active;
    }

    public void com_valmeren_util_spy_Spy_send( String category, String message )
    {
        Spy.send(category,message);
    }

    public Properties java_lang_System_getProperties()
    {
        return System.getProperties();
    }

    public String java_lang_System_getProperty( String propertyName )
    {
        return System.getProperty(propertyName);
    }

}
