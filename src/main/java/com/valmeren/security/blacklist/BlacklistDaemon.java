/*
 * A background thread that repeatedly loads the configured blacklist engine by reflection, runs
 * one evaluation, and then waits before the next pass. It also owns the request and response
 * threads. Those threads collect per-user counters from SOAP traffic, and the engine later reads
 * them through UserSession.
 */
package com.valmeren.security.blacklist;

import com.valmeren.util.system.SecurityProperties;

import java.lang.reflect.Constructor;

class BlacklistDaemon extends Thread
{
	SOAPRequest soapRequest = new SOAPRequest();
	SOAPResponse soapResponse = new SOAPResponse();
	
	BlacklistDaemon()
	{
		soapRequest.start();
		soapResponse.start();
		// setDaemon must come before start(), because Thread rejects the change once the thread is
		// running.
		setDaemon(true);
		start();
	}
	
	public void run()
	{
		while(!Thread.currentThread().isInterrupted())
		{
			// Read on every cycle, so a changed engine class or interval applies on the next pass.
			// The class needs a public no-argument constructor and must be a BlacklistEngine or a
			// subclass of it.
			String className = SecurityProperties.getProperty("blacklist","bus.blacklist.engine", "com.valmeren.security.blacklist.BlacklistEngine");
			try
			{
				Class blacklistClass	=	Class.forName(className);
				Constructor blacklistClassConstructor	=	blacklistClass.getConstructor();
				BlacklistEngine engine = (BlacklistEngine)blacklistClassConstructor.newInstance();
				engine.evaluate();
				//Wait for next evaluation
				long sleep = Long.parseLong(SecurityProperties.getProperty("blacklist", "bus.blacklist.daemon", "15000"));
				waitForEvaluation(sleep);
			}
			catch ( java.lang.InterruptedException interrupt )
			{
				// Catching InterruptedException clears the interrupt flag; setting it again is
				// what ends the loop.
				Thread.currentThread().interrupt();
			}
			catch(Exception classnotfoundException)
			{
				//Wait for next evaluation before retrying
				try
				{
					// Any other failure, such as a missing class, a failed cast or an unparsable
					// interval, waits a fixed 15 seconds and then retries.
					waitForEvaluation(15000);
				}
				catch ( java.lang.InterruptedException interrupt )
				{
					Thread.currentThread().interrupt();
				}
			}
		}
	}
	
	public void updateRequest(int request)
	{
		soapRequest.updateSOAPRequest(request);
	}
	
	public void updateResponse(int response)
	{
		soapResponse.updateSOAPResponse(response);
	}
	
	private synchronized void waitForEvaluation(long timeout) throws java.lang.InterruptedException
	{
		// Returns after the timeout or after an earlier notify on this object.
		wait(timeout);
    }

}
