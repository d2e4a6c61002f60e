/*
 * Frames queue messages on a stream and rebuilds them from non-blocking reads. Each frame is two
 * big-endian 4-byte ints, the queue name length and the message length, followed by the name bytes
 * and the message bytes. write and syncRead work on blocking streams. read parses whatever bytes a
 * channel read delivered and keeps a half-parsed ClientRequest per SelectionKey in the static
 * list, so the next read for that key resumes it.
 */
package com.valmeren.transport.catsclouder;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.applicationconnector.catsclouder.ClientRequestPool;
import com.valmeren.applicationconnector.catsclouder.cordysprovider.ClientRequest;
import com.valmeren.transport.Message;
import com.valmeren.util.Queue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

/**
 * A very simple protocol to write CAT's messages to the MB
 */
class CatsQueueProtocol {
	static TempRequestList list = new TempRequestList();
	public static void write(DataOutputStream out, String queueName, Message m) throws IOException {
		byte[] queueNameBytes = queueName.getBytes();
		byte[] msgBuff = m.getText();
		int actualPacketSize = msgBuff.length;
		// Locking the stream keeps frames from concurrent writers from interleaving, and flush
		// sends each frame at once. Example: queue name "orders" with a 100-byte message gives 4 +
		// 4 + 6 + 100 = 114 bytes.
		synchronized (out) {
			out.writeInt(queueNameBytes.length);
			out.writeInt(actualPacketSize);
			out.write(queueNameBytes, 0, queueNameBytes.length);
			out.write(msgBuff, 0, actualPacketSize);
			out.flush();
		}
	}

	public static Message syncRead(DataInputStream din) throws IOException, SocketClosedException {
		int queueNameLen = din.readInt();
		int messageSizeLen = din.readInt();
		byte[] queueName = readBytes(din, queueNameLen);
		byte[] message = readBytes(din, messageSizeLen);
		return new Message(message);
	}

	private static byte[] readBytes(DataInputStream din, int len) throws IOException {
		if (len < 0) {
			throw new IOException("Invalid length " + len);
		}
		// Capping the chunk at 8192 avoids allocating a large declared length up front. Example:
		// len 20000 reads up to 8192, 8192, then 3616 bytes. A zero length skips the loop and
		// returns an empty array.
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0) {
			int n = din.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}
	
	/**
	 * The buffer's position-to-limit range must hold the bytes just received. They are all
	 * consumed, and the buffer is then cleared for the next read.
	 */
	public static void read(ByteBuffer mainBuffer, Queue queue, SelectionKey key) throws IOException {
		try {
			ClientRequest lastReq = null;
			if((lastReq = list.getLastRequest(key)) != null) {
				lastReq = updateClientRequest(lastReq, mainBuffer);
				// Status 4 marks a complete frame, which goes on the queue while the key's pending
				// entry is dropped. Otherwise the request is stored again to wait for more bytes.
				if(lastReq.CURRENT_STATUS == 4) {
					queue.put(lastReq);
					list.removeLastRequest(key);
				}
				else {
					list.push(key, lastReq);
				}
			}
			// One buffer can hold several whole frames plus the head of another. Each new frame
			// reuses a pooled request when one is free.
			while(mainBuffer.hasRemaining()) {
				lastReq = (ClientRequest)ClientRequestPool.getFreeClientRequest();
				if(lastReq == null)
					lastReq = new ClientRequest();
				lastReq = updateClientRequest(lastReq, mainBuffer);
				if(lastReq.CURRENT_STATUS == 4) {
					queue.put(lastReq);
					list.removeLastRequest(key);					
				}
				else {
					list.push(key, lastReq);
				}
			}
			mainBuffer.clear();
		}catch(Exception e) {
			CatsClouderLogger.logConsole(e);
			throw e;
		}
	}
	
