package com.valmeren.applicationconnector.xmlstore;

import com.valmeren.soap.BodyBlock;
import com.valmeren.util.alert.CordysAlert;
import com.valmeren.util.alert.IntegratorAlerts;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.io.IOException;

/**
 * This class represents the <code>GetXMLObject</code> web method of the XMLStore Web service.
 */
class GetXMLObject extends XMLStoreMethod {
	// The string containing the key from which the request is to serve.
	private String key = Node.getDataElement(requestImplementation, "key", null);
	/**
	 * In some cases the key entered can be different from returned key. This can happen when user has provided case-insensitive key on the files system.
	 */
	private String originalKey;

	static CordysLogger xmlstoreLogger = CordysLogger
			.getCordysLogger("Cordys.Integrator.ApplicationConnector.XMLStoreService");

	/**
	 * Creates an instance of the <code>GetXMLObject</code> using the given <code>Transaction</code>, request and
	 * response objects.
	 * 
	 * @param t
	 *            The <code>Transaction</code> that creates this method.
	 * @param request
	 *            The request <code>BodyBlock</code> of the web method.
	 * @param response
	 *            The response <code>BodyBlock</code> of the web method.
	 */
	GetXMLObject(Transaction t, BodyBlock request, BodyBlock response) {
		super(t, request, response);

		if (key != null) {
			// Replace each ":name" placeholder in the key with the data of the matching request parameter.
			int n = Node.getFirstChild(requestInterface);
			while (n > 0) {
				String name = Node.getLocalName(n);
				String data = Node.getData(n);
				int index = key.indexOf(":" + name);
				if (index >= 0) {
					// Only the first occurrence of ":name" is replaced. A parameter whose name is
					// a prefix of another, such as "a" and "ab", can match inside the longer
					// placeholder when it comes first among the children.
					key = key.substring(0, index) + data + key.substring(index + (":" + name).length());
				}
				// Every request parameter may carry a "version" attribute, and the last one that
				// has it wins, because each call passes the current value as the default.
				version = Node.getAttribute(n, "version", version);
				n = Node.getNextSibling(n);
			}
			// The level of the key may also be set on the key element of the request implementation.
			version = Node.getAttribute(Find.firstMatch(requestImplementation,"fChild<key>"), "version", version);
			// If value of version contains either consortium or workgroup then it means its a consortium transaction ...
			// Initializing necessary variables ...
			if (version != null && (version.equals("consortium") || version.equals("workgroup"))) {
				isConsortiaTransaction = true;
				buildRoots("key");
			}
		} else {
			key = Node.getDataElement(requestInterface, "key", "");
			// If value of version contains either consortium or workgroup then it means its a consortium transaction ...
			// Initializing necessary variables ...
			version = Node.getAttribute(Find.firstMatch(requestInterface, "fChild<key>"), "version");
			if (version != null && (version.equals("consortium") || version.equals("workgroup"))) {
				isConsortiaTransaction = true;
				buildRoots("key");
			}
		}
	}

