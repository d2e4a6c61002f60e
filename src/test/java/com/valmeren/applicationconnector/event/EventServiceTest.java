/*
 * Runs the event connector inside one ConnectorHost shared by both tests and checks what
 * Subscribe, Unsubscribe and GetSubscribers answer, as well as the file the subscriptions are
 * written to. Because that file lives in the install directory, open sets a temp install directory
 * when none is configured, and does so before the host is built. subscribers turns a
 * GetSubscribers response into a space-joined list of names that the assertions compare as one
 * string.
 */
package com.valmeren.applicationconnector.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valmeren.soap.ConnectorHost;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The event service hosted by a processor: subscriptions are kept per subject, persisted in the
 * install directory, and a request without a subject is refused.
 */
public class EventServiceTest
{
    /**
     * Shared by every test: built once in open and closed in close.
     */
    private static ConnectorHost host;

    @BeforeClass
    public static void open() throws Exception
    {
        // the subscriptions are kept in the install directory
        if (EIBProperties.getInstallDir() == null)
            EIBProperties.setInstallDir(Files.createTempDirectory("install").toString());
        // All three method names map to this same implementation element; each row of the array
        // pairs a method name with its implementation XML.
        String implementation = "<implementation type=\"EventService\"/>";
        host = new ConnectorHost("<configuration implementation=\"com.valmeren.applicationconnector.event.EventService\"/>",
            new String[][] { { "Subscribe", implementation }, { "Unsubscribe", implementation }, { "GetSubscribers", implementation } });
    }

    @AfterClass
    public static void close() throws Exception
    {
        host.close();
    }

    /**
     * Calls GetSubscribers for the subject, collects the text of each subscriber element found
     * under a subject element, and joins them with single spaces, so subscribers one and two give
     * "one two" and none gives "".
     */
    private static String subscribers(String subject) throws Exception
    {
        int response = host.call("<GetSubscribers><subject>" + subject + "</subject></GetSubscribers>");
        StringBuilder names = new StringBuilder();
        int[] subscribers = Find.match(response, "?<subject><subscriber>");
        for (int i = 0; i < subscribers.length; i++)
            names.append(Node.getData(subscribers[i])).append(' ');
        return names.toString().trim();
    }

    @Test
    public void subscriptionsArePerSubject() throws Exception
    {
        host.call("<Subscribe><subject>test.a</subject><subscriber>one</subscriber></Subscribe>");
        host.call("<Subscribe><subject>test.a</subject><subscriber>two</subscriber></Subscribe>");
        // The subject test.ab starts with test.a, so the assertion that test.a lists only "one
        // two" shows that subjects are matched exactly, not by prefix.
        host.call("<Subscribe><subject>test.ab</subject><subscriber>three</subscriber></Subscribe>");
        assertEquals("one two", subscribers("test.a"));
        // Reads the persisted subscriptions back as ISO-8859-1 and expects one key=value line per
        // subscription, keyed by bus.event.subject plus the subject.
        String persisted = new String(Files.readAllBytes(new File(EIBProperties.getInstallDir(), "event.subscriptions").toPath()), "ISO-8859-1");
        assertTrue(persisted, persisted.contains("bus.event.subject.test.ab=three"));

        // Removing one subscriber leaves the other on the same subject and leaves the neighbouring
        // subject untouched.
        host.call("<Unsubscribe><subject>test.a</subject><subscriber>one</subscriber></Unsubscribe>");
        assertEquals("two", subscribers("test.a"));
        assertEquals("three", subscribers("test.ab"));
    }

    @Test
    public void subjectIsRequired() throws Exception
    {
        // The request carries no subject element, and the fault code is read from the SOAP fault;
        // the whole response is the assertion message so that a failure shows it.
        int response = host.call("<Subscribe><subscriber>one</subscriber></Subscribe>");
        assertEquals(Node.writeToString(response, false), "Client.MissingInformation", Find.firstData(response, "?<SOAP:faultcode>", null));
    }
}
