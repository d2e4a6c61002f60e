/*
 * License administration: reports the stored license as an XML string, evaluates a key against its
 * keybase, and rewrites the stored key in the directory. getCurrentLicense reads through
 * LicStore.load and turns directory failures into an error element. getKeyData parses the keybase
 * into a node tree and asks Monitor for the days left and the license type. updateLicenseKey
 * fetches the license entry with a GetLDAPObject SOAP call, changes its licensekey and
 * synchronizes it back. Parsed trees are integer handles that the finally blocks free with
 * Node.delete.
 */
package com.valmeren.license;

import com.valmeren.bdf.BusinessDocumentManager;
import com.valmeren.bdf.ComplexType;
import com.valmeren.bdf.TypesafeDocument;
import com.valmeren.bdf.TypesafeElement;
import com.valmeren.bdf.soap.BodyBlock;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * License administration tools. Get the current loaded license, update the
 * license in LDAP
 *
 */
public class Admin
{

    /**
     * Returns current loaded license
     *
     * @return xml- license details
     */
    public static String getCurrentLicense()
    {
        LicInfo li = null;
        try {
            li = LicStore.load();
            // load returns null when no license entry exists, which is reported as an error
            // element rather than an exception.
            if (li == null) {
                return "<error>Could not read license</error>";
            }
            // Key base and config are spliced in as raw XML without escaping, so they must already
            // be well-formed fragments; a null config is simply left out.
            return "<license>"
                    + "<key>" + li.getLicenseKey() + "</key>"
                    + li.getLicenseBase()
                    + ((li.getLicenseConfig() != null) ? li.getLicenseConfig() : "")
                    + "<keylocation>" + LicStore.getKeyLocation() + "</keylocation>"
                    + "</license>";
        } catch (DirectoryException lde) {
            return "<error>Loading current license failed (" + lde.toString() + ")</error>";
        }
    }

    /**
     * Fetch key data from the key structure.
     *
     * @param key the license key.
     * @return xml- keydata details
     */
    public static String getKeyData (String key,String keyBase)
    {
        // Parsing happens before the try, so a parse failure leaves nothing to free.
        int xml = LicHelper.toXML (keyBase);

        try {
            int keybase = Find.firstMatch(xml, "<keybase>");

            // Find returns 0 when nothing matches.
            if (keybase == 0)
                throw new RuntimeException("Could not find node <keybase> in XML document");

            return "<keydata>"
            + "<duration>" + Monitor.getDaysToExpire(key, keybase) + "</duration>"
            + "<lictype>" + Monitor.getTypeOfLicense(key, keybase) + "</lictype>"
            + "</keydata>";
        } finally {
            Node.delete(xml);
        }
    }

	/**
	 * Holds the Entry class once it has been loaded, so later calls reuse it.
	 */
	static Class entryClass;
	/**
     * Update the license key in the LDAP server
     *
     * @param key the license key.
     */
    public static void updateLicenseKey( String key )
    {
        try
        {
          BusinessDocumentManager bdm = new BusinessDocumentManager();
          // Maps the entry element of the ldap namespace to the Entry class before the request is
          // sent.
          TypesafeDocument.putRegisteredClass("http://schemas.cordys.com/1.0/ldap", "entry", (entryClass == null ? entryClass = loadClass("com.valmeren.license.internal.Entry"): entryClass));

          BodyBlock bb = bdm.createMethod("http://schemas.cordys.com/1.0/ldap", "GetLDAPObject");
          final String licenseServerDN = LicStore.getKeyLocation();
          bb.setDataOfNodeWithName("dn", licenseServerDN);
          BodyBlock bbResponse = bdm.executeMethod(bb);
          ComplexType entry = bbResponse.getFirstTuple().getOriginal();

          // The entry is marked changed before its licensekey text is replaced, and synchronize
          // then sends the change back.
          bdm.markChanged(entry);
          ((TypesafeElement)entry.getElement("licensekey")).setDataOfNodeWithName("string", key);
          bdm.synchronize();
        }
        catch (Throwable t) {
            CordysLogger licenseLogger = CordysLogger.getCordysLogger( "Cordys.Integrator.License" );
            if(licenseLogger.isErrorEnabled())
            {
                licenseLogger.error("License key received from Cordys License Service. But unable to update the license key in the LDAP" , t);
            }

            // Every failure, including Errors, is logged with its stack trace and then rethrown
            // unchecked, carrying only the text of the cause.
            throw new RuntimeException(t.toString());
        }
    }

    /**
     * Turns a missing class into NoClassDefFoundError, keeping only the message.
     */
    static Class loadClass(String clsName)
    {
      try
      {
        return Class.forName(clsName);
      }
      catch(ClassNotFoundException cne)
      {
        throw new NoClassDefFoundError(cne.getMessage());
      }
	}
}
