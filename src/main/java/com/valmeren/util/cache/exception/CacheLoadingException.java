package com.valmeren.util.cache.exception;

/**
 * Thrown when a cache fails to load the value of a key.
 */
public class CacheLoadingException extends Exception
{
    /**
     * Checked: callers must catch or declare it.
     */
    public CacheLoadingException(String message) { super(message); }
    public CacheLoadingException(String message, Throwable cause) { super(message, cause); }
}
