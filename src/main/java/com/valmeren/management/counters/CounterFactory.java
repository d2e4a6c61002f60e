/*
 * Creates counters of four kinds through four shared factory instances, each fixed to one type
 * index, and also builds property-backed value counters that read a getter by reflection. Callers
 * pass an instance such as EVENT_VALUE_COUNTER with a name to createCounter, which switches on
 * that instance's index and builds a new counter on every call. The string form of
 * createPropertyBasedValueCounter resolves the getter first, then hands off to the descriptor
 * form.
 */
package com.valmeren.management.counters;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

public final class CounterFactory {

    /**
     * Type indexes carried by the factory instances and reported back by counters from
     * getCounterTypeIdx.
     */
    public static final int VALUE_COUNTER_TYPE_IDX = 0;
    public static final int EVENT_OCCURRENCE_COUNTER_TYPE_IDX = 1;
    public static final int EVENT_VALUE_COUNTER_TYPE_IDX = 2;
    public static final int TIMER_EVENT_VALUE_COUNTER_TYPE_IDX = 3;

    public static final CounterFactory VALUE_COUNTER;
    public static final CounterFactory EVENT_OCCURRENCE_COUNTER;
    public static final CounterFactory EVENT_VALUE_COUNTER;
    public static final CounterFactory TIMER_EVENT_VALUE_COUNTER;

    static {
        VALUE_COUNTER = new CounterFactory(VALUE_COUNTER_TYPE_IDX);
        EVENT_OCCURRENCE_COUNTER = new CounterFactory(EVENT_OCCURRENCE_COUNTER_TYPE_IDX);
        EVENT_VALUE_COUNTER = new CounterFactory(EVENT_VALUE_COUNTER_TYPE_IDX);
        TIMER_EVENT_VALUE_COUNTER = new CounterFactory(TIMER_EVENT_VALUE_COUNTER_TYPE_IDX);
    }

    private final int m_counterTypeIdx;

    /**
     * Private, so the four static instances are the only factories and each index in the switch
     * below belongs to exactly one of them.
     */
    private CounterFactory(int counterTypeIdx) {
        m_counterTypeIdx = counterTypeIdx;
    }

    public static ICounter createCounter(CounterFactory counterTypeFactory, String name) {
        return counterTypeFactory.createCounter(name);
    }

    public static IValueCounter createPropertyBasedValueCounter(String name, PropertyDescriptor propertyDescr, Object sourceObject) {
        return new PropertyBasedValueCounter(name, propertyDescr, sourceObject);
    }

    public static IValueCounter createPropertyBasedValueCounter(String name, String propertyName, Object sourceObject) throws IntrospectionException {
        if (propertyName == null) {
            throw new IllegalArgumentException("propertyName cannot be null");
        }

        if (sourceObject == null) {
            throw new IllegalArgumentException("sourceObject cannot be null");
        }

        // A Class as source means a static getter: for property load, getLoad is looked up among
        // the public no-argument methods. A null source is then passed on, so the getter runs
        // without an instance. An empty propertyName fails at charAt(0).
        if (sourceObject instanceof Class) {
            String methodName = "get" + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
            Method method;
            try {
                method = ((Class) sourceObject).getMethod(methodName, null);
            } catch (NoSuchMethodException ex) {
                throw new IllegalArgumentException("Class '" + ((Class) sourceObject).getName() + "' doesn't define a method named '" + methodName + "'");
            }
            return createPropertyBasedValueCounter(name, new PropertyDescriptor(propertyName, method, null), null);
        }

        // For an instance, the bean properties of its runtime class are scanned by name. The first
        // match is used, and no match raises IllegalArgumentException.
        PropertyDescriptor[] propertyDescriptors = Introspector.getBeanInfo(sourceObject.getClass()).getPropertyDescriptors();
        int i = 0;
        while ((i < propertyDescriptors.length) && !propertyDescriptors[i].getName().equals(propertyName)) {
            ++i;
        }

        if (i >= propertyDescriptors.length) {
            throw new IllegalArgumentException("Class '" + sourceObject.getClass().getName() + "' doesn't define a property named '" + propertyName + "'");
        }

        return createPropertyBasedValueCounter(name, propertyDescriptors[i], sourceObject);
    }

    private ICounter createCounter(String name) {
        switch (m_counterTypeIdx) {
            case VALUE_COUNTER_TYPE_IDX:
                return new ValueCounter(name);
            case EVENT_OCCURRENCE_COUNTER_TYPE_IDX:
                return new EventOccurrenceCounter(name);
            case EVENT_VALUE_COUNTER_TYPE_IDX:
                return new EventValueCounter(name);
            case TIMER_EVENT_VALUE_COUNTER_TYPE_IDX:
                return new TimerEventValueCounter(name);
        }

        throw new IllegalStateException("Unsupported counter type index: " + m_counterTypeIdx);
    }
}
