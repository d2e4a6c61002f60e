package com.valmeren.management;

/** Basic implementation of IParameterDefinition. */
public class ParameterDefinition implements IParameterDefinition {

	/**
	 * All fields are final and set once in the private constructor; the legal-values array is kept
	 * and returned as given, not copied.
	 */
	private final String m_name;
	private final String m_description;
	private final Object m_defaultValue;
	/**
	 * Bounds are Comparable so they can be checked against values of the parameter's own type; a
	 * null bound means no limit on that side.
	 */
	private final Comparable m_minValue;
	private final Comparable m_maxValue;
	private final Object[] m_legalValues;
	
    /** Construct a ParameterDefinition.
     * @param name the name of the parameter (non-null, non-empty string).
     * @param description the description of the parameter (non-null, non-empty string).
     */
	public ParameterDefinition(String name, String description) {
		// Every public constructor delegates here with nulls for the parts it omits, so a
		// definition has either min and max bounds or legal values, never both through these
		// constructors.
		this(name, description, null, null, null, null);
	}

    /** Construct a ParameterDefinition.
     * @param name the name of the parameter (non-null, non-empty string).
     * @param description the description of the parameter (non-null, non-empty string).
     * @param defaultValue the default value of the parameter.
     */
	public ParameterDefinition(String name, String description, Object defaultValue) {
		this(name, description, defaultValue, null, null, null);
	}

    /** Construct a ParameterDefinition.
     * @param name the name of the parameter (non-null, non-empty string).
     * @param description the description of the parameter (non-null, non-empty string).
     * @param defaultValue the default value of the parameter.
     * @param minValue the minimum value of this parameter. 
     * @param maxValue the maximum Value of this parameter
     */
	public ParameterDefinition(String name, String description, Object defaultValue, Comparable minValue, Comparable maxValue) {
		this(name, description, defaultValue, minValue, maxValue, null);
	}
	
    /** Construct a ParameterDefinition.
     * @param name the name of the parameter (non-null, non-empty string).
     * @param description the description of the parameter (non-null, non-empty string).
     * @param defaultValue the default value of the parameter.
     * @param legalValues the legal values of this parameter.
     */
	public ParameterDefinition(String name, String description, Object defaultValue, Object[] legalValues) {
		this(name, description, defaultValue, null, null, legalValues);
	}

    /** Construct a ParameterDefinition.
     * @param name the name of the parameter (non-null, non-empty string).
     * @param description the description of the parameter (non-null, non-empty string).
     * @param defaultValue the default value of the parameter.
     * @param minValue the minimum value of this parameter. May be null. 
     * @param maxValue the maximum Value of this parameter. May be null.
     * @param legalValues the legal values of this parameter. May be null.
     */
	private ParameterDefinition(String name, String description, Object defaultValue, Comparable minValue, Comparable maxValue,
             Object[] legalValues) {
		m_name = name;
		m_description = description;
		m_defaultValue = defaultValue;
		m_minValue = minValue;
		m_maxValue = maxValue;
		m_legalValues = legalValues;
	}

	public String getName() {
		return m_name;
	}

	public String getDescription() {
		return m_description;
	}

	public Object getDefaultValue() {
		return m_defaultValue;
	}

	public Object[] getLegalValues() {
		return m_legalValues;
	}
	
	public Comparable getMaxValue() {
		return m_maxValue;
	}

	public Comparable getMinValue() {
		return m_minValue;
	}

}
