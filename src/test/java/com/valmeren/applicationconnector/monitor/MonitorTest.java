/*
 * Opens the monitor processor in this JVM against slapd, then drives its Start, Stop,
 * UpdateProperty and GetLogMessages methods. open() writes the monitor's entries and method
 * bindings, repoints the test processor's JVM settings, and builds the processor with the Monitor
 * connector. close() removes those entries. Static fields carry the directory, the opened
 * processor and the temporary install folder from open() to every test. process() reads the
 * monitor's private state to get the OS process of a started processor. launcherStopsOnTheLicence
 * runs Launcher in a separate JVM instead.
 */
package com.valmeren.applicationconnector.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.management.IManagedComponent;
import com.valmeren.management.ManagedComponentFactory;
import com.valmeren.management.ManagedProcess;
import com.valmeren.soap.ConnectorHost;
import com.valmeren.soap.Processor;
import com.valmeren.testutil.Slapd;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The monitor: its processor is built and opened as Launcher.run does after the licence check
 * (with the computer override, so it starts no LDAP processor of its own), and its Start and Stop
 * methods start the test processor as an OS process from that processor's LDAP entry (java with
 * the entry's jreconfig, running com.valmeren.soap.Processor) and stop it again.
 */
public class MonitorTest
{
    /**
     * Monitor processor entry for computer testcomputer, under the SOAP node.
     */
    private static final String MONITOR = "cn=monitor@testcomputer," + Slapd.SOAP_NODE;
    /**
     * Connection point child of the monitor entry. It must be deleted before its parent.
     */
    private static final String MONITOR_POINT = "cn=monitor point," + MONITOR;

    /**
     * Shared by all tests: the directory, and the monitor opened in open().
     */
    private static Slapd ldap;
    private static Processor monitor;
    /**
     * Holds ldap.soap.processor.dn while it is taken out of the properties during open().
     */
    private static String ldapProcessor;
    /**
     * Temporary install folder. The log tests write under its Logs/Logger folder.
     */
    private static File install;

    @BeforeClass
    public static void open() throws Exception
    {
        ldap = Slapd.get();
        // Binding port 0 gets a port that is free at that moment. The socket is closed at once,
        // and the number is used for the connection point's URI.
        int port;
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        LDAPConnection c = ldap.connect();
        try
        {
            // automaticstart false and empty configurations.
            c.add(entry(MONITOR, "bussoapprocessor", "monitor@testcomputer", new LDAPAttribute("computer", "testcomputer"),
                new LDAPAttribute("automaticstart", "false"), new LDAPAttribute("bussoapprocessorconfiguration", "<configurations/>")));
            c.add(entry(MONITOR_POINT, "busconnectionpoint", "monitor point", new LDAPAttribute("labeleduri", "socket://localhost:" + port)));
            // Any existing binding of each method is deleted first, since add fails on an existing
            // DN. A missing one throws and is ignored.
            for (String method : new String[] { "Start", "Stop", "UpdateProperty", "GetLogMessages" })
            {
                try
                {
                    c.delete("cn=" + method + "," + Slapd.METHOD_SET);
                }
                catch (LDAPException notThere)
                {
                }
                c.add(entry("cn=" + method + "," + Slapd.METHOD_SET, "busmethod", method,
                    new LDAPAttribute("busmethodimplementation", "<implementation type=\"Monitor\"/>"),
                    new LDAPAttribute("busmethodinterface", "<" + method + " xmlns=\"" + Slapd.NAMESPACE + "\"/>")));
            }
            // The processor to start: the JVM it runs in reads the test's wcp.properties
            c.modify(Slapd.PROCESSOR, new LDAPModification(LDAPModification.REPLACE, new LDAPAttribute("bussoapprocessorconfiguration",
                "<configurations><jreconfig><param value=\"-Duser.home=" + ldap.propertiesFile().getParent() + "\"/><param value=\"-cp "
                + ldap.dir() + "\"/></jreconfig><configuration implementation=\"com.valmeren.applicationconnector.java.JavaCallHandler\"/></configurations>")));
        }
        finally
        {
            c.disconnect();
        }
        // Direct directory access as the admin, handed to the monitor processor.
        LDAPDirectory directory = new LDAPDirectory(ldap.host(), ldap.port(), Slapd.ADMIN_DN, Slapd.ADMIN_PASSWORD);
        // no cache update event reaches this JVM: drop the cached entry of the changed processor
        directory.getCache().remove(Slapd.PROCESSOR);
        // As Launcher does for a bus.monitor.computer override: no direct LDAP processor of its own
        ldapProcessor = EIBProperties.getProperty("ldap.soap.processor.dn", null);
        // The saved value is put back in the finally below, and only if one was set.
        EIBProperties.getProperties().remove("ldap.soap.processor.dn");
        try
        {
            // Reuses the root component if one already exists in this JVM. Otherwise it creates a
            // managed process named Monitor.
            IManagedComponent process = ManagedComponentFactory.getRootComponent();
            if (process == null)
            {
                ManagedProcess.setProcessName("Monitor");
                process = ManagedProcess.createManagedComponent("SOAPProcessorOSProcess", "monitor test");
            }
            // As Launcher.run does after the licence check
            monitor = new Processor(MONITOR, directory, process);
            // the monitor's logs folder, <install dir>/Logs/Logger/, is fixed when its class loads
            install = Files.createTempDirectory("install").toFile();
            // INSTALL_DIR is set only while the Monitor is created and cleared right after, so the
            // rest of the JVM keeps its own value.
            System.setProperty(EIBProperties.INSTALL_DIR, install.getPath());
            monitor.addApplicationConnector(new Monitor());
            System.clearProperty(EIBProperties.INSTALL_DIR);
            monitor.open();
        }
        finally
        {
            if (ldapProcessor != null)
                EIBProperties.getProperties().put("ldap.soap.processor.dn", ldapProcessor);
        }
    }

