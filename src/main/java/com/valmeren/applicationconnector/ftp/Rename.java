/*
 * Renames one file on an FTP server in two steps that share state through fields. prepare logs on,
 * reads the request's from and to children, borrows a pooled client for the rename and keeps the
 * server reply in statusMsg. commit then echoes the request's connection fields and file names
 * into the response, adds that reply as status and logs out.
 */
package com.valmeren.applicationconnector.ftp;

import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.Processor;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

class Rename extends FTPMethod{
	private Document document;
	
	/**
	 * Server reply from the rename, written as the status element by commit; it stays empty if
	 * prepare never reaches the rename.
	 */
	private String statusMsg="";
	
	static CordysLogger	ftpLogger = CordysLogger.getCordysLogger( "Cordys.Integrator.ApplicationConnector.FTPService" );
	
	Rename(int requestXML, BodyBlock response,int noOfConnections,String orgContext,Processor processor){
		super(processor,requestXML,response,noOfConnections,orgContext);
	}
	
	/**
	 * Returns false after writing a SOAP fault into the response for a logon exception, an empty
	 * client pool, a missing from or to element, or an exception from the rename; returns true
	 * only after the rename call returns.
	 */
	public boolean prepare(){	
		response.getXMLNode();	
		try{
			logonToFTPServer();
		}catch(Exception e){
			int detail=response.createSOAPFault("Client.MissingInformation",e.getMessage());
			Node.getDocument(detail).createTextElement("errorcode","WCP-5-0074",detail);
			Node.getDocument(detail).createTextElement("errordescription","Unable to connect to FTP Server",detail);
			return false;
		}
		// Logon can finish without throwing yet leave no connected clients, so this separate check
		// reports its own error code.
		if(ftpClients.size()==0){
			int detail=response.createSOAPFault("Client.MissingInformation","Could not connect to FTP Server");
			Node.getDocument(detail).createTextElement("errorcode","WCP-5-0075",detail);
			Node.getDocument(detail).createTextElement("errordescription","Could not connect to FTP Server",detail);
			return false;
		}
		// firstMatch yields 0 when no child matches, hence the >0 tests; an empty from element
		// still passes and gives an empty file name.
		int fromNode=Find.firstMatch(requestXML,"fChild<from>");
		if(fromNode>0){
			String fromFile=Node.getData(fromNode,"");
			int toNode=Find.firstMatch(requestXML,"fChild<to>");
			if(toNode>0){
				String toFile=Node.getData(toNode,"");
				FTPClient ftpClientObj=getFTPClientObject();
				try{
					statusMsg=ftpClientObj.rename(fromFile,toFile);
				}catch(Exception e){
					if(ftpLogger.isErrorEnabled()){ftpLogger.error("exception :"+e.getMessage(),e);}
					response.createSOAPFault("Server.Exception","Unable to rename file: "+e.getMessage());
					return false;
				}finally{
					// The borrowed client goes back to the pool on both the success and failure
					// paths, and this runs before the return in the catch takes effect.
					putFTPClientObject(ftpClientObj);
				}
				return true;
			}
			// Reached when from is present but to is missing; it gives the same fault as a missing
			// from element.
			int detail=response.createSOAPFault("Client.MissingInformation","rename requies from file and to file names");
			Node.getDocument(detail).createTextElement("errorcode","WCP-5-0002",detail);
			Node.getDocument(detail).createTextElement("errordescription","Incorrect request protocol",detail);
			return false;
		}
		int detail=response.createSOAPFault("Client.MissingInformation","rename requies from file and to file names");
		Node.getDocument(detail).createTextElement("errorcode","WCP-5-0002",detail);
		Node.getDocument(detail).createTextElement("errordescription","Incorrect request protocol",detail);
		return false;
	}
	/**
	 * portno is copied only when present, while the other fields are copied unconditionally; the
	 * status text is the reply kept by prepare.
	 */
	public void commit(){
		int responseXML=response.getXMLNode();
		document=Node.getDocument(responseXML);
		Node.appendToChildren(Node.clone(Find.firstMatch(requestXML,"fChild<server>"),true),responseXML);
		Node.appendToChildren(Node.clone(Find.firstMatch(requestXML,"fChild<user>"),true),responseXML);
		Node.appendToChildren(Node.clone(Find.firstMatch(requestXML,"fChild<notification-subject>"),true),responseXML);
		int portNode=Find.firstMatch(requestXML,"fChild<portno>");
		if(portNode>0){
			Node.appendToChildren(Node.duplicate(portNode),responseXML);
		}
		Node.appendToChildren(Node.clone(Find.firstMatch(requestXML,"fChild<from>"),true),responseXML);
		Node.appendToChildren(Node.clone(Find.firstMatch(requestXML,"fChild<to>"),true),responseXML);
		document.createTextElement("status",statusMsg,responseXML);
		// Ends the session that prepare opened through logonToFTPServer.
		logout();
		
	}
}
