/*
 * Turns an incoming GetMeeting SOAP request into a WebEx XML API message, sends it, and maps the
 * WebEx reply back into the SOAP response. prepare drives the flow: process writes the envelope
 * with the mapped credentials, and createRequest parses it, copies the caller's meeting fields
 * into bodyContent, checks meetingKey and serializes it for sendAndGet. The reply is parsed, and
 * getSoapResp lifts each bodyContent child, with prefixes stripped by removeNameSpace, into a
 * tuple/old/meeting tree. Any failure becomes a SOAP fault and prepare returns false.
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
 * This class handles the request related to GetMeeting Method
 */

class GetMeeting extends WebExMethod {

	/**
	 * Label of the mandatory field that failed. validateRequest sets it, and it is read only when
	 * building the fault text right after validateRequest returns false.
	 */
	private String strMissingAttr;
	static CordysLogger webexLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.WebExService");

	/**
	 * Builds the envelope as text with an empty bodyContent whose xsi:type selects the GetMeeting
	 * operation. createRequest fills in the caller's fields, so the returned string is the final
	 * serialized request.
	 */
	private String process(int prequest) throws SOAPFault, Exception {
		String strWebExRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
		strWebExRequest += "<serv:message xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:serv=\"http://www.webex.com/schemas/2002/06/service\" " + 
			"xsi:schemaLocation=\"http://www.webex.com/schemas/2002/06/service http://www.webex.com/schemas/2002/06/service/service.xsd\">\r\n";
		strWebExRequest += "<header>\r\n";
		strWebExRequest += "<securityContext>\r\n";
		// Credentials and partner ID are escaped so characters such as & or < cannot break parsing
		// in createRequest; siteID is inserted unchanged.
		strWebExRequest += "<webExID>" + escapeXml(mappedUserName) + "</webExID>\r\n";
		strWebExRequest += "<password>" + escapeXml(mappedUserPassword) + "</password>\r\n";
		strWebExRequest += "<siteID>" + siteID + "</siteID>\r\n";
		strWebExRequest += "<partnerID>" + escapeXml(strPartnerID) + "</partnerID>\r\n";
		strWebExRequest += "</securityContext>\r\n";
		strWebExRequest += "</header>\r\n";
		strWebExRequest += "<body>\r\n";
		strWebExRequest += "<bodyContent xsi:type=\"java:com.webex.service.binding.meeting.GetMeeting\" " + 
			"xmlns:att=\"http://www.webex.com/schemas/2002/06/service/meeting\" " + 
			"xsi:schemaLocation=\"http://www.webex.com/schemas/2002/06/service/meeting " + 
			"http://www.webex.com/schemas/2002/06/service/meeting/meeting.xsd\">\r\n";
		strWebExRequest += "</bodyContent>\r\n";
		strWebExRequest += "</body>\r\n";
		strWebExRequest += "</serv:message>\r\n";

		strWebExRequest = createRequest(prequest, strWebExRequest);
		return strWebExRequest;
	}

	private String createRequest(int prequestNode, String strRequest) throws Exception {
		Document reqDoc = Node.getDocument(prequestNode);
		String strGetMeetingReq = "";
		// The envelope is parsed into the same document as the incoming request so nodes can be
		// copied between the two trees. The finally block frees this parsed tree on every path,
		// including a validation failure.
		int docRoot = reqDoc.parseString(strRequest);
		try {

		int bodyContent = Find.firstMatch(docRoot, "?<body><bodyContent>");
		// The request's first child is treated as the meeting wrapper, and its children from first
		// to last are copied into bodyContent. For example, a wrapper holding
		// <meetingKey>123</meetingKey> leaves that element inside bodyContent.
		int meeting = Node.getFirstChild(prequestNode);

		if(bodyContent > 0) {
			Node.duplicateAndAppendToChildren(Node.getFirstChild(meeting), Node.getLastChild(meeting), bodyContent);
		}

		//Validate Request Mandatory Fields and Values
		if(!validateRequest(bodyContent)){
			// Raised when meetingKey is absent or empty; prepare's SOAPFault handler writes it
			// into the response after docRoot has been deleted.
			throw new SOAPFault("Server.NotImplememted","Mandatory Attribute " + strMissingAttr.trim() + " missing for GetMeeting");
		}
		
		strGetMeetingReq = Node.writeToString(docRoot, false);

		// The (?s) flag lets the non-greedy pattern match a password that spans lines. Only the
		// logged copy is masked; the returned string keeps the real password.
		if(webexLogger.isDebugEnabled()){
			// Keep the password out of the log
			webexLogger.debug("Request " + strGetMeetingReq.replaceAll("(?s)<password>.*?</password>", "<password>*****</password>"));
		}
		return strGetMeetingReq;			
		} finally {
			Node.delete(docRoot);
		}
	}

