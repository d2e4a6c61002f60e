package com.valmeren.web.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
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
        LDAPConnection c = Slapd.get().connect();
        try
        {
            LDAPAttributeSet user = new LDAPAttributeSet();
            user.add(new LDAPAttribute("objectClass", "busauthenticationuser"));
            user.add(new LDAPAttribute("cn", "webuser"));
            user.add(new LDAPAttribute("osidentity", "webuser"));
            user.add(new LDAPAttribute("userPassword", "{MD5}" + Base64.getEncoder().encodeToString(digest)));
            user.add(new LDAPAttribute("defaultcontext", Slapd.ORGANIZATION));
            c.add(new LDAPEntry(AUTH_USER, user));
            LDAPAttributeSet org = new LDAPAttributeSet();
            org.add(new LDAPAttribute("objectClass", new String[] { "busorganizationaluser", "busorganizationalobject" }));
            org.add(new LDAPAttribute("cn", "webuser"));
            org.add(new LDAPAttribute("authenticationuser", AUTH_USER));
            org.add(new LDAPAttribute("role", Slapd.ROLE_EVERYONE));
            c.add(new LDAPEntry(ORG_USER, org));
        }
        finally
        {
            c.disconnect();
        }
    }

    @AfterClass
    public static void removeUser() throws Exception
    {
        LDAPConnection c = Slapd.get().connect();
        try
        {
            c.delete(ORG_USER);
            c.delete(AUTH_USER);
        }
        finally
        {
            c.disconnect();
        }
    }

    private static String authenticate(String password) throws Exception
    {
        return WebHost.post("/com.valmeren.web.soap.Authenticate.wcp", "text/xml", (ENVELOPE
            + "<AuthenticateUser><username>webuser</username><password>" + password + "</password></AuthenticateUser>" + END).getBytes("UTF-8"));
    }

    private static String echo(String session) throws Exception
    {
        return WebHost.post("/com.valmeren.web.soap.Gateway.wcp?wcp-session=" + URLEncoder.encode(session, "UTF-8"), "text/xml",
            (ENVELOPE + "<Echo xmlns=\"" + Slapd.NAMESPACE + "\"/>" + END).getBytes("UTF-8"));
    }

    @Test
    public void authenticateUseInvalidate() throws Exception
    {
        String answer = authenticate("webpass");
        Matcher m = Pattern.compile("<wcp-session>([^<]+)</wcp-session>").matcher(answer);
        assertTrue(answer, m.find());
        String session = m.group(1);

        // the request runs as the session's user and reaches the processor (which refuses it on the licence)
        answer = echo(session);
        assertTrue(answer, answer.contains("<user>" + ORG_USER + "</user>"));
        assertTrue(answer, answer.contains("Client.InvalidLicense"));

        assertEquals("", WebHost.post("/com.valmeren.web.soap.Invalidate.wcp?wcp-session=" + URLEncoder.encode(session, "UTF-8"), null, new byte[0]));
        answer = echo(session);
        assertTrue(answer, answer.contains("<SOAP:faultcode>Client.NotAuthenticated</SOAP:faultcode>"));
    }

    @Test
    public void wrongPasswordGetsNoSession() throws Exception
    {
        String answer = authenticate("wrong");
        assertTrue(answer, answer.contains("<SOAP:faultcode>Client.InvalidCredentials</SOAP:faultcode><SOAP:faultstring>Invalid username and password<"));
    }
}
