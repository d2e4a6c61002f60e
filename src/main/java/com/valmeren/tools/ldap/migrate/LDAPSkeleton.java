/*
 * Builds in-memory LDAPEntry objects for a fixed directory skeleton placed under a caller-supplied
 * suffix, without contacting any server. Each create method joins a fixed relative name to the
 * prefix, rebuilds the shared attribute fields, and returns a new entry. The DNs nest: the prefix
 * organization holds cn=cordys, which holds authenticated users, consortia and o=system, and
 * o=system holds the four group entries. Since LDAP adds need an existing parent, the entries must
 * be written parents first.
 */
package com.valmeren.tools.ldap.migrate;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;

public class LDAPSkeleton {

    private LDAPConnection ldapcon = null;
    private String prefix = null;

    /**
     * Each create method replaces both fields, so after a call they describe only the entry most
     * recently built; calls on one instance should not overlap.
     */
    LDAPAttributeSet attributes;
    LDAPAttribute[] attrs;

    public LDAPSkeleton(String sPrefix) {

        // Stored unchecked; every DN is formed by appending it, so it must be a complete DN such
        // as "o=acme".
        prefix = sPrefix;
    }

    public LDAPEntry createCordys() {

        // With prefix "o=acme" this yields "cn=cordys,o=acme".
        String dn = "cn=cordys," + prefix;
        attributes = new LDAPAttributeSet();
        // groupOfNames requires at least one member value in the standard schema, so the group
        // lists a placeholder member.
        attrs = new LDAPAttribute[] {
                new LDAPAttribute("o", new String[] { "vendor.example" }),
                new LDAPAttribute("cn", new String[] { "cordys" }),
                new LDAPAttribute("objectclass", new String[] { "top",
                        "groupOfNames" }),
                new LDAPAttribute("member", new String[] { "cn=cordys" }) };

        // Copies the array into the set one by one; the entry is built from the set, not the
        // array.
        for (int i = 0; i < attrs.length; i++) {
            attributes.add(attrs[i]);
        }

        // The entry is only returned; the caller decides whether and where to add it.
        LDAPEntry newEntry = new LDAPEntry(dn, attributes);

        return newEntry;
    }

    public LDAPEntry createAuthUser() {

        // Sits below cn=cordys, so the createCordys entry must exist in the directory before this
        // one is added.
        String dn = "cn=authenticated users,cn=cordys," + prefix;
        attributes = new LDAPAttributeSet();
        attrs = new LDAPAttribute[] {
                new LDAPAttribute("cn", new String[] { "authenticated users" }),
                new LDAPAttribute("objectclass", new String[] { "top",
                        "busauthenticatedusers" }) };
        for (int i = 0; i < attrs.length; i++) {
            attributes.add(attrs[i]);
        }

        LDAPEntry newEntry = new LDAPEntry(dn, attributes);

        return newEntry;
    }

    public LDAPEntry createConSortia() {

        String dn = "cn=consortia,cn=cordys," + prefix;
        attributes = new LDAPAttributeSet();
        attrs = new LDAPAttribute[] {
                new LDAPAttribute("cn", new String[] { "consortia" }),
                new LDAPAttribute("objectclass", new String[] { "top",
                        "busconsortia" }) };
        for (int i = 0; i < attrs.length; i++) {
            attributes.add(attrs[i]);
        }

        LDAPEntry newEntry = new LDAPEntry(dn, attributes);

        return newEntry;
    }

    public LDAPEntry createPrefix() {

        // The o value is the prefix minus its first two characters: "o=acme" gives "acme". A
        // prefix shorter than two characters throws StringIndexOutOfBoundsException, and a null
        // prefix throws NullPointerException.
        attributes = new LDAPAttributeSet();
        attrs = new LDAPAttribute[] {
                new LDAPAttribute("o", new String[] { prefix.substring(2) }),
                new LDAPAttribute("objectclass", new String[] { "top",
                        "organization" }) };

        for (int i = 0; i < attrs.length; i++) {
            attributes.add(attrs[i]);
        }

        // Unlike the other methods, the DN is the prefix itself, making this the root of the
        // skeleton.
        LDAPEntry newEntry = new LDAPEntry(prefix, attributes);
        return newEntry;
    }

