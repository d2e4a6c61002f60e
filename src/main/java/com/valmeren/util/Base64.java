package com.valmeren.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding and decoding of bytes, characters and strings.
 */
public class Base64
{
    public static char[] encode(byte[] data)
    {
        // The output has no line breaks.
        return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
    }

    public static byte[] decode(char[] data)
    {
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
        // Malformed input throws an unchecked IllegalArgumentException here.
        return java.util.Base64.getMimeDecoder().decode(new String(data));
    }

    /**
     * Decodes a Base64 encoded UTF-8 string, such as a password in the properties.
     */
    public static String decode(String data)
    {
        return new String(decode(data.toCharArray()), StandardCharsets.UTF_8);
    }

    public static byte[] decodeBytes(String data) throws IOException
    {
        try
        {
            return java.util.Base64.getMimeDecoder().decode(data);
        }
        catch (IllegalArgumentException e)
        {
            // Decodes the same way as decode, but malformed input becomes a checked IOException
            // with the same message.
            throw new IOException(e.getMessage());
        }
    }
}
