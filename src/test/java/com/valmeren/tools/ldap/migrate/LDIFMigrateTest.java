/*
 * Tests LDIF export and import against a live test directory server. Each tool runs as its own
 * program with the same connection arguments, and the server's tree is checked before and after.
 * Other tests drive the reader, the modifier, the DN parser and the line writer directly. Tests
 * that touch the server first clear the subtree under BASE, so a test does not depend on what an
 * earlier test left behind.
 */
package com.valmeren.tools.ldap.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPSearchResults;
import com.valmeren.testutil.Slapd;
import com.valmeren.tools.ToolRun;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LDIFMigrateTest {

	/**
	 * Every entry the tests create lives under this DN, so removing this subtree resets the server
	 * for the next test.
	 */
	static final String BASE = "cn=ldif migrate test," + Slapd.ROOT;
	static final String METHOD = "cn=GetOrders," + BASE;
	/**
	 * Kept as one line of XML so that it is stored and read back as exact bytes through the binary
	 * attribute.
	 */
	static final String IMPLEMENTATION = "<implementation type=\"DBSQL\"><query>SELECT * FROM ORDERS WHERE CUSTOMER = :customer ORDER BY PLACED</query></implementation>";
	/**
	 * Longer than one LDIF line, so an exported file has to fold it and the import has to join it
	 * back.
	 */
	static final String DESCRIPTION = "Reads the orders of one customer, newest last; long enough to be folded over several LDIF lines";

	/**
	 * Set once for the class by start and shared by every test and by clean.
	 */
	static Slapd ldap;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		ldap = Slapd.get();
	}

	@AfterClass
	public static void clean() throws Exception {
		// The connection is closed in finally even when the removal throws.
		LDAPConnection c = ldap.connect();
		try {
			remove(c);
		} finally {
			c.disconnect();
		}
	}

	/** Deletes the test subtree (the import also lays its skeleton of containers under the base). */
	static void remove(LDAPConnection c) throws Exception {
		// Collects every DN first, because the search results are read in full before anything is
		// deleted.
		java.util.List<String> dns = new java.util.ArrayList<String>();
		try {
			// Asking for the attribute list "1.1" returns no attributes, only the DN of each entry
			// in the subtree, BASE included.
			LDAPSearchResults all = c.search(BASE, LDAPConnection.SCOPE_SUB, "(objectclass=*)", new String[] { "1.1" }, false);
			while (all.hasMore()) {
				dns.add(all.next().getDN());
			}
		} catch (com.novell.ldap.LDAPException e) {
			// A failing search, such as when BASE does not exist yet, leaves nothing to delete.
			return;
		}
		// Sorts longest DN first. A child's DN is its parent's DN plus an RDN, so it is always
		// longer, and each child is deleted before its parent, which the directory requires.
		java.util.Collections.sort(dns, new java.util.Comparator<String>() {
			public int compare(String a, String b) {
				return b.length() - a.length();
			}
		});
		for (String dn : dns) {
			c.delete(dn);
		}
	}

	/**
	 * Builds the two-entry fixture: the group at BASE with the long description, and under it a
	 * method entry whose two XML attributes are stored as UTF-8 bytes, not strings.
	 */
	static void add(LDAPConnection c) throws Exception {
		LDAPAttributeSet base = new LDAPAttributeSet();
		base.add(new LDAPAttribute("objectclass", "groupOfNames"));
		base.add(new LDAPAttribute("cn", "ldif migrate test"));
		base.add(new LDAPAttribute("member", Slapd.ADMIN_DN));
		base.add(new LDAPAttribute("description", DESCRIPTION));
		c.add(new LDAPEntry(BASE, base));
		LDAPAttributeSet method = new LDAPAttributeSet();
		method.add(new LDAPAttribute("objectclass", "busmethod"));
		method.add(new LDAPAttribute("cn", "GetOrders"));
		method.add(new LDAPAttribute("busmethodimplementation", IMPLEMENTATION.getBytes("UTF-8")));
		method.add(new LDAPAttribute("busmethodinterface", "<if/>".getBytes("UTF-8")));
		c.add(new LDAPEntry(METHOD, method));
	}

	/**
	 * These are the connection, file and base arguments shared by both tools, so export and import
	 * in one test address the same server, file and subtree.
	 */
	private String[] common(File ldif) {
		return new String[] { "-h", "127.0.0.1", "-p", String.valueOf(ldap.port()), "-u", Slapd.ADMIN_DN, "-P",
				Slapd.ADMIN_PASSWORD, "-l", ldif.getPath(), "-b", BASE };
	}

	/** LDIFExport writes a subtree of the directory; after it is gone, LDIFImport loads it back as it was. */
	@Test
	public void exportThenImportRestoresTheEntries() throws Exception {
		LDAPConnection c = ldap.connect();
		try {
			// Removing first clears what an earlier failed run may have left, so the add does not
			// fail on an existing entry.
			remove(c);
			add(c);
			File ldif = new File(tmp.getRoot(), "orders.ldif");
			ToolRun export = ToolRun.run(tmp.getRoot(), "com.valmeren.tools.ldap.migrate.LDIFExport", common(ldif));
			assertEquals(export.output, 0, export.exitCode);
			assertTrue(export.output, export.output.contains("Successfully completed."));
			// The exported file is read back as UTF-8 text to check its layout, not just that a
			// round trip works.
			String text = new String(Files.readAllBytes(ldif.toPath()), "UTF-8");
			assertTrue(text, text.contains("dn: " + METHOD));
			// a short binary value stays on its own line
			assertTrue(text, java.util.Arrays.asList(text.split("\r?\n")).contains("busmethodinterface:: PGlmLz4="));

			// The subtree is deleted again so that the import has to recreate every entry, not
			// find it still there.
			remove(c);
			ToolRun load = ToolRun.run(tmp.getRoot(), "com.valmeren.tools.ldap.migrate.LDIFImport", common(ldif));
			assertEquals(load.output, 0, load.exitCode);
			assertTrue(load.output, load.output.contains("All Entries are imported Successfully"));

			// Reads back both entries and compares each value to the one add stored: the folded
			// description, and both binary attributes decoded as UTF-8 text.
			LDAPEntry method = c.read(METHOD);
			assertEquals(DESCRIPTION, c.read(BASE).getAttribute("description").getStringValue());
			assertEquals(IMPLEMENTATION, method.getAttribute("busmethodimplementation").getStringValue());
			assertEquals("<if/>", method.getAttribute("busmethodinterface").getStringValue());
		} finally {
			c.disconnect();
		}
	}

	/** A file that starts with "version: 1" right before its first record imports that record too. */
	@Test
	public void importTakesTheRecordAfterTheVersionLine() throws Exception {
		LDAPConnection c = ldap.connect();
		try {
			remove(c);
			File ldif = new File(tmp.getRoot(), "versioned.ldif");
			// The version line sits directly above the first dn line, with no blank line between
			// them, so the reader must treat it as a header and not swallow the record.
			String text = "version: 1\ndn: " + BASE + "\nobjectclass: groupOfNames\ncn: ldif migrate test\nmember: "
					+ Slapd.ADMIN_DN + "\ndescription: " + DESCRIPTION + "\n";
			Files.write(ldif.toPath(), text.getBytes("UTF-8"));
			ToolRun load = ToolRun.run(tmp.getRoot(), "com.valmeren.tools.ldap.migrate.LDIFImport", common(ldif));
			assertEquals(load.output, 0, load.exitCode);
			assertEquals(DESCRIPTION, c.read(BASE).getAttribute("description").getStringValue());
		} finally {
			c.disconnect();
		}
	}

	/** A base64 value is imported as the bytes it encodes, also where those bytes are no UTF-8 text. */
	@Test
	public void importKeepsBinaryValues() throws Exception {
		byte[] bytes = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, (byte) 0x80 };
		String person = "cn=binary," + BASE;
		LDAPConnection c = ldap.connect();
		try {
			remove(c);
			File ldif = new File(tmp.getRoot(), "binary.ldif");
			// The parent group comes first, then a blank line, then the child. The child's
			// password is written with a double colon, so its value is the base64 text of the byte
			// array.
			String text = "dn: " + BASE + "\nobjectclass: groupOfNames\ncn: ldif migrate test\nmember: " + Slapd.ADMIN_DN
					+ "\n\ndn: " + person + "\nobjectclass: person\ncn: binary\nsn: binary\nuserPassword:: "
					+ java.util.Base64.getEncoder().encodeToString(bytes) + "\n";
			Files.write(ldif.toPath(), text.getBytes("UTF-8"));
			ToolRun load = ToolRun.run(tmp.getRoot(), "com.valmeren.tools.ldap.migrate.LDIFImport", common(ldif));
			assertEquals(load.output, 0, load.exitCode);
			// The value is compared as raw bytes, so any conversion through text on the way in
			// would show up here.
			org.junit.Assert.assertArrayEquals(bytes, c.read(person).getAttribute("userPassword").getByteValue());
		} finally {
			c.disconnect();
		}
	}

	/** An entry whose RDN leads with another type than cn keeps its cn values as the file gives them. */
	@Test
	public void importKeepsTheCnOfAnEntryNamedByAnotherType() throws Exception {
		// The DN has two values in its RDN, with uid first and cn second.
		String person = "uid=jdoe+cn=John Doe," + BASE;
		LDAPConnection c = ldap.connect();
		try {
			remove(c);
			File ldif = new File(tmp.getRoot(), "uid.ldif");
			// The file gives cn twice, once with the RDN's value and once with another, so both
			// must survive the import.
			String text = "dn: " + BASE + "\nobjectclass: groupOfNames\ncn: ldif migrate test\nmember: " + Slapd.ADMIN_DN
					+ "\n\ndn: " + person + "\nobjectclass: person\nobjectclass: uidObject\nuid: jdoe\ncn: John Doe\ncn: Johnny\nsn: Doe\n";
			Files.write(ldif.toPath(), text.getBytes("UTF-8"));
			ToolRun load = ToolRun.run(tmp.getRoot(), "com.valmeren.tools.ldap.migrate.LDIFImport", common(ldif));
			assertEquals(load.output, 0, load.exitCode);
			String[] cn = c.read(person).getAttribute("cn").getStringValueArray();
			// Sorted because the directory need not return values in the order they were written.
			java.util.Arrays.sort(cn);
			assertEquals("[John Doe, Johnny]", java.util.Arrays.toString(cn));
		} finally {
			c.disconnect();
		}
	}

	/**
	 * Modifying an entry from an LDIF record whose value the directory refuses answers false, and
	 * the refused attribute keeps its old value.
	 */
	@Test
	public void modifyThatTheDirectoryRefusesKeepsTheOldValue() throws Exception {
		LDAPConnection c = ldap.connect();
		try {
			remove(c);
			add(c);
			// Gives BASE a valid seeAlso value before the modification, so there is an old value
			// to find afterwards.
			c.modify(BASE, new com.novell.ldap.LDAPModification(com.novell.ldap.LDAPModification.ADD, new LDAPAttribute("seeAlso", Slapd.ADMIN_DN)));
			// One StringBuffer per LDIF line of the record, in the form the modifier takes.
			java.util.ArrayList<StringBuffer> record = new java.util.ArrayList<StringBuffer>();
			for (String line : new String[] { "dn: " + BASE, "objectclass: groupOfNames", "cn: ldif migrate test",
					"member: " + Slapd.ADMIN_DN, "description: changed", "seeAlso: admin" }) {
				record.add(new StringBuffer(line));
			}
			// The record changes description and asks for a seeAlso of "admin". The false answer
			// is the refusal; the next line shows that seeAlso was left alone.
			assertEquals(false, new com.valmeren.tools.admin.ldap.ModifyLDAPFromLDIF().modifyLDAP(record, c));
			assertEquals(Slapd.ADMIN_DN, c.read(BASE).getAttribute("seeAlso").getStringValue());
		} finally {
			c.disconnect();
		}
	}

	/** A record with a control line is read as its entry; the control is no attribute of it. */
	@Test
	public void recordWithAControlLineIsRead() throws Exception {
		String text = "dn: " + BASE + "\ncontrol: 1.2.840.113556.1.4.805 true\nobjectclass: groupOfNames\ndescription: " + DESCRIPTION + "\n";
		LDAPEntry entry = new com.valmeren.tools.admin.ldap.LdifReader(new java.io.ByteArrayInputStream(text.getBytes("UTF-8")), null).readMessage();
		assertEquals(BASE, entry.getDN());
		assertEquals(DESCRIPTION, entry.getAttribute("description").getStringValue());
		// Only objectclass and description count, so the control line did not become an attribute
		// of the entry.
		assertEquals(2, entry.getAttributeSet().size());
	}

	/** Comment lines inside a record, with or without a colon, are skipped, and the record is read. */
	@Test
	public void commentInsideARecordIsSkipped() throws Exception {
		// One comment line has no colon and one ends in a colon, so a reader that splits on the
		// colon would take the second for an attribute.
		String text = "dn: " + BASE + "\nobjectclass: groupOfNames\n# the description follows\n# note:\ndescription: " + DESCRIPTION + "\n";
		LDAPEntry entry = new com.valmeren.tools.admin.ldap.LdifReader(new java.io.ByteArrayInputStream(text.getBytes("UTF-8")), null).readMessage();
		assertEquals(DESCRIPTION, entry.getAttribute("description").getStringValue());
		// Two attributes, objectclass and description, mean neither comment line was read as an
		// attribute.
		assertEquals(2, entry.getAttributeSet().size());
	}

	/** An escaped comma belongs to the value of its RDN and does not split the DN. */
	@Test
	public void escapedCommaStaysInTheRdn() throws Exception {
		// In the Java literal the backslash escapes the comma, so the RDN is "cn=Smith\, John" and
		// the parent is "o=test.local".
		DN dn = DN.getDN("cn=Smith\\, John,o=test.local");
		assertTrue(dn.isDN());
		// The RFC string comes back lower-cased, with the escape kept in place.
		assertEquals("cn=smith\\, john", dn.getRDN().toRFCString());
		assertEquals("o=test.local", dn.getParent().toRFCString());
	}

	/** Import takes only files named .ldif. */
	@Test
	public void importRefusesOtherFiles() throws Exception {
		// The file is named .txt and the check is on its name, so the file is never created here.
		ToolRun run = ToolRun.run(tmp.getRoot(), "com.valmeren.tools.ldap.migrate.LDIFImport",
				common(new File(tmp.getRoot(), "orders.txt")));
		// The expected text is matched exactly as the tool prints it, including its doubled space.
		assertTrue(run.output, run.output.contains("Specify  the valid file name with extension 'ldif'."));
	}

	/** LDIF lines fold at 76 characters with a leading space, binary values go base64, newlines in text become spaces. */
	@Test
	public void valuesAreFoldedAndEncoded() throws Exception {
		LDIFParser parser = new LDIFParser();
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		// The value contains a newline and is longer than one line, so it exercises both the
		// folding and the newline handling.
		parser.writeFormatted(writer, "description: ", ("line one\nline two " + DESCRIPTION).toCharArray());
		writer.flush();
		// Splits on the platform line separator, which is what the PrintWriter writes.
		String[] lines = out.toString().split(System.lineSeparator());
		assertEquals(77, lines[0].length());
		assertTrue(lines[0].startsWith("description: line one line two Reads"));
		assertTrue(lines[1].startsWith(" "));
		// Drops the one leading space of each continuation line and joins the lines. The result
		// equals the value with its newline turned into a space, which shows the folding loses
		// nothing.
		StringBuilder joined = new StringBuilder(lines[0]);
		for (int i = 1; i < lines.length; i++) {
			joined.append(lines[i].substring(1));
		}
		assertEquals("description: line one line two " + DESCRIPTION, joined.toString());
	}
}
