/*
 * Sends a GetjoinurlMeeting request to WebEx for the meeting named by meetingKey and copies the
 * reply into the SOAP response. prepare calls process, which writes the envelope with the mapped
 * credentials, and createRequest, which parses it into the request's document, copies the caller's
 * meeting fields into bodyContent, validates meetingKey and serializes the result. After
 * sendAndGet, getSoapResp moves each bodyContent child of the parsed reply, with prefixes removed
 * by removeNameSpace, into a new tuple/old/meeting tree appended to the response. Every failure is
 * written as a SOAP fault, and prepare returns false.
 */
package com.valmeren.applicationconnector.webex;

import com.valmeren.soap.SOAPFault;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.IOException;

/**
 * This class handles the request related to JoinMeeting Method
 */

class JoinMeeting extends WebExMethod {

	/**
	 * Holds the missing-field label from the latest validateRequest call. Each call first resets
	 * it to empty, and it is read only for the fault message.
	 */
	private String strMissingAttr;
	static CordysLogger webexLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.WebExService");

	/**
	 * The bodyContent xsi:type, GetjoinurlMeeting, selects the WebEx operation; the rest of the
	 * envelope has the same layout as GetMeeting's.
	 */
	private String process(int prequest) throws SOAPFault, Exception {
		String strWebExRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
		strWebExRequest += "<serv:message xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:serv=\"http://www.webex.com/schemas/2002/06/service\" " + 
			"xsi:schemaLocation=\"http://www.webex.com/schemas/2002/06/service http://www.webex.com/schemas/2002/06/service/service.xsd\">\r\n";
		strWebExRequest += "<header>\r\n";
		strWebExRequest += "<securityContext>\r\n";
		// Username, password and partner ID are XML-escaped before insertion; siteID is inserted
		// unchanged.
		strWebExRequest += "<webExID>" + escapeXml(mappedUserName) + "</webExID>\r\n";
		strWebExRequest += "<password>" + escapeXml(mappedUserPassword) + "</password>\r\n";
		strWebExRequest += "<siteID>" + siteID + "</siteID>\r\n";
		strWebExRequest += "<partnerID>" + escapeXml(strPartnerID) + "</partnerID>\r\n";
		strWebExRequest += "</securityContext>\r\n";
		strWebExRequest += "</header>\r\n";
		strWebExRequest += "<body>\r\n";
		strWebExRequest += "<bodyContent xsi:type=\"java:com.webex.service.binding.meeting.GetjoinurlMeeting\" " + 
			"xmlns:att=\"http://www.webex.com/schemas/2002/06/service/meeting\" " + 
			"xsi:schemaLocation=\"http://www.webex.com/schemas/2002/06/service/meeting " + 
			"http://www.webex.com/schemas/2002/06/service/meeting/meeting.xsd\">\r\n";
		strWebExRequest += "</bodyContent>\r\n";
		strWebExRequest += "</body>\r\n";
		strWebExRequest += "</serv:message>\r\n";
		strWebExRequest = createRequest(prequest, strWebExRequest);
		return strWebExRequest;
	}

	private String createRequest(int prequestNode, String strRequest) throws SOAPFault, Exception {
		Document reqDoc = Node.getDocument(prequestNode);
		String strGetjoinurlMeetingReq = "";
		// Parsing into the request's own document allows the copy into bodyContent below. The
		// finally block deletes this tree on success, on a validation fault and on any other
		// exception.
		int docRoot = reqDoc.parseString(strRequest);
		try {

		int bodyContent = Find.firstMatch(docRoot, "?<body><bodyContent>");
		int meeting = Node.getFirstChild(prequestNode);

		if(bodyContent > 0) {
			// Copies the whole child range of the request's first child, so a wrapper holding
			// meetingKey and other fields puts all of them under bodyContent.
			Node.duplicateAndAppendToChildren(Node.getFirstChild(meeting), Node.getLastChild(meeting), bodyContent);
		}

		//Validate Request Mandatory Fields and Values
		if(!validateRequest(bodyContent)){
			// Only meetingKey is checked, so the message names "meetingKey" or "meetingKey Value".
			throw new SOAPFault("Server.NotImplememted","Mandatory Attributes " + strMissingAttr.trim() + " missing for JoinMeeting");
		}

		strGetjoinurlMeetingReq = Node.writeToString(docRoot, false);

		// Only the logged copy has its password masked. The non-greedy, dotall pattern masks each
		// password element separately.
		if(webexLogger.isDebugEnabled()){
			// Keep the password out of the log
			webexLogger.debug("WebexRequest : " + strGetjoinurlMeetingReq.replaceAll("(?s)<password>.*?</password>", "<password>*****</password>"));
		}

		return strGetjoinurlMeetingReq;			
		} finally {
			Node.delete(docRoot);
		}
	}

	/**
	 * Fails when bodyContent has no meetingKey element, or when the element's text is empty.
	 */
	private boolean validateRequest(int reqNode) {
		strMissingAttr = "";
		int meetingKey = Find.firstMatch(reqNode, "?<meetingKey>");
		if(meetingKey > 0) {
			if(Node.getData(meetingKey).equals("")) {
				strMissingAttr = "meetingKey Value";
				return false;
			}
		} else {
			strMissingAttr = "meetingKey";
			return false;
		}

		return true;
	}