	/**
	 * This method is responsible for executing operations of the prepare phase of the web methods. All conditions that can cause
	 * the fault in request should be evaluated and fault xml should be set in soap fault node in case of failure with fault details.
	 */
	boolean prepare() {
		if (isConsortiumTransactionFailed) {
			return false;
		}
		// The file objects for all the operation level specific directories.
		// The file on ISV level.
		File isv = null;
		// The file on organization level.
		File organization = null;
		// The file on user level.
		File user = null;
		// The file on workgroup level.
		File workGroup = null;
		// The file on consortium level.
		File consortium = null;
		// The target file depending on the level.
		File target = null;

		// If no key has been specified,
		if (key.length() == 0) {
			int fault = response.createSOAPFault("Client.MissingInformation", "No key specified");
			Node.getDocument(fault).createTextElement("errorcode", "WCP-5-0002", fault);
			Node.getDocument(fault).createTextElement("errordescription", "Incorrect request protocol", fault);
			return false;
		}
		// The key as the caller sent it is kept here because the key is normalised to forward
		// slashes with a leading "/" further down, while the response must echo the unchanged key.
		originalKey = key;
		try {
			String originalName = null;
			if (isLinux == true) {
				// On Linux the lookup goes through getActualName, which can return null when no
				// match exists. The level's file then stays null rather than pointing at a missing
				// path.
				originalName = this.getActualName(isvRoot, key);
			} else {
				originalName = isvRoot + key;
			}

			if (xmlstoreLogger.isDebugEnabled()) {
				xmlstoreLogger.debug("Isv Root is: " + isvRoot + "Actual File Name: " + originalName);
			}
			if (originalName != null) {
				isv = withinRoot(isvRoot, originalName);
			}
			originalName = null;
			if (isLinux == true) {
				originalName = this.getActualName(organizationalRoot, key);
			} else {
				originalName = organizationalRoot + key;
			}

			if (xmlstoreLogger.isDebugEnabled()) {
				xmlstoreLogger.debug("Organizatinal Root is: " + organizationalRoot
						+ " Actual File Name is: " + originalName);
			}
			if (originalName != null) {
				organization = withinRoot(organizationalRoot, originalName);
			}

			originalName = null;
			if (isLinux == true) {
				originalName = this.getActualName(userRoot, key);

			} else {
				originalName = userRoot + key;
			}
			if (xmlstoreLogger.isDebugEnabled()) {
				xmlstoreLogger.debug("User Root is: " + userRoot + " Actual File Name is " + originalName);

			}
			if (originalName != null) {
				user = withinRoot(userRoot, originalName);
			}
			if (isConsortiaTransaction == true) {
				originalName = null;
				if (isLinux == true) {
					originalName = this.getActualName(consortiumRoot, key);
				} else {
					originalName = consortiumRoot + key;
				}
				if (originalName != null) {
					consortium = withinRoot(consortiumRoot, originalName);
				}
				originalName = null;
				if (isLinux == true) {
					originalName = this.getActualName(workGroupRoot, key);
				} else {
					originalName = workGroupRoot + key;
				}
				if (originalName != null) {
					workGroup = withinRoot(workGroupRoot, originalName);
				}

				if (xmlstoreLogger.isDebugEnabled()) {
					xmlstoreLogger.debug("Work Group Root is: " + workGroupRoot + "Actual File Name is: "
							+ originalName);
				}
			}
		} catch (SecurityException e) {
			if (xmlstoreLogger.isErrorEnabled()) {
				xmlstoreLogger.error("Secutiy exception", e);
			}
		} catch (IOException ioe) {
			if (xmlstoreLogger.isErrorEnabled()) {
                xmlstoreLogger.error("Unable to get the canonical path for the key :"+key);
			}
			return false;
		} catch (Exception e) {
			if (xmlstoreLogger.isErrorEnabled()) {
				xmlstoreLogger.error("Exception", e);
			}
		}

		// Replace platform separators by forward slashes.
		key = key.replace(File.separatorChar, '/');
		if (!key.startsWith("/")) {
			key = "/" + key;
		}
		target = null;
		// Compute the actual target.
		if (isConsortiaTransaction == true) {

			if ("consortium".equals(version)) {
				target = consortium;
				version = "consortium";
			} else {

				target = workGroup;
				version = "workgroup";
			}

		} else {
			// When all three levels are enabled, the most specific existing file wins, in the
			// order user, organization, isv. If none exists, target stays null and the call
			// succeeds with no tuple.
			if ((useUserVersion() == true) && (useOrganizationalVersion() == true) && (useISVVersion() == true)) {
				// If the user version exists.
				if (isExist(user)) {
					target = user;
					version = "user";
				} else if (isExist(organization)) { // If the organization version exists.
					target = organization;
					version = "organization";
				} else if (isExist(isv)) { // If the isv version exists.
					target = isv;
					version = "isv";
				}
			} else if (useUserVersion() == true) {
				target = user;
				version = "user";
			} else if (useOrganizationalVersion() == true) {
				target = organization;
				version = "organization";
			} else if (useISVVersion() == true) {
				target = isv;
				version = "isv";
			}
		}
		// Create the logical request object.
		this.createRequest(key.toLowerCase(), version);
		// Check if we have the read access for the current operation.
		if (!checkAccess("read")) {
			if (xmlstoreLogger.isWarningEnabled()) {
				xmlstoreLogger.warn("Access denied on key " + key);
			}
			return false;
		}

		// If there is no file to return, succeed without a tuple.
		if (target == null) {
			return true;
		} else {
			// A missing file or a directory counts as "no object" rather than a fault, and commit
			// then appends a zero tuple.
			if (!target.exists()) {
				return true;
			}
			if (isExist(target) && (target.isDirectory())) {
				return true;
			}
			try {
				// Try to parse the file.
				int xmlObject = document.load(target.getAbsolutePath());
				tuple = document.createElement("tuple");
				int old = document.createElement("old", tuple);
				// The loaded document root becomes the only child of "old" inside the tuple, which
				// is the shape returned to the caller.
				Node.appendToChildren(xmlObject, xmlObject, old);

				// Add the time of last modification of the file to the response.
				Node.setAttribute(tuple, "lastModified", "" + target.lastModified());
				Node.setAttribute(tuple, "key", originalKey);
				Node.setAttribute(tuple, "level", version);
				Node.setAttribute(tuple, "name", target.getName());
				String tempKey = target.getCanonicalPath();
				tempKey = tempKey.replace('\\', '/');
				// The path after the first "collection" segment is reported. For example,
				// "/x/collection/a/b.xml" gives "/a/b.xml". If the path has no such segment,
				// indexOf returns -1 and the substring starts at offset 9.
				Node.setAttribute(tuple, "original",
						tempKey.substring(tempKey.indexOf("collection") + "collection".length()));
				if (isConsortiaTransaction) {
					if ("workgroup".equals(version)) {
						Node.setAttribute(tuple, "workgroupName", workGroupName);
					}
					Node.setAttribute(tuple, "consortiumName", consName);
				}
				// The readOnly flag is set only for an organization-level file that cannot be
				// written. Unwritable files at other levels are not flagged.
				if (!target.canWrite() && (target == organization)) {
					Node.setAttribute(tuple, "readOnly", "true");
				}
				return true;
			} catch (java.io.IOException ioException) {
				if (xmlstoreLogger.isErrorEnabled()) {
					xmlstoreLogger.error("IO Exception", ioException);
				}
				return false;
			} catch (Exception xe) {
				CordysAlert alert = new CordysAlert(IntegratorAlerts.XMLSTORE_OBJ_CORRUPT, new String[] { key }, xe);
				alert.publish();
				if (xmlstoreLogger.isErrorEnabled()) {
					xmlstoreLogger.error("Failed to find object for key " + key, xe);
				}
				int resp = response.createSOAPFault("Client.InvalidInformation", "Failed to find object for key " + key);
				document.createTextElement("parse-error", "" + xe, resp);
				document.createTextElement("errorcode", "WCP-5-0004", resp);
				document.createTextElement("errordescription", "Content of specified key is not a valid XML", resp);
				return false;
			}
		}
	}

