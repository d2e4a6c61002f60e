package com.valmeren.applicationconnector.webex;

import com.valmeren.soap.SOAPFault;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * Builds a WebEx CreateMeeting request from the tuple/new/meeting element of the user request and
 * returns the created meeting.
 */
class NewMeeting  implements Meeting
{
	private int siteID ;
	private String strUserID ;
	private String strPWD ;
	private String strPID ;
	private String strMissingAttr;
	static CordysLogger webexLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.WebExService");


	/**
	 * Constructor for the NewMeeting Method
	 * @param  psiteID ,pUserID , pPWD ,  pPID  - site specific details
	 */
 public NewMeeting (int psiteID,String pUserID, String pPWD , String pPID)
	{
		siteID = psiteID;
		strUserID = pUserID;
		strPWD = pPWD;
		strPID = pPID;
		strMissingAttr = "";
	}


	/**
	 * Build the SOAP request for the service provider
	 * @param prequest node to the user request
	 * @return String representing the WebEx request
	 * @throws SOAPFault
	 */

	public String process(int prequest) throws SOAPFault,Exception{
		String strWebExRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
        strWebExRequest = strWebExRequest+ "<serv:message xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:serv=\"http://www.webex.com/schemas/2002/06/service\" " +
        		"xsi:schemaLocation=\"http://www.webex.com/schemas/2002/06/service http://www.webex.com/schemas/2002/06/service/service.xsd\">\r\n";
 		strWebExRequest = strWebExRequest+ "<header>\r\n";
		strWebExRequest = strWebExRequest+ "<securityContext>\r\n";
		strWebExRequest = strWebExRequest+ "<webExID>"+ WebExMethod.escapeXml(strUserID) +"</webExID>\r\n";
		strWebExRequest = strWebExRequest+ "<password>"+ WebExMethod.escapeXml(strPWD) +"</password>\r\n";
		strWebExRequest = strWebExRequest+ "<siteID>"+ siteID +"</siteID>\r\n";
		strWebExRequest = strWebExRequest+ "<partnerID>"+ WebExMethod.escapeXml(strPID) +"</partnerID>\r\n";
		strWebExRequest = strWebExRequest+ "</securityContext>\r\n";
		strWebExRequest = strWebExRequest+ "</header>\r\n";
		strWebExRequest = strWebExRequest+ "<body>\r\n";
		strWebExRequest = strWebExRequest+ "<bodyContent xsi:type=\"java:com.webex.service.binding.meeting.CreateMeeting\" xmlns:att=\"http://www.webex.com/schemas/2002/06/service/meeting\"" +
		                                   " xsi:schemaLocation=\"http://www.webex.com/schemas/2002/06/service/meeting http://www.webex.com/schemas/2002/06/service/meeting/meeting.xsd\">\r\n";
		strWebExRequest = strWebExRequest+ "</bodyContent>\r\n";
		strWebExRequest = strWebExRequest+ "</body>\r\n";
		strWebExRequest = strWebExRequest+ "</serv:message>\r\n";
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
	private String createRequest(int prequestNode,String strRequest) throws Exception,SOAPFault{
		// Unlike ListMeetings, the template is parsed into the user request's own document.
		Document reqDoc = Node.getDocument(prequestNode);
		int newNode =0;
		String strNewMeetingReq ="";
		//Parse the webexRequest template into the document of the user request
		int docRoot =  reqDoc.parseString(strRequest);
		try {

		//body element of the request
		int bodyContent =  Find.firstMatch(docRoot,"<serv:message><body><bodyContent>");

		if (bodyContent > 0)
		{
			//get the New Meeting node
 			newNode = Find.firstMatch(prequestNode,"?<tuple><new><meeting>");
			//append children of meeting to body element of webexRequest
			Node.duplicateAndAppendToChildren(Node.getFirstChild(newNode),Node.getLastChild(newNode),bodyContent);

		}

		// Check whether all the mandatory fields are present in the request
		if (!validateRequest(bodyContent)){
			throw new SOAPFault("Server.NotImplememted","Mandatory Attributes "+ strMissingAttr.trim()+ " missing for NewMeeting");
		}
		strNewMeetingReq = Node.writeToString(docRoot,false);
		if(webexLogger.isDebugEnabled())
			 webexLogger.debug("WebexRequest :"+strNewMeetingReq.replaceAll("(?s)<password>.*?</password>", "<password>****</password>"));

		return strNewMeetingReq;
		} finally {
			Node.delete(docRoot);
		}
	}

	/**
	 * Checks the user request for any missing mandatory fields
	 * @param reqNode node to the user request with mapped fields
	 * @return true/false
	 */
	private boolean validateRequest(int reqNode)
	{
		//check for mandatory fields
		if(reqNode>0)
		{
		//  <metaData> <confName> check
		int metaData = Find.firstMatch(reqNode,"?<metaData>");
		if(metaData>0)
		{
			int confName = Find.firstMatch(metaData,"fChild<confName>");
			if (confName >0)
			{
				// An element holding only an empty string counts as missing.
				if(!(Node.getData(confName).equals("")))
				{
					/*do nothing*/
				}
				else
				{
					strMissingAttr = "confName Value";
					return false;
				}
			}
			else
			{
				strMissingAttr = "confName";
				return false;
			}
		/*	 <metaData> <meetingType> check */
		int meetingType = Find.firstMatch(metaData,"fChild<meetingType>");
		if(meetingType >0)
		{
			if(!(Node.getData(meetingType).equals("")))
			{
				/*do nothing*/
			}
			else
			{
				strMissingAttr = "meetingType Value";
				return false;
			}
		}
		else
		{
			strMissingAttr = "meetingType";
			return false;
		}

		// <participants> <attendees> <attendee> <person> <name>
		int attendee = Find.firstMatch(reqNode,"?<participants><attendees><attendee>");
		// Attendees are optional, but when one exists its person must carry a name and an email.
		if (attendee>0)
		{
			// Searched again from reqNode, so only the first matching person is checked.
			int person = Find.firstMatch(reqNode,"?<participants><attendees><attendee><person>");
			if (person>0)
			{
				int name = Find.firstMatch(person,"?<name>");
				if (name>0)
				{
					if(!Node.getData(name).equals(""))
					{
						/*do nothing*/
					}
					else
					{
						strMissingAttr = "name Value";
						return false;
					}
				}
				else
				{
					strMissingAttr = "name";
					return false;
				}
				//<person> <email>
				int email = Find.firstMatch(person,"?<email>");
				if (email >0)
				{
					if(!Node.getData(email).equals(""))
					{
						/*do nothing*/
					}
					else
					{
						strMissingAttr = "email Value";
						return false;
					}
				}
				else
				{
					strMissingAttr = "email";
					return false;
				}

			}
			else
			{
				strMissingAttr = "person";
				return false;
			}
		}
		//<enableOptions> must for creating a meeting
		int enableOptions = Find.firstMatch(reqNode,"?<enableOptions>");
		if( enableOptions > 0 )
		{
			/*do nothing*/
		}
		else
		{
			strMissingAttr = "enableOptions";
			return false;
		}
		//<schedule> <startDate>
		int schedule = Find.firstMatch(reqNode,"?<schedule>");
		if (schedule >0)
		{
			int startDate = Find.firstMatch(schedule,"?<startDate>");
			if(startDate >0 )
			{
			  if(!Node.getData(startDate).equals(""))
			  {
				  /*do Nothing*/
			  }
			  else
			  {
			  strMissingAttr = "startDate Value";
			  return false;
			  }
			}
			else
			{
				strMissingAttr = "startDate";
				return false;
			}
			//<repeat> <repeatType>
			int repeat = Find.firstMatch(reqNode,"?<repeat>");
			if (repeat >0)
			{
				int repeatType = Find.firstMatch(repeat,"?<repeatType>");
				if (repeatType >0)
				{
					if(!Node.getData(repeatType).equals(""))
					  {
						/*do nothing*/
					  }
					else
					{
						strMissingAttr = "repeatType Value";
						return false;
					}
				}
				else
				{
					strMissingAttr = "repeatType";
					return false;
				}
			}
			// <remind> <enableReminder>
			int remind = Find.firstMatch(reqNode,"?<remind>");
			if (remind > 0)
			{
				int enableReminder = Find.firstMatch(remind,"?<enableReminder>");
				if(enableReminder > 0)
				{
					if(!Node.getData(enableReminder).equals(""))
								  {
									/*do nothing*/
								  }
								else
								{
									strMissingAttr = "enableReminder Value";
									return false;
								}
				}
				else
				{
					strMissingAttr = "enableReminder";
					return false;
				}
			}
		return true;
		}
		else
		{
			strMissingAttr = "schedule";
			return false;
		}
		}
		else
		{
			strMissingAttr = "metaData";
			return false;
		}
		}
		else
		{
		// A node of 0 fails without setting strMissingAttr, so the fault names no field.
		return false;	}
	}

	/**
	 * Build the SOAP response from the webex response
	 * @param pWBXResp node to the webex response
	 * @return int
	 * @throws SOAPFault
	 */
	public int getSoapResp(int pWBXResp)throws SOAPFault
	{
		int respNode = Find.firstMatch(pWBXResp,"?<serv:response>");
		int reason =0;
		Document respDoc =  Node.getDocument(pWBXResp);
		if (respNode >0)
		{
			String strResult = Node.getDataElement(respNode,"serv:result",null);
			if(strResult.equalsIgnoreCase("Success"))
			{
				// Only a bodyContent under serv:body is accepted; without it the reply yields 0.
				int bodyContent = Find.firstMatch(pWBXResp,"?<serv:body><serv:bodyContent>");
			    if (bodyContent>0)
				{
            		int meeting = respDoc.createElement("meeting");
					// The first child of bodyContent is taken as the result and renamed to its
					// local name.
					int meetingKey = Node.getFirstChild(bodyContent);
					String name = Node.getLocalName(meetingKey);
					if (name !=null)
						Node.setName(meetingKey,name);
					// The returned node is moved under a new meeting element, which is what the
					// caller receives.
					Node.appendToChildren(meetingKey,meeting);
					return meeting;
			    }
				else
				{
					return 0;
				}
		    }
		else
		{
					 reason = Find.firstMatch(pWBXResp,"?<serv:response><serv:reason>");
			if (reason >0)
			{
				throw new SOAPFault("WBXServer.Error",Node.getData(reason));
			}
			else
			{
				throw new SOAPFault("WBXServer.Error","Operation failed");
			}

		}	}
		else
		{
			respNode = Find.firstMatch(pWBXResp,"?<response>");
			if(respNode>0)
			{
				throw new SOAPFault("WBXServer.Error",Node.getDataElement(respNode,"reason",null));
			}
			else
				throw new SOAPFault("WBXServer.Error","Operation failed");
		}

}

}
