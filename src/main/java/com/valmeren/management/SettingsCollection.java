/*
 * Holds the settings of one managed component and turns each define call into a SettingDefinition
 * that is registered both here and on the component. Every public define overload goes through
 * defineHotSettingInternal or defineColdSettingInternal into defineSettingInternal, which checks
 * the name, works out the Java type, builds the open MBean attribute info and returns the
 * setting's current value. Hot settings find a setter by reflection on an object or a class, so
 * later changes reach running code. Cold settings take their type from a given class or from the
 * default value's class. The persistence handler is loaded at construction and written by save.
 */
package com.valmeren.management;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;

/** Basic implementation of ISettingsCollection. */
class SettingsCollection implements ISettingsCollection {
	
	private final ManagedComponent m_managedComponent;
	private final ISettingsPersistenceHandler m_persistenceHandler;
	/**
	 * Keeps the definitions in registration order for iterator; the list is wrapped so concurrent
	 * define calls can add to it.
	 */
	private final List m_settingDefinitions = Collections.synchronizedList(new ArrayList());
	
	/**
	 * Loads persisted settings right away, so a setting defined afterwards can find its stored
	 * value when defineSettingInternal calls getValue on it.
	 */
	SettingsCollection(ManagedComponent managedComponent, ISettingsPersistenceHandler persistenceHandler) throws SettingsPersistenceException {
		 assert managedComponent != null; 
         assert persistenceHandler != null;
         m_managedComponent = managedComponent;
         m_persistenceHandler = persistenceHandler;
         if (m_persistenceHandler != null) {
        	 m_persistenceHandler.load();
         }
	}

	/** Get an iterator over the setting definitions. They are presented in the order they were registered. 
	 * The iterator does not support the remove operation.
	 * @return an iterator over the setting definitions.
	 */
	public Iterator iterator() {
		// The unmodifiable view makes the iterator's remove throw UnsupportedOperationException.
		return Collections.unmodifiableCollection(m_settingDefinitions).iterator();
	}

	/**
	 * Hot overloads pass !SETTINGS_ARE_READ_ONLY, which is false because the constant is true, so
	 * the setting stays readable; only the write-only variant passes true.
	 */
	public Object defineHotSetting(String name, String description, String propertyImplName, Object propertyImpl, String legacyProperty) {
		return defineHotSettingInternal(name, description, !SettingDefinition.SETTINGS_ARE_READ_ONLY, propertyImplName, propertyImpl, legacyProperty, 
				                        null, null, null, null);
	}

	public Object defineHotSetting(String name, String description, String propertyImplName, Object propertyImpl, String legacyProperty, Object defaultValue) {
		return defineHotSettingInternal(name, description, !SettingDefinition.SETTINGS_ARE_READ_ONLY, propertyImplName, propertyImpl, legacyProperty, 
				                        defaultValue, null, null, null);
	}

	public Object defineHotSetting(String name, String description, String propertyImplName, Object propertyImpl, String legacyProperty, Object defaultValue, Comparable minValue, Comparable maxValue) {
		return defineHotSettingInternal(name, description, !SettingDefinition.SETTINGS_ARE_READ_ONLY, propertyImplName, propertyImpl, legacyProperty, 
                defaultValue, null, minValue, maxValue);
	}

	public Object defineHotSetting(String name, String description, String propertyImplName, Object propertyImpl, String legacyProperty, Object defaultValue, Object[] legalValues) {
		return defineHotSettingInternal(name, description, !SettingDefinition.SETTINGS_ARE_READ_ONLY, propertyImplName, propertyImpl, legacyProperty, 
                defaultValue, legalValues, null, null);
	}

	/**
	 * Passing SETTINGS_ARE_READ_ONLY, which is true, as isWriteOnly makes the attribute info
	 * unreadable, so isWriteOnly on the definition reports true.
	 */
	public Object defineWriteOnlyHotSetting(String name, String description, String propertyImplName, Object propertyImpl, String legacyProperty) {
		return defineHotSettingInternal(name, description, SettingDefinition.SETTINGS_ARE_READ_ONLY, propertyImplName, propertyImpl, legacyProperty, 
                null, null, null, null);
	}
	
	private Object defineHotSettingInternal(String name, String description, boolean isWriteOnly, String propertyImplName, Object propertyImpl, String legacyProperty, 
                                            Object defaultValue, Object[] legalValues, Comparable minValue, Comparable maxValue) {
        // Names the boolean flag so the call below reads clearly; the property type is passed as
        // null because hot settings take it from the setter.
        final boolean HOT_SETTING = true;
        return defineSettingInternal(HOT_SETTING, name, description, isWriteOnly, propertyImplName, propertyImpl, legacyProperty, defaultValue, legalValues, minValue, maxValue, null);
	}

