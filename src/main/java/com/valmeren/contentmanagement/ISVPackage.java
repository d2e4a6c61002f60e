/*
 * Holds three values for a package being processed: its zip file, the int handle of its XML node,
 * and its DN. The constructor sets them and plain setters can replace them.
 */
package com.valmeren.contentmanagement;

import java.io.File;

public class ISVPackage {

	private File isvpZipFile = null;
	private int isvpXML = 0;
	private String isvpDN = "";

	public ISVPackage(File zipFile, int xml, String dn) {
		isvpZipFile = zipFile;
		isvpXML = xml;
		isvpDN = dn;
	}

	public void setisvpZipFile(File zipFile) {
		isvpZipFile = zipFile;
	}

	public File getisvpZipFile() {
		return isvpZipFile;
	}

	public void setisvpXML(int xml) {
		isvpXML = xml;
	}

	public int getisvpXML() {
		return isvpXML;
	}

	public void setisvpDN(String dn) {
		isvpDN = dn;
	}

	public String getisvpDN() {
		return isvpDN;
	}
}
