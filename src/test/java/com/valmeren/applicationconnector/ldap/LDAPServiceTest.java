/*
 * Drives the LDAP connector through a hosted processor and checks its answers against the slapd
 * directory. Each request goes through call(), which uses the class-wide ConnectorHost rule. Most
 * outcomes are then confirmed over a separate direct connection, so the assertions see what was
 * stored, not only what the connector answered. The entry() and group() helpers build the XML
 * entries sent as old and new tuples. Tests that write share the one DN from entry(), and
 * updateAddsModifiesAndDeletes relies on its steps running in order.
 */
package com.valmeren.applicationconnector.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.valmeren.soap.ConnectorHost;
import com.valmeren.testutil.Slapd;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The LDAP connector hosted by a processor against slapd: GetLDAPObject reads an entry, Update
 * adds, modifies (old/new tuple) and deletes one, and a stale old tuple or an existing entry is
 * refused with the connector's fault.
 */
public class LDAPServiceTest
{
    /**
     * Fixed DN under the test organization, used by both entry() and read(), so every Update step
     * targets the same directory entry.
     */
    private static final String DN = "cn=update test," + Slapd.ORGANIZATION;
    /**
     * Processor shared by all tests, with a connector cache of 10. Each method gets an LDAP
     * implementation. GetOrganizations also carries its own search, whose filter "(o=a" is
     * unbalanced so that the directory refuses it.
     */
    @ClassRule
    public static final ConnectorHost host = ConnectorHost.rule("<configuration implementation=\"com.valmeren.applicationconnector.ldap.LDAPService\"><cache><size>10</size></cache></configuration>",
            new String[][] { { "GetLDAPObject", "<implementation type=\"LDAP\"/>" }, { "SearchLDAP", "<implementation type=\"LDAP\"/>" }, { "GetACLDetails", "<implementation type=\"LDAP\"/>" },
                { "GetOrganizations", "<implementation type=\"LDAP\"><search><dn>" + Slapd.ROOT + "</dn><scope>1</scope><filter>(o=a</filter></search></implementation>" }, { "Update", "<implementation type=\"LDAP\"/>" },
                { "Rename", "<implementation type=\"LDAP\"/>" }, { "UpdateConsortium", "<implementation type=\"LDAP\"/>" },
                { "UpdateWorkgroup", "<implementation type=\"LDAP\"/>" } });

    /**
     * Returns the node handle of the answer to a request sent as the system organization user.
     * Callers read it with Find and Node.
     */
    private static int call(String method) throws Exception
    {
        return ConnectorHost.call(host.getProcessor(), method, Slapd.SYSTEM_ORG_USER);
    }

    private static String entry(String description)
    {
        // The groupOfNames entry needs a member, so ADMIN_DN is always listed. Only the
        // description varies, which lets old and new tuples differ in that one attribute.
        return "<entry dn=\"" + DN + "\"><objectclass><string>groupOfNames</string></objectclass><cn><string>update test</string></cn>"
            + "<member><string>" + Slapd.ADMIN_DN + "</string></member><description><string>" + description + "</string></description></entry>";
    }

    private static String group(String cn, String parent)
    {
        // Same shape as entry() but without a description. The DN is cn=<cn>,<parent>, so a group
        // can be placed under another group.
        return "<entry dn=\"cn=" + cn + "," + parent + "\"><objectclass><string>groupOfNames</string></objectclass><cn><string>" + cn + "</string></cn>"
            + "<member><string>" + Slapd.ADMIN_DN + "</string></member></entry>";
    }

    private static String read(String attribute) throws Exception
    {
        // Opens its own connection rather than going through the connector, so the value is read
        // straight from the directory.
        LDAPConnection c = Slapd.get().connect();
        try
        {
            LDAPEntry e = c.read(DN);
            // Null when the entry exists but lacks the attribute.
            return e.getAttribute(attribute) == null ? null : e.getAttribute(attribute).getStringValue();
        }
        catch (LDAPException e)
        {
            // A missing entry becomes the marker "deleted", so the delete step can be checked with
            // assertEquals like the other steps.
            if (e.getResultCode() == LDAPException.NO_SUCH_OBJECT)
                return "deleted";
            throw e;
        }
        finally
        {
            c.disconnect();
        }
    }

    @Test
    public void getLDAPObjectAnswersTheEntry() throws Exception
    {
        int response = call("<GetLDAPObject><dn>" + Slapd.ROLE_EVERYONE + "</dn></GetLDAPObject>");
        // The serialized response is the failure message, so a wrong answer is shown in full.
        assertEquals(Node.writeToString(response, false), Slapd.ROLE_EVERYONE,
            Node.getAttribute(Find.firstMatch(response, "?<tuple><old><entry>"), "dn"));
    }

