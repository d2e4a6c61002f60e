package com.valmeren.xml.xpath.exception;

/**
 * Thrown by the XPath classes; unchecked, as their callers do not declare it.
 */
public class IllegalOperationException extends RuntimeException
{
    public IllegalOperationException(String message) { super(message); }
}
