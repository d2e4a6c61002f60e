/*
 * Reads and writes the single license entry, cn=licinfo under the directory search root, which
 * holds key base, key and config attributes. Reads insert the configured LDAP server name into the
 * key base as a machine element, and writes strip it again, so the stored key base is host-neutral
 * while callers get one tied to the server. A static LDAPDirectory is shared. load() replaces it
 * on every call, store() creates it only when none exists yet, and getKeyLocation and
 * load(LDAPConnection) use it when it is present.
 */
package com.valmeren.license;

import com.valmeren.directory.schema.SchemaDefinition;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Loading and saving the license information.
 *
 */
public class LicStore
{

    /**
     * Relative name of the license entry; also written as its cn attribute when the entry is
     * created.
     */
    private static String LICINFO_CN = "licinfo";
    private static LDAPDirectory ldap = null;

    public static LicInfo load() throws DirectoryException
    {
    	ldap = new LDAPDirectory();
        LDAPEntry licentry = null;

        try
        {
            // licinfo is on the ldap searchbase ...
            String licRoot = makeLicInfoDN(ldap);
            // A missing entry makes read throw a DirectoryException, which is handled below.
            licentry = ldap.read(licRoot);
        } catch (DirectoryException lde)
        {
            // No such object is okay...
            if (lde.getResultCode() == LDAPException.CONNECT_ERROR)
                throw lde;
            else if (lde.getResultCode() != LDAPException.NO_SUCH_OBJECT)
                throw lde;
        }

        // licentry stays null for a missing entry, so load returns null instead of throwing;
        // connect errors and every other result code propagate.
        return makeLicInfo(licentry);
    }




    /**
     * Binds with the given credentials and reads through that connection, but the DN still comes
     * from the directory's search root.
     */
    public static LicInfo load( String ldapServer, int ldapPort, String ldapUser, String ldapPassword ) throws LDAPException
    {
        LDAPConnection connection = new LDAPConnection();
        connection.connect(ldapServer, ldapPort);
        connection.bind(ldapUser, ldapPassword);

        return load( connection );
    }

    public static LicInfo load( LDAPConnection connection ) throws LDAPException
    {

       // Unlike load(), a missing entry surfaces from the connection as an LDAPException rather
       // than as null.
       LDAPEntry licentry = connection.read(makeLicInfoDN(ldap));

       return makeLicInfo(licentry);
    }

    /** Make license info, based on a ldap entry */
    private static LicInfo makeLicInfo(LDAPEntry licentry)
    {
        LicInfo li = null;
        SchemaDefinition sd = SchemaDefinition.getCurrent();

        if (licentry != null)
        {
            // OK its here, create the license info
            li = new LicInfo(
                        addMachineToKeyBase( LDAPUtil.getStringValue(licentry, sd.attrLicenseBase, null )),
                        LDAPUtil.getStringValue(licentry, sd.attrLicenseKey, null),
                        LDAPUtil.getStringValue(licentry, sd.attrLicenseConfig, null)
                        );
        }

        return li;
    }

    /**
     * Store license information. Create the licinfo entry if not found.
     */
    public static void store( LicInfo li, String host, int port, String user, String pwd )
        throws DirectoryException, LDAPException
    {
        try
        {
            // An existing shared directory is reused, so host, port and credentials only matter on
            // the first call; a null host selects the default directory.
            if (ldap == null)
            {
                ldap = host == null ? new LDAPDirectory() : new LDAPDirectory(host, port, user, pwd);
            }

            // Fetch the DN
            String dn = makeLicInfoDN( ldap );
            // Try to read the entry. If not found, create it...
            LDAPEntry licentry = null;

            try {
                ldap.clearCache();
                // The read goes straight to the connection; a missing entry leaves licentry null,
                // and any other LDAP error propagates.
                licentry = ldap.getConnection().read(dn);
            } catch (LDAPException lde) {
                if (lde.getResultCode() != LDAPException.NO_SUCH_OBJECT)
                    throw lde;
            }

            SchemaDefinition sd = SchemaDefinition.getCurrent();

            // The cn pair must stay at index 0: the modify branch copies from index 1, so the
            // naming attribute is only sent when adding.
            final LDAPUtil.AttrNameValue[] nameValues = {
                //Set the RDN attribute to license info
                new LDAPUtil.AttrNameValue( sd.attrStdCn, LICINFO_CN ),
                // Clear the machine id
                new LDAPUtil.AttrNameValue( sd.attrLicenseBase, removeMachineFromKeyBase(li.getLicenseBase()) ),
                new LDAPUtil.AttrNameValue( sd.attrLicenseKey, li.getLicenseKey() ),
                new LDAPUtil.AttrNameValue( sd.attrLicenseConfig, li.getLicenseConfig())
             };

            if (licentry == null)
            {

                // A new entry gets all four attributes under the license object class.
                ldap.getConnection().add(new LDAPEntry(dn, LDAPUtil.buildAttrSet(sd.classLicense, nameValues)));

            } else {

                // Modify the entry
                LDAPUtil.AttrNameValue[] nameValuesMod = new LDAPUtil.AttrNameValue[nameValues.length-1];
                // With the four pairs above, this copies three, so REPLACE covers key base, key
                // and config.
                System.arraycopy(nameValues, 1, nameValuesMod, 0, nameValuesMod.length);
                LDAPModification[] modSet = LDAPUtil.buildLDAPModificationArray(
                    sd.classLicense, LDAPModification.REPLACE, nameValuesMod);
                ldap.getConnection().modify(dn , modSet);

            }
        } finally {
            // Clear the cache
            if (ldap != null) {
                // Runs on success and on failure, so later cached reads see the stored values.
                ldap.clearCache();
            }
        }

    }

