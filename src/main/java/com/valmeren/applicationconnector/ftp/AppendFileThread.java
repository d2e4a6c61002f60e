/*
 * Runs one append upload on its own thread. It borrows an FTP client from the shared Append
 * object, sets the transfer type from the mode, and uploads the source onto the target with the
 * third upload argument set to true. In every case it then hands the client back and reports the
 * outcome to Append.
 */
package com.valmeren.applicationconnector.ftp;

import com.valmeren.util.logger.CordysLogger;

class AppendFileThread extends Thread
{
	private FTPClient ftpClientObj;

	private String sourceFile;

	private String targetFile;

	private String mode;
	
	private Append appendFileObj;


	static CordysLogger ftpLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.FTPService");


	AppendFileThread(String source, String target, String modeType, Append appendObj)
	{
		sourceFile = source;
		targetFile = target;
		mode = modeType;
		appendFileObj = appendObj;
		return;
	}

	public void run()
	{
		
		FTPClient ftpClientObj = appendFileObj.getFTPClientObject();
		String msg = "";

		try
		{
			// Only "ascii" and "bin" send a TYPE command; any other mode leaves the session's
			// current transfer type as it is.
			if(mode.equals("ascii"))
			{
				ftpClientObj.sendCommand("TYPE A");
			}	
			if(mode.equals("bin"))
			{
				ftpClientObj.sendCommand("TYPE I");
			}
			msg = ftpClientObj.upload(sourceFile, targetFile, true);
		}
		catch(OutOfMemoryError memoryErr)
		{
			
			if(ftpLogger.isErrorEnabled())
			{
				ftpLogger.error(" Exception in append " ,memoryErr);
			}
			msg = memoryErr.getMessage();
		}
		catch(Exception e)
		{
			if(ftpLogger.isErrorEnabled())
			{
				ftpLogger.error(" Exception in append " ,e);
			}
			msg = e.getMessage();
		}
		finally
		{
			// Running in finally returns the client to the pool even on failure, and msg then
			// holds either the upload reply or the error message.
			appendFileObj.putFTPClientObject(ftpClientObj);
			appendFileObj.setStatus(msg, sourceFile, targetFile);
		}
	}
}
