/*
 * Declares what is read from a SOAPTransaction per request: caller identity and organizational
 * context, message id, receivers, a no-response flag, timeout, request bytes and total size, and
 * remote address in two forms.
 */
package com.valmeren.web.gateway;

public interface Preprocessor
{
    public abstract String getOSIdentity(SOAPTransaction transaction);

    public abstract String getOrganizationalContext(SOAPTransaction transaction);

    public abstract String getMessageId(SOAPTransaction transaction);

    public abstract String[] getReceivers(SOAPTransaction transaction);

    public abstract boolean getNoResponse(SOAPTransaction transaction);

    public abstract long getTimeout(SOAPTransaction transaction);

    public abstract byte[] getRequestXML(SOAPTransaction transaction);

    public abstract String getRemoteAddr(SOAPTransaction transaction);

    public abstract String getRemoteAddress(SOAPTransaction transaction);

    public abstract int getRequestTotalBytes(SOAPTransaction transaction);
}
