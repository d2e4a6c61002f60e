package com.valmeren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The small mains of util and WSDLUtil's, each started as its own program (they exit or write to
 * the working directory), and CreateZip.
 */
public class UtilMainsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String run(File workDir, String... args) throws Exception
    {
        return run(0, workDir, args);
    }

    private String run(int exitCode, File workDir, String... args) throws Exception
    {
        String[] command = new String[args.length + 5];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "-Duser.home=" + workDir;
        command[4] = "-DCORDYS_INSTALL_DIR=" + workDir;
        System.arraycopy(args, 0, command, 5, args.length);
        ProcessBuilder builder = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true);
        builder.environment().remove("CORDYS_INSTALL_DIR");
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, exitCode, process.waitFor());
        return output.trim();
    }

    @Test
    public void classPathMainPrintsInstalledClassPath() throws Exception
    {
        File installDir = tmp.getRoot();
        Files.write(new File(installDir, "bcp.classpath").toPath(), "/opt/extra/a.jar".getBytes(StandardCharsets.UTF_8));
        String printed = run(installDir, "com.valmeren.util.CordysClassPath");
        assertEquals("/opt/extra/a.jar" + File.pathSeparator + System.getProperty("java.class.path"), printed);
    }

    @Test
    public void alertIdGeneratorWritesAlertIdClass() throws Exception
    {
        File dir = tmp.getRoot();
        Files.write(new File(dir, "alerts.xml").toPath(), ("<alerts resourcename=\"myalerts\">"
                + "<alert id=\"MY_1\" severity=\"ERROR\" description=\"Disk is full\" defaultMessage=\"Disk {0} is full\" displayName=\"DISK_FULL\"/>"
                + "<alert id=\"MY_1\" severity=\"WARNING\" description=\"Again\" defaultMessage=\"x\" displayName=\"AGAIN\"/>"
                + "</alerts>").getBytes(StandardCharsets.UTF_8));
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
        String printed = run(1, tmp.getRoot(), "com.valmeren.tools.wsdl.WSDLUtil");
        assertTrue(printed, printed.contains("WSDLGeneratorException") && printed.contains("No directory server specified"));
    }

    /** CreateZip throws when an input file is missing or shares its name with an earlier input, instead of leaving it out. */
    @Test
    public void createZipReportsAFileItCannotAdd() throws Exception
    {
        File a = tmp.newFolder("a"), b = tmp.newFolder("b");
        Files.write(new File(a, "report.rpt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(b, "report.rpt").toPath(), "b".getBytes(StandardCharsets.UTF_8));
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
