/*
 * Unchecked exception for connection-pool failures; the wrapping constructor keeps only the
 * cause's text.
 */
package com.valmeren.applicationconnector.sql;

public class WCPDBConnectionException extends RuntimeException {

    public WCPDBConnectionException() {
        super();
    }

    public WCPDBConnectionException(String s) {
        super(s);
    }

    public WCPDBConnectionException(Exception e) {
        super("" + e);
    }
}
