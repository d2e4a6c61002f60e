/*
 * Valmeren header element giving typed access to its sender and receiver children and to the text
 * of its msg-id child. Sender and Receiver are found by class among direct children and can be
 * appended on demand. The factory maps their tags when the namespace matches.
 */
package com.valmeren.bdf.valmeren;

import com.valmeren.bdf.TypesafeDocument;
import com.valmeren.bdf.TypesafeElement;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * The valmeren header carrying sender, receiver and message id, with an empty namespace.
 */
public class Header extends TypesafeElement
{
	public static final String NAMESPACE = "";
	public static final String TAG = "header";
	
	public Header(TypesafeDocument document)
	{
		super(document, NAMESPACE, TAG);
	}

	public Receiver createReceiver()
	{
		// Creates a detached node in the owner document; the caller must attach it.
		return new Receiver((TypesafeDocument)getOwnerDocument());
	}

	public Sender createSender()
	{
		return new Sender((TypesafeDocument)getOwnerDocument());
	}
	
	public Sender getSender(boolean create)
	{
		Node n = getFirstChild();
		while(n != null)
		{
			if(n instanceof Sender)
				return (Sender)n;
		
			n = n.getNextSibling();
		}
		
		if(create)
			return (Sender)appendChild(new Sender((TypesafeDocument)getOwnerDocument()));
	
		return null;
	}
	
	public Receiver getReceiver(boolean create)
	{
		Node n = getFirstChild();
		while(n != null)
		{
			if(n instanceof Receiver)
				return (Receiver)n;
		
			n = n.getNextSibling();
		}
		
		if(create)
			return (Receiver)appendChild(new Receiver((TypesafeDocument)getOwnerDocument()));
	
		return null;
	}

	public String getMessageId()
	{
		return getDataOfNodeWithName("msg-id", null);
	}
	
	public void setMessageId(String msgId)
	{
		// Updates the text of the first msg-id child that has text, or appends a new msg-id child.
		setDataOfNodeWithName("msg-id", msgId);
	}

	public TypesafeElement createTypesafeElement(String namespaceURI, String localName, String qualifiedName, Attributes attrs)
	{
		// namespaceURI must be non-null; elements outside this header's namespace go straight to
		// the base factory.
		if(namespaceURI.equals(getNamespaceURI()))
		{
			if(qualifiedName.equals(Receiver.TAG))
				return createReceiver();
			else if(qualifiedName.equals(Sender.TAG))
				return createSender();
		}
			
		return super.createTypesafeElement(namespaceURI, localName, qualifiedName, attrs);
	}
}
