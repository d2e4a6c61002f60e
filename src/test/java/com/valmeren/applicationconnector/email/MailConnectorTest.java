/*
 * Runs the mail connector inside a ConnectorHost against an in-process GreenMail SMTP and POP3
 * server, then checks sending, counting, reading and faults. start binds both servers to free
 * loopback ports and creates a mailbox account. It then writes two user profiles into the test
 * directory, and builds the host last, because its configuration needs the two port numbers. The
 * mail server and the host are static and shared by every test. Tests that deliver or purge mail
 * clean up afterwards, so the message counts do not depend on the order the tests run in.
 */
package com.valmeren.applicationconnector.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.valmeren.soap.ConnectorHost;
import com.valmeren.testutil.Slapd;
import com.valmeren.util.EncryptProfile;
import com.valmeren.xml.nom.Node;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.FutureTask;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mail connector hosted by a processor against an in-process SMTP/POP3 server: a mail with an
 * attachment sent, counted and read back under the test user's mail profile.
 */
public class MailConnectorTest
{
    /**
     * Shared by all tests; its list of received messages grows across tests until a purge empties
     * every mailbox.
     */
    private static GreenMail mail;
    private static ConnectorHost host;
    /**
     * The profile that plain host.call requests are expected to use, as the count of one in
     * sendsAndReadsBackAMail shows.
     */
    private static final String PROFILE = "cn=mail," + Slapd.TEST_ORG_USER;
    /** The mail profile of a second user, alice */
    private static final String OTHER_PROFILE = "cn=mail," + Slapd.SYSTEM_ORG_USER;

    /**
     * Binding port 0 makes the operating system pick an unused port; the socket closes on return
     * so that GreenMail can bind the number.
     */
    private static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        int smtp = freePort(), pop3 = freePort();
        mail = new GreenMail(new ServerSetup[] {new ServerSetup(smtp, "127.0.0.1", "smtp"), new ServerSetup(pop3, "127.0.0.1", "pop3")});
        mail.start();
        // Login and password match the mapped user name and the password stored, encrypted, in the
        // first profile below.
        mail.setUser("bob@localhost", "bob", "secret");

