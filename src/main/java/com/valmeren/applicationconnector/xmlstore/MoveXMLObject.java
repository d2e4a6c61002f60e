/*
 * Carries out XMLStore move and copy requests, writing a SOAP fault into the response and
 * returning false whenever a step fails. prepare reads the source and destination keys and
 * options, chooses which level's copy of the source to use, and checks delete access on the source
 * and insert access on the destination. It then checks the lastModified stamp and confines both
 * paths to the "collection" folder before renaming the entry, or copying it for CopyXMLObject. A
 * single file is copied by parsing it as XML and writing it out again; a folder is copied through
 * a temporary zip, and empty folders are recreated directory by directory. commit reads destFile
 * and the new* fields set during a successful prepare, so it needs that call to have succeeded
 * first.
 */
package com.valmeren.applicationconnector.xmlstore;

import com.valmeren.soap.BodyBlock;
import com.valmeren.util.ZipUtil;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * 	
 *         This class performs moving (or copying) of an entry in the XMLStore Service
 * 
 */

public class MoveXMLObject extends XMLStoreMethod {

	/**
	 * Key of the entry to move or copy; prepare later replaces it with the path below the
	 * collection folder, ending in a separator.
	 */
	private String sourceKey;

	/**
	 * Target key, resolved against the collection folder; moveFolder strips its leading separator.
	 */
	private String destinationKey;

	/**
	 * Timestamp string sent by the client and compared with the source file's lastModified for
	 * optimistic locking.
	 */
	private String lastModified;

	/**
	 * Set by whichever branch carries out the operation and read by commit for the response tuple.
	 */
	private String newLastModified;

	/**
	 * Destination key reported when the canonical destination path cannot be worked out.
	 */
	private String newKey;

	/**
	 * File name of the created entry, reported as the tuple's name attribute.
	 */
	private String newName;

	/**
	 * Copied from destinationKey only in prepare's request-interface branch and returned as the
	 * tuple's key attribute.
	 */
	private String originalKey;

	private boolean unconditional; // Flag to indicate whether the check on
									// lastModified is to performed or not.

	private boolean isFolder;

	/**
	 * True when the request element's local name is CopyXMLObject; otherwise the entry is renamed.
	 */
	private boolean isCopy;

	/**
	 * Candidate source files, one per storage level, built by checkFileVersion; they stay null
	 * when no path is resolved.
	 */
	private File isvFile = null;

	private File organizationalFile = null;

	private File userFile = null;

	/**
	 * Source entry chosen by checkFileVersion; every check in prepare and every helper works on
	 * it.
	 */
	private File file = null;

	/**
	 * Cursor that getFile moves down one directory level when it finds a child whose name matches.
	 */
	private File originalFile = null;

	/**
	 * Resolved destination below the collection folder; commit derives the response's original
	 * attribute from it.
	 */
	private File destFile = null;

	private File workGroupFile = null;

	private File consortiumFile = null;

	/**
	 * Shared by all instances; each log call is wrapped in a level check so the message is only
	 * built when that level is on.
	 */
	static CordysLogger xmlstoreLogger = CordysLogger
			.getCordysLogger("Cordys.Integrator.ApplicationConnector.XMLStoreService");

	/**
	 * Initializes the class
	 * 
	 * @param trans
	 *            Transaction by which the incoming request is sent.
	 * @param request
	 *            BodyBlock containing the incoming request
	 * @param response
	 *            BodyBlock representing the outgoing response.
	 */
	public MoveXMLObject(Transaction trans, BodyBlock request,
			BodyBlock response) {
		super(trans, request, response);
	}

	/**
	 * Builds the response message for the moved entry.
	 * 
	 */

