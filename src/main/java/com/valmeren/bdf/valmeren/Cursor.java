/*
 * Typed marker element that a BodyBlock finds or creates as its cursor child; it adds no
 * behaviour.
 */
package com.valmeren.bdf.valmeren;

import com.valmeren.bdf.TypesafeDocument;
import com.valmeren.bdf.TypesafeElement;

public class Cursor extends TypesafeElement
{
	public Cursor(TypesafeDocument document, String namespaceURI, String qualifiedName)
	{
		super(document, namespaceURI, qualifiedName);	
	}
}
