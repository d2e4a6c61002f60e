package com.valmeren.tools.tiger.frontend.wsdl;

import com.valmeren.tools.tiger.Symbol;

/**
 * Receives one operation's parts; initialize and name come first, then body, parameters and return
 * type in document order, and finish is always called last, even on failure.
 */
public interface IOperation {
    /**
     *  initialize the operation
     * 
     */
    void initialize();

    /**
     *  Set the operation name
     * 
     */
    void name(String name);

    /**
     *  Set the operation body
     *
     *  @param symbol body symbol
     */
    void body(Symbol symbol);

    /**
     *  Add a parameter to a webservice operation
     *
     *  @param symbol parameter element
     */
    void parameter(Symbol symbol);

    /**
     *  Add the return type to a webservice operation
     *
     *  @param symbol return element
     */
    void returnType(Symbol symbol);
    
    /**
     *  finish the operation
     * 
     */
    void finish();


}
