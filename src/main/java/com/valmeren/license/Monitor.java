package com.valmeren.license;

import com.valmeren.xml.nom.Node;

public class Monitor
{

    // Licensing status
    //
    // Invalid status = -9999999
    // Expired license and abort = -9999998
    // Invalid due to other exceptions = -9999996
    // LDAP Not Available = -9999997
    // Greater or equal zero = days to expire


    public final static int LICSTATUS_INVALID_LICENSE = -9999999;
    public final static int LICSTATUS_INVALID_FOR_OTHER_EXCEPTIONS = -9999996;
    public final static int LICSTATUS_EXPIRED_AND_ABORT = -9999998;
    public final static int LICSTATUS_LDAP_CONNECT_ERROR = -9999997;

    private static boolean initialized;

        // Types of licenses
    public static final int LICTYPE_OPERATIONAL = 1;
    public static final int LICTYPE_DEMO = 2;
    static {loadLibrary(); initialized = false;}


    /** Fetches the current status */
    public static int getLicenseStatus()
    {
        // The first call loads the license and starts the monitor thread. Later calls return the
        // cached state.
        return MonitorThread.getLicenseState();

    }

    public static int loadLicenseStatus( LicInfo li )
    {
        return getLicenseStatus( li.getLicenseKey(), li.getLicenseBase() );
    }

    /**
     * Call the license API (wcplic.dll) and fetch the status...
     * the status is the number of days the license is still valid, or one of the LICSTATUS codes
     */
    public static int getLicenseStatus( String licensekey, String keybase )
    {
        int xml = LicHelper.toXML( keybase );

        try
        {
            return getLicenseStatus( licensekey, xml );

        } finally {
            Node.delete(xml);
        }

    }

    public static int getLicenseStatus(String licensekey, int keybase)
    {
       try {
           int daysToExpire = getDaysToExpire( licensekey, keybase );

           // See if we still have licenses left, if so return the number of days
           if (daysToExpire >= 0) return daysToExpire;

           int lictype = getLicenseType( licensekey, keybase );

           switch (lictype) {
           // An operational license passes through its negative native value rather than an abort
           // code.
           case LICTYPE_OPERATIONAL :
               // Operational
               return daysToExpire;
           case LICTYPE_DEMO :
           default :
               // Let the demo expire...
               return LICSTATUS_EXPIRED_AND_ABORT;
           }
       } catch (Throwable t) {
           // Any exception, assume license error...
           return LICSTATUS_INVALID_LICENSE;
       }
    }

    /** Returns true if the license is valid */
    private static boolean isLicenseValid(String licensekey, int keybase)
    {
        int daysToExpire = getDaysToExpire( licensekey, keybase );
        // Check days to expire
        return daysToExpire >= 0;
    }

    public static int getDaysToExpire(String licensekey, int keybase)
    { return getIsValid( licensekey, keybase ); }

    public static int getTypeOfLicense (String licensekey, int keybase)
    { return getLicenseType (licensekey, keybase); }




    /** Returns true if the license is valid */
    public static boolean isLicenseValid( String licensekey, String keybase )
    {
        int xml = LicHelper.toXML( keybase );

        try {

            return isLicenseValid( licensekey, xml );

        } finally {
            Node.delete(xml);
        }
    }

      /** Returns the number of days a license is valid */
    public static int getDaysToExpire (String licensekey, String keybase)
    {
        int xml = LicHelper.toXML( keybase );
        try {
            return getDaysToExpire ( licensekey, xml );
        } finally {
            Node.delete(xml);
        }
    }

    /** Returns the type of the license */
    public static int getTypeOfLicense (String licensekey, String keybase)
    {
        int xml = LicHelper.toXML( keybase );
        try {
            return getTypeOfLicense( licensekey, xml );
        } finally {
            Node.delete(xml);
        }
    }

    /**
     * Both methods take a parsed keybase node handle, not an XML string. They hand on to the
     * licence library (LicenseLibrary).
     */
    private static int getLicenseType (String licensekey, int keybase)
    { return LicenseLibrary.getLicenseType (licensekey, keybase); }
    private static int getIsValid (String licensekey, int keybase)
    { return LicenseLibrary.getIsValid (licensekey, keybase); }
    private static void loadLibrary ()
    {
        if (!initialized)
        {
            initialized = true;
        }
    }
}
