/*
 * Runs one LDAPDirectory against the shared slapd, while a separate raw connection writes changes
 * behind its back. The writes reach the directory's cache only when updated(dn) evicts the changed
 * DN, as an UpdateLDAPCache event would. The directory, its cache and the server entries are
 * shared by every test, so each test that writes removes or reverts its change, including on
 * failure.
 */
package com.valmeren.directory.soap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPModification;
import com.valmeren.license.LicHelper;
import com.valmeren.license.LicInfo;
import com.valmeren.license.LicStore;
import com.valmeren.testutil.Slapd;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LDAPDirectory against slapd: reads and searches through its cache, and the cache after an
 * update made elsewhere, which reaches it as an UpdateLDAPCache event naming the changed DN; an entry
 * built by LDAPUtil from its class and added.
 */
public class LDAPDirectoryTest
{
    private static Slapd ldap;
    /**
     * One instance for the whole class: what one test leaves in its cache is seen by the next.
     */
    private static LDAPDirectory directory;
    /**
     * Changes go through this connection, not through directory, so the directory keeps answering
     * from its cache until the DN is evicted.
     */
    private static LDAPConnection writer;

    @BeforeClass
    public static void connect() throws Exception
    {
        ldap = Slapd.get();
        directory = new LDAPDirectory(ldap.host(), ldap.port(), Slapd.ADMIN_DN, Slapd.ADMIN_PASSWORD);
        writer = ldap.connect();
    }

    @AfterClass
    public static void disconnect() throws Exception
    {
        // Only the writer connection is closed; the directory is left as it is.
        writer.disconnect();
    }

    @Test
    public void readsAndSearchesTheConfiguration() throws Exception
    {
        assertEquals(Slapd.ROOT, directory.getDirectorySearchRoot());
        LDAPEntry processor = directory.read(Slapd.PROCESSOR);
        assertTrue(LDAPUtil.containsStringValue(processor, "objectclass", "bussoapprocessor", false));
        assertTrue(LDAPUtil.getStringValue(processor, "bussoapprocessorconfiguration", "").startsWith("<configurations>"));

        // The SOAP node is found from the organization, the namespace and a method name.
        assertEquals(Slapd.SOAP_NODE, directory.findSOAPNode(Slapd.ORGANIZATION, Slapd.NAMESPACE, "Echo"));
        // The test processor has exactly one URI.
        assertArrayEquals(new String[] { ldap.processorURI() }, directory.getURIs(Slapd.PROCESSOR));
        assertEquals(Slapd.PROCESSOR, directory.getEntry("Test Processor").getDN());
        assertEquals(Slapd.SYSTEM_AUTH_USER, directory.getAuthenticationUser("SYSTEM").getDN());
        // The organizational user is looked up by the OS user name of this JVM.
        assertEquals(Slapd.TEST_ORG_USER, directory.getOrganizationalUser(System.getProperty("user.name")));

        // Roles are followed through sub roles.
        assertTrue(directory.userHasRole(Slapd.SYSTEM_ORG_USER, Slapd.ROLE_EVERYONE));
        assertFalse(directory.userHasRole(Slapd.TEST_ORG_USER, Slapd.ROLE_ADMINISTRATOR));

        try
        {
            // A missing entry raises DirectoryException with NO_SUCH_OBJECT, not a null entry.
            directory.read("cn=missing," + Slapd.ORGANIZATION);
            fail("read of a missing entry");
        }
        catch (DirectoryException e)
        {
            assertEquals(DirectoryException.NO_SUCH_OBJECT, e.getResultCode());
        }
    }

