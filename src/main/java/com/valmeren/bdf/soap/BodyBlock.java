/*
 * One block in a SOAP body, holding tuples and at most one cursor child, both found by scanning
 * direct children for those classes. Its factory turns tuple and cursor tags into Tuple and Cursor
 * and passes other tags up to the base factory.
 */
package com.valmeren.bdf.soap;

import com.valmeren.bdf.TypesafeDocument;
import com.valmeren.bdf.TypesafeElement;
import com.valmeren.bdf.valmeren.Cursor;
import com.valmeren.bdf.valmeren.Tuple;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

public class BodyBlock extends TypesafeElement
{
	public BodyBlock(TypesafeDocument document, String namespaceURI, String qualifiedName)
	{
		super(document, namespaceURI, qualifiedName);
	}

	public void setCursor(Cursor cursor)
	{
		// Any existing cursor is removed first so the block keeps a single cursor; passing null
		// only removes it.
		Cursor oldCursor = getCursor(false);
		if(oldCursor != null)
			removeChild(oldCursor);
		
		if(cursor != null)
			appendChild(cursor);
	}
	
	public Cursor getCursor(boolean create)
	{
		Node n = getFirstChild();
		while(n != null)
		{
			if(n instanceof Cursor)
				break;
		
			n = n.getNextSibling();
		}

		if(n == null && create)
			n = appendChild(new Cursor((TypesafeDocument)getOwnerDocument(), getNamespaceURI(), "cursor"));

		return (Cursor)n;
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
	
	public BodyBlock getNextBodyBlock()
	{
		// Starts from this block's own next sibling and skips non-block nodes, such as text
		// between blocks.
		Node n = getNextSibling();

		while(n != null)
		{
			if(n instanceof BodyBlock)
				break;

			n = n.getNextSibling();
		}

		return (BodyBlock)n;
	}

	public TypesafeElement createTypesafeElement(String namespaceURI, String localName, String qualifiedName, Attributes attrs)
	{
		if(qualifiedName.equals(Tuple.TAG))
			return new Tuple((TypesafeDocument)getOwnerDocument());
		else if(qualifiedName.equals("cursor"))
			return new Cursor((TypesafeDocument)getOwnerDocument(), namespaceURI, qualifiedName);
		else
			return super.createTypesafeElement(namespaceURI, localName, qualifiedName, attrs);
	}
}
