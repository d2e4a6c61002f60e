/*
 * Runs the meeting connector against a local meeting service created with a fixed host account,
 * site id and partner id, and configures the connector with that service's URL and ids. Before the
 * host starts, start writes an LDAP user profile under the test user that maps to the service
 * account, with the password base64-encoded; stop deletes the profile and then closes the host and
 * the service. Update, GetMeetings and Download go through host.call. The download page test
 * additionally starts a web host and a bus service for a processor name, so that a page request
 * reaches the connector over the gateway.
 */
package com.valmeren.applicationconnector.webex;

import static org.junit.Assert.assertTrue;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.valmeren.connector.nom.Connector;
import com.valmeren.soap.ConnectorHost;
import com.valmeren.testutil.Slapd;
import com.valmeren.web.WebHost;
import com.valmeren.xml.nom.Node;

import java.net.URLEncoder;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The WebEx connector hosted by a processor against the WebEx service stand-in: a meeting made
 * through Update and listed through GetMeetings under the test user's WebEx account, a request
 * the connector or the service refuses answered with a fault, and the client download page of
 * DownloadGPC through the ISAPI host stand-in.
 */
public class WebExConnectorTest
{
    /**
     * Local meeting service shared by all tests; created in start and stopped in stop.
     */
    private static WebExService webex;
    private static ConnectorHost host;
    /**
     * The profile's DN, placed as a child entry of the test user.
     */
    private static final String PROFILE = "cn=webex," + Slapd.TEST_ORG_USER;

    /**
     * Always deletes any existing profile first, so the add below never collides with a leftover
     * entry; the LDAPException from deleting an absent entry is ignored. A null password only
     * removes the profile.
     */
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
            // Ties the profile to the SOAP node; the mapped user name matches the host account the
            // service was created with.
            set.add(new LDAPAttribute("service", Slapd.SOAP_NODE));
            set.add(new LDAPAttribute("busmappedusername", "host1"));
            // The mapped password is stored as base64 of its UTF-8 bytes.
            set.add(new LDAPAttribute("busmappeduserpassword", Base64.getEncoder().encodeToString(password.getBytes("UTF-8"))));
            c.add(new LDAPEntry(PROFILE, set));
        }
        finally
        {
            // Disconnects even when the delete or the add fails.
            c.disconnect();
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        // The same host account, site id and partner id are given to the profile and to the
        // connector configuration, so the connector's requests match what the service accepts.
        webex = new WebExService("host1", "wbxpass", "243585", "g0webx!");
        // The profile is written before the host is built and before any call is made.
        profile("wbxpass");
        host = new ConnectorHost("<configuration implementation=\"com.valmeren.applicationconnector.webex.WebExConnector\">"
            + "<url>" + webex.url() + "</url><siteid>243585</siteid><partnerid>g0webx!</partnerid></configuration>",
            new String[][] {
                {"Update", "<implementation type=\"WebEx\"/>"},
                {"GetMeetings", "<implementation type=\"WebEx\"/>"},
                {"Download", "<implementation type=\"WebEx\"/>"}});
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // The null checks let teardown run after a start that failed part way.
        profile(null);
        if (host != null)
            host.close();
        if (webex != null)
            webex.stop();
    }

    @Test
    public void makesAndListsAMeeting() throws Exception
    {
        // Creates a meeting with a name and a type; the test expects the service to assign key
        // 1001.
        String made = Node.writeToString(host.call("<Update><tuple><new><meeting><metaData><confName>Sprint review</confName><meetingType>3</meetingType></metaData>"
            + "<enableOptions/><schedule><startDate>12/24/2026 10:00:00</startDate></schedule></meeting></new></tuple></Update>"), false);
        // Matching "meetingkey>1001<" accepts the key whatever prefix the element name carries.
        assertTrue(made, made.contains("meetingkey>1001<"));
        // Listing from the first entry must show the meeting's name and key made just above in the
        // same test.
        String listed = Node.writeToString(host.call("<GetMeetings><meeting><listControl><startFrom>1</startFrom></listControl></meeting></GetMeetings>"), false);
        assertTrue(listed, listed.contains("<confName>Sprint review</confName>") && listed.contains("1001"));
    }

    @Test
    public void meetingWithoutNameIsAFault() throws Exception
    {
        // The same meeting as above but without confName, so the fault text names the missing
        // mandatory attribute.
        String fault = Node.writeToString(host.call("<Update><tuple><new><meeting><metaData><meetingType>3</meetingType></metaData>"
            + "<enableOptions/><schedule><startDate>12/24/2026 10:00:00</startDate></schedule></meeting></new></tuple></Update>"), false);
        assertTrue(fault, fault.contains("Mandatory Attributes confName missing for NewMeeting"));
    }

    /**
     * DownloadGPC's Download goes through the gateway to a bus service that hands it to the
     * connector as the processor does behind the licence check; the page holds the service's
     * script for the request's OS and browser, cut after its NextURL.
     */
    @Test
    public void downloadPageHoldsTheClientScript() throws Exception
    {
        // The web host and the bus service for the processor name are started here; the service is
        // stopped in the finally block whether or not the assertion holds.
        WebHost.start(host);
        String processor = "cn=Web WebEx Processor," + Slapd.SOAP_NODE;
        Connector service = WebHost.serve(processor, host);
        try
        {
            // Posts an empty body to the download page, with the processor's DN URL-encoded as the
            // receiver.
            String page = WebHost.post("/com.valmeren.web.tools.webex.DownloadGPC.wcp?receiver=" + URLEncoder.encode(processor, "UTF-8"), null, new byte[0]);
            // The page must hold the Windows IE5 client path and a script that ends right after
            // the Install call that uses nextURL.
            assertTrue(page, page.contains("/client/win/ie5/atgpc.cab")
                && page.contains("var nextURL = \"javascript:downloadComplete()\"\nATGpcControl.Install(nextURL);"));
        }
        finally
        {
            WebHost.stop(service, processor);
        }
    }

    @Test
    public void downloadWithoutNextURLIsTheServiceError() throws Exception
    {
        // A Download request without a NextURL element must return the service's error text.
        String fault = Node.writeToString(host.call("<Download><Browser>IE5</Browser><OS>WIN</OS></Download>"), false);
        assertTrue(fault, fault.contains("NextURL is required"));
    }
}
