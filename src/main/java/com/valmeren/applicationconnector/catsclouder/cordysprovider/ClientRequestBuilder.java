/*
 * Turns the bytes read for one SelectionKey into ClientRequest objects, carrying a half-read
 * request over from one read to the next. buildClientRequest first resumes the key's pending
 * request, if any, then starts fresh requests until the buffer is exhausted. Fresh requests come
 * from ClientRequestPool when it has one. Each finished request is pushed to the SuperList list
 * named by its queue, or to the "temporary" list when that queue has none. An unfinished request
 * is stored for the key, and the read buffer is returned to ByteBufferPool at the end.
 */
package com.valmeren.applicationconnector.catsclouder.cordysprovider;

import com.valmeren.applicationconnector.catsclouder.ByteBufferPool;
import com.valmeren.applicationconnector.catsclouder.CatsClouderException;
import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.applicationconnector.catsclouder.ClientRequestPool;
import com.valmeren.applicationconnector.catsclouder.SuperList;
import com.valmeren.applicationconnector.catsclouder.interfaces.IBuildClientRequest;
import com.valmeren.applicationconnector.catsclouder.interfaces.IClientRequest;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

/**
 * This class will manage a queue of ClientRequest objects. For each
 * SelectionKey, we will have a corresponding list of requests which will not be
 * complete in the sense that the entire contents of the message passed by the
 * client will not be available inside as a ClientRequest.
 */
public class ClientRequestBuilder implements IBuildClientRequest {

	/**
	 * Holds requests that are not yet complete, one per SelectionKey, between reads.
	 */
	private TempRequestList list = new TempRequestList();
	/**
	 * Name of the fallback list for requests whose queue name has no list of its own in the
	 * SuperList.
	 */
	private String TEMPORARY="temporary";	

	public void buildClientRequest(ByteBuffer mainBuffer, SuperList fullList,
			SelectionKey key) throws CatsClouderException {
		ClientRequest lastReq = null;
		if ((lastReq = list.getLastRequest(key)) != null) {
			lastReq = updateClientRequest(lastReq, mainBuffer);
			//only if a complete request is read
			if (lastReq.CURRENT_STATUS == lastReq.MESSAGE_FULL) { 
				if (fullList.getList(lastReq.getQueueName()) == null) {
					if(CatsClouderLogger.ENABLED)
						CatsClouderLogger.log("nulled:");
					fullList.getList(TEMPORARY).push(lastReq);
				} else {
					fullList.getList(lastReq.getQueueName()).push(lastReq);
					
				}
				// The request is complete, so the key no longer has anything pending.
				list.removeLastRequest(key);
				
			} else {
				list.push(key, lastReq);
			}
		}
		
		// Only the last request parsed from a buffer can be left incomplete, because a request
		// stops short only when the buffer runs out, and that also ends this loop.
		while (mainBuffer.hasRemaining()) {
			lastReq = (ClientRequest) ClientRequestPool.getFreeClientRequest();
			if (lastReq == null) {
				lastReq = new ClientRequest();
			}
			lastReq = updateClientRequest(lastReq, mainBuffer);
			if(lastReq.CURRENT_STATUS == lastReq.MESSAGE_FULL){
				if (fullList.getList(lastReq.getQueueName()) == null) {
					if(CatsClouderLogger.ENABLED)
						CatsClouderLogger.log("nulled:");
					fullList.getList(TEMPORARY).push(lastReq);					
				} else {				
					fullList.getList(lastReq.getQueueName()).push(lastReq);					
				}
				list.removeLastRequest(key);
			} else {
				list.push(key, lastReq);
			}
		}
		// The buffer goes back to the pool here, so the caller must not use mainBuffer after this
		// call.
		mainBuffer.clear();
		ByteBufferPool.putFreeByteBuffer(mainBuffer);
	}

