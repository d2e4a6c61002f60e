package com.valmeren.management;

import com.valmeren.util.system.EIBProperties;

/** 
* A legacy setting provider that reads the legacy settings from EIBProperties.
*/
public class WCPPropertiesLegacySettingProvider implements ILegacySettingProvider {

    public static final String PREFIX = "WCPProp:";

    /**
     * Returns whatever EIBProperties holds for the name, unchanged; PREFIX is not applied here.
     */
    public String getPropertyValue(String propertyName) {
        return EIBProperties.getProperty(propertyName);
    }
}
