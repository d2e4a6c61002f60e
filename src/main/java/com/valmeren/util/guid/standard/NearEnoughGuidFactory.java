/*
 * Returns the current millisecond time followed by a static counter that increases with each call.
 */
package com.valmeren.util.guid.standard;

import com.valmeren.util.guid.GuidFactory;

public class NearEnoughGuidFactory implements GuidFactory
{
    public String createGuidString()
    {
        // E.g. time 1000 and counter 7 give "10007".
        return ""+System.currentTimeMillis()+(counter++);
    }
    static int counter=0;
}
