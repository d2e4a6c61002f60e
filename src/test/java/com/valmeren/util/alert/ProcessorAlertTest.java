/*
 * Starts com.valmeren.soap.Processor in a child JVM on a processor DN that the directory lacks.
 * The child's user home holds a wcp.properties made of slapd's settings plus the alert and log
 * configuration files. The alert configuration has a file consumer and a logger consumer, and the
 * log4j configuration sends the alert logger's errors to bus.log. After the child ends, the test
 * checks both files for alert CORDYS_INT_2000 and checks the exit code.
 */
package com.valmeren.util.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valmeren.soap.Processor;
import com.valmeren.testutil.Slapd;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The processor started on a processor entry that the directory lacks publishes its start failure
 * alert, which the file and logger consumers of AlertConfiguration.xml write out.
 */
public class ProcessorAlertTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates the parent folders first, so a name such as home/wcp.properties can be written.
     */
    private File write(String name, String content) throws Exception
    {
        File file = new File(tmp.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void processorStartFailureAlertReachesFileAndLogger() throws Exception
    {
        Slapd ldap = Slapd.get();
        // A DN under a test node for which no entry is ever added, so the processor cannot find
        // it.
        String missing = "cn=Missing Processor,cn=Test Node,cn=soap nodes," + Slapd.ORGANIZATION;
        File alerts = new File(tmp.getRoot(), "alerts.xml");
        File log = new File(tmp.getRoot(), "bus.log");
        File alertConfig = write("AlertConfiguration.xml", "<alertsystemconfig><consumers>"
                + "<consumer name=\"file\" type=\"com.valmeren.util.alert.consumers.FileConsumer\"><filename>" + alerts + "</filename></consumer>"
                + "<consumer name=\"logger\" type=\"com.valmeren.util.alert.consumers.LoggerConsumer\"><severity>Error</severity></consumer>"
                + "</consumers></alertsystemconfig>");
        // Only the alert logger logs, at error level, to bus.log, because the root logger is off;
        // the pattern gives level, logger name in brackets and message, so an alert line starts
        // with ERROR [Cordys.Integrator.Util.Alert].
        File logConfig = write("LogConfiguration.xml", "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">"
                + "<appender name=\"file\" class=\"org.apache.log4j.FileAppender\"><param name=\"File\" value=\"" + log + "\"/>"
                + "<layout class=\"org.apache.log4j.PatternLayout\"><param name=\"ConversionPattern\" value=\"%p [%c] %m%n\"/></layout></appender>"
                + "<logger name=\"Cordys.Integrator.Util.Alert\"><level value=\"error\"/><appender-ref ref=\"file\"/></logger>"
                + "<root><level value=\"off\"/></root></log4j:configuration>");
        // the harness's settings for the directory, then ours
        String properties = new String(Files.readAllBytes(ldap.propertiesFile().toPath()), StandardCharsets.ISO_8859_1)
                + "\nldap.soap.processor.dn=" + missing
                + "\nalert.config.file=" + alertConfig
                + "\nlog.config.file=" + logConfig + "\n";
        // Used as the child's user.home; wcp.properties is written into it below.
        File home = new File(tmp.getRoot(), "home");
        write("home/wcp.properties", properties);

        // The child gets this JVM's class path, the home made above, and CORDYS_INSTALL_DIR as a
        // system property set to the temporary folder.
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
                "-DCORDYS_INSTALL_DIR=" + tmp.getRoot(), "com.valmeren.soap.Processor", missing)
                .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "out.txt"));
        // The environment variable of the same name is removed from the child's environment,
        // leaving only the system property.
        builder.environment().remove("CORDYS_INSTALL_DIR");
        Process processor = builder.start();
        // A child still running after 60 seconds is killed, and the test fails.
        if (!processor.waitFor(60, TimeUnit.SECONDS))
        {
            processor.destroyForcibly();
            fail("the processor did not stop");
        }
        int exit = processor.exitValue();

        // A missing file reads as empty, so the asserts below fail showing that empty text.
        String written = alerts.exists() ? new String(Files.readAllBytes(alerts.toPath()), StandardCharsets.UTF_8) : "";
        assertTrue(written, written.contains("<AlertId>CORDYS_INT_2000</AlertId>"));
        // The message holds two spaces before the DN.
        assertTrue(written, written.contains("Failed to start soap processor.  " + missing));
        String logged = log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        assertTrue(logged, logged.contains("ERROR [Cordys.Integrator.Util.Alert] <CordysAlert>"));
        assertTrue(logged, logged.contains("<AlertId>CORDYS_INT_2000</AlertId>"));
        // A process exit status is reported in eight bits, so the constant is masked with 0xff
        // before comparing; a constant of -1, for example, would be reported as 255.
        assertEquals(Processor.EXIT_12 & 0xff, exit);
    }
}