    public LDAPEntry createSystem() {

        // Becomes the parent of the four group entries, so it must be added before any of them.
        String dn = "o=system,cn=cordys," + prefix;
        attributes = new LDAPAttributeSet();
        attrs = new LDAPAttribute[] {
                new LDAPAttribute("o", new String[] { "system" }),
                new LDAPAttribute("objectclass",
                        new String[] { "top", "organization" }),
                new LDAPAttribute("description", new String[] { "System" }) };

        for (int i = 0; i < attrs.length; i++) {
            attributes.add(attrs[i]);
        }

        LDAPEntry newEntry = new LDAPEntry(dn, attributes);
        return newEntry;
    }

    public LDAPEntry createOUser() {

        // With prefix "o=acme" this yields "cn=organizational users,o=system,cn=cordys,o=acme".
        String dn = "cn=organizational users,o=system,cn=cordys," + prefix;
        attributes = new LDAPAttributeSet();
        attrs = new LDAPAttribute[] {
                new LDAPAttribute("cn",
                        new String[] { "organizational users" }),
                new LDAPAttribute("objectclass", new String[] { "top",
                        "groupOfNames" }),
                new LDAPAttribute("member",
                        new String[] { "cn=organizational users" }) };

        for (int i = 0; i < attrs.length; i++) {
            attributes.add(attrs[i]);
        }

        LDAPEntry newEntry = new LDAPEntry(dn, attributes);
        return newEntry;
    }

    public LDAPEntry createOroles() {

        String dn = "cn=organizational roles,o=system,cn=cordys," + prefix;
        attributes = new LDAPAttributeSet();
        attrs = new LDAPAttribute[] {
                new LDAPAttribute("cn",
                        new String[] { "organizational roles" }),
                new LDAPAttribute("objectclass", new String[] { "top",
                        "groupOfNames" }),
                new LDAPAttribute("member",
                        new String[] { "cn=organizational roles" }) };

        for (int i = 0; i < attrs.length; i++) {
            attributes.add(attrs[i]);
        }

        LDAPEntry newEntry = new LDAPEntry(dn, attributes);
        return newEntry;
    }

    public LDAPEntry createSnodes() {

        // Like the other groups under o=system, its member value repeats its own relative name,
        // satisfying the one-member rule.
        String dn = "cn=soap nodes,o=system,cn=cordys," + prefix;
        attributes = new LDAPAttributeSet();
        attrs = new LDAPAttribute[] {
                new LDAPAttribute("cn", new String[] { "soap nodes" }),
                new LDAPAttribute("objectclass",
                        new String[] { "top", "groupOfNames" }),
                new LDAPAttribute("member",
                        new String[] { "cn=soap nodes" }) };

        for (int i = 0; i < attrs.length; i++) {
            attributes.add(attrs[i]);
        }

        LDAPEntry newEntry = new LDAPEntry(dn, attributes);
        return newEntry;
    }

    public LDAPEntry createMsets() {

        // The last of the four groups under o=system; only the cn value and DN differ from the
        // other three.
        String dn = "cn=method sets,o=system,cn=cordys," + prefix;
        attributes = new LDAPAttributeSet();
        attrs = new LDAPAttribute[] {
                new LDAPAttribute("cn", new String[] { "method sets" }),
                new LDAPAttribute("objectclass",
                        new String[] { "top", "groupOfNames" }),
                new LDAPAttribute("member",
                        new String[] { "cn=method sets" }) };

        for (int i = 0; i < attrs.length; i++) {
            attributes.add(attrs[i]);
        }

        LDAPEntry newEntry = new LDAPEntry(dn, attributes);
        return newEntry;
    }

}