	private static ClientRequest updateClientRequest(ClientRequest lastReq, ByteBuffer readBuffer) {
		try {
			// The phases are separate ifs, not else-ifs, so when a setter advances CURRENT_STATUS
			// the same call moves on to the next field with the bytes still left.
			if(lastReq.CURRENT_STATUS != 4) {
				if((lastReq.CURRENT_STATUS+1) == 1) {
					int numBytesInQueueNameLen = lastReq.getNumOfBytesInQueueNameLenArray();
					int numMoreBytesRequired = 4 - numBytesInQueueNameLen;
					byte[] queueNameLenLeftOver = new byte[numMoreBytesRequired];
					// Each phase takes what it still needs, or everything left if that is less.
					// Example: with 1 of 4 length bytes stored and 2 remaining, both are taken and
					// a later read supplies the last one.
					if(readBuffer.hasRemaining() && numMoreBytesRequired > 0) {
						if(readBuffer.remaining() >= (numMoreBytesRequired)) {
							byte[] temp = new byte[numMoreBytesRequired];
							readBuffer.get(temp);
							lastReq.setQueueNameLenBytes(temp, temp.length);
						}
						else {
							byte[] temp = new byte[readBuffer.remaining()];
							readBuffer.get(temp);
							lastReq.setQueueNameLenBytes(temp, temp.length);
						}
					}
				}if((lastReq.CURRENT_STATUS+1) == 2) {
					int numBytesInSizeArray = lastReq.getNumOfBytesInSizeArray();
					int numMoreBytesRequired = 4 - numBytesInSizeArray;
					byte[] sizeLeftOver = new byte[numMoreBytesRequired];
					if(readBuffer.hasRemaining() && numMoreBytesRequired > 0) {
						if(readBuffer.remaining() >= (numMoreBytesRequired)) {
							byte[] temp = new byte[numMoreBytesRequired];
							readBuffer.get(temp);
							lastReq.setSizeBytes(temp, temp.length);
						}
						else {
							byte[] temp = new byte[readBuffer.remaining()];
							readBuffer.get(temp);
							lastReq.setSizeBytes(temp, temp.length);
						}
					}
				}if((lastReq.CURRENT_STATUS+1) == 3) {
					int numBytesInQueueName = lastReq.getNumOfBytesInQueueNameArray();
					int numMoreBytesRequired = lastReq.getQueueNameLen() - numBytesInQueueName;
					if(readBuffer.hasRemaining() && numMoreBytesRequired > 0) {
						if(readBuffer.remaining() >= (numMoreBytesRequired)) {
							byte[] temp = new byte[numMoreBytesRequired];
							readBuffer.get(temp);
							lastReq.setQueueNameBytes(temp, temp.length);
						}
						else {
							byte[] temp = new byte[readBuffer.remaining()];
							readBuffer.get(temp);
							lastReq.setQueueNameBytes(temp, temp.length);
						}
					}
				}if((lastReq.CURRENT_STATUS+1) == 4) {
					int numBytesInMessageArray = lastReq.getNumOfBytesInMessageArray();
					int numMoreBytesRequired = lastReq.getMessageSize() - numBytesInMessageArray;
					if(readBuffer.hasRemaining() && numMoreBytesRequired > 0) {
						if(readBuffer.remaining() >= (numMoreBytesRequired)) {
							byte[] temp = new byte[numMoreBytesRequired];
							readBuffer.get(temp);
							lastReq.setMessageBytes(temp, temp.length);
						}
						else {
							byte[] temp = new byte[readBuffer.remaining()];
							readBuffer.get(temp);
							lastReq.setMessageBytes(temp, temp.length);
						}
					}
				}
			}
		}catch(Exception e) {
			CatsClouderLogger.logConsole(e);
			throw new IllegalStateException("Unable to parse client request", e);
		}
		return lastReq;
	}
	
	public static void removeLastRequest(SelectionKey key) {
		list.removeLastRequest(key);
	}
	
	private static int getInt(byte[] temp)
	{
	  int value = (temp[0]&0xff)<<24 |
	    (temp[1]&0xff)<<16 |
	    (temp[2]&0xff)<<8 |
	    (temp[3]&0xff);
	  return value;
	}
}
