/*
 * Event value counter whose start and finish calls record an elapsed time.
 */
package com.valmeren.management.counters;

public interface ITimerEventValueCounter extends IEventValueCounter {

    long start();

    void finish(long startTime);
}
