package com.valmeren.management;

/** Signals an invalid setting definition, see {@link SettingsCollection#defineHotSetting} and {@link SettingsCollection#defineColdSetting}. */ 
public class SettingDefinitionException extends Exception {
	
	/** Serial version uid. */
	static final long serialVersionUID = 4692864662872733318L;

	/**
	 * Constructors are package-private, so only this package can raise the exception.
	 */
	SettingDefinitionException(Throwable cause) {
		super(cause);
	}
    
    SettingDefinitionException(String message) {
		super(message);
	}
    
    SettingDefinitionException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