	/**
	 * Returns true only when a meetingKey element with non-empty text exists. Otherwise it records
	 * "meetingKey" when the element is absent, or "meetingKey Value" when the element is empty.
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
	 * A serv:response whose serv:result equals Success, ignoring case, yields a new tuple subtree.
	 * Any other result gives a fault with the serv:reason text, or with "Operation failed" when
	 * there is no reason. A reply with only an unprefixed response uses its reason element as the
	 * fault text.
	 */
	private int getSoapResp(int pWBXResp) throws SOAPFault, Exception {
		int rspGetMeeting = Find.firstMatch(pWBXResp, "?<serv:response>");

		if(rspGetMeeting > 0) {
			String strResult = Node.getDataElement(rspGetMeeting, "serv:result", null);
			if ( strResult.equalsIgnoreCase("Success")) {
				Document soapDoc = Node.getDocument(pWBXResp);
				int bodyContent = Find.firstMatch(pWBXResp, "?<serv:body><serv:bodyContent>");
				// tuple is created without a parent, so it survives when prepare deletes the
				// parsed reply.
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
				if(reason > 0) {
					throw new SOAPFault("WBXServer.Error", Node.getData(reason));
				} else {
					throw new SOAPFault("WBXServer.Error", "Operation failed");
				}
			}
		} else {
			rspGetMeeting = Find.firstMatch(pWBXResp, "?<response>");
			if(rspGetMeeting > 0 ) {
				throw new SOAPFault("WBXServer.Error", Node.getDataElement(rspGetMeeting, "reason", null));
			} else {
				throw new SOAPFault("WBXServer.Error", "Operation failed");
			}
		}
	}

	/**
	 * Walks the subtree depth first, children before the node itself, and renames each element to
	 * its local name, so att:status becomes status. Each prefixed attribute is removed and set
	 * again under its local name with the same value. A non-zero result from removeAttribute
	 * raises an exception, which getSoapResp turns into a SOAP fault.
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
			for (int i = 1 ; i <= numAttr ; i++)
			{
				preFix = Node.getAttributePrefix(meetingNode,i);
				// Attributes with a null or empty prefix are left unchanged.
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
	 * Does nothing beyond an info log entry.
	 */
	void commit() {
		if(webexLogger.isInfoEnabled()){
			webexLogger.info("Commiting WebEx GetMeeting request");
		}
	}

	/**
	 * Returns true after attaching the tuple to the response node, or false after writing a fault.
	 * SOAPFault keeps its own code and string, IOException uses its message, and XMLException and
	 * other exceptions use toString.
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
				webexLogger.debug("Response " + strWebExResponse);
			}

			// If WebEx User was not found, Access Denied is returned in output string
			if(strWebExResponse.indexOf("Access Denied") >= 0){
				// The test is a case-sensitive substring search on the raw reply, made before any
				// parsing.
				throw new SOAPFault("WBXServer.Error", "WebEx User Not Found");
			} else {
				Document responseDoc = Node.getDocument(responseNode);
				int result = responseDoc.parseString(strWebExResponse);
				int soapResp = 0;
				try {
					soapResp = getSoapResp(result);
				} finally {
					// The parsed reply is deleted whether or not getSoapResp succeeds. The tuple
					// and the children moved into it lie outside that tree, so appending it
					// afterward still works.
					Node.delete(result);
				}
				Node.appendToChildren(soapResp, responseNode);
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
