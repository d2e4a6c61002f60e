/*
 * Fetches one file entry of a DownLoad on its own thread. setDownLoadData must be called before
 * start: it reads source, target and the type attribute (default "ascii") and borrows a pooled
 * client. run sets the transfer type, downloads to the target path, or into a new data element
 * when the target is empty, and writes the resulting message into the entry's status. It then
 * returns the client to the pool and reports the entry through setDownLoadStatus.
 */
package com.valmeren.applicationconnector.ftp;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

class DownLoadThread extends Thread
{
    private int fileNode;
    private DownLoad ftpTransaction;
    private FTPClient ftpClient;
    private String sourceFile;
    private String targetFile;
    private String type;

    static CordysLogger ftpLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.FTPService");
    
    void setDownLoadData(int fileNode,DownLoad ftpTransaction)
    {
        this.fileNode = fileNode;
        this.ftpTransaction = ftpTransaction;
        int soureFileNode = Find.firstMatch(fileNode, "fChild<source>");
        int targetFileNode = Find.firstMatch(fileNode, "fChild<target>");
        sourceFile = Node.getData(soureFileNode,"");
        targetFile = Node.getData(targetFileNode,"");
        
        type = Node.getAttribute(fileNode, "type", "ascii");
        
         // Borrowed on the caller's thread before start and returned at the end of run.
         ftpClient =  this.ftpTransaction.getFTPClientObject();

    }

    public void run()
    {

        String ftpMessage;
        Document document = Node.getDocument(fileNode);

        // The status child that prepare added, whose text begins with "Transfer in progress".
        int statusNode = Find.firstMatch(fileNode,"fChild<status>");
        ftpMessage = Node.getData(statusNode,"");
        try
        {
            // "ascii" sends TYPE A and "bin" sends TYPE I. Any other type sends no TYPE command.
            if(type.equals("ascii"))
                ftpClient.sendCommand("TYPE A");
            if(type.equals("bin"))
                ftpClient.sendCommand("TYPE I");

            if(targetFile.length() > 0)
            {
                // When the status already begins with "550", no download is attempted and the
                // status text is kept.
                if (!ftpMessage.substring(0,3).equals("550"))
                    ftpMessage = ftpClient.download(sourceFile,targetFile);
            }
            else
            {
                // With no target path, the content goes into a new data element that is appended
                // to the entry.
                int dataNode = document.createElement("data");
                if (!ftpMessage.substring(0,3).equals("550"))
                    ftpMessage = ftpClient.download(sourceFile,dataNode);
                Node.appendToChildren(dataNode,fileNode);

            }
        }

        catch(OutOfMemoryError memoryErr)
        {
            if(ftpLogger.isErrorEnabled())
                 ftpLogger.error(" Exception in DownLoad "+memoryErr.getMessage(),memoryErr);
            // The error's message becomes the status text, so a failed entry is still reported
            // rather than dropped.
            ftpMessage = memoryErr.getMessage();

        }
        catch(Exception e)
        {
            if(ftpLogger.isErrorEnabled())
                ftpLogger.error(" Exception in DownLoad "+e.getMessage(),e);
            ftpMessage = e.getMessage();

        }
        finally
        {   
            // Replaces the text of the status element with the final message.
            int statusNodeData = Node.getFirstChild(statusNode);
            Node.setData(statusNodeData,ftpMessage);
            Node.appendToChildren(statusNode,fileNode);
            Node.appendToChildren(statusNode,fileNode);
        }
        // The client goes back to the pool before the report, because the final report calls
        // logout, which takes every active client from the pool.
        ftpTransaction.putFTPClientObject(ftpClient);
        ftpTransaction.setDownLoadStatus(fileNode);
    }
    
}
