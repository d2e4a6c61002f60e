/*
 * Runs forever, receiving command buffers from a cluster-manager command socket and passing each
 * buffer to the handler that HeartbeatCommandManager returns for its "command" value. The socket
 * is created once in the constructor from ClusterCommProperties, and start() runs the loop. Any
 * exception thrown while receiving or handling leaves the inner loop. The outer loop logs it,
 * pauses ten seconds and resumes receiving on the same socket object.
 */
package com.valmeren.applicationconnector.catsclouder.tasks;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.applicationconnector.catsclouder.communication.ClusterCommProperties;
import com.valmeren.applicationconnector.catsclouder.communication.ClusterManagerCommandSocket;
import com.valmeren.applicationconnector.catsclouder.heartbeat.HeartbeatCommandManager;
import com.valmeren.applicationconnector.catsclouder.heartbeat.HeartbeatUtility;

import java.net.SocketException;

public class CommandProcessorThread extends Thread {
	
	/**
	 * Created once in the constructor and reused after every failure; it is never recreated when
	 * an exception occurs.
	 */
	ClusterManagerCommandSocket cmcs;
	
	/**
	 * The value is in milliseconds, so each pause lasts ten seconds.
	 */
	private final static long SLEEP_TIME_BEFORE_RETRY = 10000;
	
	public CommandProcessorThread()
	{
		cmcs = new ClusterManagerCommandSocket(ClusterCommProperties.CLUSTER_COMM_ADDRESS);
		this.setName("Tasks CommandProcessor thread");
	}

	public void run()
	{
		if (CatsClouderLogger.ENABLED)
		{
			CatsClouderLogger.logConsole(" Command processor thread");
		}
		
		// No exception ends this loop, because the Exception catch covers everything receive and
		// the handlers throw. Only an Error can stop the thread.
		while(true)
		{
			//exceptions are handled below, then receiving
			//resumes after a pause
			try
			{
			while(true)
			{
				byte[] buff = cmcs.receive();
				
				// The cluster name is used only in the log line below.
				String clusterName = HeartbeatUtility.getValue(buff, "clustername");
				if (CatsClouderLogger.ENABLED)
				{
					CatsClouderLogger.logConsole(new StringBuffer().append(" GOT A COMMAND FROM A CLUSTER").append(clusterName).toString());
				}
				String command = HeartbeatUtility.getValue(buff, "command");
				// Any exception here, including one thrown inside the handler, takes the generic
				// catch path below and causes the same pause.
				HeartbeatCommandManager.getHandler(command).processCommand(buff);
			}
			}
			catch (SocketException se)
			{
				if (CatsClouderLogger.ENABLED)
				{
					CatsClouderLogger.logConsole(se);
				}
				if (CatsClouderLogger.ENABLED)
				{
					CatsClouderLogger.logConsole(" Lets Wait For sometime");
				}
				// SocketException and all other exceptions get the same handling: they are logged,
				// then the thread pauses.
				sleep();
			}
			catch (Exception e)
			{
				if (CatsClouderLogger.ENABLED)
				{
					CatsClouderLogger.logConsole(e);
				}
				if (CatsClouderLogger.ENABLED)
				{
					CatsClouderLogger.logConsole(" Lets Wait For sometime");
				}
				sleep();
			}
		}
	}
	
	/**
	 * Helper function to put a thread into sleep
	 */
	private void sleep()
	{
		try
		{
			// sleep is static, so this pauses the calling thread, which is this one. An interrupt
			// ends the pause early, is only logged, and receiving resumes.
			Thread.currentThread().sleep(SLEEP_TIME_BEFORE_RETRY);
		}
		catch (InterruptedException ie)
		{
			if (CatsClouderLogger.ENABLED)
			{
				CatsClouderLogger.logConsole(ie);
			}
		}
	}
}
