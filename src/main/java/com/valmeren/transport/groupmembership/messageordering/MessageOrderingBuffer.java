package com.valmeren.transport.groupmembership.messageordering;

import com.valmeren.transport.groupmembership.GroupMembershipException;
import com.valmeren.transport.groupmembership.messages.IRegularMessage;
import com.valmeren.transport.groupmembership.util.RMPLogger;
import com.valmeren.util.logger.CordysLogger;

/**
 * The actual Message Ordering implementation. See algorithm documentation for a thorough discussion of how this
 * works. This implementation is used both for the regular queue and the transitional queue.
 *  
 */
public class MessageOrderingBuffer {
	/**
	 * This logger is shared with MessageOrderer, which writes its traces through it too.
	 */
	public static CordysLogger orderingTraceLogger = RMPLogger.getOrderingTraceLogger();
	private int m_startOffset;
	private long m_startIndex;
	private long m_lowWaterIndex;
	private long m_highWaterIndex;
	private long m_safeIndex;
	private long m_lastDeleted;
	private int m_count;
	private long m_total;
	private IRegularMessage[] m_buffer;
	private final int m_capacity;

	/**
	 * Instantiate a new Ordering List with sequence numbers starting at 0.
	 * 
	 * @param capacity
	 *            The capacity of this list.
	 * @see #MessageOrderingBuffer(int,long)
	 */
	public MessageOrderingBuffer(int capacity) {
		this(capacity, 0L);
	}

	/**
	 * Instantiate a new Ordering List with sequence numbers starting at the supplied value.
	 * 
	 * @param capacity
	 *            The capacity of this list.
	 * @param startIndex
	 *            The starting message sequence number.
	 */
	public MessageOrderingBuffer(int capacity, long startIndex) {
		// A non-positive capacity falls back to 10 instead of failing.
		if (capacity <= 0) {
			capacity = 10;
		}
		m_capacity = capacity;
		m_buffer = new IRegularMessage[m_capacity];
		m_count = 0;
		m_total = 0;
		m_startOffset = 0;
		m_startIndex = startIndex;
		// All marks start one below the first expected sequence number, meaning nothing has been
		// received, agreed, delivered or freed yet.
		long previousIndex = m_startIndex - 1;
		m_lastDeleted = previousIndex;
		m_highWaterIndex = previousIndex;
		m_lowWaterIndex = previousIndex;
		m_safeIndex = m_lowWaterIndex;
	}

	/**
	 * Get the number of messages currently being handled by the Message Ordering object.
	 * 
	 * @return The number of messages currently being handled by the Message Ordering object.
	 */
	public int getCount() {
		return m_count;
	}

	/**
	 * Get the capacity of the buffer.
	 * 
	 * @return
	 */
	public int getCapacity() {
		return m_capacity;
	}

	/**
	 * Get the total number of messages added so far to the Message Ordering object.
	 * 
	 * @return The total number of messages added so far to the Message Ordering object.
	 */
	public long getTotal() {
		return m_total;
	}

	/**
	 * Get the Low Water Index for this object (see ''Message Ordering Algorithm'' documentation for details).
	 * 
	 * @return The Low Water Index for this object (see ''Message Ordering Algorithm'' documentation for details)
	 */
	public long getLowWaterIndex() {
		return m_lowWaterIndex;
	}

	/**
	 * Get the High Water Index for this object (see ''Message Ordering Algorithm'' documentation for details).
	 * 
	 * @return The High Water Index for this object (see ''Message Ordering Algorithm'' documentation for details)
	 */
	public long getHighWaterIndex() {
		return m_highWaterIndex;
	}

	/**
	 * Get the Start Index for this object, i.e. the index of the next message to be delivered.
	 * 
	 * @return The Start Index for this object, i.e. the index of the next message to be delivered.
	 */
	public long getStartIndex() {
		return m_startIndex;
	}

	/**
	 * Get the "Agreed Number" for this object (see below for details).
	 * 
	 * @return The "Agreed Number" for this object.
	 */
	public int getAgreedNumber() {
		int i;
		synchronized (this) {
			i = (int) (m_lowWaterIndex - m_startIndex + 1);
		}
		return i;
	}

