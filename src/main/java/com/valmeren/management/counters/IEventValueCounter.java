/*
 * Contract for counters that record an integer value per event and report the last value, totals
 * and windowed statistics.
 */
package com.valmeren.management.counters;

public interface IEventValueCounter extends ICounter {

    void addEvent(int eventValue);

    int getCurrentValue();

    int getNumberOfOccurrencesSinceReset();

    int getEventsPerSecond();

    int getAverageValue();

    int getMinimumValue();

    int getMaximumValue();

    int getValueStandardDeviation();

    int getTotalValueSinceReset();
}
