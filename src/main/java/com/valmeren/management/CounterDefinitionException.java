package com.valmeren.management;

/**
 * An exception thrown when there is an error while
 * creating a counter definition.<p>
 * 
 * When this exception is thrown, a counter has <b>not</b> been
 * created for the object.
 */
public class CounterDefinitionException extends Exception {

	/**
	 * Serialization version stays fixed so serialized forms remain compatible across builds.
	 */
	static final long serialVersionUID= 2024590853695239374L;
    /**
     * Constructs a new <code>CounterDefinitionException</code> wrapping a cause.
     * 
     * @param cause The cause
     */
    CounterDefinitionException(Throwable cause) {
        // Only package code can construct this exception; callers outside the package only catch
        // it.
        super(cause);
    }
    
    /**
     * Constructs a new <code>CounterDefinitionException</code> with a detail
     * message.
     * 
     * @param details Description of the counter definition that was attempted.
     */
    CounterDefinitionException(String details) {
        super(details);
    }

    /**
     * Constructs a new <code>CounterDefinitionException</code> with a detail
     * message and a cause.
     * 
     * @param details Description of the counter definition that was attempted.
     * @param cause The cause
     */    
    CounterDefinitionException(String details, Throwable cause) {
        super(details, cause);
    }
}
