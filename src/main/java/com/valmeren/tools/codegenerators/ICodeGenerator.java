package com.valmeren.tools.codegenerators;

/**
 * This interface represents a code generator plugin. <BR>
 * e.g. The VBA plugin, CSharp plugin
 *
 */
public interface ICodeGenerator
{
    /**
     * Called once before generate with the settings to use; the engine calls destroy after
     * generate.
     */
    public void init(ICodeGenerationConfigSettings p_configSettings) throws ConfigException;

    public void generate() throws CodeGenerationException;

    /**
     * The engine never calls this, so plugins must not depend on it running.
     */
    public void generateUnitTest() throws CodeGenerationException;

    public void destroy();

    /**
     * Name of the plugin. <br>
     */
    public String getName();

    public String getDescription();
    public String getVersion();
}
