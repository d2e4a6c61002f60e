package com.valmeren.management;

/**
 * Represents a definition of a setting and a current value.
 */
public interface ISettingDefinition {
    /**
     * Gets the current value for the setting, or the default value
     * if no value has been set. For write-only settings this will
     * always return <code>null</code>.
     *
     * @return The current value.
     */
    Object getValue();

    /**
     * Gets the name of this setting.
     * @return name Name of the setting.
     */
    String getName();

    /**
     * For persistence handlers to help with reading and writing
     * value as string in a persistent storage.
     * Starts with the new value if not <code>null</code>.
     * Continues with the supplied legacy value if not <code>null</code>.
     * <p>
     * The new value is converted to the match the correct type
     * using a special conversion. This allows members
     * to reset to its default value.
     * <p>
     * Then it tries to assign value from string with the appropriate
     * constructor.
     * <p>
     * Lastly it tries to look for <code>public static</code> method named
     * <code>valueOf(String)</code> or <code>getInstance(String)</code>.
     *
     * @exception NumberFormatException if could not create from string
     */
    Object getTypedValueFromString(String newValue, Object legacyValue);

    /**
     * Gets the settings collection for this settings definition.
     * @return The corresponding settings collection.
     */
    ISettingsCollection getSettingsCollection();
}
