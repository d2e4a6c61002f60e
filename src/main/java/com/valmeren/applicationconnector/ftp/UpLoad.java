/*
 * Uploads one or more files to an FTP server, each on its own thread. prepare logs on and checks
 * each file entry, which needs a target and either a local source path or inline data. It stamps
 * an initial status on each entry, copies the entry into a response list and builds an upload
 * element that will gather the results. commit starts one UpLoadThread per entry, and each thread
 * reports back through setUpLoadStatus. The last report wakes a waiting commit, logs out and
 * publishes the upload element. In synchronous mode commit waits and returns the final results;
 * otherwise it returns the initial statuses at once.
 */
package com.valmeren.applicationconnector.ftp;

import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.Processor;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;

class UpLoad extends FTPMethod{
	/**
	 * Holds server, user, subject and port copies plus a files child that collects finished
	 * entries; it is published when the last upload ends.
	 */
	private int publishNode;
	/**
	 * The request's files element; commit walks its children, which prepare has already stamped
	 * with status elements.
	 */
	private int filesNode;
	/**
	 * Copies of every checked entry with its initial status, returned by commit in asynchronous
	 * mode.
	 */
	private int responseFilesNode;
	/**
	 * Counted in prepare once per accepted entry; setUpLoadStatus compares it with
	 * noOfFilesUploaded to detect the last upload.
	 */
	private int noOfFilesTobeUploaded;
	private int noOfFilesUploaded;
	private Document document;
	/**
	 * Monitor on which a synchronous commit waits and which setUpLoadStatus notifies.
	 */
	private Object syncObj=new Object();
	static CordysLogger ftpLogger = CordysLogger.getCordysLogger( "Cordys.Integrator.ApplicationConnector.FTPService" );
	
	UpLoad(int requestXML, BodyBlock response,int noOfConnections,String orgContext,Processor processor){
		super(processor,requestXML,response,noOfConnections,orgContext);
	}
		
