/*
 * Contract for counters that record value-less events and report count and rate.
 */
package com.valmeren.management.counters;

public interface IEventOccurrenceCounter extends ICounter {

    void addEvent();

    int getNumberOfOccurrencesSinceReset();

    int getEventsPerSecond();
}
