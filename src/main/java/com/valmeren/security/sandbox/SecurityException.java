package com.valmeren.security.sandbox;

/**
 * Thrown when the sandbox denies a permission.
 */
public class SecurityException extends java.lang.SecurityException
{
    /**
     * Keeps the message shown when a permission is denied.
     */
    public SecurityException(String message) { super(message); }
    /**
     * Also carries the underlying failure as the cause.
     */
    public SecurityException(String message, Throwable cause) { super(message, cause); }
}
