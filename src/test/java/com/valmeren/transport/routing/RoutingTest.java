package com.valmeren.transport.routing;

import static org.junit.Assert.assertArrayEquals;

import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.testutil.Slapd;
import com.valmeren.transport.Middleware;

import org.junit.Test;

/**
 * The routing rules the middleware chooses between (com.valmeren.transport.middleware.routing).
 */
public class RoutingTest
{
    @Test
    public void classicRoutesToTheTarget() throws Exception
    {
        // Classic routing uses nothing of its constructor argument here and returns the target as
        // the only route.
        assertArrayEquals(new String[] { Slapd.SOAP_NODE }, new ClassicRouting(null).getAvailableRoutings(Slapd.SOAP_NODE));
    }

    /** Without a SyncUp state registry in the directory, look-ahead routing falls back to the target itself. */
    @Test
    public void lookAheadWithoutSyncUpRoutesToTheTarget() throws Exception
    {
        Slapd ldap = Slapd.get();
        LDAPDirectory directory = new LDAPDirectory(ldap.host(), ldap.port(), Slapd.ADMIN_DN, Slapd.ADMIN_PASSWORD);
        // The listener does nothing, as no message is expected on this middleware.
        Middleware middleware = Middleware.getInstance("routing test", message -> { }, directory);
        try
        {
            LookAheadRouting routing = new LookAheadRouting(middleware);
            assertArrayEquals(new String[] { Slapd.SOAP_NODE }, routing.getAvailableRoutings(Slapd.SOAP_NODE));
        }
        finally
        {
            // Closed in finally so the middleware instance is released even when the assertion
            // fails.
            middleware.close();
        }
    }
}
