package com.valmeren.applicationconnector.catsclouder.heartbeat;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.applicationconnector.catsclouder.communication.ClusterCommProperties;
import com.valmeren.applicationconnector.catsclouder.communication.ClusterManagerInterComSocket;

/**
 * This thread is responsible for broadcasting its heartbeat on
 * the CLUSTER_COMM_ADDRESS.  This is broadcast every SLEEP_TIME number of milliseconds.
 */
public class InterComThread extends Thread {

	/**
	 * The byte array data to send.
	 */
	private byte[] data = null;

	/**
	 * The clusterManagerInterComSocket
	 */
	private ClusterManagerInterComSocket comSock = null;

	/**
	 * This is the number of milliseconds that this thread will wait before it
	 * sends a heart beat.
	 */
	private int SLEEP_TIME = 10000;
	
	
	public InterComThread() {
		setName("InterComThread");
		// Built once; later changes to the manager ID are not sent. Fails if CLUSTER_MEMBER was
		// not registered first.
		data = 
			HeartbeatBuilder
				.getHandler("CLUSTER_MEMBER")
				.buildHeartbeatPacket();
		comSock =
			new ClusterManagerInterComSocket(
				ClusterCommProperties.CLUSTER_COMM_ADDRESS);
	}

	/**
	 * Run the thread, the broadcasting happens from here.
	 */
	public void run() {
		
		// Loops forever; an exception is logged and the loop goes on, skipping that sleep.
		while (true) {
			try{
				
				
				comSock.sendData(data);
				// sleep is static, so it always pauses the running thread; the 10 s here is
				// separate from HeartbeatConstants.
				Thread.currentThread().sleep(SLEEP_TIME);
				
			}catch (Exception e){
		
				CatsClouderLogger.logConsole(e);
				
			}
			
		}
		
	}
}
