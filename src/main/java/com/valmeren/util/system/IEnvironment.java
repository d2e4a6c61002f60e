package com.valmeren.util.system;

/**
 * Access to the system specific variables (like CORDYS_PATH) of one kind of environment: the Java
 * process environment or the Windows registry.
 */
public interface IEnvironment {
	/**
	 * Returns the value of the given variable.
	 */
	public String getenv(String varname);

	/**
	 * Sets the variable to the given value.
	 */
	public void putEnv(String name, Object value);
}
