/*
 * Sends a WebEx request of type GethosturlMeeting for the meeting given by a meetingKey, and
 * returns the reply's content to the caller. prepare drives the exchange: process builds the
 * envelope from the credentials inherited from WebExMethod, createRequest fills and checks the
 * body, and sendAndGet sends it. getSoapResp then turns the parsed reply into a tuple/old/meeting
 * element that is appended to the response. Each failure ends as a SOAP fault on the response with
 * prepare returning false; commit only writes a debug line.
 */
package com.valmeren.applicationconnector.webex;

import com.valmeren.soap.SOAPFault;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.IOException;

class StartMeeting  extends WebExMethod
{
	/**
	 * Reset to empty at the start of each validateRequest call and set to the missing element's
	 * name when a check fails.
	 */
	private String strMissingAttr = "";

	static CordysLogger webexLogger = CordysLogger.getCordysLogger(
		"Cordys.Integrator.ApplicationConnector.WebExService");

	/**
	 * Returns the filled, validated request from createRequest; a SOAPFault from validation
	 * propagates to prepare.
	 */
	private String process(int prequest) throws SOAPFault,Exception
   	{
      		//Create WebEx Secuirty context

     		String strWebExRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";

	   	strWebExRequest += "<serv:message xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
	                	   +"xmlns:serv=\"http://www.webex.com/schemas/2002/06/service\" "
					   +"xsi:schemaLocation=\"http://www.webex.com/schemas/2002/06/service http://www.webex.com/schemas/2002/06/service/service.xsd\">\r\n";

	       	strWebExRequest += "<header>\r\n";
	       	strWebExRequest += "<securityContext>\r\n";
	 	strWebExRequest += "<webExID>"+escapeXml(mappedUserName)+"</webExID>\r\n";
                strWebExRequest += "<password>"+escapeXml(mappedUserPassword)+"</password>\r\n";
	       	strWebExRequest += "<siteID>"+siteID+"</siteID>\r\n";
	      	strWebExRequest += "<partnerID>"+escapeXml(strPartnerID)+"</partnerID>\r\n";
	       	strWebExRequest += "</securityContext>\r\n";
	       	strWebExRequest += "</header>\r\n";
	       	strWebExRequest += "<body>\r\n";
	       	// The xsi:type value selects the WebEx operation; the element stays empty until
	       	// createRequest appends the client's fields.
	       	strWebExRequest += "<bodyContent xsi:type=\"java:com.webex.service.binding.meeting.GethosturlMeeting\""
	  	     +" xmlns:att=\"http://www.webex.com/schemas/2002/06/service/meeting\""
	   	     +" xsi:schemaLocation=\"http://www.webex.com/schemas/2002/06/service/meeting"
	   	     +" http://www.webex.com/schemas/2002/06/service/meeting/meeting.xsd\">\r\n";
	 	//Add the content comes from the client
	 	strWebExRequest += "</bodyContent>\r\n";
	  	strWebExRequest += "</body>\r\n";
	  	strWebExRequest += "</serv:message>\r\n";

      		// create WebEx request
      		strWebExRequest = createRequest(prequest, strWebExRequest);
      		return strWebExRequest;
   	}

   	private String createRequest(int prequestNode, String strRequest) throws SOAPFault,Exception
   	{
       		String strGethosturlMeetingReq ="";
    		Document reqDoc = Node.getDocument(prequestNode);
    		// Parsed into the request's own document so the client's nodes can be duplicated into
    		// it; docRoot is deleted on both the failure and the success path.
    		int docRoot = reqDoc.parseString(strRequest);

       		int bodyContent = Find.firstMatch(docRoot,"?<body><bodyContent>");
       		// The client's meeting element is taken as the first child of the request node, and
       		// its children, first through last, are duplicated under bodyContent.
       		int meeting = Node.getFirstChild(prequestNode);
       		if(bodyContent > 0)
       		{
          		Node.duplicateAndAppendToChildren(Node.getFirstChild(meeting),
                                                	Node.getLastChild(meeting),
                                                	bodyContent);
       		}
        	// validate the request for valid  values
        	if(!validateRequest(bodyContent))
        	{
          		// The parsed template is removed before throwing so it does not remain in the
          		// request document.
          		Node.delete(docRoot);
          		throw new SOAPFault("Server.NotImplememted",
                                      		"Mandatory Attributes "+strMissingAttr.trim()+" missing for StartMeeting");
        	}

        	strGethosturlMeetingReq = Node.writeToString(docRoot,false);
        	Node.delete(docRoot);

	   	 // Only the logged copy has the password masked; the returned request keeps it.
	   	 if (webexLogger.isDebugEnabled())
	    {
	    	// mask the password before logging the request
	    	webexLogger.debug(strGethosturlMeetingReq.replaceAll("<password>.*?</password>", "<password>*****</password>"));
	    }

        	return strGethosturlMeetingReq;
    	}


