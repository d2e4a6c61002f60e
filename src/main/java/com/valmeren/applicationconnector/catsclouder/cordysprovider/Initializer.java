/*
 * Logs a one-line startup message and names Clustermanager.policy as the policy file; it keeps no
 * state.
 */
package com.valmeren.applicationconnector.catsclouder.cordysprovider;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.applicationconnector.catsclouder.interfaces.IInitialize;

public class Initializer implements IInitialize
{
	public void initialize()
	{
				CatsClouderLogger.logConsole("Initialized the Cordys provider for load balancing");
				
	}
	
	public String getPolicyFileName()
	{
		return "Clustermanager.policy";
	}
}
