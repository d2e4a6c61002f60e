package com.valmeren.management;

import javax.management.Notification;

/**
 * Interface implemented by Notification implementors.
 *
 */
interface INotificationInternal {
     /**
     * Gets Notification that can be forwarded to MBeanServer.
     * @param managedComponent The managed component sending the notification.
     * @return A JMX Notification.
     */
    Notification getJMXNotification(ManagedComponent managedComponent);
}