    	/**
    	 * Only meetingKey is required: absent yields "meetingKey", present but empty yields
    	 * "meetingKey Value", and the caller throws with that name.
    	 */
    	private boolean validateRequest(int reqNode) throws SOAPFault
    	{
      		strMissingAttr = "";
       		int meetingKey = Find.firstMatch(reqNode,"?<meetingKey>");
       		if(meetingKey > 0)
       		{
          		if(Node.getData(meetingKey).equals(""))
          		{
              			strMissingAttr = "meetingKey Value";
              			return false;
          		}
        	}
       		else
       		{
           		strMissingAttr = "meetingKey";
          		return false;
       		}
       		return true;
	}

    	/**
    	 * On a Success result, in any case, builds a detached <tuple><old><meeting> chain and
    	 * appends each child of serv:body/serv:bodyContent under meeting after stripping its
    	 * namespace prefixes, then returns the tuple. Any other result, or a reply without
    	 * serv:response, throws WBXServer.Error with the server's reason or "Operation failed".
    	 */
    	private int getSoapResp(int pWBXResp) throws SOAPFault
    	{

      		//Parse the WebEx response
      		//Check for the following tags <serv:response> ;<response>

       		int respNode = Find.firstMatch(pWBXResp,"?<serv:response>");
       		if(respNode > 0)
       		{
           		String strResult = Node.getDataElement(respNode, "serv:result", null);
           		if(strResult.equalsIgnoreCase(("Success")))
           		{

                		Document soapDoc = Node.getDocument(pWBXResp);
                		int bodyContent = Find.firstMatch(pWBXResp,"?<serv:body><serv:bodyContent>");
                		int tuple  = soapDoc.createElement("tuple");
				int old = soapDoc.createElement("old",tuple);
                		int meeting = soapDoc.createElement("meeting",old);
                		int num = Node.getNumChildren(bodyContent);

                		int objMeeting = Node.getFirstChild(bodyContent);
                		for(int i =0; i < num; i++)
                		{
                    			// The count and the next sibling are read before each node is
                    			// appended under meeting, so the walk follows bodyContent's
                    			// children and not the node's new parent.
                    			int nxtobjMeeting = Node.getNextSibling(objMeeting);
                    			try
                    			{
                        			removeNameSpace(objMeeting);
                    			}
                    			catch(Exception e)
                    			{
                        			// Any failure while stripping prefixes is rethrown as a
                        			// SOAPFault so prepare reports it with the underlying message.
                        			throw new SOAPFault("Error while parsing WebEx Response. ",e.getMessage());
                    			}
                    			Node.appendToChildren(objMeeting,0,meeting);
                    			objMeeting = nxtobjMeeting;
                		}
               			return tuple;
           		}
           		else
            		{
             			int reason = Find.firstMatch(pWBXResp,"?<serv:response><serv:reason>");
             			if( reason > 0)
              				throw new SOAPFault("WBXServer.Error",Node.getData(reason));
             			else
              				throw new SOAPFault("WBXServer.Error","Operation failed");
            		}

       		}
       		else
       		{
          		respNode = Find.firstMatch(pWBXResp,"?<response>");
          		if(respNode > 0)
           			throw new SOAPFault("WBXServer.Error",Node.getDataElement(respNode, "reason", null));
          		else
           			throw new SOAPFault("WBXServer.Error","Operation failed");
       		}
    	}

