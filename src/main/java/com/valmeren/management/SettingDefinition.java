package com.valmeren.management;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.management.ReflectionException;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenMBeanAttributeInfo;
import javax.management.openmbean.OpenMBeanAttributeInfoSupport;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/** Basic implementation of ISettingDefinition. */
class SettingDefinition implements ISettingDefinition {
    
    /** Makes the SettingDefinition instances read only: their attribute infos are not writable. */
    static final boolean SETTINGS_ARE_READ_ONLY = true;
	
	private final SettingsCollection m_settingsCollection; 
	private final OpenMBeanAttributeInfo m_attributeInfo;
	private Object m_value;
	private final String m_legacyProperty;
	
	private final Method m_setterMethod;
	private final Object m_propertyImpl;
	
	SettingDefinition(SettingsCollection settingsCollection, String name, String description, boolean isWriteOnly, String legacyProperty, OpenType openType, Object defaultValue, Comparable minValue, Comparable maxValue, Method setterMethod, Object propertyImpl) throws OpenDataException {
		if (settingsCollection == null) {
            throw new IllegalArgumentException("settingsCollection cannot be null");
        }
		m_settingsCollection = settingsCollection;
		m_legacyProperty = legacyProperty;
    
        // The readable flag is the negation of isWriteOnly, which is what isWriteOnly() reads
        // back; the final false marks the attribute as not an "is" getter.
        m_attributeInfo = new OpenMBeanAttributeInfoSupport(name, description,
                                                         openType,
                                                         !isWriteOnly, !SETTINGS_ARE_READ_ONLY, false,
                                                         defaultValue, minValue, maxValue);
        m_setterMethod = setterMethod;
        m_propertyImpl = propertyImpl;
	}
	
	SettingDefinition(SettingsCollection settingsCollection, String name, String description, boolean isWriteOnly, String legacyProperty, OpenType openType, Object defaultValue, Object[] legalValues, Method setterMethod, Object propertyImpl) throws OpenDataException {
		if (settingsCollection == null) {
            throw new IllegalArgumentException("settingsCollection cannot be null");
        }
		m_settingsCollection = settingsCollection;
		m_legacyProperty = legacyProperty;
    
        // Uses the legal-values form of the attribute info; the caller picks this constructor only
        // when legalValues is non-null.
        m_attributeInfo = new OpenMBeanAttributeInfoSupport(name, description,
                                                         openType,
                            							 !isWriteOnly, !SETTINGS_ARE_READ_ONLY, false,
                                                         defaultValue, legalValues);
        m_setterMethod = setterMethod;
        m_propertyImpl = propertyImpl;
	}
	
	/**
	 * Resolves the value lazily: persisted value first, then the legacy property, then the
	 * default. Once non-null it is cached and never looked up again, so a later persisted change
	 * is not seen.
	 */
	public synchronized Object getValue() {
		if (m_value == null) {
			m_value = m_settingsCollection.getPersistenceHandler().getSettingValue(this);
		}
		if (m_value == null && m_legacyProperty != null) {
			m_value = getLegacyValue();
		}
		if (m_value == null) {
			m_value = m_attributeInfo.getDefaultValue();
		}
		
		return m_value;
	}
	
	public String getName() {
		return m_attributeInfo.getName();
	}

	/** Return a Java value from the given String based on the associated property type, which 
	 * is determined from the open MBean type of the attributeInfo. If str is null, it returns the defaultValue. 
	 * @param str the String that denotes a typed value
	 * @param defaultValue value to return in case return value would otherwise have been null
	 * @return an instance of a Java class corresponding to the given property type and containing the str value.
	 */
	public Object getTypedValueFromString(String str, Object defaultValue) {
		OpenType openType = m_attributeInfo.getOpenType();
		// The null check comes first, so a missing legacy value yields the default whatever the
		// open type is.
		if (str == null) {
			return defaultValue;
		}
		if (openType.equals(SimpleType.STRING)) {
			return str;
		}
		else if (openType.equals(SimpleType.BOOLEAN)) {
			return new Boolean(str);
		}
		else if (openType.equals(SimpleType.INTEGER)) {
			// Numeric text that cannot be parsed, e.g. "abc" for an INTEGER setting, throws
			// NumberFormatException; booleans never throw and give false for anything but "true"
			// in any case.
			return new Integer(str);
		}
		else if (openType.equals(SimpleType.LONG)) {
			return new Long(str);
		}
		else if (openType.equals(SimpleType.SHORT)) {
			return new Short(str);
		}
		else if (openType.equals(SimpleType.BYTE)) {
			return new Byte(str);
		}
		else {
			throw new IllegalArgumentException("Conversion for open type " + openType.getClassName() + " not supported");
		}
	}

	public ISettingsCollection getSettingsCollection() {
		return m_settingsCollection;
	}

	synchronized void setValue(Object value) throws ReflectionException {
		// The cached value is updated only after the setter has run, so a value the setter
		// rejects by throwing is not kept.
		if (m_setterMethod != null) {
			try {
				m_setterMethod.invoke(m_propertyImpl, value);
			}
			catch(IllegalAccessException ex) {
				throw new ReflectionException(ex);
			}
			catch(InvocationTargetException ex) {
				throw new ReflectionException(ex);
			}
		}
		m_value = value;
	}
	
	OpenMBeanAttributeInfo getAttributeInfo() {
		return m_attributeInfo;
	}
	
    private Object getLegacyValue() {
	    
	    // the legacy property has the form <prefix>:<propertyName>
	    int colonPos = m_legacyProperty.indexOf(':');
	    // Rejects a missing colon and a colon at either end, so both prefix and property name are
	    // non-empty. The first colon splits them: "WCPProp:a:b" gives prefix "WCPProp:" and name
	    // "a:b".
	    if (colonPos == -1 || colonPos == 0 || colonPos == m_legacyProperty.length() - 1) {
	    	throw new IllegalStateException("legacyProperty '" + m_legacyProperty + "' should contain ':', which should neither be the first character nor the last one");
	    }
	    
	    // The prefix keeps its colon because providers are registered with it, as in "WCPProp:".
	    String prefix = m_legacyProperty.substring(0, colonPos+1);
	    String propertyName = m_legacyProperty.substring(colonPos+1);
	    
	    // The cast requires the owning component to be a ManagedComponent.
	    ILegacySettingProvider legacyPropertyProvider = ((ManagedComponent)m_settingsCollection.getManagedComponent()).getLegacyPropertyProvider(prefix);
	    if (legacyPropertyProvider == null) {
	    	throw new IllegalStateException("No legacy property provider defined for prefix '" + prefix + "'");
	    }
	    Object defaultValue = m_attributeInfo.getDefaultValue();
	    Object value = getTypedValueFromString(legacyPropertyProvider.getPropertyValue(propertyName), defaultValue);
	    return value;
    }

    /** @return true iff the setting is not readable. */
	boolean isWriteOnly() {
		return !m_attributeInfo.isReadable();
	}

}
