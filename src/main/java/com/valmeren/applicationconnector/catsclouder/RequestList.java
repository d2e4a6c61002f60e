package com.valmeren.applicationconnector.catsclouder;

import com.valmeren.applicationconnector.catsclouder.interfaces.IClientRequest;
import com.valmeren.util.Queue;

/**
 * <p>
 * 
 * This class manages a queue of Request object. This is a simple FIFO queue for
 * each node that is used to associate client net requests to the node so that
 * they could be processed sequentially.
 * </p>
 * 
 */

public class RequestList {

    private Queue list = null;

    public RequestList() {
	// Requests leave in the order they were pushed, so each node's requests are handled one after
	// another.
	list = new Queue(300);

    }

    public void push(IClientRequest request) {
	list.put(request);
    }

    public IClientRequest removeFirst() {

	IClientRequest clientRequest = (IClientRequest) list.get();
	return clientRequest;
    }

}
