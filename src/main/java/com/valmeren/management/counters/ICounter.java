/*
 * Common counter contract: reset accumulated state and report the counter's name.
 */
package com.valmeren.management.counters;

import com.valmeren.management.counters.internal.ICounterInternal;

public interface ICounter extends ICounterInternal {

    void reset();

    String getName();
}