        // the mail profiles of the test user and of SYSTEM, as SetProfile keeps them (password encrypted with the user id)
        LDAPConnection c = Slapd.get().connect();
        try
        {
            // Removes profiles left by an earlier run, so the add calls below do not fail on an
            // existing entry; a missing entry throws LDAPException, which is ignored here.
            for (String profile : new String[] {PROFILE, OTHER_PROFILE})
            {
                try
                {
                    c.delete(profile);
                }
                catch (LDAPException notThere)
                {
                }
            }
            LDAPAttributeSet set = new LDAPAttributeSet();
            set.add(new LDAPAttribute("objectClass", "bususerprofile"));
            set.add(new LDAPAttribute("cn", "mail"));
            set.add(new LDAPAttribute("service", Slapd.SOAP_NODE));
            set.add(new LDAPAttribute("busmappedusername", "bob"));
            // The second argument is the mapped user name, the same value decryptMessage takes to
            // read the password back in the encryption test.
            set.add(new LDAPAttribute("busmappeduserpassword", new EncryptProfile().encryptMessage("secret", "bob")));
            // Only this profile carries a mailId and a displayName; the From header asserted as
            // Bob <bob@localhost> matches these two values.
            set.add(new LDAPAttribute("profile", "<profile><mailId>bob@localhost</mailId><displayName>Bob</displayName></profile>"));
            c.add(new LDAPEntry(PROFILE, set));
            // A fresh attribute set, so the second entry does not inherit the first profile's
            // attributes.
            set = new LDAPAttributeSet();
            set.add(new LDAPAttribute("objectClass", "bususerprofile"));
            set.add(new LDAPAttribute("cn", "mail"));
            set.add(new LDAPAttribute("service", Slapd.SOAP_NODE));
            set.add(new LDAPAttribute("busmappedusername", "alice"));
            set.add(new LDAPAttribute("busmappeduserpassword", new EncryptProfile().encryptMessage("secret", "alice")));
            // This entry has no profile attribute, so it carries no mailId or displayName.
            c.add(new LDAPEntry(OTHER_PROFILE, set));
        }
        finally
        {
            // Runs even when an add fails, so the directory connection is never left open.
            c.disconnect();
        }
        // Created only after the profiles exist; three methods are mapped, each to an Email
        // implementation named by its own element.
        host = new ConnectorHost("<configuration implementation=\"com.valmeren.applicationconnector.email.MailConnector\">"
            + "<outgoingServer><host>127.0.0.1</host><port>" + smtp + "</port></outgoingServer>"
            + "<incomingServer><host>127.0.0.1</host><port>" + pop3 + "</port></incomingServer></configuration>",
            new String[][] {
                {"SendMail", "<implementation type=\"Email\"><SendMail/></implementation>"},
                {"GetMails", "<implementation type=\"Email\"><GetMails/></implementation>"},
                {"GetMessageCount", "<implementation type=\"Email\"><GetMessageCount/></implementation>"}});
    }

    @AfterClass
    public static void stop() throws Exception
    {
        LDAPConnection c = Slapd.get().connect();
        try
        {
            c.delete(PROFILE);
            c.delete(OTHER_PROFILE);
        }
        finally
        {
            c.disconnect();
        }
        // The null checks cover a start that failed before these fields were assigned.
        if (host != null)
            host.close();
        if (mail != null)
            mail.stop();
    }

    @Test
    public void sendsAndReadsBackAMail() throws Exception
    {
        // The attachment travels Base64-encoded and is marked encoded="true"; the check of the
        // attachment's content below shows it was decoded before sending.
        String attachment = Base64.getEncoder().encodeToString("report data".getBytes("UTF-8"));
        host.call("<SendMail><to><address><emailAddress>bob@localhost</emailAddress><displayName>Bob</displayName></address></to>"
            + "<subject>Weekly report</subject><body>See attached.</body>"
            + "<attachments><attachment name=\"report.txt\" encoded=\"true\">" + attachment + "</attachment></attachments></SendMail>");
        // Waits up to 5000 ms for at least one received message; false fails the test here, before
        // any parsing.
        assertTrue(mail.waitForIncomingEmail(5000, 1));

        // the MIME parts: the body text, then the decoded attachment under its name
        MimeMessage sent = mail.getReceivedMessages()[0];
        // The content is a Multipart because an attachment was given: part 0 holds the body text
        // and part 1 the attachment.
        Multipart parts = (Multipart) sent.getContent();
        assertEquals(2, parts.getCount());
        assertEquals("See attached.", parts.getBodyPart(0).getContent());
        assertEquals("report.txt", parts.getBodyPart(1).getFileName());
        assertEquals("report data", new String(parts.getBodyPart(1).getInputStream().readAllBytes(), "UTF-8"));
        assertEquals("Bob <bob@localhost>", sent.getFrom()[0].toString());

        // Expects exactly one message in the mailbox, so mail left by another test would break
        // this check.
        String count = Node.writeToString(host.call("<GetMessageCount/>"), false);
        assertTrue(count, count.contains("<MessageCount>1</MessageCount>"));
        String mails = Node.writeToString(host.call("<GetMails/>"), false);
        assertTrue(mails, mails.contains("<subject>Weekly report</subject>") && mails.contains("<hasAttachments>true</hasAttachments>"));
    }

    @Test
    public void eachRecipientKeepsItsOwnDisplayName() throws Exception
    {
        // Messages already received by earlier tests; the copies from this call are indexed from
        // here.
        int before = mail.getReceivedMessages().length;
        try
        {
            host.call("<SendMail><to><address><emailAddress>carol@localhost</emailAddress></address>"
                + "<address><emailAddress>dave@localhost</emailAddress><displayName>Dave</displayName></address></to>"
                + "<subject>Two recipients</subject><body>x</body></SendMail>");
            // one delivered copy per recipient, each address with its own name
            assertTrue(mail.waitForIncomingEmail(5000, before + 2));
            // GreenMail keeps one copy per recipient, hence before + 2; the copy at index before
            // has a To header that lists both addresses.
            MimeMessage sent = mail.getReceivedMessages()[before];
            // An address without a display name prints bare, and one with a name prints as Name
            // <address>.
            assertEquals("[carol@localhost, Dave <dave@localhost>]", Arrays.toString(sent.getRecipients(Message.RecipientType.TO)));
        }
        finally
        {
            // keeps sendsAndReadsBackAMail independent of the order the tests run in
            mail.purgeEmailFromAllMailboxes();
        }
    }

    @Test
    public void concurrentCountsAreEachForTheirOwnUser() throws Exception
    {
        try
        {
            // Purged first so that the test user's mailbox holds exactly one message here and the
            // other user's exactly two.
            mail.purgeEmailFromAllMailboxes();
            // setUser returns the mailbox user, and deliver places the message straight into its
            // mailbox without going through SMTP.
            mail.setUser("bob@localhost", "bob", "secret").deliver(GreenMailUtil.newMimeMessage("Subject: one\r\n\r\nx"));
            for (int i = 0; i < 2; i++)
                mail.setUser("alice@localhost", "alice", "secret").deliver(GreenMailUtil.newMimeMessage("Subject: two\r\n\r\nx"));
            // bob (the test user) and alice (SYSTEM) count at the same time, each its own mailbox
            for (int round = 0; round < 20; round++)
            {
                // A barrier of two: the worker thread and this thread both await it, so both
                // GetMessageCount calls start together in each round.
                CyclicBarrier start = new CyclicBarrier(2);
                FutureTask<String> alice = new FutureTask<String>(() -> {
                    start.await();
                    // Calls the processor directly as SYSTEM_ORG_USER, whose profile is
                    // OTHER_PROFILE.
                    return Node.writeToString(ConnectorHost.call(host.getProcessor(), "<GetMessageCount/>", Slapd.SYSTEM_ORG_USER), false);
                });
                new Thread(alice).start();
                start.await();
                String bob = Node.writeToString(host.call("<GetMessageCount/>"), false);
                // A count of 1 here and 2 on the other thread shows that each call used its own
                // profile; 20 rounds give the overlapping calls repeated chances to mix them up.
                assertTrue(bob, bob.contains("<MessageCount>1</MessageCount>"));
                // get blocks until the worker finishes and rethrows any failure there wrapped in
                // an ExecutionException.
                String other = alice.get();
                assertTrue(other, other.contains("<MessageCount>2</MessageCount>"));
            }
        }
        finally
        {
            // Leaves every mailbox empty for the tests that follow.
            mail.purgeEmailFromAllMailboxes();
        }
    }

    /** A password kept twice under one user is stored as two different texts, each read back. */
    @Test
    public void aPasswordEncryptsDifferentlyEachTimeAndDecryptsBack() throws Exception
    {
        EncryptProfile profile = new EncryptProfile();
        // Same plain text and same user name both times, so any difference between the results
        // comes from the encryption itself.
        String first = profile.encryptMessage("secret", "bob"), second = profile.encryptMessage("secret", "bob");
        assertNotEquals(first, second);
        assertEquals("secret", profile.decryptMessage(first, "bob"));
        assertEquals("secret", profile.decryptMessage(second, "bob"));
    }

    @Test
    public void mailWithoutReceiverIsAFault() throws Exception
    {
        // There is no to element at all; the call answers with a fault body rather than throwing,
        // and that body is written out as text for the checks.
        String fault = Node.writeToString(host.call("<SendMail><subject>Lost</subject><body>x</body></SendMail>"), false);
        assertTrue(fault, fault.contains("<errorcode>WCP-5-0002</errorcode>") && fault.contains("Receiver address not found"));
    }
}