	/**
	 * Get the Safe Index of all messages that have been delivered (see below for details).
	 * 
	 * @return The Safe Index of the last message that has been delivered.
	 */
	public long getSafeIndex() {
		synchronized (this) {
			return m_safeIndex;
		}
	}

	/**
	 *  Inform the Message Ordering object to advance the safe index (see below for details).
	 *   
	 * @param value
	 */
	public void setSafeIndex(long value) {
		synchronized (this) {
			m_safeIndex = value;
			freeUpBuffer();
		}
	}
	
	/**
	 * Free up the buffer slots of messages that have been delivered and are up to the safe index.
	 */
	private void freeUpBuffer() {
        // Only slots below both the start index and the safe index can be reused. Delivered but
        // not yet safe messages stay buffered so they can still be retransmitted. Example: start
        // 10, safe 6 and lastDeleted 3 clear indexes 4 to 6.
        long endMark = Math.min(m_startIndex, m_safeIndex+1);
        int numberToClean = (int) (endMark - (m_lastDeleted+1));
        if(numberToClean==0)
        	return;
        // The loop clears backwards from the slot just before endMark, wrapping below zero to the
        // end of the array.
        int endMarkOffset = index2Offset(endMark) - 1;
        long beginMarkIndex = offset2Index(endMarkOffset+1);
        for(int i=0;i<numberToClean;i++) {
        	int deletedOffset = endMarkOffset - i;
        	if(deletedOffset<0)
        		deletedOffset+=m_capacity;
        	m_buffer[deletedOffset] = null;
        }
        // m_count counts buffered slots, not undelivered messages, so it only drops when slots are
        // freed here.
        m_lastDeleted += numberToClean;
        m_count -= numberToClean;
	}

	/**
	 * Convert an absolute index to an offset in the buffer.
	 * @param index
	 * @return
	 */
	private int index2Offset(long index) {
		long theFirstAvailable = m_lastDeleted + 1;
		int offset = (int)(index - theFirstAvailable);
		
		// An index before the first available one, or more than capacity past it, yields -1.
		// Callers that index the array with it get an exception, which get() turns into null.
		if(offset<0||offset>m_capacity)
			return -1;
		
		// m_startOffset is the slot of m_startIndex, so the first available index sits
		// (m_startIndex - theFirstAvailable) slots before it, wrapped once in either direction.
		int realOffset = offset + m_startOffset - (int)(m_startIndex - theFirstAvailable);
		if(realOffset>=m_capacity)
			realOffset-=m_capacity;
		if(realOffset<0)
			realOffset+=m_capacity;
		return realOffset;
	}
	
	/**
	 * Convert an absolute offset in the buffer to an index.
	 * @param offset
	 * @return
	 */
	private long offset2Index(int offset) {
		if(offset < 0 || offset>=m_capacity)
			return -1;
		long theFirstAvailable = m_lastDeleted + 1;
		int diff = offset - m_startOffset + (int)(m_startIndex - theFirstAvailable);
		if(diff<0)
			diff+=m_capacity;
		if(diff>=m_capacity)
			diff-=m_capacity;
		return theFirstAvailable + diff;
	}

