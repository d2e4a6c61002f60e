package com.valmeren.applicationconnector.uddi;

import com.valmeren.xml.nom.Node;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Handles the <code>GetCategorySchemesRequest</code> Iterates through categoryschemes hashtable
 * in the UDDIProxyFactory. Adds each categorysheme name into the response as a tuple
 */
class GetCategorySchemes extends UDDIRequestHandler {
	/**
	 * This field is never read. handle() uses the local oldNode instead.
	 */
	private int oldTagNode = 0;

	void handle() throws UDDICallException {
		
		Hashtable htCategorySchemes = UDDIProxyFactory.getCategorySchemes(getInquiryURL());
		// One tuple holds every scheme name. An empty table still yields a tuple with an empty old
		// element.
		int tupleNode = Node.createElement("tuple", response);
		int oldNode = Node.createElement("old", tupleNode);
		Iterator keysIterator = htCategorySchemes.keySet().iterator();
		while (keysIterator.hasNext()) {
			int categoryschemeNode = Node.createElement("categoryscheme", oldNode);
			String keyname = (String) keysIterator.next();
			// Only the values, the scheme names, go into the response. The keys are used just for
			// the lookup.
			Node.createTextElement("name", (String) htCategorySchemes.get(keyname), categoryschemeNode);
		}
	}
}
