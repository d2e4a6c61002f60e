package com.valmeren.tools.wsdl;

import com.valmeren.exception.BusException;

/**
 * Exception for errors during WSDL generation.
 */
public class WSDLGeneratorException extends BusException{

	public WSDLGeneratorException(){
		super();
	}
	
	public WSDLGeneratorException(String exception){
		super(exception);
	}
}
