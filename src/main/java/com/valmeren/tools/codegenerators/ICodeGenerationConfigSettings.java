package com.valmeren.tools.codegenerators;

/**
 * Read-only source of string settings handed to a code generator's init.
 */
public interface ICodeGenerationConfigSettings
{
    /**
     * Retrieves the property value.
     */
    public String get(String p_strPropName) throws ConfigException;

    public boolean isEmpty();

    /**
     * Checks if the property store has the specified property key.
     */
    public boolean containsKey(String p_strPropKey);

    /**
     * Checks if the property name maps to specified property value.
     */
    public boolean doesKeyContainValue(String p_strPropKey, String p_strPropValue);
}
