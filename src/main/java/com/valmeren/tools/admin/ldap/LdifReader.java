package com.valmeren.tools.admin.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPLocalException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;


/**
 * Reads LDIF one record at a time. Each record's folded lines are collected into rFields, and the
 * record is then turned into an LDAPEntry.
 */
public class LdifReader {

	private int lNumber = 0;

	private int lNumber_copy = 0;
	
	private int dnlNumber = 0;

	private int fNumber = 0;

	private byte[] bytes = new byte[0];

	private boolean control = false;

	private boolean isBoolean = false;
	
	private String entryDN;

	private ArrayList rFields = new ArrayList();

	private BufferedReader bufReader;

	private LDAPEntry currentEntry = null;

	private LDIFParser ldifparser = null;

	private LDAPConnection ldapconnection;

	public boolean endOfFile = false;

	private boolean noRecord;

	ArrayList LDIFErrorList = new ArrayList();

	public LdifReader() {

	}

	

	public LdifReader(InputStream in, LDAPConnection ldapconnection)
			throws IOException, LDAPLocalException {
		// The 8 KB buffer is also the mark limit, so the pre-scan must not read beyond it or
		// reset() fails.
		this(in, 8 * 1024);
		this.ldapconnection = ldapconnection;
	}

	/**
	 * @param bufSize
	 *            The buffer size to use when reading LDIF data.
	 * @throws LDAPLocalException
	 *             if the end of file is reached before any LDIF data is read.
	 */
	public LdifReader(InputStream in, int bufSize) throws IOException,
			LDAPLocalException {
		String line = null;

		InputStreamReader isr = new InputStreamReader(in, "UTF-8"); //$NON-NLS-1$
		bufReader = new BufferedReader(isr);

		// searching for the first line of the record considering empty
		// lines and comment lines

		do {

			// Marking before each line lets reset() go back to the first record after the checks
			// below.
			bufReader.mark(bufSize);

			line = bufReader.readLine();

			if (line == null) {
				throw new LDAPLocalException("The LDIF file is blank.",
						LDAPException.LOCAL_ERROR);
			}
			lNumber++;
		} while (line.length() == 0 || line.startsWith("#"));

		// For checking if the first record has a dnfield.
		while ((line = bufReader.readLine()) != null) {
			// Continuation lines belong to the line before them, so they are skipped here.
			if (line.startsWith(" ")) {
				continue;
			}
			if (!(line.startsWith("#"))) {
				// A blank line right after the first record line means that record has nothing but
				// a dn.
				if (line.length() == 0) {
					throw new LDAPLocalException(
							"Invalid LDIF file."
									+ "The first record  has a dn field only on line "
									+ (lNumber + 2) + " of the file.",
							LDAPException.LOCAL_ERROR);
				} else
					break;
			}

		}
		// Goes back to the first non-comment line, so readRecordFields reads it again as the start
		// of a record.
		bufReader.reset();
		lNumber--;
	}

	public ArrayList getArraylist() {

		return rFields;
	}

	/**
	 * Returns null for a malformed record (its error goes to LDIFErrorList) and at end of file;
	 * endOfFile tells the two apart.
	 */
	public LDAPEntry readMessage() throws IOException, LDAPException {

		noRecord = false;
		try {

			readRecordFields();

		} catch (LDAPLocalException ex) {

			LDIFErrorList.add(ex.toString());

		}

		// A malformed record gives null but does not end the import, and the caller moves on to
		// the next record.
		if (noRecord || endOfFile) {
			return null;
		}

		toRecordProperties();

		return currentEntry;
	}

