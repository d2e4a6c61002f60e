package com.valmeren.web.license;

import com.valmeren.util.system.EIBProperties;
import com.valmeren.web.gateway.SOAPTransaction;
import com.valmeren.web.soap.Gateway;

/**
 * Gateway that runs every request as the configured license report user.
 */
public class LicReportGateway extends Gateway
{
    private static String DEFAULT_LICUSER = "wcpLicUser";
    private static String LICUSER_PROPERTY = "com.valmeren.web.license.LicReportGateway.licuser";

    /**
     * Ignores the request and any session or certificate; a missing or empty property falls back
     * to DEFAULT_LICUSER, so a user name is always returned.
     */
    public String getOSIdentity(SOAPTransaction soapTransaction)
    {
        String licuser = EIBProperties.getProperty(LICUSER_PROPERTY);
        
        if (licuser == null || licuser.length() == 0)
        {
            licuser = DEFAULT_LICUSER;
        }
        
        return licuser;
    }
}
