package com.valmeren.util.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.Instant;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NativeTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void utcDateStringsRoundTrip()
    {
        long millis = Instant.parse("2003-04-05T06:07:08.250Z").toEpochMilli();
        // 250 ms prints as ".25" because trailing zeros of the fraction are dropped; a whole
        // second prints ".0".
        assertEquals("2003-04-05T06:07:08.25", Native.convertDateToUTCString(millis));
        assertEquals("2003-04-05T06:07:08.0", Native.convertDateToUTCString(millis - 250));
        assertEquals(millis, Native.convertUTCStringToMillis("2003-04-05T06:07:08.25"));

        // nanos carry the whole fraction of the second, as a JDBC Timestamp does
        Timestamp ts = new Timestamp(millis);
        // setNanos replaces the whole fraction, including the 250 ms: 250000123 ns prints as
        // ".250000123", all nine digits.
        ts.setNanos(250000123);
        String text = Native.convertDateToUTCString(ts.getTime(), ts.getNanos());
        assertEquals("2003-04-05T06:07:08.250000123", text);
        assertEquals(ts, Native.convertUTCStringToTimestamp(text));

        // Text that does not parse gives null, not an exception.
        assertNull(Native.convertUTCStringToTimestamp("5 April 2003"));
        assertNull(Native.convertUTCStringToTimestamp("2003-04-05T06:07:08.x"));
    }

    @Test
    public void base64EncodesTheGivenLengthAndDecodesLineBrokenText()
    {
        byte[] buffer = "any carnal pleasure.....".getBytes(StandardCharsets.US_ASCII);
        // Only the first 20 of the 24 bytes are encoded. That is 6 groups of 3 plus 2 bytes,
        // giving 28 characters with one '='.
        byte[] encoded = Native.encodeBinBase64(buffer, 20);
        assertEquals("YW55IGNhcm5hbCBwbGVhc3VyZS4=", new String(encoded, StandardCharsets.US_ASCII));

        // The CR LF inside the text is skipped on decoding.
        byte[] lineBroken = "YW55IGNh\r\ncm5hbCBwbGVhc3VyZS4=".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals("any carnal pleasure.".getBytes(StandardCharsets.US_ASCII),
                Native.decodeBinBase64(lineBroken, lineBroken.length));
    }

    @Test
    public void removeFromClassPathRemovesTheWholeEntry() throws Exception
    {
        File install = tmp.newFolder("install");
        // Each test points the install directory at its own fresh folder.
        System.setProperty("CORDYS_INSTALL_DIR", install.getPath());
        File bcp = new File(install, "bcp.classpath");
        String sep = File.pathSeparator;
        Files.write(bcp.toPath(), ("lib/xb.jar" + sep + "b.jar").getBytes(StandardCharsets.US_ASCII));

        // Removing "b.jar" must leave "lib/xb.jar", which ends in the same text; the separator
        // before the removed entry is kept.
        assertTrue(Native.removeFromClassPath("b.jar"));
        assertEquals("lib/xb.jar" + sep, new String(Files.readAllBytes(bcp.toPath()), StandardCharsets.US_ASCII));
    }
}
