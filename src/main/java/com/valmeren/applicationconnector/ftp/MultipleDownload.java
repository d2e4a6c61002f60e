package com.valmeren.applicationconnector.ftp;

import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.Processor;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;

// This class downloades,if specify Multiple files and path of these files.
class MultipleDownload extends FTPMethod {

	private int noOfFilesToBeDownloaded;

	private int noOfFilesDownloaded;

	private int publishNode;

	private int responseFilesNode;

	private int publishFilesNode;

	private String fileSeperator;

	private Document document;

	private volatile boolean publishFlag;

	private Object syncObj;

	static CordysLogger ftpLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.FTPService");

	MultipleDownload(int requestXML, BodyBlock response, int noOfConnections, String orgContext,
			Processor processor) {
		super(processor, requestXML, response, noOfConnections, orgContext);
		document = new Document();
		publishFlag = false;
		syncObj = new Object();
	}

	// Get the file path seperator of the FTP Server
	public void initialSettings() {
		// Get the System Command for proper fileseparator
		String message = "";
		noOfFilesToBeDownloaded = 0;
		noOfFilesDownloaded = 0;
		FTPClient ftpClientObj = getFTPClientObject();
		try {
			message = ftpClientObj.systemCommand();
		} catch (Exception e) {
			if (ftpLogger.isErrorEnabled()) {
				ftpLogger.error(new StringBuffer().append("exception :").append(e.getMessage())
						.toString(), e);
			}
		}

		putFTPClientObject(ftpClientObj);

		if (message.toUpperCase().indexOf("WINDOWS") != -1) {
			fileSeperator = "\\";
		} else {
			fileSeperator = "/";
		}
	}

	// Preparing method ,Authenticates with FTP Server and creates publish XML
	public boolean prepare() {

		// Try to logon to the host and create new Connection objects.
		try {
			logonToFTPServer();
		} catch (Exception e) {
			int detail = response.createSOAPFault("Client.MissingInformation", e.getMessage());
			Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0074", detail);
			Node.getDocument(detail).createTextElement("errordescription",
					"Unable to connect to FTP Server", detail);
			return false;
		}
		// Throw some error if you can't create even one connection object.
		if (ftpClients.size() == 0) {
			int detail = response.createSOAPFault("Client.MissingInformation",
					"Could not connect to FTP Server");
			Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0075", detail);
			Node.getDocument(detail).createTextElement("errordescription",
					"Unable to connect to FTP Server", detail);
			return false;
		}

		// Get the File Seperator settings
		initialSettings();

		// Create the publish xmlNode
		publishNode = document.createElement("MultipleDownload");
		// Copy the server element to the published XML
		Node.appendToChildren(Node.clone(Find.firstMatch(requestXML, "fChild<server>"), true),
				publishNode);
		// Copy the user element to the published XML
		Node.appendToChildren(Node.clone(Find.firstMatch(requestXML, "fChild<user>"), true),
				publishNode);
		// Copy the notification subject to the published XML
		Node.appendToChildren(Node.clone(
				Find.firstMatch(requestXML, "fChild<notification-subject>"), true), publishNode);
		// Copy the portno to the published XML
		int portNode = Find.firstMatch(requestXML, "fChild<portno>");
		if (portNode > 0) {
			Node.appendToChildren(Node.duplicate(portNode), publishNode);
		}

		try {
			// Check all the path elements and issue download commands
			int filesNode = Find.firstMatch(requestXML, "fChild<files>");
			int pathNode = Find.firstMatch(filesNode, "fChild<path>");
			// Probably wrong/insufficient information and hence throw error.
			if (filesNode == 0) {
				int detail = response.createSOAPFault("Client.MissingInformation",
						"No Files specified for Download");
				Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0075", detail);
				Node.getDocument(detail).createTextElement("errordescription",
						"Could not connect to FTP server", detail);
				return false;
			}

			if (pathNode == 0) {
				int detail = response.createSOAPFault("Client.MissingInformation",
						"No File specified for Download");
				Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0002", detail);
				Node.getDocument(detail).createTextElement("errordescription",
						"Incorrect request protocol", detail);
				return false;
			}

			parsePathNodes(filesNode);

		} catch (Exception e) {
			if (ftpLogger.isErrorEnabled()) {
				ftpLogger.error(new StringBuffer().append("exception :").append(e.getMessage())
						.toString(), e);
			}
			int detail = response.createSOAPFault("Server.Exception", e.getMessage());
			Node.getDocument(detail).createTextElement("errordescription",
					"Unable to download the files", detail);
			return false;
		}

		return true;

	}

