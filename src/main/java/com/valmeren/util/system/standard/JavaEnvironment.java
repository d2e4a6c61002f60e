package com.valmeren.util.system.standard;

import com.valmeren.util.system.IEnvironment;

/**
 * Implements the IEnvironment interface for the Java environment.
 * This is a helper class used by ISystem to acquire the system specific variables like CORDYS_PATH.
 */

public class JavaEnvironment implements IEnvironment {
	/*
	 * (non-Javadoc)
	 * @see com.valmeren.util.system.IEnvironment#getenv(java.lang.String)
	 */
	public String getenv(String varname) {
		// Stays null when the variable is unset or the lookup throws, for example when a security
		// manager denies environment access; any Throwable is swallowed.
		String value = null;
		try {
			value = System.getenv(varname);
		}
		catch (Throwable t) {
		}
		return value;
	}

	/*
	 * (non-Javadoc)
	 * @see com.valmeren.util.system.IEnvironment#putEnv(java.lang.String, java.lang.Object)
	 */
	public void putEnv(String name, Object value) {
		// Not implemented!
	}

}