	void commit() {
		// A single tuple element is appended under the response node to describe the moved or
		// copied entry.
		int tuple = document.createElement("tuple", response.getXMLNode());

		// The isFolder attribute is written only when it is true; for plain entries it is left
		// out.
		if (isFolder) {
			Node.setAttribute(tuple, "isFolder", String.valueOf(isFolder));
		}

		Node.setAttribute(tuple, "lastModified", newLastModified);
		// version holds the level that checkFileVersion settled on, such as "user", rather than
		// the raw request value.
		Node.setAttribute(tuple, "level", version);
		Node.setAttribute(tuple, "name", newName);
		Node.setAttribute(tuple, "key", originalKey);

		if (isConsortiaTransaction) {
			if ("workgroup".equals(version)) {
				Node.setAttribute(tuple, "workgroupName", workGroupName);
			}
			Node.setAttribute(tuple, "consortiumName", consName);
		}
		try {
			// Example: a canonical path of /opt/x/collection/a/b.xml yields "/a/b.xml", the part
			// after "collection".
			String path = destFile.getCanonicalPath().replace('\\', '/');
			Node.setAttribute(tuple, "original", path.substring(path
					.indexOf("collection")
					+ "collection".length()));
		} catch (IOException e) {
			if (xmlstoreLogger.isErrorEnabled()) {
				xmlstoreLogger.error("Unable to set Canonical Path", e);
			}
			// If the canonical path cannot be resolved, the destination key recorded in newKey is
			// returned instead.
			Node.setAttribute(tuple, "original", newKey);
		}
		if (xmlstoreLogger.isInfoEnabled()) {
			xmlstoreLogger.info(new StringBuffer().append(
					"Response from XMLStore Service is ...\n").append(
					Node.writeToString(response.getXMLNode(), true))
					.toString());
		}

	}

	/**
	 * Performs all prechecks, ensures the appropriate rights and then moves
	 * or copies the desired entry.
	 * 
	 * @return boolean
	 * 
	 */

