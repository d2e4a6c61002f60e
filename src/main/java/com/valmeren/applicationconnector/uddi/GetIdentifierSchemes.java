package com.valmeren.applicationconnector.uddi;

import java.util.Hashtable;
import java.util.Iterator;

class GetIdentifierSchemes extends UDDIRequestHandler{

	/**
	 * Handle Method for Get Identifier Schemes.
	 * Calls UDDIProxyFactory() to list Identifier Schemes, formats it and returns that data.
	 * @throws UDDICallException
	 */	
	void handle() throws UDDICallException {
		
		Hashtable htIdentifierSchemes	=	null;
		
		
		//Call the getIdentifierSchemes method with current inquiryURL
		//Returning the list of identifier TModel Keys and their names
		htIdentifierSchemes	=	UDDIProxyFactory.getIdentifierSchemes(getInquiryURL());
		
		//Format and append the data to be sent		
		
		//Method Response format
		//<tuple><old><identifier><tmodelkey></tmodelkey><name></name></identifier></old></tuple>
		int iTupleTag = com.valmeren.xml.nom.Node.createElement("tuple", response);
		// All identifier schemes go into a single tuple/old pair, with one identifier element per
		// scheme.
		int iOldTag = com.valmeren.xml.nom.Node.createElement("old", iTupleTag);
		
		// Hashtable key order is unspecified, so the identifier elements come out in no fixed
		// order. Each one carries the key as tmodelkey and the mapped value as name.
		Iterator keysIterator	=	htIdentifierSchemes.keySet().iterator();
		int iIdentifier	=	0;
		String keyname = "";		
		while(keysIterator.hasNext())
		{
			iIdentifier	=	com.valmeren.xml.nom.Node.createElement("identifier", iOldTag);
			keyname = (String) keysIterator.next();
			com.valmeren.xml.nom.Node.createTextElement("tmodelkey", keyname, iIdentifier);
			com.valmeren.xml.nom.Node.createTextElement("name", (String)htIdentifierSchemes.get(keyname), iIdentifier);
		}//While		
	}//handle
	
}//GetIdentifierSchemes