  	/**
  	 * Walks depth first, handling children before their parent. Each element is renamed to its
  	 * local name, and each prefixed attribute is removed and set again under its local name with
  	 * the same value, so serv:x="1" becomes x="1". Unprefixed attributes are left as they are; a
  	 * failed removal throws.
  	 */
  	private void removeNameSpace(int meetingNode) throws Exception
   	{
	   	if(meetingNode > 0)
	   	{
		  	//first set children local names
		  	int num = Node.getNumChildren(meetingNode);
		  	if(num > 0)
		  	{
			 	int child = Node.getFirstChild(meetingNode);
			 	for(int i =0; i < num; i++)
			 	{
				    	removeNameSpace(child);
				    	child = Node.getNextSibling(child);
			 	}
		  	}
		  	//set local nameof the current node
		  	String name = Node.getLocalName(meetingNode);
		   	if(name != null)
			   	Node.setName(meetingNode,name);

		   	int numAttr = Node.getNumAttributes(meetingNode);
		   	String preFix = "";
		   	String attrLocalName = "";
		   	String attrName = "";
		   	String attrValue = "";

		  	// Attribute indexes start at 1 and run up to the count read before the loop.
		  	for(int i = 1; i <= numAttr ; i++)
		  	{

			 	preFix = Node.getAttributePrefix(meetingNode,i);
		    	if(preFix != null && !preFix.equals(""))
			   	{
				  	attrLocalName = Node.getAttributeLocalName(meetingNode,i);
				  	attrName = Node.getAttributeName(meetingNode,i);
			      		attrValue = Node.getAttribute(meetingNode,attrName,"");
				 	// A non-zero return from removeAttribute is treated as a failure.
				 	if(Node.removeAttribute(meetingNode,attrName) != 0)
				 	{
					    	throw new Exception("Could not remove attribute with NameSpace.");
				 	}
				 	else
				 	{
					    	Node.setAttribute(meetingNode,attrLocalName,attrValue);
				 	}
			   	}
		 	}
		}
   	}


	/**
	 *  Prepare the request for sending to WebEx server.
	 *
	 * @return  TRUE for success and FALSE for failure
	 */
	boolean prepare()
	{

		String        strWebExRequest="";
		String        strWebExResponse="";
		int           requestNode;
		int           responseNode;

		requestNode = request.getXMLNode();
		responseNode = response.getXMLNode();

		try
		{

	       		strWebExRequest = process(requestNode);
			strWebExResponse = sendAndGet(strWebExRequest);
			if(webexLogger.isDebugEnabled())
			{
		    		webexLogger.debug(strWebExResponse);
			}
			//check the response for access denied
		    	if(strWebExResponse.indexOf("Access denied") >= 0)
		     	{
		          	// The raw reply is searched for "Access denied" with exactly that case before
		          	// parsing, and a match is reported as an unknown WebEx user.
		          	throw new SOAPFault("WBXServer.Error","WebEx User Not Found");
		     	}
	      		Document responseDoc = Node.getDocument(responseNode);
		 	int result = responseDoc.parseString(strWebExResponse);
              	 	int soapResp;
              	 	// The finally block deletes the parsed reply whether or not getSoapResp
              	 	// throws; the tuple it returns was created by createElement and is not under
              	 	// that tree.
              	 	try {
              	 		soapResp = getSoapResp(result);
              	 	} finally {
              	 		Node.delete(result);
              	 	}
               	 	Node.appendToChildren(soapResp,responseNode);
			return true;
		}catch(SOAPFault soapFault)
		{
			// Each handler writes one fault to the response and returns false; the fault code is
			// the SOAPFault's own code or a label for the exception type.
			response.createSOAPFault(soapFault.getFaultCode(),soapFault.getFaultString());
			return false;
		}catch(IOException ioException)
		{
			response.createSOAPFault("IOException",ioException.getMessage());
			return false;
		}catch(XMLException xmlException)
		{
			response.createSOAPFault("XMLException",xmlException.toString());
			return false;
	    	}catch(Exception exception)
		{
			response.createSOAPFault("Exception",exception.toString());
			return false;
	    	}
	}

	/**
	 *  Call back method for commit(); only logs the commit.
	 */
	void commit()
	{
		if(webexLogger.isDebugEnabled())
		{
			webexLogger.debug("Commiting WebEx StartMeeting request");
		}
	}
}
