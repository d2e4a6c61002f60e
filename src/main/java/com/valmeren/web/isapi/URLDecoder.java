/*
 * Decodes a URL encoded string into raw bytes in one left-to-right pass. A '+' becomes a space, a
 * '%' followed by two hex digits becomes that byte, and any other character is written as it is.
 */
package com.valmeren.web.isapi;

import java.io.ByteArrayOutputStream;

/**
 * Decodes URL encoded strings ('+' and %XX escapes) into their bytes.
 */
class URLDecoder
{
    static byte[] decodeURL(String url)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(url.length());
        for (int i = 0; i < url.length(); i++)
        {
            char c = url.charAt(i);
            if (c == '+')
            {
                out.write(' ');
            }
            else if (c == '%' && i + 2 < url.length() && Character.digit(url.charAt(i + 1), 16) >= 0 && Character.digit(url.charAt(i + 2), 16) >= 0)
            {
                // For example "%2F" writes the byte 0x2F; then i moves past both hex digits.
                out.write(Integer.parseInt(url.substring(i + 1, i + 3), 16));
                i += 2;
            }
            else
            {
                out.write(c);
            }
        }
        return out.toByteArray();
    }
}
