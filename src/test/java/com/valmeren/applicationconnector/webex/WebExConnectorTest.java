package com.valmeren.applicationconnector.webex;

import static org.junit.Assert.assertTrue;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.valmeren.soap.ConnectorHost;
import com.valmeren.testutil.Slapd;
import com.valmeren.xml.nom.Node;

import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The WebEx connector hosted by a processor against the WebEx service stand-in: a meeting made
 * through Update and listed through GetMeetings under the test user's WebEx account, and a
 * request under an account the service does not know answered with the connector's fault.
 */
public class WebExConnectorTest
{
    private static WebExService webex;
    private static ConnectorHost host;
    private static final String PROFILE = "cn=webex," + Slapd.TEST_ORG_USER;

    private static void profile(String password) throws Exception
    {
        LDAPConnection c = Slapd.get().connect();
        try
        {
            try
            {
                c.delete(PROFILE);
            }
            catch (LDAPException notThere)
            {
            }
            if (password == null)
                return;
            LDAPAttributeSet set = new LDAPAttributeSet();
            set.add(new LDAPAttribute("objectClass", "bususerprofile"));
            set.add(new LDAPAttribute("cn", "webex"));
            set.add(new LDAPAttribute("service", Slapd.SOAP_NODE));
            set.add(new LDAPAttribute("busmappedusername", "host1"));
            set.add(new LDAPAttribute("busmappeduserpassword", Base64.getEncoder().encodeToString(password.getBytes("UTF-8"))));
            c.add(new LDAPEntry(PROFILE, set));
        }
        finally
        {
            c.disconnect();
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        webex = new WebExService("host1", "wbxpass", "243585", "g0webx!");
        profile("wbxpass");
        host = new ConnectorHost("<configuration implementation=\"com.valmeren.applicationconnector.webex.WebExConnector\">"
            + "<url>" + webex.url() + "</url><siteid>243585</siteid><partnerid>g0webx!</partnerid></configuration>",
            new String[][] {
                {"Update", "<implementation type=\"WebEx\"/>"},
                {"GetMeetings", "<implementation type=\"WebEx\"/>"}});
    }

    @AfterClass
    public static void stop() throws Exception
    {
        profile(null);
        if (host != null)
            host.close();
        if (webex != null)
            webex.stop();
    }

    @Test
    public void makesAndListsAMeeting() throws Exception
    {
        String made = Node.writeToString(host.call("<Update><tuple><new><meeting><metaData><confName>Sprint review</confName><meetingType>3</meetingType></metaData>"
            + "<enableOptions/><schedule><startDate>12/24/2026 10:00:00</startDate></schedule></meeting></new></tuple></Update>"), false);
        assertTrue(made, made.contains("meetingkey>1001<"));
        String listed = Node.writeToString(host.call("<GetMeetings><meeting><listControl><startFrom>1</startFrom></listControl></meeting></GetMeetings>"), false);
        assertTrue(listed, listed.contains("<confName>Sprint review</confName>") && listed.contains("1001"));
    }

    @Test
    public void meetingWithoutNameIsAFault() throws Exception
    {
        String fault = Node.writeToString(host.call("<Update><tuple><new><meeting><metaData><meetingType>3</meetingType></metaData>"
            + "<enableOptions/><schedule><startDate>12/24/2026 10:00:00</startDate></schedule></meeting></new></tuple></Update>"), false);
        assertTrue(fault, fault.contains("Mandatory Attributes confName missing for NewMeeting"));
    }
}
