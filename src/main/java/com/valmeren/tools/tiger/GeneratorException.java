package com.valmeren.tools.tiger;

/**
 * Thrown when a WSDL or XSD definition can not be turned into classes.
 */
public class GeneratorException extends Exception {

	/**
	 * Carries a message only; no cause can be attached.
	 */
	public GeneratorException(String s) {
		super(s);
	}

}
