// Stand-in for the IIS administration interface (the web server's virtual-root metabase) that
// ISVIISManager's native methods reached on Windows. Keeps the virtual roots of each site in memory.
package com.valmeren.contentmanagement;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class IISAdmin
{
    private static final Map<String, String> virtualRoots = new HashMap<String, String>();
    private static int connections;

    static synchronized void connect()
    {
        connections++;
    }

    static synchronized void disconnect()
    {
        if (connections > 0)
        {
            connections--;
        }
    }

    static synchronized void createVirtualRoot(String name, String physicalPath, long authType, long permission, long site)
    {
        if (connections == 0)
        {
            throw new IllegalStateException("Not connected to the web server");
        }
        if (!new File(physicalPath).isDirectory())
        {
            throw new IllegalArgumentException("Path " + physicalPath + " is not a directory");
        }
        // Ignores authType and permission, which IIS stores on the root.
        virtualRoots.put(site + "/" + name, physicalPath);
    }

    static synchronized void deleteVirtualRoot(String name, long site)
    {
        if (connections == 0)
        {
            throw new IllegalStateException("Not connected to the web server");
        }
        virtualRoots.remove(site + "/" + name);
    }
}