    /**
     * Builds an entry with a single object class, its cn, and any extra attributes.
     */
    private static LDAPEntry entry(String dn, String objectclass, String cn, LDAPAttribute... attributes)
    {
        LDAPAttributeSet set = new LDAPAttributeSet();
        set.add(new LDAPAttribute("objectclass", objectclass));
        set.add(new LDAPAttribute("cn", cn));
        for (LDAPAttribute a : attributes)
            set.add(a);
        return new LDAPEntry(dn, set);
    }

    @AfterClass
    public static void close() throws Exception
    {
        // Null if open() failed before creating the processor. The processor is closed before its
        // connector.
        if (monitor != null)
        {
            monitor.close();
            monitor.getConnector().close();
        }
        LDAPConnection c = ldap.connect();
        try
        {
            // The connection point goes first because a directory entry with children cannot be
            // deleted.
            c.delete(MONITOR_POINT);
            c.delete(MONITOR);
        }
        finally
        {
            c.disconnect();
        }
    }

    /**
     * Uses reflection on private fields. It takes the last Monitor in the processor's
     * applicationConnectors array, reads its administration field as LocalAdministration, and
     * follows the watcher for dn to its OS process.
     */
    private static Process process(String dn) throws Exception
    {
        Monitor connector = null;
        Field mappers = Processor.class.getDeclaredField("applicationConnectors");
        mappers.setAccessible(true);
        for (Object o : (Object[]) mappers.get(monitor))
            if (o instanceof Monitor)
                connector = (Monitor) o;
        Field administration = Monitor.class.getDeclaredField("administration");
        administration.setAccessible(true);
        return ((LocalAdministration) administration.get(connector)).getWatcher(dn).getProcessHandle().getProcess();
    }

