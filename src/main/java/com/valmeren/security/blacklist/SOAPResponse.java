/*
 * The response-side counterpart of SOAPRequest: a thread that drains reply nodes, finds the user
 * through the message ID cached by the request thread, and sorts SOAP faults into counters on that
 * user's session.
 */
package com.valmeren.security.blacklist;

import com.valmeren.util.Queue;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

class SOAPResponse extends SOAPRequest
{
	Queue soapResponses= new Queue(Integer.MAX_VALUE);
	
	void updateSOAPResponse(int node)
	{
		soapResponses.put(new Integer(node));
	}
	
	public void run()
	{
		while(!Thread.interrupted())
		{
			int response= ((Integer)soapResponses.get()).intValue();
			updateStattistics(response);
			if(response > 0)
                Node.delete(response);
		}
	}
	
	/**
	 * SOAPRequest's method of this name is private, so this is a separate method rather than an
	 * override; run calls it directly.
	 */
	void updateStattistics(int node)
	{
		String user = (String)massageIDCache.get(getMessageID(node));
		UserSession session = UserSession.getSession(user);
		// The ID entry is dropped once used, so a second reply with the same ID finds no user.
		massageIDCache.remove(getMessageID(node));
		int soapFault = Find.firstMatch(node, "?<SOAP:Fault>");
		session.numMessagesReceived++;
		if(soapFault > 0)
		{
			int faultCode = Find.firstMatch(soapFault, "?<SOAP:faultcode>");
			String errorCode = Node.getData(faultCode,"<nothing/>");
			// Compared ignoring case: Client.AccessDenied counts as an unknown user and
			// Server.Timeout as a timeout. Any other fault code counts as a generic SOAP fault.
			if(errorCode.equalsIgnoreCase("Client.AccessDenied"))
			{
				session.numUnknownUser++;
			}
			else if(errorCode.equalsIgnoreCase("Server.Timeout"))
			{
				session.numTimeoutErrors++;
			}
			else 
			{
				session.numSoapFaults++;
			}
		}
	}
}
