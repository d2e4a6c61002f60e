/*
 * Typed document element, built on ComplexType, that declares no member or repeated child
 * elements.
 */
package com.valmeren.license.internal;

import com.valmeren.bdf.ComplexType;
import com.valmeren.bdf.TypesafeDocument;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

public class Entry extends ComplexType
{

    /**
     * Starts with empty member and vector element arrays, and every instance shares the same empty
     * static class array and namespace dictionary.
     */
    public Entry(TypesafeDocument doc, String uri, String raw)
    {
        super(doc, uri, raw);
        memberElements = new Element[0];
        vectorElements = new Vector[0];
        classElements = staticClassElements;
        elementsByNamespace = staticElementsByNamespace;
    }

    private static final Dictionary staticElementsByNamespace = new Hashtable();
    private static final Class staticClassElements[] = new Class[0];

}
