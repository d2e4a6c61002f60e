/*
 * Handles an Update request by choosing the WebEx operation from what the request tuple holds.
 * Only <new> creates a meeting through NewMeeting, both <new> and <old> change one through
 * SetMeeting, and only <old> deletes one through DeleteMeeting. prepare builds the request with
 * the chosen object, sends it, and passes the parsed reply to that same object's getSoapResp. On
 * success the request tuple, with any result node added, goes into the response; failures become
 * SOAP faults and prepare returns false.
 */
package com.valmeren.applicationconnector.webex;

import com.valmeren.soap.SOAPFault;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.IOException;

class Update extends WebExMethod
{
	static CordysLogger webexLogger = CordysLogger.getCordysLogger(
		"Cordys.Integrator.ApplicationConnector.WebExService");

   	/**
   	 *  Prepare the request for sending to WebEx server.
   	 *
   	 * @return  TRUE for success and FALSE for failure
     */
	boolean prepare()
	{
		String        strWebExRequest = "";
		String        strWebExResponse = "";
		int           requestNode;
		int           responseNode;
		NewMeeting    newMeeting = null;
		DeleteMeeting delMeeting = null;
		SetMeeting    setMeeting = null;

		requestNode = request.getXMLNode();
		responseNode = response.getXMLNode();

		int newTag = Find.firstMatch(requestNode,"<Update><tuple><new>");
		int oldTag = Find.firstMatch(requestNode,"<Update><tuple><old>");
		int reqTuple = Find.firstMatch(requestNode,"<Update><tuple>");
		// A tuple with neither <new> nor <old> is rejected at once as an invalid request.
		if(newTag > 0 || oldTag > 0)
		{
			try
			{
				if(newTag != 0)
				{
					if(oldTag == 0)
					{
						newMeeting = new NewMeeting(siteID, mappedUserName, mappedUserPassword, strPartnerID);
						strWebExRequest = newMeeting.process(requestNode);
					}
					else
					{
						setMeeting = new SetMeeting(siteID, mappedUserName, mappedUserPassword, strPartnerID);
						strWebExRequest = setMeeting.process(requestNode);
					}
				}
				else
				{
					delMeeting = new DeleteMeeting(siteID, mappedUserName, mappedUserPassword, strPartnerID);
					strWebExRequest = delMeeting.process(requestNode);
				}
				strWebExResponse = sendAndGet(strWebExRequest);
				if(webexLogger.isDebugEnabled())
				{
					webexLogger.debug(strWebExResponse);
				}
				//check the response for access denied
				if(strWebExResponse.indexOf("Access Denied") >= 0)
				{
					// This check matches "Access Denied" with a capital D.
					throw new SOAPFault("WBXServer.Error","WebEx User Not Found");
				}
				Document responseDoc = Node.getDocument(responseNode);
				int result = responseDoc.parseString(strWebExResponse);
				try {
				int soapResp = 0;
				// The same newTag and oldTag tests are repeated after sending, so getSoapResp is
				// called on the object that built the request.
				if(newTag != 0)
				{
					if(oldTag == 0)
					{
						soapResp = newMeeting.getSoapResp(result);
						// For a create, the <new> element is removed and the result node is added
						// to the tuple returned in the response.
						Node.delete(newTag);
						Node.appendToChildren(soapResp,reqTuple);
						Node.appendToChildren(reqTuple,responseNode);
					}
					else
					{
						soapResp = setMeeting.getSoapResp(result);
						if(soapResp > 0)
						{
							Node.appendToChildren(soapResp , reqTuple);
							Node.appendToChildren(reqTuple,responseNode);
						}
					}
				}
				else
				{
					int retValue = delMeeting.getSoapResp(result);
					// The tuple is added to the response only when the delete result is 1.
					if(retValue == 1)
					{
						Node.appendToChildren(reqTuple,responseNode);
					}
				}
				} finally {
					Node.delete(result);
				}
				return true;
			}catch(SOAPFault soapFault)
			{
				int soapDetails = response.createSOAPFault(soapFault.getFaultCode(),soapFault.getFaultString());
				// For a SOAPFault, the request tuple is attached under the fault node that
				// createSOAPFault returns.
				Node.appendToChildren(reqTuple,soapDetails);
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
		else
		{
			response.createSOAPFault("Server.NotImplemented","Invalid Request");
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
			webexLogger.debug("Committing WebEx Update Request");
		}
   	}
}
