/*
 * SOAP envelope element that finds or creates its Body and Header children and turns a body fault
 * into an exception. Its factory maps Body and Header by local name in the envelope's own
 * namespace and passes other elements to the base factory.
 */
package com.valmeren.bdf.soap;

import com.valmeren.bdf.TypesafeDocument;
import com.valmeren.bdf.TypesafeElement;
import com.valmeren.exception.SynchronizationException;

import java.util.Vector;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

public class Envelope extends TypesafeElement
{
	public static final String NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String TAG = "SOAP:Envelope";

	public Envelope(TypesafeDocument document, String namespaceURI, String qualifiedName)
	{
		super(document, namespaceURI, qualifiedName);
	}

	public void throwFaults(String message) throws SynchronizationException
	{
		Vector errors = new Vector();

		// getBody(true) appends an empty Body when none exists, so on an envelope without a body
		// this call changes the tree and then finds no fault.
		if(getBody(true).hasFault())
		{
			errors.addElement(getBody(true).getFault());

			// The exception carries the fault node itself as its single error.
			SynchronizationException se = message != null ? new SynchronizationException(message) : new SynchronizationException();
			se.setErrors(errors);
			throw se;
		}
	}

	public Body getBody(boolean create)
	{
		Node n = getFirstChild();
		while(n != null && !(n instanceof Body))
		{
			n = n.getNextSibling();
		}
		
		if(n == null && create)
			n = appendChild(new Body((TypesafeDocument)getOwnerDocument()));
		
		return (Body)n;
	}

	public Header getHeader(boolean create)
	{
		Node n = getFirstChild();
		while(n != null && !(n instanceof Header))
		{
			n = n.getNextSibling();
		}
		
		if(n == null && create)
			n = appendChild(new Header((TypesafeDocument)getOwnerDocument()));
		
		return (Header)n;
	}

	public TypesafeElement createTypesafeElement(String namespaceURI, String localName, String qualifiedName, Attributes attrs)
	{
		// namespaceURI must be non-null here, and any incoming prefix is dropped because Body and
		// Header are built with their fixed qualified names.
		if(namespaceURI.equals(getNamespaceURI()))
		{
			if(localName.equals("Body"))
				return new Body((TypesafeDocument)getOwnerDocument());
			else if(localName.equals("Header"))
				return new Header((TypesafeDocument)getOwnerDocument());
		}
		
		return super.createTypesafeElement(namespaceURI, localName, qualifiedName, attrs);
	}
	
}
