/*
 * Turns a delete request made of one or more Update tuples into a WebEx meeting-delete XML message
 * and checks the WebEx reply. process builds a template that carries the escaped credentials and
 * an empty bodyContent. createRequest parses that template into the first tuple's document, copies
 * each tuple's meeting key into its own bodyContent and validates it. getSoapResp reads the
 * service reply and returns 1 on success or throws a SOAPFault otherwise. validateRequest fills
 * strMissingAttr and createRequest reads it into the fault text, so that text depends on calls on
 * one instance not overlapping.
 */
package com.valmeren.applicationconnector.webex;

import com.valmeren.soap.SOAPFault;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.IOException;

class DeleteMeeting implements Meeting {

	private int siteID;
	private String strUserID;
	private String strPWD;
	private String strPID;
	/**
	 * Names of the mandatory values found missing by the last validateRequest call; each call
	 * resets it.
	 */
	private String strMissingAttr;

	static CordysLogger webexLogger = CordysLogger
			.getCordysLogger("Cordys.Integrator.ApplicationConnector.WebExService");

	public DeleteMeeting(int psiteID, String pUserID, String pPWD,
			String pPID) {
		siteID = psiteID;
		strUserID = pUserID;
		strPWD = pPWD;
		strPID = pPID;
		strMissingAttr = "";
	}

	
	public String process(int prequest) throws SOAPFault, IOException,
			XMLException, Exception {

		String strWebExRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
		strWebExRequest += "<serv:message xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
								"xmlns:serv=\"http://www.webex.com/schemas/2002/06/service\" " +
								"xsi:schemaLocation=\"http://www.webex.com/schemas/2002/06/service " +
										"http://www.webex.com/schemas/2002/06/service/service.xsd\">\r\n";

		strWebExRequest += "<header>\r\n";
		strWebExRequest += "<securityContext>\r\n";

		// Credentials pass through WebExMethod.escapeXml so that characters such as < or & keep
		// the message well-formed; siteID is numeric and needs no escaping.
		strWebExRequest += "<webExID>" + WebExMethod.escapeXml(this.strUserID) + "</webExID>\r\n";
		strWebExRequest += "<password>" + WebExMethod.escapeXml(strPWD) + "</password>\r\n";
		strWebExRequest += "<siteID>" + Integer.toString(siteID) + "</siteID>\r\n";
		strWebExRequest += "<partnerID>" + WebExMethod.escapeXml(strPID) + "</partnerID>\r\n";

		strWebExRequest += "</securityContext>\r\n";
		strWebExRequest += "</header>\r\n";
		strWebExRequest += "<body>\r\n";
		strWebExRequest += "<bodyContent xsi:type=\"java:com.webex.service.binding.meeting.DelMeeting\" " +
								"xmlns:att=\"http://www.webex.com/schemas/2002/06/service/meeting\" " +
								"xsi:schemaLocation=\"http://www.webex.com/schemas/2002/06/service/meeting " +
								"http://www.webex.com/schemas/2002/06/service/meeting/meeting.xsd\">\r\n";

		strWebExRequest += "</bodyContent>\r\n";
		strWebExRequest += "</body>\r\n";
		strWebExRequest += "</serv:message>\r\n";

		// Each tuple under an Update element becomes one bodyContent.
		int[] tuples = Find.match(prequest, "?<Update><tuple>");
		strWebExRequest = this.createRequest(tuples, strWebExRequest);

		return strWebExRequest;
	}

	private String createRequest(int prequest) {
		return "NotCalled";
	}

	private String createRequest(int ptuples[], String strRequest)
			throws SOAPFault, Exception {
		// The template is parsed with the document that owns the first tuple, so at least one
		// tuple is expected; the finally block frees the parsed tree whether the build succeeds or
		// throws.
		Document reqDoc = Node.getDocument(ptuples[0]);
		int docRoot = reqDoc.parseString(strRequest);
		try {
		int body = Find.firstMatch(docRoot, "?<body>");
		int bodyContent = Find
				.firstMatch(docRoot, "?<body><bodyContent>");

		for (int k = 0; k < ptuples.length; k++) {

			// The first tuple uses the template's own bodyContent; each later tuple works on
			// Node.clone of the previous bodyContent, which is attached to body only after it
			// validates.
			if (k > 0) {
				bodyContent = Node.clone(bodyContent, false);
			}

			int meetingKey = Find.firstMatch(ptuples[k], "<tuple><old><meeting><meetingkey>");
			if(meetingKey > 0)
			{
				// The request tuple's meetingkey tag is renamed in place to the meetingKey form
				// used in the WebEx body, and then a copy of it is appended to bodyContent.
				Node.setName(meetingKey, "meetingKey");
				Node.duplicateAndAppendToChildren(meetingKey, meetingKey, bodyContent);
				
			}

			if (!this.validateRequest(bodyContent)) {
				// A clone that fails validation is not yet in the tree, so it is deleted here; the
				// first bodyContent is freed together with docRoot.
				if (k > 0) {
					Node.delete(bodyContent);
				}
				throw new SOAPFault("Server.NotImplememted",
						"Mandatory Attributes " + strMissingAttr.trim()
								+ " missing for DeleteMeeting");
			}

			if (k > 0) {
				Node.appendToChildren(bodyContent, 0, body);
			}

		}
		String strDelMeetingReq = Node.writeToString(docRoot, false);

		if (webexLogger.isDebugEnabled()) {
			// Keep the credentials out of the log
			webexLogger.debug("Request " + strDelMeetingReq.replaceAll(
					"(?s)<password>.*?</password>", "<password>****</password>"));

		}

		return strDelMeetingReq;
		} finally {
			Node.delete(docRoot);
		}
	}

	/**
	 * Returns true only when a meetingKey element exists and has non-empty text; an empty one sets
	 * strMissingAttr to meetingKey Value, and a missing one sets it to meetingKey.
	 */
	private boolean validateRequest(int reqNode) {
		// Make sure all mandatory fields are present and correct.
		strMissingAttr = "";

		int meetingKey = Find.firstMatch(reqNode,
				"?<meetingKey>");
		if (meetingKey > 0) {
			if (Node.getData(meetingKey).equals(""))
			{
				strMissingAttr += "meetingKey Value";
				return false;
			}	
			return true;
		}
		strMissingAttr = "meetingKey";
		return false;
	}

	/**
	 * A reply under serv:response reports success through serv:result, compared
	 * case-insensitively, and otherwise faults with the serv:reason text if present; a reply with
	 * an unprefixed response element always faults with its reason.
	 */
	public int getSoapResp(int pWBXResp) throws SOAPFault {
		int respNode = Find.firstMatch(pWBXResp,
				"?<serv:response>");
		if (respNode > 0) {
			String strResult = Node.getDataElement(respNode,
					"serv:result", null);
			if (strResult.equalsIgnoreCase("Success")) {
				return 1;// Success
			}
			int reason = Find.firstMatch(pWBXResp,
					"?<serv:response><serv:reason>");
			if (reason > 0) {
				throw new SOAPFault("WBXServer.Error", Node.getData(reason));
			}
			throw new SOAPFault("WBXServer.Error", "Operation failed");

		}
		respNode = Find
				.firstMatch(pWBXResp, "?<response>");
		if (respNode > 0) {
			throw new SOAPFault("WBXServer.Error", Node.getDataElement(
					respNode, "reason", null));
		}
		// Neither form of response element was found.
		throw new SOAPFault("WBXServer.Error", "Operation failed");
	}

}
