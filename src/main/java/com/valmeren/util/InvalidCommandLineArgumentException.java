/*
 * Checked exception, with or without a message, for a command-line argument that is not valid; it
 * adds nothing to Exception itself.
 */
package com.valmeren.util;

public class InvalidCommandLineArgumentException extends Exception {

    /**
     * Constructor for InvalidCommandLineArgumentException.
     */
    public InvalidCommandLineArgumentException() {
        super();
    }
    
    /**
     * Constructor for InvalidCommandLineArgumentException.
     * @param message
     */
    public InvalidCommandLineArgumentException(String message) {
        super(message);
    }
        

}