	// Processes the path Nodes and issues download commands
	public void parsePathNodes(int filesNode) {

		try {
			String sourcePath = "";
			String targetPath = "";
			String sourceParentPath = "";
			String sourceWildCard = "";

			responseFilesNode = document.createElement("files");
			// Create the filesNode which contains the whole publish XML
			publishFilesNode = document.createElement("files", publishNode);

			int pathNode = Find.firstMatch(filesNode, "fChild<path>");

			// Process each path to identify whether its a directory or filename
			while (pathNode > 0) {
				sourcePath = "";
				targetPath = "";
				String type = Node.getAttribute(pathNode, "type", "ascii");
				if (!type.equals("bin") && !type.equals("ascii")) {
					type = "ascii";
				}

				// Get the source and target information for this path Node
				int sourceNode = Find.first(pathNode, "source");
				if (sourceNode > 0)
					sourcePath = Node.getData(sourceNode, "").trim();

				// If no Source file is specified skip the rest of the steps and
				// continue with other paths
				if (sourcePath.equals("")) {
					document.createTextElement("status", "source File not specified", pathNode);
					// Copy the structure to the response node and the publish
					// node without issuing download commands and continue
					Node.appendToChildren(Node.duplicate(pathNode), responseFilesNode);
					Node.appendToChildren(Node.duplicate(pathNode), publishFilesNode);
					pathNode = Node.getNextSibling(pathNode);
					continue;
				}

				int targetNode = Find.first(pathNode, "target");

				if (targetNode > 0)
					targetPath = Node.getData(targetNode, "").trim();

				// Convert forward and backward slashes according to the
				// fileSeperator set for the ftp server.
				if (fileSeperator.equals("\\")) {
					sourcePath = sourcePath.replace('/', '\\');
				} else {
					sourcePath = sourcePath.replace('\\', '/');
				}
				sourceParentPath = sourcePath;
				if (sourceParentPath.charAt(sourceParentPath.length() - 1) == fileSeperator
						.charAt(0)) {
					sourceParentPath = sourceParentPath.substring(0, sourceParentPath.length() - 1);
				}

				// Create a regex for searching files(includes wildcards)
				if (sourceParentPath.indexOf(fileSeperator) != -1) {
					sourceWildCard = sourceParentPath.substring(sourceParentPath
							.lastIndexOf(fileSeperator) + 1);
					sourceParentPath = sourceParentPath.substring(0,
							sourceParentPath.lastIndexOf(fileSeperator));

				} else {
					sourceWildCard = sourceParentPath;
					sourceParentPath = fileSeperator;
				}

				String regExp = wildCardToRegExp(sourceWildCard);
				// Check if it doesn't contain prohibited characters for
				// wildcards,regexp will be same as sourcewildcard then
				// If so treat it as a filename ,No wildcard for a fileName
				if (regExp.equals(sourceWildCard)) {
					regExp = "";
				} else
					// Got a wildcard,so sourcePath will be only the parent Path
					sourcePath = sourceParentPath;

				// sourcePath will contain the ParentPath
				// regExp will have "" if its a fileName
				// regExp will have a regExp for searching the file(s)
				if (isDirectory(sourcePath)) {
					// Get the files in the directory matching the regExp
					int listOfFilesNode = getMatchFiles(sourcePath, regExp);

					int numOfFileNodes = Node.getNumChildren(listOfFilesNode);

					if (numOfFileNodes == 0) {
						document.createTextElement("status", "No files to download.", pathNode);
						// Copy the structure to the response node and the
						// publish node without issuing download commands and
						// continue
						Node.appendToChildren(Node.duplicate(pathNode), responseFilesNode);
						Node.appendToChildren(Node.duplicate(pathNode), publishFilesNode);
						pathNode = Node.getNextSibling(pathNode);
						continue;
					}

					if (!targetPath.equals("")) {
						File targetDir = new File(targetPath);
						if (!targetDir.isDirectory()) {
							document
									.createTextElement("status", "Target directory not found",
											pathNode);
							// Copy the structure to the response node and the
							// publish node without issuing download commands and
							// continue
							Node.appendToChildren(Node.duplicate(pathNode), responseFilesNode);
							Node.appendToChildren(Node.duplicate(pathNode), publishFilesNode);
							pathNode = Node.getNextSibling(pathNode);
							continue;
						}

						// Need to put a File Seperator at the end of the
						// target sourcePath
						if (File.separator.equals("\\")) {
							targetPath = targetPath.replace('/', '\\');
							if (targetPath.charAt(targetPath.length() - 1) != '\\') {
								targetPath = new StringBuffer().append(targetPath).append(
										File.separator).toString();
							}
						} else {
							targetPath = targetPath.replace('\\', '/');
							if (targetPath.charAt(targetPath.length() - 1) != '/') {
								targetPath = new StringBuffer().append(targetPath).append(
										File.separator).toString();
							}
						}

					}

					int newFilesNode = document.createElement("files");
					int newPubFilesNode = document.createElement("files");
					int fileNode = Find.firstMatch(listOfFilesNode, "fChild< file>");
					while (fileNode > 0) {
						int newPathNode = document.createElement("path", newFilesNode);
						document.createTextElement("source", Node.getData(fileNode), newPathNode);

						String fileName = getFileName(Node.getData(fileNode));
						String newTargetPath = targetPath;
						newTargetPath = new StringBuffer().append(newTargetPath).append(fileName)
								.toString();

						document.createTextElement("target", newTargetPath, newPathNode);

						// Set the transfer type attribute on the path
						Node.setAttribute(newPathNode, "type", type);

						// Make a duplicate copy for the publish XML
						int newPublishPathNode = Node.duplicate(newPathNode);

						// Set the status to transfer in progress for the
						// responseXML
						document.createTextElement("status", "Transfer in progress", newPathNode);
						Node.appendToChildren(newPathNode, newFilesNode);
						// Set the status to transfer completed for the
						// publishXML
						document.createTextElement("status", "Transfer Completed",
								newPublishPathNode);
						Node.appendToChildren(newPublishPathNode, newPubFilesNode);
						// Issue the download command
						downloadFile(Node.getData(fileNode), newTargetPath, type);
						fileNode = Node.getNextSibling(fileNode);
					}
					Node.appendToChildren(newFilesNode, responseFilesNode);
					Node.appendToChildren(newPubFilesNode, publishFilesNode);
				} else {
					// If the sourcePath ends with a File Seperator,Probably a
					// wrong information from User.
					if ((sourcePath.charAt(sourcePath.length() - 1) == '\\')
							|| (sourcePath.charAt(sourcePath.length() - 1) == '/')) {
						document.createTextElement("status", "Source file not found", pathNode);
						Node.appendToChildren(Node.duplicate(pathNode), responseFilesNode);
						Node.appendToChildren(Node.duplicate(pathNode), publishFilesNode);
						pathNode = Node.getNextSibling(pathNode);
						continue;
					}

					if (!targetPath.equals("")) {
						if (((targetPath.indexOf("\\") != -1) && (targetPath.lastIndexOf("\\") == targetPath
								.length() - 1))
								|| ((targetPath.indexOf("/") != -1) && (targetPath
										.lastIndexOf("/") == targetPath.length() - 1))) {
							document.createTextElement("status", "Target filename should be specified", pathNode);
							Node.appendToChildren(Node.duplicate(pathNode), responseFilesNode);
							Node.appendToChildren(Node.duplicate(pathNode), publishFilesNode);
							pathNode = Node.getNextSibling(pathNode);
							continue;
						}

					} else {
						targetPath = getFileName(sourcePath);
					}

					int newPathNode = document.createElement("path");
					// Set the transfer type attribute on the path
					Node.setAttribute(newPathNode, "type", type);
					document.createTextElement("source", sourcePath, newPathNode);
					document.createTextElement("target", targetPath, newPathNode);
					// Make a duplicate copy for the publish XML
					int newPublishPathNode = Node.duplicate(newPathNode);
					// Set the status to transfer in progress for the responseXML
					document.createTextElement("status", "Transfer in progress", newPathNode);
					Node.appendToChildren(newPathNode, responseFilesNode);
					// Set the status to transfer completed for the publishXML
					document.createTextElement("status", "Transfer Completed", newPublishPathNode);
					Node.appendToChildren(newPublishPathNode, publishFilesNode);
					// Issue the download command
					downloadFile(sourcePath, targetPath, type);
				}
				pathNode = Node.getNextSibling(pathNode);
			}// End of while pathNode

			// Once all the files are issued a download command set the flag
			// true
			publishFlag = true;

			if (ftpLogger.isDebugEnabled()) {
				ftpLogger.debug(new StringBuffer().append(
						"Total number of files set to download are ").append(
						noOfFilesToBeDownloaded).toString());
			}

		} catch (Exception e) {
			publishFlag = true;
			throw e;
		}

	}