	boolean prepare() {

		isCopy = "CopyXMLObject".equals(Node.getLocalName(requestInterface));

		// Keys are looked up first in the implementation element; the interface element is only
		// used as a fallback.
		sourceKey = Node.getDataElement(requestImplementation, "source", null);

		destinationKey = Node.getDataElement(requestImplementation, "destination",
				null);

		// The fallback runs when either key is missing or the source is blank; a blank destination
		// alone does not trigger it.
		if (sourceKey == null || destinationKey == null
				|| sourceKey.trim().length() == 0) {

			// Beyond the keys, this branch needs the source element itself, because the options
			// are read from its attributes.
			int sourceNode = Find.first(requestInterface, "source");

			if (sourceNode == 0) {
				if (xmlstoreLogger.isWarningEnabled()) {
					xmlstoreLogger
							.warn("Request format is incorrect : source tag not specified");
				}

				int detail = response.createSOAPFault("Client.InvalidRequest",
						"source tag not specified");
				document.createTextElement("errorcode", "WCP-5-0002", detail);
				document.createTextElement("errordescription",
						"Incorrect request protocol", detail);
				return false;
			}

			sourceKey = Node.getDataElement(requestInterface, "source", null);

			if (sourceKey == null || sourceKey.trim().length() == 0) {

				if (xmlstoreLogger.isWarningEnabled()) {
					xmlstoreLogger
							.warn("Request format is incorrect : sourceKey not specified");
				}

				int detail = response.createSOAPFault("Client.InvalidRequest",
						"sourceKey not specified");
				document.createTextElement("errorcode", "WCP-5-0002", detail);
				document.createTextElement("errordescription",
						"Incorrect request protocol", detail);
				return false;
			}

			destinationKey = Node.getDataElement(requestInterface, "destination",
					null);

			if (destinationKey == null || destinationKey.trim().length() == 0) {
				if (xmlstoreLogger.isWarningEnabled()) {
					xmlstoreLogger
							.warn("Request format is incorrect : destinationKey not specified");
				}

				int detail = response.createSOAPFault("Client.InvalidRequest",
						"destinationKey not specified");
				document.createTextElement("errorcode", "WCP-5-0002", detail);
				document.createTextElement("errordescription",
						"Incorrect request protocol", detail);
				return false;
			}

			originalKey = destinationKey;

			// unconditional, lastModified, version and isFolder are read only in this branch, so
			// without it they keep their earlier values.
			unconditional = new Boolean(Node.getAttribute(sourceNode, "unconditional",
					"false")).booleanValue();
			lastModified = Node.getAttribute(sourceNode, "lastModified", null);
			version = Node.getAttribute(sourceNode, "version", null);
			isFolder = new Boolean(Node.getAttribute(sourceNode, "isFolder", "false"))
					.booleanValue();

			// Only the consortium and workgroup levels mark the request as a consortia transaction
			// and build the extra roots.
			if (version != null
					&& (version.equals("consortium") || version
							.equals("workgroup"))) {
				isConsortiaTransaction = true;
				buildRoots("tuple");
			}

		}

		// A failure already recorded in the inherited state ends the request here without adding
		// another fault.
		if (isConsortiumTransactionFailed) {
			return false;
		}

		// lastModified can be left out only for unconditional requests, which skip the stamp
		// comparison later on.
		if (!unconditional && lastModified == null) {
			if (xmlstoreLogger.isWarningEnabled()) {
				xmlstoreLogger
						.warn("Request format is incorrect : lastModified not Specified");
			}

			int detail = response.createSOAPFault("Client.InvalidInformation",
					"lastModified not Specified");
			document.createTextElement("errorcode", "WCP-5-0014", detail);
			document.createTextElement("errordescription",
					"lastModified attribute not specified", detail);
			return false;
		}

		// Sets file and version; if no level matches, file stays null and the isExist check below
		// fails.
		checkFileVersion();

		if (!isExist(file)) {
			if (xmlstoreLogger.isWarningEnabled()) {
				xmlstoreLogger
						.warn(new StringBuffer().append(
								"Request format is incorrect - Source Key : ")
								.append(sourceKey).append(" not found")
								.toString());
			}

			int detail = response.createSOAPFault("Client.InvalidInformation",
					new StringBuffer().append(sourceKey).append(" not found")
							.toString());
			document.createTextElement("errorcode", "WCP-5-0002", detail);
			document.createTextElement("errordescription",
					"Incorrect request protocol", detail);
			return false;
		}

		// Each checkAccess is preceded by createRequest for the key it covers: the source must
		// allow delete even for a copy, and the destination must allow insert.
		createRequest(sourceKey, version);

		if (!checkAccess("delete")) {
			if (xmlstoreLogger.isWarningEnabled()) {
				xmlstoreLogger.warn(new StringBuffer().append(
						"Could not move object ").append(sourceKey).append(
						" : Permission denied").toString());
			}

			int detail = response.createSOAPFault("Client.AccessDenied",
					new StringBuffer().append("Could not move object ").append(
							sourceKey).toString());
			document.createTextElement("errorcode", "WCP-5-0008", detail);
			document.createTextElement("errordescription",
					"Unable to access key: Permission denied", detail);
			return false;
		}

		createRequest(destinationKey, version);

		if (!checkAccess("insert")) {
			if (xmlstoreLogger.isWarningEnabled()) {
				xmlstoreLogger.warn(new StringBuffer().append(
						"Unable to insert key ").append(destinationKey)
						.append(" :Permission denied").toString());
			}

			int detail = response.createSOAPFault("Client.AccessDenied",
					new StringBuffer().append("Unable to insert ").append(
							destinationKey).toString());
			document.createTextElement("errorcode", "WCP-5-0008", detail);
			document.createTextElement("errordescription",
					"Unable to access key: Permission denied", detail);
			return false;
		}

		// Example: if the file's stamp is 1000 and the client sent "999", the request fails with
		// WCP-5-0012 unless it is unconditional.
		if (!String.valueOf(file.lastModified()).equals(lastModified)
				&& !unconditional) {
			if (xmlstoreLogger.isWarningEnabled()) {
				xmlstoreLogger.warn(new StringBuffer().append("Object ").append(
						file.getName()).append(" has been changed by other user")
						.toString());
			}

			int detail = response.createSOAPFault("Server.LockError",
					"Object has been changed by other user");
			document.createTextElement("errorcode", "WCP-5-0012", detail);
			document.createTextElement("errordescription",
					"The lastModified value of the object differs from the one specified",
					detail);
			return false;
		}

		// A directory can only be moved or copied when the request marks it with isFolder="true".
		if (file.isDirectory() && !isFolder) {
			if (xmlstoreLogger.isWarningEnabled()) {
				xmlstoreLogger.warn(
						new StringBuffer().append("Unable to modify object:")
								.append(file.getName()).append(
										"\tObject is folder/read-only")
								.toString());
			}
			int detail = response.createSOAPFault("Client.InvalidInformation",
					"Specified key is folder.Cant be moved");
			document.createTextElement("errorcode", "WCP-5-0010", detail);
			document.createTextElement("errordescription",
					"Unable to modify object: Object is folder/read-only",
					detail);
			return false;
		}

		// Backslashes become forward slashes so that "collection" is found the same way on every
		// platform.
		String filePath = file.getAbsolutePath();
		filePath = filePath.replace('\\', '/');
		if (!filePath.endsWith(File.separator)) {
			filePath += File.separator;
		}

		// The collection root is the path up to and including "collection"; a source that resolves
		// outside it is reported as not found.
		if (!isInside(new File(filePath.substring(0, filePath
				.indexOf("collection")
				+ "collection".length())), file)) {
			if (xmlstoreLogger.isWarningEnabled()) {
				xmlstoreLogger
						.warn(new StringBuffer().append(
								"Request format is incorrect - Source Key : ")
								.append(sourceKey).append(" not found")
								.toString());
			}

			int detail = response.createSOAPFault("Client.InvalidInformation",
					new StringBuffer().append(sourceKey).append(" not found")
							.toString());
			document.createTextElement("errorcode", "WCP-5-0002", detail);
			document.createTextElement("errordescription",
					"Incorrect request protocol", detail);
			return false;
		}

		// Example: /opt/x/collection/a/b/ gives "/a/b/"; the helpers use this value to find the
		// collection prefix again.
		sourceKey = filePath.substring(filePath.indexOf("collection")
				+ "collection".length());

		if (xmlstoreLogger.isDebugEnabled()) {
			xmlstoreLogger.debug(new StringBuffer().append(
					"File path for MoveXMLObject is :").append(filePath).append(
					" and source key is ").append(sourceKey).toString());
		}

		try {

			// On Linux the inherited getActualFile resolves the destination; elsewhere it is a
			// plain child of the collection root.
			if (isLinux) {
				destFile = getActualFile(filePath.substring(0, filePath
						.indexOf("collection")
						+ "collection".length()), destinationKey);
			} else {
				destFile = new File(filePath.substring(0, filePath
						.indexOf("collection")
						+ "collection".length()), destinationKey);
			}

			// Canonical paths are compared, so a destination containing ".." that escapes the
			// collection root is rejected.
			if (!isInside(new File(filePath.substring(0, filePath
					.indexOf("collection")
					+ "collection".length())), destFile)) {
				int detail = response.createSOAPFault("Server.LockError",
						new StringBuffer().append("Problem with ").append(
								destinationKey).toString());
				document.createTextElement("errorcode", "WCP-5-0015", detail);
				document.createTextElement("errordescription",
						"Invalid destination key", detail);
				return false;
			}

			// Without unconditional, an existing destination is an error; with it, the destination
			// is deleted unless it is the source itself.
			if (destFile.exists()) {
				if (!unconditional) {
					int detail = response.createSOAPFault("Server.LockError",
							"Object already Exists");
					document.createTextElement("errorcode", "WCP-5-0011",
							detail);
					document
							.createTextElement(
									"errordescription",
									"Specified object already exists in the XMLStore",
									detail);
					return false;
				} else if (file.equals(destFile)) {

					// Deleting here would destroy the source, so this case is refused even for
					// unconditional requests.
					if (xmlstoreLogger.isWarningEnabled()) {
						xmlstoreLogger.warn(new StringBuffer().append(
								"Cannot move object. ").append(destFile)
								.append(" Object already exists").toString());
					}

					int detail = response.createSOAPFault("Server.Exception",
							"Cannot move object. Object already exists");
					document.createTextElement("errorcode", "WCP-5-0011",
							detail);
					document.createTextElement("errordescription",
							"Source and destination cannot be same", detail);
					return false;
				} else {
					// File.delete fails on a non-empty directory; the IOException is caught below
					// and reported as WCP-5-0015.
					if (!destFile.delete()) {
						throw new IOException("Unable to delete " + destFile);
					}
				}
			} else {

				// When the destination is new, its parent folders are created so that the rename
				// or copy has somewhere to land.
				String strPath = destFile.getParent();

				if (strPath != null) {
					if (xmlstoreLogger.isDebugEnabled()) {
						xmlstoreLogger.debug(new StringBuffer().append(
								"Creating the folder structure : ").append(
								strPath).toString());
					}

					new File(strPath).mkdirs();
				}
			}

			// Copy branches return the helper's result directly; each helper sets newKey, newName
			// and newLastModified itself.
			if (isCopy) {
				if (file.isDirectory()) {

					// An empty directory is handled without a zip, since moveFolder's zip step
					// would have nothing to pack.
					if (file.list().length == 0) {

						if (!moveEmptyFolder()) {
							return false;
						} else {
							return true;
						}
					}

					if (!moveFolder()) {
						return false;
					} else {
						return true;
					}

				} else {

					if (!copyFile()) {
						return false;
					} else {
						return true;
					}
				}
			} else {
				// A failed rename is reported as an error; otherwise newLastModified and newName
				// are read from the moved destFile.
				if (!file.renameTo(destFile)) {
					throw new IOException("Unable to move " + sourceKey);
				}

				newLastModified = String.valueOf(destFile.lastModified());

				newName = destFile.getName();
			}
		} catch (Exception e) {
			// Any failure in the resolve, delete or rename steps, including the thrown
			// IOExceptions, ends up as this one destination fault.
			int detail = response.createSOAPFault("Server.LockError",
					new StringBuffer().append("Problem with ").append(
							destinationKey).toString());
			document.createTextElement("errorcode", "WCP-5-0015", detail);
			document.createTextElement("errordescription",
					"Invalid destination key", detail);
			return false;
		}

		// Reached only by the rename path; copies have already returned from inside the try block.
		newKey = destinationKey;

		return true;
	}

