/*
 * Synchronously builds client requests from a data input stream into a request list, and may throw
 * any exception.
 */
package com.valmeren.applicationconnector.catsclouder.interfaces;

import com.valmeren.applicationconnector.catsclouder.RequestList;

import java.io.DataInputStream;

public interface ISyncClientRequestBuilder
{
	public void buildClientRequest(RequestList list,DataInputStream is) throws Exception;

}
