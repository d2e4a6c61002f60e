package com.valmeren.applicationconnector.catsclouder.interfaces;

/**
 * Error callbacks; the per-request form lets the request be sent to another node.
 */
public interface IHandleError
{
	//there are 2 types of errors. soft and hard
	//soft errors are out of memory and other. these can be handled
	//locally
	//hard errors are node errors and these should reach the heartbeat subsystem
	//and make the node disappear.
	//some errors can be hard and soft... logic needs to be revisited.
	
	//the objective here is to dispatch the request to the next node. so
	//handle error is setting our state as free and trying a fresh node..
	
	public void handleError(IClientRequest clientRequest,Exception e);
	public void handleError(Exception e);
}
