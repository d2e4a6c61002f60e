/*
 * Holds one client request as raw bytes: the queue name, the message, and their lengths both as
 * ints and as 4-byte encodings. getRequestAsBytes rebuilds the framed request in an array from
 * ByteArrayPool, and deAllocateResources returns that array, so it has to come after the build.
 */
package com.valmeren.applicationconnector.catsclouder.cordysprovider;

import com.valmeren.applicationconnector.catsclouder.ByteArrayPool;
import com.valmeren.applicationconnector.catsclouder.interfaces.IClientRequest;

public class SyncClientRequest extends IClientRequest
{
	byte[] queueName = null;
	byte[] message = null;
	byte[] queueNameLenBytes = null;
	byte[] messageLenBytes = null;
	int queueNameLen;
	int messageLen;
	byte[] fullMsg = null;
	
	public byte[] getRequestAsBytes()
	{
		// The frame is the 4-byte name length, the 4-byte message length, the name, then the
		// message. For example, a 5-byte name and a 100-byte message request 113 bytes, with the
		// message at offset 13.
		fullMsg = ByteArrayPool.getFreeByteArray(queueNameLen+messageLen+8);
		System.arraycopy(queueNameLenBytes, 0,
                fullMsg, 0, 4);
		System.arraycopy(messageLenBytes, 0,
                fullMsg, 4, 4);
		System.arraycopy(queueName, 0,
                fullMsg, 8, queueName.length);
		System.arraycopy(message, 0,
                fullMsg, 8 + queueName.length, message.length);
		return fullMsg;
	}
	
	public void setQueueNameLenBytes(byte[] data) {
		queueNameLenBytes = data;
	}
	
	public void setMessageLenBytes(byte[] data) {
		messageLenBytes = data;
	}
	
	public String getRequestAsString()
	{
		return new String(message);
	}
	
	public void expire()
	{
		queueName = null;
		message = null;
		queueNameLenBytes = null;
		messageLenBytes = null;
		queueName = null;
	}
	
	public void deAllocateResources()
	{
		ByteArrayPool.putFreeByteArray(fullMsg);
	}
	
	public void setQueueName(byte[] queueName) {
		this.queueName = queueName;
	}
	
	public void setQueueNameLen(int queueNameLen) {
		this.queueNameLen = queueNameLen;
	}
	
	public void setMessageLen(int messageLen) {
		this.messageLen = messageLen;
	}
	
	public void setMessage(byte[] message) {
		this.message = message;
	}
	
	public String getQueueName() {
		return new String(queueName);
	}
	
	public byte[] getMessage() {
		return message;
	}
	
	/**
	 * Reads four bytes big-endian, so 0,0,1,2 gives 258.
	 */
	private static int getInt(byte[] temp)
	{
		int h2 = (temp[0]&0xff)<<24 |
						(temp[1]&0xff)<<16 |
						(temp[2]&0xff)<<8	 |
						(temp[3]&0xff);  

		return h2;
	}	
}
