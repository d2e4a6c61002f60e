package com.valmeren.applicationconnector.ftp;

import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.Processor;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.util.Vector;

/**
 * This class is responsible for uploading files to the FTP Server.
 * 
 */
class MultipleUpload extends FTPMethod {

  /**
   * <code>publishNode</code> stores the <code>publish</code> XML Node object.
   */
  private int publishNode;

  /**
   * <code>responseFilesNode</code> stores the <code>files<code> XML Node object which is
   * appended to the response XML node.
   */
  private int responseFilesNode;

  /**
   * <code>publishFilesNode</code> stores the <code>files</code> XML Node object which is
   * appended to the publish XML node.
   */
  private int publishFilesNode;

  /**
   * <code>noOfFilesToBeUploaded</code> stores number of files to be uploaded.
   */
  private int noOfFilesToBeUploaded;

  /**
   * <code>noOfFilesUploaded</code> stores number of files Uploaded.
   */
  private int noOfFilesUploaded;

  /**
   * <code>fileSeperator</code> stores the value which indicates whether the file seperator used by
   * the FTP server is backslash or forwardslash
   */
  private String fileSeperator;

  /**
   * <code>publishFlag</code> is used to indicate that publish XML is initialized, or that parsing the
   * request has failed. FTP status may be received before the publish elements are initialized.
   * This flag helps setStatus() to wait till then.
   */
  private volatile boolean publishFlag;

  /**
   * <code>document</code> is the Document object used to create the response and publish XML
   * nodes.
   */
  private Document document;

  /**
   * <code>syncObj</code> Object used for synchronization.
   */
  private Object syncObj;

  static CordysLogger ftpLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.FTPService");

  /**
   * This is the class constructor.
   * 
   * @param requestXML stores the request XML object.
   * @param response stores the response XML object.
   * @param noOfConnections stores the number of FTP Client objects used.
   * @param orgContext stores the organization context.
   * @param processor stores the SOAP processor object.
   */
  MultipleUpload(int requestXML, BodyBlock response, int noOfConnections, String orgContext,
      Processor processor) {
    super(processor, requestXML, response, noOfConnections, orgContext);
    document = new Document();
    publishFlag = false;
    syncObj = new Object();
  }

  /**
   * This method sets the intial settings required to perform the action. The type of system host
   * used by the FTP server.
   */
  public void initialSettings() {
    String message = "";
    noOfFilesToBeUploaded = 0;
    noOfFilesUploaded = 0;

    FTPClient ftpClientObj = getFTPClientObject();
    try {
      message = ftpClientObj.systemCommand();
    } catch (Exception e) {
      if (ftpLogger.isErrorEnabled()) {
        ftpLogger.error("exception :" + e.getMessage(), e);
      }
    }
    putFTPClientObject(ftpClientObj);
    if (message.toUpperCase().indexOf("WINDOWS") != -1) {
      this.fileSeperator = "\\";
    } else {
      this.fileSeperator = "/";
    }
  }

