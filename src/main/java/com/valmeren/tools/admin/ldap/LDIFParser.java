/*
 * Exports an LDAP subtree to LDIF text and imports LDIF records into the directory, reporting each
 * outcome in Swing dialogs. On export, exportLDIf reads the root entry and getEntries walks the
 * tree depth-first. Each entry goes through writeLDIF, which wraps plain values with
 * writeFormatted and base64 values with writeFormattedBin, choosing by isBinary. On import,
 * importLDIF resets the static counters, then pulls entries from an LdifReader and adds them;
 * entries that already exist go to callModify, which asks the user and hands the reader's raw
 * fields to ModifyLDAPFromLDIF. The answer flags set in callModify carry over to every later
 * record of the same import, and showStatus summarizes the counters at the end.
 */
package com.valmeren.tools.admin.ldap;

import com.valmeren.directory.soap.DN;
import com.valmeren.tools.admin.cmc.CordysManagementConsole;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPLocalException;
import com.novell.ldap.LDAPSearchResults;

import java.awt.Toolkit;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JOptionPane;


public class LDIFParser {

	private JFrame frame;

	/**
	 * True only until an export's root entry is written: getEntries writes the root once while it
	 * is set, then clears it.
	 */
	private boolean flag;

	private boolean noModification;

	/**
	 * While true, every existing entry prompts the user; "Yes to All" and "No to All" clear it for
	 * the rest of the import.
	 */
	private boolean showMessage;

	private boolean modifyAll;

	/**
	 * Set once the user answers "Yes" to any prompt; together with choice it decides whether
	 * calltest runs after the import.
	 */
	private boolean choice_zero;

	/**
	 * Holds the last exception caught anywhere in the walk, so a later failure replaces an earlier
	 * one.
	 */
	private Exception exportError;

	/**
	 * Matched by exact, case-sensitive name in isBinary; values of these attributes are written
	 * base64-encoded after "::".
	 */
	private String[] binaryAttrs = { "busmethodimplementation",
			"acobjecttree", "acdomaintree", "bussoapprocessorconfiguration",
			"busprivatepoint", "busmethodinterface", "busmethodapi",
			"busextension", "profile", "busosprocessargument",
			"busmethodtypexsd", "busmethodwsdl", "busosexecutable",
			"busmappedusername", "busmappeduserpassword",
			"busauthenticationuserpassword", "licensekey", "licensebase",
			"licenseconfig", "userPassword", "isAdministrator", "isModerator",
			"implementationclass", "guid" };

	/**
	 * Static, so every instance uses the connection given to the most recent constructor call.
	 */
	public static LDAPConnection ldapConnection;

	static int ModifiedEntries;

	static int CreatedEntries;

	static int noModify;

	static int count;

	LdifReader reader;

	ModifyLDAPFromLDIF mod;

	/**
	 * Last prompt answer as an index into the four options (-1 if the dialog is closed); it starts
	 * at 4, and importLDIF does not reset it.
	 */
	int choice = 4;

	LDIFParser() {

	}

	LDIFParser(LDAPConnection ldapConnection) {
		this.ldapConnection = ldapConnection;
		// Hidden frame used only as the parent and icon holder for the success dialogs.
		frame = new JFrame();
		frame
				.setIconImage(Toolkit.getDefaultToolkit().createImage(
						CordysManagementConsole.class
								.getResource("CCMU.gif")));
	}

