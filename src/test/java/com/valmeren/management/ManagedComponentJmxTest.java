/*
 * Starts a child JVM running Server, which creates an RMI registry on a free port and registers a
 * process component with an echo sub component. That sub component carries two cold settings, a
 * hot timeout setting and a requests counter bumped twice, and the child then prints READY and
 * waits on its input. The test waits for READY and checks that wrong JMX credentials are refused.
 * It then reads the attributes over the connector and sets the hot setting. Closing the child's
 * input ends its wait, so it unregisters its tree and exits; destroy and waitFor follow in any
 * case.
 */
package com.valmeren.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.valmeren.management.counters.CounterFactory;
import com.valmeren.management.counters.IEventOccurrenceCounter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A process registers its managed component tree the way the processor does (process name, process
 * component, sub component with settings and counters, registerComponentTree) in a JVM of its own;
 * this test reads the settings and counters, and sets a hot setting, over the JMX connector it starts.
 */
public class ManagedComponentJmxTest
{
    /**
     * The child JVM gets this folder as user.home, so files it writes under its home stay in a
     * folder the rule removes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Keeps settings in memory; the values stored are given as name=value arguments. */
    static class MemoryPersistence implements ISettingsPersistenceHandler
    {
        /**
         * Filled from the arguments before the settings collection is created, and read only
         * through getSettingValue.
         */
        final Map<String, String> values = new HashMap<>();
        /**
         * Save and load do nothing, so a value lasts only as long as this map in the child
         * process.
         */
        public void setManagedComponent(IManagedComponent mc) {}
        public void save(ISettingsCollection settingsCollection) {}
        public void load() {}
        public Object getSettingValue(ISettingDefinition settingDef)
        {
            // A setting without a name=value argument gets null as its string; the test still
            // expects greeting to read its default hello.
            return settingDef.getTypedValueFromString(values.get(settingDef.getName()), null);
        }
    }

    /** The hot setting's implementation: it refuses a negative timeout. */
    public static class Timeout
    {
        /**
         * Rejecting -1 here is what keeps the attribute at 45 in the test.
         */
        public void setTimeout(Integer seconds)
        {
            if (seconds.intValue() < 0)
                throw new IllegalArgumentException("negative timeout");
        }
    }

    /** The managed process: args are the RMI registry port and stored settings as name=value. */
    public static class Server
    {
        public static void main(String[] args) throws Exception
        {
            int port = Integer.parseInt(args[0]);
            // The management code gets the same port as the registry created below, and the test
            // builds its JMX URL from that port.
            System.setProperty("com.valmeren.management.rmiregistry.port", args[0]);
            // The test must connect as admin with secret; any other password should be refused.
            System.setProperty("com.valmeren.management.jmxUser", "admin");
            System.setProperty("com.valmeren.management.jmxPassword", "secret");
            LocateRegistry.createRegistry(port);

            // This name appears in the JMX URL path and as OSProcess in the ObjectName the test
            // queries.
            ManagedProcess.setProcessName("JmxTestProcess");
            IManagedComponent process = ManagedProcess.createManagedComponent("Process under test");
            // The type Service and the name echo become the Service=echo key of that ObjectName.
            IManagedComponent service = process.createSubComponent("Service", "echo", "Echo service", new Object());
            MemoryPersistence persistence = new MemoryPersistence();
            // Starts at 1 because args[0] is the port; each further argument must contain '=', and
            // the limit of 2 keeps any later '=' in the value.
            for (int i = 1; i < args.length; i++)
            {
                String[] pair = args[i].split("=", 2);
                persistence.values.put(pair[0], pair[1]);
            }
            ISettingsCollection settings = service.createSettingsCollection(persistence);
            // The default 10 is replaced by the maxThreads=25 argument; greeting gets no argument
            // and keeps hello.
            settings.defineColdSetting("maxThreads", "Maximum number of worker threads", null, Integer.valueOf(10));
            settings.defineColdSetting("greeting", "Greeting sent back", null, "hello");
            settings.defineHotSetting("timeout", "Reply timeout in seconds", "timeout", new Timeout(), null, Integer.valueOf(30));
            // The counter appears as the ctr_requests attribute.
            IEventOccurrenceCounter requests = (IEventOccurrenceCounter) service.createPerformanceCounter(
                    "requests", "Requests handled", CounterFactory.EVENT_OCCURRENCE_COUNTER);
            // Two events make numOfOccurrencesSinceReset read 2.
            requests.addEvent();
            requests.addEvent();
            // Registered only after every setting and counter is defined, and READY is printed
            // after that, so the test never connects to a partial tree.
            process.registerComponentTree();
            System.out.println("READY");
            System.out.flush();
            // runs until the test closes our input
            while (System.in.read() >= 0)
                ;
            process.unregisterComponentTree();
            System.exit(0);
        }
    }

    @Test
    public void settingsAndCountersAreReadableOverJmx() throws Exception
    {
        int port;
        // Asks the OS for a free port, then closes the socket so the child's registry can bind it.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // Uses the same java and class path as the test, so Server is found; stderr is merged into
        // stdout so everything printed before READY is captured.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + tmp.getRoot(),
                Server.class.getName(), Integer.toString(port), "maxThreads=25")
                .redirectErrorStream(true).start();
        try
        {
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            StringBuilder seen = new StringBuilder();
            String line;
            while ((line = out.readLine()) != null && !line.equals("READY"))
                seen.append(line).append('\n');
            // If the child exits first, line is null and the message shows all it printed.
            assertEquals(seen.toString(), "READY", line);

            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/cordys/JmxTestProcess");
            Map<String, Object> env = new HashMap<>();
            env.put(JMXConnector.CREDENTIALS, new String[] {"admin", "wrong"});
            try
            {
                JMXConnectorFactory.connect(url, env).close();
                fail("a wrong password must be refused");
            }
            catch (SecurityException expected)
            {
            }
            env.put(JMXConnector.CREDENTIALS, new String[] {"admin", "secret"});
            try (JMXConnector connector = JMXConnectorFactory.connect(url, env))
            {
                MBeanServerConnection mbeans = connector.getMBeanServerConnection();
                ObjectName echo = new ObjectName("com.valmeren:OSProcess=JmxTestProcess,Service=echo");
                // A value of 25, not the default 10, shows the stored value was loaded.
                assertEquals(25, mbeans.getAttribute(echo, "maxThreads"));
                assertEquals("hello", mbeans.getAttribute(echo, "greeting"));
                CompositeData requests = (CompositeData) mbeans.getAttribute(echo, "ctr_requests");
                assertEquals("requests", requests.get("name"));
                assertEquals(2, requests.get("numOfOccurrencesSinceReset"));
                // a hot setting keeps a value its setter accepts, and not one it refuses
                mbeans.setAttributes(echo, new AttributeList(Arrays.asList(new Attribute("timeout", 45))));
                // JMX setAttributes answers the attributes it did set rather than throwing, so the
                // refused -1 raises nothing here.
                mbeans.setAttributes(echo, new AttributeList(Arrays.asList(new Attribute("timeout", -1))));
                assertEquals(45, mbeans.getAttribute(echo, "timeout"));
            }
        }
        finally
        {
            // Closing its input ends the child's read loop so it unregisters and exits; destroy
            // and waitFor then make sure it is gone before the test returns.
            server.getOutputStream().close();
            server.destroy();
            server.waitFor();
        }
    }
}