	public Object defineColdSetting(String name, String description, String legacyProperty, Class propertyType) {
		return defineColdSettingInternal(name, description, !SettingDefinition.SETTINGS_ARE_READ_ONLY, legacyProperty, null, null, null, null, propertyType);
	}

	/**
	 * A default is required because its runtime class becomes the property type; for example, a
	 * default of new Integer(5) gives Integer.class.
	 */
	public Object defineColdSetting(String name, String description, String legacyProperty, Object defaultValue) {
    	if (defaultValue == null) {
    		throw new IllegalArgumentException("defaultValue cannot be null");
    	}
		return defineColdSettingInternal(name, description, !SettingDefinition.SETTINGS_ARE_READ_ONLY, legacyProperty, defaultValue, null, null, null, defaultValue.getClass());
	}

	public Object defineColdSetting(String name, String description, String legacyProperty, Object defaultValue, Comparable minValue, Comparable maxValue) {
    	if (defaultValue == null) {
    		throw new IllegalArgumentException("defaultValue cannot be null");
    	}
		return defineColdSettingInternal(name, description, !SettingDefinition.SETTINGS_ARE_READ_ONLY, legacyProperty, defaultValue, null, minValue, maxValue, defaultValue.getClass());
	}

	public Object defineColdSetting(String name, String description, String legacyProperty, Object defaultValue, Object[] legalValues) {
    	if (defaultValue == null) {
    		throw new IllegalArgumentException("defaultValue cannot be null");
    	}
		return defineColdSettingInternal(name, description, !SettingDefinition.SETTINGS_ARE_READ_ONLY, legacyProperty, defaultValue, legalValues, null, null, defaultValue.getClass());
	}

	public Object defineWriteOnlyColdSetting(String name, String description, String legacyProperty, Class propertyType) {
		return defineColdSettingInternal(name, description, SettingDefinition.SETTINGS_ARE_READ_ONLY, legacyProperty, null, null, null, null, propertyType);
	}
	
	private Object defineColdSettingInternal(String name, String description, boolean isWriteOnly, String legacyProperty, Object defaultValue, Object[] legalValues, Comparable minValue, Comparable maxValue, Class propertyType) {
		final boolean COLD_SETTING = false;
        // Cold settings have no setter or target object, so setValue on them only updates the
        // cached value.
        return defineSettingInternal(COLD_SETTING, name, description, isWriteOnly, null/*not used for cold settings*/, null, legacyProperty, defaultValue, legalValues, minValue, maxValue, propertyType);
	}
    