	/**
	 * This method is responsible for executing operations of the commit phase of the web methods.
	 */
	void commit() {
		if (xmlstoreLogger.isDebugEnabled()) {
			xmlstoreLogger.debug("commit from GetXMLObject");
		}
		Node.appendToChildren(tuple, response.getXMLNode());
		// The tuple is cleared after being attached to the response, so finalize does not delete a
		// node the response now owns.
		tuple = 0;
		if (xmlstoreLogger.isInfoEnabled()) {
			xmlstoreLogger.info("Response from XMLStore Service is ..." + "\n"
					+ Node.writeToString(response.getXMLNode(), true));
		}
	}

	/**
	 * Returns the file for the given path if it lies inside the given root directory, otherwise <code>null</code>.
	 */
	private static File withinRoot(Object root, String path) throws IOException {
		File file = new File(path);
		// Both paths are compared in canonical form, so "..", "." and symbolic links are resolved
		// before the prefix test, and a key that climbs out of the root yields null instead of a
		// file.
		String base = new File(String.valueOf(root)).getCanonicalPath();
		String canonical = file.getCanonicalPath();
		// The separator is appended so that a sibling directory whose name merely starts with the
		// root's name, such as "rootX" beside "root", does not pass the startsWith test.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (canonical.equals(base) || canonical.startsWith(prefix)) {
			return file;
		}
		return null;
	}

	/**
	 * The finalize method of this class, which deletes the <code>tuple</code> node.
	 */
	protected void finalize() {
		Node.delete(tuple);
	}

	/**
	 * The <code>tuple</code> node where the response is created.
	 */
	private int tuple;

}
