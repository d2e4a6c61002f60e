/*
 * Reads one framed request from a stream: a big-endian queue-name length, a message length, then
 * that many bytes of each. It fills a SyncClientRequest, reused from ClientRequestPool when one is
 * free, and pushes it onto the request list.
 */
package com.valmeren.applicationconnector.catsclouder.cordysprovider;

import com.valmeren.applicationconnector.catsclouder.ClientRequestPool;
import com.valmeren.applicationconnector.catsclouder.RequestList;
import com.valmeren.applicationconnector.catsclouder.interfaces.ISyncClientRequestBuilder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class SyncClientRequestBuilder implements ISyncClientRequestBuilder
{
	public void buildClientRequest(RequestList requests, DataInputStream din)
	throws Exception
	{
		SyncClientRequest request = (SyncClientRequest)ClientRequestPool.getFreeClientRequest();
		if(request == null)
			request = new SyncClientRequest();
		
		int queueNameLen = din.readInt();
		int soapDocSize = din.readInt();
		
		//This part of section is mainly used when this is used in a chaining mode so we also keep both the
    //lengths in bytes.
		byte[] queueNameLenBytes = getBytes(queueNameLen);
		// The lengths are re-encoded because readInt consumed the original bytes, and
		// getRequestAsBytes writes them back.
		byte[] soapDocLenBytes = getBytes(soapDocSize);
			
		request.setQueueNameLenBytes(queueNameLenBytes);
		request.setMessageLenBytes(soapDocLenBytes);
		
		request.setQueueNameLen(queueNameLen);
		request.setMessageLen(soapDocSize);
		
		byte[] queueNameArray = readBytes(din, queueNameLen);
		byte[] soapDoc = readBytes(din, soapDocSize);
		
		request.setQueueName(queueNameArray);
		request.setMessage(soapDoc);
		
		requests.push(request);
	}
	
	/**
	 * Reads exactly len bytes in chunks of at most 8192, since read may return fewer bytes than
	 * asked; 20000 bytes take at least three reads. Zero gives an empty array, a negative length
	 * throws IOException, and an early end of stream throws EOFException.
	 */
	private static byte[] readBytes(DataInputStream din, int len) throws IOException
	{
		if(len < 0)
			throw new IOException("Invalid length " + len);
		byte[] buffer = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
		int remaining = len;
		while(remaining > 0)
		{
			int read = din.read(buffer, 0, Math.min(remaining, buffer.length));
			if(read < 0)
				throw new EOFException();
			out.write(buffer, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}
	
	private byte[] getBytes(int v)
	{
		// Big-endian, matching readInt, so 258 becomes 0,0,1,2.
		byte[] tempHolder = new byte[4];
		tempHolder[0] = (byte)(0xFF & (v >> 24));
		tempHolder[1] = (byte)(0xFF & (v >> 16));
		tempHolder[2] = (byte)(0xFF & (v >> 8));
		tempHolder[3] = (byte)(0xFF & (v));	
		return tempHolder;
	}
}
