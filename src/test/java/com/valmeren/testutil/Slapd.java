/*
 * Starts one throwaway LDAP server per JVM for tests and points the program's directory settings
 * at it. get() creates the instance lazily under the class lock. The constructor only picks two
 * free loopback ports and temp paths. start() then generates the schema, writes slapd.conf, loads
 * the base LDIF with slapadd, launches slapd, polls until a bind succeeds, and finally writes
 * wcp.properties and the matching system properties. Tests get bound connections from connect(),
 * and the shutdown hook's stop() ends the process and deletes the whole temp directory.
 */
package com.valmeren.testutil;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.valmeren.directory.tools.GenerateSchema;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Test harness: one OpenLDAP slapd per JVM on a free loopback port, with a throwaway
 * slapd.conf and mdb database in a temp directory, the schema that GenerateSchema writes and the
 * base LDIF (src/test/resources/com/valmeren/testutil/base.ldif). It writes wcp.properties into
 * a temp user.home that points the directory settings at the server.
 */
public final class Slapd
{
    /**
     * Every DN below is built by concatenation on this suffix, and writeConf makes it the database
     * suffix, so changing it moves the whole tree and the base LDIF entries with it.
     */
    public static final String SUFFIX = "o=test.local";
    /** ldap.root */
    public static final String ROOT = "cn=bus," + SUFFIX;
    public static final String ADMIN_DN = "cn=admin," + SUFFIX;
    public static final String ADMIN_PASSWORD = "secret";
    public static final String ORGANIZATION = "o=system," + ROOT;
    public static final String SYSTEM_AUTH_USER = "cn=SYSTEM,cn=authenticated users," + ROOT;
    public static final String TEST_AUTH_USER = "cn=testuser,cn=authenticated users," + ROOT;
    public static final String SYSTEM_ORG_USER = "cn=SYSTEM,cn=organizational users," + ORGANIZATION;
    public static final String TEST_ORG_USER = "cn=testuser,cn=organizational users," + ORGANIZATION;
    public static final String ROLE_EVERYONE = "cn=everyoneInSystem,cn=organizational roles," + ORGANIZATION;
    public static final String ROLE_ADMINISTRATOR = "cn=Administrator,cn=organizational roles," + ORGANIZATION;
    public static final String METHOD_SET = "cn=Method Set Test,cn=method sets," + ORGANIZATION;
    public static final String METHOD_ECHO = "cn=Echo," + METHOD_SET;
    public static final String NAMESPACE = "http://schemas.test.local/test";
    public static final String SOAP_NODE = "cn=Test Node,cn=soap nodes," + ORGANIZATION;
    public static final String PROCESSOR = "cn=Test Processor," + SOAP_NODE;
    public static final String CONNECTION_POINT = "cn=Test Connection Point," + PROCESSOR;

    /** The schema definition class whose names the runtime uses by default (bus* names). */
    public static final String SCHEMA_DEFINITION = "com.valmeren.directory.schema.CARSSchemaDefinition";

    /**
     * These are fixed absolute paths, so start() fails on a host where the binaries live
     * elsewhere.
     */
    private static final String SLAPD = "/usr/sbin/slapd";
    private static final String SLAPADD = "/usr/sbin/slapadd";
    private static final String HOST = "127.0.0.1";

    /**
     * Guarded by the class lock that get() takes; it is assigned only after start() returns, so a
     * start that throws leaves it null and the next get() builds a new instance with a new temp
     * directory.
     */
    private static Slapd shared;

    private final File dir;
    private final int port;
    /**
     * Nothing here listens on this second free port; it is only substituted into the base LDIF and
     * returned through processorURI().
     */
    private final int processorPort;
    private final File schemaFile;
    private final File propertiesFile;
    /**
     * Null until start() launches slapd, and set back to null by stop().
     */
    private Process process;

    /**
     * Returns the server of this JVM, starting it (and writing wcp.properties) on the first call.
     * It is stopped by a shutdown hook.
     */
    public static synchronized Slapd get() throws Exception
    {
        if (shared == null)
        {
            Slapd s = new Slapd();
            s.start();
            shared = s;
            // The hook is registered once per JVM, only for the instance that started
            // successfully.
            Runtime.getRuntime().addShutdownHook(new Thread(s::stop, "slapd-stop"));
        }
        return shared;
    }

    private Slapd() throws IOException
    {
        dir = Files.createTempDirectory("slapd-test").toFile();
        port = freePort();
        processorPort = freePort();
        schemaFile = new File(dir, "bus.schema");
        // The file sits in dir/home, which writeProperties later makes user.home; because it is
        // inside dir, stop() deletes it too.
        propertiesFile = new File(new File(dir, "home"), "wcp.properties");
    }

