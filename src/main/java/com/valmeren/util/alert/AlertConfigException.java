/*
 * Checked exception the alert system throws when its configuration cannot be loaded, optionally
 * wrapping the cause.
 */
package com.valmeren.util.alert;

public class AlertConfigException extends Exception
{
	private static final long serialVersionUID = 1L;

public AlertConfigException ()
    {
    }

    public AlertConfigException(String strMessage)
    {
        super(strMessage);
    }
    
    public AlertConfigException(Throwable ex)
    {
        super(ex);
    }
}
