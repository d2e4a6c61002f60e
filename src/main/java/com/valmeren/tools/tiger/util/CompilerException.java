package com.valmeren.tools.tiger.util;

/**
 * Thrown when compiler setup or compilation of generated sources fails.
 */
public class CompilerException extends Exception {

	public CompilerException() {}
	
	public CompilerException(String s) {
		super(s);
	}
	
}