    /** A search the directory refuses (a filter it cannot parse) answers the directory's fault. */
    @Test
    public void searchRefusedByTheDirectoryAnswersAFault() throws Exception
    {
        // Two routes to the same refusal: an explicit SearchLDAP with an unbalanced filter, and
        // GetOrganizations, whose configured search has one. Both must answer errorcode
        // WCP-LDAP-5-0009.
        for (String request : new String[] { "<SearchLDAP><dn>" + Slapd.ORGANIZATION + "</dn><scope>1</scope><filter>(cn=a</filter></SearchLDAP>",
                "<GetOrganizations/>" })
        {
            int response = call(request);
            assertEquals(Node.writeToString(response, false), "WCP-LDAP-5-0009", Find.firstData(response, "?<errorcode>", null));
        }
    }

    /** GetACLDetails with one bound of a user or role range lists those on the bound's side only. */
    @Test
    public void aclDetailsWithOneBoundLeaveTheOtherSideOpen() throws Exception
    {
        String users = "cn=organizational users," + Slapd.ORGANIZATION, roles = "cn=organizational roles," + Slapd.ORGANIZATION;
        // Two users and two roles, named acl a and acl b. The second column is the structural
        // object class of each holder.
        String[][] holders = { { "cn=acl a," + users, "busorganizationaluser" }, { "cn=acl b," + users, "busorganizationaluser" },
            { "cn=acl a," + roles, "busorganizationalrole" }, { "cn=acl b," + roles, "busorganizationalrole" } };
        LDAPConnection c = Slapd.get().connect();
        try
        {
            for (String[] holder : holders)
            {
                LDAPAttributeSet set = new LDAPAttributeSet();
                set.add(new LDAPAttribute("objectclass", new String[] { holder[1], "busorganizationalobject" }));
                // The cn is the text between "cn=" (three characters) and the first comma, e.g.
                // "cn=acl a,cn=organizational users,..." gives "acl a".
                set.add(new LDAPAttribute("cn", holder[0].substring(3, holder[0].indexOf(','))));
                c.add(new LDAPEntry(holder[0], set));
                set = new LDAPAttributeSet();
                set.add(new LDAPAttribute("objectclass", "busaccesscontrolset"));
                set.add(new LDAPAttribute("cn", "acl"));
                set.add(new LDAPAttribute("acobjecttree", "<object id=\"x\" acl=\"true\"/>"));
                // Each holder gets a child access control set named acl, whose object tree grants
                // one object.
                c.add(new LDAPEntry("cn=acl," + holder[0], set));
            }
        }
        finally
        {
            c.disconnect();
        }
        // Each row is the bound element, the path of the listed kind, and the one DN expected. For
        // example, fromUser at acl b must list only acl b, and toUser at acl a only acl a.
        String[][] requests = { { "<fromUser>" + holders[1][0] + "</fromUser>", "?<user>", holders[1][0] },
            { "<toUser>" + holders[0][0] + "</toUser>", "?<user>", holders[0][0] },
            { "<fromRole>" + holders[3][0] + "</fromRole>", "?<role>", holders[3][0] },
            { "<toRole>" + holders[2][0] + "</toRole>", "?<role>", holders[2][0] } };
        for (String[] request : requests)
        {
            int response = call("<GetACLDetails><dn>" + Slapd.ORGANIZATION + "</dn>" + request[0] + "</GetACLDetails>");
            // Every match of the path is collected, so the count also catches extra holders beyond
            // the expected one.
            int[] found = Find.match(response, request[1]);
            assertEquals(Node.writeToString(response, false), 1, found.length);
            assertEquals(request[2], Node.getAttribute(found[0], "dn"));
        }
    }

    @Test
    public void updateAddsModifiesAndDeletes() throws Exception
    {
        // A tuple with only new adds the entry.
        int response = call("<Update><tuple><new>" + entry("first") + "</new></tuple></Update>");
        assertEquals(Node.writeToString(response, false), "first", read("description"));

        // Adding the same DN again is refused with WCP-LDAP-5-0007 while the entry already exists.
        response = call("<Update><tuple><new>" + entry("again") + "</new></tuple></Update>");
        assertEquals(Node.writeToString(response, false), "WCP-LDAP-5-0007", Find.firstData(response, "?<errorcode>", null));

        // The old tuple equals what is stored (description first), so the change to second is
        // applied.
        response = call("<Update><tuple><old>" + entry("first") + "</old><new>" + entry("second") + "</new></tuple></Update>");
        assertEquals(Node.writeToString(response, false), "second", read("description"));

        // The old tuple no longer matches the directory: optimistic lock fault, nothing changes
        response = call("<Update><tuple><old>" + entry("first") + "</old><new>" + entry("third") + "</new></tuple></Update>");
        assertEquals(Node.writeToString(response, false), "WCP-LDAP-5-0006", Find.firstData(response, "?<errorcode>", null));
        assertEquals("second", read("description"));

        // A tuple with only old deletes the entry, and read() then yields "deleted".
        response = call("<Update><tuple><old>" + entry("second") + "</old></tuple></Update>");
        assertEquals(Node.writeToString(response, false), "deleted", read("description"));
    }

    @Test
    public void updateWithoutTuplesIsRefused() throws Exception
    {
        // An Update with no tuple at all must answer a SOAP fault carrying errorcode
        // WCP-LDAP-5-0005.
        int response = call("<Update/>");
        assertNotNull(Node.writeToString(response, false), Find.firstData(response, "?<SOAP:faultstring>", null));
        assertEquals("WCP-LDAP-5-0005", Find.firstData(response, "?<errorcode>", null));
    }