	public void exportLDIf(PrintWriter writer, String RootDn, int scope) {

		// Reset so that the root entry is written before its children.
		flag = true;
		// Cleared so that a failure from an earlier export is not reported again.
		exportError = null;
		try {
			LDAPEntry rootEntry = ldapConnection.read(RootDn);

			getEntries(rootEntry, writer);

			// The writer is closed only when the root is read; after that LDAPException it stays open.
			writer.close();
			if (exportError != null) {
				JOptionPane.showMessageDialog(null, "" + exportError.toString(),
						"Error:LDAP Export", JOptionPane.ERROR_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(frame, "LDIF exported successfully.",
						"LDAP Export", JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (LDAPException e) {
			JOptionPane.showMessageDialog(null, "" + e.toString(),
					"Error:LDAP Export", JOptionPane.ERROR_MESSAGE);

		}

	}

	public void importLDIF(FileInputStream file) throws IOException,
			LDAPException {

		LDAPEntry Entry = null;

		LDAPEntry currentEntry = null;

		int status = -1;

		count = 0;

		noModification = false;

		showMessage = true;

		modifyAll = false;

		choice_zero = false;

		// to find no. of records that were not imported
		noModify = 0;

		CreatedEntries = 0;

		ModifiedEntries = 0;

		mod = new ModifyLDAPFromLDIF();

		try {
			FileInputStream fis = file;
			// The reader's constructor reads ahead to check the first record, then rewinds; it
			// throws LDAPLocalException on a blank file.
			reader = new LdifReader(fis, ldapConnection);
		} catch (LDAPLocalException e) {
			JOptionPane.showMessageDialog(null, "" + e.toString() + "",
					"LDAP Import", JOptionPane.ERROR_MESSAGE);
			return;
		}

		try {

			while (!reader.endOfFile) {
				// to find no. of records in the file
				count++;

				// Null both at end of file and for a record with a parse error; the error text is
				// kept in reader.LDIFErrorList.
				currentEntry = reader.readMessage();

				if (currentEntry != null) {
					Entry = currentEntry;
					try {
						ldapConnection.add(Entry);
						CreatedEntries++;
					}
					// to get parent DN from child DN
					catch (LDAPException ldapex) {
                                                status = ldapex.getResultCode();
						
						// A missing parent aborts the whole import without a summary; entries
						// already added stay in the directory.
						if (status == LDAPException.NO_SUCH_OBJECT) {
							DN d = DN.getDN(Entry.getDN());
							JOptionPane.showMessageDialog(null,
									"Import failed.\n" + d.getParent()
											+ "  does not exist.",
									"LDAP Import", JOptionPane.ERROR_MESSAGE);

							return;
						}
						// Any other add failure is shown, and the loop moves on to the next
						// record.
						if (status != LDAPException.ENTRY_ALREADY_EXISTS) {
							JOptionPane.showMessageDialog(null, "" + ldapex.toString(),
									"LDAP Import", JOptionPane.ERROR_MESSAGE);
						}
						// when we do not want to modify existing records
						else if (!noModification) {
							callModify(Entry, status);
						}
					}
				}

			}
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(null, "" + ioe.toString() + "",
					"LDAP Import", JOptionPane.ERROR_MESSAGE);

			return;
		} catch (LDAPException le) {

			JOptionPane.showMessageDialog(null, "" + le.toString() + "",
					"LDAP Import", JOptionPane.ERROR_MESSAGE);

			// Counts gathered so far are still reported, using the last entry read.
			showStatus(currentEntry);

			return;

		}

		showStatus(currentEntry);
		if (choice == 2 || choice_zero) {
			// Runs when the last answer was "Yes to All" or "Yes" was chosen at least once, then
			// passes the collected parse errors.
			mod.calltest();
			mod.calltest(reader.LDIFErrorList);
		}

	}

	public void callModify(LDAPEntry Entry, int status) {
		int Res_Code = status;
		LDAPEntry lEntry = Entry;
		boolean Modified = false;

		// this res code is for existing records

		if (Res_Code == LDAPException.ENTRY_ALREADY_EXISTS) {
			// The reader's field list for the current record (dn first); readMessage clears it, so
			// it must be used before the next record is read.
			ArrayList arr = reader.getArraylist();

			if (showMessage) {
				Object[] options = { "Yes", "No", "Yes to All", "No to All" };
				// A closed dialog returns -1, which matches no branch, so nothing is counted and
				// the next existing entry prompts again.
				choice = JOptionPane.showOptionDialog(null, ""
						+ lEntry.getDN()
						+ "  already exists.\n Do you want to modify the LDAP entry?",
						"LDAP Import", JOptionPane.DEFAULT_OPTION,
						JOptionPane.WARNING_MESSAGE, null, options,
						options[0]);

				// if choice is Yes
				if (choice == 0) {
					choice_zero = true;
					Modified = mod.modifyLDAP(arr, ldapConnection);

					if (Modified) {
						ModifiedEntries++;
					}

				} else if
				// if choice is No
				(choice == 1) {
					noModify++;
				} else if
				// if choice is Yes to All
				(choice == 2) {
					modifyAll = true;
					showMessage = false;
					Modified = mod.modifyLDAP(arr, ldapConnection);

					if (Modified) {
						ModifiedEntries++;
					}

				} else if (choice == 3) {
					modifyAll = false;
					showMessage = false;
					noModification = true;
				}

			} else {
				// Reached only after "Yes to All"; after "No to All", importLDIF stops calling
				// this method at all.
				if (modifyAll)
					Modified = mod.modifyLDAP(arr, ldapConnection);

				if (Modified) {
					ModifiedEntries++;
				}

			}
		}

	}

	private void writeLDIF(PrintWriter writer, String dn,
			LDAPAttributeSet attributeset) throws IOException {

		// A null attribute set writes nothing, not even the dn line.
		if (attributeset == null) {
			return;
		}

		writeFormatted(writer, "dn: ", dn.toCharArray());

		for (Iterator attributes = attributeset.iterator(); attributes
				.hasNext();) {

			LDAPAttribute attr = (LDAPAttribute) attributes.next();

			String attrName = attr.getName();

			// value of the attribute is retained in vals
			Enumeration vals;

			boolean binary = isBinary(attrName);

			if (binary) {
				vals = attr.getByteValues();
			} else {
				vals = attr.getStringValues();
			}
			while (vals.hasMoreElements()) {

				if (binary) {
					try {
						// retains encoded values of attributes having ::
	                                    byte[] b = (byte[])vals.nextElement();
	                                    String firstline = attrName+":: "; //$NON-NLS-1$
	                                      // The MIME encoder breaks lines at 76 characters with
	                                      // the platform separator; writeFormattedBin removes
	                                      // those separators and rewraps the text itself.
	                                      java.util.Base64.Encoder encoder = java.util.Base64.getMimeEncoder(76, System.lineSeparator().getBytes());
						  String str = encoder.encodeToString(b) + System.lineSeparator();
					          writeFormattedBin(writer, firstline, str.toCharArray());	
					} catch (Exception e) {
						
						// Only this value is dropped; the remaining values and attributes are
						// still written.
						continue;
					}
				} else {

					String s = (String) vals.nextElement();

					// retains attributes having :
					String firstline = attrName + ": ";
					writeFormatted(writer, firstline, s.toCharArray());
				}
			}
		}
	}

	public boolean writeFormattedBin(PrintWriter writer, String firstline,
			char[] charArr) throws IOException {
		int size = 76;
		// The first line holds 77 characters in all: with "guid:: " (7 characters), len is 70.
		int len = (size + 1) - firstline.length();
		writer.print(firstline);

		if (charArr.length + firstline.length() <= size) {
			// No println here, because the value already ends with the line separator that
			// writeLDIF appended.
			writer.write(charArr);

			return true;
		}
		writer.write(charArr, 0, len);
		writer.println();
		writer.print(" ");

		int count = 0;
		for (int i = len; i < charArr.length; i++) {
			// Only printed characters are counted, so each continuation line carries a space
			// followed by 76 encoded characters.
			if (count == size) {
				writer.println();
				writer.print(" ");
				count = 0;
			}
			if (System.getProperty("os.name", "Windows").toLowerCase().indexOf(
					"windows") >= 0) {
				// On Windows, '\r' and the '\n' after it are skipped together; elsewhere only '\n'
				// is skipped.
				if (charArr[i] == '\r') {
					i++;
					continue;
				}
			} else {
				if (charArr[i] == '\n')
					continue;
			}
			count++;
			writer.print(charArr[i]);
		}

		writer.println();
		return true;
	}

	public boolean writeFormatted(PrintWriter writer, String firstline,
			char[] charArr) throws IOException {

	        String str = "";
	
		try {
			String valStr = new String(charArr);
			// Newlines become spaces so that a multi-line value stays one logical LDIF line.
			str = valStr.replaceAll("\n", " ");
		} catch (Exception myException) {
		}

		charArr = str.toCharArray();

		int size = 76;

		// Example: firstline "cn: " and a 100-character value give len 73, so 73 characters go on
		// the first line and the remaining 27 on one continuation line that starts with a space.
		int len = (size + 1) - firstline.length();

		writer.print(firstline);
		if (charArr.length + firstline.length() <= size) {
			writer.write(charArr);
			writer.println();

			return true;
		}

		writer.write(charArr, 0, len);
		writer.println();

		for (int i = len; i < charArr.length; i += 76) {
			writer.print(" ");
			if (i + size > charArr.length) {
				writer.write(charArr, i, charArr.length - i);
			} else {
				writer.write(charArr, i, size);
			}
			writer.println();
		}

		return true;
	}

	private boolean isBinary(String name) {
		for (int i = 0; i < binaryAttrs.length; i++) {
			if (name.equals(binaryAttrs[i])) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Depth-first walk with SCOPE_ONE searches: each child is written and then its own children.
	 * Errors end that branch and are reported when the export finishes.
	 */
	private void getEntries(LDAPEntry entry, PrintWriter w) {
		LDAPEntry lEntry = null;
		LDAPSearchResults result = null;

		try {
		    // The search comes before the root is written, so if searching the root fails, the
		    // root itself is not written either.
		    result = ldapConnection.search(entry.getDN(),
					ldapConnection.SCOPE_ONE, "objectclass=*", null, false);
		    if (flag) {
					writeLDIF(w, entry.getDN(), entry.getAttributeSet());
					w.println();
					flag = false;
			}
		    while (result.hasMore()) {
				lEntry = result.next();
				writeLDIF(w, lEntry.getDN(), lEntry.getAttributeSet());
				w.println();
				// Recursion depth equals the depth of the tree below the root.
				getEntries(lEntry, w);
		    }

		}
		catch (LDAPException le) {
			exportError = le;
		} catch (Exception ex) {
			exportError = ex;
		}

	}

	// prints No. of records imported
	private void showStatus(LDAPEntry currentEntry) {

		// Null on a normal finish, because the last readMessage call returns null at end of file.
		if (currentEntry == null) {

			if (CreatedEntries == 0 && ModifiedEntries == 0) {
				JOptionPane.showMessageDialog(frame,
						"No entries modified or created", "LDAP Import",
						JOptionPane.INFORMATION_MESSAGE);
			}

			else if (CreatedEntries > 0 && ModifiedEntries > 0) {
				JOptionPane.showMessageDialog(frame, CreatedEntries
						+ " entry(s) created and " + ModifiedEntries
						+ " entry(s) modified.", "LDAP Import",
						JOptionPane.INFORMATION_MESSAGE);
			}

			else if (ModifiedEntries > 0) {
				JOptionPane.showMessageDialog(frame, "" + ModifiedEntries
						+ " entry(s) modified.", "LDAP Import",
						JOptionPane.INFORMATION_MESSAGE);
			}

			else if (CreatedEntries > 0) {
				JOptionPane.showMessageDialog(frame, "" + CreatedEntries
						+ " entry(s) created.", "LDAP Import",
						JOptionPane.INFORMATION_MESSAGE);
			}
		}

		else {

			// These checks are independent, so this branch can show several dialogs or none at
			// all.
			if (CreatedEntries > 0 && ModifiedEntries == 0)
				JOptionPane.showMessageDialog(frame, "" + CreatedEntries
						+ " entry(s) created.", "LDAP Import",
						JOptionPane.INFORMATION_MESSAGE);

			if (CreatedEntries == 0 && (modifyAll || ModifiedEntries > 0))
				JOptionPane.showMessageDialog(frame, "" + ModifiedEntries
						+ " entry(s) modified.", "LDAP Import",
						JOptionPane.INFORMATION_MESSAGE);

			// Compares the number of "No" answers with loop passes, and count includes the final
			// end-of-file pass.
			if (noModify == count && !modifyAll)
				JOptionPane.showMessageDialog(frame, "No entries modified",
						"LDAP Import", JOptionPane.INFORMATION_MESSAGE);

			if (ModifiedEntries != 0 && CreatedEntries != 0
					&& count == (ModifiedEntries + CreatedEntries))
				JOptionPane.showMessageDialog(frame, "" + CreatedEntries
						+ " entry(s) created and " + ModifiedEntries
						+ " entry(s) modified.", "LDAP Import",
						JOptionPane.INFORMATION_MESSAGE);
		}

	}
	
}
