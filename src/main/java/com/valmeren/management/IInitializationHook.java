package com.valmeren.management;

/**
 * Custom initialization hook that can perform additional
 * initialization on a newly created managed component.
 */
public interface IInitializationHook {
    /**
     * Initialize a managed component
     * @param component A newly created managed component
     */
    void doInitialization(IManagedComponent component);
}
