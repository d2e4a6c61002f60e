package com.valmeren.util.system;

/**
 * Reports OS, processor and memory figures, taken from the JDK's operating system bean.
 */
public class SystemInformation {
    
    OSVersionInfo osversioninfo;
    MemoryInfo memoryInfo;
    ProcessorInfo processorInfo;

    /** The figures of the last snapshot: processors, then memory. */
    private int processors;
    private String architecture;
    private long[] memory = new long[6];
    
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
    private boolean GetVersion()
    {
        return System.getProperty("os.name") != null;
    }

    // Method to get the details of the OS
    private String GetOSDetails()
    {
        return System.getProperty("os.name") + " " + System.getProperty("os.version");
    }

    // Method to get the OS build Number
    private int getBuild()
    {
        // The first run of digits after the major and minor numbers of the OS version, e.g. 15 of
        // "5.10.15-amd64"; 0 when there is none.
        String[] parts = System.getProperty("os.version", "").split("[^0-9]+");
        return (parts.length > 2 && parts[2].length() > 0) ? Integer.parseInt(parts[2]) : 0;
    }

    // Method to get the SP Installed
    private String getSP()
    {
        // Only Windows has service packs; elsewhere none is installed.
        return "";
    }

    // Method to Get the System Information
    private void GetSystemInfo()
    {
        processors = Runtime.getRuntime().availableProcessors();
        architecture = System.getProperty("os.arch");
    }

    // Method to get the Number of Processors
    private int GetProcessorsCount()
    {
        return processors;
    }

    // Method to get CPU Clock
    private int GetCPUSpeed()
    {
        // The clock in MHz from /proc/cpuinfo where the host has one, else 0.
        try
        {
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("/proc/cpuinfo")))
            {
                if (line.startsWith("cpu MHz"))
                {
                    return (int) Double.parseDouble(line.substring(line.indexOf(':') + 1).trim());
                }
            }
        }
        catch (Exception e)
        {
        }
        return 0;
    }

    // Method to get The Processor's Architecture
    private String GetProcessorArchitecture()
    {
        return architecture;
    }

    // Method to get Processor Type
    private int GetProcessorType()
    {
        // The processor type numbers of the Windows API: 8664 for x86-64, 386 for x86, else the
        // architecture's own number is not known (0).
        if ("amd64".equals(architecture) || "x86_64".equals(architecture))
        {
            return 8664;
        }
        if (architecture != null && architecture.matches("(i[3-6]86|x86)"))
        {
            return 386;
        }
        return 0;
    }

    // Method to get the Global Memory Status
    private void GlobalMemoryInfo()
    {
        com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean)
                java.lang.management.ManagementFactory.getOperatingSystemMXBean();
        Runtime runtime = Runtime.getRuntime();
        memory = new long[] { os.getTotalMemorySize(), os.getFreeMemorySize(),
                runtime.maxMemory(), runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory(),
                os.getTotalSwapSpaceSize(), os.getFreeSwapSpaceSize() };
    }

    // Method to get Total Physical Memory
    private long GetPhysicalMemory()
    {
        return memory[0];
    }

    // Method to get Available Physical Memory
    private long GetAvailablePhysicalMemory()
    {
        return memory[1];
    }

    // Method to get Virtual Memory
    private long GetVirtualMemory()
    {
        return memory[2];
    }

    // Method to get Available Virtual Memory
    private long GetAvailableVirtualMemory()
    {
        return memory[3];
    }

    // Method to get Total Page File Space
    private long GetTotalPageFileSpace()
    {
        return memory[4];
    }

    // Method to get Available Page File Space
    private long GetAvailablePageFileSpace()
    {
        return memory[5];
    }

    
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
