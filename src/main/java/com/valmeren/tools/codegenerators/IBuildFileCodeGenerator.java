/*
 * Marker type: a code generator for build files, adding nothing to ICodeGenerator.
 */
package com.valmeren.tools.codegenerators;

public interface IBuildFileCodeGenerator extends ICodeGenerator {
}
