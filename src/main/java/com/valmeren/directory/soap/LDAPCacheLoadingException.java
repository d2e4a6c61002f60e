/*
 * Carries an LDAP result code and message for failures while the cache loads.
 */
package com.valmeren.directory.soap;

import com.valmeren.util.cache.exception.CacheLoadingException;

public class LDAPCacheLoadingException extends CacheLoadingException {
    private int ldapResultCode = 0;
    private String message = "LDAP Cache Loading Exception";
    /**
     * A null message keeps the default text for getLDAPErrorMessage, although the superclass still
     * receives the null.
     */
    public LDAPCacheLoadingException(String message,int code){
		super(message);
        this.ldapResultCode = code;
        if(message!=null)
            this.message = message;
    }
    public int getLDAPResultCode()
    {
        return this.ldapResultCode;
    }
    public String getLDAPErrorMessage()
    {
        return this.message;
    }
}
