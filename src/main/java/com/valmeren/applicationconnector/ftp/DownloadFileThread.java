/*
 * Downloads one source file to a target path for a MultipleDownload. It borrows a client from the
 * pool when run starts, and in finally it returns the client and reports the reply or error
 * message through setStatus.
 */
package com.valmeren.applicationconnector.ftp;

import com.valmeren.util.logger.CordysLogger;

/**
 * A  thread is created for each Input source ,
 * used by Multiple download, to download the specified input file.
 *
 */

class DownloadFileThread extends Thread
{
    private FTPClient ftpClientObj;
    private String sourceFile;
    private String targetFile;
    /**
     * "ascii" sends TYPE A and "bin" sends TYPE I. Any other value sends no TYPE command.
     */
    private String mode;    
    private MultipleDownload downloadFileObj;

   
    static CordysLogger ftpLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.FTPService");

    DownloadFileThread(String source, String target,String modeType,MultipleDownload downloadObj)
    {
        this.sourceFile = source;
        this.targetFile = target; 
        this.mode = modeType;
        this.downloadFileObj = downloadObj;
    }
    public void run()
    {
        FTPClient ftpClientObj = downloadFileObj.getFTPClientObject();
        String msg = "";
        try
        {
            if(mode.equals("ascii"))
                ftpClientObj.sendCommand("TYPE A");
            if(mode.equals("bin"))
                ftpClientObj.sendCommand("TYPE I");
            msg = ftpClientObj.download(sourceFile, targetFile);
        }    

        catch(OutOfMemoryError memoryErr)
        {
          if(ftpLogger.isErrorEnabled())
              ftpLogger.error(" Exception in Download ",memoryErr);
           // The error's message is reported as the status, so setStatus still sees this file.
           msg =  memoryErr.getMessage();
        }
        catch(Exception e)
        {
          if(ftpLogger.isErrorEnabled())
              ftpLogger.error("exception in download",e);
          msg =  e.getMessage();
        }
        finally
        {
            // finally runs after success or a caught failure, so the client is returned and the
            // status reported once per thread.
            downloadFileObj.putFTPClientObject(ftpClientObj);
            downloadFileObj.setStatus(msg, sourceFile, targetFile);
        }
        
    }
    
}
