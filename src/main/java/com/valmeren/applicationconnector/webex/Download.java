/*
 * Builds a WebEx GetdownloadMeeting request from the incoming request, sends it, and answers the
 * script that WebEx returns as a MeetingDownload element. prepare drives the work: process writes
 * the XML with the mapped user's credentials, site id and partner id, and copies in the request's
 * children; sendAndGet exchanges that text with WebEx; getScript checks the reply and extracts the
 * script. Every failure becomes a SOAP fault on the response, and prepare then returns false.
 * commit only logs.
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
 * Asks WebEx for the script that downloads the meeting client (for the Browser, OS and NextURL of
 * the request) and answers it as MeetingDownload.
 */
class Download extends WebExMethod {

	static CordysLogger webexLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.WebExService");

	/**
	 * The message is first written with an empty bodyContent. It is then parsed into the request's
	 * document so that the request's children can be copied in, and written back to a string. The
	 * parsed copy is deleted so that it does not stay in that document.
	 */
	private String process(int prequest) throws Exception {
		String strWebExRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
		strWebExRequest += "<serv:message xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:serv=\"http://www.webex.com/schemas/2002/06/service\" " +
			"xsi:schemaLocation=\"http://www.webex.com/schemas/2002/06/service http://www.webex.com/schemas/2002/06/service/service.xsd\">\r\n";
		strWebExRequest += "<header>\r\n";
		strWebExRequest += "<securityContext>\r\n";
		strWebExRequest += "<webExID>" + escapeXml(mappedUserName) + "</webExID>\r\n";
		strWebExRequest += "<password>" + escapeXml(mappedUserPassword) + "</password>\r\n";
		strWebExRequest += "<siteID>" + siteID + "</siteID>\r\n";
		strWebExRequest += "<partnerID>" + escapeXml(strPartnerID) + "</partnerID>\r\n";
		strWebExRequest += "</securityContext>\r\n";
		strWebExRequest += "</header>\r\n";
		strWebExRequest += "<body>\r\n";
		strWebExRequest += "<bodyContent xsi:type=\"java:com.webex.service.binding.meeting.GetdownloadMeeting\" " +
			"xmlns:att=\"http://www.webex.com/schemas/2002/06/service/meeting\" " +
			"xsi:schemaLocation=\"http://www.webex.com/schemas/2002/06/service/meeting " +
			"http://www.webex.com/schemas/2002/06/service/meeting/meeting.xsd\">\r\n";
		strWebExRequest += "</bodyContent>\r\n";
		strWebExRequest += "</body>\r\n";
		strWebExRequest += "</serv:message>\r\n";

		// Browser, OS and NextURL of the request go into bodyContent.
		int docRoot = Node.getDocument(prequest).parseString(strWebExRequest);
		int bodyContent = Find.firstMatch(docRoot, "?<body><bodyContent>");
		// A request without children leaves bodyContent empty; otherwise every child, first
		// through last, is copied.
		if (Node.getFirstChild(prequest) != 0) {
			Node.duplicateAndAppendToChildren(Node.getFirstChild(prequest), Node.getLastChild(prequest), bodyContent);
		}
		strWebExRequest = Node.writeToString(docRoot, false);
		Node.delete(docRoot);

		if(webexLogger.isDebugEnabled()){
			// The password is masked before the request is logged; (?s) lets the match span line
			// breaks.
			webexLogger.debug("WebexRequest : " + strWebExRequest.replaceAll("(?s)<password>.*?</password>", "<password>*****</password>"));
		}
		return strWebExRequest;
	}

	/**
	 * The script is the first element of a successful reply's bodyContent; a failed reply is the
	 * service's reason.
	 */
	private String getScript(int pWBXResp) throws SOAPFault {
		// Any result other than Success, case ignored, raises the fault, including a missing
		// result (which defaults to ""). The fault carries the reply's reason, or "Operation
		// failed" when there is none.
		if(!"Success".equalsIgnoreCase(Find.firstData(pWBXResp, "?<serv:response><serv:result>", ""))) {
			throw new SOAPFault("WBXServer.Error", Find.firstData(pWBXResp, "?<serv:response><serv:reason>", "Operation failed"));
		}
		int bodyContent = Find.firstMatch(pWBXResp, "?<serv:body><serv:bodyContent>");
		// The script is the text of bodyContent's first element, or "" when it has no text.
		return Node.getData(Node.getFirstElement(bodyContent), "");
	}

	void commit() {
		if(webexLogger.isInfoEnabled()){
			webexLogger.info("Commiting WebEx Download Request");
		}
	}

	boolean prepare() {
		int responseNode = response.getXMLNode();

		try {
			String strWebExResponse = sendAndGet(process(request.getXMLNode()));

			if(webexLogger.isDebugEnabled()){
				webexLogger.debug("WebexResponse  :" + strWebExResponse);
			}

			// If WebEx User was not found, Access denied is returned in output string
			if(strWebExResponse.indexOf("Access denied") >= 0){
				throw new SOAPFault("WBXServer.Error", "WebEx User Not Found");
			}
			Document responseDoc = Node.getDocument(responseNode);
			int result = responseDoc.parseString(strWebExResponse);
			try {
				responseDoc.createTextElement("MeetingDownload", getScript(result), responseNode);
			} finally {
				Node.delete(result);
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
