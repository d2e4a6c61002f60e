/*
 * SOAP body element that finds its body blocks and its fault, and whose factory decides whether a
 * new child becomes a Fault or a plain BodyBlock. Whether a fault exists is cached in two flags.
 */
package com.valmeren.bdf.soap;

import com.valmeren.bdf.TypesafeDocument;
import com.valmeren.bdf.TypesafeElement;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

public class Body extends TypesafeElement
{
	public static final String TAG = "SOAP:Body";

	private boolean hasFault = false;
	private boolean foundFault = false;

	public Body(TypesafeDocument document)
	{
		super(document, "http://schemas.xmlsoap.org/soap/envelope/", TAG);
	}
	
	public BodyBlock getFirstBodyBlock()
	{
		Node n = getFirstChild();
		while(n != null)
		{
			if(n instanceof BodyBlock)
				return (BodyBlock)n;
			
			n = n.getNextSibling();
		}
		return null;
	}

	public boolean hasFault()
	{
		// Once getFault or the factory has run, the stored answer is returned without rescanning.
		if (!foundFault)
		{
			hasFault = getFault() != null;
		}

		return hasFault;
	}

	public Fault getFault()
	{
		Node n = getFirstChild();

		while(n != null)
		{
			if(n instanceof Fault)
				break;

			n = n.getNextSibling();
		}
		foundFault = true;
		return (Fault)n;
	}

	public TypesafeElement createTypesafeElement(String namespaceURI, String localName, String qualifiedName, Attributes attrs)
	{
		// A fault is recognized by the exact name SOAP:Fault or by local name Fault in the body's
		// namespace, so env:Fault in that namespace qualifies too.
		if(qualifiedName.equals(Fault.TAG) || (localName != null && localName.equals("Fault") && namespaceURI.equals(getNamespaceURI())))
		{
			hasFault = true;
			foundFault = true;
			return new Fault((TypesafeDocument)getOwnerDocument(), namespaceURI, qualifiedName);
		}
		else
			return new BodyBlock((TypesafeDocument)getOwnerDocument(), namespaceURI, qualifiedName);
	}
}
