package com.valmeren.tools.elv;

/**
 * EventLogFilter.java
 * Description: Used for the trace filter check-box type
 *              list items, it holds the filter's name and selection status
 */
public class EventLogFilter {
    public String filterName;
    public boolean filterEnabled;

    EventLogFilter(String pstrName, boolean pblnEnabled) {
        filterName    = pstrName;
        filterEnabled = pblnEnabled;
    }


    public boolean isSelected() {
        return filterEnabled;
    }

    public void setSelected(boolean pblnEnabled) {
        filterEnabled = pblnEnabled;
    }


    /**
     * Equality compares only the name and throws ClassCastException for other types; hashCode is
     * not overridden, so hashed collections do not honour this equality.
     */
    public boolean equals(Object object) {
        return filterName.equals(((EventLogFilter) object).filterName);
    }

    public String toString() {
        return filterName;
    }
    
}
