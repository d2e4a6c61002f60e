/*
 * Converts text to and from a colon-separated list of signed decimal byte values, and offers the
 * same conversion from the command line.
 */
package com.valmeren.util;

import java.util.StringTokenizer;

public class UTFEncode
{

    public static byte[] decode( String str )
    {
        StringTokenizer stk = new StringTokenizer(str,":");

        // No tokens, as for an empty string or one made only of colons, falls back to the string's
        // own bytes in the platform charset.
        byte[] bt = new byte[stk.countTokens()];
        if( bt.length <= 0 )
        {
            return str.getBytes();
        }

        int i = -1;
        String value;
        while( stk.hasMoreElements() )
        {
            value = (String)stk.nextElement();
            // Each token must parse as a Byte from -128 to 127, otherwise NumberFormatException is
            // thrown.
            bt[++i] = new Byte(value).byteValue();
        }

        return bt;
    }

    public static String encode( String str )
    {
        StringBuffer buffer = new StringBuffer();
        try
        {
            byte[] bt = str.getBytes("UTF-8");
            for(int i=0;i<bt.length;i++ )
            {
                // Bytes above 127 come out negative, so é gives -61:-87:, and every value, the
                // last included, is followed by a colon.
                buffer.append(bt[i]+":");
            }
        }
        catch( Exception ex )
        {
        }
        return buffer.toString();
    }

    public static void main(String[] args)
    {
        boolean doDecode = true;
        int stringArg = 0;
        if (args.length == 0)
        {
            printUsageAndExit("Insufficient arguments");
        }
        else
        {
            if (args[0].equals("-d"))
            {
                doDecode = true;
                stringArg = 1;
            }
            else if (args[0].equals("-e"))
            {
                doDecode = false;
                stringArg = 1;
            }
            else if (args[0].startsWith("-"))
            {
                printUsageAndExit("Invalid option: "+args[0]);
            }
        }
        // Without an option the string is args[0] and decoding is the default; exactly one string
        // must follow the option.
        if (args.length != stringArg+1)
        {
            printUsageAndExit("Wrong number of arguments");
        }
        String theString = args[stringArg];
        // Decoded bytes are turned back into text using the platform charset.
        String theResult = (doDecode)?new String(decode(theString)):encode(theString);
        System.out.println(theResult);
    }

    private static void printUsageAndExit(String errorMsg)
    {
        System.out.println("Error: "+errorMsg);
        System.out.println("Usage: UTFEncode [-d | -e] string");
        System.out.println("\t-d : decode the given string (default)");
        System.out.println("\t-e : encode the given string");
        // Exits with status 2, so main never continues past a usage error.
        System.exit(2);
    }
}
