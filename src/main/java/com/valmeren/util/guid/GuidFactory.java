package com.valmeren.util.guid;

/**
 * Creates the strings of new Guids; the implementation is chosen by the
 * property bus.services.guid.GuidFactory.
 */
public interface GuidFactory
{
    /**
     * Returns the string form of one newly created Guid.
     */
    String createGuidString();
}
