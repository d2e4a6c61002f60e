/*
 * Checked exception with an optional message, passed straight to Exception.
 */
package com.valmeren.applicationconnector.ejb;

class ArgumentException extends Exception {

    ArgumentException() {
        super();
    }

    ArgumentException(String msg) {
        super(msg);
    }
}