	/**
	 * Copies a file to the desired location.
	 * 
	 * @return boolean
	 */
	private boolean copyFile() {

		// No trailing separator is added here, so the path stays readable as a file by FileReader.
		String filePath = file.getAbsolutePath();

		filePath = filePath.replace('\\', '/');

		try {
			// Resolves the destination exactly as prepare does, under the same collection root.
			if (isLinux) {
				destFile = getActualFile(filePath.substring(0, filePath
						.indexOf("collection")
						+ "collection".length()), destinationKey);
			} else {
				destFile = new File(filePath.substring(0, filePath
						.indexOf("collection")
						+ "collection".length()), destinationKey);
			}
		} catch (Exception e) {
			if (xmlstoreLogger.isErrorEnabled()) {
				xmlstoreLogger.error(
						new StringBuffer().append("Invalid destination key :")
								.append(destinationKey).toString(), e);
			}
			int detail = response.createSOAPFault("Server.LockError",
					new StringBuffer().append("Problem with ").append(
							destinationKey).toString());
			document.createTextElement("errorcode", "WCP-5-0015", detail);
			document.createTextElement("errordescription",
					"Invalid destination key", detail);
			return false;
		}

		// prepare has already deleted or not created the destination, so this only trips if
		// something else created it in between.
		if (destFile.exists()) {
			if (xmlstoreLogger.isWarningEnabled()) {
				xmlstoreLogger.warn(new StringBuffer().append(
						"Cannot modify object ").append(destFile.getName())
						.append(". Object already Exists ").toString());
			}

			int detail = response.createSOAPFault("Server.Exception",
					"Cannot modify object. Object already Exists");
			document.createTextElement("errorcode", "WCP-5-0011", detail);
			document
					.createTextElement("errordescription",
							"Specified object already exists in the XMLStore",
							detail);
			return false;
		}

		try {
			FileReader fileReader = new FileReader(filePath);
			BufferedReader buffReader = new BufferedReader(
					fileReader);
			String buffer = "";
			String crLine = "";
			// Lines are joined without line breaks, so the copy keeps the XML content but not the
			// original line layout.
			while ((crLine = buffReader.readLine()) != null) {
				buffer = buffer + crLine;
			}
			buffReader.close();
			fileReader.close();

			// Loading the text into the shared document means a source that is not well-formed XML
			// fails with WCP-5-0016.
			int fileNode = document.load(buffer.getBytes());

			// The destination gets the serialized node written with the false flag, not a byte
			// copy of the source.
			FileWriter fWriter = new FileWriter(destFile
					.getAbsolutePath());
			fWriter.write(Node.writeToString(fileNode, false));
			fWriter.close();

			// The stamp is read after the write, so it reflects the new file.
			newLastModified = String.valueOf(destFile.lastModified());

			newName = destFile.getName();

			newKey = destinationKey;

		} catch (XMLException xmlEx) {
			if (xmlstoreLogger.isErrorEnabled()) {
				xmlstoreLogger.error("Object cannot be loaded as XML.", xmlEx);
			}
			int detail = response.createSOAPFault("Server.Exception", xmlEx
					.toString());
			document.createTextElement("errorcode", "WCP-5-0016", detail);
			document.createTextElement("errordescription",
					"Object cannot be loaded as XML.", detail);
			return false;
		} catch (Exception xmlEx) {
			if (xmlstoreLogger.isErrorEnabled()) {
				xmlstoreLogger.error("Object cannot be loaded as XML.", xmlEx);
			}
			int detail = response.createSOAPFault("Server.Exception", xmlEx
					.toString());
			document.createTextElement("errorcode", "WCP-5-0016", detail);
			document.createTextElement("errordescription",
					"Object cannot be loaded as XML.", detail);
			return false;
		}

		return true;
	}

