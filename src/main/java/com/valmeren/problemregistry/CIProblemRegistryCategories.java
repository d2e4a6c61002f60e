package com.valmeren.problemregistry;

/**
 * Help class that contains the globally defined problem originator's ID's
 * Please ADD new ID's here if you need them in your own classes rather than writing
 * them as constants in your own classes or defining them as strings here and there
 */
public class CIProblemRegistryCategories
{
	/**
	 * The framework problem category
	 */
	public final static String FRAMEWORK = "Cordys.Integrator.Framework";


	/**
	 * The JDBC Application Connector problem category
	 */
	public final static String JDBC = "Cordys.Integrator.ApplicationConnector.JDBCService";

	
	/**
	 * The OLEDB Application Connector problem category
	 */
	public final static String OLEDB = "Cordys.Integrator.ApplicationConnector.OleDBService";
}
