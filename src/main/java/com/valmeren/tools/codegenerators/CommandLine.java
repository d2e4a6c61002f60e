/*
 * Parses command-line arguments into a string map: "-key=value" stores the pair directly, while
 * "-key" followed by a separate argument stores that argument as the value. A switch with no value
 * maps to "". Lookups return "" instead of null for missing keys.
 */
package com.valmeren.tools.codegenerators;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple class to parse the command line arguments.
 *
 * Use -<argName=Value> for command line arguments.
 */
public class CommandLine implements ICodeGenerationConfigSettings
{
    /**
     * key value pairs in String format
     */
    private Map m_mapParameters;

    /**
     * Constructor.
     */
    public CommandLine(String[] p_astrCmdLineArgs) throws ConfigException
    {
        m_mapParameters = new HashMap();

        String l_strCurrentArg    = null;
        String l_strCurrentSwitch = null;
        char   l_ch               = 0;
        boolean l_bHasEntry       = false;

        // Example: {"-a", "x", "-b=1=2", "-c"} gives a→"x", b→"1=2" (split at the first '=') and
        // c→"". A second bare value after "-a" would overwrite "x".
        for (int i=0; i<p_astrCmdLineArgs.length; i++)
        {
            l_strCurrentArg = p_astrCmdLineArgs[i];
            // An empty argument string makes charAt throw StringIndexOutOfBoundsException.
            l_ch            = l_strCurrentArg.charAt(0);

            if (l_ch == '-') // switch
            {
                if((l_strCurrentSwitch != null) && (l_bHasEntry == false)) {
                    m_mapParameters.put(l_strCurrentSwitch, "");
                    l_strCurrentSwitch = null;
                }

                int eq = l_strCurrentArg.indexOf("=", 0);

                if (eq != -1) // right hand argument found
                {
                    m_mapParameters.put(l_strCurrentArg.substring(1, eq), l_strCurrentArg.substring(eq + 1));
                    l_strCurrentSwitch = null;
                }
                else
                {
                    l_strCurrentSwitch = l_strCurrentArg.substring(1);
                    l_bHasEntry        = false;
                }

            }
            else
            {
                // A value that appears before any "-key" switch is rejected.
                if (l_strCurrentSwitch == null) // something wrong entered!
                    throw new ConfigException("Invalid format. Use -<argName=Value> format");
                else
                {
                    m_mapParameters.put(l_strCurrentSwitch, l_strCurrentArg);
                    l_bHasEntry = true;
                }
            }

            // After each argument, a pending switch still without a value is recorded at once as
            // "", so a trailing "-flag" is kept.
            if (l_strCurrentSwitch != null && (l_bHasEntry == false))
                m_mapParameters.put(l_strCurrentSwitch, "");
        }
    }

    public String get(String p_strKey)
    {
        // Absent keys and null values both come back as "", so callers can call equals without a
        // null check.
        if(containsKey(p_strKey) == false) {
            return "";
        }

        String l_strValue = (String)m_mapParameters.get(p_strKey);

        if(l_strValue == null) {
            return "";
        }

        return l_strValue;
    }

    public boolean isEmpty()
    {
        return m_mapParameters.isEmpty();
    }

    public boolean containsKey(String p_strKey)
    {
        return m_mapParameters.containsKey(p_strKey);
    }

    public boolean doesKeyContainValue(String p_strKey, String p_strValue)
    {
        // Returns false when the key is absent.
        return containsKey(p_strKey) && ((String)m_mapParameters.get(p_strKey)).equals(p_strValue);
    }

    public String toString()
    {
        return this.m_mapParameters.toString();
    }
}
