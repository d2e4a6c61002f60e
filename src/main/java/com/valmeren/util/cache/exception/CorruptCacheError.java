package com.valmeren.util.cache.exception;

/**
 * Thrown when the internal state of a cache is found to be inconsistent.
 */
public class CorruptCacheError extends Error
{
    /**
     * An Error, so catch (Exception) blocks do not catch it.
     */
    public CorruptCacheError(String message) { super(message); }
    public CorruptCacheError(String message, Throwable cause) { super(message, cause); }
}
