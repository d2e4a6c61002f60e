/*
 * Runs the FTP connector inside a ConnectorHost against an in-process Apache FtpServer on a free
 * loopback port, whose single user may write to a temporary home directory. Requests are built as
 * text around logon. Results are checked in the answer text and also directly in the home
 * directory. Some tests pass host.call a second argument that supplies the transaction, either to
 * hold back commit until a transfer has landed or to swap in a MultipleUpload whose file matching
 * fails. Others construct MultipleDownload, Append and MultipleUpload directly, to test status
 * reporting and the return of clients without any server request. All tests share the server, home
 * directory and host.
 */
package com.valmeren.applicationconnector.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.ConnectorHost;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The FTP connector hosted by a processor against an in-process FTP server: a file uploaded from
 * the request's data, listed, downloaded back, and a logon with a wrong password refused.
 */
public class FTPHandlerTest
{
    private static FtpServer server;
    private static File home;
    /**
     * Picked once in start, then reused by logon and by the FTPClient built in
     * multipleDownloadGivesBackTheClientOfAListingThatFails.
     */
    private static int port;
    private static ConnectorHost host;

    @BeforeClass
    public static void start() throws Exception
    {
        // Binding port 0 lets the operating system pick a free port; the socket is closed before
        // the FTP listener binds the same number.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        // The user's home directory; tests write files here and read them back to check transfers
        // without going through the connector.
        home = Files.createTempDirectory("ftphome").toFile();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("alice");
        user.setPassword("wonder");
        user.setHomeDirectory(home.getPath());
        // WritePermission lets the user store and append files; without it the upload and append
        // tests would be refused.
        user.setAuthorities(Arrays.asList(new WritePermission()));
        // The user is saved into the factory's user manager before the server is created from that
        // factory.
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        // One connection is configured, and six methods are each mapped to an FTP implementation.
        host = new ConnectorHost("<configuration implementation=\"com.valmeren.applicationconnector.ftp.FTPHandler\"><numberofconnections>1</numberofconnections></configuration>",
            new String[][] {
                {"upload", "<implementation type=\"FTP\"/>"},
                {"download", "<implementation type=\"FTP\"/>"},
                {"getListOfFiles", "<implementation type=\"FTP\"/>"},
                {"append", "<implementation type=\"FTP\"/>"},
                {"multipleUpload", "<implementation type=\"FTP\"/>"},
                {"multipleDownload", "<implementation type=\"FTP\"/>"}});
    }

    @AfterClass
    public static void stop() throws Exception
    {
        if (host != null)
            host.close();
        if (server != null)
            server.stop();
        // listFiles does not descend into subdirectories, so only files directly in home are
        // removed before home itself is deleted.
        if (home != null)
            for (File f : home.listFiles())
                f.delete();
        home.delete();
    }

    /**
     * The password is inserted as given, without XML escaping, so callers pass plain words.
     * synchronous is true by default; the asynchronous test rewrites that text to false.
     */
    private static String logon(String password)
    {
        return "<server>127.0.0.1</server><portno>" + port + "</portno><user>alice</user><password>" + password + "</password>"
            + "<notification-subject>ftptest</notification-subject><synchronous>true</synchronous>";
    }

    @Test
    public void uploadsListsAndDownloadsAFile() throws Exception
    {
        // The data is Base64 text marked encode="true"; the file read back from home must hold the
        // decoded lines.
        String data = Base64.getEncoder().encodeToString("line one\nline two\n".getBytes("UTF-8"));
        String up = Node.writeToString(host.call("<upload>" + logon("wonder") + "<files><file type=\"bin\"><target>notes.txt</target><data encode=\"true\">" + data + "</data></file></files></upload>"), false);
        assertEquals(up, "line one\nline two\n", new String(Files.readAllBytes(new File(home, "notes.txt").toPath()), "UTF-8"));

        // An empty directory element, with the file just uploaded expected to appear in the
        // listing.
        String list = Node.writeToString(host.call("<getListOfFiles>" + logon("wonder") + "<directory></directory></getListOfFiles>"), false);
        assertTrue(list, list.contains("notes.txt"));

        String down = Node.writeToString(host.call("<download>" + logon("wonder") + "<files><file type=\"bin\"><source>notes.txt</source></file></files></download>"), false);
        // indexOf returns -1 when the answer has no data element, which makes start 5; the check
        // start > 5 catches that case before substring runs.
        int start = down.indexOf("<data>") + 6;
        assertTrue(down, start > 5);
        // The MIME decoder ignores line separators, so the answer's Base64 may be broken into
        // lines; the basic decoder would reject them.
        assertEquals("line one\nline two\n", new String(Base64.getMimeDecoder().decode(down.substring(start, down.indexOf("</data>"))), "UTF-8"));
    }

