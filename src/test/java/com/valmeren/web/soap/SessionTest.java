/*
 * Adds an authentication user and a linked organizational user in LDAP before the tests and
 * removes them afterwards. The main test authenticates over HTTP and pulls the wcp-session value
 * out of the answer. It then sends Echo with that session, invalidates the session and sends Echo
 * again. Other tests cover a wrong password and the expiry of an idle Session object created
 * directly.
 */
package com.valmeren.web.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valmeren.testutil.Slapd;
import com.valmeren.web.WebHost;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A session of the session gateway through the ISAPI host stand-in: authenticate against slapd, use, invalidate. */
public class SessionTest
{
    /**
     * The authentication user lives under the root, and the organizational user lives under the
     * organization; the gateway reports the organizational DN as the user, as checked in the main
     * test.
     */
    private static final String AUTH_USER = "cn=webuser,cn=authenticated users," + Slapd.ROOT;
    private static final String ORG_USER = "cn=webuser,cn=organizational users," + Slapd.ORGANIZATION;
    private static final String ENVELOPE = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>";
    private static final String END = "</SOAP:Body></SOAP:Envelope>";

    @BeforeClass
    public static void addUser() throws Exception
    {
        WebHost.start();
        // LDAPValidator compares the MD5 digest of the password, stored as {MD5}<base64>
        byte[] digest = MessageDigest.getInstance("MD5").digest("webpass".getBytes());
        // authenticate sends the name webuser, which here matches both cn and osidentity, and
        // defaultcontext ties the login to the organization.
        WebHost.add(AUTH_USER, "objectClass", "busauthenticationuser", "cn", "webuser", "osidentity", "webuser",
            "userPassword", "{MD5}" + Base64.getEncoder().encodeToString(digest), "defaultcontext", Slapd.ORGANIZATION);
        // The two objectClass values are given as two separate name and value pairs, and
        // authenticationuser links this entry back to AUTH_USER.
        WebHost.add(ORG_USER, "objectClass", "busorganizationaluser", "objectClass", "busorganizationalobject", "cn", "webuser",
            "authenticationuser", AUTH_USER, "role", Slapd.ROLE_EVERYONE);
    }

    @AfterClass
    public static void removeUser() throws Exception
    {
        // Entries are removed in the reverse order of creation, the linking entry first.
        WebHost.delete(ORG_USER, AUTH_USER);
    }

    private static String authenticate(String password) throws Exception
    {
        // The password is placed into the XML as it is given, so callers pass only text that needs
        // no escaping.
        return WebHost.post("/com.valmeren.web.soap.Authenticate.wcp", "text/xml", (ENVELOPE
            + "<AuthenticateUser><username>webuser</username><password>" + password + "</password></AuthenticateUser>" + END).getBytes("UTF-8"));
    }

    private static String echo(String session) throws Exception
    {
        // The session id is URL-encoded so any characters reserved in a query string survive.
        return WebHost.post("/com.valmeren.web.soap.Gateway.wcp?wcp-session=" + URLEncoder.encode(session, "UTF-8"), "text/xml",
            (ENVELOPE + "<Echo xmlns=\"" + Slapd.NAMESPACE + "\"/>" + END).getBytes("UTF-8"));
    }

    @Test
    public void authenticateUseInvalidate() throws Exception
    {
        String answer = authenticate("webpass");
        // The group takes everything up to the next '<', which is the whole session id.
        Matcher m = Pattern.compile("<wcp-session>([^<]+)</wcp-session>").matcher(answer);
        assertTrue(answer, m.find());
        String session = m.group(1);

        // the request runs as the session's user and reaches the processor (which refuses it on the licence)
        answer = echo(session);
        assertTrue(answer, answer.contains("<user>" + ORG_USER + "</user>"));
        assertTrue(answer, answer.contains("Client.InvalidLicense"));

        // A successful Invalidate answers with an empty body.
        assertEquals("", WebHost.post("/com.valmeren.web.soap.Invalidate.wcp?wcp-session=" + URLEncoder.encode(session, "UTF-8"), null, new byte[0]));
        answer = echo(session);
        // The same id now gets an authentication fault rather than reaching the processor.
        assertTrue(answer, answer.contains("<SOAP:faultcode>Client.NotAuthenticated</SOAP:faultcode>"));
    }

    /** Counting the active sessions more often than a session's duration does not keep an idle session alive. */
    @Test
    public void idleSessionExpiresWhileCounted() throws Exception
    {
        // The loop sleeps eight times for 100 ms, about 800 ms, while 300 is given as the
        // duration; since expiry is expected, 300 is read as milliseconds, and counting every 100
        // ms must not renew it.
        Session session = Session.createSession("idleuser", 300);
        for (int i = 0; i < 8; i++)
        {
            Session.getNumberOfActiveSessions();
            Thread.sleep(100);
        }
        assertTrue(session.expired());
    }

    @Test
    public void wrongPasswordGetsNoSession() throws Exception
    {
        String answer = authenticate("wrong");
        // The faultstring must follow the faultcode directly, with no element between them.
        assertTrue(answer, answer.contains("<SOAP:faultcode>Client.InvalidCredentials</SOAP:faultcode><SOAP:faultstring>Invalid username and password<"));
    }
}
