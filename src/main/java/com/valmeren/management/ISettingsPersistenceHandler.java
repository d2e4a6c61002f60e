package com.valmeren.management;

/**
 * Implementation that allows custom persistence of settings.
 */
public interface ISettingsPersistenceHandler {
    /**
     * Sets the managed component to which the persistence handler will be associated.
     * <em>This method is guaranteed to be called exactly once</em>, with a non-null
     * component instance as its argument, before any call to the other methods 
     * of this handler is made.
     * 
     * @param mc The managed component instance. Must not be {@code null}.
     */
    void setManagedComponent(IManagedComponent mc);
	
	/**
	 * Persists this settings collection.
	 * 
     * @param settingsCollection The settings collection to persist
     * @throws SettingsPersistenceException if an error occurred while
     * persisting the settings or legacy configuration data
     *
	 * @see ISettingsCollection
	 */
	void save(ISettingsCollection settingsCollection) throws SettingsPersistenceException;

	/**
	 * Loads this settings collection and creates legacy
	 * configuration data, if possible.
     *
     * @throws SettingsPersistenceException if an error occurred while
     * loading from the storage.
	 */
	void load() throws SettingsPersistenceException;
	
	/**
	 * @return Value associated with the given setting definition, or {@code null}
	 *    if no value is stored for it.
	 */
	 Object getSettingValue(ISettingDefinition settingDef);
	 
 }
