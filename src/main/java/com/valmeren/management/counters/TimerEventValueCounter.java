/*
 * Records durations: start returns the current time in milliseconds, and finish adds the
 * milliseconds elapsed since then as an event value.
 */
package com.valmeren.management.counters;

class TimerEventValueCounter extends EventValueCounter implements ITimerEventValueCounter {

    TimerEventValueCounter(String name) {
        super(name);
    }

    public long start() {
        return System.currentTimeMillis();
    }

    public void finish(long startTime) {
        addEvent((int)(System.currentTimeMillis() - startTime));
    }
}
