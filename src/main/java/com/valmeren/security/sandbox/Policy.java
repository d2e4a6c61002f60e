/*
 * Loads securitypolicy.xml from the installation directory into a shared Document and keeps the
 * loaded root node in a static field, so each new Policy reloads the file and replaces the node
 * seen by every instance.
 */
package com.valmeren.security.sandbox;

import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.XMLException;

import java.io.File;

/**
 * Loads the security policy from the installation directory
 */
public class Policy {

	private static int policyNode = 0;

	private String filename = EIBProperties.getInstallDir() + File.separator
			+ "securitypolicy.xml";

	static Document document;

	static {
		document = new Document();
	}

	/**
	 * Constructor for the Policy object
	 */
	Policy() throws XMLException {
		policyNode = document.load(filename);
	}

	int getPolicyNode() {
		return getSucrityPolicy();
	}

	protected int getSucrityPolicy() {
		return policyNode;
	}

	int getPermissionNode(String type) {
		// The type picks the section under the security root; for example, grant finds the first
		// <security><grant> node.
		return Find.firstMatch(policyNode, "?<security><" + type + ">");
	}

}