    public String host() { return HOST; }
    public int port() { return port; }
    public String url() { return "ldap://" + HOST + ":" + port; }
    /** The port in the processor's connection point URI, socket://localhost:PORT. */
    public int processorPort() { return processorPort; }
    public String processorURI() { return "socket://localhost:" + processorPort; }
    public File dir() { return dir; }
    public File propertiesFile() { return propertiesFile; }

    /** A new jldap connection bound as the rootdn; the caller disconnects it. */
    public LDAPConnection connect() throws LDAPException
    {
        LDAPConnection c = new LDAPConnection();
        c.connect(HOST, port);
        // The credentials are the same constants writeConf writes as rootdn and rootpw, so this
        // bind matches the server's root account.
        c.bind(LDAPConnection.LDAP_V3, ADMIN_DN, ADMIN_PASSWORD.getBytes(StandardCharsets.UTF_8));
        return c;
    }

    private void start() throws Exception
    {
        // The schema, written by the program's own tool.
        GenerateSchema.main(new String[] { SCHEMA_DEFINITION, schemaFile.getPath() });
        // An absent or empty file is the only failure sign checked here, and it is caught before
        // slapd would reject the include.
        if (!schemaFile.isFile() || schemaFile.length() == 0)
            throw new IllegalStateException("GenerateSchema wrote no schema to " + schemaFile);

        File db = new File(dir, "db");
        // The mdb database directory has to exist before slapadd or slapd opens it.
        db.mkdirs();
        File conf = writeConf(new File(dir, "slapd.conf"), schemaFile, db);

        File ldif = new File(dir, "base.ldif");
        Files.write(ldif.toPath(), baseLdif().getBytes(StandardCharsets.UTF_8));
        // slapadd writes the entries straight into the mdb files while no server runs, so it must
        // come before slapd starts; -q runs it in quick mode, and a non-zero exit throws through
        // run().
        run(SLAPADD, "-q", "-f", conf.getPath(), "-l", ldif.getPath());

        List<String> cmd = new ArrayList<>();
        cmd.add(SLAPD);
        cmd.add("-h");
        // The server listens only on the loopback address and the chosen port, which is the same
        // address url() returns.
        cmd.add("ldap://" + HOST + ":" + port + "/");
        cmd.add("-f");
        cmd.add(conf.getPath());
        cmd.add("-d");
        // -d 0 keeps slapd in the foreground, so the Process object stays tied to the server and
        // stop() can end it; its output goes to slapd.log, which log() reads back for errors.
        cmd.add("0");
        process = new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(new File(dir, "slapd.log")).start();
        // writeProperties runs only after a bind has succeeded, so wcp.properties never points at
        // a server that is not answering yet.
        waitUntilUp();
        writeProperties();
    }

    /** Writes the slapd.conf for a server with the given schema and database directory. */
    public static File writeConf(File conf, File schema, File db) throws IOException
    {
        // slapd reads the includes in order, and a schema can only use definitions from files
        // included before it, so core and cosine come first. The pid and args files go beside the
        // conf inside the temp directory. maxsize 104857600 is 100 × 1024 × 1024 bytes, a 100 MiB
        // map.
        String s = "include /etc/ldap/schema/core.schema\n"
            + "include /etc/ldap/schema/cosine.schema\n"
            + "include " + schema.getAbsolutePath() + "\n"
            + "pidfile " + new File(conf.getParentFile(), "slapd.pid").getAbsolutePath() + "\n"
            + "argsfile " + new File(conf.getParentFile(), "slapd.args").getAbsolutePath() + "\n"
            + "allow bind_v2\n"
            + "modulepath /usr/lib/ldap\n"
            + "moduleload back_mdb\n"
            + "database mdb\n"
            + "maxsize 104857600\n"
            + "suffix \"" + SUFFIX + "\"\n"
            + "rootdn \"" + ADMIN_DN + "\"\n"
            + "rootpw " + ADMIN_PASSWORD + "\n"
            + "directory " + db.getAbsolutePath() + "\n";
        Files.write(conf.toPath(), s.getBytes(StandardCharsets.UTF_8));
        return conf;
    }

    /** The base LDIF with the OS user and processor port filled in. */
    private String baseLdif() throws IOException
    {
        try (InputStream in = Slapd.class.getResourceAsStream("base.ldif"))
        {
            String s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Every @OS_USER@ becomes the JVM's user.name and every @PROCESSOR_PORT@ the second
            // free port; for example, with port 40123 the token reads 40123.
            return s.replace("@OS_USER@", System.getProperty("user.name"))
                .replace("@PROCESSOR_PORT@", String.valueOf(processorPort));
        }
    }

