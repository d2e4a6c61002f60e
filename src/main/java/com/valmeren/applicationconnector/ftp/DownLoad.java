/*
 * Carries out a download request by fetching each requested file on its own thread and collecting
 * the results. prepare logs on through the inherited pool, checks the request and builds two
 * result trees, so it must run before commit, which reads filesNode, publishNode,
 * responseFilesNode and the expected file count. commit starts one DownLoadThread per file entry,
 * and each thread reports back through setDownLoadStatus. setDownLoadStatus counts finished files
 * and adds each result under the publish tree. When the count reaches the expected total, it wakes
 * a synchronous commit that is waiting, logs out and publishes the tree as an event.
 */
package com.valmeren.applicationconnector.ftp;

import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.Processor;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

class DownLoad extends FTPMethod
{
    /**
     * Number of file entries accepted by prepare. Completion is reached when noOfFilesDownloaded
     * equals this value.
     */
    private  int noOfFilesTobeDownloaded;
    /**
     * Raised by worker threads, only inside the synchronized setDownLoadStatus.
     */
    private  int noOfFilesDownloaded;
    
    /**
     * A "download" element holding the server, user, notification subject, an optional port and a
     * files child that gathers finished file results. It is published as the event payload and
     * copied into a synchronous response.
     */
    private int publishNode;
    
    /**
     * Gathers copies of every requested file entry with its in-progress status. It is returned as
     * the response in asynchronous mode.
     */
    private int responseFilesNode; 
    private Document document;
    /**
     * The request's files element. commit walks its children to start the threads.
     */
    private int filesNode;

    /**
     * Monitor that a synchronous commit waits on and that setDownLoadStatus notifies.
     */
    private Object syncObj = new Object();
    
    static CordysLogger ftpLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.FTPService");    

    
    DownLoad(int requestXML,BodyBlock response,int noOfConnections,String orgContext,Processor processor)
    {
        super(processor,requestXML,response,noOfConnections,orgContext);
    }
    
    /**
     * Returns false and writes a SOAP fault into the response for each failure the caller must
     * see: logon error, empty pool, missing files element, missing file child, or a blank source.
     * Exceptions thrown inside the file loop are only logged, and true is still returned.
     */
    public boolean prepare()
    {
        int responseXML = response.getXMLNode();

        try
        {
            // Checks the connection fields in the request and fills ftpClients. It throws when the
            // first connection or login fails.
            logonToFTPServer();
        }
        catch(Exception e)
        {
            int detail = response.createSOAPFault("Client.MissingInformation", e.getMessage());
            Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0074", detail);
            Node.getDocument(detail).createTextElement("errordescription", "Unable to connect to FTP Server", detail);    

            return false;
        }
        
        // The pool can be empty without an exception, for example when noOfConnections is zero and
        // the logon loop never runs.
        if(this.ftpClients.size() == 0)
            {
                int detail = response.createSOAPFault("Client.MissingInformation", "Could not connect to FTP Server");
                Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0075", detail);
                Node.getDocument(detail).createTextElement("errordescription", "Could not connect to FTP Sserver", detail);    
                
                return false;
            }
        
        int serverNode = Find.firstMatch(requestXML,"fChild<server>");
        int userNode   = Find.firstMatch(requestXML,"fChild<user>");
        int ftpNotificationSubjectNode = Find.firstMatch(requestXML,"fChild<notification-subject>");
        int portNode = Find.firstMatch(requestXML,"fChild<portno>");
        
        // Result elements are created in the response's own document so they can later be appended
        // to the response.
        document = Node.getDocument(responseXML);
        responseFilesNode = document.createElement("files");
        
        publishNode   = document.createElement("download");
       
        // Server, user and notification-subject were already required by the logon, so only the
        // port needs a presence check. Duplicates leave the request nodes where they are.
        Node.appendToChildren(Node.duplicate(serverNode), publishNode);
        Node.appendToChildren(Node.duplicate(userNode), publishNode);
        Node.appendToChildren(Node.duplicate(ftpNotificationSubjectNode), publishNode);
        
        if(portNode > 0)  
            Node.appendToChildren(Node.duplicate(portNode), publishNode);    
        
        // setDownLoadStatus later finds this files child by name and appends each finished file
        // entry to it.
        int pFilesNode=document.createElement("files", publishNode);
        Node.appendToChildren(pFilesNode,publishNode);
 
        try
        {
            filesNode = Find.firstMatch(requestXML,"fChild<files>");
            // Find returns 0 when nothing matches.
            if(filesNode==0)
            {
                int detail = response.createSOAPFault("Client.MissingInformation","No Files specified for Download");
                Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0002", detail);
                Node.getDocument(detail).createTextElement("errordescription", "Incorrect request protocol", detail);    

                return false;
            }
            int fileNode = Find.firstMatch(filesNode,"fChild< file>");
            if(fileNode == 0)
            {
                int detail = response.createSOAPFault("Client.MissingInformation","No File specified for Download");
                Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0002", detail);
                Node.getDocument(detail).createTextElement("errordescription", "Incorrect request protocol", detail);    

                return false;
            }


             // Walks the first file element and every sibling after it. Each entry needs a
             // non-blank trimmed source and is counted. For example, three entries give a count of
             // 3, but a blank source on the second returns false after only one was counted.
             while(fileNode > 0)
             {

                 int soureFileNode = Find.first(fileNode,"source");
                 String sourceFile = Node.getData(soureFileNode,"").trim() ;

                 String statusMessage="Transfer in progress.";  
                 if(sourceFile != null)    
                     statusMessage="Transfer in progress";
                 if(sourceFile.length() == 0)
                 {
                     int detail = response.createSOAPFault("Client.MissingInformation","No Source Specified ");
                     Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0002", detail);
                     Node.getDocument(detail).createTextElement("errordescription", "Incorrect request protocol", detail);    
                     return false;
                 }   

                 noOfFilesTobeDownloaded =  noOfFilesTobeDownloaded + 1;

                 // The status is added to the request's own entry, so both the copy made here and
                 // the duplicate each thread later receives carry it. DownLoadThread reads that
                 // text and then overwrites it.
                 document.createTextElement("status", statusMessage,fileNode);  
                 Node.appendToChildren(Node.duplicate(fileNode),responseFilesNode);
                 fileNode = Node.getNextSibling(fileNode);

             }

        }
        catch(Exception e)
          {
              if(ftpLogger.isErrorEnabled())
                  ftpLogger.error("exception",e);
          }
        return true;
    }
    
