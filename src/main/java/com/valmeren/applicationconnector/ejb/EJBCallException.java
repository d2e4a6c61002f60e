/*
 * Checked exception with an optional message, used for EJB call failures.
 */
package com.valmeren.applicationconnector.ejb;

class EJBCallException extends Exception {

    EJBCallException() {
        super();
    }

    EJBCallException(String msg) {
        super(msg);
    }
}
