package com.valmeren.management;

import javax.management.Notification;

/** A Simple notification. */
public final class SimpleNotification implements INotification, INotificationInternal {
	
	private final String m_type;
	private final String m_message;
	
	/** Constructs a simple notification.
	 * @param type the type of the notification.
	 * @param message a human readable message.
	 */
	public SimpleNotification(String type, String message) {
		m_type = type;
		m_message = message;
	}

	public Notification getJMXNotification(ManagedComponent managedComponent) {
		// The sequence number and timestamp are taken when the JMX notification is built, not when
		// this object was created, so one instance can be sent several times with new numbers.
		return new javax.management.Notification(m_type, managedComponent.getObjectName(), managedComponent.getNotificationSequenceNumber(), System.currentTimeMillis(), m_message);
	}

}
