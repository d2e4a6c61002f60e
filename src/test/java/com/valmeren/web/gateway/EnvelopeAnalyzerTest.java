/*
 * Tests how EnvelopeAnalyzer, built from the raw bytes of a request, finds the SOAP prefix, the
 * body block's prefix, the method name and the namespace, and which error message it keeps when a
 * step fails. Validity and the error are read through isValidEnvelope and getErrorMessage.
 * Rewriting is tested as createHeader followed by getMessage, which puts the bus header in place
 * of the client's header. The static removeSenderAndReceiver is checked on an answer's bytes.
 */
package com.valmeren.web.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The gateway's byte-level analysis of a SOAP request and the bus header it writes into it. */
public class EnvelopeAnalyzerTest
{
    /**
     * getBytes uses the platform charset, but every input here is ASCII, so the bytes are the same
     * under UTF-8 or ISO-8859-1.
     */
    private static EnvelopeAnalyzer analyze(String xml)
    {
        return new EnvelopeAnalyzer(xml.getBytes());
    }

    @Test
    public void findsPrefixMethodAndNamespace()
    {
        // The comment holds a look-alike Envelope tag; if the analyzer took it, the prefix would
        // be "not:" rather than "soap:", so a pass shows the XML declaration and the comment are
        // skipped.
        EnvelopeAnalyzer a = analyze("<?xml version=\"1.0\"?><!-- <not:Envelope> --><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<soap:Body><m:GetX xmlns:m=\"urn:a\"><p/></m:GetX></soap:Body></soap:Envelope>");
        assertTrue(a.getErrorMessage(), a.isValidEnvelope());
        // Both prefixes come back with their trailing colon, and an empty string would mean no
        // prefix.
        assertEquals("soap:", a.getSOAPPrefix());
        assertEquals("m:", a.getBodyBlockPrefix());
        assertEquals("GetX", a.getMethod());
        assertEquals("urn:a", a.getNamespace());

        // a default namespace declared on the envelope serves the body block
        a = analyze("<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns='urn:env'><SOAP:Body><Echo></Echo></SOAP:Body></SOAP:Envelope>");
        // This default namespace is quoted with single quotes, and Echo carries no prefix, so its
        // namespace is found on the envelope.
        assertTrue(a.getErrorMessage(), a.isValidEnvelope());
        assertEquals("Echo", a.getMethod());
        assertEquals("urn:env", a.getNamespace());
    }

    /** Whitespace other than a space, such as a newline, ends the body block's name. */
    @Test
    public void methodNameEndsAtNewline()
    {
        // After "GetX" comes a newline and a tab, and the xmlns:m declaration must still be read
        // after that whitespace.
        EnvelopeAnalyzer a = analyze("<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><m:GetX\n\txmlns:m=\"urn:a\"><p/></m:GetX></SOAP:Body></SOAP:Envelope>");
        assertTrue(a.getErrorMessage(), a.isValidEnvelope());
        assertEquals("GetX", a.getMethod());
        assertEquals("urn:a", a.getNamespace());
    }

    @Test
    public void rejectsMalformedRequests()
    {
        // No Envelope tag at all, so analysis fails at its first step; the messages are compared
        // word for word.
        EnvelopeAnalyzer a = analyze("<Message><Body><Echo xmlns=\"urn:a\"/></Body></Message>");
        assertFalse(a.isValidEnvelope());
        assertEquals("The envelope tag cannot be found. Please check whether the tag is correct.", a.getErrorMessage());

        // The Envelope and Header are found but the block sits outside any Body, so the failure
        // moves to the body step.
        a = analyze("<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Header/><Echo xmlns=\"urn:a\"/></SOAP:Envelope>");
        assertFalse(a.isValidEnvelope());
        assertEquals("The body tag was not found. Please check whether it has been specified.", a.getErrorMessage());

        // The Body is found, but Echo has no prefix and no default namespace is declared anywhere,
        // so only the namespace step fails.
        a = analyze("<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><Echo/></SOAP:Body></SOAP:Envelope>");
        assertFalse(a.isValidEnvelope());
        assertEquals("Please specify the namespace in the request.", a.getErrorMessage());
    }

    @Test
    public void writesBusHeaderInPlaceOfTheClientsHeader() throws Exception
    {
        // The client's header holds a forged element, and the expected output shows that its whole
        // content is dropped and not kept next to the bus header.
        EnvelopeAnalyzer a = analyze("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Header><forged/></S:Header>"
            + "<S:Body><Echo xmlns=\"urn:a\"/></S:Body></S:Envelope>");
        // Traced through the expected text, the arguments are user, message id, sender component,
        // reply-to and receiver component; the & in the user comes out as &amp;.
        a.createHeader("cn=a&b", "id-1", "cn=gateway", "socket://localhost:1234", "cn=node");
        // The new Header keeps the request's own "S:" prefix.
        String message = new String(a.getMessage(new String[] { "cn=node" }).getText());
        assertEquals("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Header><header><msg-id>id-1</msg-id>"
            + "<sender><component>cn=gateway</component><reply-to>socket://localhost:1234</reply-to><user>cn=a&amp;b</user></sender>"
            + "<receiver><component>cn=node</component></receiver></header></S:Header><S:Body><Echo xmlns=\"urn:a\"/></S:Body></S:Envelope>", message);

        // sender and receiver are taken out of an answer's header only
        String answer = new String(EnvelopeAnalyzer.removeSenderAndReceiver(("<SOAP:Envelope><SOAP:Header><header><sender>s</sender><receiver>r</receiver></header>"
            + "</SOAP:Header><SOAP:Body><sender>kept</sender></SOAP:Body></SOAP:Envelope>").getBytes()));
        // The Body's <sender> survives, so removal stays inside the header.
        assertEquals("<SOAP:Envelope><SOAP:Header><header></header></SOAP:Header><SOAP:Body><sender>kept</sender></SOAP:Body></SOAP:Envelope>", answer);
    }
}
