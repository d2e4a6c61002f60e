/*
 * Uploads one local file for a MultipleUpload on its own thread. The constructor only stores
 * source, target and mode. run borrows a client from the owner, sets the transfer type and
 * uploads. In finally it returns the client and reports the message through setStatus, whether the
 * upload succeeded or failed.
 */
package com.valmeren.applicationconnector.ftp;

import com.valmeren.util.logger.CordysLogger;

class UploadFileThread extends Thread{
	
	private FTPClient ftpClientObj;
	private String sourceFile;
	private String targetFile;
	private String mode;
	private MultipleUpload uploadFileObj;
	
	static CordysLogger	ftpLogger = CordysLogger.getCordysLogger( "Cordys.Integrator.ApplicationConnector.FTPService" );
	
	UploadFileThread(String source,String target,String modeType,MultipleUpload uploadObj){
	 sourceFile=source;
	 targetFile=target;
	 mode=modeType;
	 uploadFileObj=uploadObj;
	}
	public void run(){
		FTPClient ftpClientObj=uploadFileObj.getFTPClientObject();
		String msg="";
		try{
			// "ascii" maps to TYPE A and "bin" to TYPE I; other modes leave the type unchanged.
			if(mode.equals("ascii"))ftpClientObj.sendCommand("TYPE A");
			if(mode.equals("bin"))ftpClientObj.sendCommand("TYPE I");
			msg=ftpClientObj.upload(sourceFile,targetFile,false);
		}catch(java.lang.OutOfMemoryError memoryErr){
			if(ftpLogger.isErrorEnabled()){ftpLogger.error(" Exception in UpLoad :-"+memoryErr.getMessage(),memoryErr);}
			msg=memoryErr.getMessage();
			// The return still runs the finally block, so setStatus receives the error message.
			return;
		}catch(Exception e){
			if(ftpLogger.isErrorEnabled()){ftpLogger.error(" Exception in UpLoad :-"+e.getMessage(),e);}
			msg=e.getMessage();
			return;
		}finally{
			uploadFileObj.putFTPClientObject(ftpClientObj);
			uploadFileObj.setStatus(msg,sourceFile,targetFile);
		}
	}

}
