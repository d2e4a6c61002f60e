package com.valmeren.applicationconnector.catsclouder;

import com.valmeren.applicationconnector.catsclouder.interfaces.ISyncClientRequestBuilder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.net.Socket;

//not meant to understand the Client request builder thoroughly
//just to forward to the builder interface and add the request to the request list
public class ServiceSyncClient extends Thread {

	private DataInputStream din = null;

	Socket clientSocket = null;

	RequestList requests = null;

	ISyncClientRequestBuilder clientRequestBuilder = null;

	public ServiceSyncClient(	Socket clientSocket,
								RequestList requests, ISyncClientRequestBuilder clientRequestBuilder)
		 {
		// Any failure here is only logged, leaving din null, so run then fails on its first read
		// and ends.
		try {
			this.setName("ServicesyncClient thread");
			CatsClouderLogger.logConsole(" STARTED A NEW THREAD FOR PROCESSING");
			this.clientSocket = clientSocket;
			this.requests = requests;
			this.clientRequestBuilder = clientRequestBuilder;
			din = new DataInputStream(new BufferedInputStream(clientSocket.getInputStream()));
		} catch (Exception ex) {
			CatsClouderLogger.logConsole(ex);
		}
	}

	public void run() {
		//build the request
		try {
			// The builder adds requests to the shared list; any exception, including end of
			// stream, ends this thread.
			while (true) {
				clientRequestBuilder.buildClientRequest(requests, din);
			}
		} catch (Exception e) {
			// break. the client has most likely closed its connection.
			CatsClouderLogger.logConsole(" The client closed its connection, so we are breaking");
			CatsClouderLogger.logConsole(e);
		} finally {
			try {
				if (clientSocket != null) {
					clientSocket.close();
				}
			} catch (Exception ex) {
				CatsClouderLogger.logConsole(ex);
			}
		}
	}
}
