package com.valmeren.tools.audit;

/**
 * Declares the native routines that work on NOM node handles (ints) held in the XML documents of
 * the calling process.
 */
public class Audit
{

	public native static int mergeResponse(int responseNode, int xsdNode, int targetNode, int tempId, int temptime);
	
	public native static int xmlDifference(int xsdNode,int responseNode,int diffElements);
	
	public native static int convertResponse(int responseNode, int xsdNode);
}