	/**
	 * Add a new message to the Message Ordering list.
	 * 
	 * @param msg
	 *            the new message. NOTE: if msgID is not higher than the Start Index, or the specified message id is
	 *            already in the list, this rogue msg is ignored.
	 * @throws GroupMembershipException
	 *             thrown if there is no more room left in the queue.
	 * @return true if the message has been successfully added to the queue.
	 */
	public boolean add(IRegularMessage msg) throws GroupMembershipException {
		synchronized (this) {
			if (msg == null) {
				return false;
			}
			// The sequence number is the absolute index; everything below derives ring offsets
			// from its distance to m_startIndex and m_lastDeleted.
			long index = msg.getSequenceNr();
			int offset = (int) (index - m_startIndex);
			// Messages below the start index were already delivered, so a late or repeated copy is
			// dropped rather than stored.
			if (offset < 0) {
				return false;
			}
			// A slot is only free once freeUpBuffer has moved m_lastDeleted past it, so an index
			// more than capacity ahead of the last freed one would land on a live slot. Example:
			// capacity 1100 and m_lastDeleted 9 reject index 1110 but accept 1109.
			if ((index - m_lastDeleted) > m_capacity) {
				throw new GroupMembershipException("Buffer overflow in the Message Ordering Buffer (Capacity: "
						+ m_capacity + ")");
			}
			int realOffset = offset + m_startOffset;
			if (realOffset >= m_capacity) {
				realOffset -= m_capacity;
			}
			// An occupied slot means this index is already buffered, so duplicates leave the
			// counters untouched and return false.
			if (m_buffer[realOffset] != null) {
				return false;
			}
			m_buffer[realOffset] = msg;
			m_count++;
			m_total++;
			// Fix up the high water index appropriately.
			if (m_highWaterIndex < index) {
				m_highWaterIndex = index;
			}
			// Fix up the low water index appropriately.
			if (m_lowWaterIndex + 1 == index) {
				int diff = (int) (m_highWaterIndex - index);
				int i;
				for (i = 0; i <= diff; i++) {
					int checkOffset = realOffset + i;
					if (checkOffset >= m_capacity) {
						checkOffset -= m_capacity;
					}
					if (m_buffer[checkOffset] == null) {
						break;
					}
				}
				// The loop either breaks at the first empty slot or runs past diff, so i - 1 is
				// the last contiguous index. A message filling no gap leaves the low water index
				// unchanged.
				m_lowWaterIndex = index + i - 1;
			}
		}
		return true;
	}

	/**
	 * Remove all messages that can be delivered and return them to the caller.
	 * 
	 * @return The set of all deliverable messages.
	 */
	public IRegularMessage[] deliver() {
		synchronized (this) {
			// The agreed number counts the contiguous run from the start index up to the low water
			// index, so every slot read below is non-null.
			IRegularMessage[] buf = new IRegularMessage[getAgreedNumber()]; //which is all deliverable
			int i;
			for (i = 0; i < buf.length; i++) {
				int checkOffset = m_startOffset + i;
				if (checkOffset >= m_capacity) {
					checkOffset -= m_capacity;
				}
				// Delivery stops at the first message that asks for safe delivery and is not yet
				// covered by the safe index. Later messages wait even if they are agreed, which
				// keeps the total order.
				if (m_buffer[checkOffset].getDelivery().isSafe()
						&& m_buffer[checkOffset].getSequenceNr() > getSafeIndex()) {
					break;
				}
				buf[i] = m_buffer[checkOffset];

			}
			IRegularMessage[] delivery;
			if (i == buf.length) {
				delivery = buf;
			} else {
				delivery = new IRegularMessage[i];
				System.arraycopy(buf, 0, delivery, 0, delivery.length);
			}
			// The start index and offset advance together so that index2Offset stays consistent.
			// freeUpBuffer is called afterwards so that newly delivered, already safe slots are
			// released at once.
			m_startIndex += delivery.length;
			m_startOffset += delivery.length;
			if (m_startOffset >= m_capacity) {
				m_startOffset -= m_capacity;
			}
			freeUpBuffer();
			return delivery;
		}
	}

	/**
	 * Return an array containing the sequence numbers of all of the messages that this instance of the ring is missing.
	 * 
	 * @return An array containing the sequence numbers of all of the messages that this instance of the ring is missing.
	 */
	public long[] getMissingIndexes() {
		long[] missingIndexes = new long[m_buffer.length];
		long[] result = null;
		synchronized (this) {
			int cursor = 0;
			// The loop stops before the high water index because that index is always buffered.
			// The gaps can only lie between the low and high water marks.
			for (long i = m_lowWaterIndex + 1; i < m_highWaterIndex; i++) {
				if (m_buffer[index2Offset(i)]==null) {
					missingIndexes[cursor++] = i;
				}
			}
			result = new long[cursor];
			System.arraycopy(missingIndexes, 0, result, 0, cursor);
			return result;
		}
	}

	/**
	 * Retrieve a buffered message.
	 * 
	 * @param index
	 *            The index to be retrieved.
	 * @return If this {@link MessageOrderingBuffer} class has the specified message in its queue, the message with the specified index; otherwise
	 *         null is returned.
	 */
	public IRegularMessage get(long index) {
		IRegularMessage ret = null;
		synchronized (this) {
			try {
				ret = m_buffer[index2Offset(index)];
			} catch (Throwable t) {
				// If we messed with the offset incorrectly, just return null
			}
		}
		return ret;
	}
}
