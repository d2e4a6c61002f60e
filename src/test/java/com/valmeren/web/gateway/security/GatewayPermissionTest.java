/*
 * Points the INSTALL_DIR system property at a temporary directory holding a written security
 * policy for the life of the class, and restores the old value afterwards. The helper allowed
 * builds a GatewayPermission for one user and namespace, runs the access check and returns the
 * outcome. The tests cover a denied method, a denied service, a grant that lifts a deny, and
 * whether a kept decision carries over to another service.
 */
package com.valmeren.web.gateway.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valmeren.security.sandbox.AccessController;
import com.valmeren.security.sandbox.Permission;
import com.valmeren.security.sandbox.Permissions;
import com.valmeren.security.sandbox.SecurityException;
import com.valmeren.util.system.EIBProperties;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sandbox check the gateway makes for each request (SOAPTransaction.execute): a
 * GatewayPermission for the authenticated user, the request's namespace and method and the
 * receiving service, against the security policy of the install directory; the decision it
 * keeps (Permissions) for the next request holds for that service only.
 */
public class GatewayPermissionTest
{
    /**
     * Both the deny and the grant entries of the policy are keyed on this DN.
     */
    private static final String USER = "cn=u1,cn=authenticated users,o=test";
    private static String oldInstallDir;
    private static File dir;

    @BeforeClass
    public static void writePolicy() throws Exception
    {
        dir = Files.createTempDirectory("policy").toFile();
        // Update is both denied and granted, Delete is only denied, and the service cn=private
        // node is denied for any method of the user.
        Files.write(new File(dir, "securitypolicy.xml").toPath(), ("<security>"
            + "<deny><object dn=\"" + USER + "\"><methodset namespace=\"urn:a\"><method>Delete</method><method>Update</method></methodset>"
            + "<service dn=\"cn=private node\"/></object></deny>"
            + "<grant><object dn=\"" + USER + "\"><methodset namespace=\"urn:a\"><method>Update</method></methodset></object></grant>"
            + "</security>").getBytes());
        // Kept so restore can put back the earlier value, or clear the property if it was never
        // set.
        oldInstallDir = System.getProperty(EIBProperties.INSTALL_DIR);
        System.setProperty(EIBProperties.INSTALL_DIR, dir.getPath());
    }

    @AfterClass
    public static void restore()
    {
        // System.setProperty throws NullPointerException on a null value, so an unset property has
        // to be cleared instead.
        if (oldInstallDir == null)
            System.clearProperty(EIBProperties.INSTALL_DIR);
        else
            System.setProperty(EIBProperties.INSTALL_DIR, oldInstallDir);
        // The file goes first because File.delete does not remove a directory that still has
        // entries.
        new File(dir, "securitypolicy.xml").delete();
        dir.delete();
    }

    private static boolean allowed(String method, String service)
    {
        // The constructor takes user, namespace, method and service, in that order.
        GatewayPermission permission = new GatewayPermission(USER, "urn:a", method, service);
        try
        {
            // The check either returns or throws the sandbox's SecurityException, and isAllowed
            // must agree with that in both outcomes.
            AccessController.getAccessController().checkPermission(permission);
            assertTrue(permission.isAllowed());
            return true;
        }
        catch (SecurityException denied)
        {
            assertFalse(permission.isAllowed());
            // With method "Delete" this expects "Permission denied for Delete".
            assertEquals("Permission denied for " + method, denied.getMessage());
            return false;
        }
    }

    @Test
    public void denyAndGrantByMethodAndService()
    {
        assertFalse("denied method", allowed("Delete", "cn=node"));
        assertTrue("method not denied", allowed("Echo", "cn=node"));
        // Update matches both the deny and the grant, and the expected result is allowed.
        assertTrue("a grant wins over a deny", allowed("Update", "cn=node"));
        assertFalse("denied service", allowed("Echo", "cn=private node"));
        // Either the method deny or the service deny is enough to refuse it.
        if (allowed("Delete", "cn=private node"))
            fail("denied service and method");
    }

    @Test
    public void keptDecisionHoldsForItsServiceOnly()
    {
        // This test makes its own Echo decision for cn=node, so it does not rely on the order in
        // which tests run.
        assertTrue(allowed("Echo", "cn=node"));
        // The look-up is for the same user, namespace and method but another service, so it must
        // find nothing or a refusal.
        Permission kept = Permissions.getPermission(new GatewayPermission(USER, "urn:a", "Echo", "cn=private node"));
        assertTrue("a decision for cn=node is reused for cn=private node", kept == null || !kept.isAllowed());
    }
}
