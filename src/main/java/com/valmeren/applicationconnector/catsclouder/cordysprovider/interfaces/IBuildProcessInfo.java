package com.valmeren.applicationconnector.catsclouder.cordysprovider.interfaces;

import com.valmeren.applicationconnector.catsclouder.interfaces.IProcessInfo;

/**
 * 
 * This class is the interface declaration to implement the Build Process Info.
 */
public interface IBuildProcessInfo {
    /**
     * Builds process info from an object whose type the implementation decides.
     */
    public IProcessInfo getInstance(Object c);

    public IProcessInfo getInstance(String IPAddress);
}
