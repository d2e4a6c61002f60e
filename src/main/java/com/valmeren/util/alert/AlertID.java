package com.valmeren.util.alert;

import java.util.Hashtable;

/**
 * This class encapsulates an Alert ID.
 * This class is meant for extending by the alert id generator. Don't use this class directly for creating an alert.
 *  
 * @see AlertSystem 
 */

public abstract class AlertID
{
    /**
     * Registry of every constructed AlertID keyed by its id string, shared by all subclasses.
     */
    private static final Hashtable s_allAlertIDs = new Hashtable();
    private String m_alertID;
    private AlertSeverity oSeverity;
    private String defaultMsg;
    protected String resourceName;
  
    protected AlertID(String alertID, AlertSeverity oSeverity, String defaultMsg)
    {
        this.m_alertID = alertID;
        this.oSeverity = oSeverity;
        this.defaultMsg = defaultMsg;
        // Ids must be unique across all subclasses; a second construction with the same id throws,
        // so subclass constants must be created once.
        if (s_allAlertIDs.containsKey(alertID))
            throw new IllegalArgumentException ("Duplicate value for alertID: not allowed!");
        s_allAlertIDs.put(alertID, this);
    }
    
    /**
     * Returns the <code> alertID </code> for the current object
     * @return String
     */
   
    public String getID()
    {
        return m_alertID;
    }
    
    /**
     * Returns the <code> severity </code> for the current object
     * @return AlertSeverity
     */
    
    public AlertSeverity getSeverity()
    {
        return oSeverity;
    }
    
    /**
     * Returns the <code> defaultMessage </code> for the current object
     * @return String
     */
    
    public String getDefaultMessage()
    {
        return defaultMsg;
    }
    
    /**
     * Returns an instance of object based on the <code> alertID </code>
     * @return AlertID
     */
  
    public static AlertID get(String alertID)
    {
        // Returns null when no AlertID with this id has been constructed yet, for example when its
        // generated class has not been loaded.
        return (AlertID) s_allAlertIDs.get(alertID);    
    }
    
    /**
     * Returns the <code> resourceName </code> for the current object 
     * @return String
     */
    
    public String getResourceName()
    {
        return resourceName;
    }
}
