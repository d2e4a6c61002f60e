/*
 * Handles DotnetCall SOAP requests. It passes the request node, the response node and the method's
 * implementation node to DotNetRuntime.invoke, which fills in the response. If the runtime reports
 * failure without writing a SOAP fault, a dependency fault is added, and any exception becomes an
 * unknown-error fault. The runtime's status is returned, so the result is false on failure or when
 * an exception occurs before the runtime returns.
 */
package com.valmeren.applicationconnector.dotnet;

import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.BodyBlock;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

class Transaction implements ApplicationTransaction {
	static CordysLogger dotnetLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.DotNETCallService");

	public void commit() {
	}

	public void abort() {
	}

	public boolean canProcess(String methodName) {
		return "DotnetCall".equals(methodName);
	}

	private boolean Invoke(int requestNode, int responseNode, int implementation) {
		return DotNetRuntime.invoke(requestNode, responseNode, implementation);
	}

	public boolean process(BodyBlock bodyIn, BodyBlock bodyOut) {
		boolean status = false;

		Document doc = null;
		try {
			int responseNode = bodyOut.getXMLNode();
			int request = bodyIn.getXMLNode();
			int reqImplementation = bodyIn.getMethodDefinition().getImplementation();
			if (dotnetLogger.isInfoEnabled()) {
				dotnetLogger.info(new StringBuffer().append("Request received to the .NETCall Service is ..\n").append(Node.writeToString(request, true)).toString());
			}
			status = Invoke(request, responseNode, reqImplementation);
			// The dependency fault is added only when the runtime returned false and no SOAP:Fault
			// is found in the response, so a fault the runtime already wrote is not added twice.
			if ((!status) && (Find.firstMatch(responseNode, "?<SOAP:Fault>") == 0)) {
				if (dotnetLogger.isErrorEnabled()) {
					dotnetLogger.error(".NET Connector : dependant file or assembly not found in the Path /Global Assembly Cache -verify xmlForDotnet.dll is registered in the GAC");
				}
				bodyOut.createSOAPFault("Server.Dependancy", "\n.NET Connector\tdependant file or assembly not found in the Path /Global Assembly Cache");
			}
			if (dotnetLogger.isInfoEnabled())
				dotnetLogger.info(new StringBuffer().append("Response from .NETCall Service is ..\n").append(Node.writeToString(responseNode, true)).toString());
		} catch (Exception e) {
			if (dotnetLogger.isErrorEnabled()) {
				dotnetLogger.error(".NET Native Exception  : Failed to invoke the Method", e);
			}
			// The exception text is added as a text child of the fault element.
			doc = new Document();
			int fault = bodyOut.createSOAPFault("Server.UnKnown", ".NET Native Exception");
			doc.createText(e.toString(), fault);
			doc = null;
		}

		return status;
	}
}
