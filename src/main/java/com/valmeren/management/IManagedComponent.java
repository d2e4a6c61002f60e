package com.valmeren.management;

import com.valmeren.management.counters.CounterFactory;
import com.valmeren.management.counters.ICounter;

import java.beans.PropertyDescriptor;
import java.util.Collection;

import javax.management.MBeanOperationInfo;

/**
 * A component that is manageable and provides sub components
 * and both persisted and non persisted configuration settings.
 */
public interface IManagedComponent {
    /**
     * Creates a standard composite OpenMBean counter with a given name,
     * description and implementation. Internally a new source
     * will be registered with the {@link PerformanceCounterPublisher}.
     *
     * @param name The name of an attribute that will be used
     * @param descr The description of a counter
     * @param factory A factory for creating a new counter
     * @return The new counter
     * @exception ManagedComponentException Wraps another exception
     */
    ICounter createPerformanceCounter(String name, String descr, CounterFactory factory);

    /**
     * Creates a read-only counter based on a Property (JavaBeans style)
     * with a given name, description and object with supporting getter
     * defined.
     *
     * @param name The name of an attribute that will be used.
     * @param desc A description.
     * @param prop A property descriptor.
     * @param bean A reference to a bean with a supporting getter.
     */
    void createPropertyBasedValueCounter(String name, String desc, PropertyDescriptor prop, Object bean);

    /**
     * Creates a read-only counter based on a Property (JavaBeans style)
     * with a given name, description and object with supporting getter
     * defined. {@link java.beans.Introspector} will be used to find the matching
     * property descriptor.
     * <p>
     * A read-only counter will be created internally, that returns value from
     * the appropirate bean getter method.
     *
     * @param name The name of an attribute that will be used.
     * @param desc A description.
     * @param propName Property name in JavaBeans style.
     * @param bean A reference to a bean with a supporting getter.
     */
    void createPropertyBasedValueCounter(String name, String desc, String propName, Object bean);

    /**
     * Creates a new operation definition.
     *
     * @param name The name of the operation.
     * @param desc A description.
     * @param methodName The name of the method.
     *                   Must exist for the component implementation.
     * @param impl Matching object that implements the method.
     * @param paramDefs Parameter definitions or null if no parameter definitions
     *                  are to be bound to this operation.
     * @param impact Flag describing the operations behavior.
     */
    void createOperationDefinition(String name, String desc, String methodName, Object impl,
                                          IParameterDefinition[] paramDefs, int impact);

    /**
     * Creates a new settings collection that will independently persist using A default
     * persistence handler. Note that sub components do not know about their parent components
     * settings.
     *
     * @param persistenceHandler A persistence handler.
     */
    ISettingsCollection createSettingsCollection(ISettingsPersistenceHandler persistenceHandler);

    /**
     * Creates a new named settings collection that will independently persist
     * using a persistence handler. Note that sub components do not know
     * about their parent components settings.
     *
     * @param name Name of settings collection in case there are more than one
     * @param persistenceHandler A persistence handler.
     *
     * @throws IllegalArgumentException if settings collection by default
     *                     or by given name has already been defined.
     * @throws SettingsPersistenceException if a persistence handler has already been set,
     *                     or more than one settings collection
     *                     is being registered with this component.
     */
    ISettingsCollection createSettingsCollection(String name, ISettingsPersistenceHandler persistenceHandler);

    /** Operation has no impact and only provides information */
    static final int OPERATION_IMPACT_INFO = MBeanOperationInfo.INFO;

    /**  Operation impacts state and/or behavior */
    static final int OPERATION_IMPACT_ACTION = MBeanOperationInfo.ACTION;

    /**    Operation impacts state and/or behavior and provides information */
    static final int OPERATION_IMPACT_ACTION_INFO = MBeanOperationInfo.ACTION_INFO;

    /**  Impact of operation is unknown */
    static final int OPERATION_IMPACT_UNKNOWN = MBeanOperationInfo.UNKNOWN;

