package com.valmeren.util.alert;

import java.util.Hashtable;

/**
 * This class encapsulates an AlertSeverity.  
 * Objects of this class will contain a priority number and a description of the AlertSeverity.
 * Severity levels are Informational, Warning, Error and Critical.
 *
 * @see AlertSystem
 */

public final class AlertSeverity
{
    /**
     * Declared before the constants so it already exists when their constructors register
     * themselves.
     */
    private static Hashtable s_severities = new Hashtable();
    
    /**
     * Higher priority means more severe: Critical 9, Error 6, Warning 3, Informational 0.
     */
    public static AlertSeverity CRITICAL = new AlertSeverity("Critical", 9);
    public static AlertSeverity ERROR = new AlertSeverity("Error", 6);
    public static AlertSeverity WARNING = new AlertSeverity("Warning", 3);
    public static AlertSeverity INFORMATIONAL = new AlertSeverity("Informational", 0);
    
    private final String m_description;
    private final int m_priority;
    
    /**
     * Creates a cordys alert severity which can later be used to assign severity to cordys alerts.
     * @param String: Description of the severity level. Eg.: Critical, Error...
     * @param int: An integer indicating the priority of the Alert.
     */

    private AlertSeverity(String desc, int priortity)
    {
        m_description = desc;
        m_priority = priortity;
        s_severities.put(m_description, this);
    }

    /**
     * Returns the severity of the AlertSeverity
     * @return String
     */

    public String toString( )
    {
        return m_description;
    }
    
    /**
     * Returns the instance of this class given a string representation
     * @return AlertSeverity
     */
    public static AlertSeverity fromString (String strRep)
    {
        // Matching is case-sensitive on the description; any unknown text, e.g. "critical", falls
        // back to INFORMATIONAL.
        if (s_severities.containsKey(strRep))
            return (AlertSeverity) s_severities.get(strRep);
        else
            return INFORMATIONAL;
    }
    
    
    /**
     * Returns an integer indicating the priority of this AlertSeverity
     * @return int
     */

    public int getPriority()
    {
        return m_priority;
    }
    
    /**
     * Compares the priorities of the current AlertSeverity and the one passed to this method.
     * @return boolean: true if the priority of current object is lower than or equal to the passed one, else false
     */

    public boolean compareTo(AlertSeverity oSeverity)
    {
        // True when this severity is at most as severe as the argument, e.g.
        // WARNING.compareTo(ERROR) gives 3 <= 6, true.
        return this.m_priority <= oSeverity.getPriority();
    }
    
    /**
     * Compares the priorities of the current AlertSeverity and the int value passed to this method.
     * @return boolean: true if the priority of current object is lower than or equal to the passed value
     */

    public boolean compareTo (int severity)
    {
        // Same ordering against a raw priority number, e.g. ERROR.compareTo(6) is true.
        return this.m_priority <= severity;
    }
}
