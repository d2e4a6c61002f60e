package com.valmeren.applicationconnector.catsclouder.interfaces;

/**
 * Startup hook that fills properties, naming the policy file it uses.
 */
public interface IInitialize
{
	//this class will be used for automatic population of the properties during startup.
	public void initialize();
	public String getPolicyFileName();
	
	
}
