/*
 * Runs the package connector in a ConnectorHost configured with empty username and password
 * elements, and sends every request through the processor as the system organisation user. An
 * upload sends its content as two base64 chunks, and the test checks that the file under the
 * install directory holds their decoded bytes in order. It then checks that listing packages gives
 * a URL ending in the same relative path. open makes sure an install directory exists before the
 * host is built, because the upload target lies below it.
 */
package com.valmeren.applicationconnector.isvpackage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valmeren.soap.ConnectorHost;
import com.valmeren.testutil.Slapd;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ISV package connector hosted by a processor: an uploaded package (base64 chunks) lands in
 * the packages directory of the install directory and is listed; a list request without a type is
 * refused.
 */
public class ISVPConnectorTest
{
    /**
     * Shared by both tests; built in open and closed in close.
     */
    private static ConnectorHost host;

    @BeforeClass
    public static void open() throws Exception
    {
        if (EIBProperties.getInstallDir() == null)
            EIBProperties.setInstallDir(Files.createTempDirectory("install").toString());
        String implementation = "<implementation type=\"ISVPackage\"/>";
        host = new ConnectorHost("<configuration implementation=\"com.valmeren.applicationconnector.isvpackage.ISVPConnector\"><username/><password/></configuration>",
            new String[][] { { "UploadISVPackage", implementation }, { "ListISVPackages", implementation } });
    }

    @AfterClass
    public static void close() throws Exception
    {
        host.close();
    }

    /**
     * Sends the request through the host's processor as Slapd.SYSTEM_ORG_USER instead of through
     * host.call.
     */
    private static int call(String method) throws Exception
    {
        return ConnectorHost.call(host.getProcessor(), method, Slapd.SYSTEM_ORG_USER);
    }

    @Test
    public void uploadThenList() throws Exception
    {
        // Expected file content is the two chunks decoded and appended: "PK " (3 bytes) followed
        // by "package bytes" (13 bytes), 16 bytes in all.
        byte[] content = "PK package bytes".getBytes(StandardCharsets.UTF_8);
        Base64.Encoder b64 = Base64.getEncoder();
        // The content is split after its third byte, so the assertion only passes if each chunk is
        // decoded and the results are appended in the order sent.
        int response = call("<UploadISVPackage><name>test.isvp</name><content><chunk>" + b64.encodeToString(new byte[] { 'P', 'K', ' ' })
            + "</chunk><chunk>" + b64.encodeToString("package bytes".getBytes(StandardCharsets.UTF_8)) + "</chunk></content></UploadISVPackage>");
        // The connector's target path, relative to the install directory.
        File uploaded = new File(EIBProperties.getInstallDir(), "Web/wcp/isvcontent/packages/test.isvp");
        assertArrayEquals(Node.writeToString(response, false), content, Files.readAllBytes(uploaded.toPath()));

        response = call("<ListISVPackages><type>isvpackage</type></ListISVPackages>");
        // An empty default means a response with no url element fails at endsWith, which prints
        // the response, instead of throwing a NullPointerException.
        String url = Find.firstData(response, "?<url>", "");
        assertTrue(Node.writeToString(response, false), url.endsWith("/wcp/isvcontent/packages/test.isvp"));
    }

    @Test
    public void listWithoutTypeIsRefused() throws Exception
    {
        // A list request without a type element must answer with this error code.
        int response = call("<ListISVPackages/>");
        assertEquals(Node.writeToString(response, false), "WCP-5-0002", Find.firstData(response, "?<errorcode>", null));
    }
}
