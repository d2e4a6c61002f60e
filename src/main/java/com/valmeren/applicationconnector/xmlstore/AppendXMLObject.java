/*
 * Appends an XML fragment from a SOAP tuple request to an XML file in a store tree, choosing one
 * file among ISV, organization, user, workgroup and consortium roots. The constructor reads the
 * tuple, its key and version attributes and the new object from the request. prepare validates
 * these, resolves one candidate file per root, checks that each lies inside its root, picks a
 * level and writes the file at once. commit then stamps the tuple with file metadata and appends
 * it to the response, relying on file, version and originalKey set by a successful prepare.
 */
package com.valmeren.applicationconnector.xmlstore;

import com.valmeren.soap.BodyBlock;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.File;
import java.io.IOException;

/**
 * Class that implements the functionality of AppendXMLObject method
 */
class AppendXMLObject extends XMLStoreMethod {

	/**
	 * tuple node in soap message
	 */
	private int tuple;

	/**
	 * object to be appended
	 */
	private int object;

	/**
	 * resultant object after appending
	 */
	private int finalObject;

	/**
	 * key specified in the request
	 */
	private String key;

	/**
	 * key specified i the soap request
	 */
	private String originalKey;

	/**
	 * version specified in the request
	 */
	private String version;

	/**
	 * file which will be affected by this method
	 */
	private File file = null;

	/**
	 * a flag used to indicate if a new xml file is created
	 */
	private boolean createNew;

	/**
	 * logger
	 */
	static CordysLogger xmlstoreLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.XMLStoreService");

	/**
	 * @param transaction
	 * @param request
	 * @param response
	 */
	AppendXMLObject(Transaction transaction, BodyBlock request, BodyBlock response) {
		super(transaction, request, response);
		tuple = Find.firstMatch(requestInterface, "fChild<tuple>");
		key = Node.getAttribute(tuple, "key");
		version = Node.getAttribute(tuple, "version");
		object = Find.firstElement(tuple, "<tuple><new>");
		// Only the versions "consortium" and "workgroup" switch on consortia mode and build the
		// extra roots; any other version leaves the flag false, and the level is then chosen by
		// the use*Version checks in prepare.
		if (version != null) {
			if (version.equals("consortium") || version.equals("workgroup")) {
				isConsortiaTransaction = true;
				buildRoots("tuple");
			}
			if (xmlstoreLogger.isDebugEnabled()) {
				xmlstoreLogger.debug("key is: " + key + " version is: " + version);
			}
		}
	}

