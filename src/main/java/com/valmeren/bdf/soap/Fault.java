/*
 * SOAP fault body block whose code, string and actor are read as the text of child elements with
 * exact SOAP-prefixed tag names, and whose tuples sit inside a Detail child rather than directly
 * under the fault.
 */
package com.valmeren.bdf.soap;

import com.valmeren.bdf.TypesafeDocument;
import com.valmeren.bdf.TypesafeElement;
import com.valmeren.bdf.valmeren.Tuple;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

public class Fault extends BodyBlock
{
	public static final String TAG = "SOAP:Fault";

	public Fault(TypesafeDocument document, String namespaceURI, String qualifiedName)
	{
		super(document, namespaceURI, qualifiedName);
	}

	public String getCode()
	{
		return getDataOfNodeWithName("SOAP:faultcode", null);
	}
	
	public String getString()
	{
		return getDataOfNodeWithName("SOAP:faultstring", null);
	}
	
	public String getActor()
	{
		return getDataOfNodeWithName("SOAP:actor", null);
	}

	public Tuple getFirstTuple()
	{
		Detail detail = getDetail();
		if(detail == null)
			return null;
		
		// Overrides the block lookup: only tuples under the first Detail child count, and a fault
		// without a Detail gives null.
		return detail.getFirstTuple();
	}
	
	public Detail getDetail()
	{
		Node n = getFirstChild();
		while(n != null)
		{
			if(n instanceof Detail)
				break;

			n = n.getNextSibling();
		}

		return (Detail)n;
	}
	
	public TypesafeElement createTypesafeElement(String namespaceURI, String localName, String qualifiedName, Attributes attrs)
	{
		// Other tags fall through to the BodyBlock factory, so tuple and cursor children still
		// map.
		if(qualifiedName.equals(Detail.TAG))
			return new Detail((TypesafeDocument)getOwnerDocument(), namespaceURI, qualifiedName);
		else
   			return super.createTypesafeElement(namespaceURI, localName, qualifiedName, attrs);
	}
}
