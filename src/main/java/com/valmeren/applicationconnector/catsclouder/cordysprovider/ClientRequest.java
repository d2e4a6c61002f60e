/*
 * Assembles one client request from bytes that may arrive split across many reads. The layout is a
 * 4-byte big-endian queue-name length, a 4-byte big-endian message size, the queue name, then the
 * message. The setters must be called in that order; each counts how many bytes of its field have
 * arrived and moves CURRENT_STATUS through 1 to 4 once the field is whole. From the queue-name
 * stage on, the header and every byte are also written into a pooled ByteBuffer, which getMessage
 * and getRequestAsBytes read back. expire readies the object for reuse, and deAllocateResources
 * hands the buffer back to ByteBufferPool.
 */
package com.valmeren.applicationconnector.catsclouder.cordysprovider;

import com.valmeren.applicationconnector.catsclouder.ByteBufferPool;
import com.valmeren.applicationconnector.catsclouder.interfaces.IClientRequest;

import java.nio.ByteBuffer;

public class ClientRequest extends IClientRequest {

	private String queueNameAsString;

	private ByteBuffer completeRequest = null;


	/**
	 * Four-byte scratch array shared by the partial assembly of both length fields and by
	 * getBytes.
	 */
	private byte[] tempHolder = null;		
	private int i_queueNameLen = -1;
	private int i_size = -1;
	private int i_totSize;
	private int sizePointer = 0;
	private int queueNameLenPointer = 0;
	private int queueNamePointer = 0;
	private int messagePointer = 0;

	private byte[] queueName;

	public static final int QUEUE_NAME_LEN_FULL = 1;
	public static final int SIZE_LEN_FULL = 2;
	public static final int QUEUE_NAME_FULL = 3;
	public static final int MESSAGE_FULL = 4;
	/**
	 * 0 means nothing is complete; otherwise it holds the last complete stage, from
	 * QUEUE_NAME_LEN_FULL up to MESSAGE_FULL.
	 */
	public int CURRENT_STATUS=0;

	public String getQueueName(){
		if(CURRENT_STATUS>=QUEUE_NAME_FULL){
			String queue = new String(queueName);
			return queue;
		} else {
			return null;
		}
	}
	
	public String getMessage() {	
		if(CURRENT_STATUS>=MESSAGE_FULL){
			int currPos = completeRequest.position();
			byte[] temp = new byte[i_size];
			// The message starts after the 8 header bytes and the queue name: for a queue-name
			// length of 6 that is offset 14. The write position is restored afterwards so later
			// puts are not disturbed.
			completeRequest.position(8+i_queueNameLen);
			completeRequest.get(temp);
			completeRequest.position(currPos);
			return new String(temp);
		}
		return null;
	}

	public String getRequestAsString() {
		return getMessage();
	}

	public byte[] getRequestAsBytes() {
		// Call only once complete: flip sets the limit to the bytes written and the position to
		// zero, so the result holds header, queue name and message, and any later put would
		// overwrite from the start.
		completeRequest.flip(); //flipping has been done on the assumption that we will not add anything to the ByteBuffer in this stage
		byte[] temp = new byte[completeRequest.remaining()];
		completeRequest.get(temp);
		return temp;
	}	

	public void setQueueNameLenBytes(byte[] inputQueueNameLen, int numOfBytes){
		// A whole 4-byte chunk is decoded directly; a smaller chunk is copied into tempHolder at
		// the current fill offset, so chunks of 1 then 3 bytes land at offsets 0 and 1 to 3.
		if(numOfBytes == 4){
			i_queueNameLen = getInt(inputQueueNameLen);
			CURRENT_STATUS=QUEUE_NAME_LEN_FULL;
		} else {
			if(tempHolder==null){
				tempHolder = new byte[4];
			}
			System.arraycopy(inputQueueNameLen, 0, tempHolder, queueNameLenPointer, numOfBytes);

		}
		queueNameLenPointer += numOfBytes;
		if(queueNameLenPointer == 4){
			// Skips decoding when the field arrived in one 4-byte chunk and was already decoded
			// above.
			if(i_queueNameLen==-1){
				i_queueNameLen = getInt(tempHolder);
			}
			CURRENT_STATUS=QUEUE_NAME_LEN_FULL;
		}
	}

