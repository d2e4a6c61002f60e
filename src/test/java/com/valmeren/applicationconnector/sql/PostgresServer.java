/*
 * Builds a throw-away PostgreSQL cluster for the SQL tests. The constructor picks the last-sorting
 * version directory under /usr/lib/postgresql, creates a temp directory and reserves a free
 * loopback port. It then runs initdb and pg_ctl start, and registers stop as a shutdown hook. url
 * gives the JDBC address for that port. stop shuts the server down immediately and deletes the
 * directory, ignoring any failure, so a second call, such as one from the hook, does not throw.
 */
package com.valmeren.applicationconnector.sql;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A throw-away PostgreSQL cluster (Debian's postgresql package) in a temp dir on a free loopback
 * port, trust authentication, superuser "postgres". As root the server runs as the postgres user.
 */
class PostgresServer
{
    final int port;
    private final File dir;
    private final String bin;

    PostgresServer() throws Exception
    {
        // listFiles gives null when the directory is missing; both null and an empty result mean
        // nothing is installed.
        File[] versions = new File("/usr/lib/postgresql").listFiles();
        if (versions == null || versions.length == 0)
            throw new IllegalStateException("PostgreSQL is not installed (apt-get install postgresql)");
        // Sorts the version directories by path and takes the last, so directories 14 and 16 give
        // .../16/bin/.
        Arrays.sort(versions);
        bin = versions[versions.length - 1].getPath() + "/bin/";
        dir = Files.createTempDirectory("pgtest").toFile();
        // Port 0 lets the system pick a free port; the socket is closed when the block ends so
        // that the server can bind that port.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
        {
            port = s.getLocalPort();
        }
        boolean root = "root".equals(System.getProperty("user.name"));
        // Under root the server commands run as postgres, so that user must own the directory
        // before initdb writes data into it.
        if (root)
            run("chown", "postgres:postgres", dir.getPath());
        // Creates the cluster with superuser postgres and trust authentication, so connections
        // need no password; --no-sync skips flushing the new files to disk.
        run(root, bin + "initdb", "-D", dir + "/data", "-U", "postgres", "-A", "trust", "-E", "UTF8", "--no-sync");
        run(root, bin + "pg_ctl", "-D", dir + "/data", "-w", "-s", "-l", dir + "/log",
            "-o", "-p " + port + " -k " + dir + " -c listen_addresses=127.0.0.1 -c fsync=off", "start");
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
    }

    String url()
    {
        return "jdbc:postgresql://127.0.0.1:" + port + "/postgres";
    }

    void stop()
    {
        try
        {
            // Immediate mode stops without waiting for clients; the user check repeats the
            // constructor's so that the same account stops the server.
            run("root".equals(System.getProperty("user.name")), bin + "pg_ctl", "-D", dir + "/data", "-w", "-s", "-m", "immediate", "stop");
        }
        catch (Exception ignore)
        {
        }
        try
        {
            run("rm", "-rf", dir.getPath());
        }
        catch (Exception ignore)
        {
        }
    }

    private static void run(String... cmd) throws IOException, InterruptedException
    {
        run(false, cmd);
    }

    /**
     * Prefixes runuser when asPostgres is set and merges stderr into stdout. All output is read
     * before waitFor so that the child cannot block on a full pipe; a non-zero exit becomes an
     * IOException carrying the command and its output.
     */
    private static void run(boolean asPostgres, String... cmd) throws IOException, InterruptedException
    {
        List<String> c = new ArrayList<String>();
        if (asPostgres)
            c.addAll(Arrays.asList("runuser", "-u", "postgres", "--"));
        c.addAll(Arrays.asList(cmd));
        Process p = new ProcessBuilder(c).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)
            throw new IOException(c + " failed: " + out);
    }
}
