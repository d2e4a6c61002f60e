package com.valmeren.applicationconnector.catsclouder.heartbeat;

/**
 * This class holds the time of the heartbeats received from each one of the systems.
 */
class HelperTimer {

    /**
     * Time in the same unit the caller supplies; nothing here checks it.
     */
    private long inTime = 0;

    public HelperTimer(long inTime) {
        this.inTime = inTime;
    }

    public void setInTime(long inTime) {
        this.inTime = inTime;
    }

    public long getInTime() {
        return this.inTime;
    }
}
