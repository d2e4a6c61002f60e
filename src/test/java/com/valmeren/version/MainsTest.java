/*
 * Captures what a main method prints to System.out, and checks the output of Version's main and of
 * UTFEncode's encode and decode modes.
 */
package com.valmeren.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.valmeren.util.UTFEncode;

public class MainsTest
{
    /**
     * Swaps System.out for a buffer during the run and restores it in finally, even if main
     * throws; the result is trimmed, so a trailing newline is dropped.
     */
    private static String run(Runnable main)
    {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try { main.run(); } finally { System.setOut(old); }
        return out.toString().trim();
    }

    @Test
    public void versionPrintsVersionAndBuild()
    {
        String printed = run(() -> Version.main(new String[0]));
        // Version and build must be printed on consecutive lines, separated by \n.
        assertTrue(printed, printed.contains("Version: " + Version.VERSION + "\nBuild: " + Version.BUILD));
    }

    @Test
    public void utfEncodeRoundTrip()
    {
        String encoded = run(() -> UTFEncode.main(new String[] {"-e", "A\u00e9"}));
        // A gives one number and é gives two, each followed by a colon; the negative values are
        // bytes above 127 shown as signed Java bytes.
        assertEquals("65:-61:-87:", encoded);
        // Decoding the encoded text must give back the original string.
        assertEquals("A\u00e9", run(() -> UTFEncode.main(new String[] {"-d", encoded})));
    }
}
