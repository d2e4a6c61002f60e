/*
 * SOAP fault detail element whose children are scanned for the first Tuple; its factory makes a
 * Tuple for the tuple tag and passes other tags to the base factory.
 */
package com.valmeren.bdf.soap;

import com.valmeren.bdf.TypesafeDocument;
import com.valmeren.bdf.TypesafeElement;
import com.valmeren.bdf.valmeren.Tuple;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

public class Detail extends TypesafeElement
{
	public static final String TAG = "SOAP:detail";

	public Detail(TypesafeDocument document, String namespaceURI, String qualifiedName)
	{
		super(document, namespaceURI, qualifiedName);
	}

	public Tuple getFirstTuple()
	{
		Node n = getFirstChild();
		while(n != null)
		{
			if(n instanceof Tuple)
				break;

			n = n.getNextSibling();
		}

		return (Tuple)n;
	}
	public TypesafeElement createTypesafeElement(String namespaceURI, String localName, String qualifiedName, Attributes attrs)
	{
		// Matched on the qualified name, so only an unprefixed tuple tag maps to Tuple.
		if(qualifiedName.equals(Tuple.TAG))
			return new Tuple((TypesafeDocument)getOwnerDocument());
		else
			return super.createTypesafeElement(namespaceURI, localName, qualifiedName, attrs);
	}
}
