// Stand-in for the Windows COM server registration (DllRegisterServer/DllUnregisterServer) that
// ISVCOMDllManager's native methods called. Keeps the registered dll paths in memory.
package com.valmeren.contentmanagement;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

class COMRegistry
{
    private static final Set<String> registered = new HashSet<String>();

    static synchronized boolean register(String dllPath)
    {
        File dll = new File(dllPath);
        if (!dll.isFile())
        {
            return false;
        }
        // Records the path only; loads no dll.
        registered.add(dll.getAbsolutePath());
        return true;
    }

    static synchronized boolean unregister(String dllPath)
    {
        return registered.remove(new File(dllPath).getAbsolutePath());
    }
}