    /** Fetch the DN of the licinfo object */
    private static String makeLicInfoDN(LDAPDirectory ldap) throws DirectoryException
    {
        // A null argument gets a fresh directory local to this call; the static field stays
        // untouched.
        if (ldap == null) ldap = new LDAPDirectory();
        return "cn=" + LICINFO_CN + "," + ldap.getDirectorySearchRoot();
    }

    private static String addMachineToKeyBase( String keybase )
    {
        final String machineName = getLDAPServerName().toLowerCase();
        int xml = LicHelper.toXML( keybase );
        // A zero handle means nothing was parsed, and the key base is returned unchanged.
        if (xml != 0)
        {
            try {
                // Add the keybase machine
                int keybaseNode = Find.firstMatch(xml, "?<keybase>");
                int machineNode = Find.firstMatch(keybaseNode, "<keybase><machine>");
                if (machineNode != 0) {
                    Node.setDataElement(keybaseNode, "machine", machineName);
                } else {
                    // Example: "<keybase><customer>C</customer></keybase>" gains
                    // "<machine>host</machine>" as the last child; an existing machine element is
                    // overwritten instead.
                    Node.getDocument(xml).createTextElement("machine",
                        machineName,
                        keybaseNode);
                }

                // The tree is serialized before the finally block frees it.
                return Node.writeToString(xml, false);
            } finally {
                Node.delete( xml );
            }
        }
        return keybase;
    }

    /** Remove the machine from the keybase */
    private static String removeMachineFromKeyBase ( String keybase )
    {
        int xml = LicHelper.toXML( keybase );
        if (xml != 0)
        {
            try {
                // Find
                int machine = Find.firstMatch( xml, "?<keybase><machine>" );
                if (machine != 0)
                {
                    // The node is unlinked before it is deleted, so it leaves the tree; the string
                    // is only rebuilt when a machine element was found.
                    Node.unlink(machine);
                    Node.delete(machine);
                    keybase = Node.writeToString( xml, false );
                }
            } finally {
                Node.delete(xml);
            }
        }
        return keybase;

    }

    private static String getLDAPServerName()
    {
        String name = EIBProperties.getProperty( "ldap.server", "" );
        final String m_local = "127.0.0.1";
        // A loopback address is replaced by this host's own name, and a lookup failure becomes an
        // unchecked exception.
        if( name.startsWith( m_local ) )
        {
             try
             {
                 name = InetAddress.getLocalHost().getHostName();
             } catch( UnknownHostException uhe )
             {
                 throw new RuntimeException( uhe );
             }
        }

        // Drops a port suffix: "ldaphost:389" becomes "ldaphost"; pos > 0 leaves a name starting
        // with ':' alone.
        int pos = name.indexOf( ':' );
        if (pos > 0)
        {
                name = name.substring( 0  ,pos );
        }

        if( name == null )
        {
          CordysLogger licenseLogger = CordysLogger.getCordysLogger( "Cordys.Integrator.License" );
          if(licenseLogger.isErrorEnabled())
          {
             licenseLogger.error("LDAP Server Name is not found in the BCP Properties file.");
          }
        }
        return name.toLowerCase();
    }

    public static String getKeyValue()
    {
        try
        {
            // With no entry, load returns null and this call throws, so a missing license, like
            // any other failure, yields null.
            return load().getLicenseKey();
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
            // Same as getKeyValue: a missing entry or any failure yields null.
            return load().getLicenseBase();
        }
        catch (Throwable t)
        {
            return null;
        }
    }

        /**
     * Returns the key location (DN) for storing the license in the ldap repository.
     *
     * @return key location (DN)
     */
    public static String getKeyLocation() throws DirectoryException
    {
        // Uses the shared directory when one exists; otherwise a temporary one supplies the search
        // root.
        return makeLicInfoDN( ldap );
    }
}