	/**
	 * Moves an empty folder into the XMLStore
	 * 
	 * @return boolean
	 */
	private boolean moveEmptyFolder() {

		// The separator is added so that fileDir ends the same way as sourceKey, which prepare
		// built from the same path.
		String fileDir = file.getAbsolutePath();

		fileDir = fileDir.replace('\\', '/');
		if (!fileDir.endsWith(File.separator)) {
			fileDir += File.separator;
		}

		// Example: /opt/x/collection/a/e/ with sourceKey "/a/e/" keeps "/opt/x/collection" and
		// appends destinationKey "/c/n".
		fileDir = new StringBuffer().append(
				fileDir.substring(0, fileDir.indexOf(sourceKey))).append(
				destinationKey).toString();

		File destinationFile = new File(fileDir);

		if (destinationFile.exists()) {

			int detail = response.createSOAPFault("Server.Exception",
					"Cannot modify object. Object already Exists");
			document.createTextElement("errorcode", "WCP-5-0011", detail);
			document.createTextElement("errordescription",
					"Specified object already exists in the XMLStore", detail);
			return false;
		}

		// mkdirs creates the destination folder together with any missing parents.
		destinationFile.mkdirs();

		newLastModified = String.valueOf(destinationFile.lastModified());

		newName = destinationFile.getName();

		newKey = destinationKey;

		return true;
	}