	/**
	 * @param isHotSetting true if is hot setting
	 * @param name the name of the setting cannot be null and does not start with reserved value.
	 * @param description the description, non-null, non-empty string
	 * @param isWriteOnly true if write only
	 * @param propertyImplName setter name of the property
	 * @param propertyImpl hot implementation property
	 * @param legacyProperty legacy value name
	 * @param defaultValue the default value (may be null). 
	 * @param legalValues the optional collection of legal values (may be null)
	 * @param minValue the min value for this setting
	 * @param maxValue the max value for this setting
	 * @param propertyType the type of the property. 
	 * @return the value of the setting or the default value.
	 */
	private Object defineSettingInternal(boolean isHotSetting, String name, String description, boolean isWriteOnly, 
		String propertyImplName, Object propertyImpl, String legacyProperty, Object defaultValue,
		Object[] legalValues, Comparable minValue, Comparable maxValue, Class propertyType) {
    	try {
            // A validateName failure and every other exception thrown in this block end up wrapped
            // in the unchecked ManagedComponentException by the outer catch.
            ManagedComponent.validateName(name); // will throw if name is invalid.
            // Names that begin with "ctr_" are rejected, so that prefix stays unavailable to
            // settings.
            if (name.startsWith("ctr_")) {
	            throw new SettingDefinitionException("Setting name (" + name + ") cannot start with '" + "ctr_" + "'");
	        }

	        Method setterMethod = null;
	        if (isHotSetting) {
				// With no explicit property name, the setter is looked up under the setting's own
				// name.
				if (propertyImplName == null) {
					propertyImplName = name;
				}
				// With no explicit target, the managed component itself is expected to provide the
				// setter.
				if (propertyImpl == null) {
					propertyImpl = getManagedComponent();
				}
				
				// find the property method with: set<PROPERTY_IMPL_NAME>()
				Class propertyClass;
				// A Class object as the target means a static setter is searched for instead of a
				// bean property.
				if (propertyImpl instanceof Class) {
					// static method in a class
					propertyClass = (Class)propertyImpl;
					// Builds a bean-style name with the first letter capitalised; for example,
					// "maxSize" gives "setMaxSize".
					String methodName = "set" + Character.toUpperCase(propertyImplName.charAt(0)) + propertyImplName.substring(1);
					Method[] methods = ((Class)propertyImpl).getMethods();
					for (int i = 0; i < methods.length; ++i) {
						// getMethods lists only public methods, including inherited ones; a match
						// must be static, return void and take exactly one argument.
						if (methods[i].getName().equals(methodName) && methods[i].getReturnType() == void.class && 
						    methods[i].getParameterTypes().length == 1 && (methods[i].getModifiers() & java.lang.reflect.Modifier.STATIC) != 0) {
							// More than one matching overload is ambiguous, so it is reported as
							// an error rather than picking one.
							if (setterMethod != null) {
								throw new SettingDefinitionException("Class " + ((Class)propertyImpl).getName() + " defines multiple static void methods named '" + methodName + "' and one argument");
							}
							setterMethod = methods[i];
						}
					}
				}
				else {
					// instance method in an object
					propertyClass = propertyImpl.getClass();
					// Uses JavaBeans introspection; the loop stops at the first descriptor with a
					// write method. A read-only property leaves setterMethod null and ends in the
					// error below.
					PropertyDescriptor[] propertyDescriptors = Introspector.getBeanInfo(propertyClass).getPropertyDescriptors();
	                for (int i = 0; i < propertyDescriptors.length && setterMethod == null; ++i) {
	                	if (propertyDescriptors[i].getName().equals(propertyImplName)) {
	                		setterMethod = propertyDescriptors[i].getWriteMethod();
	                	}
	                }
				}
		        if (setterMethod == null) {
	                throw new SettingDefinitionException("Setter method for property '" + propertyImplName + "' cannot be found on class '" + propertyClass.getName() + "'");
		        }
		        // For hot settings the type comes from the setter's single parameter, replacing
		        // the propertyType argument.
		        propertyType = (Class)setterMethod.getParameterTypes()[0];
	        }
	        
	        // The message is the error text for a Java type that has no open MBean type.
	        OpenType openType = ManagedComponent.getOpenType(propertyType, "Setting '" + name + "' is illegal as its type (" + propertyType + ") is not an open type");
	        
	        try {
	        	SettingDefinition settingDef;
	        	// The legal-values constructor is used when a list is given; otherwise min and max
	        	// bounds apply, and both may be null.
	        	if (legalValues == null) {
					settingDef = new SettingDefinition(this, name, description, isWriteOnly, legacyProperty, openType, defaultValue, minValue, maxValue, setterMethod, propertyImpl);
	        	}
	        	else {
	        		settingDef = new SettingDefinition(this, name, description, isWriteOnly, legacyProperty, openType, defaultValue, legalValues, setterMethod, propertyImpl);
	        	}
	        	
	        	// The component is registered first, so if it refuses the name the local list is
	        	// left unchanged.
	        	m_managedComponent.addSettingDefinition(name, settingDef);
	        	m_settingDefinitions.add(settingDef);
	        	
	        	// getValue returns the persisted value if there is one, otherwise the legacy
	        	// property, otherwise the default, and caches the result.
	        	return settingDef.getValue();
	        }
	        catch(OpenDataException ex) {
	        	// OpenMBeanAttributeInfoSupport throws OpenDataException when the default, bounds
	        	// or legal values don't fit the open type or each other, for example a default
	        	// outside min and max.
	        	throw new SettingDefinitionException(ex);
	        }
    	}
    	catch(Exception ex) {
            throw new ManagedComponentException(ex);
    	}
	}

	/** Get the managed component to which the collection of settings belongs. */
	public IManagedComponent getManagedComponent() {
		return m_managedComponent;
	}

	ISettingsPersistenceHandler getPersistenceHandler() {
		return m_persistenceHandler;
	}

	/**
	 * Passes this collection to the handler, which can read the definitions through iterator.
	 */
	void save() throws SettingsPersistenceException {
		m_persistenceHandler.save(this);
	}
	
    static Class settingsCollectionClass;
    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no
     * checked exception handling.
     */
    static Class classForName(String className) {
    	try {
    		return Class.forName(className);
    	}
    	catch(ClassNotFoundException e) {
    		throw new NoClassDefFoundError(e.getMessage());
    	}
    }
	
}