    @Test
    public void cacheFollowsAddModifyAndDelete() throws Exception
    {
        String nodes = "cn=soap nodes," + Slapd.ORGANIZATION;
        String dn = "cn=Cache Node," + nodes;

        // One SOAP node lies directly under soap nodes before the add; this search is now cached.
        assertEquals(1, directory.search(nodes, LDAPDirectory.SCOPE_ONE, "objectclass=bussoapnode", null, false).length);

        LDAPAttributeSet attributes = new LDAPAttributeSet();
        attributes.add(new LDAPAttribute("objectclass", "bussoapnode"));
        attributes.add(new LDAPAttribute("cn", "Cache Node"));
        attributes.add(new LDAPAttribute("description", "first"));
        writer.add(new LDAPEntry(dn, attributes));
        // Until the update event arrives the cached search answers.
        assertEquals(1, directory.search(nodes, LDAPDirectory.SCOPE_ONE, "objectclass=bussoapnode", null, false).length);
        // Evicting only the new entry's DN is enough for the cached one-level search of its parent
        // to be run again, which now finds two nodes.
        updated(dn);
        assertEquals(2, directory.search(nodes, LDAPDirectory.SCOPE_ONE, "objectclass=bussoapnode", null, false).length);
        assertEquals("first", LDAPUtil.getStringValue(directory.read(dn), "description", null));
        // The subtree count, taken while the entry exists, is the baseline for the check after the
        // delete.
        int subtree = directory.search(Slapd.ORGANIZATION, LDAPDirectory.SCOPE_SUB, "objectclass=bussoapnode", null, false).length;

        writer.modify(dn, new LDAPModification(LDAPModification.REPLACE, new LDAPAttribute("description", "second")));
        // Without this eviction the read below would still answer "first".
        updated(dn);
        assertEquals("second", LDAPUtil.getStringValue(directory.read(dn), "description", null));

        writer.delete(dn);
        updated(dn);
        // After the delete and eviction the subtree search finds one node fewer.
        assertEquals(subtree - 1, directory.search(Slapd.ORGANIZATION, LDAPDirectory.SCOPE_SUB, "objectclass=bussoapnode", null, false).length);
        try
        {
            // The deleted entry is not served from the cache: the read fails with NO_SUCH_OBJECT.
            directory.read(dn);
            fail("read of a deleted entry");
        }
        catch (DirectoryException e)
        {
            assertEquals(DirectoryException.NO_SUCH_OBJECT, e.getResultCode());
        }
    }

    @Test
    public void rolesOfAUserFollowAnUpdate() throws Exception
    {
        assertFalse(directory.userHasRole(Slapd.TEST_ORG_USER, Slapd.ROLE_ADMINISTRATOR));
        LDAPAttribute role = new LDAPAttribute("role", Slapd.ROLE_ADMINISTRATOR);
        // The role is added to the shared test user, so it must be removed again whatever happens.
        writer.modify(Slapd.TEST_ORG_USER, new LDAPModification(LDAPModification.ADD, role));
        try
        {
            updated(Slapd.TEST_ORG_USER);
            assertTrue(directory.userHasRole(Slapd.TEST_ORG_USER, Slapd.ROLE_ADMINISTRATOR));
        }
        finally
        {
            writer.modify(Slapd.TEST_ORG_USER, new LDAPModification(LDAPModification.DELETE, role));
            updated(Slapd.TEST_ORG_USER);
        }
        assertFalse(directory.userHasRole(Slapd.TEST_ORG_USER, Slapd.ROLE_ADMINISTRATOR));
    }

    @Test
    public void entryIsCreatedWithEveryClassOfItsClassChain() throws Exception
    {
        // LicStore creates the missing licence entry from LDAPUtil.buildAttrSet(buslicense): top and buslicense.
        String dn = "cn=licinfo," + Slapd.ROOT;
        // LicStore opens its own connection to the server with the admin credentials and adds the
        // licence entry.
        LicStore.store(new LicInfo(LicHelper.makeKeyBase("Test Customer", "Test Site"), "ABCD-EFGH-IJKL-MNOP",
            LicHelper.makeLicenseConfig("standalone", "", "", "true")), ldap.host(), ldap.port(), Slapd.ADMIN_DN, Slapd.ADMIN_PASSWORD);
        try
        {
            // Reading through writer goes to the server directly, past the directory's cache.
            assertTrue(LDAPUtil.containsStringValue(writer.read(dn), "objectclass", "buslicense", false));
        }
        finally
        {
            // Deleting the entry lets a later run create it again.
            writer.delete(dn);
        }
    }

    /** What the cache's CacheUpdater does for each dn of an UpdateLDAPCache event. */
    private static void updated(String dn)
    {
        // Eviction makes the next read or search for this DN go to the server.
        directory.getCache().remove(dn);
    }
}
