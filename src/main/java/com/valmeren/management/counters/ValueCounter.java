package com.valmeren.management.counters;

/**
 * Holds a value set directly by callers; it is not windowed.
 */
class ValueCounter extends Counter implements IValueCounter {

    private int m_value;

    ValueCounter(String name) {
        super(name);
    }

    public int getCounterTypeIdx() {
        return CounterFactory.VALUE_COUNTER_TYPE_IDX;
    }

    /**
     * Only statistic 0 is supported.
     */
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

    /**
     * Reset leaves the stored value unchanged.
     */
    public void reset() {
        // Nothing, this counter does not have anything that needs a reset
    }

    public int getCurrentValue() {
        return m_value;
    }

    /**
     * Plain field with no synchronization; readers on other threads may see an older value.
     */
    public void setCurrentValue(int value) {
        m_value = value;
    }
}