	// Converts a FileName which may contain * & ? into a regExp for searching
	// files
	public String wildCardToRegExp(String wildCard) {
		String regExp = "";
		boolean isWildCard = false;
		// check for "." and ".."
		if (wildCard.equals("."))
			return wildCard;
		if (wildCard.equals(".."))
			return wildCard;

		for (int i = 0; i < wildCard.length(); i++) {
			switch (wildCard.charAt(i)) {
			case '*':
				regExp = new StringBuffer().append(regExp).append(".*").toString();
				isWildCard = true;
				break;
			case '?':
				regExp = new StringBuffer().append(regExp).append(".").toString();
				isWildCard = true;
				break;
			case '[':
				regExp = new StringBuffer().append(regExp).append("[").toString();
				isWildCard = true;
				break;
			case ']':
				regExp = new StringBuffer().append(regExp).append("]").toString();
				isWildCard = true;
				break;
			case '+':
			case '|':
			case '$':
			case '^':
			case '<':
			case '>':
			case '(':
			case ')':
			case '{':
			case '}':
				regExp = new StringBuffer().append(regExp).append("\\").append(
						Character.toString(wildCard.charAt(i))).toString();
				isWildCard = true;
				break;
			case '.':
				regExp = new StringBuffer().append(regExp).append("\\.").toString();
				break;
			default:
				// Match the character in both lowercase and uppercase
				regExp = new StringBuffer().append(regExp).append("[").append(
						Character.toString(wildCard.charAt(i)).toLowerCase()).append(
						Character.toString(wildCard.charAt(i)).toUpperCase()).append("]")
						.toString();
				break;
			}
		}

		if (isWildCard) {
			return regExp;
		} else
			return wildCard;
	}

