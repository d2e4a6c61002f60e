package com.valmeren.applicationconnector.catsclouder;

import com.valmeren.applicationconnector.catsclouder.tasks.CommandProcessorThread;
import com.valmeren.connector.nom.Connector;

/*This is just to call the relevant functions. */

public class ClusterManagerLauncher
{
	/**
	 * The pool is chosen by a substring match on java.version, so any version string containing
	 * "1.4" selects ByteBufferPool.
	 */
	public static void launchClusterManager(Connector conn)
	{
		String version = System.getProperty("java.version");
		if(version.indexOf("1.4")>-1)
		{	
			//This is for a 1.4 JVM.
			ByteBufferPool.initialize();
			if(CatsClouderLogger.ENABLED)
				CatsClouderLogger.logConsole(" THE JVM IS 1.4 ");						
		}
		else
		{
			//This is for any other JVM.
			ByteArrayPool.initialize();
			if(CatsClouderLogger.ENABLED)
				CatsClouderLogger.logConsole(" THE JVM IS NOT 1.4");						
		}
						
		if(CatsClouderLogger.ENABLED)
			CatsClouderLogger.log(" Initialized all our pools");	
		if(CatsClouderLogger.ENABLED)
			CatsClouderLogger.logConsole(" Initialized all our pools");								
		
		//Launch the cluster manager.
		
		
		ClusterManager.getInstance(conn).run();
		
		
		CommandProcessorThread cpt = new CommandProcessorThread();
		cpt.start();
		
	}
}
