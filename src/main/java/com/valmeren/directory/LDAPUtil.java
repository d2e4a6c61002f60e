package com.valmeren.directory;

import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.XMLException;

import java.util.Enumeration;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPEntry;

/**
 * A utility class used by other LDAP classes in this package. It may be moved
 * to a different package eventually (when used by other classes *outside* of
 * this package LDAP).
 *
 *
 */
public class LDAPUtil
{
    /**
     * Ensures this class is not instantiable.
     */
    private LDAPUtil()
    {
    }

    /**
     * Gets values of an attribute. Returns an empty array when the entry or
     * attribute is missing.
     */
    public static String[] getStringValues(LDAPEntry entry, String attributeName)
    {
        // A null entry or missing attribute gives an empty array, so callers can loop without null
        // checks.
        if (entry == null)
            return new String[0];
        LDAPAttribute attribute = entry.getAttribute(attributeName);
        if (attribute == null)
            return new String[0];
        // Values keep the order in which the library returns them.
        return attribute.getStringValueArray();
    }

    /**
     * Gets the <B>first</B> byte value of an attribute. Returns an empty array
     * when no value is present.
     */
    public static byte[] getBytesValue(LDAPEntry entry, String attributeName)
    {
        // An empty array, not null, means no value; a real empty value looks the same.
        if (entry == null)
            return new byte[0];
        LDAPAttribute attribute = entry.getAttribute(attributeName);
        if (attribute == null)
            return new byte[0];
        // Only the first value is returned; other values are ignored.
        Enumeration values = attribute.getByteValues();
        if (values.hasMoreElements())
            return (byte[]) values.nextElement();
        return new byte[0];
    }

    /**
     * Gets the <B>first</B> value of an attribute. Returns the default value
     * when no value is present.
     */
    public static String getStringValue(LDAPEntry entry, String attributeName, String defaultValue)
    {
        // A missing entry, attribute or value all give defaultValue, so callers can pass null to
        // tell them apart from an empty string.
        if (entry == null)
            return defaultValue;
        LDAPAttribute attribute = entry.getAttribute(attributeName);
        if (attribute == null)
            return defaultValue;
        Enumeration values = attribute.getStringValues();
        if (values.hasMoreElements())
            return (String) values.nextElement();
        return defaultValue;
    }

    /**
     * True if any value of the attribute matches; a null entry or a missing attribute gives false.
     */
    public static boolean containsStringValue(LDAPEntry entry, String attributeName, String expectedValue, boolean caseSensitive)
    {
        if (entry == null)
            return false;
        LDAPAttribute attribute = entry.getAttribute(attributeName);
        if (attribute == null)
            return false;
        // Values are compared one by one, so a single value containing several words will not
        // match one of them.
        Enumeration stringValues = attribute.getStringValues();
        while (stringValues.hasMoreElements())
        {
            String value = (String) stringValues.nextElement();

            if (caseSensitive)
            {
                if (value.equals(expectedValue))
                    return true;
            }
            else
            {
                if (value.equalsIgnoreCase(expectedValue))
                    return true;
            }
        }
        return false;
    }

    /**
     * Gets the values of an attribute, joined together, as an XML node.
     * Returns 0 when nothing can be loaded.
     */
    public static int getXMLNode(LDAPEntry entry, String attributeName, Document document)
    {
        // Returns 0 for no node, which is also what a failed load returns, so callers test for 0.
        if (entry == null)
            return 0;
        LDAPAttribute attribute = entry.getAttribute(attributeName);
        if (attribute == null)
            return 0;

        // convert the xml to a byte array
        byte[][] bytes = attribute.getByteValueArray();
        // An int: the combined length of all values is assumed to fit.
        int totalBytes = 0;

        // to make a byte array, we need to put all bytes in 1 array (from all arrays in bytes),
        // so we need to know the total number first
        for (int i = 0; i < bytes.length; i++)
            totalBytes += bytes[i].length;

        // create the byte array with the right size and pull all parsed bytes from the attribute.
        byte[] xml = new byte[totalBytes];
        // Values are joined in the library's order, so an XML document split over several values
        // only parses if that order holds.
        int offset = 0;
        for (int i = 0; i < bytes.length; i++)
        {
            System.arraycopy(bytes[i], 0, xml, offset, bytes[i].length);
            offset += bytes[i].length;
        }

        // load the bytes into the xml document.
        try
        {
            // The document node comes from document; the caller owns it and must free it there.
            return document.load(xml, totalBytes);
        }
        catch (XMLException xmle)
        {
            // A parse error is not reported; it looks the same as a missing attribute.
            return 0;
        }
    }

    public static boolean isDN(String possibleDN)
    {
        // DN syntax only; this does not check that the entry exists.
        return DN.isDN(possibleDN);
    }
}
