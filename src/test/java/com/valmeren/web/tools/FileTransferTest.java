/*
 * Uploads and downloads a file through the Upload and Download web applications, with a bus client
 * of the test as the SOAP service both send to. That client is started once for the class. It
 * takes a file name from the name element's value attribute, or else its text. It stores StoreFile
 * content under that name in a shared map and answers any other method with the stored content.
 * Each test builds a multipart form and posts it with the store's DN as receiver.
 */
package com.valmeren.web.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.testutil.Slapd;
import com.valmeren.web.WebHost;
import com.valmeren.xml.nom.Node;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A file uploaded through the Upload web application and downloaded through Download, both behind
 * the ISAPI host stand-in. The SOAP processors refuse every request on the licence, so the bus
 * service that keeps the file is a bus client of this test (a Connector, the platform's own client
 * API) that stores what the upload request carries and answers a download request with it. It is
 * registered in LDAP as a processor entry with a socket connection point, which the gateway's
 * middleware looks up and sends to.
 */
public class FileTransferTest
{
    private static final String STORE = "cn=Web File Store," + Slapd.SOAP_NODE;
    private static final String NS = "urn:test:files";
    private static final String BOUNDARY = "----webtest";
    /**
     * Written by the store's handler while the tests read it, hence a concurrent map; it is not
     * cleared between tests.
     */
    private static final Map<String, String> files = new ConcurrentHashMap<>();
    private static Connector store;

    @BeforeClass
    public static void startStore() throws Exception
    {
        WebHost.start();
        store = WebHost.listen(STORE, request -> {
            try
            {
                int method = Node.getFirstElement(SOAPMessage.getBodyNode(request));
                // The value attribute wins over the element's text; the second test depends on the
                // attribute.
                String name = Node.getAttribute(Node.getElement(method, "name"), "value", Node.getDataElement(method, "name", ""));
                int response = SOAPMessage.createResponse(request, STORE);
                // The answer element is the request method's name plus Response, which the tests
                // look for as StoreFileResponse.
                int answer = Node.createElement(Node.getLocalName(method) + "Response", SOAPMessage.createBodyNode(response));
                if (Node.getLocalName(method).equals("StoreFile"))
                {
                    files.put(name, Node.getDataElement(method, "content", ""));
                }
                else
                {
                    // For any other method, the content stored under the name goes into a content
                    // element, which the download's searchPath selects.
                    Node.createTextElement("content", files.get(name), answer);
                }
                store.send(response);
                Node.delete(response);
            }
            catch (Exception e)
            {
                // Checked exceptions are rethrown unchecked because the handler lambda cannot
                // throw them.
                throw new RuntimeException(e);
            }
            return true;
        });
    }

    @AfterClass
    public static void stopStore() throws Exception
    {
        WebHost.stop(store, STORE);
    }

    /**
     * Each field is {name, value} or {name, value, filename}; a filename adds a text/plain file
     * part, and the body ends with the closing boundary line.
     */
    private static byte[] form(String[][] fields) throws Exception
    {
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i++)
        {
            form.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fields[i][0] + "\""
                + (fields[i].length > 2 ? "; filename=\"" + fields[i][2] + "\"\r\nContent-Type: text/plain" : "")
                + "\r\n\r\n" + fields[i][1] + "\r\n").getBytes("UTF-8"));
        }
        form.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        return form.toByteArray();
    }

    private static String post(String application, byte[] form) throws Exception
    {
        // The store's DN is URL-encoded because it contains commas and equals signs.
        return WebHost.post("/com.valmeren.web.tools." + application + ".wcp?receiver=" + URLEncoder.encode(STORE, "UTF-8"),
            "multipart/form-data; boundary=" + BOUNDARY, form);
    }

    @Test
    public void uploadThenDownload() throws Exception
    {
        String content = "hello from the web\r\nsecond line";
        // The methodXML holds Upload:FileName1 and Upload:FileContent1 where the upload is to put
        // the file's name and content.
        String answer = post("upload.Upload", form(new String[][] {
            { "organizationalcontext", Slapd.ORGANIZATION },
            { "methodXML", "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><StoreFile xmlns=\"" + NS
                + "\"><name>Upload:FileName1</name><content>Upload:FileContent1</content></StoreFile></SOAP:Body></SOAP:Envelope>" },
            { "encode", "true" },
            { "timeout", "20000" },
            { "file1", content, "C:\\docs\\hello.txt" } }));
        assertTrue(answer, answer.contains("<StoreFileResponse"));
        // The store received hello.txt as the name, the last part of the Windows path given as
        // filename.
        assertTrue(files.containsKey("hello.txt"));

        answer = post("download.Download", form(new String[][] {
            { "soapMessage", "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetFile xmlns=\"" + NS
                + "\"><name>hello.txt</name></GetFile></SOAP:Body></SOAP:Envelope>" },
            { "searchPath", "<content>" },
            { "contentType", "text/plain" },
            { "organizationalContext", Slapd.ORGANIZATION },
            { "fileName", "hello.txt" },
            { "openInNewWindow", "false" },
            { "timeOut", "20000" } }));
        // The download answer is the raw file content with its CRLF intact, not a SOAP envelope.
        assertEquals(content, answer);
    }

    @Test
    public void uploadNamesTheFileInAnAttributeOfAnEmptyLastElement() throws Exception
    {
        String answer = post("upload.Upload", form(new String[][] {
            { "organizationalcontext", Slapd.ORGANIZATION },
            { "methodXML", "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><StoreFile xmlns=\"" + NS
                + "\"><content>Upload:FileContent1</content><name value=\"Upload:FileName1\"/></StoreFile></SOAP:Body></SOAP:Envelope>" },
            { "encode", "true" },
            { "timeout", "20000" },
            { "file1", "notes", "C:\\docs\\notes.txt" } }));
        assertTrue(answer, answer.contains("<StoreFileResponse"));
        // The key set is printed on failure to show what name the upload passed instead.
        assertTrue(files.keySet().toString(), files.containsKey("notes.txt"));
    }
}
