package com.valmeren.applicationconnector.catsclouder;

import com.valmeren.applicationconnector.catsclouder.interfaces.ISyncClientRequestBuilder;

import java.net.ServerSocket;
import java.net.Socket;

//should be listening on a global synchronous port
//if needed, multiple servers need to be started
//for now let's just run it on one port
//not meant to understand the clientrequestBuilder of clientrequeest thoroughly
// (just to route it and go to sleep. so dont assume anything here)
//also need to implement a graceful shutdown here. 
public class SyncIOServer extends Thread {
	private RequestList requests = null;

	private ServerSocket serverSocket = null;

	private ISyncClientRequestBuilder clientRequestBuilder = null;

	public SyncIOServer(RequestList requests, ISyncClientRequestBuilder crBuilder) {
		//listen to a specified port and if any connections are recieved service them in the service port
		try {
			this.requests = requests;
			clientRequestBuilder = crBuilder;
			// If the port cannot be bound, serverSocket stays null and run returns without
			// serving.
			serverSocket = new ServerSocket(ClusterManagerProperties.CLUSTER_MANAGER_SERVICE_PORT);
		} catch (Exception e) {
			CatsClouderLogger.logConsole(e);
		}
	}

	/**
	 * Returns at once if the port could not be bound; otherwise loops forever with no stop
	 * condition, and accept errors are logged and the loop goes on.
	 */
	public void run() {
		if (serverSocket == null) {
			return;
		}
		//accept connections and hand each one to its own servicing thread
		while (true) {
			Socket clientSocket = null;
			try {
				//TODO: there needs to be a hook to stop this thread
				clientSocket = serverSocket.accept();
				ServiceSyncClient clientServicer = new ServiceSyncClient(clientSocket, requests, clientRequestBuilder);
				// Each connection gets its own thread, so one slow client does not hold up the
				// accept loop.
				clientServicer.start();
			} catch (Exception e) {
				CatsClouderLogger.logConsole(e);
			}
		}
	}
}
