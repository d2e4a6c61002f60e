/*
 * Runs a UDDI find_business search through the handler's proxy, using the name, discovery URL,
 * identifier, category, tModel, qualifier and row-limit criteria from the base handler. It then
 * writes one tuple/old/business element into the response for each business found. UDDI errors
 * become Client.Invalid faults and transport errors become Server.CommunicationFailure faults, and
 * both keep the exception text and message.
 */
package com.valmeren.applicationconnector.uddi;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Node;

import java.util.Vector;

import org.uddi4j.UDDIException;
import org.uddi4j.response.BusinessInfo;
import org.uddi4j.response.BusinessList;
import org.uddi4j.transport.TransportException;

/**
 * Handles the <code>FindBusines</code> request .
 */
class FindBusiness extends UDDIRequestHandler {
    
    /**
     * The Logger that is used.
     */
    static CordysLogger uddiLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.UDDICallService");
    
	/**
	 * This method does the actual handling of this UDDI command.
	 * 
	 */
	void handle() throws UDDICallException {
		Vector bInfoVector = null;
		try {
            if (uddiLogger.isInfoEnabled()) {
                uddiLogger.info("Executing FindBusiness Method");
            }
			BusinessList businesslist = getProxy().find_business(getNameVector(), getDiscoveryURLs(), getIdentifierBag(),
					getCategoryBag(), getTModelBag(), getQualifiers(), getResultRows());
			
			// The list is read while still inside the try block, but only the UDDI and transport
			// exceptions are turned into faults.
			bInfoVector = businesslist.getBusinessInfos().getBusinessInfoVector();
			
		} catch (UDDIException e) {
			throw new UDDICallException("Client.Invalid", e.toString(), e.getMessage());
		} catch (TransportException e) {
			throw new UDDICallException("Server.CommunicationFailure", e.toString(), e.getMessage());
		}
		// When the search finds nothing, no tuple is added and the response stays empty without
		// any fault.
		if (bInfoVector != null && bInfoVector.size() > 0) {
			for (int i1 = 0; i1 < bInfoVector.size(); i1++) {
				// Each hit gets its own tuple, so three businesses found give three tuple elements
				// under response.
				int tupleNode = Node.createElement("tuple", response);
				int oldTagNode = Node.createElement("old", tupleNode);
				BusinessInfo businessinfo = (BusinessInfo) bInfoVector.elementAt(i1);
				int businessTagNode = Node.createElement("business", oldTagNode);
				Node.createTextElement("businesskey", businessinfo.getBusinessKey(), businessTagNode);
				Node.createTextElement("defaultdescription", businessinfo.getDefaultDescriptionString(), businessTagNode);
				// The default name and description are copied as the proxy returns them, with no
				// lookup or change.
				Node.createTextElement("defaultnamestring", businessinfo.getDefaultNameString(), businessTagNode);
			}
		}
	}
}
