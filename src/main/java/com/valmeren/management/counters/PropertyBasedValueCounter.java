/*
 * Value counter whose current value is read live from a bean property getter on every call rather
 * than stored. The constructor takes the getter from a PropertyDescriptor and records which
 * primitive type it returns. getCurrentValue invokes it by reflection on the source object and
 * narrows the boxed result to int. Setting the value is unsupported, and the window and reset
 * operations do nothing.
 */
package com.valmeren.management.counters;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

class PropertyBasedValueCounter extends Counter implements IValueCounter {

    private Method m_getterMethod;
    private Object m_sourceObject;
    /**
     * One of the RETURN_TYPE codes, chosen once in the constructor so the unboxing switch need not
     * inspect the method again.
     */
    private int m_propertyType;

    /**
     * Shared argument array for invoking the no-argument getter.
     */
    private final static Object[] s_emptyArray = new Object[0];

    private static final int RETURN_TYPE_INT = 0;
    private static final int RETURN_TYPE_DOUBLE = 1;
    private static final int RETURN_TYPE_FLOAT = 2;
    private static final int RETURN_TYPE_LONG = 3;
    private static final int RETURN_TYPE_SHORT = 4;
    private static final int RETURN_TYPE_BYTE = 5;

    PropertyBasedValueCounter(String name, PropertyDescriptor propertyDescr, Object sourceObject) {
        super(name);

        if (propertyDescr == null) {
            throw new IllegalArgumentException("propertyDescr cannot be null");
        }

        Method getterMethod = propertyDescr.getReadMethod();
        if (getterMethod == null) {
            throw new IllegalArgumentException("property '" + propertyDescr.getName() + "' doesn't have a getter method");
        }

        // Only the six primitive numeric types are accepted; a boxed return type such as Integer,
        // or any other type, is rejected here.
        Class returnType = getterMethod.getReturnType();
        if (returnType == Integer.TYPE) {
            m_propertyType = RETURN_TYPE_INT;
        } else if (returnType == Double.TYPE) {
            m_propertyType = RETURN_TYPE_DOUBLE;
        } else if (returnType == Float.TYPE) {
            m_propertyType = RETURN_TYPE_FLOAT;
        } else if (returnType == Long.TYPE) {
            m_propertyType = RETURN_TYPE_LONG;
        } else if (returnType == Short.TYPE) {
            m_propertyType = RETURN_TYPE_SHORT;
        } else if (returnType == Byte.TYPE) {
            m_propertyType = RETURN_TYPE_BYTE;
        } else {
            throw new IllegalArgumentException("Property with return type '" + returnType.getName() + "' is not supported");
        }

        m_getterMethod = getterMethod;
        m_sourceObject = sourceObject;
    }

    /**
     * Reports the plain value counter index, so it is handled like a stored value counter with
     * statistic 0 only.
     */
    public int getCounterTypeIdx() {
        return CounterFactory.VALUE_COUNTER_TYPE_IDX;
    }

    public int getStatistic(int statistic) {
        switch (statistic) {
            case 0:
                return getCurrentValue();
        }

        throw new AssertionError("Statistic " + statistic + " not supported for value counter");
    }

    public void setNumberOfMAWSlots(int numberOfSlots) {
        // Nothing, this counter does not have a MAW.
    }

    public void setMAWLength(int windowLength) {
        // Nothing, this counter does not have a MAW.
    }

    public void reset() {
        // Nothing, this counter does not have anything that needs a reset
    }

    public int getCurrentValue() {
        Object value;
        try {
            // A null source object invokes the getter without an instance, as the static-getter
            // path in the factory does. Checked reflection failures are wrapped in an unchecked
            // UndeclaredThrowableException.
            value = m_getterMethod.invoke(m_sourceObject, s_emptyArray);
        } catch (IllegalAccessException ex) {
            throw new UndeclaredThrowableException(ex);
        } catch (InvocationTargetException ex) {
            throw new UndeclaredThrowableException(ex);
        }

        // Narrowing truncates: a double 3.9 gives 3, and a long keeps only its low 32 bits, so
        // 4294967301 gives 5.
        switch (m_propertyType) {
            case RETURN_TYPE_INT:
                return ((Integer) value).intValue();
            case RETURN_TYPE_DOUBLE:
                return (int) ((Double) value).doubleValue();
            case RETURN_TYPE_FLOAT:
                return (int) ((Float) value).floatValue();
            case RETURN_TYPE_LONG:
                return (int) ((Long) value).longValue();
            case RETURN_TYPE_SHORT:
                return ((Short) value).shortValue();
            case RETURN_TYPE_BYTE:
                return ((Byte) value).byteValue();
        }

        throw new IllegalStateException("property type " + m_propertyType + " is unknown");
    }

    public void setCurrentValue(int value) {
        throw new UnsupportedOperationException("Cannot set a value on a property based value counter");
    }
}
