package com.valmeren.tools.admin.ldap;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Lets the file chooser show folders and LDIF files only.
 */
public class LDIFFilter extends FileFilter {

	public boolean accept(File f) {
		// Folders stay visible for navigation, and the extension is matched case-insensitively, so
		// ".LDIF" is accepted.
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".ldif");
	}

	public String getDescription() {
		return "LDIF files (*.ldif)";
	}
}
