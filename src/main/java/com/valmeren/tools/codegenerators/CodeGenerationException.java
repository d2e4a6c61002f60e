/*
 * Checked exception for failures during code generation.
 */
package com.valmeren.tools.codegenerators;

public class CodeGenerationException extends Exception
{
    public CodeGenerationException()
    {
        super();
    }

    public CodeGenerationException(String p_str)
    {
        super(p_str);
    }
}
