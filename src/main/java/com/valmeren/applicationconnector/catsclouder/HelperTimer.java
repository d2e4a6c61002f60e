package com.valmeren.applicationconnector.catsclouder;

/**
 * 
 * Helper class that holds a time value, such as the time at which
 * a node was last seen.
 *
 */
class HelperTimer
{
    /**
     * Holds a time set by the caller. It is not synchronized.
     */
    private long inTime = 0;

    public HelperTimer(long inTime)
    {
        this.inTime = inTime;
    }

    public void setInTime(long time)
    {
        this.inTime = time;
    }

    public long getInTime()
    {
        return this.inTime;
    }
}
