/*
 * Checked exception for malformed configuration or command-line input.
 */
package com.valmeren.tools.codegenerators;

public class ConfigException extends Exception
{
    public ConfigException()
    {
        super();
    }

    public ConfigException(String p_str)
    {
        super(p_str);
    }

}
