/*
 * Hosts the XML store with its root in a fresh temp directory, serving the two methods
 * GetXMLObject and UpdateXMLObject. Before the host starts, open adds an LDAP access control set
 * for the test user, bound to the SOAP node; close removes it after the host is closed. One test
 * writes an object under a key and reads it back. The other checks three things: the root key is
 * refused with an error code, a key climbing with ".." leaves no file in the temp directory, and a
 * missing key yields no tuple.
 */
package com.valmeren.applicationconnector.xmlstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.valmeren.soap.ConnectorHost;
import com.valmeren.testutil.Slapd;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XML store hosted by a processor: an object written with UpdateXMLObject is read back with
 * GetXMLObject; keys that point outside the store are refused, and a missing key answers nothing.
 */
public class XMLStoreTest
{
    /**
     * The access control set's DN, added in open and deleted in close.
     */
    private static final String ACL_SET = "cn=xmlstore test," + Slapd.TEST_ORG_USER;
    private static ConnectorHost host;
    /**
     * The store itself lives in the subdirectory root/store, so root lies outside the store and
     * can be checked for files written there.
     */
    private static File root;

    @BeforeClass
    public static void open() throws Exception
    {
        root = Files.createTempDirectory("xmlstore").toFile();
        // The test user may read and write the whole store
        LDAPConnection c = Slapd.get().connect();
        try
        {
            LDAPAttributeSet set = new LDAPAttributeSet();
            set.add(new LDAPAttribute("objectclass", "busaccesscontrolset"));
            set.add(new LDAPAttribute("cn", "xmlstore test"));
            set.add(new LDAPAttribute("service", Slapd.SOAP_NODE));
            // The object tree is stored as XML text in the acobjecttree attribute of this entry.
            set.add(new LDAPAttribute("acobjecttree", "<object><object id=\"\" acl=\"open\"/></object>"));
            c.add(new LDAPEntry(ACL_SET, set));
        }
        finally
        {
            // Disconnects even when the add fails.
            c.disconnect();
        }
        String implementation = "<implementation type=\"XMLStore\"/>";
        host = new ConnectorHost("<configuration implementation=\"com.valmeren.applicationconnector.xmlstore.XMLStore\"><root>"
            + new File(root, "store").getPath() + "</root></configuration>",
            new String[][] { { "GetXMLObject", implementation }, { "UpdateXMLObject", implementation } });
    }

    @AfterClass
    public static void close() throws Exception
    {
        // The host is closed before the access control set is deleted.
        host.close();
        LDAPConnection c = Slapd.get().connect();
        try
        {
            c.delete(ACL_SET);
        }
        finally
        {
            c.disconnect();
        }
    }

    @Test
    public void updateThenGet() throws Exception
    {
        // The key is given on the tuple attribute and the object's content inside new.
        int response = host.call("<UpdateXMLObject><tuple key=\"/test/note.xml\"><new><note>hello</note></new></tuple></UpdateXMLObject>");
        // firstData defaults to null, so the assertion holds only when the response carries no
        // SOAP fault string.
        assertEquals(Node.writeToString(response, false), null, Find.firstData(response, "?<SOAP:faultstring>", null));
        response = host.call("<GetXMLObject><key>/test/note.xml</key></GetXMLObject>");
        assertEquals(Node.writeToString(response, false), "hello", Find.firstData(response, "?<note>", null));
    }

    @Test
    public void keysOutsideTheStoreAreRefused() throws Exception
    {
        // Writing to the key "/" must be refused with this error code.
        int response = host.call("<UpdateXMLObject><tuple key=\"/\"><new><note>root</note></new></tuple></UpdateXMLObject>");
        assertEquals(Node.writeToString(response, false), "WCP-5-0002", Find.firstData(response, "?<errorcode>", null));
        // The response is not checked here; only the file system is inspected afterwards.
        host.call("<UpdateXMLObject><tuple key=\"/../../escaped.xml\"><new><note>out</note></new></tuple></UpdateXMLObject>");
        assertFalse(new File(root, "escaped.xml").exists());
        response = host.call("<GetXMLObject><key>/test/missing.xml</key></GetXMLObject>");
        // firstMatch gives 0 when nothing matches, so this asserts that a missing key returns no
        // tuple at all.
        assertEquals(Node.writeToString(response, false), 0, Find.firstMatch(response, "?<tuple>"));
    }
}