	/**
	 * Moves a folder into the XMLStore
	 * 
	 * @return boolean
	 */
	private boolean moveFolder() {

		// Declared outside the try so that the finally block can remove the temporary zip on every
		// path.
		File zipFile = null;
		try {
			ZipUtil zUtil = new ZipUtil();

			String filePath = file.getAbsolutePath().replace('\\', '/');
			if (!filePath.endsWith(File.separator)) {
				filePath += File.separator;
			}

			// Stripped because a "/" is inserted between the prefix and the key below; the
			// stripped key is also what newKey reports.
			if (destinationKey.startsWith(File.separator)) {
				destinationKey = destinationKey.substring(1);
			}

			// Example: prefix /opt/x/collection with key "c/n" gives /opt/x/collection/c/n.
			String destinationDirectory = new StringBuffer().append(
					filePath.substring(0, filePath.indexOf(sourceKey))).append("/").append(
					destinationKey).toString();

			if (new File(destinationDirectory).exists()) {

				int detail = response.createSOAPFault("Server.Exception",
						"Cannot modify object. Object already Exists");
				document.createTextElement("errorcode", "WCP-5-0011", detail);
				document.createTextElement("errordescription",
						"Specified object already exists in the XMLStore",
						detail);
				return false;
			}

			// The folder is copied by zipping it to a temporary zip file of its own and
			// unpacking it at the destination.
			zipFile = File.createTempFile("xmlstore", ".zip");
			zUtil.compress(file.getAbsolutePath(), zipFile.getAbsolutePath());

			// The archive made from the whole source folder is unpacked into the destination
			// directory.
			zUtil.uncompress(zipFile.getAbsolutePath(), destinationDirectory);

			File dest = new File(destinationDirectory);

			newLastModified = String.valueOf(dest.lastModified());

			newName = dest.getName();

			newKey = destinationKey;

		} catch (IOException e) {

			// A folder holding only empty sub folders yields an empty zip
			if (e.toString().indexOf("ZIP file must have at least one entry")
					!= -1) {
				// An exception whose text contains this message is treated as a folder with no
				// files, and its tree is rebuilt without a zip.
				if (!copyEmptyFolders()) {
					return false;
				} else {
					return true;
				}
			} else {

				int detail = response.createSOAPFault("Server.Exception", e
						.toString());
				document.createTextElement("errorcode", "WCP-5-0017", detail);
				document.createTextElement("errordescription",
						"Unable to create zip file", detail);
				return false;
			}
		} catch (Exception e) {

			int detail = response.createSOAPFault("Server.Exception", e
					.toString());
			document.createTextElement("errorcode", "WCP-5-0017", detail);
			document.createTextElement("errordescription",
					"Unable to create zip file", detail);
			return false;
		} finally {
			// Runs after success and after failure alike, so temporary zips are never kept.
			if (zipFile != null) {
				zipFile.delete();
			}
		}

		return true;
	}

