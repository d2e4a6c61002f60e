/*
 * Starts the small command-line mains as child Java processes. Each child gets its own working and
 * home directory and a fixed install-directory property, and the test checks the child's exit code
 * and its printed output. The WSDLUtil test instead runs in this process against a hosted bus: a
 * lambda stands in for the XML store, and the test counts the document's used nodes before and
 * after to show every request and response was freed. The CreateZip test calls its method directly
 * and expects an IOException for each bad input set.
 */
package com.valmeren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.testutil.Slapd;
import com.valmeren.tools.wsdl.WSDLUtil;
import com.valmeren.web.WebHost;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The small mains of util and WSDLUtil's, each started as its own program (they exit or write to
 * the working directory), WSDLUtil's calls to the XML store, and CreateZip.
 */
public class UtilMainsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs the child and expects it to exit with 0.
     */
    private String run(File workDir, String... args) throws Exception
    {
        return run(0, workDir, args);
    }

    private String run(int exitCode, File workDir, String... args) throws Exception
    {
        // Five fixed arguments come before the program's own: the java binary, -cp, the class
        // path, and the two properties.
        String[] command = new String[args.length + 5];
        // Uses the java of the running JVM and the same class path, so the child sees the same
        // classes as the test.
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        // Points both the home directory and the install directory at workDir, so anything the
        // child reads or writes there stays inside the temporary folder.
        command[3] = "-Duser.home=" + workDir;
        command[4] = "-DCORDYS_INSTALL_DIR=" + workDir;
        System.arraycopy(args, 0, command, 5, args.length);
        // Merges standard error into the output, so a failure's stack trace reaches the assertion
        // message.
        ProcessBuilder builder = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true);
        // Removes the variable from the inherited environment, so the child does not pick up the
        // value of the machine running the tests.
        builder.environment().remove("CORDYS_INSTALL_DIR");
        Process process = builder.start();
        // Reads all output before waiting for the process, so the child never blocks on a full
        // pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, exitCode, process.waitFor());
        return output.trim();
    }

    @Test
    public void classPathMainPrintsInstalledClassPath() throws Exception
    {
        File installDir = tmp.getRoot();
        // The install directory's bcp.classpath names one extra jar, which must come first in the
        // printed path.
        Files.write(new File(installDir, "bcp.classpath").toPath(), "/opt/extra/a.jar".getBytes(StandardCharsets.UTF_8));
        String printed = run(installDir, "com.valmeren.util.CordysClassPath");
        assertEquals("/opt/extra/a.jar" + File.pathSeparator + System.getProperty("java.class.path"), printed);
    }

    @Test
    public void alertIdGeneratorWritesAlertIdClass() throws Exception
    {
        File dir = tmp.getRoot();
        // Both alerts share the id MY_1, so the second one is expected to be reported and left out
        // of the generated class.
        Files.write(new File(dir, "alerts.xml").toPath(), ("<alerts resourcename=\"myalerts\">"
                + "<alert id=\"MY_1\" severity=\"ERROR\" description=\"Disk is full\" defaultMessage=\"Disk {0} is full\" displayName=\"DISK_FULL\"/>"
                + "<alert id=\"MY_1\" severity=\"WARNING\" description=\"Again\" defaultMessage=\"x\" displayName=\"AGAIN\"/>"
                + "</alerts>").getBytes(StandardCharsets.UTF_8));
        // The last argument is the fully qualified name of the class to write. Its package becomes
        // the package line, and its simple name becomes MyAlerts.java in the working directory.
        String printed = run(dir, "com.valmeren.util.alert.AlertIDGenerator", "alerts.xml", "com.example.MyAlerts");
        assertEquals("AlertID MY_1 already specified. Ignoring entry.", printed);
        String code = new String(Files.readAllBytes(new File(dir, "MyAlerts.java").toPath()), StandardCharsets.UTF_8);
        assertTrue(code, code.contains("package com.example;"));
        assertTrue(code, code.contains("this.resourceName = \"myalerts\";"));
        assertTrue(code, code.contains("public static final AlertID DISK_FULL = new MyAlerts(\"MY_1\", AlertSeverity.ERROR, \"Disk {0} is full\");"));
        assertTrue(code, !code.contains("AGAIN"));
    }

    /** Without a directory server to reach, WSDLUtil's calls report why it could not be set up, not a null pointer. */
    @Test
    public void wsdlUtilWithoutDirectoryReportsWhy() throws Exception
    {
        // Run with no arguments and no directory server set, so the program must exit with 1.
        String printed = run(1, tmp.getRoot(), "com.valmeren.tools.wsdl.WSDLUtil");
        assertTrue(printed, printed.contains("WSDLGeneratorException") && printed.contains("No directory server specified"));
    }

    /**
     * WSDLUtil deletes the request and the response of each wsdl it stores, also when the XML store
     * answers a fault, and of a look-up that finds no wsdl. The XML store is a bus client of this
     * test registered in LDAP as the node of the XML store namespace.
     */
    @Test
    public void wsdlUtilFreesRequestAndResponse() throws Exception
    {
        // Replaces the first RDN of SOAP_NODE with this store's name, which puts the new node next
        // to the test's SOAP node under the same parent.
        String node = "cn=Util XML Store," + Slapd.SOAP_NODE.substring(Slapd.SOAP_NODE.indexOf(',') + 1);
        String processor = "cn=Util XML Store Processor," + node;
        WebHost.start();
        WebHost.add(node, "objectclass", "bussoapnode", "cn", "Util XML Store",
            "labeleduri", "http://schemas.cordys.com/1.0/xmlstore", "busmethodsets", Slapd.METHOD_SET);
        // A one-element array, so the lambda can send through the connector that listen returns
        // only after the lambda has been created.
        Connector[] store = new Connector[1];
        store[0] = WebHost.listen(processor, request -> {
            try
            {
                int method = Node.getFirstElement(SOAPMessage.getBodyNode(request));
                int response = SOAPMessage.createResponse(request, processor);
                int body = SOAPMessage.createBodyNode(response);
                // A method whose written form contains "broken" gets a SOAP fault with the text
                // "store refused"; any other method gets an empty response element named after it.
                if (Node.writeToString(method, false).contains("broken"))
                    Node.createTextElement("SOAP:faultstring", "store refused", Node.createElement("SOAP:Fault", body));
                else
                    Node.createElement(Node.getLocalName(method) + "Response", body);
                store[0].send(response);
                // Frees the response as soon as it is sent, so the handler adds nothing to the
                // node count the test measures.
                Node.delete(response);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
            return true;
        });
        try
        {
            Document document = Connector.getInstance("WSDL Xml Store Connector").getDocument();
            // Counts the nodes in use now. Every request and response made below must be freed by
            // the end, so the count has to come back to this number.
            int before = document.getNumUsedNodes(false);
            WSDLUtil.persistWSDL(document.parseString("<definitions name=\"a\"/>"), "/cordys/wcp/webservices/wsdl/a");
            try
            {
                WSDLUtil.persistWSDL(document.parseString("<definitions name=\"b\"/>"), "/cordys/wcp/webservices/wsdl/broken");
                fail("no fault");
            }
            catch (Exception expected)
            {
                // The fault's text becomes the exception message.
                assertEquals("store refused", expected.getMessage());
            }
            // A path that holds no WSDL gives 0, and even this look-up must free its request and
            // response.
            assertEquals(0, WSDLUtil.getWSDlFromXMLStore(null, "/cordys/wcp/webservices/wsdl/none"));
            assertEquals(before, document.getNumUsedNodes(false));
        }
        finally
        {
            // Stops the listener and removes its LDAP node even when an assertion fails, so later
            // tests do not find them.
            WebHost.stop(store[0], processor);
            WebHost.delete(node);
        }
    }

    /** CreateZip throws when an input file is missing or shares its name with an earlier input, instead of leaving it out. */
    @Test
    public void createZipReportsAFileItCannotAdd() throws Exception
    {
        File a = tmp.newFolder("a"), b = tmp.newFolder("b");
        Files.write(new File(a, "report.rpt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(b, "report.rpt").toPath(), "b".getBytes(StandardCharsets.UTF_8));
        // The first set names a file that does not exist. The second names report.rpt from two
        // folders, so its second file has the same name as the first.
        String[][] inputs = { { a + "/report.rpt", a + "/missing.rpt" }, { a + "/report.rpt", b + "/report.rpt" } };
        for (String[] files : inputs)
        {
            try
            {
                CreateZip.generateZip(files, "out.zip", tmp.getRoot().getPath());
                fail("no error for " + files[1]);
            }
            catch (IOException expected)
            {
            }
        }
    }
}
