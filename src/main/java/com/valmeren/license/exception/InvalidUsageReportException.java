/*
 * Unchecked exception signalling an invalid usage report, always carrying a message.
 */
package com.valmeren.license.exception;

public class InvalidUsageReportException extends RuntimeException {
    
    public InvalidUsageReportException(String msg) {
        super(msg);
    }
    
}