  /**
   * This method validates the request parameters and returns with error if the request parameters
   * are invalid.
   * 
   * @see com.valmeren.applicationconnector.ftp.FTPMethod#prepare()
   */
  public boolean prepare() {
    try {
      logonToFTPServer();
    } catch (Exception e) {
      int detail = response.createSOAPFault("Client.MissingInformation", e.getMessage());
      Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0074", detail);
      Node.getDocument(detail).createTextElement("errordescription", "Unable to connect to FTP Server", detail);
      return false;
    }
    if (ftpClients.size() == 0) {
      int detail = response.createSOAPFault("Client.MissingInformation", "Could not connect to FTP Server");
      Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0075", detail);
      Node.getDocument(detail).createTextElement("errordescription", "Could not connect to FTP server", detail);
      return false;
    }
       
    initialSettings();
    publishNode = document.createElement("MultipleUpload");

    Node.appendToChildren(Node.clone(Find.firstMatch(this.requestXML, "fChild<server>"), true),
        publishNode);
    Node.appendToChildren(Node.clone(Find.firstMatch(this.requestXML, "fChild<user>"), true),
        publishNode);
    Node.appendToChildren(
        Node.clone(Find.firstMatch(this.requestXML, "fChild<notification-subject>"), true),
        publishNode);

    int portNode = Find.firstMatch(this.requestXML, "fChild<portno>");
    if (portNode > 0) {
      Node.appendToChildren(Node.duplicate(portNode), publishNode);
    }
    int filesNode, pathNode;

    try {
      filesNode = Find.firstMatch(this.requestXML, "fChild<files>");
      pathNode = Find.firstMatch(filesNode, "fChild<path>");

      if (filesNode == 0) {
        int detail =
            this.response.createSOAPFault("Client.MissingInformation", "No Files specified for Upload");
        Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0002", detail);
        Node.getDocument(detail).createTextElement("errordescription", "Incorrect request protocol", detail);
        return false;
      }
      if (pathNode == 0) {
        int detail =
            this.response.createSOAPFault("Client.MissingInformation", "No File specified for Upload");
        Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0002", detail);
        Node.getDocument(detail).createTextElement("errordescription", "Incorrect request protocol", detail);
        return false;
      }

      parsePathNodes(filesNode);

    } catch (Exception e) {
      if (ftpLogger.isErrorEnabled()) {
        ftpLogger.error("exception :" + e.getMessage(), e);
      }
      int detail = this.response.createSOAPFault("Server.Exception", e.getMessage());
      Node.getDocument(detail).createTextElement("errordescription", "Unable to upload the files", detail);
      return false;
    }
     
    return true;
  }

