package com.valmeren.license;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.util.logger.CordysLogger;

public class MonitorThread extends Thread
{

    // Check every half an hour
    private final static int LOADLICENSE_INTERVAL = 30 * 60 * 1000;

    // Invalid status = -9999999
    // Expired license and abort = -9999998
    // Invalid due to other exceptions = -9999996
    // LDAP Not Available = -9999997
    // Greater or equal zero = days to expire

    public final static int LICSTATUS_INVALID_LICENSE = -9999999;
    public final static int LICSTATUS_INVALID_FOR_OTHER_EXCEPTIONS = -9999996;
    public final static int LICSTATUS_LDAP_CONNECT_ERROR = -9999997;

    private static MonitorThread s_thread = null;

    public static Object s_syncMonitorThread = new Object();

    static CordysLogger licenseLogger = CordysLogger.getCordysLogger( "Cordys.Integrator.License" );

    /** Last license state */
    private static int m_state;

    public static int getLicenseState()
    {
        if (s_thread == null)
        {
            // Double-checked creation, so only one thread is ever started and the first load
            // happens only once.
            synchronized(s_syncMonitorThread)
            {
                if (s_thread == null)
                {

                    // Load the license
                    int state = loadLicenseState();

                    // Create the thread
                    s_thread = new MonitorThread( state );
                    s_thread.start();

                }
            }
        }

        return s_thread.getThreadState();

    }

    /** Initialize */
    private MonitorThread (int initialState)
    {
        // Yes this thread is a daemon
        m_state = initialState;
        // A daemon thread, so it does not keep the JVM alive.
        setDaemon(true);
    }

    /** The current state of the license */
    private int getThreadState ()
    { return m_state; }

    /** Load the initial license */
    private static int loadLicenseState ()
    {
        LicInfo li = null;

        try
        {
            li = LicStore.load();

            return Monitor.loadLicenseStatus(li);

        } catch (DirectoryException de) {

            if( licenseLogger.isErrorEnabled( ) )
                licenseLogger.error( "Unable to read the license Key." , de );

            // Result code 91 is treated as a connect error and gives the LDAP-unavailable status.
            if( 91 == de.getResultCode() ) {
               return LICSTATUS_LDAP_CONNECT_ERROR;
            } else {
               return LICSTATUS_INVALID_FOR_OTHER_EXCEPTIONS;
            }
        } catch (Throwable t)
        {
            if( licenseLogger.isErrorEnabled( ) )
               licenseLogger.error("Unable to read the License Key.",t);

            // No license
            return LICSTATUS_INVALID_LICENSE;
        }
    }

    public void run ()
    {
        // Load the license every half an hour
        while (true)
        {
            // Max pause = 30 minutes
            try{
               // Sleeps before each reload, because the state was already loaded when the thread
               // was created. An interrupt only cuts the wait short.
               Thread.sleep(LOADLICENSE_INTERVAL);
            } catch( Throwable t ) {
               // Ignore the exception
            }

            // Load the license
            m_state = loadLicenseState();
        }
    }
}
