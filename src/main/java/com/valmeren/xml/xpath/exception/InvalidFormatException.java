package com.valmeren.xml.xpath.exception;

/**
 * Thrown by the XPath classes; unchecked, as their callers do not declare it.
 */
public class InvalidFormatException extends RuntimeException
{
    public InvalidFormatException(String message) { super(message); }
}
