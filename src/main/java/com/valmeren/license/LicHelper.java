package com.valmeren.license;

import com.valmeren.util.UTC;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;

/**
 * Various helpfull licensing calls
 *
 */
public class LicHelper
{

    /**
     * One shared document is used by every toXML call that does not pass its own document.
     */
    private static Document s_document = new Document();

    /** Fetch shared document */
    public static Document getSharedDocument()
    { return s_document; }

    /**
     * Make keybase for license monitor
     *
     * @param customer  customer name
     * @param instance  instance name
     *
     * @return xml keybase
     */
    public static String makeKeyBase (String customer, String instance)
    {
        return makeKeyBase (customer, instance, null);
    }

    public static String makeKeyBase (String customer, String instance, String machineDN)
    {
        // Null parts are left out entirely, and the machine DN is lowercased. For example,
        // ("c","i",null) gives
        // <keybase><customer>c</customer><instance>i</instance><keyversion>1</keyversion></keybase>.
        return "<keybase>"
        + ( customer == null ? "" : "<customer>" + customer + "</customer>" )
        + ( instance == null ? "" : "<instance>" + instance + "</instance>" )
        + ( machineDN == null ? "" : "<machine>" + machineDN.toLowerCase() + "</machine>" )
        + "<keyversion>1</keyversion>"
        + "</keybase>";
    }

    public static String makeLicenseConfig(String type, String masterws, String licorgws)
    {
        return makeLicenseConfig( type, masterws, licorgws, null );
    }

    public static String makeLicenseConfig(String type, String masterws, String licorgws,String autoupdate)
    {
        // Null values become empty elements, except autoupdate, which defaults to "true". Values
        // are not escaped.
        return "<licenseconfig>"
        + "<type>" + (type == null ? "" : type) + "</type>"
        + "<masterws>" + (masterws == null ? "" : masterws) + "</masterws>"
        + "<licorgws>" + (licorgws == null ? "" : licorgws) + "</licorgws>"
        + "<autoupdate>" + (autoupdate == null ? "true" : autoupdate) + "</autoupdate>"
        + "</licenseconfig>";
    }

    public static String getElementFromLicenseConfig( String licenseconfig, String getelement )
    {
        return getElementFromXMLString( licenseconfig, getelement );
    }

    /**
     * Fetches the element from XML representation of Keybase
     *
     * @param keybase the keybase to be parsed
     * @param getelement the element to be read
     *
     * @return the value read
     */
    public static String getElementFromKeyBase (String keybase, String getelement)
    {
        return getElementFromXMLString(keybase, getelement);
    }

    /**
     * Returns the data of the first element matching the given name.
     *
     * @param xmlString The XML document to search through.
     * @param getElement The name of the element to fetch.
     *
     * @return The data of the element
     */
    private static String getElementFromXMLString (String xmlString, String getElement)
    {
        // Starts at 0 so that finally can call delete even if parsing throws.
        int xml = 0;
        try
        {
            xml = toXML(xmlString);
            // The "?" prefix searches for the element at any depth. The element name is inserted
            // as given.
            int node = Find.firstMatch(xml, "?<" + getElement + ">");
            return Node.getData(node);
        }
        finally
        {
            Node.delete(xml);
        }
    }

    /**
     * Parse string to XML tree
     *
     * @return xml tree
     */
    public static int toXML (String xmlAsString)
    { return toXML (xmlAsString, getSharedDocument ()); }

    /**
     * Parse errors are turned into RuntimeException carrying only the message text. The returned
     * handle must be deleted by the caller.
     */
    public static int toXML (String xmlAsString, Document document)
    {
        try
        { return document.parseString (xmlAsString); }
        catch (UnsupportedEncodingException ex)
        { throw new RuntimeException (ex.toString ()); }
        catch (XMLException ex)
        { throw new RuntimeException (ex.toString ()); }
    }

    public static String getTimestamp()
    {
        // The format is 14 digits with no separators; for example, 2:05:09 pm on 3 Jan 2000 gives
        // 20000103140509.
        SimpleDateFormat sd = new SimpleDateFormat("yyyyMMddHHmmss");
        return sd.format(UTC.getUTCDate());
    }
}