	/**
	 * Copies empty folders into the XMLStore.
	 * 
	 * @return boolean
	 */
	private boolean copyEmptyFolders() {

		String filePath = file.getAbsolutePath().replace('\\', '/');
		if (!filePath.endsWith(File.separator)) {
			filePath += File.separator;
		}

		// Same prefix computation as moveFolder, so both paths create the same destination
		// directory.
		String destinationDirectory = new StringBuffer().append(
				filePath.substring(0, filePath.indexOf(sourceKey))).append("/").append(
				destinationKey).toString();

		File dest = new File(destinationDirectory);

		dest.mkdirs();

		// Recreates the source's subfolder tree below the destination, which mkdirs has just
		// created.
		createFolders(file, destinationDirectory);

		newLastModified = String.valueOf(dest.lastModified());

		newName = dest.getName();

		newKey = destinationKey;

		return true;
	}

	/**
	 * Creates sub folders into the XMLStore.
	 * 
	 * @param file
	 *            the original file path.
	 * @param destinationDirectory
	 *            the new directory.
	 */

	private void createFolders(File file, String destinationDirectory) {
		// Recursive: each child name gets a directory at the matching destination path, then that
		// child is walked the same way.
		File[] listFile = file.listFiles();

		for (int i = 0; i < listFile.length; i++) {
			String name = listFile[i].getName();

			File tmpFile = new File(new StringBuffer().append(
					destinationDirectory).append("/").append(name).toString());
			tmpFile.mkdir();

			createFolders(listFile[i], new StringBuffer().append(
					destinationDirectory).append("/").append(name).toString());
		}
	}

