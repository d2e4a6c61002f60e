/*
 * Holds the three license strings read from or written to the directory: key base XML, key, and
 * optional config XML.
 */
package com.valmeren.license;

/**
 * Information about the license
 *
 */
public class LicInfo
{

    private String m_licenseBase;
    private String m_licenseKey;
    private String m_licenseConfig;

    public LicInfo(String licenseBase, String licenseKey)
    {
        // Leaves the config null, which Admin.getCurrentLicense treats as absent.
        this(licenseBase, licenseKey, null);
    }

    public LicInfo(String licenseBase, String licenseKey, String licenseConfig)
    {
        m_licenseBase = licenseBase;
        m_licenseKey = licenseKey;
        m_licenseConfig = licenseConfig;
    }

    public String getLicenseKey()
    {
        return m_licenseKey;
    }

    public String getLicenseBase()
    {
        return m_licenseBase;
    }

    public String getLicenseConfig()
    {
        return m_licenseConfig;
    }

    public String toString()
    {
        // Nulls print as null, e.g. "[<keybase/>, K, null]".
        return "[" + m_licenseBase + ", "
                + m_licenseKey + ", "
                + m_licenseConfig + "]";
    }

}
