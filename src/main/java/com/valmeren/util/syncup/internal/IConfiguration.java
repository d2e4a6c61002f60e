package com.valmeren.util.syncup.internal;

import com.valmeren.util.syncup.SyncUpException;

/**
 * Configuration is handed over as an int node handle, not as an object.
 */
public interface IConfiguration
{
    /**
     * Gets the xml for this configuration object.
     *
     * @return The xml.
     */
    public int getXml()  throws SyncUpException;
}
