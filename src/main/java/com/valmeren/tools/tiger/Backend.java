/*
 * Output side of the generator: turns parsed complex types into output objects, creates a manager
 * output, checks reserved names and runs the final generation.
 */
package com.valmeren.tools.tiger;

import com.valmeren.tools.tiger.frontend.wsdl.IManager;
import com.valmeren.tools.tiger.frontend.xsd.ComplexTypeParser;
import com.valmeren.tools.tiger.frontend.xsd.IComplexType;

public interface Backend {
    // methods
    public IComplexType createComplexTypeOutput(ComplexTypeParser complexTypePar) throws GeneratorException;

    public IManager createManagerOutput () throws GeneratorException;

    public boolean isReservedWord(String name);

    public void generate() throws GeneratorException;
}
