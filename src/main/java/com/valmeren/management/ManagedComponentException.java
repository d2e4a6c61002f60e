package com.valmeren.management;

/**
 * A general exception that will be thrown the fault
 * of a ManagedComponent it self.
 */
public class ManagedComponentException extends RuntimeException {
	/**
	 * Serialization version stays fixed so serialized forms remain compatible across builds.
	 */
	private static final long serialVersionUID = 3690193231149019705L;
    /**
     * Constructs a new <code>ManagedComponentException</code> wrapping a cause.
     * 
     * @param cause The cause
     */
    ManagedComponentException(Throwable cause) {
        // Unchecked, so callers of managed component methods are not forced to declare it.
        super(cause);
    }
    
    /**
     * Constructs a new <code>ManagedComponentException</code> with a detail message.
     * 
     * @param details The details message
     */
    ManagedComponentException(String details) {
        super(details);
    }
    
    /**
     * Constructs a new <code>ManagedComponentException</code> with a detail message and a cause.
     * 
     * @param details The details message
     * @param cause The cause
     */
    ManagedComponentException(String details, Throwable cause) {
        super(details, cause);
    }
}
