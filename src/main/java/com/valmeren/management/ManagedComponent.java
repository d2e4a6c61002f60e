/*
 * Builds a tree of JMX-managed components, where each node is a dynamic MBean whose object name
 * extends its parent's key list. Its attributes, operations and notifications come from setting,
 * counter, operation and notification definitions added to it before registration. Callers build
 * the tree with createSubComponent and the define/create methods, then call registerComponentTree
 * on the root. That call builds each MBeanInfo, starts the relation service and an RMI connector
 * server, registers this node and then its children recursively, and records parent/child
 * relations. JMX clients then reach getAttribute, which routes by name prefix to counters, the
 * full name or settings, and invoke, which checks arguments before calling the target method
 * reflectively. The MBean server, connector server, relation service proxy and class-to-open-type
 * map are static and shared by all components.
 */
package com.valmeren.management;

import com.valmeren.management.counters.CounterFactory;
import com.valmeren.management.counters.ICounter;
import com.valmeren.management.counters.internal.CounterManagementHelper;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenMBeanAttributeInfo;
import javax.management.openmbean.OpenMBeanAttributeInfoSupport;
import javax.management.openmbean.OpenMBeanConstructorInfoSupport;
import javax.management.openmbean.OpenMBeanInfoSupport;
import javax.management.openmbean.OpenMBeanOperationInfoSupport;
import javax.management.openmbean.OpenMBeanParameterInfo;
import javax.management.openmbean.OpenMBeanParameterInfoSupport;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.relation.RelationServiceMBean;
import javax.management.relation.Role;
import javax.management.relation.RoleInfo;
import javax.management.relation.RoleList;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import mx4j.tools.remote.PasswordAuthenticator;

/**
 * Extends NotificationBroadcasterSupport so that sendNotification reaches listeners registered
 * through the MBean server. The DynamicMBean methods answer from definition maps that are filled
 * before registerComponentTree is called.
 */
class ManagedComponent extends NotificationBroadcasterSupport implements IManagedComponent, DynamicMBean {
	// Class fields
	private static final String NAME_ATTRIBUTE = "componentName";
	
	/**
	 * Separator between names in full paths such as "/srv/q1", built by getFullName and split by
	 * getSubComponents.
	 */
	static final String FULL_NAME_DELIM = "/";

	/**
	 * Must match the role name declared in createRelationshipTypes, because
	 * createParentChildRelationship builds its roles by these names.
	 */
	private static final String CHILD_ROLE_NAME = "child";

	private static final String PARENT_ROLE_NAME = "parent";

	/**
	 * Created once when the root registers, then referenced by the relation of every parent that
	 * has sub-components.
	 */
	private static final String PARENT_CHILD_RELATION_TYPE = "parentChildRelationType";

	private static final boolean FOLLOW_JMX_BEST_PRACTICE_NAMING = false;

	private static final CordysLogger s_logger = CordysLogger.getCordysLogger("Cordys.Integrator.Management");

	/**
	 * Created lazily by getMBeanServer and shared by every component and by the connector server.
	 */
	private static MBeanServer s_mbeanServer;

	// Instance fields
	private final String m_type;

	private final String m_name;

	private final String m_description;

	private final Object m_componentImpl;

	/**
	 * Null marks the root; the root-only steps in registerComponentTree and
	 * unregisterComponentTree test this field.
	 */
	private final ManagedComponent m_parentComponent;

	/**
	 * Fixed in the constructor from the parent's name, so a parent's object name must exist before
	 * any child is built.
	 */
	private final ObjectName m_objectName;

	/**
	 * Keyed by short name and created lazily by createSubComponent; it is only changed inside
	 * synchronized methods.
	 */
	private Map m_subComponents;

	/**
	 * Wrapped as a synchronized map because addSettingDefinition, getAttribute and getSettingValue
	 * read or write it without holding this component's lock.
	 */
	private final Map m_settingDefinitions = Collections.synchronizedMap(new HashMap()); // <<String,SettingDefinition>>

	/**
	 * Keys are plain counter names; getAttribute and getCounterDefinitions strip the "ctr_" prefix
	 * before looking names up here.
	 */
	private final Map m_counterDefinitions = Collections.synchronizedMap(new HashMap()); // <<String,CounterDefinition>>

	/**
	 * A plain HashMap, because only the synchronized createSettingsCollection and
	 * getSettingsCollection touch it.
	 */
	private final Map m_settingsCollections = new HashMap(); // <<String,SettingsCollection>>

	/**
	 * Stays null until registerComponentTree runs, so getMBeanInfo returns null before
	 * registration.
	 */
	private OpenMBeanInfoSupport m_ombInfo;

	/**
	 * The collection created or inherited under a null name.
	 */
	private SettingsCollection m_defaultSettingsCollection;

	/**
	 * Keys are prefixes ending in ':'. Children copy this map when they are constructed, so a
	 * provider added to a parent later does not reach children that already exist.
	 */
	private Map/*<String,ILegacySettingProvider>*/ m_legacyPropertyProviders;

	/**
	 * Created lazily by createOperationDefinition; invoke reads it directly, while buildMBeanInfo
	 * takes a one-time snapshot of it.
	 */
	private Map/*<String,OperationDefinition>*/ m_operationDefinitions; 
	
	/**
	 * Turned into an array only in buildMBeanInfo, so notifications defined after registration are
	 * absent from the MBeanInfo.
	 */
	private List m_notificationDefinitions;
	
	/**
	 * Advanced only through getNotificationSequenceNumber.
	 */
	private long m_notificationSequenceNumber;

	/**
	 * Computed on first use by getFullName and cached afterwards.
	 */
	private String m_fullName;

	/**
	 * Created during root registration and stopped during root unregistration.
	 */
	private static JMXConnectorServer s_jmxRMIProtocolConnectorServer;

	/**
	 * Proxy to the relation service MBean, set by createRelationshipTypes and used by
	 * createParentChildRelationship.
	 */
	private static RelationServiceMBean s_relationServiceMBeanProxy;

	/**
	 * Only classes present in this map may appear as operation return or parameter types;
	 * getOpenType rejects any other class.
	 */
	private static final Map/*<Class,OpenType>*/ s_openTypeForClass;

	/**
	 * Class cache, filled lazily by the "field == null ? (field = classForName(...)) : field"
	 * pattern used throughout; each field is either null or the named class.
	 */
	static Class integerClass;
	static Class longClass;
	static Class doubleClass;
	static Class booleanClass;  
	static Class floatClass;
	static Class shortClass;      
	static Class byteClass;       
	static Class characterClass;  
	static Class stringClass;
	static Class voidClass;
	static Class bigDecimalClass;
	static Class bigIntegerClass;
	static Class dateClass;
	static Class objectNameClass;
	static Class simpleNotificationClass;
	static Class mbeanNotificationInfoClass;
	static Class managedComponentClass;
	static Class relationServiceClass;
	static Class relationServiceMBeanClass;
	static Class objectClass;

