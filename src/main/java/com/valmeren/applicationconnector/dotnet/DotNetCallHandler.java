/*
 * Connector for .NET calls: each SOAP transaction gets a new Transaction, open only logs a debug
 * message, and close does nothing.
 */
package com.valmeren.applicationconnector.dotnet;

import com.valmeren.soap.ApplicationConnector;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.Processor;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.logger.CordysLogger;

public class DotNetCallHandler extends ApplicationConnector {
	static CordysLogger dotnetLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.DotNETCallService");

	public DotNetCallHandler() {
	}

	/**
	 * The SOAP transaction is not used; every Transaction is built the same way.
	 */
	public ApplicationTransaction createTransaction(SOAPTransaction st) {
		return new Transaction();
	}

	public void open(Processor p) {
		if (dotnetLogger.isDebugEnabled()) {
			dotnetLogger.debug("Dotnet  application connector opened");
		}
	}

	public void close(Processor p) {
	}

}
