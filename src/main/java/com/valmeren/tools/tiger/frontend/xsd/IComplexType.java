/*
 * Callback target that a backend supplies for generating one complex type. ComplexTypeParser calls
 * initialize, then accessor methods for each member element, then initializeRegistryMethod and
 * instanceInitializer with all member symbols, then finish.
 */
package com.valmeren.tools.tiger.frontend.xsd;

import com.valmeren.tools.tiger.Symbol;

import java.util.Vector;

public interface IComplexType {
    void initialize();

    // Simple method interface
    void getMethod(Symbol method);
    void setMethod(Symbol method);
    void finish();
    void instanceInitializer(Vector symbolTable);
    void initializeRegistryMethod(Vector symbolTable);
    void attributeSetMethod(Symbol method);
    void attributeGetMethod(Symbol method);

    
    // vector element methods
    void elementAtMethod(Symbol method);
    void addElementMethod(Symbol method);
    void setElementAtMethod(Symbol method);
    void sizeMethod(Symbol method);
    void removeElementMethod(Symbol method);
    void removeElementAtMethod(Symbol method);
    void removeAllElementsMethod(Symbol method);
    void insertElementAtMethod(Symbol method);
}