	/**
	 * Faults and false cover logon, the client pool and entry checks; an exception thrown inside
	 * the entry loop is only logged and the method still returns true.
	 */
	public boolean prepare(){	
		int responseXML=response.getXMLNode();
		try{
			logonToFTPServer();
		}catch(Exception e){
			int detail=response.createSOAPFault("Client.MissingInformation",e.getMessage());
			Node.getDocument(detail).createTextElement("errorcode","WCP-5-0074",detail);
			Node.getDocument(detail).createTextElement("errordescription","Unable to connect to FTP Server",detail);
			return false;
		}
		if(ftpClients.size()==0){
			int detail=response.createSOAPFault("Client.MissingInformation","Could not connect to FTP Server");
			Node.getDocument(detail).createTextElement("errorcode","WCP-5-0075",detail);
			Node.getDocument(detail).createTextElement("errordescription","Could not connect to FTP server",detail);
			return false;
		}	
		int serverNode=Find.firstMatch(requestXML,"fChild<server>");
		int userNode=Find.firstMatch(requestXML,"fChild<user>");
		int ftpNotificationSubjectNode=Find.firstMatch(requestXML,"fChild<notification-subject>");
		int portNode=Find.firstMatch(requestXML,"fChild<portno>");
		document=Node.getDocument(responseXML);
		responseFilesNode = document.createElement("files");
		publishNode=document.createElement("upload");
		Node.appendToChildren(Node.duplicate(serverNode),publishNode);
		Node.appendToChildren(Node.duplicate(userNode),publishNode);
		Node.appendToChildren(Node.duplicate(ftpNotificationSubjectNode),publishNode);
		if(portNode>0){
			Node.appendToChildren(Node.duplicate(portNode),publishNode);
		}
		int pFilesNode = document.createElement("files", publishNode);
		Node.appendToChildren(pFilesNode,publishNode);
		try{
			document=Node.getDocument(responseXML);
			filesNode=Find.firstMatch(requestXML,"fChild<files>");
			int fileNode=Find.firstMatch(filesNode,"fChild< file>");
			if(filesNode==0){
				int detail=response.createSOAPFault("Client.MissingInformation","No Files specified for Upload");
				Node.getDocument(detail).createTextElement("errorcode","WCP-5-0002",detail);
				Node.getDocument(detail).createTextElement("errordescription","Incorrect request protocol",detail);
				return false;
			}
			if(fileNode==0){
				int detail=response.createSOAPFault("Client.MissingInformation","No File specified for Upload");
				Node.getDocument(detail).createTextElement("errorcode","WCP-5-0002",detail);
				Node.getDocument(detail).createTextElement("errordescription","Incorrect request protocol",detail);
				return false;
			}
			while(fileNode>0){
				int soureFileNode=Find.first(fileNode,"source");
				String sourceFile=Node.getData(soureFileNode,"").trim();
				int targetFileNode=Find.first(fileNode,"target");
				String targetFile=Node.getData(targetFileNode,"").trim();
				int dataNode=Find.first(fileNode,"data");
				String dataFile=Node.getData(dataNode,"");
				// Each entry needs exactly one source kind, so both empty and both filled are
				// rejected; source and target are trimmed, data is not.
				if(sourceFile.length()==0 && dataFile.length()==0){
					int detail=response.createSOAPFault("Client.MissingInformation","No Source Specified");
					Node.getDocument(detail).createTextElement("errorcode","WCP-5-0002",detail);
					Node.getDocument(detail).createTextElement("errordescription","Incorrect request protocol",detail);
					return false;
				}
				if(sourceFile.length()>0 && dataFile.length()>0){
					int detail=response.createSOAPFault("Client.MissingInformation","Only once source allowed");
					Node.getDocument(detail).createTextElement("errorcode","WCP-5-0002",detail);
					Node.getDocument(detail).createTextElement("errordescription","Incorrect request protocol",detail);
					return false;
				}
				if(targetFile.length()==0){
					int detail=response.createSOAPFault("Client.MissingInformation","No target file Name specified for Upload");
					Node.getDocument(detail).createTextElement("errorcode","WCP-5-0002",detail);
					Node.getDocument(detail).createTextElement("errordescription","Incorrect request protocol",detail);
					return false;
				}
				//check for src file existance
				String statusMessage="Transfer in progress.";
				// A missing local file is not rejected here; its status begins with 550, which
				// UpLoadThread reads to skip the transfer, e.g. source "/x" absent gives "550
				// :System can not find the file specified".
				if(sourceFile.length()!=0)statusMessage=checkFileExistance(sourceFile);
				if(dataFile.length()!=0)statusMessage=" Data Source Specified";
				noOfFilesTobeUploaded++;
				// The status element is added to the request's own file element, so both the
				// response copy and the later thread copies carry it.
				document.createTextElement("status",statusMessage,fileNode);
				Node.appendToChildren( Node.duplicate(fileNode),responseFilesNode);
				fileNode=Node.getNextSibling(fileNode);
			}
		}catch(Exception e){
			if(ftpLogger.isErrorEnabled()){ftpLogger.error("exception :"+e.getMessage(),e);}
		}
		return true;
	}
	public void commit(){
		// Each thread receives its own duplicate of the entry, so threads write statuses on
		// separate nodes.
		int fileNode=Node.getFirstChild(filesNode);
		while(fileNode>0){
			int dupfileNode=Node.duplicate(fileNode) ;
			startUpLoad(dupfileNode);
			fileNode=Node.getNextSibling(fileNode);
		}
		int responseXML=response.getXMLNode();
		// An absent synchronous element or any value other than "true" selects the asynchronous
		// branch.
		if(Node.getDataWithDefault(Find.firstMatch(requestXML,"fChild<synchronous>"),"false").equals("true")){
			try{
				// With zero entries no thread would ever notify, so the wait is skipped.
				if(noOfFilesTobeUploaded!=0){
					synchronized(syncObj){
						// the uploads may already have finished before waiting starts
						while(noOfFilesUploaded<noOfFilesTobeUploaded){
							syncObj.wait();
						}
					}
				}
			}catch(Exception e){
				if(ftpLogger.isErrorEnabled()){ftpLogger.error("exception",e);}
			}
			// Copies every child of the upload element into the response, i.e. the server fields
			// and the files element holding the finished entries.
			Node.duplicateAndAppendToChildren(Node.getFirstChild(publishNode),Node.getLastChild(publishNode),responseXML);	
		}
		else{
			Node.appendToChildren(Node.clone(Find.firstMatch(requestXML,"fChild<server>"),true),responseXML);
			Node.appendToChildren(Node.clone(Find.firstMatch(requestXML,"fChild<user>"),true),responseXML);
			Node.appendToChildren(Node.clone(Find.firstMatch(requestXML,"fChild<notification-subject>"),true),responseXML);
			int portNode=Find.firstMatch(requestXML,"fChild<portno>");
			if(portNode>0){
				Node.appendToChildren(Node.duplicate(portNode),responseXML);
			}
			Node.appendToChildren(responseFilesNode,responseXML);
		}
		// With no entries setUpLoadStatus is never called, so commit must log out itself.
		if(noOfFilesTobeUploaded==0) logout();
	}
	/**
	 * The thread is started and not joined; completion is only signalled through setUpLoadStatus.
	 */
	void startUpLoad(int fileNode){
		UpLoadThread upLoadTheadObj=new UpLoadThread();
		upLoadTheadObj.setUpLoadData(fileNode,this);
		upLoadTheadObj.start();
	}
	/**
	 * Synchronized on this object, so concurrent threads count and append one at a time; with 3
	 * entries, the third call sees 3==3, notifies, logs out and publishes.
	 */
	synchronized void setUpLoadStatus(int dstatusFileNode){
		noOfFilesUploaded++;
		int pfilesNode = Find.firstMatch(publishNode,"fChild<files>");
		Node.appendToChildren(dstatusFileNode,pfilesNode);
		try{
			if(noOfFilesUploaded==noOfFilesTobeUploaded){
				synchronized(syncObj){
					syncObj.notify();	
				}
				logout();
				if(ftpLogger.isDebugEnabled()){ftpLogger.debug("Upload Completed ");	}
				publishFTPMessage(ftpNotificationSubject,publishNode);
			} 	
		}catch(Exception e){
			if(ftpLogger.isErrorEnabled()){ftpLogger.error("exception :"+e.getMessage(),e);}
		}
	
	}
	/**
	 * Checks the local file system, not the server; the missing-file text starts with 550 so
	 * UpLoadThread can test its first three characters.
	 */
	private String checkFileExistance(String fileName){
		File f = new File(fileName);
		if(f.exists())return "Transfer in progress";
		return "550 :System can not find the file specified";
	}

}
