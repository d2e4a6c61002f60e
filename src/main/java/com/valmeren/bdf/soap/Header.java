/*
 * SOAP header element that finds or creates the valmeren header child, and whose factory turns the
 * header tag into that class.
 */
package com.valmeren.bdf.soap;

import com.valmeren.bdf.TypesafeDocument;
import com.valmeren.bdf.TypesafeElement;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * SOAP header, which holds at most one valmeren header that callers use.
 */
public class Header extends TypesafeElement
{
	public static final String TAG = "SOAP:Header";

	public Header(TypesafeDocument document)
	{
		super(document, "http://schemas.xmlsoap.org/soap/envelope/", TAG);
	}

	public com.valmeren.bdf.valmeren.Header getEIBHeader(boolean create)
	{
		Node n = getFirstChild();
		while(n != null)
		{
			if(n instanceof com.valmeren.bdf.valmeren.Header)
				return (com.valmeren.bdf.valmeren.Header)n;
		
			n = n.getNextSibling();
		}
		// Only reached when no child is already a valmeren header, so repeated calls with create
		// set return the same node.
		if(create)
		{
			return (com.valmeren.bdf.valmeren.Header)appendChild(new com.valmeren.bdf.valmeren.Header((TypesafeDocument)getOwnerDocument()));
		}
		return null;
	}

	public TypesafeElement createTypesafeElement(String namespaceURI, String localName, String qualifiedName, Attributes attrs)
	{
		// Matched on the qualified name alone, whatever the namespace.
		if(qualifiedName.equals(com.valmeren.bdf.valmeren.Header.TAG))
				return new com.valmeren.bdf.valmeren.Header((TypesafeDocument)getOwnerDocument());
		else
   			return super.createTypesafeElement(namespaceURI, localName, qualifiedName, attrs);
	}
}