	// Lists the files in the passed directory that match regExp
	public int getMatchFiles(String dir, String regExp) {
		Document document = new Document();
		try {
			// Make the directory path start with the file seperator
			if (!dir.startsWith(fileSeperator)) {
				dir = new StringBuffer().append(fileSeperator).append(dir).toString();
			}

			FTPClient ftpClientObj = getFTPClientObject();
			int filesNode = document.createElement("listOfFiles");
			try {
				filesNode = ftpClientObj.listDirectory(dir, filesNode);
			} finally {
				putFTPClientObject(ftpClientObj);
			}

			Node.delete(Find.firstMatch(filesNode, "fChild<status>"));

			// Check files if a regExp is available
			if (!regExp.equals("")) {
				int fileNode = Find.firstMatch(filesNode, "fChild< file>");
				while (fileNode > 0) {
					String fileName = getFileName(Node.getData(fileNode));
					if (!fileName.matches(regExp)) {
						int tempNode = fileNode;
						fileNode = Node.getNextSibling(fileNode);
						Node.delete(tempNode);
						continue;
					}
					fileNode = Node.getNextSibling(fileNode);
				}
			}
			// Found files List if any based on regExp
			return filesNode;

		} catch (Exception e) {
			if (ftpLogger.isErrorEnabled()) {
				ftpLogger.error(new StringBuffer().append("exception :").append(e.getMessage())
						.toString(), e);
			}
			return 0;
		}
	}

	// Retrieves the FileName from a full name based on the fileSeperator
	// constraint
	public String getFileName(String path) {
		// Convert forward and backward slashes according to the fileSeperator
		// set for the ftp server.
		if (fileSeperator.equals("\\")) {
			path = path.replace('/', '\\');
		} else {
			path = path.replace('\\', '/');
		}
		// Get the file name
		int index = path.lastIndexOf(fileSeperator);
		if (index != -1) {
			return path.substring(index + 1);
		} else {
			return path;
		}
	}