    /**
     * Starts a thread for each child of filesNode, each working on its own duplicate. It then
     * fills the response according to the synchronous flag, whose default is "false".
     */
    public void commit()
    {
        int fileNode = Node.getFirstChild(filesNode);
        while(fileNode > 0)
        {
            startDownLoad(Node.duplicate(fileNode));
            fileNode = Node.getNextSibling(fileNode);
        }
        
        int responseXML = response.getXMLNode();
        int synchronousNode =Find.firstMatch(requestXML,"fChild<synchronous>");
        String synchronousData = Node.getDataWithDefault(synchronousNode,"false");

        // Only the exact text "true" makes commit wait for all transfers.
        if(synchronousData.equals("true"))
        {

            try
            {
                // With no files to fetch, no thread will ever notify, so the wait is skipped.
                if(noOfFilesTobeDownloaded != 0)
                {
                    synchronized(syncObj)
                    {
                        // downloads may already have finished before this wait starts
                        while(noOfFilesDownloaded < noOfFilesTobeDownloaded)
                            syncObj.wait();
                    }
                }
            }
            catch(Exception e)
            {
                if(ftpLogger.isErrorEnabled())
                    ftpLogger.error("exception",e);
            }
             // Copies every child of publishNode into the response: the connection details plus
             // the files child, which by now holds every result.
             Node.duplicateAndAppendToChildren(Node.getFirstChild(publishNode),Node.getLastChild(publishNode),responseXML);
        }
        else
            {
                // The asynchronous response echoes the connection details and the in-progress
                // entries, without waiting for any thread.
                Node.appendToChildren(Node.clone(Find.firstMatch(requestXML,"fChild<server>"),true), responseXML);
                Node.appendToChildren(Node.clone(Find.firstMatch(requestXML,"fChild<user>"),true), responseXML);
                Node.appendToChildren(Node.clone(Find.firstMatch(requestXML,"fChild<notification-subject>"),true), responseXML);
        
                int portNode = Find.firstMatch(requestXML,"fChild<portno>");
                if(portNode > 0)
                    Node.appendToChildren(Node.duplicate(portNode), responseXML);
                 Node.appendToChildren(responseFilesNode,responseXML);
                
             }
        
        // With zero files, no thread reaches setDownLoadStatus, so the connections are released
        // here instead.
        if(noOfFilesTobeDownloaded == 0)
            logout();
        
    }
    
    /**
     * The thread takes its own pooled client inside setDownLoadData, on the calling thread, before
     * it starts.
     */
    void startDownLoad(int fileNode)
    {
        DownLoadThread downLoadTheadObj = new  DownLoadThread();
        downLoadTheadObj.setDownLoadData(fileNode,this);
        downLoadTheadObj.start();
    }

    /**
     * Synchronized on this instance so the counter and the appends from concurrent threads don't
     * interleave. Only the call that reaches the expected total notifies, logs out and publishes;
     * with 3 expected, that is the third call. Publishing failures are only logged.
     */
    synchronized  void setDownLoadStatus(int dstatusFileNode)
    {

        noOfFilesDownloaded = noOfFilesDownloaded + 1;
        int pfilesNode = Find.firstMatch(publishNode,"fChild<files>");
        Node.appendToChildren(dstatusFileNode,pfilesNode);

        try
        {
            if(noOfFilesDownloaded == noOfFilesTobeDownloaded)
            {

                synchronized(syncObj)
                {
                    syncObj.notify();
                }
                logout();
                if(ftpLogger.isDebugEnabled())
                    ftpLogger.debug("Down Load Completed ");
                publishFTPMessage(ftpNotificationSubject,publishNode);

            }
        }
        catch(Exception e)
        {
            if(ftpLogger.isWarningEnabled())
                ftpLogger.warn(" Exception while publishing :",e);
        }

    }
    
}
