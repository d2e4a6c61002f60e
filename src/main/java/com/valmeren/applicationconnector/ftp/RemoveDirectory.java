package com.valmeren.applicationconnector.ftp;

import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.Processor;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * This class is responsible for deleting directories present in the FTP server.
 * 
 * 
 */
class RemoveDirectory extends FTPMethod {

  /**
   * <code>statusMsg</code> stores the status of the action.
   */
  private String statusMsg = "";

  /**
   * <code>document</code> represents the in memory Document object of the SOAP Request/Response
   * XML.
   */
  private Document document;

  static CordysLogger ftpLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.FTPService");

  /**
   * This is the class constructor.
   * 
   * @param requestXML stores the request XML object.
   * @param response stores the response XML object.
   * @param noOfConnections stores the number of FTP Client objects used.
   * @param org stores the organization context.
   * @param processor stores the SOAP processor object.
   */
  RemoveDirectory(int requestXML, BodyBlock response, int noOfConnections, String org,
      Processor processor) {
    super(processor, requestXML, response, noOfConnections, org);
  }

  /**
   * This method deletes a directory from the FTP Server. It validates the request parameters and
   * returns with error if the request parameters are invalid.
   * 
   * @see com.valmeren.applicationconnector.ftp.FTPMethod#prepare()
   */
  public boolean prepare() {
    try {
      // A failed logon becomes a SOAP fault with code WCP-5-0074 and prepare returns false.
      logonToFTPServer();
    } catch (Exception e) {
      int detail = this.response.createSOAPFault("Client.MissingInformation", e.getMessage());
      Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0074", detail);
      Node.getDocument(detail).createTextElement("errordescription", "Unable to connect to FTP Server", detail);
      return false;
    }
    // An empty client pool after logon means no connection was made; this is reported as
    // WCP-5-0075.
    if (ftpClients.size() == 0) {
      int detail = this.response.createSOAPFault("Client.MissingInformation", "Could not connect to FTP Server");
      Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0075", detail);
      Node.getDocument(detail).createTextElement("errordescription", "Could not connect to FTP Server", detail);
      return false;
    }

    // get the directory name to be deleted from the server
    int dirNode = Find.firstMatch(this.requestXML, "fChild<directory>");
    String pathValue = "";
    // Only a missing directory element is rejected; one that is present but empty passes "" to
    // removeDirectory.
    if (dirNode > 0) {
      pathValue = Node.getData(dirNode, "");
    } else {
      int detail =
          this.response.createSOAPFault("Client.MissingInformation", "directory is not specified");
      Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0002", detail);
      Node.getDocument(detail).createTextElement("errordescription", "Incorrect request protocol", detail);
      return false;
    }
    FTPClient ftpClientObj = getFTPClientObject();
    try {
      // The server's reply text, not a success flag, is kept and returned as the status.
      this.statusMsg = ftpClientObj.removeDirectory(pathValue);
    } catch (Exception e) {
      if (ftpLogger.isErrorEnabled()) {
        ftpLogger.error("exception :" + e.getMessage(), e);
      }
      int detail = this.response.createSOAPFault("Server.Exception", e.getMessage());
      Node.getDocument(detail).createTextElement("errordescription", "Unable to remove directory", detail);
      return false;
    } finally {
      // The client goes back to the pool whether or not the removal succeeded.
      putFTPClientObject(ftpClientObj);
    }
    return true;
  }

  /**
   * This method sends the action result through the response XML node.
   * 
   * @see com.valmeren.applicationconnector.ftp.FTPMethod#commit()
   */
  public void commit() {
    int responseXMLNode = this.response.getXMLNode();
    this.document = Node.getDocument(responseXMLNode);
    // The response repeats the request's server, user, notification-subject, optional portno and
    // the directory that was removed, then adds the status.
    Node.appendToChildren(Node
        .clone(Find.firstMatch(this.requestXML, "fChild<server>"), true), responseXMLNode);
    Node.appendToChildren(Node
        .clone(Find.firstMatch(this.requestXML, "fChild<user>"), true), responseXMLNode);
    Node.appendToChildren(Node.clone(Find.firstMatch(this.requestXML, "fChild<notification-subject>"), true), responseXMLNode);
    int portNode = Find.firstMatch(this.requestXML, "fChild<portno>");
    if (portNode > 0) {
      Node.appendToChildren(Node.duplicate(portNode), responseXMLNode);
    }
    Node.appendToChildren(Node
        .clone(Find.firstMatch(this.requestXML, "fChild<directory>"), true), responseXMLNode);
    this.document.createTextElement("status", this.statusMsg, responseXMLNode);
    // Logout comes only after the response is filled in, ending the session that prepare opened.
    this.logout();
  }
}