	private void readRecordFields() throws IOException, LDAPException {

		boolean firstline = true;

		String str = null;

		StringBuffer bLine = new StringBuffer(80);

		int indexOfColon = 0;
		
		String dn_line = new String();
		
		String line_copy = new String();
		// clear list....
		if (rFields != null) {
			rFields.clear();
		}

		// loop over blank lines
		if (lNumber_copy != 0) {
			lNumber_copy = lNumber;
		}

		String line;
		while ((line = bufReader.readLine()) != null) {
			if (!(line.length() == 0 || line.startsWith("#") || line.startsWith("version:"))) {
				break;
			}
			lNumber++;
			lNumber_copy++;
		}

		if (lNumber_copy == 0) {
			lNumber_copy++;
		}
		dnlNumber = lNumber_copy;
		if (line == null) {
			endOfFile = true;
			return;
		}

		while (true) {

			if (firstline) {
				
				dn_line = line;
				
				// Read-ahead collects the folded dn only for error messages; reset() leaves the
				// stream where it was.
				bufReader.mark(8 * 1024);
				
				while((line_copy = bufReader.readLine()) != null ){
					if(line_copy.length() == 0 || !(line_copy.startsWith(" "))){
						break;
					}
					dn_line = dn_line.concat(" " + line_copy);
				}
				bufReader.reset();
				
				if (!line.startsWith("dn")) {
					firstline = false;
					noRecord = true;
					// The rest of the bad record is skipped so the next call starts at a record
					// boundary.
					gotoNextRecord();

					throw new LDAPLocalException(
							"LDIF file error.\nEntry at line " + dnlNumber
									+ " has no dn",
							LDAPException.LOCAL_ERROR);

				}
				bLine.append(line);

			}

			while ((line = bufReader.readLine()) != null) {
				if (line.length() == 0) {
					break;
					
				}

				indexOfColon = line.indexOf(':');

				// A comment line inside the record needs no colon or value; it is skipped below.
				if (indexOfColon == -1 && !(line.startsWith(" ")) && !(line.startsWith("#"))) {
					noRecord = true;
					gotoNextRecord();
					throw new LDAPLocalException(
							"LDIF file error.\n No :(colon) after attribute name for entry " + dn_line,
							LDAPException.LOCAL_ERROR);
				}

				str = line.substring(indexOfColon + 1, line.length());
				// A line that has a colon but nothing after it makes the record invalid, unless it
				// is a continuation or a comment.
				if (str.trim().length() <= 0 && !(line.startsWith(" ")) && !(line.startsWith("#"))) {
					noRecord = true;
					gotoNextRecord();
					throw new LDAPLocalException(
							"LDIF file error.\n No value for some attribute/attributes for entry " + dn_line,
							LDAPException.LOCAL_ERROR);
				}

				if (!line.startsWith("#")) {
					// Continuation lines are joined after dropping their single leading space, as
					// LDIF folding requires.
					if (line.startsWith(" ")) {
						bLine.append(line.substring(1, line.length()));
					} else {
						bLine = trimField(bLine);
						rFields.add(bLine);
						bLine = new StringBuffer(80);

						bLine.append(line);
					}
				}

				lNumber++;

			}

			bLine = trimField(bLine);
			rFields.add(bLine);
			lNumber++;
			fNumber = rFields.size();

			break;
		}

	}



	private void toRecordProperties() {

		StringBuffer dnField = (StringBuffer) rFields.get(0);

		// "dn: x" is sliced from index 3; a base64 dn ("dn::") is decoded from index 4.
		if (!(dnField.charAt(3) == ':')) {

			entryDN = dnField.substring(3, dnField.length());
		} else {
			entryDN = new String(java.util.Base64.getMimeDecoder().decode(
					dnField.substring(4, dnField.length())),
					java.nio.charset.StandardCharsets.UTF_8);
		}

		toLDAPEntry();

	}

