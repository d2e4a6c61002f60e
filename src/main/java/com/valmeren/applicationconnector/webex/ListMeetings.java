package com.valmeren.applicationconnector.webex;

import com.valmeren.soap.SOAPFault;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.IOException;

/**
 * Sends a WebEx LstMeeting request built from the user's meeting element and turns each returned
 * meeting into a tuple/old entry of the SOAP response.
 */
class  ListMeetings extends WebExMethod{
	private String strMissingAttr;
	static CordysLogger webexLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.WebExService");


	/**
	 * Build the SOAP request for the service provider
	 * @param prequest node to the user request
	 * @return String representing the WebEx request
	 * @throws SOAPFault
	 */
	private String getWebExRequest(int prequest) throws SOAPFault,Exception{
		// The request is assembled as text and parsed again in createRequest, so every part added
		// here must keep the XML well formed.
		String strWebExRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
        strWebExRequest = strWebExRequest+ "<serv:message xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:serv=\"http://www.webex.com/schemas/2002/06/service\" " +
        		"xsi:schemaLocation=\"http://www.webex.com/schemas/2002/06/service http://www.webex.com/schemas/2002/06/service/service.xsd\">\r\n";
 		strWebExRequest = strWebExRequest+ "<header>\r\n";
		strWebExRequest = strWebExRequest+ "<securityContext>\r\n";
		strWebExRequest = strWebExRequest+ "<webExID>"+ escapeXml(mappedUserName) +"</webExID>\r\n";
		strWebExRequest = strWebExRequest+ "<password>"+ escapeXml(mappedUserPassword) +"</password>\r\n";
		strWebExRequest = strWebExRequest+ "<siteID>"+ siteID +"</siteID>\r\n";
		strWebExRequest = strWebExRequest+ "<partnerID>"+ escapeXml(strPartnerID) +"</partnerID>\r\n";
		strWebExRequest = strWebExRequest+ "</securityContext>\r\n";
		strWebExRequest = strWebExRequest+ "</header>\r\n";
		strWebExRequest = strWebExRequest+ "<body>\r\n";
		// The bodyContent element is left empty here; createRequest fills it with the caller's
		// search fields.
		strWebExRequest = strWebExRequest+ "<bodyContent xsi:type=\"java:com.webex.service.binding.meeting.LstMeeting\" xmlns:att=\"http://www.webex.com/schemas/2002/06/service/meeting\" " +
		                                   "xsi:schemaLocation=\"http://www.webex.com/schemas/2002/06/service/meeting http://www.webex.com/schemas/2002/06/service/meeting/meeting.xsd\">\r\n";
		strWebExRequest = strWebExRequest+ "</bodyContent>\r\n";
		strWebExRequest = strWebExRequest+ "</body>\r\n";
		strWebExRequest = strWebExRequest+ "</serv:message>\r\n";
		// createRequest copies the user's fields into bodyContent and returns the serialized
		// request.
		strWebExRequest =  createRequest(prequest,strWebExRequest) ;
		return strWebExRequest;
	}

	/**
	 * Fill all details(including userinfo mapping) to the webexRequest
	 * @param prequestNode node to the user request
	 * @param strRequest blank webexRequest template, which will be filled with details from the user request
	 * @return String strWebExRequest filled with details from the user request
	 * @throws SOAPFault
	 */

	private String createRequest(int prequestNode,String strRequest) throws Exception {
		// A fresh document is used, so the parsed template never enters the user's request
		// document.
		Document reqDoc = new Document();
		String strLstMeetingReq ="";
		//Copy All elements of the webexRequest to a new document node
		int docRoot =  reqDoc.parseString(strRequest);

		//body element of the request
		int bodyContent =  Find.firstMatch(docRoot,"<serv:message><body><bodyContent>");
		//meeting childnode of the user request
		int meeting = Node.getFirstChild(prequestNode);
		// Fields are copied only when the parsed template holds a bodyContent element.
		if (bodyContent > 0)
		{
			//append children of meeting to body element of webexRequest
			Node.duplicateAndAppendToChildren(Node.getFirstChild(meeting),Node.getLastChild(meeting),bodyContent);
		}

		// Check whether all the mandatory fields are present in the request
		if (!validateRequest(bodyContent)){
			// validateRequest always returns true here, so this fault is never raised for
			// ListMeetings.
			throw new SOAPFault("Server.NotImplememted","Mandatory Attributes "+ strMissingAttr.trim()+ " missing for ListMeetings");
		}
		strLstMeetingReq = Node.writeToString(docRoot,false);
		Node.delete(docRoot);
		return strLstMeetingReq;
	}

