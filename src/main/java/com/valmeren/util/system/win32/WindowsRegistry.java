package com.valmeren.util.system.win32;

import com.valmeren.util.system.IEnvironment;
import com.valmeren.util.system.Native;

public class WindowsRegistry implements IEnvironment {
	/**
	 * Registry key-types.
	 */
	public static final int REG_NONE			= 0;
	public static final int REG_SZ				= 1;
	public static final int REG_EXPAND_SZ		= 2;
	public static final int REG_BINARY			= 3;
	public static final int REG_DWORD			= 4;
	public static final int REG_DWORD_BIG_ENDIAN = 5;
	public static final int REG_LINK			= 6;
	public static final int REG_MULTI_SZ		= 7;
	
	
	/**
	 * Returns the value of the specified environment variable.
	 * IMPORTANT: This method has a side effect; it closes any open key in the registry!
	 * @param key_name The key-name of the registry value.
	 * @return The key-value of the key.
	 */
	public String getenv(String key_name) {
		// Every call opens and then closes the shared native key, so a key opened elsewhere
		// beforehand is closed as a side effect.
		if (this.open("KEY_READ")) {
			// The value is read from the key just opened, so getKeyValue must run between open and
			// close.
			String key_value = Native.getKeyValue(key_name);
			this.close();
			return key_value;
		}	
		else
			return "";
	}

	/**
	 * Returns the value of the specified environment variable from the specified registry key and subkey.
	 * @param key One of the six main registry keys (HKEY_LOCAL_MACHINE for instance).
	 * @param subkey The subkey path.
	 * @param key_name The key-named you are looking for.
	 * @return The value of the registry key. 
	 */
	public String getenv(String key, String subkey, String key_name) {
		// A failed open returns an empty string rather than null, so callers cannot tell a missing
		// key from an empty value.
		if (this.open(key, subkey, "KEY_READ")) {
			String key_value = Native.getKeyValue(key_name);
			this.close();
			return key_value;
		}	
		else
			return "";
	}
	
	/**
	 * Generates an environment variable with given name and value.
	 * @param key_name The environment variable's name to generate.
	 * @param key_value The value of the environment variable.
	 */
	public void putEnv(String key_name, Object key_value) {
		// Add/modify the registry value, keeping its current data type.
		int key_type = getKeyType("HKEY_LOCAL_MACHINE", "SOFTWARE\\Cordys Systems", key_name);
		// The type is read first because getKeyType opens and closes the key itself; calling it
		// after open would close the write handle.
		if (this.open("KEY_WRITE")) {
			// The cast assumes the value is a String; any other object throws ClassCastException.
			Native.setKeyValue(key_name, (String) key_value, key_type);
			this.close();
		}
	}

	/**
	 * Utility function to check the data type of the registry key.
	 * @param key
	 * @param subkey
	 * @param key_name
	 * @return The datatype of the registry key.
	 */
	public int getKeyType(String key, String subkey, String key_name) {
		// When the key cannot be opened the type falls back to REG_SZ, so a later write stores the
		// value as a plain string.
		if (this.open(key, subkey, "KEY_READ")) {
			int key_type = Native.getKeyType(key_name);
			this.close();
			return key_type;
		}	
		else
			return REG_SZ;
	}
	
	/**
	 * Generates an environment variable with given name and value.
	 * @param key_name The environment variable's name to generate.
	 * @param key_value The value of the environment variable.
	 */
	public void putEnv(String key, String subkey, String key_name, Object key_value) {
		// Add/modify the registry value, keeping its current data type.
		int key_type = getKeyType(key, subkey, key_name);

		// The type lookup must finish before this open, because it closes whatever key is
		// currently open.
		if (this.open(key, subkey, "KEY_WRITE")) {
			Native.setKeyValue(key_name, (String) key_value, key_type);
			this.close();
		}
	}

	/**
	 * Utility function to set a key with the specified key data type.
	 * @param key
	 * @param subkey
	 * @param key_name
	 * @param key_value
	 * @param key_type The datatype of the registry key.
	 */
	public void putEnv(String key, String subkey, String key_name, Object key_value, int key_type) {
		// This overload skips the type lookup and writes with the caller's key_type as given.
		if (this.open(key, subkey, "KEY_WRITE")) {
			Native.setKeyValue(key_name, (String) key_value, key_type);
			this.close();
		}
	}

	/**
	 * Private method to open and initialize a base key for working.
	 * @param Key The base registry key (for instance HKEY_LOCAL_MACHINE)
	 * @param subkey The registry sub-key under the base key.
	 * @param mode The type of access for the registry, for instance KEY_READ or KEY_WRITE. 
	 * @return true if successfully initialized, false otherwise.
	 */
	private boolean open(String Key, String subkey, String mode) {
		// The native layer keeps a single current key, so opens must not overlap: each open has to
		// be closed before the next.
		return Native.openKey(Key, subkey, mode);
	}
	
	/**
	 * Private method to open the default Cordys key under HKEY_LOCAL_MACHINE.
	 * @param mode The type of access for the registry, for instance KEY_READ or KEY_WRITE. 
	 * @return true if successfully initialized, false otherwise.
	 */
	private boolean open(String mode) {
		return this.open("HKEY_LOCAL_MACHINE", "SOFTWARE\\Cordys Systems", mode);
	}
	
	/**
	 * Private method to close the current key.
	 */
	private void close() {
		Native.closeKey();
	}
}