	/**
	 * Check whether user,organizational or isv level entry to be used
	 * 
	 */
	private void checkFileVersion() {

		// This local variable hides the inherited isLinux and is derived from the os.name system
		// property.
		boolean isLinux = ("Linux".equalsIgnoreCase(System
				.getProperty("os.name")));

		try {

			String temp = null;

			// On Linux getActualName resolves the key under the root and may give null; elsewhere
			// the root and key are simply joined.
			if (isLinux) {
				temp = getActualName(isvRoot, sourceKey);
			} else {
				temp = new StringBuffer().append(isvRoot).append(sourceKey)
						.toString();
			}

			if (temp != null) {
				isvFile = new File(temp);
			}

			if (isLinux) {
				temp = getActualName(organizationalRoot, sourceKey);
			} else {
				temp = new StringBuffer().append(organizationalRoot).append(
						sourceKey).toString();
			}

			if (temp != null) {
				organizationalFile = new File(temp);
			}

			if (isLinux) {
				temp = getActualName(userRoot, sourceKey);
			} else {
				temp = new StringBuffer().append(userRoot).append(sourceKey)
						.toString();
			}

			if (temp != null) {
				userFile = new File(temp);
			}

			if (isConsortiaTransaction) {

				if (isLinux) {
					temp = getActualName(workGroupRoot, sourceKey);
				} else {
					temp = new StringBuffer().append(workGroupRoot).append(
							sourceKey).toString();
				}

				if (temp != null) {
					workGroupFile = new File(temp);
				}

				if (isLinux) {
					temp = getActualName(consortiumRoot, sourceKey);
				} else {
					temp = new StringBuffer().append(consortiumRoot).append(
							sourceKey).toString();
				}

				if (temp != null) {
					consortiumFile = new File(temp);
				}
			}

		} catch (java.io.IOException ioe) {
			if (xmlstoreLogger.isErrorEnabled()) {
				xmlstoreLogger
						.error(
								new StringBuffer()
										.append(
												"GetCollection: Unable to get the canonical path for the key:")
										.append(sourceKey).toString(), ioe);
			}
			// On an IOException the level selection below is skipped, so file keeps its previous
			// value.
			return;
		} catch (SecurityException se) {
		} catch (Exception e) {
		}

		// For consortia requests any version other than "consortium" selects the workgroup copy.
		if (isConsortiaTransaction) {

			if ("consortium".equals(version)) {
				file = consortiumFile;
				version = "consortium";
			} else {
				file = workGroupFile;
				version = "workgroup";
			}
		} else {

			// When all three levels are enabled, the user copy is used if it exists, then the
			// organization copy, then the ISV copy.
			if (useUserVersion() && useOrganizationalVersion()
					&& useISVVersion()) {

				file = userFile;
				version = "user";
				if (!isExist(file)) {
					file = organizationalFile;
					version = "organization";
				}
				if (!isExist(file)) {
					file = isvFile;
					version = "isv";
				}
			} else if (useUserVersion()) {
				// When only some levels are enabled, the first enabled one in the order user,
				// organization, ISV is used without an existence check.
				file = userFile;
				version = "user";

			} else if (useOrganizationalVersion()) {
				file = organizationalFile;
				version = "organization";

			} else if (useISVVersion()) {
				file = isvFile;
				version = "isv";
			}
		}
	}

	/**
	 * Helper method to build the key
	 * 
	 * @param st
	 *            the tokens to be appended
	 * @param key
	 *            the initial key to be extended
	 * @return String the updated key.
	 */
	private String buildKey(StringTokenizer st, String key) {

		// Example: key "/r" with tokens "a" and "b" gives "/r/a/b/" on Linux, always ending with a
		// separator.
		if (!key.endsWith(File.separator)) {
			key += File.separator;
		}

		while (st.hasMoreTokens()) {
			key += st.nextToken() + File.separator;
		}

		return key;
	}

	/**
	 * Helper method to get the file name
	 * 
	 * @param key
	 *            the access key
	 * @return boolean the <b>true</b> if the file is present; otherwise
	 *         <b>false</b>
	 * 
	 */
	private boolean getFile(String key) {
		// Only direct children are searched, ignoring case; on a match the cursor moves to that
		// child, so repeated calls walk one level per call.
		if (originalFile.isDirectory()) {
			File[] subFiles = originalFile.listFiles();

			for (int i = 0; i < subFiles.length; i++) {

				if (subFiles[i].getName().equalsIgnoreCase(key)) {
					originalFile = subFiles[i];
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Checks whether the target lies below the given base folder.
	 * 
	 * @param base
	 *            the base folder
	 * @param target
	 *            the file to check
	 * @return boolean <b>true</b> if the target lies below the base folder
	 */
	private static boolean isInside(File base, File target) {
		try {
			// The trailing separator keeps sibling paths out: /opt/x/collection2 does not match
			// the base /opt/x/collection/.
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			// The base folder itself does not count as inside it, and paths that fail to resolve
			// give false.
			return target.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
}