	/**
	 * On Success, ignoring case, this returns a parentless tuple/old/meeting tree. Every other
	 * outcome throws a WBXServer.Error fault carrying the reason text, or "Operation failed" when
	 * there is none.
	 */
	private int getSoapResp(int pWBXResp) throws SOAPFault {
		int respNode = Find.firstMatch(pWBXResp, "?<serv:response>");

		if(respNode > 0 ) {
			String strResult = Node.getDataElement(respNode, "serv:result", null);
			if ( strResult.equalsIgnoreCase("Success")) {
				Document soapDoc = Node.getDocument(pWBXResp);
				int bodyContent = Find.firstMatch(pWBXResp, "?<serv:body><serv:bodyContent>");
				// The tuple is built without a parent so it can be attached to the response node
				// independently of the parsed reply.
				int tuple = soapDoc.createElement("tuple");
				int old = soapDoc.createElement("old", tuple);
				int meeting = soapDoc.createElement("meeting", old);
				/*Update each element from meeting Node*/
				int num = Node.getNumChildren(bodyContent);
				int objMeeting = Node.getFirstChild(bodyContent);
				int nxtobjMeeting = 0;
				for(int i = 0; i < num; i++) {
					nxtobjMeeting = Node.getNextSibling(objMeeting);
					try{
						removeNameSpace(objMeeting);
					}
					catch(Exception e){
						throw new SOAPFault("Error while parsing WebEx Response. ", e.getMessage());
					}
					Node.appendToChildren(objMeeting, 0, meeting);
					objMeeting = nxtobjMeeting;
				}
				return tuple;
			} else {
				int reason = Find.firstMatch(pWBXResp, "?<serv:response><serv:reason>");
				if( reason > 0 ) {
					throw new SOAPFault("WBXServer.Error", Node.getData(reason));
				} else {
					throw new SOAPFault("WBXServer.Error", "Operation failed");
				}
			}
		} else {
			// A reply without serv:response is checked for an unprefixed response element, whose
			// reason text becomes the fault string.
			respNode = Find.firstMatch(pWBXResp, "?<response>");
			if( respNode > 0) {
				throw new SOAPFault("WBXServer.Error", Node.getDataElement(respNode, "reason", null));
			} else {
				throw new SOAPFault("WBXServer.Error", "Operation failed");
			}
		}
	}

	/**
	 * Recursively renames every element to its local name, children first, and re-adds each
	 * prefixed attribute under its local name. A failed removeAttribute raises an exception.
	 */
	private void removeNameSpace(int meetingNode) throws Exception {
		if(meetingNode > 0) {
			int num = Node.getNumChildren(meetingNode);
			if(num > 0){
				int child =Node.getFirstChild(meetingNode);
				for(int i = 0; i < num; i++) {
					removeNameSpace(child);
					child = Node.getNextSibling(child);
				}
			}
	
			String name = Node.getLocalName(meetingNode);
			if (name != null){
				Node.setName(meetingNode, name);
			}
	
			int numAttr = Node.getNumAttributes(meetingNode);
			String preFix = "";
			String attrLocalName = "";
			String attrName = "";
			String attrValue = "";
			// Attribute indexes start at 1 and run up to the count read before the loop.
			for (int i = 1 ; i <= numAttr ; i++)
			{
				preFix = Node.getAttributePrefix(meetingNode,i);
				if(preFix == null || preFix.equals(""))
					continue;
				attrLocalName = Node.getAttributeLocalName(meetingNode, i);
				attrName = Node.getAttributeName(meetingNode, i);
				attrValue = Node.getAttribute(meetingNode, attrName, "");
				if ( Node.removeAttribute(meetingNode, attrName) != 0 )
					throw new Exception("Could not remove attribute with NameSpace.");
				Node.setAttribute(meetingNode, attrLocalName, attrValue);
			}
		}
	}

	/**
	 * Only writes an info log entry.
	 */
	void commit() {
		if(webexLogger.isInfoEnabled()){
			webexLogger.info("Commiting WebEx Join Meeting Request");
		}
	}

	/**
	 * Returns true when the reply tuple is attached to the response, and false after a fault is
	 * written. Each exception type maps to its own fault code.
	 */
	boolean prepare() {
		String strWebExRequest = "";
		String strWebExResponse = "";

		int requestNode = request.getXMLNode();
		int responseNode = response.getXMLNode();

		try {
			strWebExRequest = process(requestNode);
			strWebExResponse = sendAndGet(strWebExRequest);

			if(webexLogger.isDebugEnabled()){
				webexLogger.debug("WebexResponse  :" + strWebExResponse);
			}

			// If WebEx User was not found, Access denied is returned in output string
			if(strWebExResponse.indexOf("Access denied") >= 0){
				// The substring search is case sensitive, so it matches only the exact text
				// "Access denied" in the raw reply.
				throw new SOAPFault("WBXServer.Error", "WebEx User Not Found");
			} else {
				Document responseDoc = Node.getDocument(responseNode);
				int result = responseDoc.parseString(strWebExResponse);
				try {
					// The tuple is appended inside the try, before the parsed reply is deleted.
					// The tuple is not part of that tree, so the delete does not affect it.
					int soapResp = getSoapResp(result);
					Node.appendToChildren(soapResp, responseNode);
				} finally {
					Node.delete(result);
				}
			}
		}
		catch(SOAPFault soapFault) {
			response.createSOAPFault(soapFault.getFaultCode(), soapFault.getFaultString());
			return false;
		}
		catch(IOException ioException) {
			response.createSOAPFault("IOException", ioException.getMessage());
			return false;
		}
		catch(XMLException xmlException) {
			response.createSOAPFault("XMLException", xmlException.toString());
			return false;
		}
		catch(Exception exception) {
			response.createSOAPFault("Exception", exception.toString());
			return false;
		}
		return true;
	}
}