	/** updating the passed in client request 
	 * only updates the partial read-up ranges
	 * chucked in from the readBuffer
	 */
	private ClientRequest updateClientRequest(ClientRequest lastReq,
			ByteBuffer readBuffer) {		
		byte[] temp;
		int numMoreBytesRequired;
		try {
			// The four stages are separate ifs rather than else-ifs, so once a stage fills its
			// field and advances CURRENT_STATUS, the next stage runs in the same call. Example: a
			// fresh request given 20 bytes with queue-name length 6 and size 100 takes 4, 4 and 6
			// bytes to reach status 3. Stage four then takes the last 6 bytes, leaving 94 owed for
			// the next read.
			if (lastReq.CURRENT_STATUS != lastReq.MESSAGE_FULL) { 
				if ((lastReq.CURRENT_STATUS + 1) == lastReq.QUEUE_NAME_LEN_FULL) {
					int numBytesInQueueNameLen = lastReq
							.getNumOfBytesInQueueNameLenArray();
					numMoreBytesRequired = 4 - numBytesInQueueNameLen;
					// Takes whatever is still missing from this field, or all the buffer has left
					// if that is fewer; a short read leaves the request at this stage for the next
					// buffer.
					if(readBuffer.hasRemaining() && numMoreBytesRequired>0){
						if (readBuffer.remaining() >= numMoreBytesRequired) {
							temp = new byte[numMoreBytesRequired];
							readBuffer.get(temp);
							lastReq.setQueueNameLenBytes(temp, temp.length);
						} else {
							temp = new byte[readBuffer.remaining()];
							readBuffer.get(temp);
							lastReq.setQueueNameLenBytes(temp, temp.length);
						}
					} 
				}
				if ((lastReq.CURRENT_STATUS + 1) == lastReq.SIZE_LEN_FULL) {
					int numBytesInSizeArray = lastReq.getNumOfBytesInSizeArray();
					numMoreBytesRequired = 4 - numBytesInSizeArray;
					if(readBuffer.hasRemaining() && numMoreBytesRequired>0){
						if (readBuffer.remaining() >= numMoreBytesRequired) {
							temp = new byte[numMoreBytesRequired];
							readBuffer.get(temp);
							lastReq.setSizeBytes(temp, temp.length);
						} else {
							temp = new byte[readBuffer.remaining()];
							readBuffer.get(temp);
							lastReq.setSizeBytes(temp, temp.length);
						}
					}
				}
				if ((lastReq.CURRENT_STATUS + 1) == lastReq.QUEUE_NAME_FULL) {
					int numBytesInQueueName = lastReq
							.getNumOfBytesInQueueNameArray();
					numMoreBytesRequired = lastReq.getQueueNameLen()
							- numBytesInQueueName;
					if(readBuffer.hasRemaining() && numMoreBytesRequired>0){
						if (readBuffer.remaining() >= numMoreBytesRequired) {
							temp = new byte[numMoreBytesRequired];
							readBuffer.get(temp);
							lastReq.setQueueNameBytes(temp, temp.length);
						} else {
							temp = new byte[readBuffer.remaining()];
							readBuffer.get(temp);
							lastReq.setQueueNameBytes(temp, temp.length);
						}
					}
				}
				if ((lastReq.CURRENT_STATUS + 1) == lastReq.MESSAGE_FULL) {
					int numBytesInMessageArray = lastReq
							.getNumOfBytesInMessageArray();
					numMoreBytesRequired = lastReq.getMessageSize()
							- numBytesInMessageArray;
					if(readBuffer.hasRemaining() && numMoreBytesRequired>0){
						if (readBuffer.remaining() >= numMoreBytesRequired) {
							temp = new byte[numMoreBytesRequired];
							readBuffer.get(temp);
							lastReq.setMessageBytes(temp, temp.length);
						} else {
							temp = new byte[readBuffer.remaining()];
							readBuffer.get(temp);
							lastReq.setMessageBytes(temp, temp.length);
						}
					}
				}
			}
		} catch (Exception e) {
			if(CatsClouderLogger.ENABLED)
		        CatsClouderLogger.logConsole(e);
			// Any exception during parsing reaches the caller as an unchecked
			// IllegalStateException that carries the cause, not as a CatsClouderException.
			throw new IllegalStateException("Unable to parse client request", e);
		}
		return lastReq;
	}

	/**
	 * Discards the key's pending partial request, so the next bytes for that key are parsed as a
	 * new request.
	 */
	public void dropLastRequest(SelectionKey key) {
		list.removeLastRequest(key);
		if(CatsClouderLogger.ENABLED)
			CatsClouderLogger.logConsole(" We have dropped the last request");
	}

	public IClientRequest getLastRequest(SelectionKey key) {
		return list.getLastRequest(key);
	}

	/**
	 * Big-endian encode into a new array each call: 258 gives 00 00 01 02.
	 */
	private static byte[] getBytes(int h) {
		byte temp[] = new byte[4];
		temp[0] = (byte) ((h >>> 24) & 0xff);
		temp[1] = (byte) ((h >>> 16) & 0xff);
		temp[2] = (byte) ((h >>> 8) & 0xff);
		temp[3] = (byte) ((h >>> 0) & 0xff);
		return temp;
	}
	
	/**
	 * Big-endian decode, the inverse of getBytes: 00 00 01 02 gives 258.
	 */
	private static int getInt(byte[] temp) {
		int h2 = ((temp[0] & 0xff) << 24)+((temp[1] & 0xff) << 16)+((temp[2] & 0xff) << 8)+(temp[3] & 0xff);
		return h2;
		
	}	
}
