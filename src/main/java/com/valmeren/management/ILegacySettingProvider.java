package com.valmeren.management;

/**
 * Interface used for finding legacy property values.
 * The implementation must return the value for the supplied
 * path or <code>null</code> if it cannot be found.
 */
public interface ILegacySettingProvider {
    /**
     * Gets the value for a property path, typically from a stored configuration.
     * @param propPath The property path where last element can be
     *                 <ul>
     *                     <li>Simple name, e.g. <code>versions</code></li>
     *                     <li>XPath expression, e.g.
     *                         <code>object/ROOT/global_info/versions</code>
     *                     </li>
     *                     <li>
     *                         XPath expression followed by attribute name, e.g.
     *                         <code>com.valmeren.communication.tcp.TCPTxQueueListener@versions@version</code>
     *                     </li>
     *                 </ul>
     * @return The legacy value (or <code>null</code>).
     */
    String getPropertyValue(String propPath);
}