	// Class initializer
	static {
		// Filled as a mutable map here and wrapped as unmodifiable at the end of the initializer.
		Map typeForClass = new HashMap();

        // Every cache field is still null at this point, so each ternary loads its class and
        // stores it in the field for later use.
        typeForClass.put(bigDecimalClass == null ? (bigDecimalClass = classForName("java.math.BigDecimal")) : bigDecimalClass, SimpleType.BIGDECIMAL);
		typeForClass.put(bigIntegerClass == null ? (bigIntegerClass = classForName("java.math.BigInteger")) : bigIntegerClass, SimpleType.BIGINTEGER);
		typeForClass.put(booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass, SimpleType.BOOLEAN);
		// Primitive classes are keyed too, because reflected method signatures use them; for
		// example, an int parameter maps to SimpleType.INTEGER.
		typeForClass.put(boolean.class, SimpleType.BOOLEAN);
		typeForClass.put(byteClass == null ? (byteClass = classForName("java.lang.Byte")) : byteClass, SimpleType.BYTE);
		typeForClass.put(byte.class, SimpleType.BYTE);
		typeForClass.put(characterClass == null ? (characterClass = classForName("java.lang.Character")) : characterClass, SimpleType.CHARACTER);
		typeForClass.put(char.class, SimpleType.CHARACTER);
		typeForClass.put(dateClass == null ? (dateClass = classForName("java.util.Date")) : dateClass, SimpleType.DATE);
		typeForClass.put(doubleClass == null ? (doubleClass = classForName("java.lang.Double")) : doubleClass, SimpleType.DOUBLE);
		typeForClass.put(double.class, SimpleType.DOUBLE);
		typeForClass.put(floatClass == null ? (floatClass = classForName("java.lang.Float")) : floatClass, SimpleType.FLOAT);
		typeForClass.put(float.class, SimpleType.FLOAT);
		typeForClass.put(integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass, SimpleType.INTEGER);
		typeForClass.put(int.class, SimpleType.INTEGER);
		typeForClass.put(longClass == null ? (longClass = classForName("java.lang.Long")) : longClass, SimpleType.LONG);
		typeForClass.put(long.class, SimpleType.LONG);
		typeForClass.put(objectNameClass == null ? (objectNameClass = classForName("javax.management.ObjectName")) : objectNameClass, SimpleType.OBJECTNAME);
		typeForClass.put(shortClass == null ? (shortClass = classForName("java.lang.Short")) : shortClass, SimpleType.SHORT);
		typeForClass.put(short.class, SimpleType.SHORT);
		typeForClass.put(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, SimpleType.STRING);
		typeForClass.put(voidClass == null ? (voidClass = classForName("java.lang.Void")) : voidClass, SimpleType.VOID);
		// void.class maps to VOID so that operations returning nothing still pass getOpenType.
		typeForClass.put(void.class, SimpleType.VOID);

		s_openTypeForClass = Collections.unmodifiableMap(typeForClass);
	}

	// Constructor
	ManagedComponent(String type, String name, String description, Object componentImpl,
			IManagedComponent parentComponent) throws IntrospectionException,
			MalformedObjectNameException {
		// Store main input fields
		m_type = type;
		m_name = name;
		m_description = description;
		m_componentImpl = componentImpl;
		// The parent must be a ManagedComponent, otherwise this cast throws ClassCastException.
		m_parentComponent = (ManagedComponent) parentComponent;

		// Take over legacy proprty providers (if any) from parent
		if (m_parentComponent != null && m_parentComponent.m_legacyPropertyProviders != null) {
			// Locks the parent because addLegacyPropertyProvider changes that map while holding
			// the parent's monitor.
			synchronized (m_parentComponent) {
				m_legacyPropertyProviders = new HashMap(m_parentComponent.m_legacyPropertyProviders);
			}
		}

		// The type is never quoted, so it must be a valid Java identifier
		if (mustBeQuoted(m_type)) {
			// The type becomes an unquoted key in the object name; for example, "Queue" is
			// accepted, while "my-queue" is rejected because '-' is not a Java identifier part.
			throw new IllegalArgumentException("Invalid type: '" + m_type
					+ "', type must be a legal Java identifier");
		}

		// Build component object name
		String safeName = mustBeQuoted(m_name) ? ObjectName.quote(m_name) : m_name;

		// Any malformed name is logged and then rethrown unchanged, so callers still get the
		// checked exception.
		try {
			if (m_parentComponent == null) {
				// Root gets "com.valmeren:<type>=<name>"; for example type "Server", name "a b" gives
				// com.valmeren:Server="a b".
				m_objectName = new ObjectName("com.valmeren",
						m_type,
						safeName);
			} else {
				ObjectName parentObjectName = m_parentComponent.getObjectName();
				// A child keeps every key of its parent and adds its own, e.g.
				// com.valmeren:Server=s1,Queue=q1; a type that repeats a parent's key makes the name
				// malformed.
				m_objectName = new ObjectName(parentObjectName.getDomain() + ":"
						+ parentObjectName.getKeyPropertyListString() + "," + m_type + "="
						+ safeName);
			}
		} catch (MalformedObjectNameException ex) {
			getLogger().error(
					"Object name '" + safeName + "' for type '" + type + "' is invalid", ex);
			throw ex;
		}
	}

	
	/**
	 * Returns true at the first character that cannot be part of a Java identifier; "a b" returns
	 * true because of the space, and "Queue1" returns false.
	 */
	private static boolean mustBeQuoted(String type) {
		char[] chars = type.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (!Character.isJavaIdentifierPart(chars[i])) {
				return true;
			}
		}