    /**
     * Writes wcp.properties into a temp home directory and makes it user.home, so that
     * EIBProperties reads it. EIBProperties loads its file into the system properties once, so
     * the same values are put there too for a JVM that loaded EIBProperties before.
     */
    private void writeProperties() throws IOException
    {
        propertiesFile.getParentFile().mkdirs();
        Properties p = new Properties();
        p.setProperty("ldap.server", HOST);
        p.setProperty("ldap.port", String.valueOf(port));
        p.setProperty("ldap.user", ADMIN_DN);
        p.setProperty("ldap.password", ADMIN_PASSWORD);
        p.setProperty("ldap.root", ROOT);
        p.setProperty("bus.ldap.processor.host", HOST);
        // The processor settings name the LDAP server's own host and port, not processorPort.
        p.setProperty("bus.ldap.processor.port", String.valueOf(port));
        p.setProperty("bus.ldap.processor.user", ADMIN_DN);
        p.setProperty("bus.ldap.processor.password",
            Base64.getEncoder().encodeToString(ADMIN_PASSWORD.getBytes(StandardCharsets.UTF_8)));
        p.setProperty("ldap.soap.processor.dn", PROCESSOR);
        p.setProperty("bus.ldap.directory.schemadefinition", SCHEMA_DEFINITION);
        p.setProperty("bus.socket.localloop", "true");
        p.setProperty("ldap.multicast.timeout", "1000");
        // ISO-8859-1 is the charset that Properties.load(InputStream) assumes, and every value
        // here is ASCII.
        try (Writer w = Files.newBufferedWriter(propertiesFile.toPath(), StandardCharsets.ISO_8859_1))
        {
            p.store(w, "test directory (com.valmeren.testutil.Slapd)");
        }
        // Changing user.home affects every later reader of it in this JVM, not only this program.
        System.setProperty("user.home", propertiesFile.getParentFile().getAbsolutePath());
        for (String k : p.stringPropertyNames())
            System.setProperty(k, p.getProperty(k));
    }

    private void waitUntilUp() throws Exception
    {
        // slapd gets up to 15 seconds. Each attempt first opens a plain socket, which fails fast
        // while the port is closed, and only then binds; the first successful bind ends the wait.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end)
        {
            // If slapd has already exited, for example on a bad slapd.conf, this fails at once
            // with the log rather than waiting out the timeout.
            if (!process.isAlive())
                throw new IllegalStateException("slapd exited: " + log());
            try (Socket s = new Socket(HOST, port))
            {
                LDAPConnection c = connect();
                c.disconnect();
                return;
            }
            catch (IOException | LDAPException e)
            {
                // A refused socket and a failed bind both mean the server is not ready yet.
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("slapd did not come up: " + log());
    }

    /** Stops the server and removes its directory. */
    public synchronized void stop()
    {
        if (process != null)
        {
            // destroy asks the process to end (SIGTERM on Unix), giving slapd 10 seconds before
            // the forced kill, which then gets 5 more seconds.
            process.destroy();
            try
            {
                if (!process.waitFor(10, TimeUnit.SECONDS))
                    process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag, and the directory is still removed below.
                Thread.currentThread().interrupt();
            }
            process = null;
        }
        try (Stream<java.nio.file.Path> w = Files.walk(dir.toPath()))
        {
            // Reverse path order puts each file before its parent directory, so directories are
            // empty when deleted; failed deletes are ignored.
            w.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        catch (IOException ignored)
        {
        }
    }

    private String log()
    {
        try
        {
            // Used only inside exception messages, so a read failure returns the exception text
            // instead of throwing.
            return new String(Files.readAllBytes(new File(dir, "slapd.log").toPath()), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            return e.toString();
        }
    }

    /** Runs a command to its end; a non-zero exit throws with its output. */
    public static String run(String... cmd) throws IOException, InterruptedException
    {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reads all output before waitFor, so a command that writes a lot cannot block on a full
        // pipe; stderr is merged into the same stream.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0)
            throw new IllegalStateException(String.join(" ", cmd) + " failed: " + out);
        return out;
    }

    private static int freePort() throws IOException
    {
        // Port 0 lets the OS pick a free port on the loopback address; the socket closes on
        // return, so the port is only held until then.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(HOST)))
        {
            return s.getLocalPort();
        }
    }
}
