/*
 * Base class for each FTP request type. It holds the request, the response body block and a
 * bounded Queue of logged-on FTPClient objects that worker threads share. Subclasses implement
 * prepare, which checks input and builds results, and commit, which does the work.
 * logonToFTPServer fills the pool, getFTPClientObject and putFTPClientObject borrow and return
 * clients, logout ends every active session, and publishFTPMessage sends an event with a given
 * payload.
 */
package com.valmeren.applicationconnector.ftp;

import com.valmeren.connector.nom.Connector;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.Processor;
import com.valmeren.util.Queue;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

abstract class FTPMethod
{

    protected BodyBlock  response;
    protected int        requestXML;
    protected int        noOfConnections;
    /**
     * Sessions that logged in successfully. logout lowers it once per successful logout.
     */
    protected int        noOfActiveConnections;
    protected Processor  processor;
    protected Queue      ftpClients;
    protected String     orgContext;

    
    /**
     * Set from the request's trimmed notification-subject during logon.
     */
    protected String ftpNotificationSubject;
    protected static final int DEFAULT_PORT_NO=21;
    
    static CordysLogger ftpLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.FTPService");
    
    FTPMethod(Processor processor,int requestXML,BodyBlock response,int noOfConnections,String orgContext) 
    {
    this.processor = processor;
    this.requestXML = requestXML;
    this.response  = response;
    this.orgContext = orgContext;
    this.noOfConnections = noOfConnections;
    noOfActiveConnections=0;
    // The pool's capacity equals the number of connections to be attempted.
    ftpClients = new Queue(noOfConnections);

   }


   abstract boolean prepare();
   abstract void commit();

   /**
    * Ends whatever sessions logon opened.
    */
   void abort()
  {
    logout();

  }

  FTPClient getFTPClientObject()
  {
      return (FTPClient)ftpClients.get();
  }  
  
  void putFTPClientObject(FTPClient ftpClient)
  {
     ftpClients.put(ftpClient);
  }
  
  /**
   * Checks server, user, password and notification-subject in that order, so the first missing
   * element names the exception. Server, user and the trimmed subject must also be non-empty,
   * while the password may be empty.
   */
  void logonToFTPServer()throws Exception
  {
      String serverName = "";
      String userName = "";
      String password = "";
      String portno ="";
      String  message = "";
      int ftpPortno =0;

      int serverNode = Find.firstMatch(requestXML,"fChild<server>");
      int userNode   = Find.firstMatch(requestXML,"fChild<user>");
      int passwordNode = Find.firstMatch(requestXML,"fChild<password>");
      int portNoNode   = Find.firstMatch(requestXML,"fChild<portno>");
      int ftpNotificationNode = Find.firstMatch(requestXML,"fChild<notification-subject>");
      if(serverNode > 0)
      {
          serverName = Node.getData(serverNode,"");

          if(userNode > 0)
          {
              userName = Node.getData(userNode,"");

              if(passwordNode > 0)
              {
                  password= Node.getData(passwordNode,"");

                  if(ftpNotificationNode >0)
                  {
                      ftpNotificationSubject  = Node.getData(ftpNotificationNode,"").trim();

                      if(serverName.length() == 0 || userName.length() == 0 || ftpNotificationSubject.length() == 0 )
                          throw new Exception("Required information not specified ");
                  }
                  else
                      throw new Exception("Ftp-notification-Subject not Specified");
              }
              else
                   throw new Exception(" Password not Specified ");

          }
          else
               throw new Exception(" User name not Specified ");

      }
      else
          throw new Exception(" Server name not Specified ");


      // A missing or non-numeric port uses 21. For example, "2121" gives 2121 and "abc" gives 21.
      if(portNoNode > 0)
        {
            portno = Node.getData(portNoNode,"").trim();
            try
            {
                ftpPortno=Integer.parseInt(portno);
            }
            catch(Exception e)
            {
                ftpPortno=DEFAULT_PORT_NO;
            }

        }
        else
            ftpPortno=DEFAULT_PORT_NO;

      // Makes noOfConnections attempts. A refused connect (421 or 120) or a failed login (530 or
      // 421) throws only while no session has succeeded yet. Later failures are skipped, so if 5
      // are requested and only the third fails, the pool holds 4.
      for(int i = 0;i<noOfConnections;i++)
      {
          FTPClient ftpClient = new FTPClient(serverName,userName,password,ftpPortno);
          message = ftpClient.ftpConnect();
          if(message.substring(0,3).equals("421") ||
             message.substring(0,3).equals("120"))
          {
              if(noOfActiveConnections == 0)
                  throw new Exception(message.substring(4));
          }    
          else
          {
              message = ftpClient.ftpLogin();
              if(message.substring(0,3).equals("530") ||
                 message.substring(0,3).equals("421"))
              {
                  if(noOfActiveConnections == 0)
                      throw new Exception(message);
              }
              else
              {
                  noOfActiveConnections = noOfActiveConnections + 1;
                  ftpClients.put(ftpClient);
              }
          }
      }

  }

  
 void logout()
 {
     // The count is copied first because the loop lowers noOfActiveConnections. One client is
     // taken per active session.
     int connections = noOfActiveConnections;
     for(int i = 0; i < connections ; i++)
       {
           FTPClient ftpClient = (FTPClient)ftpClients.get();
           try
           {
               
                ftpClient.ftpLogOut();
                noOfActiveConnections--;
               
           }
           catch(Exception e)
           {
               if(ftpLogger.isWarningEnabled())
                   ftpLogger.warn("Exception occured while logging out :-"+e.getMessage(),e);
           }
       }
   
 }
 
 void publishFTPMessage(String subject,int peventNode)throws ExceptionGroup,DirectoryException
 {
     Connector connector = processor.getConnector();
     connector.open();
     String eventSerivceNameSpace = "http://schemas.cordys.com/1.0/eventservice";
 
     int soapMethod=connector.createSOAPMethod(orgContext,eventSerivceNameSpace,"Publish");
     // The envelope is the method's grandparent. msg-id goes under the first child of the
     // envelope's first child.
     int envelopeNode=Node.getParent(Node.getParent(soapMethod));
     int headerNode=Node.getFirstChild(Node.getFirstChild(envelopeNode));
     Document document = Node.getDocument(peventNode);
         
     document.createTextElement("msg-id", subject, headerNode);
     // The subject serves both as msg-id and as the Publish method's subject element.
     int subjectNode=document.createTextElement("subject", subject, soapMethod);
     int eventNode=document.createElement("event");
     // The payload is wrapped in a new event element, which is appended after the subject.
     Node.appendToChildren(peventNode,eventNode);
         
     Node.appendToChildren(subjectNode,soapMethod);
     Node.appendToChildren(eventNode,soapMethod);
     connector.send(soapMethod);
  }
}
