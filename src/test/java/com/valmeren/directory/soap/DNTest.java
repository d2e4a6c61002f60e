/*
 * Tests two DN/RDN implementations, the one in this package and com.valmeren.directory, by parsing
 * strings. It checks escaped and quoted separators, and equality that ignores case and spaces but
 * not structure. It also checks ancestry and the strings rejected as DN or RDN.
 */
package com.valmeren.directory.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** DN and RDN parsing: the mains, escaping, quoting, normalisation and the invalid forms. */
public class DNTest
{
    @Test
    public void mainsParseWhatTheyAreGiven()
    {
        // The mains are only run here, with no assertions, so this test passes as long as none of
        // them throws.
        DN.main(new String[] { "cn=Test Processor,cn=Test Node,cn=soap nodes,o=system,cn=bus,o=test.local" });
        RDN.main(new String[] { "CN = Test Node" });
        com.valmeren.directory.DN.main(new String[] { "cn=a\\,b,o=x" });
        com.valmeren.directory.RDN.main(new String[] { "cn=a" });
    }

    @Test
    public void escapedAndQuotedSeparatorsStayInTheValue()
    {
        // The escaped comma belongs to the value, so the DN has two RDNs, with "a,b" as the first
        // value.
        DN dn = DN.getDN("cn=a\\,b,o=x");
        assertTrue(dn.isDN());
        assertEquals("a,b", dn.getRDN().getValue());
        // assertSame: the parent is the very instance that DN.getDN answers for an equal string.
        assertSame(DN.getDN("o=x"), dn.getParent());
        // The Java literal is the text cn=a\\b, and toRFCString gives the escaped backslash back
        // as a single one: cn=a\b,o=x.
        assertEquals("cn=a\\b,o=x", DN.getDN("cn=a\\\\b,o=x").toRFCString());

        // A comma inside double quotes also stays in the value; here the parent is only compared
        // with equals.
        DN quoted = DN.getDN("cn=\"a,b\",o=x");
        assertTrue(quoted.isDN());
        assertEquals(DN.getDN("o=x"), quoted.getParent());

        com.valmeren.directory.DN other = com.valmeren.directory.DN.getDN("cn=a\\,b,o=x");
        assertTrue(other.isDN());
        assertEquals("a,b", other.getRDN().getValue());
    }

    @Test
    public void caseAndSpacesDoNotMatterButStructureDoes()
    {
        // The two differ in the case of types and values and in a space after a comma. They still
        // compare equal and hash alike, and both print as the lower-case string without spaces.
        DN a = DN.getDN("CN=Test Node, cn=soap nodes,O=system");
        DN b = DN.getDN("cn=test node,cn=soap nodes,o=system");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertEquals("cn=test node,cn=soap nodes,o=system", a.toRFCString());
        // The family of this three-RDN DN has three entries.
        assertEquals(3, a.getFamily().length);
        assertTrue(DN.getDN("o=system").isAncestorOf(a));
        assertFalse(a.isAncestorOf(DN.getDN("o=system")));

        // After the split, the second part "b" has no '=', so the whole string is no DN.
        assertFalse(DN.isDN("cn=a,b"));
        assertFalse(DN.isDN("no equals sign"));
        assertFalse(DN.isDN("cn=\"open,o=x"));
        assertFalse(DN.isValidDN("cn=a\\,b,o=x"));
        // The empty string counts as a DN.
        assertTrue(DN.isDN(""));

        assertEquals(new RDN("cn=jsmith"), new RDN("CN = JSmith"));
        // Only the first '=' separates type from value, so the value keeps the second '=' ("=a").
        assertEquals("=a", new RDN("cn==a").getValue());
        assertFalse(RDN.isRDN("=x"));
        assertFalse(RDN.isRDN("cn="));
    }
}
