package com.valmeren.applicationconnector.uddi;

import java.util.Iterator;
import java.util.Set;

class GetUBRList extends UDDIRequestHandler {

	/**
	 * Handle Method for getUBRList.
	 * Calls UDDIProxyFactory to list the UBRs, formats them and return the list of UBRs
	 * @throws UDDICallException
	 */
	void handle() throws UDDICallException {
		// Each registered inquiry URL produces its own tuple/old/ubr block, so the response holds
		// one tuple per UBR. A null key set fails with Server.Internal, while an empty set yields
		// an empty response without error.
		Set inquiryURLSet		=	UDDIProxyFactory.getKeys();
		String key				=	"";
		UDDIProxyInfo proxyInfo =	null;

		if (inquiryURLSet != null) {
			Iterator keyIterator = inquiryURLSet.iterator();
			while (keyIterator.hasNext()) {				
				//Get the inquirURL key
				key				= (String) keyIterator.next();
				
				//Get the UBR proxy info associated with this Inquiryurl
				proxyInfo 		= UDDIProxyFactory.getProxyInfo(key);
				
				//Format and append the data to be sent
		
				//Method Response format
				//<tuple>
				//	<old>
				//		<ubr>
				//			<inquiryurl></inquiryurl>
				//			<description></description>
				//			<privatecategorylocation></privatecategorylocation>
				//			<privateidentifierlocation></privateidentifierlocation>
				//		</ubr>
				//	</old>
				//</tuple>
				
				int iTupleTag 	  = com.valmeren.xml.nom.Node.createElement("tuple",	response);
				int iOldTag 	  = com.valmeren.xml.nom.Node.createElement("old", 	iTupleTag);
				int iUBRTag		  = com.valmeren.xml.nom.Node.createElement("ubr", 	iOldTag);
				// The inquiryurl value is the registry key itself, not a field of the proxy info.
				com.valmeren.xml.nom.Node.createTextElement("inquiryurl",			 key			,iUBRTag);
				com.valmeren.xml.nom.Node.createTextElement("description", 		 proxyInfo.description			,iUBRTag);
				com.valmeren.xml.nom.Node.createTextElement("privatecategorylocation", proxyInfo.privateCategoryLocation			,iUBRTag);
				com.valmeren.xml.nom.Node.createTextElement("privateidentifierlocation",proxyInfo.privateIdentifierLocation			,iUBRTag);
			}
		}//If inquiryURLSet
		else {
			throw new UDDICallException(	"Server.Internal",	"No UBRs are registered yet.");
		}//else inquiryURLSet
		
	}//handle
}