	/**
	 * Checks the user request for any missing mandatory fields
	 * (ListMeetings has none, so every request is accepted)
	 * @param reqNode node to the user request with mapped fields
	 * @return always true
	 */
	private boolean validateRequest(int reqNode){
		return true;
	}


	/**
	 * Build the SOAP response from the webex response
	 * @param pWBXResp node to the webex response
	 * @return int
	 * @throws SOAPFault
	 */
	private int getSoapResp(int pWBXResp) throws SOAPFault
	{
		// The leading "?" searches the whole subtree, not only direct children.
		int respNode = Find.firstMatch(pWBXResp,"?<serv:response>");
		if (respNode >0)
		{
			String strResult = Node.getDataElement(respNode,"serv:result",null);
			if(strResult.equalsIgnoreCase("Success"))
			{
				Document soapDoc = Node.getDocument(pWBXResp);
				int temp = soapDoc.createElement("temp");
				int num ;
				//List of Meeting details list ( LstMeeting)
				int bodyContent = Find.firstMatch(pWBXResp,"?<serv:bodyContent");
			    // The count is read before the loop because each meeting is moved out of
			    // bodyContent while looping.
			    num = Node.getNumChildren(bodyContent);
				//meeting details(meeting) object
				int objMeeting = Node.getFirstChild(bodyContent);

				for(int i=0; i<num;i++)
				{
					// The next sibling is taken before the move, since after appendToChildren the
					// node no longer sits under bodyContent.
					int nxtobjMeeting = Node.getNextSibling(objMeeting);
					int tuple = soapDoc.createElement("tuple",temp);
					int old = soapDoc.createElement("old",tuple);
					try
					{
						removeNameSpace(objMeeting);
					}
					catch(Exception e)
					{
						throw new SOAPFault("Error while parsing WebEx Response. ",e.getMessage());
					}
					// Moves the meeting under old, so each tuple holds exactly one meeting; three
					// meetings give three tuples.
					Node.appendToChildren(objMeeting,0,old);
					objMeeting = nxtobjMeeting;

				}
				// The caller appends only the children of temp, so the temp wrapper itself never
				// reaches the response.
				return temp;
			}
			else if(strResult.equalsIgnoreCase("Failure"))
			{
				int reason = Find.firstMatch(pWBXResp,"?<serv:response><serv:reason>");
				String strReason = Node.getData(reason);
				// This WebEx reason means an empty result, so it is returned as 0 with no fault.
				if (strReason.indexOf("No corresponding Meeting found") >=0)
				{
					return 0;
				}
				else if (reason > 0){
					throw new SOAPFault("WBXServer.Error",strReason);
				}
				else
					throw new SOAPFault("WBXServer.Error","Operation Failed");
			}
			else
			{
					// Any result other than Success or Failure yields 0, meaning no tuples.
					return 0;
			}
		} else {
            // Fallback for a reply whose response element has no serv prefix.
            respNode = Find.firstMatch(pWBXResp,"?<response>");
            if(respNode>0) {
                    throw new SOAPFault("WBXServer.Error",Node.getDataElement(respNode,"reason",null));
            }
            else
                throw new SOAPFault("WBXServer.Error","Operation failed");
		}
	}

