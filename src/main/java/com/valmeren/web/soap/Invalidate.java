/*
 * Closes a web session named by the wcp-session request parameter by removing it from the Session
 * table, then answers with an empty text/xml body. A missing id, or one not in the table, is only
 * logged as a warning and still gets the same empty reply; any exception is logged as an error and
 * no reply is written.
 */
package com.valmeren.web.soap;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.web.isapi.ExtensionControlBlock;
import com.valmeren.web.isapi.Response;
import com.valmeren.web.isapi.WebApplication;

/**
 * An extension without rights that allows a session to be closed.
 */
public class Invalidate
    extends WebApplication
{
	/**
	 * Logger for the SOAP gateway category; each call checks the level first, so messages are
	 * built only when that level is on.
	 */
	static CordysLogger gateway_soapLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Gateway.SOAP");
	
    public void service(ExtensionControlBlock ecb)
    {
        try
        {
            String sessionId = ecb.getRequest().getParameter("wcp-session");

            if (sessionId == null || sessionId.length() == 0)
            {
            	if(gateway_soapLogger.isWarningEnabled()) 
            	{
            		gateway_soapLogger.warn("Invalidating a session, but no session Id specified");
            	}
            }
            else 
            {
            	boolean invalidated=Session.invalidate(sessionId);
            	
            	if(!invalidated)
            	{
            		if(gateway_soapLogger.isWarningEnabled()) 
                	{
            			gateway_soapLogger.warn("Invalid session Id provided for invalidate : " +sessionId);
                	}
            	}
	        }
            

            write(ecb, new byte[0]);
        }
        catch (Exception e)
        {
            if(gateway_soapLogger.isErrorEnabled()) 
        	{
        		 gateway_soapLogger.error("Exception occurred in Invalidate ", e);
        	}
        }
    }

    private void write(ExtensionControlBlock ecb, byte[] message) 
    {
        Response response = ecb.getResponse();

        // A Content-Length line is appended after a CRLF in the content type value, using the
        // message length, which is 0 for the empty reply.
        response.setContentType("text/xml\r\nContent-Length: " +message.length);
        response.write(message);
        if(gateway_soapLogger.isDebugEnabled()) 
        {
        	gateway_soapLogger.debug("Web session closed, with message: "+new String( message ));
        }
        
    }
}