  /**
   * This method is used to parse each <code>path <code> node.
   * 
   * @param filesNode stores the <code>files</code> XML node.
   */
  public void parsePathNodes(int filesNode) {

    try {
      int pathNode = Find.firstMatch(filesNode, "fChild<path>");
      File sourceFile;
      String sourcePath = "", targetPath = "", regExp, newTargetPath;
      String sourceParentPath = "", sourceWildCard = "";

      // intialisation for holding the result of Upload.
      responseFilesNode = document.createElement("files");
      publishFilesNode = document.createElement("files", publishNode);

      // repeat the following for all the children of files
      pathNode = Find.firstMatch(filesNode, "fChild<path>");
      while (pathNode > 0) {
        // initialisation for holding the result of Upload of 1 child
        sourcePath = "";
        targetPath = "";

        String typeID = Node.getAttribute(pathNode, "type", "ascii");
        if (!typeID.equals("bin") && !typeID.equals("ascii")) {
          typeID = "ascii";
        }

        int sourceNode = Find.first(pathNode, "source");
        if (sourceNode > 0) {
          sourcePath = Node.getData(sourceNode, "").trim();
        }
        if (sourcePath.equals("")) {
          document.createTextElement("status", "source File not specified", pathNode);
          Node.appendToChildren(Node.duplicate(pathNode), this.responseFilesNode);
          Node.appendToChildren(Node.duplicate(pathNode), this.publishFilesNode);
          pathNode = Node.getNextSibling(pathNode);
          continue;
        }

        int targetNode = Find.first(pathNode, "target");
        if (targetNode > 0) {
          targetPath = Node.getData(targetNode, "").trim();
        }

        // the source file is local, so use the local file separator
        if (File.separator.equals("\\")) {
          sourcePath = sourcePath.replace('/', '\\');
        } else {
          sourcePath = sourcePath.replace('\\', '/');
        }
        // parse source folder and source wild char
        sourceParentPath = sourcePath;
        if (sourceParentPath.charAt(sourceParentPath.length() - 1) == File.separator
            .charAt(0)) {
          sourceParentPath = sourceParentPath.substring(0, sourceParentPath.length() - 1);
        }
        if (sourceParentPath.indexOf(File.separator) != -1) {
          sourceWildCard =
              sourceParentPath.substring(sourceParentPath.lastIndexOf(File.separator) + 1);
          sourceParentPath =
              sourceParentPath.substring(0, sourceParentPath.lastIndexOf(File.separator));
        } else {
          sourceWildCard = sourceParentPath;
          sourceParentPath = ".";
        }
        regExp = wildCardToRegExp(sourceWildCard);
        if (regExp.equals(sourceWildCard)) {
          regExp = "";
        } else {
          sourcePath = sourceParentPath;
        }
        sourceFile = new File(sourcePath);
        if (sourceFile.exists()) {

          if (sourceFile.isDirectory()) {
            File fileList[] = getMatchFiles(sourceFile, regExp);
            if (fileList.length == 0) {
              document.createTextElement("status", "No files to upload.", pathNode);
              Node.appendToChildren(Node.duplicate(pathNode), this.responseFilesNode);
              Node.appendToChildren(Node.duplicate(pathNode), this.publishFilesNode);
              pathNode = Node.getNextSibling(pathNode);
              continue;
            }
            if (!targetPath.equals("")) {
              if (this.fileSeperator.equals("\\")) {
                targetPath = targetPath.replace('/', '\\');
                if (targetPath.charAt(targetPath.length() - 1) != '\\') {
                  targetPath += this.fileSeperator;
                }
              } else {
                targetPath = targetPath.replace('\\', '/');
                if (targetPath.charAt(targetPath.length() - 1) != '/') {
                  targetPath += this.fileSeperator;
                }
              }
            }

            // create a temp file node to hold a temporary result of all the files
            int newFilesNode = document.createElement("files");
            int newPubFilesNode = document.createElement("files");

            // uploading files which match the wild cards
            int newPathNode, newPublishPathNode;
            for (int i = 0; i < fileList.length; i++) {
              newPathNode = document.createElement("path", newFilesNode);
              document.createTextElement("source", fileList[i].toString(), newPathNode);
              newTargetPath = targetPath;
              newTargetPath += fileList[i].getName();
              document.createTextElement("target", newTargetPath, newPathNode);
              Node.setAttribute(newPathNode, "type", typeID);
              newPublishPathNode = Node.duplicate(newPathNode);
              document.createTextElement("status", "Transfer in progress", newPathNode);
              Node.appendToChildren(newPathNode, newFilesNode);

              document.createTextElement("status", "Transfer Completed", newPublishPathNode);
              Node.appendToChildren(newPublishPathNode, newPubFilesNode);
              this.uploadFile(fileList[i].toString(), newTargetPath, typeID);
            }
            Node.appendToChildren(newFilesNode, responseFilesNode);
            Node.appendToChildren(newPubFilesNode, publishFilesNode);
          } else {
            if (sourcePath.charAt(sourcePath.length() - 1) == '\\'
                || sourcePath.charAt(sourcePath.length() - 1) == '/') {
              document.createTextElement("status", "Source file not found", pathNode);
              Node.appendToChildren(Node.duplicate(pathNode), this.responseFilesNode);
              Node.appendToChildren(Node.duplicate(pathNode), this.publishFilesNode);
              pathNode = Node.getNextSibling(pathNode);
              continue;
            }
            if (targetPath.equals("")) {
              targetPath = sourceFile.getName();
            }

            if (!targetPath.equals("")
                && ((targetPath.indexOf("\\") != -1 && targetPath.lastIndexOf("\\") == targetPath
                    .length() - 1) || (targetPath.indexOf("/") != -1 && targetPath
                    .lastIndexOf("/") == targetPath.length() - 1))) {

              document.createTextElement("status", "Target filename should be specified", pathNode);
              Node.appendToChildren(Node.duplicate(pathNode), this.responseFilesNode);
              Node.appendToChildren(Node.duplicate(pathNode), this.publishFilesNode);
              pathNode = Node.getNextSibling(pathNode);
              continue;
            }
            // Construct a node to hold the results of upload for each file
            int newPathNode = document.createElement("path");
            Node.setAttribute(newPathNode, "type", typeID);
            document.createTextElement("source", sourceFile.getAbsolutePath(), newPathNode);
            document.createTextElement("target", targetPath, newPathNode);
            int newPublishPathNode = Node.duplicate(newPathNode);
            document.createTextElement("status", "Transfer in progress", newPathNode);
            Node.appendToChildren(newPathNode, responseFilesNode);
            document.createTextElement("status", "Transfer Completed", newPublishPathNode);
            Node.appendToChildren(newPublishPathNode, publishFilesNode);
            this.uploadFile(sourceFile.getAbsolutePath(), targetPath, typeID);
          }
        } else {
          document.createTextElement("status", "Source file not found", pathNode);
          Node.appendToChildren(Node.duplicate(pathNode), this.responseFilesNode);
          Node.appendToChildren(Node.duplicate(pathNode), this.publishFilesNode);
        }
        pathNode = Node.getNextSibling(pathNode);
      }

      this.publishFlag = true;
      return;
    } catch (Exception e) {
      this.publishFlag = true;
      throw e;
    }
  }