	private void toLDAPEntry() {

		String attrName = null;

		LDAPAttributeSet attrSet = new LDAPAttributeSet();

		int fieldIndex = 1;

		for (int i = fieldIndex; i < fNumber; i++) {

			StringBuffer currentField = (StringBuffer) rFields.get(i);

			// A control line trims to null and adds nothing to the entry.
			if (currentField == null) {
				continue;
			}

			isBoolean = false;

			// this will give the index of ':' in the field
			
			int index = IndexOf(currentField, ':');
			
				
			attrName = currentField.substring(0, index);

			if (attrSet.getAttribute(attrName) == null) {

				attrSet.add(new LDAPAttribute(attrName));
			}

			// A "name::" field holds base64; the decoded bytes are added as they are.
			if (isBoolean) {
				try {
					java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();
					byte[] bytes = decoder.decode(new String(
							currentField.substring(index + 2)));
					attrSet.getAttribute(attrName).addValue(bytes);
				} catch (Exception e) {
					continue;
				}

			}

			else {

				attrSet.getAttribute(attrName).addValue(
						currentField.substring(index + 1));

			}

		}

		currentEntry = new LDAPEntry(entryDN, attrSet);

	}

	/**
	 * Returns the index of the first ch. It also sets isBoolean when the next character is ch as
	 * well, which marks a "::" field.
	 */
	private int IndexOf(StringBuffer bl, int ch) {
		if (bl != null) {
			for (int i = 0; i < bl.length(); i++) {
				if (bl.charAt(i) == ch) {
					if (bl.charAt(i + 1) == ch) {
						isBoolean = true;
					}
					return i;
				}
			}
		} else {
			return -1;
		}
		return -1;
	}

	/**
	 * Strips whitespace around the separator: "cn:  x " becomes "cn:x" and "cn:: QQ==" becomes
	 * "cn::QQ==". This is why toLDAPEntry slices at index+1 or index+2 with no space.
	 */
	private StringBuffer trimField(StringBuffer line) {

		char[] newChars;

		int lastChar = 0;

		int charIndex = 0;

		int c;

		boolean isEncoded = false;

		boolean isURL = false;

		boolean criticality = false;

		String oid = null;

		if (line == null) {
			return line;
		}

		if ((c = IndexOf(line, ':')) == -1) {
			return line;
		}

		// find last character that isn't a space.
		lastChar = line.length() - 1;
		while (line.charAt(lastChar) == ' ') {
			lastChar--;
		}

		newChars = new char[lastChar + 1];

		// If this is a control tag then just the OID needs to be trimmed.
		if (c > 6 && line.substring(0, c).equals("control")) { //$NON-NLS-1$
			control = true;
			c++;
			// find first non-space char after control tag
			while (c <= lastChar && line.charAt(c) == ' ') {
				c++;
			}
		} else {
			control = false;
			line.getChars(0, c + 1, newChars, 0);
			charIndex += c + 1;
			// Move c past the colon
			c++;
		}
		if (!control) {
			// If there is a < char or a : char it denotes a uri field or a
			// base64
			// encoded field.
			if (c <= lastChar) {
				char t = line.charAt(c);
				if (t == ':') {
					// base 64 encoded
					newChars[charIndex++] = ':';
					c++;
				} else if (t == '<') {
					// uri
					newChars[charIndex++] = '<';
					c++;
				}
			}
			// find first non-space char
			while (c <= lastChar && line.charAt(c) == ' ') {
				c++;
			}
			// A value made only of spaces gives null.
			if (c > lastChar) {
				return null;
			} else {
				line.getChars(c, lastChar + 1, newChars, charIndex);
			}
			charIndex += lastChar - c + 1;
			StringBuffer newBuf = new StringBuffer(lastChar);
			newBuf.append(newChars, 0, charIndex);
			return newBuf;
		}
		return null;
	}

	/**
	 * Reads up to and including the next blank line or end of file, which drops the rest of the
	 * current record.
	 */
	private void gotoNextRecord() {

		String copyline = null;

		do {
			try {
				copyline = bufReader.readLine();
			} catch (IOException ioe) {

			}

			lNumber++;

		} while (copyline != null && copyline.length() > 0);
	}

}