    /** Launcher.main reaches the directory, then stops on the licence (-1). */
    @Test
    public void launcherStopsOnTheLicence() throws Exception
    {
        // Uses the java binary of the JVM running the tests.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child reads the test's wcp.properties through user.home, uses this JVM's class path,
        // and writes its combined output to launcher.log.
        Process p = new ProcessBuilder(java, "-Duser.home=" + ldap.propertiesFile().getParent(), "-cp", System.getProperty("java.class.path"),
            Launcher.class.getName()).redirectErrorStream(true).redirectOutput(new File(ldap.dir(), "launcher.log")).start();
        // waitFor returns false if 60 seconds pass first.
        assertTrue("main did not end", p.waitFor(60, TimeUnit.SECONDS));
        String log = new String(Files.readAllBytes(new File(ldap.dir(), "launcher.log").toPath()), "UTF-8");
        // Where the exit status keeps one byte, an exit of -1 is reported as 255.
        assertEquals(log, 255, p.exitValue());
        // "Error: " shows main stopped with an error. The missing LDAP-server message shows the
        // directory was reached.
        assertTrue(log, log.contains("Error: ") && !log.contains("ERROR: The LDAP server"));
    }

    @Test
    public void startsAndStopsAProcessorProcess() throws Exception
    {
        // Start takes the processor's DN and launches it as an OS process.
        ConnectorHost.call(monitor, "<Start>" + Slapd.PROCESSOR + "</Start>", Slapd.SYSTEM_ORG_USER);
        Process p = process(Slapd.PROCESSOR);
        assertTrue("started", p.isAlive());
        // The command line is empty if the OS does not report one, and then the check below fails
        // with that empty text as its message.
        String command = p.info().commandLine().orElse("");
        assertTrue(command, command.contains("com.valmeren.soap.Processor") && command.contains("-Duser.home="));

        ConnectorHost.call(monitor, "<Stop>" + Slapd.PROCESSOR + "</Stop>", Slapd.SYSTEM_ORG_USER);
        // Waits up to 20 seconds for the process to end after Stop.
        assertTrue("stopped", p.waitFor(20, TimeUnit.SECONDS));
        assertFalse(p.isAlive());
    }

    /** UpdateProperty saves every tuple of the request, not only the first. */
    @Test
    public void updatePropertySavesEveryTuple() throws Exception
    {
        // EIBProperties was loaded before Slapd wrote wcp.properties: have it save to that file
        Field file = EIBProperties.class.getDeclaredField("loadedPropertiesFileName");
        // EIBProperties keeps the file name in a private static field. The value is swapped here
        // and restored in the finally.
        file.setAccessible(true);
        Object loaded = file.get(null);
        file.set(null, ldap.propertiesFile().getPath());
        try
        {
            // Two tuples, each with one property, so a save of only the first would leave
            // monitor.test.two unset.
            ConnectorHost.call(monitor, "<UpdateProperty><tuple><new><property name=\"monitor.test.one\" value=\"1\"/></new></tuple>"
                + "<tuple><new><property name=\"monitor.test.two\" value=\"2\"/></new></tuple></UpdateProperty>", Slapd.SYSTEM_ORG_USER);
            assertEquals("1", EIBProperties.getProperty("monitor.test.one", null));
            assertEquals("2", EIBProperties.getProperty("monitor.test.two", null));
        }
        finally
        {
            // Both keys are saved with null while the file name still points at the test file,
            // before that name is restored.
            EIBProperties.saveProperty("monitor.test.one", null);
            EIBProperties.saveProperty("monitor.test.two", null);
            file.set(null, loaded);
        }
    }

