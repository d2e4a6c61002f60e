package com.valmeren.transport.msmq;

import com.valmeren.exception.BusException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Stand-in for the Windows message queuing service (MSMQ) that transport/msmq MessageQueue reaches.
 * The queues live in this process: a queue is made when a path name is first opened, and holds the
 * messages written to it until they are read. A handle names one opening of a queue with its access
 * flags; reading waits up to the given time for a message and gives null when none came.
 */
class MSMQHost {
	/** Queues by path name (case-insensitive, as queue path names are). */
	private static final Map<String, LinkedList<byte[]>> queues = new HashMap<>();
	/** Open handles: handle to {path name, flags}. */
	private static final Map<Integer, Object[]> handles = new HashMap<>();
	private static int nextHandle = 1;

	static synchronized int open(String pathName, int flags) throws BusException {
		if ((flags & (MessageQueue.READ_ACCESS | MessageQueue.WRITE_ACCESS)) == 0) {
			throw new BusException("Queue " + pathName + " must be opened for reading or writing");
		}
		String key = pathName.toLowerCase();
		// Unknown queues are created here; MSMQ's MQOpenQueue fails for a queue that does not
		// exist.
		if (!queues.containsKey(key)) {
			queues.put(key, new LinkedList<byte[]>());
		}
		int handle = nextHandle++;
		handles.put(Integer.valueOf(handle), new Object[] { key, Integer.valueOf(flags) });
		return handle;
	}

	static synchronized void close(int handle) {
		handles.remove(Integer.valueOf(handle));
		MSMQHost.class.notifyAll();
	}

	static synchronized void write(int handle, byte[] message) throws BusException {
		LinkedList<byte[]> queue = queueOf(handle, MessageQueue.WRITE_ACCESS);
		queue.addLast(message.clone());
		MSMQHost.class.notifyAll();
	}

	static synchronized byte[] read(int handle, int timeout) throws BusException {
		// A negative timeout gives null at once; for MSMQ, INFINITE (-1) waits forever.
		long end = System.currentTimeMillis() + timeout;
		while (true) {
			LinkedList<byte[]> queue = queueOf(handle, MessageQueue.READ_ACCESS);
			if (!queue.isEmpty()) {
				return queue.removeFirst();
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			try {
				MSMQHost.class.wait(left);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				throw new BusException("Reading from the queue was interrupted");
			}
		}
	}

	private static LinkedList<byte[]> queueOf(int handle, int access) throws BusException {
		Object[] open = handles.get(Integer.valueOf(handle));
		if (open == null) {
			throw new BusException("Queue handle " + handle + " is not open");
		}
		if ((((Integer) open[1]).intValue() & access) == 0) {
			throw new BusException("Queue " + open[0] + " was not opened for "
					+ (access == MessageQueue.READ_ACCESS ? "reading" : "writing"));
		}
		return queues.get(open[0]);
	}
}
