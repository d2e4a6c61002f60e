package com.valmeren.util.system;

/**
 * Reports OS, processor and memory figures through native methods. The library is loaded when the
 * class is initialised, so a missing library fails the first use of this class.
 */
public class SystemInformation {
    
    OSVersionInfo osversioninfo;
    MemoryInfo memoryInfo;
    ProcessorInfo processorInfo;
    
    static
    {
       System.loadLibrary("eib4java");
    }
    
    /**
     * SystemInformation Constructor
     */
    public SystemInformation() {
        
    }
    
    /**
     * This Method returns a String containing the version information of the installed OS,
     * or "Failed to read OS Information" if it could not be read
     */ 
    public String getOSVersion()
    {
        // Each getter builds a new helper object. The helper's constructor triggers the native
        // snapshot call, and its accessors then read the values from that snapshot.
        return new OSVersionInfo().getInfo();
    }
    
    /**
     * This Method returns the latest Service pack currently installed
     */
    public String getServicePack()
    {
        return new OSVersionInfo().getSPInstalled();
    }
    
    /**
     * This Method returns a Integer representing the BuildNumber
     */
    public int getBuildNumber()
    {
        return new OSVersionInfo().getBuildNum();
    }
    
    /**
     * This method retrieves the total number of processors in the current physical system
     */
    public int getProcessorsCount()
    {
        return new ProcessorInfo().getCount();
    }
    
    /**
     * This Method retrieves the CPU speed
     */
    public int getCPUSpeed()
    {
        return new ProcessorInfo().getSpeed();
    }
    
    /**
     * This Method retrieves the processor type as an integer
     */
    public int getProcessorType()
    {
        return new ProcessorInfo().getType();  
    }
    
    /**
     * This method retrieves the architecture of the current processor
     */
    public String getProcessorArchitecture()
    {
        return new ProcessorInfo().getArchitecture();
    }
    
    /**
     * This Method retrieves the total amount of physical memory
     */
    public long getTotalPhysicalMemory()
    {
        return new MemoryInfo().getPhysicalMemory();
    }
    
    /**
     * This Method retrieves the amount of available physical memory
     */
    public long getAvailablePhysicalMemory()
    {
        // The helper is stored in the field as well as used for the return value. The next getter
        // call replaces it with a new snapshot.
        memoryInfo = new MemoryInfo();
        return memoryInfo.getFreePhysicalMemory();
    }
    
    /**
     * This Method returns the amount of total virtual memory
     */
    public long getTotalVirtualMemory()
    {
        return new MemoryInfo().getVirtualMemory();
    }
    
    /**
     * This Method returns the amount of available virtual memory
     */
    public long getAvailableVirtualMemory()
    {
        memoryInfo = new MemoryInfo();
        return memoryInfo.getFreeVirtualMemory();
    }
    
    /**
     * This Method returns the total space in the page file
     */
    public long getTotalPageFileSpace()
    {
        return new MemoryInfo().getTotalPageFileMemory();  
    }
    
    /**
     * This Method returns the available space in the page file
     */
    public long getAvailablePageFileSpace()
    {
        memoryInfo = new MemoryInfo();
        return memoryInfo.getAvailablePageFileMemory();
    }
    
    // Method to check OS Version
    private native boolean GetVersion();

    // Method to get the details of the OS
    private native String GetOSDetails();

    // Method to get the OS build Number
    private native int getBuild();

    // Method to get the SP Installed
    private native String getSP();

    // Method to Get the System Information
    private native void GetSystemInfo();

    // Method to get the Number of Processors
    private native int GetProcessorsCount();

    // Method to get CPU Clock
    private native int GetCPUSpeed();

    // Method to get The Processor's Architecture
    private native String GetProcessorArchitecture();

    // Method to get Processor Type
    private native int GetProcessorType();

    // Method to get the Global Memory Status
    private native void GlobalMemoryInfo();

    // Method to get Total Physical Memory
    private native long GetPhysicalMemory();

    // Method to get Available Physical Memory
    private native long GetAvailablePhysicalMemory();

    // Method to get Virtual Memory
    private native long GetVirtualMemory();

    // Method to get Available Virtual Memory
    private native long GetAvailableVirtualMemory();

    // Method to get Total Page File Space
    private native long GetTotalPageFileSpace();

    // Method to get Available Page File Space
    private native long GetAvailablePageFileSpace();

    
    /**
     * The constructor must run GetSystemInfo before any getter is used. The getters read the
     * processor values that this call gathers.
     */
    class ProcessorInfo
    {ProcessorInfo()
        {SystemInformation.this.GetSystemInfo();}
    int getCount()
    {return SystemInformation.this.GetProcessorsCount();}
    int getSpeed()
    {return SystemInformation.this.GetCPUSpeed();}
    int getType()
    {return SystemInformation.this.GetProcessorType();}
    String getArchitecture()
    {return SystemInformation.this.GetProcessorArchitecture();}
    }
    /**
     * Only getInfo checks whether the version query succeeded. The build number and service pack
     * are returned from the native calls without checking the result of GetVersion.
     */
    class OSVersionInfo
    { 
        boolean SUCCEEDED;
        
        OSVersionInfo()
        {
            SUCCEEDED = SystemInformation.this.GetVersion();
        }
    
        String getInfo()
        {
            if(SUCCEEDED)
            {
                return SystemInformation.this.GetOSDetails();
            }
            else
            {
                // On failure a fixed message is returned instead of null, so callers cannot tell
                // failure from success by checking for null.
                return "Failed to read OS Information";
            } 
        }
        
        int getBuildNum()
        {return SystemInformation.this.getBuild();
        }
        String getSPInstalled()
        {return SystemInformation.this.getSP();}
    }
    
    /**
     * GlobalMemoryInfo runs once per instance. All of the memory getters return values from that
     * single snapshot, so values taken from one instance are consistent with each other.
     */
    class MemoryInfo
    {
        MemoryInfo()
        {
            SystemInformation.this.GlobalMemoryInfo();    
        }
        
        long getPhysicalMemory()
        {
            return SystemInformation.this.GetPhysicalMemory();    
        }
        
        long getFreePhysicalMemory()
        {
            return SystemInformation.this.GetAvailablePhysicalMemory();    
        }
        
        long getVirtualMemory()
        {
            return SystemInformation.this.GetVirtualMemory();    
        }
        
        long getFreeVirtualMemory()
        {
            return SystemInformation.this.GetAvailableVirtualMemory();    
        }
        
        long getTotalPageFileMemory()
        {
            return SystemInformation.this.GetTotalPageFileSpace();    
        }
        
        long getAvailablePageFileMemory()
        {
            return SystemInformation.this.GetAvailablePageFileSpace();
        }
    }
    
    
    
}