	public boolean isDirectory(String path) {
		FTPClient ftpClientObj = getFTPClientObject();
		boolean result = ftpClientObj.isDirectory(path);
		putFTPClientObject(ftpClientObj);
		return result;
	}

	// Commit the message by publishing or sending based on the type of call
	public void commit() {
		int responseXMLNode = response.getXMLNode();

		if (Node.getDataWithDefault(Find.firstMatch(requestXML, "fChild<synchronous>"), "false")
				.equals("true")) {

			// If there is at least one file to download, wait until all
			// downloads are completed, otherwise give the response back
			try {
				if (noOfFilesToBeDownloaded != 0) {
					synchronized (syncObj) {
						while (noOfFilesDownloaded < noOfFilesToBeDownloaded) {
							syncObj.wait();
						}
					}
				}
			} catch (Exception e) {
				if (ftpLogger.isErrorEnabled())
					ftpLogger.error("exception", e);

			}

			Node.duplicateAndAppendToChildren(Node.getFirstChild(publishNode), Node
					.getLastChild(publishNode), responseXMLNode);

		} else {
			// Copy the server element to the response XML
			Node.appendToChildren(Node.clone(Find.firstMatch(requestXML, "fChild<server>"), true),
					responseXMLNode);
			// Copy the user element to the response XML
			Node.appendToChildren(
					Node.clone(Find.firstMatch(requestXML, "fChild<user>"), true), responseXMLNode);
			// Copy the notification subject to the response XML
			Node.appendToChildren(Node.clone(Find.firstMatch(requestXML,
					"fChild<notification-subject>"), true), responseXMLNode);
			// Copy the portno to the response XML
			int portNode = Find.firstMatch(requestXML, "fChild<portno>");
			if (portNode > 0) {
				Node.appendToChildren(Node.duplicate(portNode), responseXMLNode);
			}

			// Append the files node of the response XML
			Node.appendToChildren(responseFilesNode, responseXMLNode);

		}
		// Logout the FTP Server if there are no files to download, else after
		// completion of the downloads logout should be issued
		if (noOfFilesToBeDownloaded == 0)
			logout();
	}

	// Logout the FTP Server unless downloads were started, else the last download logs out when
	// it completes
	void abort() {
		if (noOfFilesToBeDownloaded == 0)
			logout();
	}

	public void downloadFile(String sourceFile, String targetFile, String mode) {
		noOfFilesToBeDownloaded++;
		DownloadFileThread downloadFile = new DownloadFileThread(sourceFile, targetFile, mode, this);
		downloadFile.start();
	}

	synchronized void setStatus(String msg, String sourceFile, String targetFile) {

		// Until all download commands are issued and publishFlag is set to
		// true noone should be allowed to go forward
		while (!publishFlag) {
		}
		try {
			noOfFilesDownloaded++;
			if (ftpLogger.isDebugEnabled()) {
				ftpLogger.debug(new StringBuffer().append(sourceFile).append(" ")
						.append(msg).toString());
			}

			// If the download is not successfull set the status for the
			// published XML
			if (!msg.substring(0, 3).equals("226")) {
				int[] pathNodesList = Find.match(publishFilesNode, "?<path>");
				int i;
				int len = pathNodesList.length;
				for (i = 0; i < pathNodesList.length; i++) {
					if (Node.getData(Find.firstMatch(pathNodesList[i], "fChild<source>")).equals(
							sourceFile)
							&& Node.getData(
									Find.firstMatch(pathNodesList[i], "fChild<target>")).equals(
									targetFile)) {
						Node.setDataElement(pathNodesList[i], "status", msg.substring(3).trim());
					}
				}

			}
			// If all the Files are completed publish a Notification

			if (noOfFilesDownloaded == noOfFilesToBeDownloaded) {
				synchronized (syncObj) {
					syncObj.notify();
				}
				// Logout the FTP Server
				logout();
				if (ftpLogger.isDebugEnabled()) {
					ftpLogger.debug("Files downloaded and publish Node is being send now");
				}
				publishFTPMessage(ftpNotificationSubject, publishNode);
			}
		} catch (Exception e) {
			if (ftpLogger.isErrorEnabled()) {
				ftpLogger.error(new StringBuffer()
						.append("Exception while publishing  :").append(e.getMessage()).toString(),
						e);
			}
		}

	}

}
