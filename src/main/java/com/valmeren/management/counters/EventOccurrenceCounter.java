/*
 * Counts events that carry no value, passing each call to its own moving average window for the
 * total since reset and the rate over the window.
 */
package com.valmeren.management.counters;

class EventOccurrenceCounter extends Counter implements IEventOccurrenceCounter {

    private MovingAverageWindow m_MAW;

    public EventOccurrenceCounter(String name) {
        super(name);

        m_MAW = new MovingAverageWindow();
    }

    public int getCounterTypeIdx() {
        return CounterFactory.EVENT_OCCURRENCE_COUNTER_TYPE_IDX;
    }

    /**
     * Only statistic codes 1 (occurrences since reset) and 2 (events per second) apply; any other
     * code throws AssertionError.
     */
    public int getStatistic(int statistic) {
        switch (statistic) {
            case 1:
                return getNumberOfOccurrencesSinceReset();
            case 2:
                return getEventsPerSecond();
        }

        throw new AssertionError("Statistic " + statistic + " not supported for event occurrence counter");
    }

    public void setNumberOfMAWSlots(int numberOfSlots) {
        m_MAW.setNumberOfSlots(numberOfSlots);
    }

    public void setMAWLength(int windowLength) {
        m_MAW.setWindowLength(windowLength);
    }

    public void reset() {
        m_MAW.reset();
    }

    /**
     * Records the event with value 0 in the window slot for the current time.
     */
    public void addEvent() {
        m_MAW.addEvent();
    }

    public int getNumberOfOccurrencesSinceReset() {
        return m_MAW.getNumberOfOccurrencesSinceReset();
    }

    public int getEventsPerSecond() {
        return m_MAW.getNumberOfEventsPerSecond();
    }
}