  /**
   * Returns the files of the directory whose names match the regular expression, or all files if
   * no regular expression is given.
   * 
   * @param dir the local directory to search
   * @param regExp the regular expression to match, or an empty string
   * @return the matching files
   */
  public File[] getMatchFiles(File dir, String regExp) {
    File files[] = dir.listFiles();
    Vector matches = new Vector();
    try {
      if (regExp.equals("")) {
        return files;
      }
      for (int i = 0; i < files.length; i++) {
        if (files[i].getName().matches(regExp)) {
          matches.addElement(files[i]);
        }
      }
      File matchFiles[] = new File[matches.size()];
      matches.toArray(matchFiles);
      return matchFiles;
    } catch (Exception e) {
      if (ftpLogger.isErrorEnabled()) {
        ftpLogger.error("exception :" + e.getMessage(), e);
      }
      return new File[0];
    }
  }

  /**
   * Converts a wild card file name into a case insensitive regular expression.
   * 
   * @param wildCard the file name which may contain wild cards
   * @return the regular expression, or the unchanged file name if it contains no wild cards
   */
  public String wildCardToRegExp(String wildCard) {
    String regExp = "";
    boolean isWildCard = false;
    if (wildCard.equals(".") || wildCard.equals("..")) {
      return wildCard;
    }
    for (int i = 0; i < wildCard.length(); i++) {
      switch (wildCard.charAt(i)) {
        case '*':
          regExp += ".*";
          isWildCard = true;
          break;
        case '?':
          regExp += ".";
          isWildCard = true;
          break;
        case '[':
          regExp += "[";
          isWildCard = true;
          break;
        case ']':
          regExp += "]";
          isWildCard = true;
          break;
        case '^':
        case '$':
        case '>':
        case '<':
        case '(':
        case ')':
        case '{':
        case '}':
        case '|':
        case '+':
          regExp += "\\" + Character.toString(wildCard.charAt(i));
          isWildCard = true;
          break;
        case '.':
          regExp += "\\.";
          break;
        default:
          regExp +=
              "[" +
                  Character.toString(wildCard.charAt(i)).toLowerCase() +
                  Character.toString(wildCard.charAt(i)).toUpperCase() + "]";
      }
    }
    if (isWildCard) {
      return regExp;
    } else {
      return wildCard;
    }
  }

