/*
 * Forwards alerts as management notifications of type "alert". initialize registers this object as
 * an initialization hook, and doInitialization later stores the root component and declares the
 * notification type. consume then sends each alert's localized message on that component. Alerts
 * consumed before the hook has run are skipped without any message.
 */
package com.valmeren.util.alert.consumers;

import com.valmeren.management.IInitializationHook;
import com.valmeren.management.IManagedComponent;
import com.valmeren.management.ManagedComponentFactory;
import com.valmeren.management.SimpleNotification;
import com.valmeren.util.alert.AlertConfigException;
import com.valmeren.util.alert.CordysAlert;
import com.valmeren.util.alert.IAlertConsumer;

/**
 * An implementation of {@link IAlertConsumer} to send alerts as notifications.
 */
public class NotificationConsumer implements IAlertConsumer, IInitializationHook
{
    /**
     * The root component on which we will send the notification.
     */
    volatile IManagedComponent m_rootComponent = null;

    /* (non-Javadoc)
     * @see com.valmeren.util.alert.IAlertConsumer#initialize(int)
     */
    public void initialize(int nodeConfig) throws AlertConfigException
    {
        // The root component is not known here; it arrives later through doInitialization.
        ManagedComponentFactory.addInitializationHook(this);
    }

    /* (non-Javadoc)
     * @see com.valmeren.util.alert.IAlertConsumer#consume(com.valmeren.util.alert.CordysAlert)
     */
    public void consume(CordysAlert alert)
    {
        // Reads the volatile field once, so the null check and the send use the same component
        // even if doInitialization runs at the same time.
        IManagedComponent component = m_rootComponent;
        if (component != null)
        {
            SimpleNotification sn = new SimpleNotification("alert", alert.getLocalizedMessage());
            component.sendNotification(sn);
        }
    }

    /* (non-Javadoc)
     * @see com.valmeren.management.IInitializationHook#doInitialization(com.valmeren.management.IManagedComponent)
     */
    public void doInitialization(IManagedComponent rootComponent)
    {
        m_rootComponent = rootComponent;
        rootComponent.defineNotification(new String[] { "alert" }, "Alert");
    }
}
