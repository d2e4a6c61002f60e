/*
 * Hands the response bytes for a SOAPTransaction to one callback.
 */
package com.valmeren.web.gateway;

public interface Postprocessor
{
    public abstract void setResponseXML(SOAPTransaction transaction, byte[] xml);
}
