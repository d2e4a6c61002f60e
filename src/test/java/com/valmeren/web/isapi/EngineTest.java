package com.valmeren.web.isapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valmeren.web.WebHost;

import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/** How the engine finds the web application of a request, and the response headers it writes, through the host stand-in. */
public class EngineTest
{
    /**
     * This is the exact body the engine answers when it cannot create a web application for the
     * path.
     */
    private static final String NOT_CREATED = "<HTML>Error: web application could not be created.</HTML>";

    @BeforeClass
    public static void startHost() throws Exception
    {
        WebHost.start();
    }

    @Test
    public void applicationByPath() throws Exception
    {
        // an .eib path is the class name, a .wcp file name is the class name
        assertEquals("", WebHost.post("/com/valmeren/web/soap/Invalidate.eib", null, new byte[0]));
        // The folders before the file name are ignored. Only the .wcp file name picks the class.
        assertEquals("", WebHost.post("/any/folder/com.valmeren.web.soap.Invalidate.wcp", null, new byte[0]));
        // any other extension is mapped by a property (WebHost maps .logon)
        String answer = WebHost.post("/session/start.logon", "text/xml", "not xml".getBytes());
        // The "Invalid XML" fault shows that the mapped application ran and parsed the body.
        assertTrue(answer, answer.contains("<SOAP:faultstring>Invalid XML has been sent</SOAP:faultstring>"));
        // unmapped extensions, classes that are no web application and unknown classes
        assertEquals(NOT_CREATED, WebHost.post("/session/start.nomapping", null, new byte[0]));
        // The class exists but is not a web application, and it gets the same answer as an unknown
        // class.
        assertEquals(NOT_CREATED, WebHost.post("/java.lang.String.wcp", null, new byte[0]));
        assertEquals(NOT_CREATED, WebHost.post("/com/valmeren/NoSuchApplication.eib", null, new byte[0]));
    }

    @Test
    public void responseHeadersReachTheClient() throws Exception
    {
        HttpURLConnection c = WebHost.open("/com.valmeren.web.soap.Authenticate.wcp");
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream())
        {
            out.write("<SOAP:Envelope xmlns:SOAP='http://schemas.xmlsoap.org/soap/envelope/'><SOAP:Body><AuthenticateUser/></SOAP:Body></SOAP:Envelope>".getBytes());
        }
        // An application fault still comes with status 200.
        assertEquals(200, c.getResponseCode());
        assertEquals("text/xml", c.getContentType());
        byte[] body = c.getInputStream().readAllBytes();
        // The Content-Length header the engine writes must equal the number of body bytes actually
        // sent.
        assertEquals(body.length, c.getContentLength());
        assertTrue(new String(body), new String(body).contains("A username was not specified"));
    }
}
