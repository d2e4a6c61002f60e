/*
 * Connector entry point that returns a new Transaction for each SOAP transaction, without reading
 * the SOAP transaction argument.
 */
package com.valmeren.applicationconnector.java;

import com.valmeren.soap.ApplicationConnector;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.SOAPTransaction;

public class JavaCallHandler extends ApplicationConnector{
	public ApplicationTransaction createTransaction(SOAPTransaction soapTransaction){
		return new Transaction();
	}
}
