/*
 * Writes an AlertConfiguration.xml once for the class and points the alert.config.file system
 * property at it. The configuration has a severity filter with an ID filter nested inside it, and
 * a file consumer writing to alerts.xml. Two tests publish alerts and read that file back to see
 * which alert unique IDs were written; the third drives FileConsumer directly on a file whose
 * folders do not exist yet. All tests share alerts.xml, so each one checks only the IDs of its own
 * alerts.
 */
package com.valmeren.util.alert;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ListResourceBundle;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valmeren.util.alert.consumers.FileConsumer;
import com.valmeren.xml.nom.Document;

/**
 * The filters of the alert system configured in AlertConfiguration.xml decide which published alerts
 * reach the consumers.
 */
public class AlertSystemTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static File alertFile;

    @BeforeClass
    public static void configure() throws Exception
    {
        // The file consumer's output, read back by the tests.
        alertFile = new File(tmp.getRoot(), "alerts.xml");
        // Filters: severity Warning drops Warning and Informational alerts; the ID filter drops
        // CORDYS_INT_2003.
        File alertConfig = write("AlertConfiguration.xml",
                "<alertsystemconfig>"
                + "<filters>"
                + "<filter name=\"severity\" type=\"com.valmeren.util.alert.filters.SeverityFilter\"><severity>Warning</severity></filter>"
                + "<filter name=\"ids\" type=\"com.valmeren.util.alert.filters.IDFilter\"><ID>CORDYS_INT_2003</ID></filter>"
                + "</filters>"
                + "<filtering><filter name=\"severity\"><filter name=\"ids\"/></filter></filtering>"
                + "<consumers>"
                + "<consumer name=\"file\" type=\"com.valmeren.util.alert.consumers.FileConsumer\"><filename>" + alertFile + "</filename></consumer>"
                + "</consumers>"
                + "</alertsystemconfig>");
        // Set before any test publishes, so the property is already in place when the alert system
        // is first used.
        System.setProperty("alert.config.file", alertConfig.getPath());
    }

    /**
     * Writes the content as UTF-8 to a file directly in the class's folder, replacing any earlier
     * file of that name, and returns the file.
     */
    private static File write(String name, String content) throws Exception
    {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception
    {
        // A file that was never written reads as an empty string, so the contains checks fail with
        // a message rather than an exception.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void filtersDropAlertsBySeverityAndId() throws Exception
    {
        // Of these three alerts, the first two are expected to be stopped by the filters and the
        // third to pass both.
        CordysAlert warning = new CordysAlert(IntegratorAlerts.XMLSTORE_NO_UPD, new String[] {"/a/b"});
        CordysAlert listedId = new CordysAlert(IntegratorAlerts.RPT_NO_SEND, new String[] {"localhost"});
        CordysAlert critical = new CordysAlert(IntegratorAlerts.SP_CRASHED, new String[] {"sp2", "gone"});
        // The file is read right after publishing, with no wait, so the test relies on publish
        // having written it by then.
        warning.publish();
        listedId.publish();
        critical.publish();

        String written = read(alertFile);
        assertFalse(written.contains(warning.getUniqueID()));
        assertFalse(written.contains(listedId.getUniqueID()));
        assertTrue(written, written.contains(critical.getUniqueID()));
        // isIgnorable must agree with what was written: true for the two dropped alerts, false for
        // the one that got through.
        assertTrue(warning.isIgnorable() && listedId.isIgnorable() && !critical.isIgnorable());
    }

    /** An alert whose resource bundle has no entry for its id. */
    public static class UntranslatedAlerts extends AlertID
    {
        /**
         * The only instance, made through the private constructor.
         */
        static final AlertID NO_TEXT = new UntranslatedAlerts();

        private UntranslatedAlerts()
        {
            // Severity CRITICAL gets the alert past the severity filter; the last argument is a
            // default text with a {0} placeholder.
            super("TEST_NO_TEXT_1", AlertSeverity.CRITICAL, "Alert {0} has no translation.");
            // Pointing resourceName at NoTexts makes the lookup of this alert's text go to an
            // empty bundle.
            resourceName = NoTexts.class.getName();
        }
    }

    /**
     * Its getContents returns no rows, so any key lookup in this bundle throws
     * MissingResourceException.
     */
    public static class NoTexts extends ListResourceBundle
    {
        protected Object[][] getContents()
        {
            return new Object[0][];
        }
    }

    @Test
    public void alertWithoutTranslationReachesConsumers() throws Exception
    {
        // Publishing must still write this alert even though its text is not found in the bundle.
        CordysAlert untranslated = new CordysAlert(UntranslatedAlerts.NO_TEXT, new String[] {"x"});
        untranslated.publish();

        String written = read(alertFile);
        assertTrue(written, written.contains(untranslated.getUniqueID()));
    }

    @Test
    public void fileConsumerCreatesMissingFolders() throws Exception
    {
        // Neither logs nor Alerts exists yet under the temporary folder.
        File nested = new File(tmp.getRoot(), "logs/Alerts/alerts.xml");
        Document doc = new Document();
        FileConsumer consumer = new FileConsumer();
        // The consumer is configured from a consumer element, as in AlertConfiguration.xml, with
        // only a filename.
        consumer.initialize(doc.parseString("<consumer><filename>" + nested + "</filename></consumer>"));
        CordysAlert critical = new CordysAlert(IntegratorAlerts.SP_CRASHED, new String[] {"sp3", "gone"});
        // Called directly, so neither the filters nor the class's configuration take part.
        consumer.consume(critical);

        String written = read(nested);
        assertTrue(written, written.contains(critical.getUniqueID()));
    }
}