    /** Two tuples in one Rename: each entry's child follows its own entry to its new DN. */
    @Test
    public void renameOfTwoEntriesMovesEachOnesChildren() throws Exception
    {
        String org = Slapd.ORGANIZATION;
        // Parents come before their children in this array because each Update adds one entry, and
        // a child can only be added under an existing parent.
        for (String entry : new String[] { group("rename a", org), group("kid", "cn=rename a," + org),
                group("rename b", org), group("kid", "cn=rename b," + org) })
            call("<Update><tuple><new>" + entry + "</new></tuple></Update>");

        // Both renames go in one request. Each tuple's new DN differs from its old one only in the
        // cn.
        int response = call("<Rename><tuple><old>" + group("rename a", org) + "</old><new>" + group("rename a2", org) + "</new></tuple>"
            + "<tuple><old>" + group("rename b", org) + "</old><new>" + group("rename b2", org) + "</new></tuple></Rename>");
        // Each kid is looked up under its parent's new DN. The failure message shows the Rename
        // answer, not the lookup.
        for (String kid : new String[] { "cn=kid,cn=rename a2," + org, "cn=kid,cn=rename b2," + org })
        {
            int answer = call("<GetLDAPObject><dn>" + kid + "</dn></GetLDAPObject>");
            assertEquals(Node.writeToString(response, false), kid, Node.getAttribute(Find.firstMatch(answer, "?<tuple><old><entry>"), "dn"));
        }
    }

    /** A Rename to a parent that does not exist keeps the old entry and its child. */
    @Test
    public void renameToAMissingParentKeepsTheOldEntries() throws Exception
    {
        String org = Slapd.ORGANIZATION;
        for (String entry : new String[] { group("rename kept", org), group("kid", "cn=rename kept," + org) })
            call("<Update><tuple><new>" + entry + "</new></tuple></Update>");

        // The new DN sits under cn=no parent, which is never created.
        int response = call("<Rename><tuple><old>" + group("rename kept", org) + "</old><new>" + group("rename kept", "cn=no parent," + org)
            + "</new></tuple></Rename>");
        LDAPConnection c = Slapd.get().connect();
        try
        {
            // The child is read directly at its old DN. c.read throws if the entry is gone, and
            // its member must still be ADMIN_DN.
            assertEquals(Node.writeToString(response, false), Slapd.ADMIN_DN, c.read("cn=kid,cn=rename kept," + org).getAttribute("member").getStringValue());
        }
        finally
        {
            c.disconnect();
        }
    }

    /**
     * UpdateConsortium and UpdateWorkgroup modify a record; a stale old record is refused with the
     * proposed record answered under the entry's DN.
     */
    @Test
    public void consortiumAndWorkgroupModifyKeepEachRecordsDN() throws Exception
    {
        // Container for consortia under the root. It is added directly because the records need it
        // as their parent.
        String consortia = "cn=consortia," + Slapd.ROOT;
        // Each row is the method, the record element, the record fields, and the DN the record is
        // expected at. The workgroup names consortium club, so its DN nests under cn=club. The
        // consortium row runs first and creates club.
        String[][] kinds = { { "UpdateConsortium", "consortium", "<name>club</name><organization>" + Slapd.ORGANIZATION + "</organization>", "cn=club," + consortia },
            { "UpdateWorkgroup", "workgroup", "<name>team</name><consortium>club</consortium>", "cn=team,cn=club," + consortia } };
        LDAPConnection c = Slapd.get().connect();
        try
        {
            LDAPAttributeSet set = new LDAPAttributeSet();
            set.add(new LDAPAttribute("objectclass", new String[] { "top", "busconsortia" }));
            set.add(new LDAPAttribute("cn", "consortia"));
            c.add(new LDAPEntry(consortia, set));
            for (String[] kind : kinds)
            {
                // The record carries a %s for its description. Since modify holds the record
                // twice, String.format(modify, "first", "second") fills old with first and new
                // with second.
                String record = "<" + kind[1] + ">" + kind[2] + "<description>%s</description></" + kind[1] + ">";
                String modify = "<" + kind[0] + "><tuple><old>" + record + "</old><new>" + record + "</new></tuple></" + kind[0] + ">";
                // Creates the record with description first.
                call("<" + kind[0] + "><tuple><new>" + String.format(record, "first") + "</new></tuple></" + kind[0] + ">");
                int response = call(String.format(modify, "first", "second"));
                assertEquals(Node.writeToString(response, false), "second", c.read(kind[3]).getAttribute("description").getStringValue());

                // The old record still says first while second is stored, so the update must be
                // refused. The answer repeats the proposed new record under kind[3], and the
                // stored description stays second.
                response = call(String.format(modify, "first", "third"));
                assertEquals(Node.writeToString(response, false), kind[3], Node.getAttribute(Find.firstMatch(response, "?<tuple><new><entry>"), "dn"));
                assertEquals("second", c.read(kind[3]).getAttribute("description").getStringValue());
            }
        }
        finally
        {
            c.disconnect();
        }
    }
}
