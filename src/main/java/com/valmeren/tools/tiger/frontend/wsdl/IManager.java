package com.valmeren.tools.tiger.frontend.wsdl;

import com.valmeren.tools.tiger.GeneratorException;

/**
 * Contract between the WSDL frontend and a backend; initialize is called once before any operation
 * is added and finish once after the last one.
 */
public interface IManager {

    /**
     *  Initialize the manager
     */
    void initialize();
    
	/**
	 *  generate code for the webservice operation
	 *  
	 *  @return the output for child elements of an operation
	 *  @param parser service information
	 *  @exception GeneratorException an error occurred
	 */
	IOperation addOperation(OperationParser parser) throws GeneratorException;
	
    /**
     *  Finish the manager
     */
    void finish();
}