  /**
   * This method writes the result of the action into the response.
   * 
   * @see com.valmeren.applicationconnector.ftp.FTPMethod#commit()
   */
  public void commit() {
    int responseXMLNode = this.response.getXMLNode();

    // Check for synchronous call
    String syncNodeVal =
        Node.getDataWithDefault(Find.firstMatch(this.requestXML, "fChild<synchronous>"), "false");

    if (syncNodeVal.equals("true")) {
      try {
        // Files to be uploaded
        if (this.noOfFilesToBeUploaded != 0) {
          synchronized (this.syncObj) {
            while (this.noOfFilesUploaded < this.noOfFilesToBeUploaded) {
              this.syncObj.wait();
            }
          }
        }
      } catch (Exception e) {
        if (ftpLogger.isErrorEnabled()) {
          ftpLogger.error("exception", e);
        }
      }
      Node.duplicateAndAppendToChildren(Node.getFirstChild(this.publishNode), Node
          .getLastChild(this.publishNode), responseXMLNode);
    } else {
      Node.appendToChildren(
          Node.clone(Find.firstMatch(this.requestXML, "fChild<server>"), true), responseXMLNode);
      Node
          .appendToChildren(Node.clone(Find.firstMatch(this.requestXML, "fChild<user>"), true),
              responseXMLNode);
      Node.appendToChildren(Node.clone(Find
          .firstMatch(this.requestXML, "fChild<notification-subject>"), true), responseXMLNode);
      int portNode = Find.firstMatch(this.requestXML, "fChild<portno>");
      if (portNode > 0) {
        Node.appendToChildren(Node.duplicate(portNode), responseXMLNode);
      }
      // appending the <files> multi-child element
      Node.appendToChildren(responseFilesNode, responseXMLNode);
    }
    if (noOfFilesToBeUploaded == 0) {
      logout();
    }
  }

  /**
   * Logs out unless uploads were started; the last of them logs out when it ends, as after commit.
   * 
   * @see com.valmeren.applicationconnector.ftp.FTPMethod#abort()
   */
  void abort() {
    if (noOfFilesToBeUploaded == 0) {
      logout();
    }
  }

  /**
   * This method spawns the independent threads for file Upload.
   * 
   * @param sourceFile local path of the file to upload
   * @param targetFile target path on the FTP server
   * @param mode transfer type, bin or ascii
   */
  public void uploadFile(String sourceFile, String targetFile, String mode) {
    noOfFilesToBeUploaded++;
    UploadFileThread uploadFile =
        new UploadFileThread(sourceFile, targetFile, mode, this);
    uploadFile.start();
  }

  // this method is customized to control following things:-
  // 1) increment the 'noOfFilesUploaded' counter
  // 2) publish the result
  /**
   * thread safe function used to control the no of files uploaded.
   * 
   * @param msg status message returned by the FTP server
   * @param sourceFile source path name of the file being uploaded
   * @param targetFile target path name of the file being uploaded
   */
  synchronized void setStatus(String msg, String sourceFile, String targetFile) {
    while (this.publishFlag == false) {
      // Needed since some of the upload threads might respond before publish node
      // is initialized.
    }
    try {
      noOfFilesUploaded++;
      if (!msg.substring(0, 3).equals("226")) {
        int pathNodesList[] = Find.match(this.publishFilesNode, "?<path>"), len = pathNodesList.length, i;
        for (i = 0; i < pathNodesList.length; i++) {
          if (Node.getData(Find.firstMatch(pathNodesList[i], "fChild<source>")).equals(sourceFile)
              && Node.getData(Find.firstMatch(pathNodesList[i], "fChild<target>")).equals(
                  targetFile)) {
            Node.setDataElement(pathNodesList[i], "status", msg.substring(3).trim());
          }
        }
      }

      if (noOfFilesUploaded == noOfFilesToBeUploaded) {
        synchronized (this.syncObj) {
          this.syncObj.notify();
        }
        logout();
        if (ftpLogger.isDebugEnabled()) {
          ftpLogger.debug("Files uploaded and publish Node is being send now");
        }
        publishFTPMessage(ftpNotificationSubject, this.publishNode);
      }

    } catch (Exception e) {
      if (ftpLogger.isErrorEnabled()) {
        ftpLogger.error("Exception while publishing :" + e.getMessage(), e);
      }
    }
  }
}
