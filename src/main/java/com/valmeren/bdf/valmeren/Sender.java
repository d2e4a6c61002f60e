/*
 * Typed accessors for the sender's component, reply-to and user values. Each getter returns null
 * when the child is missing, and each setter creates the child if needed.
 */
package com.valmeren.bdf.valmeren;

import com.valmeren.bdf.TypesafeDocument;
import com.valmeren.bdf.TypesafeElement;

/**
 * Sender part of the valmeren header; each field is the text of a named child.
 */
public class Sender extends TypesafeElement
{
	public static final String TAG = "sender";

	public Sender(TypesafeDocument document)
	{
		super(document, Header.NAMESPACE, TAG);
	}

	public String getComponent()
	{
		// Reads the first component child that has text, skipping any that are empty.
		return getDataOfNodeWithName("component", null);
	}
	
	public void setComponent(String component)
	{
		setDataOfNodeWithName("component", component);
	}

	public String getReplyTo()
	{
		return getDataOfNodeWithName("reply-to", null);
	}
	
	public void setReplyTo(String replyTo)
	{
		setDataOfNodeWithName("reply-to", replyTo);
	}

	public String getUser()
	{
		return getDataOfNodeWithName("user", null);
	}
	
	public void setUser(String user)
	{
		setDataOfNodeWithName("user", user);
	}
}
