package com.valmeren.bdf.valmeren;

import com.valmeren.bdf.TypesafeDocument;
import com.valmeren.bdf.TypesafeElement;

/**
 * Receiver part of the valmeren header; each field is the text of a named child.
 */
public class Receiver extends TypesafeElement
{
	public static final String TAG = "receiver";
	
	public Receiver(TypesafeDocument document)
	{
		super(document, Header.NAMESPACE, TAG);
	}

	public String getComponent()
	{
		return getDataOfNodeWithName("component", null);
	}
	
	public void setComponent(String component)
	{
		// Creates the child when absent, so setting never fails for lack of the element.
		setDataOfNodeWithName("component", component);
	}

	public String getSentTo()
	{
		return getDataOfNodeWithName("sent-to", null);
	}
	
	public void setSentTo(String sentTo)
	{
		setDataOfNodeWithName("sent-to", sentTo);
	}
}
