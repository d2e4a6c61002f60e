package com.valmeren.management;

/**
 * Definition of a parameter.
 *
 * @see IOperationDefinition
 */
public interface IParameterDefinition {
    /**
     * Gets the name of the parameter.
     *
     * @return The name of the parameter.
     */
    String getName();

    /**
     * Gets the description of the parameter.
     *
     * @return The description of the parameter.
     */
    String getDescription();

    /**
     * Gets the default value of the parameter.
     *
     * @return The default value of the parameter.
     */
    Object getDefaultValue();

    /**
     * Gets legal valus of this parameter.
     *
     * @return Legal valus of this parameter.
     */
    Object[] getLegalValues();

    /*
     * Gets the maximum value for this parameter. The returned value must be of the same type
     * as {@link #getDefaultValue()} and {@link #getMinValue()}.
     *
     * @return The maximum value for this parameter, or <code>null</code> if no
     *         maximum value has been specified.
     */
    Comparable getMaxValue();
    
    /**
     * Gets the minimum value for this parameter. The returned value must be of the same type
     * as {@link #getDefaultValue()} and {@link #getMaxValue()}.
     *
     * @return The minimum value for this parameter, or <code>null</code> if no
     *         minimum value has been specified.
     */
    Comparable getMinValue();
}
