package com.valmeren.applicationconnector.catsclouder;

import com.valmeren.applicationconnector.catsclouder.interfaces.IClientRequest;
import com.valmeren.applicationconnector.catsclouder.interfaces.IHandleError;
import com.valmeren.applicationconnector.catsclouder.interfaces.ILoadBalancingAlgorithm;
import com.valmeren.applicationconnector.catsclouder.interfaces.IProcessInfo;
import com.valmeren.applicationconnector.catsclouder.interfaces.IServiceRequest;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Worker thread that drains one request list and writes each request to a process picked by the
 * load balancing algorithm.
 */
class RequestProcessor extends Thread {

	RequestList requests;

	IServiceRequest serviceRequest = null;

	volatile ILoadBalancingAlgorithm algorithm = null;

	// a callback
	IHandleError errorHandler = null;

	NodeInfoManager nodeInfoManager = null;

	ProcessInfoConnectionManager processInfoConnectionManager = null;

	String providerName = null;

	/**
	 * Status codes for serveRequest; only SUCCESS and NO_MORE_PROCESSES are acted on after the
	 * loop.
	 */
	final int NO_MORE_PROCESSES = 1;

	final int NO_QUEUE = 2;

	final int COULD_NOT_CONNECT = 3;

	final int SUCCESS = 4;

	final int START = 0;

	// The request processor takes a request out of the total request queue that
	// exists and processes it
	public RequestProcessor(	RequestList requests, IServiceRequest serviceRequest,
								ILoadBalancingAlgorithm algorithm, IHandleError errorHandler,
								String providerName, String queueName) {
		super( "Request Processor-" + queueName);
		this.requests = requests;
		this.serviceRequest = serviceRequest;
		this.algorithm = algorithm;
		this.errorHandler = errorHandler;
		this.providerName = providerName;
		processInfoConnectionManager = ProcessInfoConnectionManager.getInstance(providerName);
		nodeInfoManager = NodeInfoManager.getInstance(providerName);
	}

	public void setAlgorithm(ILoadBalancingAlgorithm algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * Runs forever; each request is taken from the list and served in turn on this thread.
	 */
	public void run() {
		if (CatsClouderLogger.ENABLED)
			CatsClouderLogger.logConsole("started request processor thread");
		IClientRequest clientRequest = null;
		while (true) {
			// get the request from the request list
			clientRequest = requests.removeFirst();
			// so now that there is something in the queue, pick the processes
			// and get the thread to serve the request
			serveRequest(clientRequest);
		}
	}

	private void serveRequest(IClientRequest clientRequest) {
		if (clientRequest == null) {
			return;
		}
		// The loop leaves only through a break; each continue retries with a fresh choice of
		// process.
		int status = START;
		//try to serve the request
		while (status != SUCCESS || status != NO_MORE_PROCESSES) {
			//if all nodes are removed there is nothing left to serve the request
			if (nodeInfoManager.getNumberOfNodes() <= 0) {
				status = NO_MORE_PROCESSES;
				break;
			}
			IProcessInfo chosenProcess = null;
			chosenProcess = serviceRequest.service(nodeInfoManager.getNodeInfoInstances(), clientRequest, algorithm);

			if (chosenProcess == null) {
				status = NO_MORE_PROCESSES;
				break;
			} else {
				//write to the processor the request
				//get the correct client connection and then write to it.
				DataOutputStream targetStream = processInfoConnectionManager.getConnection(chosenProcess);
				// A process with no connection is dropped so the next pick tries another one.
				if (targetStream == null) {
					//remove the process from the hash
					nodeInfoManager.removeProcessInfo(chosenProcess.getName());
					continue;
				}
				try {
					//write to the socket 
					byte [] dataToWrite = clientRequest.getRequestAsBytes();
					// The request is returned to the pool only after the write and flush have gone
					// through.
					targetStream.write(dataToWrite, 0, dataToWrite.length);
					targetStream.flush();
					//put the client request back into the pool
					ClientRequestPool.putBackClientRequest(clientRequest);
					//set status to sucess
					status = SUCCESS;
					break;
				} catch (IOException e) {
					if (CatsClouderLogger.ENABLED)
						CatsClouderLogger.logConsole(e);
					if (CatsClouderLogger.ENABLED)
						CatsClouderLogger.logConsole("HAVE TO RECREATE CONNECTION");
					//the connection is dead now. We need to recreate the socket connection.
					try {
						// If recreating works, the same request is tried again, and the algorithm
						// may pick the same process.
						processInfoConnectionManager.recreateConnection(chosenProcess);
						continue;
					} catch (Exception e1) {
						//so this too failed. so lets remove it from the node info list
						if (CatsClouderLogger.ENABLED)
							CatsClouderLogger.logConsole("COULD NOT EVEN RECREATE");
						// A process whose connection cannot be rebuilt is removed so the loop
						// cannot keep choosing it.
						nodeInfoManager.removeProcessInfo(chosenProcess.getName());
						if (CatsClouderLogger.ENABLED)
							CatsClouderLogger.logConsole("REMOVED THE PROCESS");
						continue;
					}
		
				}
			}
		}
		// On SUCCESS the request was already returned to the pool inside the loop.
		if (status == SUCCESS) {
			//we will not process any error handling
			//we have moved the request and things are good
		} else if (status == NO_MORE_PROCESSES) {
			//we have a message saying that no more processes exist
			//create a SOAP fault and we will use call it with the client request
			CatsClouderException exception = new CatsClouderException(clientRequest, "No SOAP Processors exist");
			if (CatsClouderLogger.ENABLED)
				CatsClouderLogger.logConsole(" ERROR HANDLING HAS TO BE CALLED HERE");
			// The request is handed to the error handler before it goes back to the pool.
			errorHandler.handleError(exception.getClientRequest(), exception);
			//now put back the client request
			ClientRequestPool.putBackClientRequest(clientRequest);
		}
	}

	
}
