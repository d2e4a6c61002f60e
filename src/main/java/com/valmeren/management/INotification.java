package com.valmeren.management;

/**
 * Notification that can be sent through the
 * interaction provider of a managed component.
 * Its structure is defined by a notification definition.
 */
public interface INotification {
}
