package com.valmeren.web.soap;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.Native;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The default validator of the IntegratorService. This validator authenticates
 * against the LDAP server by using a given username and password.
 */
public class LDAPValidator implements Validator
{
    /**
     * The LDAPDirectory that is used to connect to LDAP.
     */
    private LDAPDirectory directory;
    
    static CordysLogger gateway_soapLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Gateway.SOAP");

    /**
     * Validates password.
     * 
     */
    public boolean validate(String user, String password)
    {
        try
        {
            directory = new LDAPDirectory();
            String hashedPassword = hash(password);

            StringBuffer filter = new StringBuffer("(&(osidentity=")
                    .append(getEscapedFilter(user))
                    .append(")(userPassword=").append(hashedPassword).append("))");

            LDAPEntry[] users = directory.search("cn=authenticated users, "
                    + directory.getDirectorySearchRoot(), LDAPConnection.SCOPE_ONE,
                    filter.toString(), null, false);

            if (users.length > 0) 
            {
            	if(gateway_soapLogger.isDebugEnabled()) 
            	{
            		gateway_soapLogger.debug("Validating password of user " + user + " against LDAP. Password is valid");
            	}
                return true;
            }
            else
            {
            	if(gateway_soapLogger.isDebugEnabled()) 
            	{
            		gateway_soapLogger.debug("Validating password of user " + user + " against LDAP. Password is invalid or user was not found");
            	}
                return false;
            }
        }
        catch (DirectoryException de)
        {
        	if(gateway_soapLogger.isErrorEnabled()) 
            {
        		gateway_soapLogger.error("Validating password of user " + user + " against LDAP failed due to exception", de);
        	}
            return false;
        }
    }
	
    private String getEscapedFilter(String filter)
    {
		// backslash first, so the escapes added below are not escaped again
		String sEscapedFilter = filter.replace("\\", "\\5c").replace("*", "\\2a").replace("\u0000", "\\00");
		
		int index = -1;
		while( (index = sEscapedFilter.indexOf("(")) >= 0 )
			sEscapedFilter = sEscapedFilter.substring(0,index) + "\\28" + sEscapedFilter.substring(index + 1);
		while( (index = sEscapedFilter.indexOf(")")) >= 0 )
			sEscapedFilter = sEscapedFilter.substring(0,index) + "\\29" + sEscapedFilter.substring(index + 1);
		
		return sEscapedFilter;
    }

    private static String hash(String password)
    {
    	MessageDigest digest;
    	try
    	{
    		 digest = MessageDigest.getInstance("MD5");
    		 digest.update(password.getBytes());
    		 byte[] digestedPassword = digest.digest();
    		 byte[] encodedDigested = Native.encodeBinBase64(digestedPassword, digestedPassword.length);
      		 return "{MD5}" + new String(encodedDigested);
    	}
    	catch (NoSuchAlgorithmException ne) 
        {
    		return password;
		}
    	
    }

    public static void main(String[] args)
    {
        if (args.length < 1)
        {
            System.out.println("Specify password to digest");
        }
        else
        {
            String password = args[0];
            System.out.println("Result: '" + hash(password)+"'");
        }
    }
    
}
