package com.valmeren.util.eventlog;

import com.valmeren.util.system.EIBProperties;

import java.io.File;

/**
 * To log events to the NT Event log.<br>
 * 
 * To initialize, call <CODE>new NTLogger([servername
 * [,sourcename]])</CODE> and to log use <CODE>log(strMessage
 * [,severity])</CODE>. Without a severity, 1 is used.
 */
public class NTLogger
{
    private int registerEventSource(String servername, String sourcename, String dllpath)
    {
        return NTEventLog.registerEventSource(servername, sourcename, dllpath);
    }

    private void reportEvent(int handle, String strMessage, int dwSeverity)
    {
        NTEventLog.reportEvent(handle, strMessage, dwSeverity);
    }

    private void deregisterEventSource(int handle)
    {
        NTEventLog.deregisterEventSource(handle);
    }
    
    private int handle;
    
    public NTLogger()
    {
        this(null, null);
    }
    
    //sourcename is the name of an application as seen by the NT eventlogger
    public NTLogger(String sourcename)
    {
        this(null, sourcename);
    }
    
    public NTLogger(String servername, String sourcename)
    {
        if (sourcename == null)
        {
            // With no source name given, events are logged under the default name used here.
            sourcename = "AppServer";
        }
        
        try
        {
            String dllpath = EIBProperties.getInstallDir() + File.separator + "WCP" + File.separator + "bin" + File.separator + "ntlogger.dll";
            handle = registerEventSource(servername, sourcename, dllpath);
        }
        catch (Exception x)
        {
            // A failed registration leaves handle at 0, and later log calls still pass that 0 to
            // the native code.
            handle = 0;
        }
    }
    
    public void log(String strMessage)
    {
        // Severity 1 is the default used when none is given.
        log(strMessage, 1);
    }
    
    public void log(String strMessage, int nSeverity)
    {
        reportEvent(handle, strMessage, nSeverity);
    }
    
    protected void finalize()
    {
        // Resetting handle to 0 after deregistering keeps the released handle from being reused in
        // later native calls.
        deregisterEventSource(handle);
        handle = 0;
    }
    
}
