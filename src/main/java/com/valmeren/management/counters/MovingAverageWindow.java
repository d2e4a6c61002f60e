/*
 * Keeps event counts and value statistics over a sliding time window by splitting the window
 * length, in milliseconds, into equal slots that are reused in turn. An event goes into the slot
 * chosen from the current time modulo the window length. A slot whose start stamp is a full window
 * old is cleared the next time it is touched, so old data drops out without a timer. Readers sum
 * every slot except the one for the current time, which is still filling. All methods synchronize
 * on the instance, and the inner slots read its window length and slot count.
 */
package com.valmeren.management.counters;

class MovingAverageWindow {

    private int m_numOfSlots;
    /**
     * Counts and sums since the last reset; the window never expires them.
     */
    private int m_numOfOccurrencesSinceReset;
    private int m_totalValueSinceReset;
    private int m_windowLength;
    private MAWSlot[] m_MAWSlots;

    /**
     * Defaults to a 5000 ms window in 50 slots of 100 ms each.
     */
    MovingAverageWindow() {
        this(5000, 50);
    }

    MovingAverageWindow(int windowLength, int numOfSlots) {
        m_windowLength = windowLength;
        m_numOfSlots = numOfSlots;
        m_MAWSlots = new MAWSlot[numOfSlots];
        for (int i = 0; i < numOfSlots; ++i) {
            m_MAWSlots[i] = new MAWSlot();
        }
    }

    synchronized int getNumberOfOccurrencesSinceReset() {
        return m_numOfOccurrencesSinceReset;
    }

    synchronized int getTotalValueSinceReset() {
        return m_totalValueSinceReset;
    }

    /**
     * Skips the current slot just as the statistics below do; a stale slot reports zero once it
     * has been cleared.
     */
    synchronized int getNumberOfOccurrencesWithinWindow() {
        int numOfOccurrencesWithinWindow = 0;
        long currentTime = System.currentTimeMillis();
        int currentSlotIdx = getSlotIndex(currentTime);
        
        for (int i = 0; i < m_numOfSlots; ++i) {
            if (i == currentSlotIdx) {
                continue;
            }
            
            MAWSlot slot = m_MAWSlots[i];
            numOfOccurrencesWithinWindow += slot.getNumberOfOccurrences(currentTime);
        }

        return numOfOccurrencesWithinWindow;
    }

    synchronized int getNumberOfEventsPerSecond() {
        int numOfOccurrencesWithinWindow = 0;
        long currentTime = System.currentTimeMillis();
        int currentSlotIdx = getSlotIndex(currentTime);
        
        for (int i = 0; i < m_numOfSlots; ++i) {
            if (i == currentSlotIdx) {
                continue;
            }
            
            MAWSlot slot = m_MAWSlots[i];
            numOfOccurrencesWithinWindow += slot.getNumberOfOccurrences(currentTime);
        }

        // The span covered is the window minus the skipped slot. With 5000 ms and 50 slots that is
        // 5000*49/50 = 4900 ms, so 98 events give 98*1000/4900 = 20 per second.
        return (numOfOccurrencesWithinWindow * 1000) / ((m_windowLength * (m_numOfSlots - 1)) / m_numOfSlots);
    }

    synchronized int getMinimumValue() {
        int numOfOccurrencesWithinWindow = 0;
        long currentTime = System.currentTimeMillis();
        int minValue = Integer.MAX_VALUE;

        int currentSlotIdx = getSlotIndex(currentTime);
        for (int i = 0; i < m_numOfSlots; ++i) {
            if (i == currentSlotIdx) {
                continue;
            }
            MAWSlot slot = m_MAWSlots[i];
            numOfOccurrencesWithinWindow += slot.getNumberOfOccurrences(currentTime);
            // Empty slots hold Integer.MAX_VALUE and never lower the minimum; because of that
            // sentinel, an empty window returns 0 instead.
            minValue = Math.min(minValue, slot.getMinimumValue(currentTime));
        }

        return (numOfOccurrencesWithinWindow == 0 ? 0 : minValue);
    }

