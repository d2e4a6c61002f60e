/*
 * Checks two requests served through a Java call connector host against a temporary web root: one
 * builds C# and VBA wrappers for a compiled class and answers a zip URL, and one uploads a file.
 * Both tests set web.root to their own temporary folder before calling the host, then read the
 * answer out of the returned XML node.
 */
package com.valmeren.web.tools.tiger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valmeren.soap.ConnectorHost;
import com.valmeren.tools.wrapjava.Counter;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web tiger application's request, served by the Java call connector: the C# and VBA wrappers
 * of a class uploaded into the user's folder under web.root/wcpdev/java are zipped under
 * web.root/wcpdev/csharp and the zip's URL answered.
 */
public class GenerateTigerTest
{
    /**
     * One host is shared by both tests; it maps the GenerateTiger request to generateSourceCode
     * and the UploadFiles request to uploadFiles, each with the parameters listed.
     */
    @ClassRule
    public static final ConnectorHost host = ConnectorHost.rule("<configuration implementation=\"com.valmeren.applicationconnector.java.JavaCallHandler\"/>",
            new String[][] { { "GenerateTiger", "<implementation type=\"JavaCall\"><class>" + GenerateTiger.class.getName()
                + "</class><method scope=\"out\">generateSourceCode</method><parameters><options dt=\"int\" ct=\"elements\"/></parameters></implementation>" },
                { "UploadFiles", "<implementation type=\"JavaCall\"><class>" + UploadFiles.class.getName()
                + "</class><method>uploadFiles</method><parameters><fileName dt=\"string\"/><fileContent dt=\"string\"/>"
                + "<folderInfo dt=\"string\"/></parameters></implementation>" } });

    @Rule
    public TemporaryFolder web = new TemporaryFolder();

    @Test
    public void csharpAndVbaWrappersAreZipped() throws Exception
    {
        System.setProperty("web.root", web.getRoot().getPath());
        // Turns the class name into its resource path, so a.b.Counter becomes a/b/Counter.class,
        // and the upload under demo keeps the package layout.
        String path = Counter.class.getName().replace('.', '/') + ".class";
        File uploaded = new File(web.getRoot(), "wcpdev/java/demo/" + path);
        uploaded.getParentFile().mkdirs();
        // Converting to a File needs a file URI, so Counter must come from a classes folder on
        // disk, not from inside a jar.
        Files.copy(new File(Counter.class.getResource("/" + path).toURI()).toPath(), uploaded.toPath());

        // The folder and class lists are nested XML sent as escaped text; Java output is off while
        // C# and VBA are on.
        int response = host.call("<GenerateTiger><options><isJava>false</isJava><isCsharp>true</isCsharp><isVba>true</isVba>"
            + "<folderInfo>&lt;folders&gt;&lt;name&gt;demo&lt;/name&gt;&lt;/folders&gt;</folderInfo><zipFileName>wrappers</zipFileName>"
            + "<listOfjavaClasses>&lt;classes&gt;&lt;name&gt;" + Counter.class.getName() + ".class&lt;/name&gt;&lt;/classes&gt;</listOfjavaClasses>"
            + "</options></GenerateTiger>");
        String url = Find.firstData(response, "?<generateSourceCode><generateSourceCode>", null);
        // The whole response is written out as the failure message, so a wrong URL shows what came
        // back.
        assertEquals(Node.writeToString(response, false), "/wcpdev/csharp/demo/wrappers.zip", url);
        // The URL starts with a slash but is joined under the web root.
        try (ZipFile zip = new ZipFile(new File(web.getRoot(), url)))
        {
            assertNotNull(zip.getEntry("csharp/" + Counter.class.getName() + ".cs"));
            // VBA names swap dots for underscores, so a.b.Counter becomes a_b_Counter.cls.
            assertNotNull(zip.getEntry("vba/" + Counter.class.getName().replace('.', '_') + ".cls"));
        }
    }

    /** An upload into a folder that cannot be made (a file has its name) answers a fault, not success. */
    @Test
    public void uploadThatCannotBeWrittenIsAFault() throws Exception
    {
        System.setProperty("web.root", web.getRoot().getPath());
        new File(web.getRoot(), "wcpdev/java").mkdirs();
        // A plain file named demo takes the folder's place.
        new File(web.getRoot(), "wcpdev/java/demo").createNewFile();
        int response = host.call("<UploadFiles><fileName>Counter.class</fileName><fileContent>aGVsbG8=</fileContent>"
            + "<folderInfo>&lt;folders&gt;&lt;name&gt;demo&lt;/name&gt;&lt;/folders&gt;</folderInfo></UploadFiles>");
        String fault = Find.firstData(response, "?<SOAP:faultstring>", null);
        // The fault text must name the file that could not be written.
        assertTrue(Node.writeToString(response, false), fault != null && fault.contains("Counter.class"));
    }
}