    /**
     * Creates sub component. JMX names for sub component will be created using
     * the <code>com.valmeren.component</code> domain and the path that ends with
     * this components name.
     *
     * @param name The name of this component.
     * @param desc A description.
     * @param type A type of this component, e.g. <tt>"adapter"</tt> or <tt>"local"</tt>.
     * @param impl An implementation for this component (e.g. the <tt>Adapter</tt> or
     *             <tt>LocalService</tt> object).
     * @exception IllegalArgumentException if the specified name already has been used
     *            for another sub component, or if a null component implementation is
     *            specified.
     */
    IManagedComponent createSubComponent(String name, String desc, String type, Object impl);

    /**
     * Defines notification.
     *
     * @param notificationTypes An array of notification types.
     * @param description A description of this notification type.
     */
    void defineNotification(String[] notificationTypes, String description);

    /**
     * Defines a notification for user data for the notification.
     *
     * @param notificationTypes An array of notification types.
     * @param description A description of this notification type.
     * @param userDataFormat The type of the user data.
     */
    void defineNotification(String[] notificationTypes, String description, Class userDataFormat);

    /**
     * Sends a notification. Notification provider must implement the INotificationProvider interface.
     * It can, for example be obtained by calling {@link CounterFactory#getCounterAsProvider(java.lang.Object)}.
     *
     * @param notif A notification.
     * @exception IllegalArgumentException if the InteractionProvider is unknown.
     */
    void sendNotification(INotification notif);

    /**
     * Gets the instance of the managed component.
     * @return the instance
     */
    Object getComponentImpl();

    /**
     * Gets the name of the managed component
     * @return the component name
     */
    String getName();

    /**
     * Gets this components parent.
     *
     * @return This component's parent.
     */
    IManagedComponent getParent();

    /**
     * Gets the default settings collection, if any.
     * @return The default settings collection.
     */
    ISettingsCollection getSettingsCollection();

    /**
     * Gets a named settings collection, if any.
     * @param name Name of the settings collection.
     * @return The named settings collection.
     */
    ISettingsCollection getSettingsCollection(String name);

    /**
     * Gets a value for a named defined setting. If the value
     * is null or unset a default value is returned.
     *
     * @param name Name of the setting.
     * @return The current value.
     * @throws IllegalArgumentException If the setting cannot be found.
     */
    Object getSettingValue(String name);

    /**
     * Adds a legacy provider for the component.
     *
     * @param propPath The path to find the property.  See {@link ILegacySettingProvider#getPropertyValue(String)}
     *                 for details about allowed type of paths.
     * @param provider The provider, may never be <code>null</code>.
     */
    void addLegacyPropertyProvider(String propPath, ILegacySettingProvider provider);

    /**
     * Will register this component's tree by feeding StatusProperies from the
     * counters the Performance counter publisher and prepare for _Status
     * When this happens, further sub components or counters may not be created.
     */
    void registerComponentTree();

    /**
     * Will unregister this object from the performance counter publisher.
     * Note that this will also unregister all sub components
     * fed to the performance counter publisher.
     */
    void unregisterComponentTree();

    /**
     * Gets an unmodifiable collection of sub components,
     * including those that have not been registered.
     * @return A collection of IManagedComponent's.
     */
    Collection getSubComponents();

    /**
     * Gets an unmodifiable collection of sub components of specified type,
     * including those that have not been registered.
     * @param type The type of the sub components,
     *             or <code>null</code> if all components are to be returned.
     * @return A collection of IManagedComponent's.
     * @exception IllegalArgumentException if <code>null</code> type passed in.
     */
    Collection getSubComponents(String type);

    /**
     * Gets an unmodifiable collection of counter definitions of specified source type.
     * @param sourceType The source of type of the counter definition,
     *                   or <code>STATUS_PROPERTIES</code> for complex counters,
     *                   or <code>null</code> if all components are to be returned.
     * @return A collection of CounterDefinitions.
     * @exception IllegalArgumentException if unknown source type passed in.
     */
    Collection getCounterDefinitions(String sourceType);
}
