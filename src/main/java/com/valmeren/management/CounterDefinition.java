package com.valmeren.management;

import com.valmeren.management.counters.ICounter;
import com.valmeren.management.counters.internal.CounterManagementHelper;

import java.util.ArrayList;
import java.util.Collection;

import javax.management.MBeanException;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenMBeanAttributeInfo;
import javax.management.openmbean.OpenMBeanAttributeInfoSupport;

/**
 * Describes an OpenMBeanAttributeInfo for a counter.
 */
class CounterDefinition {
    /** The attribute info for the counter itself */
    private final OpenMBeanAttributeInfo m_attributeInfo;
    /** The counter */
    private final ICounter m_counter;
    
    /**
     * Create a OpenMBeanAttributeInfo describing a counter.
     * The attribute info for the counter itself will have its
     * name set to <code>"ctr_" + name</code> in order to make
     * sure there are no conflicts with other plain attributes defined
     * for the object.
     * 
     * @param name The name of a counter
     * @param descr The description of a counter
     * @param counter The counter
     * @exception IllegalArgumentException if a null counter or
     *            if a null or empty description is passed in.
     */
    CounterDefinition(String name, String descr, ICounter counter) {
        // The attribute info is built before the null check, so a bad name or description fails
        // here first, before the counter is even looked at.
        m_attributeInfo =
            new OpenMBeanAttributeInfoSupport(
                "ctr_" + name,
                descr,
                CounterManagementHelper.getCounterType(),
                true,
                false,
                false);
        
        // Rejecting null here keeps getValue and getAttributeInfos from failing later on a missing
        // counter.
        if(counter == null) {
            throw new IllegalArgumentException("counter cannot be null");
        }
        m_counter = counter;
    }
    
    /**
     * Gets a Collection of OpenMBeanAttributeInfos describing
     * the counter and its attributes
     */
     Collection getAttributeInfos() throws OpenDataException {
        // The counter's own attribute infos come first and the "ctr_" entry is appended last to
        // the list the helper returned.
        ArrayList list = CounterManagementHelper.getAttributeInfosForCounter(m_counter);
        list.add(m_attributeInfo);
        return list;
    }
    
    /**
     * Get a CompositeData object describing a counter and its current value
     * 
     * @return The CompositeData object with {@link CounterManagementHelper#getCompositeDataForCounter}.
     * @exception MBeanException Wraps an OpenDataException. 
     */
    public Object getValue() throws MBeanException {
        try {
            return CounterManagementHelper.getCompositeDataForCounter(m_counter);
        }
        catch(OpenDataException ex) {
            // OpenDataException is wrapped because JMX attribute getters may only throw
            // MBeanException to the caller.
            throw new MBeanException(ex);
        }
    }

    /**
     * Gets the counter
     */
    public ICounter getCounter() {
        return m_counter;
    }
}
