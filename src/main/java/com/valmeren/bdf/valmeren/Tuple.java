/*
 * Tuple element pairing an old and a new ComplexType, each wrapped in an old or new child, and
 * tied to a Link from its creating document. The id attribute and the link are kept in step:
 * setting the link writes id, and setting id fetches the matching link and registers this tuple
 * with it.
 */
package com.valmeren.bdf.valmeren;

import com.valmeren.bdf.ComplexType;
import com.valmeren.bdf.Link;
import com.valmeren.bdf.TypesafeDocument;
import com.valmeren.bdf.TypesafeElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Tuple extends TypesafeElement
{
	public static final String NAMESPACE = "";
	public static final String TAG = "tuple";
	
	private Link link;
	
	public Tuple(TypesafeDocument document)
	{
		super(document, NAMESPACE, TAG);
	}

	public void setLink(Link link)
	{
		this.link = link;
		// Calls the base setAttribute so that id is written without the override below, which
		// would fetch the link from the document again.
		super.setAttribute("id", link.getIdentifier());
	}
	
	public Link getLink()
	{
		return link;
	}
	
	public void setAttribute(String name, String value)
	{
		if(name.equals("id"))
		{
			// Fetches the link for this id from the creating document, passing true, and points
			// the link back at this tuple.
			link = getCreatingDocument().getLink(value, true);
			link.setTuple(this);
		}

		super.setAttribute(name, value);
	}
	
	public ComplexType getOriginal()
	{
		Element e = getElement("old");
		if(e == null)
			return null;
		
		Node n = e.getFirstChild();

		while(n != null)
		{
			if(n instanceof ComplexType)
				return (ComplexType)n;
		
			n = n.getNextSibling();
		}
		
		return null;
	}
	
	// Replaces the content of the "old" element; null removes it.
	public void setOriginal(ComplexType ct)
	{
		Element old = getElement("old");

		if(ct == null)
		{
			if(old != null)
				removeChild(old);
			
			return;
		}
		
		if(old != null)
		{
			Node n = old.getFirstChild();
			while(n != null)
			{
				old.removeChild(n);
				// Re-reads the first child after each removal, because a removed node has no next
				// sibling to follow.
				n = old.getFirstChild();
			}
		}
		else
		{
			old = new TypesafeElement((TypesafeDocument)getOwnerDocument(), getNamespaceURI(), "old");
			// Inserted first so that old comes before new, which setCurrent appends at the end.
			insertBefore(old, getFirstChild());
		}
		
		old.appendChild(ct);
	}
	
	public ComplexType getCurrent()
	{
		Element e = getElement("new");
		if(e == null)
			return null;
		
		Node n = e.getFirstChild();

		while(n != null)
		{
			if(n instanceof ComplexType)
				return (ComplexType)n;
		
			n = n.getNextSibling();
		}
		
		return null;
	}
	
	// Replaces the content of the "new" element; null removes it.
	public void setCurrent(ComplexType ct)
	{
		Element new_ = getElement("new");
		if(ct == null)
		{
			if(new_ != null)
				removeChild(new_);
			
			return;
		}
		
		if(new_ != null)
		{
			Node n = new_.getFirstChild();
			while(n != null)
			{
				new_.removeChild(n);
				n = new_.getFirstChild();
			}
		}
		else
		{
			new_ = new TypesafeElement((TypesafeDocument)getOwnerDocument(), getNamespaceURI(), "new");
			appendChild(new_);
		}
		
		new_.appendChild(ct);
	}
	
	public Tuple getNextTuple()
	{
		Node n = getNextSibling();
		while(n != null)
		{
			if(n instanceof Tuple)
				return (Tuple)n;
			
			n = n.getNextSibling();
		}
		
		return null;
	}
}
