/*
 * Records integer event values in a moving average window and exposes its statistics, plus the
 * most recent value, which the window itself does not keep. getStatistic maps numeric codes to the
 * getters, so callers can select a statistic by index.
 */
package com.valmeren.management.counters;

class EventValueCounter extends Counter implements IEventValueCounter {

    private MovingAverageWindow m_MAW;
    private int m_lastValue;

    EventValueCounter(String name) {
        super(name);
        m_MAW = new MovingAverageWindow();
    }

    public int getCounterTypeIdx() {
        return CounterFactory.EVENT_VALUE_COUNTER_TYPE_IDX;
    }

    /**
     * Codes 0 to 7 follow the order of the IEventValueCounter getters, from current value to total
     * since reset; any other code throws AssertionError.
     */
    public int getStatistic(int statistic) {
        switch (statistic) {
            case 0:
                return getCurrentValue();
            case 1:
                return getNumberOfOccurrencesSinceReset();
            case 2:
                return getEventsPerSecond();
            case 3:
                return getAverageValue();
            case 4:
                return getMinimumValue();
            case 5:
                return getMaximumValue();
            case 6:
                return getValueStandardDeviation();
            case 7:
                return getTotalValueSinceReset();
        }

        throw new AssertionError("Statistic " + statistic + " not supported for event occurrence counter");
    }

    public void setNumberOfMAWSlots(int numberOfSlots) {
        m_MAW.setNumberOfSlots(numberOfSlots);
    }

    public void setMAWLength(int windowLength) {
        m_MAW.setWindowLength(windowLength);
    }

    /**
     * Each event updates both the window totals and the last value that getCurrentValue returns.
     */
    public void addEvent(int eventValue) {
        m_MAW.addEvent(eventValue);
        m_lastValue = eventValue;
    }

    public int getCurrentValue() {
        return m_lastValue;
    }

    public int getNumberOfOccurrencesSinceReset() {
        return m_MAW.getNumberOfOccurrencesSinceReset();
    }

    public int getEventsPerSecond() {
        return m_MAW.getNumberOfEventsPerSecond();
    }

    public int getAverageValue() {
        return m_MAW.getAverageValue();
    }

    public int getMinimumValue() {
        return m_MAW.getMinimumValue();
    }

    public int getMaximumValue() {
        return m_MAW.getMaximumValue();
    }

    public int getValueStandardDeviation() {
        return m_MAW.getValueStandardDeviation();
    }

    public int getTotalValueSinceReset() {
        return m_MAW.getTotalValueSinceReset();
    }

    /**
     * Clears the window's slots and totals and sets the current value back to 0, so no statistic
     * carries over.
     */
    public void reset() {
        m_MAW.reset();
        m_lastValue = 0;
    }
}
