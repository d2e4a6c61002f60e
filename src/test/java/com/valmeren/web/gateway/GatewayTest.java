package com.valmeren.web.gateway;

import static org.junit.Assert.assertTrue;

import com.valmeren.testutil.Slapd;
import com.valmeren.web.WebHost;

import org.junit.BeforeClass;
import org.junit.Test;

/** SOAP over HTTP through the ISAPI host stand-in to the gateway web application and back. */
public class GatewayTest
{
    /**
     * A .wcp file name is the class name of the web application to run.
     */
    private static final String GATEWAY = "/com.valmeren.web.soap.Gateway.wcp";

    @BeforeClass
    public static void startHost() throws Exception
    {
        WebHost.start();
    }

    /** The request goes through the bus to the test processor, whose answer (its licence fault) comes back. */
    @Test
    public void requestReachesProcessorAndAnswerComesBack() throws Exception
    {
        // Only the processor makes the Client.InvalidLicense fault, so finding it proves the
        // request crossed the bus and the answer came back.
        String answer = WebHost.post(GATEWAY + "?timeout=20000", "text/xml",
            ("<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
             + "<Echo xmlns=\"" + Slapd.NAMESPACE + "\"><text>hello</text></Echo></SOAP:Body></SOAP:Envelope>").getBytes("UTF-8"));
        assertTrue(answer, answer.contains("<SOAP:faultcode>Client.InvalidLicense</SOAP:faultcode>"));
    }

    /** A request without a body gets the gateway's own Client.Invalid fault. */
    @Test
    public void badEnvelopeGetsFault() throws Exception
    {
        // The gateway rejects this before the bus, so it is answered with the gateway's own
        // Client.Invalid, not the processor's licence fault.
        String answer = WebHost.post(GATEWAY, "text/xml",
            ("<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><Echo xmlns=\"" + Slapd.NAMESPACE
             + "\"/></SOAP:Envelope>").getBytes("UTF-8"));
        assertTrue(answer, answer.contains("<SOAP:faultcode>Client.Invalid</SOAP:faultcode>"));
        assertTrue(answer, answer.contains("The body tag was not found"));
    }
}