    /** GetLogMessages reads a log file of the logs folder, and refuses a path that leads out of it. */
    @Test
    public void getLogMessagesReadsOnlyFromTheLogsFolder() throws Exception
    {
        // The logs folder that Monitor uses, under the install folder set in open().
        File logs = new File(install, "Logs" + File.separator + "Logger");
        logs.mkdirs();
        byte[] message = "<LogMessage><message>logged</message></LogMessage>\n".getBytes("UTF-8");
        Files.write(new File(logs, "inside.log").toPath(), message);
        File outside = new File(install, "outside.log");
        // Placed directly in the install folder, two levels above Logs/Logger.
        Files.write(outside.toPath(), message);
        String answer = Node.writeToString(ConnectorHost.call(monitor,
            "<GetLogMessages><logFile>inside.log</logFile><opMode>1</opMode></GetLogMessages>", Slapd.SYSTEM_ORG_USER), false);
        assertTrue(answer, answer.contains("<message>logged</message>"));
        // Logs/Logger/../../outside.log resolves to the install folder's outside.log. It is tried
        // together with that file's own path.
        String up = logs.getPath() + File.separator + ".." + File.separator + ".." + File.separator + "outside.log";
        for (String path : new String[] { up, outside.getPath() })
        {
            answer = Node.writeToString(ConnectorHost.call(monitor,
                "<GetLogMessages><logFile>" + path + "</logFile><opMode>1</opMode></GetLogMessages>", Slapd.SYSTEM_ORG_USER), false);
            // Each path must be refused with Client.InvalidInformation and return none of the
            // file's text.
            assertTrue(answer, answer.contains("Client.InvalidInformation") && !answer.contains("logged"));
        }
    }

    /**
     * GetLogMessages for the last two messages returns both when the first is too long to be found in
     * one look back, and the one message before the second is the first.
     */
    @Test
    public void getLogMessagesReadsBackPastALongMessage() throws Exception
    {
        File logs = new File(install, "Logs" + File.separator + "Logger");
        logs.mkdirs();
        // Message body of first followed by 12000 x characters, longer than one look back.
        String first = "<LogMessage><message>first" + "x".repeat(12000) + "</message></LogMessage>\n";
        Files.write(new File(logs, "long.log").toPath(), (first + "<LogMessage><message>second</message></LogMessage>\n").getBytes("UTF-8"));
        String answer = Node.writeToString(ConnectorHost.call(monitor,
            "<GetLogMessages><logFile>long.log</logFile><opMode>1</opMode><count>2</count></GetLogMessages>", Slapd.SYSTEM_ORG_USER), false);
        // The x run is shortened to "..." in the failure message only.
        assertTrue(answer.replace("x".repeat(12000), "..."), answer.contains("<message>first") && answer.contains("<message>second</message>"));
        // The content is ASCII, so first.length() is the byte offset where the second message
        // starts. Reading one message backward (opMode -1) from there must give the first.
        answer = Node.writeToString(ConnectorHost.call(monitor, "<GetLogMessages><logFile>long.log</logFile><opMode>-1</opMode><fromPointer>"
            + first.length() + "</fromPointer><count>1</count></GetLogMessages>", Slapd.SYSTEM_ORG_USER), false);
        assertTrue(answer.replace("x".repeat(12000), "..."), answer.contains("<message>first") && !answer.contains("second"));
    }

    /** A jreconfig without -cp: java gets the monitor's class path as it is (quoted on Windows only). */
    @Test
    public void startsAProcessorWithoutClassPathInItsJreconfig() throws Exception
    {
        // A second processor entry, on computer localhost, whose jreconfig sets only user.home.
        String dn = "cn=No Class Path," + Slapd.SOAP_NODE;
        LDAPConnection c = ldap.connect();
        try
        {
            c.add(entry(dn, "bussoapprocessor", "No Class Path", new LDAPAttribute("computer", "localhost"), new LDAPAttribute("automaticstart", "false"),
                new LDAPAttribute("bussoapprocessorconfiguration", "<configurations><jreconfig><param value=\"-Duser.home="
                + ldap.propertiesFile().getParent() + "\"/></jreconfig></configurations>")));
            ConnectorHost.call(monitor, "<Start>" + dn + "</Start>", Slapd.SYSTEM_ORG_USER);
            // The argument after -cp is the class path the monitor passed to java.
            List<String> arguments = Arrays.asList(process(dn).info().arguments().orElse(new String[0]));
            assertEquals(Native.getCordysClassPath(), arguments.get(arguments.indexOf("-cp") + 1));
        }
        finally
        {
            // The entry is deleted even if Start or the assertion fails.
            c.delete(dn);
            c.disconnect();
        }
    }
}
