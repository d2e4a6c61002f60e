/*
 * Checks that a document parsed with SAXDocument is written back with the namespace declarations
 * its elements need: indented with an XML header by NiceDOMWriter, and compactly by DOMWriter.
 */
package com.valmeren.xml.dom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NiceDOMWriterTest
{
    /** A document parsed without namespace prefixes is written with the declarations it needs. */
    @Test
    public void writesTheNamespacesOfAParsedEnvelope() throws Exception
    {
        String xml = "<SOAP:Envelope xmlns:SOAP=\"urn:env\"><SOAP:Body><Echo xmlns=\"urn:t\"><a>1</a></Echo></SOAP:Body></SOAP:Envelope>";
        SAXDocument document = new SAXDocument(xml.getBytes("UTF-8"));
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<SOAP:Envelope xmlns:SOAP=\"urn:env\">\n  <SOAP:Body>\n    <Echo xmlns=\"urn:t\">\n      <a>1</a>\n    </Echo>\n  </SOAP:Body>\n</SOAP:Envelope>",
            new NiceDOMWriter(document).toString());
        // The envelope's first child is Body, whose first child is Echo; written on its own, Echo
        // still carries its default namespace declaration.
        assertEquals("<Echo xmlns=\"urn:t\"><a>1</a></Echo>",
            new DOMWriter(document.getDocumentElement().getFirstChild().getFirstChild()).toString());
    }
}