    @Test
    public void targetWithALineBreakIsRefused() throws Exception
    {
        // the name would smuggle a second command onto the control connection
        String up = Node.writeToString(host.call("<upload>" + logon("wonder") + "<files><file type=\"bin\"><target>x.txt&#13;&#10;DELE notes.txt</target>"
            + "<data>abc</data></file></files></upload>"), false);
        // &#13;&#10; are the XML references for CR and LF, which end an FTP command line; the
        // refusal is expected as text in the answer.
        assertTrue(up, up.contains("Line breaks are not allowed in an FTP command"));
        // No file whose name starts with x.txt exists, so nothing was stored under any part of the
        // injected name.
        assertEquals(0, home.list((d, n) -> n.startsWith("x.txt")).length);
    }

    /**
     * A transaction that commits only once the file on the server holds the given text and the
     * thread that wrote it has had time to report.
     */
    private static FTPTransaction commitAfter(File file, String text)
    {
        return new FTPTransaction(host.getProcessor(), host.getProcessor().getOrganization(), 1)
        {
            @Override
            public void commit()
            {
                try
                {
                    // Polls every 50 ms until the file exists and holds exactly the expected text;
                    // the 30000 ms test timeout bounds this loop if it never does.
                    while (!file.exists() || !new String(Files.readAllBytes(file.toPath()), "UTF-8").equals(text))
                        Thread.sleep(50);
                    Thread.sleep(1000);
                }
                catch (Exception e)
                {
                    // commit declares no checked exception, so an IOException or
                    // InterruptedException is wrapped.
                    throw new RuntimeException(e);
                }
                // The wait above makes the transfer end before the real commit runs, the order
                // that the test name describes.
                super.commit();
            }
        };
    }

    @Test(timeout = 30000)
    public void synchronousCallsAnswerWhenTheTransfersEndBeforeCommit() throws Exception
    {
        // The local source holds "two\n", and the remote appended.txt starts as "one\n", so a
        // successful append leaves "one\ntwo\n", the text commitAfter waits for.
        File source = File.createTempFile("part", ".txt");
        Files.write(source.toPath(), "two\n".getBytes("UTF-8"));
        Files.write(new File(home, "appended.txt").toPath(), "one\n".getBytes("UTF-8"));
        // The same path element is reused below, with appended turned into uploaded for the
        // multipleUpload call.
        String files = "<files><path type=\"bin\"><source>" + source.getPath() + "</source><target>appended.txt</target></path></files>";
        // The lambda supplies the transaction for this call and ignores its argument.
        String append = Node.writeToString(host.call("<append>" + logon("wonder") + files + "</append>",
            t -> commitAfter(new File(home, "appended.txt"), "one\ntwo\n")), false);
        assertTrue(append, append.contains("Transfer Completed"));

        // uploaded.txt does not exist beforehand, so it must end up holding only the source's
        // "two\n".
        String upload = Node.writeToString(host.call("<multipleUpload>" + logon("wonder") + files.replace("appended", "uploaded") + "</multipleUpload>",
            t -> commitAfter(new File(home, "uploaded.txt"), "two\n")), false);
        assertTrue(upload, upload.contains("Transfer Completed"));
        source.delete();
    }

    @Test(timeout = 30000)
    public void asynchronousMultipleDownloadAnswersItsNotificationSubject() throws Exception
    {
        Files.write(new File(home, "served.txt").toPath(), "served\n".getBytes("UTF-8"));
        // The target lies in a new temporary directory, so the file's appearance can only come
        // from this download.
        File target = new File(Files.createTempDirectory("downloaded").toFile(), "served.txt");
        String down = Node.writeToString(host.call("<multipleDownload>" + logon("wonder").replace("true</synchronous>", "false</synchronous>")
            + "<files><path type=\"bin\"><source>served.txt</source><target>" + target.getPath() + "</target></path></files></multipleDownload>"), false);
        // The asynchronous answer carries the notification subject that logon set.
        assertTrue(down, down.contains("notification-subject>ftptest</"));
        // the download goes on after the answer; let it end before the server stops
        while (!target.exists() || target.length() == 0)
            Thread.sleep(50);
        // Runs only after the wait above, so the file is not deleted while the transfer is still
        // writing it.
        target.delete();
        target.getParentFile().delete();
    }

    @Test(timeout = 30000)
    public void multipleDownloadOfAWildcardInTheRootDownloadsItsFiles() throws Exception
    {
        Files.write(new File(home, "rooted.log").toPath(), "rooted\n".getBytes("UTF-8"));
        File target = Files.createTempDirectory("downloaded").toFile();
        String down = Node.writeToString(host.call("<multipleDownload>" + logon("wonder")
            + "<files><path type=\"bin\"><source>/*.log</source><target>" + target.getPath() + "</target></path></files></multipleDownload>"), false);
        File downloaded = new File(target, "rooted.log");
        // The call is synchronous, as logon sets it, so the file is expected to exist as soon as
        // the call returns.
        assertTrue(down, downloaded.exists());
        downloaded.delete();
        target.delete();
    }

