/*
 * Unchecked exception signalling an invalid license, with or without a message.
 */
package com.valmeren.license.exception;

public class InvalidLicenseException extends RuntimeException {

    /**
     * constructor
     */
    public InvalidLicenseException() {
    }

    public InvalidLicenseException(String msg) {
        super(msg);
    }
}