    synchronized int getMaximumValue() {
        int numOfOccurrencesWithinWindow = 0;
        long currentTime = System.currentTimeMillis();

        int maxValue = Integer.MIN_VALUE;

        int currentSlotIdx = getSlotIndex(currentTime);
        for (int i = 0; i < m_numOfSlots; ++i) {
            if (i == currentSlotIdx) {
                continue;
            }
            MAWSlot slot = m_MAWSlots[i];
            numOfOccurrencesWithinWindow += slot.getNumberOfOccurrences(currentTime);
            // Empty slots hold Integer.MIN_VALUE and so never raise the maximum; an empty window
            // returns 0.
            maxValue = Math.max(maxValue, slot.getMaximumValue(currentTime));
        }

        return (numOfOccurrencesWithinWindow == 0 ? 0 : maxValue);
    }

    synchronized int getAverageValue() {
        int numOfOccurrencesWithinWindow = 0;
        long currentTime = System.currentTimeMillis();
        int sum = 0;

        int currentSlotIdx = getSlotIndex(currentTime);
        for (int i = 0; i < m_numOfSlots; ++i) {
            if (i == currentSlotIdx) {
                continue;
            }
            MAWSlot slot = m_MAWSlots[i];
            numOfOccurrencesWithinWindow += slot.getNumberOfOccurrences(currentTime);
            sum += slot.getTotalValue(currentTime);
        }

        // Integer division truncates: values 3 and 4 give 7/2 = 3.
        return (numOfOccurrencesWithinWindow == 0 ? 0 : sum / numOfOccurrencesWithinWindow);
    }

    synchronized int getValueStandardDeviation() {
        int numOfOccurrencesWithinWindow = 0;
        long currentTime = System.currentTimeMillis();
        int sum = 0;
        long sumSquared = 0;

        int currentSlotIdx = getSlotIndex(currentTime);
        for (int i = 0; i < m_numOfSlots; ++i) {
            if (i == currentSlotIdx) {
                continue;
            }
            MAWSlot slot = m_MAWSlots[i];
            numOfOccurrencesWithinWindow += slot.getNumberOfOccurrences(currentTime);
            sum += slot.getTotalValue(currentTime);
            sumSquared += slot.getTotalValueSquared(currentTime);
        }
        if (0 == numOfOccurrencesWithinWindow) {
            return 0;
        }
        int average = sum / numOfOccurrencesWithinWindow;
        // Population variance as the mean of squares minus the squared mean, in integer
        // arithmetic. Values 2 and 4 give 20/2 - 3*3 = 1, so the result is 1.
        long variance = (sumSquared / numOfOccurrencesWithinWindow) - ((long) average * average);
        return (int) Math.sqrt(variance);
    }

    synchronized int getWindowLength() {
        return m_windowLength;
    }

    synchronized void setWindowLength(int windowLength) {
        if (windowLength < 1) {
            throw new IllegalArgumentException("Invalid windowLength (" + windowLength + "), must be >= 1");
        }

        // Setting the same length keeps the data. A different length moves every slot boundary, so
        // all slots and totals are reset.
        if (m_windowLength == windowLength) {
            return;
        }

        m_windowLength = windowLength;
        reset();
    }

    synchronized int getNumberOfSlots() {
        return m_numOfSlots;
    }

    synchronized void setNumberOfSlots(int numOfSlots) {
        if (numOfSlots < 2) {
            throw new IllegalArgumentException("Invalid numOfSlots (" + numOfSlots + "), must be >= 2");
        }

        if (m_numOfSlots == numOfSlots) {
            return;
        }

        // Existing slots are kept up to the smaller count and new ones are created beyond the old
        // count. The reset below still clears them all, because the slot boundaries change with
        // the count.
        MAWSlot[] newSlots = new MAWSlot[numOfSlots];
        System.arraycopy(m_MAWSlots, 0, newSlots, 0, Math.min(numOfSlots, m_numOfSlots));
        for (int i = m_numOfSlots; i < numOfSlots; ++i) {
            newSlots[i] = new MAWSlot();
        }

        m_numOfSlots = numOfSlots;
        m_MAWSlots = newSlots;

        reset();
    }

    /**
     * Clears every slot without marking it as holding data and zeroes the totals since reset.
     */
    synchronized void reset() {
        long currentTime = System.currentTimeMillis();
        for (int i = 0; i < m_numOfSlots; ++i) {
            MAWSlot slot = m_MAWSlots[i];
            slot.reset(currentTime);
        }
        m_numOfOccurrencesSinceReset = 0;
        m_totalValueSinceReset = 0;
    }