		return false;
	}

	// Instance methods
	public synchronized IManagedComponent createSubComponent(String type, String name,
			String description, Object componentImpl) {
		try {
			// Rejects null and any '/', because '/' separates names in full paths.
			validateName(name);

			if (componentImpl == null) {
				throw new IllegalArgumentException("componentImpl cannot be null");
			}

			if (m_subComponents == null) {
				m_subComponents = new HashMap();
			}

			// Uniqueness is checked by short name only; two sub-components of different types
			// still may not share a name.
			if (m_subComponents.get(name) != null) {
				throw new IllegalArgumentException("Sub-component '" + name + "' already exists");
			}

			// The constructor may throw IllegalArgumentException for an invalid type; that
			// exception passes through unwrapped.
			ManagedComponent newComponent = new ManagedComponent(type, name, description, componentImpl, this);

			// The name is stored only after construction succeeds, so a failed attempt leaves the
			// name free.
			m_subComponents.put(name, newComponent);

			return newComponent;
		} catch (IntrospectionException ex) {
			// The constructor's checked exceptions are converted to the unchecked
			// ManagedComponentException.
			throw new ManagedComponentException(ex);
		} catch (MalformedObjectNameException ex) {
			throw new ManagedComponentException(ex);
		}
	}

	public void defineNotification(String[] type, String description) {
		// Uses SimpleNotification as the notification class, the only class the three-argument
		// overload accepts.
		defineNotification(type, description, simpleNotificationClass == null ? (simpleNotificationClass = classForName("com.valmeren.management.SimpleNotification")) : simpleNotificationClass);
	}
	
	public synchronized void defineNotification(String[] types, String description, Class notificationClass) {
		// Any class other than SimpleNotification is rejected with IllegalArgumentException.
		if (notificationClass != (simpleNotificationClass == null ? (simpleNotificationClass = classForName("com.valmeren.management.SimpleNotification")) : simpleNotificationClass)) {
			throw new IllegalArgumentException(
					"Currently only the notification class BaseNotification is supported");
		}
		
		Class jmxNotificationClass = mbeanNotificationInfoClass == null ? (mbeanNotificationInfoClass = classForName("javax.management.MBeanNotificationInfo")) : mbeanNotificationInfoClass;
		
		if (m_notificationDefinitions == null) {
			m_notificationDefinitions = new ArrayList();
		}
		
		// Appends without checking for duplicates; the list only reaches JMX through
		// buildMBeanInfo.
		m_notificationDefinitions.add(new MBeanNotificationInfo(types, jmxNotificationClass.getName(), description));
	}

	public void sendNotification(INotification notification) {
		// The notification must implement INotificationInternal; it builds the JMX notification
		// and is passed this component.
		super.sendNotification(((INotificationInternal) notification).getJMXNotification(this));
	}
	
	public synchronized ISettingsCollection createSettingsCollection(String name,
			ISettingsPersistenceHandler persistenceHandler) {
		try {
			if (persistenceHandler == null) {
				throw new IllegalArgumentException("settingsCollectionType cannot be null");
			}

			// The handler is tied to this component before the SettingsCollection that uses it is
			// created.
			persistenceHandler.setManagedComponent(this);

			SettingsCollection settingsCollection = new SettingsCollection(this, persistenceHandler);

			// A null name selects the default collection slot; the assert catches a second default
			// only when assertions are enabled.
			if (name == null) {
				assert m_defaultSettingsCollection == null;
				m_defaultSettingsCollection = settingsCollection;
			} else if (m_settingsCollections.put(name, settingsCollection) != null) {
				// A name that is already in use throws IllegalArgumentException.
				throw new IllegalArgumentException("Duplicate name exception: '" + name + "'");
			}

			return settingsCollection;
		} catch (SettingsPersistenceException ex) {
			getLogger().error("Exception while creating settings collection '" + name + "'", ex);
			throw new ManagedComponentException(ex);
		}
	}

	/**
	 * Looks locally first and then asks the parent, which recurses up to the root; this takes the
	 * parent's lock while holding this one, always in child-to-parent order.
	 */
	public synchronized ISettingsCollection getSettingsCollection(String name) {
		try {
			SettingsCollection settingsCollection = name == null ? m_defaultSettingsCollection
					: (m_settingsCollections == null ? null
							: (SettingsCollection) m_settingsCollections.get(name));

			if (settingsCollection == null && m_parentComponent != null) {
				settingsCollection = (SettingsCollection) m_parentComponent
						.getSettingsCollection(name);
				// A parent's collection is not shared. A new collection over the same persistence
				// handler is cached here; for example, a child asking for "db" that only its
				// parent has gets its own "db" collection, and later lookups find it locally.
				if (settingsCollection != null) {
					// Take a copy to avoid sharing this collection with others
					settingsCollection = new SettingsCollection(this, settingsCollection
							.getPersistenceHandler());

					if (name == null) {
						m_defaultSettingsCollection = settingsCollection;
					} else {
						m_settingsCollections.put(name, settingsCollection);
					}
				}
			}

			// Reached only when no component up to the root has the collection.
			if (settingsCollection == null) {
				throw new IllegalArgumentException(name == null ? "Default settings collection is not created yet"
						: "Settings collection " + name + " does not exist (yet)");
			}

			return settingsCollection;
		} catch (SettingsPersistenceException ex) {
			getLogger().error(
					"Exception while getting settings collection '" + name + "'", ex);
			throw new ManagedComponentException(ex);
		}
	}

	public ISettingsCollection createSettingsCollection(
			ISettingsPersistenceHandler persistenceHandler) {
		return createSettingsCollection(null, persistenceHandler);
	}

	public ISettingsCollection getSettingsCollection() {
		return getSettingsCollection(null);
	}

	public ICounter createPerformanceCounter(String name, String description,
			CounterFactory counterTypeFactory) {
		// The factory creates the counter first; registration can still fail on a duplicate name,
		// in which case the counter is discarded.
		ICounter counter = CounterFactory.createCounter(counterTypeFactory, name);

		registerPerformanceCounter(name, description, counter);

		return counter;
	}

	public void createPropertyBasedValueCounter(String name, String description,
			PropertyDescriptor propertyDescr, Object sourceObject) {
		registerPerformanceCounter(name, description, CounterFactory.createPropertyBasedValueCounter(name, propertyDescr, sourceObject));
	}

	public void createPropertyBasedValueCounter(String name, String description,
			String propertyName, Object sourceObject) {
		try {
			registerPerformanceCounter(name, description, CounterFactory.createPropertyBasedValueCounter(name, propertyName, sourceObject));
		} catch (IntrospectionException ex) {
			throw new ManagedComponentException(ex);
		}
	}

	
	/**
	 * Not synchronized; the get and put run on the synchronized counter map. Every failure,
	 * including a bad name from validateName, surfaces as ManagedComponentException.
	 */
	private void registerPerformanceCounter(String name, String description, ICounter counter) {
		// Duplicate counter names are not allowed
		try {
			validateName(name);

			if (m_counterDefinitions.get(name) != null) {
				throw new CounterDefinitionException("Counter name '" + name + "' is duplicate");
			}

			m_counterDefinitions.put(name, new CounterDefinition(name, description, counter));
		} catch (Exception ex) {
			throw new ManagedComponentException(ex);
		}
	}

	public synchronized void createOperationDefinition(String name, String description,
			String methodName, Object targetObject,
			IParameterDefinition[] parameterDefinitions, int impact) 
	{
		// Operation names follow the same rules as component names: not null and without '/'.
		validateName(name);

		if (m_operationDefinitions == null) {
			m_operationDefinitions = new HashMap();
		}

		if (m_operationDefinitions.get(name) != null) {
			throw new ManagedComponentException("Duplicate operation name '" + name + "'");
		}

		if (description == null) {
			throw new IllegalArgumentException( "description cannot be null");
		}

		// With no method name, the method must be named like the operation.
		if (methodName == null) {
			methodName = name;
		}

		// With no target, the component implementation supplies the method; a Class target means a
		// static method on that class, which invoke calls with a null receiver.
		if (targetObject == null) {
			targetObject = m_componentImpl;
		}
		
		// Only the four MBeanOperationInfo impact constants are accepted.
		switch (impact) {
			case MBeanOperationInfo.ACTION:
			case MBeanOperationInfo.ACTION_INFO:
			case MBeanOperationInfo.INFO:
			case MBeanOperationInfo.UNKNOWN:
				break;
	
			default:
				throw new IllegalArgumentException("Unknown impact type: " + impact);
		}

		Class targetClass;
		if (targetObject instanceof Class) {
			targetClass = (Class) targetObject;
		} else {
			targetClass = targetObject.getClass();
		}

		Method method = null;
		Method[] methods = targetClass.getMethods();
		int argCount = parameterDefinitions == null ? 0 : parameterDefinitions.length;

		// Matches on name, parameter count and the static modifier only; parameter types are not
		// compared, so two static overloads with the same count cause an error.
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(methodName) && 
				methods[i].getParameterTypes().length == argCount &&
				(methods[i].getModifiers() & Modifier.STATIC) != 0)
			{
				if (method != null) {
					throw new ManagedComponentException("Class " + targetClass.getName()
							+ " defines multiple static void methods named '" + methodName
							+ "' and " + argCount + " arguments");
				}

				method = methods[i];
			}
		}

		if (method == null) {
			throw new ManagedComponentException("public static method '" + methodName
					+ "' with " + argCount + " parameters cannot be found on class '"
					+ targetClass.getName() + "'");
		}

		// The return type must be a key of s_openTypeForClass; for example, a method returning
		// List is rejected here.
		getOpenType(method.getReturnType(), "Return type '" + method.getReturnType().getName()
				+ "' cannot be mapped to an open type");

		Class[] parameterClasses = method.getParameterTypes();
		// The matched count equals the number of parameter definitions, so indexing
		// parameterDefinitions by i stays within bounds.
		for (int i = 0; i < parameterClasses.length; i++) {
			getOpenType(parameterClasses[i], "Type for parameter " + i + "  of method '" + methodName + "' of class '"
					+ targetClass.getName() + "' cannot be mapped to a JMX open type");

			// Default, minimum, maximum and legal values must be instances of the boxed parameter
			// type; for an int parameter, a Long minimum of 5 fails because Integer is not
			// assignable from Long.
			checkAssignability(parameterDefinitions[i].getDefaultValue(), parameterClasses[i], "Default value", i, targetClass, methodName);
			checkAssignability(parameterDefinitions[i].getMinValue(), parameterClasses[i], "Minimum value", i, targetClass, methodName);
			checkAssignability(parameterDefinitions[i].getMaxValue(), parameterClasses[i], "Maximum value", i, targetClass, methodName);
			
			Object[] legalValues = parameterDefinitions[i].getLegalValues();
			if (legalValues != null && legalValues.length != 0) {
				for (int j = 0; j < legalValues.length; j++) {
					checkAssignability(legalValues[j], parameterClasses[i], "Legal value " + j, i, targetClass, methodName);
				}
			}
		}

		// Stored in the map that invoke reads directly, so the operation can be invoked even if it
		// is defined after registration, although it is then missing from the MBeanInfo.
		m_operationDefinitions.put(name, new OperationDefinition(name, description, method,
				targetObject, parameterDefinitions, impact));
	}

	/**
	 * Null values pass without a check. A primitive parameter class is replaced by its wrapper
	 * first, because reflection passes arguments as objects.
	 */
	private void checkAssignability(Object parameterValue, Class parameterClass, String errorMessagePrefix, int paramNum, Class targetClass, String methodName) {
		if (parameterValue != null) {
			// Calculate non-primitive version of the class 
			if (parameterClass == boolean.class) {
				parameterClass = booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass;
			} else if (parameterClass == byte.class) {
				parameterClass = byteClass == null ? (byteClass = classForName("java.lang.Byte")) : byteClass;
			} else if (parameterClass == char.class) {
				parameterClass = characterClass == null ? (characterClass = classForName("java.lang.Character")) : characterClass;
			} else if (parameterClass == double.class) {
				parameterClass = doubleClass == null ? (doubleClass = classForName("java.lang.Double")) : doubleClass;
			} else if (parameterClass == float.class) {
				parameterClass = floatClass == null ? (floatClass = classForName("java.lang.Float")) : floatClass;
			} else if (parameterClass == int.class) {
				parameterClass = integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass;
			} else if (parameterClass == long.class) {
				parameterClass = longClass == null ? (longClass = classForName("java.lang.Long")) : longClass;
			} else if (parameterClass == short.class) {
				parameterClass = shortClass == null ? (shortClass = classForName("java.lang.Short")) : shortClass;
			} 
			
			// Check assignability
			if (!parameterClass.isAssignableFrom(parameterValue.getClass())) {
				throw new ManagedComponentException(errorMessagePrefix + " for parameter " + paramNum + " (" + parameterValue + ") of method '" + methodName + "' of class '"
						+ targetClass.getName() + "' has wrong type. Expecting '" + parameterClass.getName() + "', received '" + parameterValue.getClass() + "'");
			}
		}
	}

	/**
	 * Used for sub-component, counter and operation names, so none of them can break the '/' path
	 * syntax.
	 */
	static void validateName(String name) {
		if (name == null) {
			throw new IllegalArgumentException("Name cannot be null");
		}

		if (name.indexOf('/') != -1) {
			throw new IllegalArgumentException("Name cannot contain '/'");
		}
	}

	public synchronized void addLegacyPropertyProvider(String prefix,
			ILegacySettingProvider legacyPropertyProvider) {
		// A prefix must end in a colon, such as "env:"; a null prefix throws NullPointerException
		// here.
		if (!prefix.endsWith(":")) {
			throw new IllegalArgumentException("prefix '" + prefix + "' should end with ':'");
		}

		if (m_legacyPropertyProviders == null) {
			m_legacyPropertyProviders = new HashMap();
		} else if (m_legacyPropertyProviders.get(prefix) != null) {
			throw new IllegalArgumentException(
					"Duplicate legacy property provider prefix: '" + prefix + "'");
		}

		// Only children created after this call inherit the provider, because children copy the
		// map in their constructor.
		m_legacyPropertyProviders.put(prefix, legacyPropertyProvider);
	}

	public synchronized void registerComponentTree() {
		try {
			// Build MBeanInfo
			assert m_ombInfo == null;
			// The MBeanInfo is built before registerMBean because the MBean server reads
			// getMBeanInfo when it registers a DynamicMBean; the assert rejects building twice.
			m_ombInfo = buildMBeanInfo();

			if (m_parentComponent == null) {
				// Only the root creates the relation type and the connector server, and the
				// connector is named after the root component.
				createRelationshipTypes();

				createJMXProtocolConnectors(m_name); 
			}

			// First register this component
			getMBeanServer().registerMBean(this, m_objectName);

			// And its sub-components (if any)
			if (m_subComponents != null) {
				Iterator itr = m_subComponents.values().iterator();
				while (itr.hasNext()) {
					ManagedComponent subComponent = (ManagedComponent) itr.next();
					// Each child registers its own subtree while this component's lock is held, so
					// locks are taken from parent to child.
					subComponent.registerComponentTree();
				}

				// Runs after the children are registered, because the relation service only
				// accepts role values that name registered MBeans.
				createParentChildRelationship();
			}
		} catch (Exception ex) {
			// Every failure is logged and rethrown as ManagedComponentException.
			getLogger().error("Unexpected exception when registering the managed component tree",
					ex);
			throw new ManagedComponentException(ex);
		}
	}

	/**
	 * Only the root acts: it stops the connector server, and for any other component this does
	 * nothing.
	 */
	public synchronized void unregisterComponentTree() {
		// Stop JMX Connectors (if any)
		if (m_parentComponent == null) {
			stopJMXConnectors();
		}
	}

	public Collection getSubComponents() {
		if (m_subComponents == null) {
			// Returns direct children only, as an unmodifiable view or an empty list.
			return Collections.EMPTY_LIST;
		}
		return Collections.unmodifiableCollection(m_subComponents.values());
	}

	/**
	 * Accepts a relative path such as "a/b", an absolute path such as "/srv/a/b" that must start
	 * with the root's name, or "*" for all descendants; for "/srv/a/b" the tokens are srv, a and
	 * b, and srv is checked against the root name before walking a and then b.
	 */
	public Collection getSubComponents(String componentName) {
		if (componentName == null) {
			throw new IllegalArgumentException("componentName cannot be null");
		} else if (componentName.length() == 0) {
			throw new IllegalArgumentException("componentName cannot be empty");
		}

		StringTokenizer tok = new StringTokenizer(componentName, FULL_NAME_DELIM);
		// A string made only of separators, such as "/", yields no tokens and is rejected.
		if (!tok.hasMoreTokens()) {
			throw new IllegalArgumentException("Illegal componentName: '" + componentName + "'");
		}

		ManagedComponent component = this; // Assume not starting with FULL_NAME_DELIM
		if (componentName.startsWith(FULL_NAME_DELIM)) {
			IManagedComponent rootComponent = ManagedComponentFactory.getRootComponent();

			String rootName = rootComponent.getName();
			String firstName = tok.nextToken();
			if (!rootName.equals(firstName)) {
				throw new IllegalArgumentException("Illegal componentName '" + componentName
						+ "', should start with " + FULL_NAME_DELIM + rootName);
			}

			component = (ManagedComponent) rootComponent;
		}

		// The tokenizer passed on may already have used up the root name, so the walk starts at
		// the first real child name.
		return component.getSubComponents(componentName, tok);
	}

	/**
	 * "*" returns every counter of this component only, not of its descendants; any other name
	 * needs the "ctr_" prefix, so "ctr_requests" looks up "requests".
	 */
	public Collection getCounterDefinitions(String counterName) {
		if (counterName == null) {
			throw new IllegalArgumentException("counterName cannot be null");
		} else if (counterName.length() == 0) {
			throw new IllegalArgumentException("counterName cannot be empty");
		}
		
		Collection counters;

		if (counterName.equals("*")) {
			counters = Collections.unmodifiableCollection(m_counterDefinitions.values());
		} else {
			final String CTR_PREFIX_IN_MANAGED_REG = "ctr_";
			if (!counterName.startsWith(CTR_PREFIX_IN_MANAGED_REG)) {
				throw new IllegalArgumentException("counterName '" + counterName
						+ "' is invalid because it doesn't start with '"
						+ CTR_PREFIX_IN_MANAGED_REG + "'");
			}

			counterName = counterName.substring(CTR_PREFIX_IN_MANAGED_REG.length());

			CounterDefinition counterDef = (CounterDefinition) m_counterDefinitions.get(counterName);
			if (counterDef == null) {
				throw new IllegalArgumentException("Component '" + getFullName()
						+ "' doesn't have a counter named '" + counterName + "'");
			}

			counters = Collections.singleton(counterDef);
		}

		return counters;
	}

	/**
	 * Walks one token per level through the sub-component maps. A component with no sub-components
	 * returns an empty list without reading further tokens.
	 */
	Collection getSubComponents(String componentName, StringTokenizer tok) {
		List components = new ArrayList();

		if (m_subComponents != null) {
			// The wildcard only works when the whole path is "*"; with children A and B, where A
			// has A1, the result holds A and B, then A1, in map iteration order.
			if (componentName.equals("*")) { // Collect all sub-components recursively
				Collection subComponents = m_subComponents.values();

				components.addAll(subComponents);

				for (Iterator iter = subComponents.iterator(); iter.hasNext();) {
					components.addAll(((ManagedComponent) iter.next()).getSubComponents(
							componentName, tok));
				}
			} else {
				// A path that runs out of tokens before reaching a component is rejected.
				if (!tok.hasMoreTokens()) {
					throw new IllegalArgumentException("componentName '" + componentName
							+ "' is invalid");
				}

				String name = tok.nextToken();

				ManagedComponent subComponent = (ManagedComponent) m_subComponents.get(name);
				if (subComponent == null) {
					throw new IllegalArgumentException("Component '" + getFullName()
							+ "' doesn't have a sub-component '" + name + "'");
				}

				// More tokens left means descend further; the last token selects the component
				// itself.
				if (tok.hasMoreTokens()) {
					components.addAll(subComponent.getSubComponents(componentName, tok));
				} else {
					components.add(subComponent);
				}
			}
		}

		return components;
	}

	/**
	 * Static and synchronized on the class, together with createJMXProtocolConnectors, so starting
	 * and stopping do not overlap.
	 */
	private synchronized static void stopJMXConnectors() {
		assert s_jmxRMIProtocolConnectorServer != null;

		try {
			s_jmxRMIProtocolConnectorServer.stop();
		} catch (IOException ex) {
			throw new ManagedComponentException(ex);
		}
	}

	private synchronized static void createJMXProtocolConnectors(String name) {
		assert s_jmxRMIProtocolConnectorServer == null;

		try {
			// The registry port comes from a property and falls back to 1099, the default RMI
			// registry port.
			Integer rmiRegistryPort = EIBProperties.getInteger("com.valmeren.management.rmiregistry.port", 1099);

			// Encodes the component name into the JNDI path, so a name "main server" appears as
			// "main+server"; the registry host in the address is the loopback interface.
			JMXServiceURL address = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + rmiRegistryPort + "/cordys/" + URLEncoder.encode(name, "UTF-8"));

			Map environment = new HashMap();
			
			// Rebind if the name is already bound in the registry
			environment.put("jmx.remote.jndi.rebind", "true");

			// Both values are read from properties, and a single user=password entry built from
			// them is fed to the authenticator as a byte stream.
			String userName = EIBProperties.getProperty("com.valmeren.management.jmxUser");
			String password = EIBProperties.getProperty("com.valmeren.management.jmxPassword");

			String userNamePassword;
			if (userName != null) {
				userNamePassword = userName + "=" + password;
			} else {
				// The warning is logged only when no user property is defined.
				if (getLogger().isWarningEnabled()) {
					getLogger()	.warn("Management through JMX is disabled. To enable it, define the properties 'com.valmeren.management.jmxUser' and 'com.valmeren.management.jmxPassword' in wcp.properties");
				}
				userNamePassword = "";
			}
			environment.put("jmx.remote.authenticator", new PasswordAuthenticator(new ByteArrayInputStream(userNamePassword.getBytes())));

			// The connector exposes the same shared MBean server that all components register in.
			s_jmxRMIProtocolConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(
					address, environment, getMBeanServer());

			// Starting the server binds it under the address above; a failure here surfaces as
			// ManagedComponentException.
			s_jmxRMIProtocolConnectorServer.start();

			if (getLogger().isInfoEnabled()) {
				getLogger().info("JMX address: " + s_jmxRMIProtocolConnectorServer.getAddress().toString());
			}
		} catch (MalformedURLException ex) {
			throw new ManagedComponentException(ex);
		} catch (IOException ex) {
			throw new ManagedComponentException(ex);
		}
	}

	private static void createRelationshipTypes() {
		assert s_relationServiceMBeanProxy == null;

		try {
			// The relation service's object name is built from its class name, as
			// "relations:class=" followed by that name.
			String relationServiceClassName = (relationServiceClass == null ? (relationServiceClass = classForName("javax.management.relation.RelationService")) : relationServiceClass).getName();

			// The single boolean argument selects RelationService's constructor that takes the
			// immediate-purge flag, here set to true.
			Object[] params = { new Boolean(true) };
			String[] signature = { "boolean" };
			ObjectName relationServiceObjectName = new ObjectName("relations:class="
					+ relationServiceClassName);

			MBeanServer server = getMBeanServer();

			server.createMBean(relationServiceClassName, relationServiceObjectName, null, params,
					signature);

			// Get reference to the newly registered relation service
			s_relationServiceMBeanProxy = (RelationServiceMBean) MBeanServerInvocationHandler
					.newProxyInstance(server, relationServiceObjectName, relationServiceMBeanClass == null ? (relationServiceMBeanClass = classForName("javax.management.relation.RelationServiceMBean")) : relationServiceMBeanClass,
							false);

			// The parent role requires exactly one member, while the child role allows zero or
			// more, since -1 means no upper limit. Both roles are readable but not writable and
			// accept any class as member.
			RoleInfo[] parentChildRoleInfos = new RoleInfo[] {
					new RoleInfo(PARENT_ROLE_NAME, (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass).getName(), true, false, 1,
							1, "Parent role in a parent/child relationship"),
					new RoleInfo(CHILD_ROLE_NAME, (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass).getName(), true, false, 0,
							-1, "Child role in a parent/child relationship") };
			s_relationServiceMBeanProxy.createRelationType(PARENT_CHILD_RELATION_TYPE,
					parentChildRoleInfos);
		} catch (Exception ex) {
			throw new ManagedComponentException(ex);
		}
	}

	private void createParentChildRelationship() {
		assert s_relationServiceMBeanProxy != null;
		assert m_subComponents != null;

		try {
			// Build parent role
			List parentRoleNames = new ArrayList();
			// The parent role holds this component's object name only.
			parentRoleNames.add(getObjectName());

			Role parentRole = new Role(PARENT_ROLE_NAME, parentRoleNames);

			// Build child role
			List childRoleNames = new ArrayList();

			Iterator itr = m_subComponents.values().iterator();
			while (itr.hasNext()) {
				ManagedComponent subComponent = (ManagedComponent) itr.next();

				// The child role holds the object names of all direct sub-components.
				childRoleNames.add(subComponent.getObjectName());
			}

			Role childRole = new Role(CHILD_ROLE_NAME, childRoleNames);

			// Build role list
			RoleList roleList = new RoleList();
			roleList.add(parentRole);
			roleList.add(childRole);

			// The relation id joins the short name with the identity hash, so equally named
			// components under different parents normally get different ids; for name "q1" the id
			// starts "parent_child_relation_for_q1_".
			s_relationServiceMBeanProxy.createRelation("parent_child_relation_for_"
					+ m_name + "_"  + System.identityHashCode(this), PARENT_CHILD_RELATION_TYPE, roleList);
		} catch (Exception ex) {
			throw new ManagedComponentException(ex);
		}
	}

	ObjectName getObjectName() {
		return m_objectName;
	}

	/**
	 * Creates the server once through MBeanServerFactory.createMBeanServer, which also keeps a
	 * reference to it in the factory; the static lock prevents two servers being created.
	 */
	private static synchronized MBeanServer getMBeanServer() {
		if (s_mbeanServer == null) {
			s_mbeanServer = MBeanServerFactory.createMBeanServer();
		}

		return s_mbeanServer;
	}

	private OpenMBeanInfoSupport buildMBeanInfo() throws OpenDataException {
		//	The synchronized method is used to prevent
		// adding attributes while creating the
		// OpenMBeanInfoSupport object.
		assert Thread.holdsLock(this);

		// Capacity covers the name attribute plus one entry per setting and counter; counters may
		// add more than one attribute each, in which case the list grows.
		ArrayList attribInfos = new ArrayList(1 + m_settingDefinitions.size()
				+ m_counterDefinitions.size());

		// Add name of this component as an attribute as well
		// Note that its name cannot be set (so it isn't added to the writeable settings).
		attribInfos.add(new OpenMBeanAttributeInfoSupport(NAME_ATTRIBUTE,
				"The name of this component", SimpleType.STRING, true, false, false));

		Iterator itr = m_settingDefinitions.values().iterator();
		while (itr.hasNext()) {
			SettingDefinition settingDef = (SettingDefinition) itr.next();

			attribInfos.add(settingDef.getAttributeInfo());
		}

		itr = m_counterDefinitions.values().iterator();
		while (itr.hasNext()) {
			CounterDefinition counterDef = (CounterDefinition) itr.next();

			// A counter can add several attributes, such as its value and its statistics, which
			// getAttribute tells apart by the "ctr_" and "ctrv_" prefixes.
			attribInfos.addAll(counterDef.getAttributeInfos());
		}

		OpenMBeanAttributeInfo[] attributes = new OpenMBeanAttributeInfoSupport[attribInfos.size()];
		attribInfos.toArray(attributes);

		// Assume no constructors
		OpenMBeanConstructorInfoSupport[] constructors = new OpenMBeanConstructorInfoSupport[0];

		OpenMBeanOperationInfoSupport[] operations = 
			new OpenMBeanOperationInfoSupport[m_operationDefinitions == null ? 0 : m_operationDefinitions.size()];
		
		MBeanNotificationInfo[]	notifications =
			m_notificationDefinitions == null ?
				new MBeanNotificationInfo[0] :
				(MBeanNotificationInfo[]) m_notificationDefinitions.toArray(new MBeanNotificationInfo[m_notificationDefinitions.size()]);
		
		// The operations array is filled in map iteration order, so its order is not fixed.
		if (m_operationDefinitions != null) {
			int i = 0;
			itr = m_operationDefinitions.values().iterator();

			while (itr.hasNext()) {
				OperationDefinition operationDef = (OperationDefinition) itr.next();

				operations[i++] = operationDef.createOpenOperationInfo();
			}
		}

		// The implementation's class name, not this class's name, is reported as the MBean class.
		return new OpenMBeanInfoSupport(m_componentImpl.getClass().getName(), m_description,
				attributes, constructors, operations, notifications);
	}

	public String getName() {
		return m_name;
	}

	/**
	 * Looks up the exact prefix, including its trailing colon; with no providers defined it
	 * returns null.
	 */
	synchronized ILegacySettingProvider getLegacyPropertyProvider(String prefix) {
		if (m_legacyPropertyProviders == null) {
			return null;
		} else {
			return (ILegacySettingProvider) m_legacyPropertyProviders.get(prefix);
		}
	}

	public Object getAttribute(String attributeName) throws AttributeNotFoundException,
			MBeanException, ReflectionException {
		if (attributeName == null) {
			throw new RuntimeOperationsException(
					new IllegalArgumentException("Attribute name cannot be null"),
					"Cannot call getAttribute with null attribute name");
		}

		// Names are routed by prefix first, so a setting whose name starts with "ctrv_" or "ctr_",
		// or equals componentName, can never be read here.
		if (attributeName.startsWith("ctrv_")) {
			CounterDefinition counterDef = (CounterDefinition) m_counterDefinitions.get(CounterManagementHelper.getCounterNameFromAttrName(attributeName));
			if (counterDef == null) {
				throw new AttributeNotFoundException("Cannot find " + attributeName + " attribute");
			}

			// The counter name is taken from the attribute name, and the helper picks the
			// statistic the name asks for.
			return new Integer(CounterManagementHelper.getStatistic(counterDef.getCounter(), attributeName));
		} else if (attributeName.startsWith("ctr_")) {
			CounterDefinition counterDef = (CounterDefinition) m_counterDefinitions.get(attributeName.substring("ctr_".length()));
			if (counterDef == null) {
				throw new AttributeNotFoundException("Cannot find " + attributeName + " counter attribute");
			}

			return counterDef.getValue();
		} else if (attributeName.equals(NAME_ATTRIBUTE)) { 
			// Returns the full path, for example "/srv/q1", not the short name.
			return getFullName();
		}

		SettingDefinition settingDef = (SettingDefinition) m_settingDefinitions.get(attributeName);
		if (settingDef == null) {
			throw new AttributeNotFoundException("Cannot find " + attributeName + " attribute");
		}

		// Write-only settings are reported as not found rather than returned.
		if (settingDef.isWriteOnly()) {
			throw new AttributeNotFoundException("Attribute " + attributeName
					+ " is not readable.");
		}

		return settingDef.getValue();
	}

	/**
	 * All attributes are read-only; this method always throws.
	 * @param attribute The attribute that would be set.
	 */
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException,
			InvalidAttributeValueException, MBeanException, ReflectionException {
		throw new AttributeNotFoundException(
				"All attributes are said to be read-only, so no writable attribute found");
	}

	/**
	 * Saves the settings collection only if mustSave is set.
	 * Otherwise it is up to the caller to save the returned collection.
	 */
	private SettingsCollection setAttributeInternal(Attribute attribute, boolean mustSave)
			throws AttributeNotFoundException, ReflectionException,
			SettingsPersistenceException {
		String attributeName = attribute.getName();

		if (attributeName == null) {
			throw new RuntimeOperationsException(
					new IllegalArgumentException("Attribute name cannot be null"),
					"Cannot call getAttribute with null attribute name");
		}

		SettingDefinition settingDef = (SettingDefinition) m_settingDefinitions.get(attributeName);
		if (settingDef == null) {
			throw new AttributeNotFoundException("Cannot find " + attributeName + " attribute ");
		}
		// The value changes in memory first; the caller passes mustSave as false when it wants to
		// save later itself.
		settingDef.setValue(attribute.getValue());

		// The collection is returned so that setAttributes can save each distinct collection once.
		SettingsCollection settingsCollection = (SettingsCollection) settingDef.getSettingsCollection();

		if (mustSave) {
			settingsCollection.save();
		}

		return settingsCollection;
	}

	public AttributeList getAttributes(String[] attributeNames) {
		if (attributeNames == null) {
			throw new RuntimeOperationsException(new IllegalArgumentException(
					"attributeNames[] cannot be null"),
					"Cannot call getAttributes with null attribute names");
		}

		AttributeList resultList = new AttributeList();

		if (attributeNames.length == 0) {
			return resultList;
		}

		// A failing name is logged and left out, so the result can be shorter than the request.
		for (int i = 0; i < attributeNames.length; i++) {
			try {
				Object value = getAttribute(attributeNames[i]);
				resultList.add(new Attribute(attributeNames[i], value));
			} catch (Exception ex) {
				getLogger().error("Exception during getAttributes", ex);
			}
		}

		return resultList;
	}

	public AttributeList setAttributes(AttributeList attributes) {
		if (attributes == null) {
			throw new RuntimeOperationsException(new IllegalArgumentException(
					"attributes[] cannot be null"),
					"Cannot call getAttributes with null attribute names");
		}

		AttributeList resultList = new AttributeList();

		int numOfAttributes = attributes.size();
		if (numOfAttributes == 0) {
			return resultList;
		}

		// Collecting into a set saves each collection once; for example, three attributes spread
		// over collections A, A and B cause two saves.
		Set collectionsToSave = new HashSet();
		for (int i = 0; i < numOfAttributes; i++) {
			Attribute attrib = (Attribute) attributes.get(i);

			try {
				collectionsToSave.add(setAttributeInternal(attrib, false));
				// Only attributes that were set successfully are echoed back.
				resultList.add(attrib);
			} catch (Exception ex) {
				getLogger().error("Exception during setAttributes", ex);
			}
		}

		try {
			Iterator itr = collectionsToSave.iterator();

			while (itr.hasNext()) {
				SettingsCollection settingsCollection = (SettingsCollection) itr.next();

				settingsCollection.save();
			}
		} catch (SettingsPersistenceException ex) {
			getLogger().error("Exception during setAttributes", ex);
			// A save failure is rethrown unchecked; the values already set in memory are not
			// reverted.
			throw new RuntimeException(ex);
		}

		return resultList;
	}

	/**
	 * Synchronized, so operations on one component run one at a time. Operations are found by name
	 * only, and the signature argument is not used.
	 */
	public synchronized Object invoke(String operationName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		if (operationName == null) {
			throw new RuntimeOperationsException(
					new IllegalArgumentException("Operation name cannot be null"),
					"Cannot call invoke with null operation name");
		}

		OperationDefinition operationDef = (m_operationDefinitions == null) ? null : (OperationDefinition) m_operationDefinitions.get(operationName);
		if (operationDef == null) {
			throw new ReflectionException(new NoSuchMethodException(operationName),
					"Cannot find the operation " + operationName);
		}

		// Check argument count
		int argCount = operationDef.m_parameterDefinitions == null ? 0 : operationDef.m_parameterDefinitions.length;
		// A null params array throws NullPointerException here, even for an operation without
		// parameters.
		if (params.length != argCount) {
			throw new RuntimeOperationsException(new IllegalArgumentException("cannot invoke '"
					+ operationName + "': " + "expecting " + argCount + " parameters, got "
					+ params.length), "Wrong content for array Object[] params to invoke '"
					+ operationName + "' method");
		}

		try {
			// Validate argument types and legal values for non-null parameters
			for (int i = 0; i < params.length; i++) {
				// Null arguments skip every check and reach the method as null.
				if (params[i] != null) {
					checkAssignability(params[i], operationDef.m_method.getParameterTypes()[i], "Actual value", i, operationDef.m_targetObject instanceof Class ? (Class)operationDef.m_targetObject : operationDef.m_targetObject.getClass(), operationDef.m_method.getName());

					Comparable minValue = operationDef.m_parameterDefinitions[i].getMinValue();
					// Bounds are inclusive: with minimum 1, argument 0 gives 1.compareTo(0) = 1
					// and is rejected, while 1 passes.
					if (minValue != null && minValue.compareTo(params[i]) > 0) {
						throw new RuntimeOperationsException(new IllegalArgumentException("cannot invoke '"
								+ operationName + "': Argument " + i + " (" + params[i] + ") violates the minimum value constraint: " + minValue), "Wrong content for array Object[] params to invoke '"
								+ operationName + "' method");
					}

					Comparable maxValue = operationDef.m_parameterDefinitions[i].getMaxValue();
					// With maximum 10, argument 11 gives 10.compareTo(11) = -1 and is rejected,
					// while 10 passes.
					if (maxValue != null && maxValue.compareTo(params[i]) < 0) {
						throw new RuntimeOperationsException(new IllegalArgumentException("cannot invoke '"
								+ operationName + "': Argument " + i + " (" + params[i] + ") violates the maximum value constraint: " + maxValue), "Wrong content for array Object[] params to invoke '"
								+ operationName + "' method");
					}

					Object[] legalValues = operationDef.m_parameterDefinitions[i].getLegalValues();
					// When a legal-values array is present but empty, no value matches, so every
					// non-null argument is rejected.
					if (legalValues != null) {
						boolean valueIsLegal = false;
						for (int j = 0; j < legalValues.length; j++) {
							if (legalValues[j].equals(params[i])) {
								valueIsLegal = true;
								break;
							}
						}

						if (!valueIsLegal) {
							throw new RuntimeOperationsException(new IllegalArgumentException("cannot invoke '"
									+ operationName + "': Argument " + i + " (" + params[i] + ") violates the legal values constraint"), "Wrong content for array Object[] params to invoke '"
									+ operationName + "' method");
						}
					}
				}
			}
			
			// might be null.
			Object result = operationDef.m_method.invoke(operationDef.m_targetObject instanceof Class ? null:operationDef.m_targetObject, params);

			return result;
		} catch (javax.management.RuntimeOperationsException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new MBeanException(ex);
		}
	}

	public MBeanInfo getMBeanInfo() {
		return m_ombInfo;
	}

	/**
	 * Reads through the setting definition directly, bypassing the write-only check that
	 * getAttribute applies.
	 */
	public Object getSettingValue(String name) {
		SettingDefinition settingDef = (SettingDefinition) m_settingDefinitions.get(name);
		if (settingDef == null) {
			throw new IllegalArgumentException("Unknown setting name: '" + name + "'");
		}

		return settingDef.getValue();
	}

	/**
	 * A duplicate is detected from the previous value that put returns.
	 */
	void addSettingDefinition(String name, SettingDefinition settingDef)
			throws SettingDefinitionException {
		//note: duplicate names not allowed
		if (m_settingDefinitions.put(name, settingDef) != null) {
			throw new SettingDefinitionException("Setting name '" + name + "' is duplicate");
		}
	}

	public Object getComponentImpl() {
		return m_componentImpl;
	}

	public IManagedComponent getParent() {
		return m_parentComponent;
	}

	/**
	 * Looks the class up in s_openTypeForClass; createOpenOperationInfo passes empty messages
	 * because createOperationDefinition already checked those types.
	 */
	static OpenType getOpenType(Class clazz, String errorMessage) {
		OpenType openType = (OpenType) s_openTypeForClass.get(clazz);
		if (openType == null)
			throw new ManagedComponentException(errorMessage);
		return openType;
	}

	// Getter/setter methods
	synchronized long getNotificationSequenceNumber() {
		// Returns the value before incrementing, so the first number is 0, then 1, and so on.
		return m_notificationSequenceNumber++;
	}

	/**
	 * Recurses up to the root, taking each parent's lock in turn; the root gives "/srv", and its
	 * child "q1" gives "/srv/q1".
	 */
	synchronized String getFullName() {
		if (m_fullName == null) {
			m_fullName = m_parentComponent == null ? "" : m_parentComponent.getFullName();
			m_fullName = m_fullName + FULL_NAME_DELIM + m_name;
		}
		
		return m_fullName;
	}

	static CordysLogger getLogger() {
		return s_logger;
	}

	static Class classForName(String className) {
		try {
			// A missing class is turned into NoClassDefFoundError, so the lazy class caches never
			// need checked exception handling.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Inner classes
	private static class OperationDefinition {
		// Instance fields
		private String m_name;

		private String m_description;

		/**
		 * The static method resolved by createOperationDefinition; invoke uses its parameter types
		 * for type checks.
		 */
		private Method m_method;

		/**
		 * Either a Class, which is invoked with a null receiver, or an instance.
		 */
		private Object m_targetObject;

		/**
		 * Null when the operation has no parameters; invoke and createOpenOperationInfo both treat
		 * null as zero parameters.
		 */
		private IParameterDefinition[] m_parameterDefinitions;

		private int m_impact;

		// Constructor
		OperationDefinition(String name, String description, Method method, Object targetObject,
				IParameterDefinition[] parameterDefinitions, int impact) {
			m_name = name;
			m_description = description;
			m_method = method;
			m_targetObject = targetObject;
			m_parameterDefinitions = parameterDefinitions;
			m_impact = impact;
		}

		// Instance methods
		OpenMBeanOperationInfoSupport createOpenOperationInfo() throws OpenDataException {
			// Builds the JMX view from the definitions checked at creation time; the
			// OpenMBeanParameterInfoSupport constructors check the values again and can throw
			// OpenDataException.
			int paramCount = m_parameterDefinitions == null ? 0 : m_parameterDefinitions.length;
	
			OpenMBeanParameterInfo[] signature = new OpenMBeanParameterInfo[paramCount];
	
			Class[] parameterClasses = m_method.getParameterTypes();
			for (int i = 0; i < signature.length; i++) {
				// When legal values are given, they take precedence, and the minimum and maximum
				// are left out of the parameter info.
				if (m_parameterDefinitions[i].getLegalValues() != null) {
					signature[i] = new OpenMBeanParameterInfoSupport(
							m_parameterDefinitions[i].getName(),
							m_parameterDefinitions[i].getDescription(), 
							getOpenType(parameterClasses[i], ""),
							m_parameterDefinitions[i].getDefaultValue(), 
							m_parameterDefinitions[i].getLegalValues());
				} else {
					signature[i] = new OpenMBeanParameterInfoSupport(
							m_parameterDefinitions[i].getName(),
							m_parameterDefinitions[i].getDescription(), 
							getOpenType(parameterClasses[i], ""),
							m_parameterDefinitions[i].getDefaultValue(), 
							m_parameterDefinitions[i].getMinValue(),
							m_parameterDefinitions[i].getMaxValue());
				}
			}
	
			// The return type's open type and the stored impact complete the operation info.
			return new OpenMBeanOperationInfoSupport(m_name, m_description, signature,
					getOpenType(m_method.getReturnType(), ""), m_impact);
		}
	}
}
