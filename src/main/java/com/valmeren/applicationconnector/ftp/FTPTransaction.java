/*
 * Sends each request of a transaction to the matching FTP operation. process maps the request
 * element's local name to an FTPMethod subclass, records it and returns its prepare result. commit
 * and abort then run over every recorded method in the order the methods were added. An unknown
 * name returns false and records nothing. The Vector is created only when the first method is
 * added, so commit and abort do nothing if none was recorded.
 */
package com.valmeren.applicationconnector.ftp;

import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.Processor;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Node;

import java.util.Enumeration;
import java.util.Vector;

class FTPTransaction implements ApplicationTransaction
{
    
    private String orgContext;
    private Vector  transactionalObjects;
    private int noOfConnections;
    private Processor processor;


    static CordysLogger ftpLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.FTPService");
    
    protected FTPTransaction(Processor processor,String orgContext,int noOfConnections)
    {
         this.processor = processor;
         this.orgContext = orgContext;
         this.noOfConnections = noOfConnections;

    }
    
    public void abort()
    {
        if(transactionalObjects == null)
            return;
        Enumeration objects = transactionalObjects.elements();
        while(objects.hasMoreElements())
        {
            FTPMethod object = (FTPMethod)objects.nextElement();
            object.abort();
        }
    }
    
    public void commit() 
    {

        if(transactionalObjects == null)
            return;
        Enumeration objects = transactionalObjects.elements();
        while(objects.hasMoreElements())
        {
            FTPMethod object = (FTPMethod)objects.nextElement();
            // Each method's response is logged at info level right after its commit.
            object.commit();
            if(ftpLogger.isInfoEnabled())
                ftpLogger.info("Response from  ftp service is ..."+ Node.writeToString(object.response.getXMLNode(),true));
        }
    }

    public boolean canProcess(String type)
    {
      // Only the exact, case-sensitive "FTP" is accepted.
      return ("FTP".equals(type));
    }
   
    private void add(FTPMethod method)
    {
         if (transactionalObjects == null)
             transactionalObjects = new Vector(10);

         transactionalObjects.addElement(method);
    }



  public boolean process(BodyBlock request, BodyBlock response)
  {

      int requestXML =request.getXMLNode();

       if(ftpLogger.isInfoEnabled())
           ftpLogger.info("Request received to ftp service is ..."+Node.writeToString(requestXML,true));
       // The match uses the local name only and is case-sensitive, so the namespace plays no part.
       String ftpCommandStr = Node.getLocalName(requestXML);
       FTPMethod ftpCommand=null;
       if(ftpCommandStr.equals("download"))
           ftpCommand = new DownLoad(requestXML,response,noOfConnections,orgContext,processor);
       else if(ftpCommandStr.equals("upload"))
           ftpCommand = new UpLoad(requestXML,response,noOfConnections,orgContext, processor);
       else if(ftpCommandStr.equals("getListOfFiles"))
           ftpCommand = new GetListOfFiles(requestXML,response,noOfConnections,orgContext,processor);
       else if(ftpCommandStr.equals("printDir"))
           ftpCommand = new PrintWorkingDirectory(requestXML,response,noOfConnections,orgContext,processor);
       else if(ftpCommandStr.equals("rename"))
           ftpCommand = new Rename(requestXML,response,noOfConnections,orgContext, processor);
       else if(ftpCommandStr.equals("delete"))
           ftpCommand = new Delete(requestXML,response,noOfConnections,orgContext, processor);
       else if(ftpCommandStr.equals("removeDir"))
           ftpCommand = new RemoveDirectory(requestXML,response,noOfConnections,orgContext,processor);
       else if(ftpCommandStr.equals("deleteFiles"))
           ftpCommand = new DeleteFiles(requestXML,response,noOfConnections,orgContext,processor);
        else if(ftpCommandStr.equals("listDirectories"))
           ftpCommand = new ListDirectories(requestXML,response,noOfConnections,orgContext,processor);
        else if(ftpCommandStr.equals("multipleUpload"))
           ftpCommand = new MultipleUpload(requestXML,response,noOfConnections,orgContext,processor);
        else if(ftpCommandStr.equals("append"))
           ftpCommand = new Append(requestXML,response,noOfConnections,orgContext,processor);
        else if(ftpCommandStr.equals("multipleDownload"))
           ftpCommand = new MultipleDownload(requestXML,response,noOfConnections,orgContext,processor);
       
       
       if(ftpCommand == null)
           return false;
        
       // Recorded before prepare runs, so a method whose prepare fails is still committed or
       // aborted with the rest.
       add(ftpCommand);
       return ftpCommand.prepare();
    }


}
