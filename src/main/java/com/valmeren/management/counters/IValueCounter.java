/*
 * Contract for counters holding a single current integer value, readable and settable.
 */
package com.valmeren.management.counters;

public interface IValueCounter extends ICounter {

    int getCurrentValue();

    void setCurrentValue(int value);
}
