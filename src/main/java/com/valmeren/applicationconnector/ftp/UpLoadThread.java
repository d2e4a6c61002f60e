/*
 * Performs the upload of a single file entry on its own thread for UpLoad. setUpLoadData must be
 * called before start: it reads source, target and the type attribute (ascii by default) and
 * borrows a pooled client. run sets the transfer type and uploads either the local file or the
 * inline data. It writes the reply or error text into the entry's status element, returns the
 * client and reports the entry through setUpLoadStatus.
 */
package com.valmeren.applicationconnector.ftp;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

class UpLoadThread extends Thread{
	
	private FTPClient ftpClient;
	private int fileNode;
	private String sourceFile;
	private String targetFile;
	private String type;
	private UpLoad ftpTransaction;
	static CordysLogger ftpLogger = CordysLogger.getCordysLogger( "Cordys.Integrator.ApplicationConnector.FTPService" );
	
	void setUpLoadData(int fileNode,UpLoad ftpTransaction){
		this.fileNode=fileNode;
		this.ftpTransaction=ftpTransaction;
		int soureFileNode=Find.firstMatch(fileNode,"fChild<source>");
		int targetFileNode=Find.firstMatch(fileNode,"fChild<target>");
		sourceFile=Node.getData(soureFileNode,"");
		targetFile=Node.getData(targetFileNode,"");
		type=Node.getAttribute(fileNode,"type","ascii");
		// The client is taken on the caller's thread, before start, and handed back at the end of
		// run.
		ftpClient=ftpTransaction.getFTPClientObject();
	}
	public void run(){
		// This is the status element added by UpLoad.prepare; its text is the starting message.
		int statusNode=Find.firstMatch(fileNode,"fChild<status>");
		String ftpMessage=Node.getData(statusNode,"");
		try{
			// "ascii" sends TYPE A and "bin" sends TYPE I; any other value sends neither.
			if(type.equals("ascii"))ftpClient.sendCommand("TYPE A");
			if(type.equals("bin"))ftpClient.sendCommand("TYPE I");
			if(sourceFile.length()>0){
				// A status starting with 550 marks a missing local file; substring(0,3) needs at
				// least three characters, which every prepare status has.
				if(!(ftpMessage.substring(0,3)).equals("550"))ftpMessage=ftpClient.upload(sourceFile,targetFile,false);
				else ftpMessage="System Can not find the File Specified ";
			}else{
				int dataNode=Find.firstMatch(fileNode,"fChild<data>");
				// With no source, the data element node itself is passed to upload.
				ftpMessage=ftpClient.upload(dataNode,targetFile,false);
			}
		}catch(java.lang.OutOfMemoryError memoryErr){
			if(ftpLogger.isErrorEnabled()){ftpLogger.error(" Exception in UpLoad :-"+memoryErr.getMessage(),memoryErr);}
			ftpMessage=memoryErr.getMessage();
		}catch(Exception e){
			if(ftpLogger.isErrorEnabled()){ftpLogger.error(" Exception in UpLoad :-"+e.getMessage(),e);}
			ftpMessage=e.getMessage();
		}finally{
			// The message replaces the text of the status element's first child.
			int statusNodeData=Node.getFirstChild(statusNode);
			Node.setData(statusNodeData,ftpMessage);
			Node.appendToChildren(statusNode,fileNode);
			Node.appendToChildren(statusNode,fileNode);
		}
		// The client goes back to the pool before reporting, since the final report triggers
		// logout.
		ftpTransaction.putFTPClientObject(ftpClient);
		ftpTransaction.setUpLoadStatus(fileNode);	
	}
}