	/**
	 * prepare funtion for append
	 *
	 * @return true if prepare function was successful
	 */
	boolean prepare() {
		// A consortia setup failure makes prepare fail at once, without adding a fault here.
		if (isConsortiumTransactionFailed) return false;

		if (key.length() == 0) {
			if (xmlstoreLogger.isWarningEnabled()) {
				xmlstoreLogger.warn("Request format is incorrect .Keys are not specified");
			}
			int detail = response.createSOAPFault("Client.MissingInformation", "No key specified");
			Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0002", detail);
			Node.getDocument(detail).createTextElement("errordescription", "Incorrect request protocol",
					detail);
			return false;
		} else if (object == 0) {
			if (xmlstoreLogger.isWarningEnabled()) {
				xmlstoreLogger.warn("Request format is incorrect .No Object specified");
			}
			int detail = response.createSOAPFault("Client.MissingInformation", "No Object specified");
			Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0002", detail);
			Node.getDocument(detail).createTextElement("errordescription", "Incorrect request protocol",
					detail);
			return false;
		} else if ("".equals(key) || "/".equals(key) || "\\".equals(key)) {
			if (xmlstoreLogger.isWarningEnabled()) {
				xmlstoreLogger.warn("Request format is incorrect . Improper Key Attribute");
			}
			int detail = response.createSOAPFault("Client.MissingInformation",
					"Improper Key Attribute");
			document.createTextElement("errorcode", "WCP-5-0002", detail);
			document.createTextElement("errordescription", "Incorrect request protocol", detail);
			return false;
		}

		// The key is kept as sent, before the leading slash is added below, so commit reports the
		// client's own key.
		originalKey = key;

		/**
		 * File Objects to point to respective locations
		 */
		File isvFile = null;
		File organizationalFile = null;
		File userFile = null;
		File workGroupFile = null;
		File consortiumFile = null;

		try {
			// On Linux the paths come from getActualFile; elsewhere they are plain concatenation,
			// so root "/store/isv" and key "/a.xml" give "/store/isv/a.xml".
			if (isLinux) {
				isvFile = getActualFile(isvRoot, key);
			} else {
				isvFile = new File(isvRoot + key);
			}
			if (isLinux) {
				organizationalFile = getActualFile(organizationalRoot, key);
			} else {
				organizationalFile = new File(organizationalRoot + key);
			}
			if (isLinux) {
				userFile = getActualFile(userRoot, key);
			} else {
				userFile = new File(userRoot + key);
			}
			// Outside consortia mode these two files stay null, and the short-circuit && below
			// skips their isWithin checks.
			if (isConsortiaTransaction) {
				if (isLinux) {
					workGroupFile = getActualFile(workGroupRoot, key);
				} else {
					workGroupFile = new File(workGroupRoot + key);
				}
				if (isLinux) {
					consortiumFile = getActualFile(consortiumRoot, key);
				} else {
					consortiumFile = new File(consortiumRoot + key);
				}
			}
			// Each candidate must resolve canonically inside its own root, so a key like
			// "../../x.xml" that climbs out of a root is refused.
			if (!isWithin(isvRoot, isvFile) || !isWithin(organizationalRoot, organizationalFile)
					|| !isWithin(userRoot, userFile)
					|| (isConsortiaTransaction && (!isWithin(workGroupRoot, workGroupFile)
							|| !isWithin(consortiumRoot, consortiumFile)))) {
				if (xmlstoreLogger.isWarningEnabled()) {
					xmlstoreLogger.warn("Request format is incorrect . Improper Key Attribute");
				}
				int detail = response.createSOAPFault("Client.MissingInformation",
						"Improper Key Attribute");
				document.createTextElement("errorcode", "WCP-5-0002", detail);
				document.createTextElement("errordescription", "Incorrect request protocol", detail);
				return false;
			}
		} catch (IOException ioe) {
			if (xmlstoreLogger.isErrorEnabled()) {
				xmlstoreLogger.error("UpdateXMLObject: Unable to get the canonical path for the key:" +
						key, ioe);
			}

			return false;
		} catch (Exception exception) {
			if (xmlstoreLogger.isErrorEnabled()) {
				xmlstoreLogger.error("Exception occured", exception);
			}
			return false;
		}
		// The slash is added only after the files were resolved, so resolution used the key as
		// sent.
		if (!key.startsWith("/")) {
			key = "/" + key;
		}

		if (isConsortiaTransaction) { // check consortiaLevel
			if ("consortium".equals(version)) { // consortium
				file = consortiumFile;
				version = "consortium";
			} else { // workgroup
				file = workGroupFile;
				version = "workgroup";
			}
		} else {
			// When user, organization and ISV versions all apply, organization wins; otherwise the
			// first of user, organization, ISV that applies is used.
			if (useUserVersion() && useOrganizationalVersion() && useISVVersion())
			{
				version = "organization";
				file = organizationalFile;
			} else if (useUserVersion()) {
				version = "user";
				file = userFile;
			} else if (useOrganizationalVersion()) {
				version = "organization";
				file = organizationalFile;
			} else if (useISVVersion()) {
				version = "isv";
				file = isvFile;
			}
		}

		// A missing file takes the object as its whole content; an existing file gets the object
		// merged in by readAndWriteObject.
		if (!file.exists()) {
			createNew = true;
		}

		if (!createNew) {
			try {
				finalObject = readAndWriteObject();
				Node.writeToFile(finalObject, finalObject, file.getAbsolutePath(),
						1);

			} catch (XMLException xmlException) {
				if (xmlstoreLogger.isErrorEnabled()) {
					xmlstoreLogger.error("XMLException occured", xmlException);
				}
				return false;
			} finally {
				// The loaded document is deleted even when writing fails, and the field is reset
				// to 0 so a later pass does not delete it again.
				if (finalObject != 0) {
					Node.delete(finalObject, 0);
					finalObject = 0;
				}
			}
		} else {
			try {
				// Missing parent folders are created first so the new file can be written.
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				Node.writeToFile(object, object, file.getAbsolutePath(), 0);
			} catch (XMLException xmlException) {
				if (xmlstoreLogger.isErrorEnabled()) {
					xmlstoreLogger.error("XMLException occured", xmlException);
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks whether the given file lies within the given root folder.
	 *
	 * @param root the root folder
	 * @param target the file to check
	 * @return true if the file is located below the root folder
	 * @throws IOException
	 */
	private static boolean isWithin(Object root, File target) throws IOException {
		// Both paths are canonical, so "." and ".." parts are resolved; the prefix ends with a
		// separator so that a sibling such as "/store/isv2" does not match root "/store/isv".
		String base = new File(String.valueOf(root)).getCanonicalPath();
		String path = target.getCanonicalPath();
		if (path.equals(base)) {
			return true;
		}
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	/**
	 * reads the object and appends it
	 *
	 * @throws XMLException
	 * @return final XML object after apppending
	 */
	private int readAndWriteObject() throws XMLException {
		int xml = document.load(file.getAbsolutePath());
		String rootName = Node.getLocalName(Node.getRoot(xml));
		String objectsRoot = Node.getLocalName(object);
		// When the new element has the same name as the file's root, only its first child is
		// appended, so file <menu> plus object <menu><item/></menu> gains <item/> rather than a
		// nested <menu>.
		if (rootName.equals(objectsRoot)) {
			Node.duplicateAndAppendToChildren(Node.getFirstChild(object), 0, xml);
		} else {
			Node.duplicateAndAppendToChildren(object, 0, xml);
		}
		return xml;
	}

	/**
	 * method that does the final modification to the file specified in the request
	 */
	void commit() {
		try {
			Node.setAttribute(tuple, "key", originalKey);
			Node.setAttribute(tuple, "lastModified", "" + file.lastModified());
			Node.setAttribute(tuple, "level", version);
			Node.setAttribute(tuple, "name", file.getName());
			// Backslashes become slashes and the path is cut after the first "collection", so
			// "C:\\data\\collection\\a\\b.xml" gives "/a/b.xml"; with no "collection", indexOf
			// gives -1 and the value starts at index 9.
			String filePath = file.getCanonicalPath().replace('\\', '/');
			Node.setAttribute(tuple, "original",
					filePath.substring(filePath.indexOf("collection") + "collection".length()));
			if (isConsortiaTransaction) {
				if ("workgroup".equals(version)) {
					Node.setAttribute(tuple, "workgroupName", workGroupName);
				}
				Node.setAttribute(tuple, "consortiumName", consName);
			}
			// The tuple's first child is removed before the tuple itself is appended to the
			// response body.
			Node.delete(Node.getFirstChild(tuple), 0);
			Node.appendToChildren(tuple, tuple, response.getXMLNode());

			if (xmlstoreLogger.isInfoEnabled()) {
				xmlstoreLogger.info("Response from XMLStore Service is ...\n" +
						Node.writeToString(response.getXMLNode(), true));
			}
		} catch (IOException ioException) {
			if (xmlstoreLogger.isErrorEnabled()) {
				xmlstoreLogger.error("Exception while commiting the object", ioException);
			}
		}
	}
}