	public void setSizeBytes(byte[] inputSize, int numOfBytes){
		if(numOfBytes == 4){
			i_size = getInt(inputSize);
			CURRENT_STATUS=SIZE_LEN_FULL;
		} else {
			if(tempHolder==null){
				tempHolder = new byte[4];
			}
			System.arraycopy(inputSize, 0, tempHolder, sizePointer, numOfBytes);
		}	
		sizePointer += numOfBytes;
		if(sizePointer == 4){
			// The same -1 check keeps a size decoded from a whole chunk from being recomputed from
			// tempHolder.
			if(i_size==-1){
				i_size = getInt(tempHolder);
			}
			CURRENT_STATUS=SIZE_LEN_FULL;
		}
	}

	public void setQueueNameBytes(byte[] inputQueueName, int numOfBytes){			
		if(queueName==null || queueName.length != i_queueNameLen){
			queueName = new byte[i_queueNameLen];
		}
		// For example, a queue-name length of 6 and a message size of 100 need 114 bytes.
		i_totSize = i_queueNameLen+i_size + 8;//8 is to account for the 2 4-byte integers
		// Keeps the current buffer when it is large enough; otherwise returns it to the pool and
		// takes another for the new total.
		if(completeRequest==null || completeRequest.capacity() < i_totSize){
			if(completeRequest!=null){
				ByteBufferPool.putFreeByteBuffer(completeRequest);
			}
			completeRequest = ByteBufferPool.getFreeByteBuffer(i_totSize);
		}
		// Headers are written only with the first queue-name chunk. getBytes refills the shared
		// tempHolder, which is fine here because both lengths are already decoded and put copies
		// the bytes at once.
		if(queueNamePointer==0){
			completeRequest.put(getBytes(i_queueNameLen));
			completeRequest.put(getBytes(i_size));
		}
		completeRequest.put(inputQueueName,0,numOfBytes);
		System.arraycopy(inputQueueName, 0, queueName, queueNamePointer, numOfBytes);

		queueNamePointer += numOfBytes;
		if(queueNamePointer == i_queueNameLen)
			CURRENT_STATUS=QUEUE_NAME_FULL;
	}

	public void setMessageBytes(byte[] inputMessage, int numOfBytes){	

		// Relies on setQueueNameBytes having allocated completeRequest and written the header
		// first.
		completeRequest.put(inputMessage,0,numOfBytes);
		messagePointer+=numOfBytes;

		if(messagePointer == i_size)
			CURRENT_STATUS=MESSAGE_FULL;

	}

	public int getNumOfBytesInSizeArray(){
		return sizePointer;
	}

	public int getNumOfBytesInQueueNameArray(){
		return queueNamePointer;
	}

	public int getNumOfBytesInQueueNameLenArray(){
		return queueNameLenPointer;
	}	

	public int getNumOfBytesInMessageArray(){
		return messagePointer;
	}		

	public boolean isSizeFull(){
		return sizePointer==4?true:false;
	}

	public boolean isMessageFull(){
		return messagePointer==i_size?true:false;
	}	

	public boolean isQueueNameFull(){
		return queueNamePointer==i_queueNameLen?true:false;
	}	

	public boolean isQueueNameLenFull(){
		return queueNameLenPointer==4?true:false;
	}		
	
	public int getCurrentStatus(){
		return CURRENT_STATUS;
	}	
	
	public int getMessageSize(){
		return i_size;
	}

	public int getQueueNameLen() {
		return i_queueNameLen;
	}	
	
	/**
	 * Keeps the queueName array and completeRequest so the next request can reuse them; clear
	 * resets position and limit without releasing the buffer.
	 */
	public void expire(){
		sizePointer = 0;
		queueNameLenPointer = 0;
		queueNamePointer = 0;
		messagePointer = 0;				
		i_queueNameLen=-1;
		i_size = -1;
		completeRequest.clear();
		CURRENT_STATUS=0;		
	}
	
	public void deAllocateResources() {
		ByteBufferPool.putFreeByteBuffer(completeRequest);
	}

	/**
	 * Big-endian decode: bytes 00 00 01 02 give 258.
	 */
	private static int getInt(byte[] temp) {
		int h2 = ((temp[0] & 0xff) << 24)+((temp[1] & 0xff) << 16)+((temp[2] & 0xff) << 8)+(temp[3] & 0xff);
		return h2;
	}
	
	/**
	 * Big-endian encode into the shared tempHolder, so the result must be used before the next
	 * call overwrites it.
	 */
	private byte[] getBytes(int v) {
		if(tempHolder==null){
			tempHolder = new byte[4];
		}
		tempHolder[0] = (byte)(0xff & (v >> 24));
		tempHolder[1] = (byte)(0xff & (v >> 16));
		tempHolder[2] = (byte)(0xff & (v >> 8));
		tempHolder[3] = (byte)(0xff & v);    
		return tempHolder;
	}
}
