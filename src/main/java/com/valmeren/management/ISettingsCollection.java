package com.valmeren.management;

import java.util.Iterator;

/**
 * Represents a collection of strongly-typed "hot" and "cold" settings of components that can be managed
 * through JMX and persisted on the BUS.
 * <p>A managed component may maintain a settings collection, which can be configured using {@link IManagedComponent#createSettingsCollection}.
 * <p>The types of settings that can be handled by the BUS adapters are dictated by the BUS itself - e.g. it includes <code>Integer</code>, but not <code>float</code> for example.
 * The types also depends on whether the setting is a "hot" or "cold" one, defined as follows:
 * <ul><li>Cold setting - a setting that once is changed, it requires restart of the entire managed component to adjust the affected properties of the component</li>
 * <li>Hot setting - a setting that once changed, the component immediately affects the component state and behavior.</li></ul>
 */
public interface ISettingsCollection {
    /**
     * Defines an "expert" or "advanced" setting that, once set,
     * affects the state of the component right after the
     * setting has been altered.
     *
     * @param name Name of setting.
     * @param displayName Display name.
     * @param description Description of the setting.
     * @param defaultValue Default value for the setting; cannot be {@code null}. Its type matches the
     * strict class as the one returned when the setting is read.
     * @param units Units associated with the setting (e.g. "seconds").
     * @return Settings definition.
     */
    Object defineHotSetting(String name, String displayName, String description, Object defaultValue, String units);
    /**
     * Defines a "hot" setting with a required parameter.
     * Refer to {@link #defineHotSetting(String, String, String, Object, String)} for a general explanation on
     * what a "hot" setting is.
     * <p>
     * The user must be watch out and handle any changes on this setting and reset it, since it would not have
     * any effect on the managed component until it has been reset after all the required parameters was set. It is also
     * the user's job to get the value of these parameters and handle them correctly when the setting changes.
     * <p>
     * Please note that the component to be managed still operates as if this setting has been defined using
     * {@link #defineHotSetting(String, String, String, Object, String)} and the default value must also be set.
     * 
     * @param name Name of the setting.
     * @param displayName Display name.
     * @param description Description of the setting.
     * @param defaultValue Default value for the setting. Its type matches the
     * strict class as the one returned when the setting has the REQUIRED PARAMETERS filled in.
     * @param units Units associated with the setting (e.g. "seconds").
     * @param  reqParam First required parameter.
     * @return Settings definition.
     */
    Object defineHotSetting(String name, String displayName, String description, Object defaultValue, String units, Object reqParam);
    /**
     * Defines an "expert" or "advanced" setting that, once set,
     * affects the state of the component right after the
     * setting has been altered. Min & max values can be specified.
     * The returned setting value must be of the same type as the default value.
     *
     * @param name Name of setting.
     * @param displayName Display name.
     * @param description Description of the setting.
     * @param defaultValue Default value for the setting.
     * @param units Units associated with the setting (e.g. "MB").
     * @param reqParam Required parameter.
     * @param minimumValue The minimum value allowed for this setting.
     * @param maximumValue The maximum value allowed for this setting.
     * @return Settings definition.
     */
    Object defineHotSetting(String name, String displayName, String description, Object defaultValue, String units, Object reqParam, Comparable minimumValue, Comparable maximumValue);

    /**
     * Defines an "expert" or "advanced" setting that, once set,
     * affects the state of the component right after the
     * setting has been altered. A set of "legal" values will be
     * applied, and must contain the default value.
     * The returned setting value must be of the same type as the default value.
     *
     * @param name Name of setting.
     * @param displayName Display name.
     * @param description Description of the setting.
     * @param defaultValue Default value for the setting.
     * @param units Units associated with the setting (e.g. "seconds").
     * @param reqParam Required parameter.
     * @param legalValues Legal values for this setting. Must not be <code>null</code> or empty.
     * @return Settings definition.
     */
    Object defineHotSetting(String name, String displayName, String description, Object defaultValue, String units, Object reqParam, Object[] legalValues);

    /**
     * Defines a write-only "expert" or "advanced" setting that, once set,
     * affects the state of the component right after the
     * setting has been altered.
     *
     * @param name Name of the setting.
     * @param displayName Display name.
     * @param description Description of the setting.
     * @param defaultValue Default value for the setting.
     * @param units Units associated with the setting (e.g. "seconds").
     * @return Settings definition.
     */
    Object defineWriteOnlyHotSetting(String name, String displayName, String description, Object defaultValue, String units);

    /**
     * Defines an "expert" or "advanced" setting that is
     * "cold" and can be set but not applied until this
     * component has been restarted.
     * The default values will be set to <code>null</code>, corresponding to an
     * empty string.
     *
     * @param name Name of setting.
     * @param displayName Display name.
     * @param description Description of the setting.
     * @param type The type of the setting.
     * @return Settings definition.
     */
    Object defineColdSetting(String name, String displayName, String description, Class type);

    /**
     * Defines an "expert" or "advanced" setting that is
     * "cold" and can be set but not applied until this
     * component has been restarted.
     *
     * @param name Name of setting.
     * @param displayName Display name.
     * @param description Description of the setting.
     * @param defaultValue Default value the setting. Cannot be <code>null</code>.
     * @return Settings definition.
     */
    Object defineColdSetting(String name, String displayName, String description, Object defaultValue);

    /**
     * Defines an "expert" or "advanced" setting that is
     * "cold" and can be set but not applied until this
     * component has been restarted. Min & max values can be specified.
     * The returned setting value must be of the same type as the default value.
     *
     * @param name Name of setting.
     * @param displayName Display name.
     * @param description Description of the setting.
     * @param defaultValue Default value for the setting.
     * @param minimumValue The minimum value allowed for this setting.
     * @param maximumValue The maximum value allowed for this setting.
     * @return Settings definition.
     */
    Object defineColdSetting(String name, String displayName, String description, Object defaultValue, Comparable minimumValue, Comparable maximumValue);

    /**
     * Defines an "expert" or "advanced" setting that is
     * "cold" and can be set but not applied until this
     * component has been restarted. A set of "legal" values will be
     * applied and it must contain the default value.
     * The returned setting value must be of the same type as the default value.
     *
     * @param name Name of setting.
     * @param displayName Display name.
     * @param description Description of the setting.
     * @param defaultValue Default value for the setting.
     * @param legalValues Legal values for this setting.  Must not be <code>null</code> or empty.
     * @return Settings definition.
     */
    Object defineColdSetting(String name, String displayName, String description, Object defaultValue, Object[] legalValues);

    /**
     * Defines a write-only "expert" or "advanced" setting that is
     * "cold" and can be set but not applied until this
     * component has been restarted.
     *
     * @param name Name of setting.
     * @param displayName Display name.
     * @param description Description of the setting.
     * @param type The type of the setting.
     * @return Settings definition.
     */
    Object defineWriteOnlyColdSetting(String name, String displayName, String description, Class type);

    /**
     * The managed component that this settings collection belongs to.
     * @return The managed component.
     */
    IManagedComponent getManagedComponent();

    /**
     * Gets an iterator over all setting definitions.
     * Removing elements is not allowed.
     * @see ISettingDefinition
     */
    Iterator iterator();
}
