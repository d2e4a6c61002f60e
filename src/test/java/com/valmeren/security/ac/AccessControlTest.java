package com.valmeren.security.ac;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.testutil.Slapd;
import com.valmeren.xml.nom.Document;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Method access as the processor checks it (SOAPTransaction.checkRequestBodyBlock): the ACL sets
 * of the user and its roles, read from slapd through ACLReaderForLDAP.
 */
public class AccessControlTest
{
    private static final String ROLE_SET = "cn=acl test," + Slapd.ROLE_EVERYONE;
    private static final String USER_SET = "cn=acl test," + Slapd.TEST_ORG_USER;

    private static Slapd ldap;
    private static Registration registration;
    /**
     * The registration and every request are built on this one document.
     */
    private static Document document = new Document();

    @BeforeClass
    public static void setUp() throws Exception
    {
        ldap = Slapd.get();
        LDAPConnection c = ldap.connect();
        try
        {
            // The role opens the test namespace on the SOAP node; the test user blocks one method of it.
            c.add(aclSet(ROLE_SET, "<object><object id=\"" + Slapd.SOAP_NODE + "\"><object id=\"" + Slapd.NAMESPACE
                + "\" acl=\"open\"/></object></object>"));
            // The user's set blocks only the execute method of the object Blocked, nothing else in
            // the namespace.
            c.add(aclSet(USER_SET, "<object><object id=\"" + Slapd.SOAP_NODE + "\"><object id=\"" + Slapd.NAMESPACE
                + "\"><object id=\"Blocked\"><method id=\"execute\" acl=\"blocked\"/></object></object></object></object>"));
        }
        finally
        {
            c.disconnect();
        }
        LDAPDirectory directory = new LDAPDirectory(ldap.host(), ldap.port(), Slapd.ADMIN_DN, Slapd.ADMIN_PASSWORD);
        // As the processor sets up its ACL reader
        ACLReaderForLDAP aclReader = new ACLReaderForLDAP(directory);
        registration = new Registration(aclReader, Slapd.SOAP_NODE, document);
        aclReader.setRegistration(registration);
    }

    private static LDAPEntry aclSet(String dn, String tree)
    {
        LDAPAttributeSet set = new LDAPAttributeSet();
        set.add(new LDAPAttribute("objectclass", "busaccesscontrolset"));
        set.add(new LDAPAttribute("cn", "acl test"));
        set.add(new LDAPAttribute("service", Slapd.SOAP_NODE));
        set.add(new LDAPAttribute("acobjecttree", tree));
        return new LDAPEntry(dn, set);
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        LDAPConnection c = ldap.connect();
        try
        {
            // Removed so that a later run can add them again without an "entry exists" error.
            c.delete(ROLE_SET);
            c.delete(USER_SET);
        }
        finally
        {
            c.disconnect();
        }
    }

    /** As SOAPTransaction.checkRequestBodyBlock asks for a method. */
    private static boolean mayExecute(String user, String namespace, String method) throws ACLException
    {
        // Built from the user's own ACL set and those of its roles.
        AccessControlObject credentials = registration.getAccessControlObject(user);
        AccessControlRequest acr = new AccessControlRequest(Slapd.SOAP_NODE, document);
        // The request tree follows acobjecttree: SOAP node at the root, then namespace, then
        // object.
        int packageobj = acr.addObject(namespace, acr.getRootObject());
        int methodobj = acr.addObject(method, packageobj);
        acr.setMethod("execute");
        registration.evaluate(credentials, acr);
        // Read on the innermost object, where the user's block applies.
        return acr.isOpen(methodobj);
    }

    @Test
    public void rolesAndUserDecide() throws Exception
    {
        // Opened through the role (and for SYSTEM through the role of its role)
        assertTrue(mayExecute(Slapd.TEST_ORG_USER, Slapd.NAMESPACE, "Echo"));
        // The block hangs under the test user only, so it does not apply to SYSTEM.
        assertTrue(mayExecute(Slapd.SYSTEM_ORG_USER, Slapd.NAMESPACE, "Blocked"));
        // The user's own block goes before the role's grant
        assertFalse(mayExecute(Slapd.TEST_ORG_USER, Slapd.NAMESPACE, "Blocked"));
        // Nothing opens another namespace
        assertFalse(mayExecute(Slapd.TEST_ORG_USER, "http://schemas.test.local/other", "Echo"));
    }
}