    @Test(timeout = 30000)
    public void multipleUploadThatTheServerRefusesAnswersTheRefusal() throws Exception
    {
        File source = File.createTempFile("part", ".txt");
        // No nofolder directory exists in home, so the server refuses to store the file; the
        // answer's status names the target with a leading slash.
        String files = "<files><path type=\"bin\"><source>" + source.getPath() + "</source><target>nofolder/uploaded.txt</target></path></files>";
        String upload = Node.writeToString(host.call("<multipleUpload>" + logon("wonder") + files + "</multipleUpload>"), false);
        assertTrue(upload, upload.contains("<status>/nofolder/uploaded.txt: Error on output file.</status>"));
        source.delete();
    }

    @Test(timeout = 30000)
    public void multipleUploadThatFailsWhileWalkingThePathsIsAFault() throws Exception
    {
        File source = File.createTempFile("part", ".txt");
        // The second path names the home directory itself and has no type or target.
        String files = "<files><path type=\"bin\"><source>" + source.getPath() + "</source><target>walked.txt</target></path>"
            + "<path><source>" + home.getPath() + "</source></path></files>";
        String upload = Node.writeToString(host.call("<multipleUpload>" + logon("wonder") + files + "</multipleUpload>",
            t -> new FTPTransaction(host.getProcessor(), host.getProcessor().getOrganization(), 1)
            {
                private MultipleUpload upload;

                @Override
                public boolean process(BodyBlock request, BodyBlock response)
                {
                    // The upload is built from the request node with getMatchFiles answering null,
                    // so walking the second path, a directory, fails after the first upload has
                    // begun.
                    upload = new MultipleUpload(request.getXMLNode(), response, 1, host.getProcessor().getOrganization(), host.getProcessor())
                    {
                        @Override
                        public File[] getMatchFiles(File dir, String regExp)
                        {
                            return null; // as File.listFiles answers for a directory that cannot be read
                        }
                    };
                    // The result of prepare becomes the result of process.
                    return upload.prepare();
                }

                @Override
                public void commit()
                {
                    // commit and abort forward to the upload built in process, so they rely on
                    // process having run first.
                    upload.commit();
                }

                @Override
                public void abort()
                {
                    upload.abort();
                }
            }), false);
        // The failure surfaces as a fault description in the answer rather than as an exception.
        assertTrue(upload, upload.contains("<errordescription>Unable to upload the files</errordescription>"));
        // the upload started before the failure ends
        while (!new File(home, "walked.txt").exists())
            Thread.sleep(50);
        source.delete();
    }

    @Test
    public void statusReportedBeforeTheRequestIsParsedGoesOnOnceItIs() throws Exception
    {
        // Built with null arguments and no request; only status reporting and path parsing are
        // exercised.
        MultipleDownload download = new MultipleDownload(0, null, 1, null, null);
        Append append = new Append(0, null, 1, null, null);
        MultipleUpload upload = new MultipleUpload(0, null, 1, null, null);
        // Each thread reports a 226 reply, the standard FTP reply for a finished transfer, before
        // any paths have been parsed.
        Thread[] reports = {
            new Thread(() -> download.setStatus("226 Transfer complete", "a", "b")),
            new Thread(() -> append.setStatus("226 Transfer complete", "a", "b")),
            new Thread(() -> upload.setStatus("226 Transfer complete", "a", "b"))};
        for (Thread report : reports)
        {
            // Daemon threads, so a report that stays blocked cannot keep the JVM alive after a
            // failed test.
            report.setDaemon(true);
            report.start();
        }
        // the reports wait while the request is still being parsed
        Thread.sleep(1000);
        // An empty files element; createElement answers an int handle to the new node.
        int files = new Document().createElement("files");
        // Parsing on this thread is what should release the reports that are still waiting.
        download.parsePathNodes(files);
        append.parsePathNodes(files);
        upload.parsePathNodes(files);
        for (Thread report : reports)
        {
            // Waits up to 5000 ms for each thread; isAlive being false shows that its setStatus
            // call returned.
            report.join(5000);
            assertFalse(report.isAlive());
        }
    }

    @Test
    public void multipleDownloadGivesBackTheClientOfAListingThatFails() throws Exception
    {
        MultipleDownload download = new MultipleDownload(0, null, 1, null, null);
        // Hands the download a client whose listDirectory always throws.
        download.putFTPClientObject(new FTPClient("127.0.0.1", "alice", "wonder", port)
        {
            @Override
            int listDirectory(String dir, int listNode) throws Exception
            {
                // as when the server drops the connection during the listing
                throw new IOException("Control connection closed");
            }
        });
        // A listing that throws makes getMatchFiles on the root with an empty pattern answer 0.
        assertEquals(0, download.getMatchFiles("/", ""));
        // A non-null nonBlockingGet shows that the client went back into ftpClients after the
        // failure.
        assertTrue(download.ftpClients.nonBlockingGet() != null);
    }

    @Test
    public void wrongPasswordIsAFault() throws Exception
    {
        // guess does not match the user's password, wonder.
        String fault = Node.writeToString(host.call("<getListOfFiles>" + logon("guess") + "<directory/></getListOfFiles>"), false);
        // 530 is the standard FTP reply for a refused login; it is expected inside the fault
        // alongside the error code.
        assertTrue(fault, fault.contains("<errorcode>WCP-5-0074</errorcode>") && fault.contains("530"));
    }
}
