package com.valmeren.applicationconnector.uddi.wsdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.valmeren.applicationconnector.uddi.wsdl.types.XMLElement;
import com.valmeren.xml.nom.Document;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * WSDL operation parsing as WSProxyBuilder and GetOperations use it (WSDLExtractor): the service's SOAP port
 * leads through its binding to the port type's operation, its action and its address.
 */
public class WSDLExtractorTest
{
    @Test
    public void parsesTheOperationsOfADocumentLiteralWsdl() throws Exception
    {
        int wsdl = new Document().load(new File(getClass().getResource("quote.wsdl").toURI()).getPath());
        WSDLExtractor extractor = new WSDLExtractor();
        extractor.parseWSDL(wsdl);
        Service service = (Service) extractor.getServices().values().iterator().next();
        assertEquals("QuoteService", service.getName());
        Port port = (Port) service.getAllPorts().iterator().next();
        assertEquals("QuotePort", port.getName());
        assertEquals("http://127.0.0.1:8099/quote", port.getFirstLocation());
        BindingInterface binding = port.getBinding();
        assertEquals("document", ((SoapBinding) binding).getStyle());
        Operation operation = (Operation) binding.getPortType().getAllOperations().nextElement();
        assertEquals("GetQuote", operation.getName());
        assertEquals("urn:test:quote#GetQuote", ((SoapBinding) binding).getActionURI("GetQuote"));
    }

    /** An element declared in a second schema of the types is resolved like one in the first. */
    @Test
    public void resolvesAnElementOfASecondSchema() throws Exception
    {
        String quote = Files.readString(Paths.get(getClass().getResource("quote.wsdl").toURI()));
        // the response element moves to its own schema after the request's
        String wsdl = quote.replace("<xsd:element name=\"GetQuoteResponse\">",
            "</xsd:schema><xsd:schema targetNamespace=\"urn:test:quote\" elementFormDefault=\"qualified\"><xsd:element name=\"GetQuoteResponse\">");
        WSDLExtractor extractor = new WSDLExtractor();
        extractor.parseWSDL(new Document().parseString(wsdl));
        Service service = (Service) extractor.getServices().values().iterator().next();
        Port port = (Port) service.getAllPorts().iterator().next();
        Operation operation = (Operation) port.getBinding().getPortType().getAllOperations().nextElement();
        assertNotNull(((XMLElement) operation.getOutputMessageType().getParts().get(0)).getType());
    }

    /** A service without ports has an empty port collection, which GetOperations and WSProxyBuilder iterate. */
    @Test
    public void serviceWithoutPortsHasNoPorts() throws Exception
    {
        String quote = Files.readString(Paths.get(getClass().getResource("quote.wsdl").toURI()));
        String wsdl = quote.replaceAll("<port .*</port>", "");
        WSDLExtractor extractor = new WSDLExtractor();
        extractor.parseWSDL(new Document().parseString(wsdl));
        Service service = (Service) extractor.getServices().values().iterator().next();
        assertEquals(0, service.getAllPorts().size());
    }
}
