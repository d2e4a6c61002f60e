package com.valmeren.applicationconnector.ejb;

/**
 * Wraps reflection failures raised while marshalling, carrying only the original message.
 */
public class MarshallerException extends Exception {
    /**
     * Default constructor
     */
    public MarshallerException() {
        super();
    }

    /**
     * Constructs a new exception with the specified detail message.
     * 
     * @param message the detail message.
     */
    public MarshallerException(String message) {
        super(message);
    }

}
