package com.valmeren.util;

import java.util.Date;
import java.util.TimeZone;

/**
 * The current time in UTC.
 */
public class UTC
{
    /**
     * Returns the current UTC wall-clock time as a Date, so that a formatter in the local time zone
     * prints the UTC fields.
     */
    public static Date getUTCDate()
    {
        long now = System.currentTimeMillis();
        // Subtracts the zone's offset at this instant, daylight saving included: at UTC+2 the
        // result is two hours earlier.
        return new Date(now - TimeZone.getDefault().getOffset(now));
    }
}