	/**
	 * Function to remove namespaces from the xml tags
	 * Takes the node to the tag whose namespace is to be removed
	 * return nothing
	 *
	 */
	private void removeNameSpace(int meetingNode)throws Exception
	{
		// Children are handled before the node itself; a node of 0 is ignored.
		if(meetingNode>0)
		{
		//	get the no. of childrens of the node
			int num = Node.getNumChildren(meetingNode);
			if(num>0)
			{
				// get first child
				int child = Node.getFirstChild(meetingNode);
				for(int i =0; i< num; i++)
				{
					// recurse into the child
					removeNameSpace(child);
					// The sibling is read after the recursion, which renames but does not move the
					// child.
					child = Node.getNextSibling(child);
				}
			}
			String name = Node.getLocalName(meetingNode);
			// Only prefixed names yield a local name; others keep their current name.
			if(name !=null)
			Node.setName(meetingNode,name);
			int numAttr = Node.getNumAttributes(meetingNode);
			//get all the attributes present in the node
			String preFix = "";
			String attrLocalName = "";
			String attrName ="";
			String attrValue ="";
			for(int i=1;i<=numAttr;i++)
			{
				preFix =Node.getAttributePrefix(meetingNode,i);
				// Unprefixed attributes stay as they are.
				if((preFix ==null)||(preFix.equals("")))
					continue;
				attrLocalName = Node.getAttributeLocalName(meetingNode,i);
				//get the attribute name of the node where the attribute presnet
				attrName = Node.getAttributeName(meetingNode,i);
				attrValue = Node.getAttribute(meetingNode,attrName,"");
				// A nonzero return means the attribute was not removed, so the rename stops with
				// an exception.
				int removeAttribute =  Node.removeAttribute(meetingNode,attrName);
				if(removeAttribute != 0) //not 0 means attribute failed to remove
				{
					throw new Exception("Could not remove attribute with NameSpace.");
				}
				// The value is stored again under the local name, so xsi:type becomes type.
				Node.setAttribute(meetingNode,attrLocalName,attrValue);
			}
			return;
		}
    }


	/** This method will be called when the response should be commited.
	 * @return void
	 */
	 void commit()
	{
		// Nothing is done at commit beyond logging; all work happens in prepare.
		if(webexLogger.isInfoEnabled())
			webexLogger.info("Commiting WebEx ListMeetings Request");
	}

	 /** This method will be called when the response should be prepared.
	 * @return boolean
	 */
	 boolean prepare()
	{
		// Reset on every call so a message from an earlier request cannot leak into a fault.
		strMissingAttr="";
		String strWebExRequest = "";
		String strWebExResponse = "";
		int requestNode = request.getXMLNode();
		int responseNode = response.getXMLNode();

		try
		{
			strWebExRequest = getWebExRequest(requestNode);
			strWebExResponse = sendAndGet(strWebExRequest);
			if(webexLogger.isDebugEnabled())
				webexLogger.debug("WebexResponse  :" + strWebExResponse);
			// Checked on the raw text before parsing, turning this reply into a user-not-found
			// fault.
			if (strWebExResponse.indexOf("Access Denied") >=0)
			{
				throw new SOAPFault("WBXServer.Error", "WebEx User Not Found");
			}
			else
			{
			Document responseDoc = Node.getDocument(responseNode);
			int result =  responseDoc.parseString(strWebExResponse);
			int soapResp;
			try {
				soapResp = getSoapResp(result);
			} finally {
				Node.delete(result);
			}
			// Moves every tuple under the response node; the response text is parsed into the
			// response document first so the nodes can be moved there.
			Node.appendToChildren(Node.getFirstChild(soapResp),Node.getLastChild(soapResp),responseNode);
			return true;
			}
		}	catch(SOAPFault soapFault)
			{
				// Every failure becomes a SOAP fault on the response, and prepare returns false.
				response.createSOAPFault(soapFault.getFaultCode(), soapFault.getFaultString());
				return false;
			}catch(IOException ioException)
			{
				response.createSOAPFault("IOException", ioException.getMessage());
				return false;
			}
			catch(XMLException xmlException)
			{
				response.createSOAPFault("XMLException", xmlException.toString());
				return false;
			}
	         catch(Exception exception)
			{
				response.createSOAPFault("Exception", exception.toString());
				return false;
			}
	}




}
