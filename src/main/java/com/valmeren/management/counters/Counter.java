/*
 * Shared base that stores the name given at construction and returns it from getName.
 */
package com.valmeren.management.counters;

abstract class Counter implements ICounter {

    private String m_name;

    protected Counter(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }
}