    synchronized void addEvent() {
        // Value-less events are stored as value 0, so they add to the counts but add nothing to
        // the sums.
        addEvent(0);
    }

    synchronized void addEvent(int value) {
        long currentTime = System.currentTimeMillis();

        MAWSlot slot = getMAWSlot(currentTime);
        slot.addEvent(currentTime, value);
        m_totalValueSinceReset += value;
        ++m_numOfOccurrencesSinceReset;
    }

    /**
     * Maps a time to its slot: with 5000 ms and 50 slots, time 123456 has offset 3456, which gives
     * slot 3456*50/5000 = 34.
     */
    private synchronized int getSlotIndex(long currentTime) {
        assert Thread.holdsLock(this);

        int offsetInTimeWindow = (int) (currentTime % m_windowLength);
        return (offsetInTimeWindow * m_numOfSlots) / m_windowLength;
    }

    private MAWSlot getMAWSlot(long currentTime) {
        assert Thread.holdsLock(this);
        return m_MAWSlots[getSlotIndex(System.currentTimeMillis())];
    }

    /**
     * One time slice of the window. Its timestamp is the slot's start at the last write. The slot
     * turns stale once a full window has passed since then, which is when its index comes round
     * again.
     */
    private class MAWSlot {

        private long m_timestamp;
        private boolean m_hasData;
        private int m_numOfOccurrences;
        private int m_totalValue;
        private long m_totalValueSquared;
        /**
         * Sentinels, so the first value sets both the minimum and the maximum.
         */
        private int m_minValue = Integer.MAX_VALUE;
        private int m_maxValue = Integer.MIN_VALUE;

        MAWSlot() {
        }

        /**
         * A stale slot is cleared and restamped before counting, so the event lands in fresh data
         * for the current pass.
         */
        void addEvent(long currentTime) {
            resetIfStale(currentTime, true);
            ++m_numOfOccurrences;
        }

        void addEvent(long currentTime, int value) {
            addEvent(currentTime);

            if (value < m_minValue) {
                m_minValue = value;
            }

            if (value > m_maxValue) {
                m_maxValue = value;
            }

            m_totalValue += value;
            m_totalValueSquared += (long) value * value;

        }

        int getNumberOfOccurrences(long currentTime) {
            resetIfStale(currentTime);
            return m_numOfOccurrences;
        }

        int getTotalValue(long currentTime) {
            resetIfStale(currentTime);
            return m_totalValue;
        }

        long getTotalValueSquared(long currentTime) {
            resetIfStale(currentTime);
            return m_totalValueSquared;
        }

        int getMinimumValue(long currentTime) {
            resetIfStale(currentTime);
            return m_minValue;
        }

        int getMaximumValue(long currentTime) {
            resetIfStale(currentTime);
            return m_maxValue;
        }

        long getTimeStamp(long currentTime) {
            resetIfStale(currentTime);
            return m_timestamp;
        }

        void reset(long timestamp) {
            reset(timestamp, false);
        }

        /**
         * Fields are cleared only if data was present. When adding, the timestamp is moved back to
         * the start of its slot.
         */
        void reset(long timestamp, boolean addingData) {
            // When not adding, clearing leaves m_timestamp at 0, so later reads keep finding the
            // slot stale but have nothing to clear.
            if (m_hasData) {
                m_hasData = false;
                m_timestamp = 0;

                m_minValue = Integer.MAX_VALUE;
                m_maxValue = Integer.MIN_VALUE;

                m_numOfOccurrences = 0;
                m_totalValue = 0;
                m_totalValueSquared = 0;
            }

            if (addingData) {
                m_hasData = true;
                // Example: 123456 with 5000 ms and 50 slots becomes 123456 - 3456 + 3400 = 123400,
                // and that slot expires at 128400.
                m_timestamp = timestamp - (timestamp % m_windowLength)
                        + ((timestamp % m_windowLength) * m_numOfSlots / m_windowLength) * m_windowLength / m_numOfSlots;
            }
        }

        private void resetIfStale(long timestamp) {
            resetIfStale(timestamp, false);
        }

        private void resetIfStale(long timestamp, boolean addingData) {
            // Compares the slot's start stamp, not the last event time, so a slot lives exactly
            // one window length from its start.
            if ((timestamp >= m_timestamp + m_windowLength)) {
                reset(timestamp, addingData);
            }
        }
    }
}
