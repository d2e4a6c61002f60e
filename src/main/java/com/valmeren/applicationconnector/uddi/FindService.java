/*
 * Runs a UDDI find_service search for one business key and the requested service names, and writes
 * one tuple/old/service element into the response for each service found. UDDI errors become
 * Client.Invalid faults and transport errors become Server.CommunicationFailure faults.
 */
package com.valmeren.applicationconnector.uddi;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Node;

import java.util.Vector;

import org.uddi4j.UDDIException;
import org.uddi4j.response.ServiceInfo;
import org.uddi4j.response.ServiceList;
import org.uddi4j.transport.TransportException;

/**
 * Handles the <code>FindServiceRequest</code>
 */
class FindService extends UDDIRequestHandler {
    
    /**
     * The Logger that is used.
     */
    static CordysLogger uddiLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.UDDICallService");
    
	/**
	 * This method does the actual handling of this UDDI command.
	 */
	void handle() throws UDDICallException {
		ServiceList sList = null;
		try {
			// If the businesskey element has no data, an empty string is sent as the key instead
			// of failing here.
			String businessKey = Node.getDataWithDefault(getKey("businesskey"),"");
            if (uddiLogger.isInfoEnabled()) {
                uddiLogger.info("Contatcting UBR for Finding Service"+businessKey);
            }
			// All servicename elements are collected and turned into a name vector by Util, so
			// several names can be searched in one call.
			sList = getProxy().find_service(businessKey, Util.getNameVector(getKeys("servicename")), getCategoryBag(),
					getTModelBag(), getQualifiers(), getResultRows());
		} catch (UDDIException e) {
			throw new UDDICallException("Client.Invalid", e.toString(), e.getMessage());
		} catch (TransportException e) {
			throw new UDDICallException("Server.CommunicationFailure", e.toString(), e.getMessage());
		}

		// The service list is read outside the try block, so only the find_service call itself is
		// turned into a UDDI fault.
		Vector sInfoVector = sList.getServiceInfos().getServiceInfoVector();
		// When no services are found, the response is left without tuples.
		if (sInfoVector.size() > 0) {
			for (int i = 0; i < sInfoVector.size(); i++) {
				ServiceInfo sInfo = (ServiceInfo) sInfoVector.elementAt(i);
				int tupleNode = Node.createElement("tuple", response);
				int oldTagNode = Node.createElement("old", tupleNode);
				int serviceNameTag = Node.createElement("service", oldTagNode);
				Node.createTextElement("businesskey", sInfo.getBusinessKey(), serviceNameTag);
				Node.createTextElement("servicekey", sInfo.getServiceKey(), serviceNameTag);
				// Each service element holds its owning business key next to its own key, so every
				// result can be traced to its business.
				Node.createTextElement("defaultnamestring", sInfo.getDefaultNameString(), serviceNameTag);
			}
		} 
	}
}
