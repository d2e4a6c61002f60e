package com.valmeren.util;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * This class implements an MRU cache. This cache allows getting of any element to
 * run in constant time. The least recently used element is flushed from the cache
 * if the cache reaches its maximum size.
 *
 * An element is moved to the front of the list by a get() or put() call.
 * <p>
 * If an element is inserted with a key of an existing element, then the new
 * element overwrites the old element and the old element is returned.
 *
 * This implementation does not allow null keys or null values - these will throw
 * a NullPointerException.
 *
 * Implementation-wise, this implementation uses a linked-list and values wrapped
 * in an Entry class to hold the usage order, and a Hashtable for quick access
 * to the entries.
 */

public class MRUCache extends Dictionary
{

	private Entry front;
	private Entry back;
	/**
	 * Kept equal to the number of keys in quickAccess and the number of linked entries.
	 */
	private int size = 0;
	private int maximumSize = 500;
	private Hashtable quickAccess = new Hashtable();

	/**
	 * Creates a new MRU cache. Not very useful to have a maximum size of zero,
	 * but possible.  Also, if one inserts an element into the cache when the
	 * cache is at maximal capacity, the element is inserted, but the cache is
	 * flushed of that one element only.
	 *
	 * @param cacheSize the maximum size that this cache is allowed to grow.
	 */

	public MRUCache(int cacheSize)
	{
		if (cacheSize < 0)
		{
			throw new IllegalArgumentException("MRU Cache must have size >= 0 " +
											   "(specified size: " + cacheSize);
		}
		maximumSize = cacheSize;
	}

	/**
	 * Creates a new MRU cache with the default size (500) for used elements.
	 */
	public MRUCache()
	{
	}

	/**
	 * Returns true if there are no elements in the cache.
	 * @return true if there are no elements in the cache.
	 */
	public boolean isEmpty()
	{
		return size <= 0;
	}

	/**
	 * Removes an element, identified by key, from the cache.
	 * If no element identified by key exists, return null.
	 *
	 * @param key the key for which to retrieve and remove an element.
	 * @return the value removed.
	 */
	public synchronized Object remove(Object key)
	{
		// Hashtable throws NullPointerException for a null key.
		Entry current = (Entry) quickAccess.remove(key);
		if (current != null)
		{
			unlink(current);
			size--;
			return current.element;
		}
		return null;
	}

	/**
	 * Returns size of the this cache.
	 */
	public int size()
	{
		return size;
	}

	/**
	 * Returns the object that is part of this cache.  If the object does not
	 * exist in the cache, return null.
	 *
	 * @param key the key of the element to retrieve.
	 * @return the value of the element retrieved.
	 */
	public synchronized Object get(Object key)
	{
		Entry current = (Entry) quickAccess.get(key);
		if (current != null)
		{
			// The front entry is already the most recent; any other entry is unlinked and relinked
			// at the front.
			if( current != front )
			{
				unlink(current);
				add(current);
			}
			return current.element;
		}
		return null;
	}

	/**
	 * Insert an element into this cache. Any previous value inserted with the
	 * same key will be replaced and returned.
	 *
	 * An attempt to insert a new element into this cache when it is full will
	 * flush out the least recently used element, which is then returned.
	 *
	 * @param key the key of the item to be inserted.
	 * @param element the element to be inserted.
	 * @return the replaced or flushed element, otherwise null.
	 */
	public synchronized Object put(Object key, Object element)
	{
		if (key == null)
		{
			throw new NullPointerException("Null key");
		}
		if (element == null)
		{
			throw new NullPointerException("Null element");
		}
		Entry current = (Entry) quickAccess.get(key);
		// Check if current refers to an existing element
		if (current != null)
		{
			if( current != front )
			{
				unlink(current);
				add(current);
			}
			// Replacing a value leaves size unchanged and returns the old value.
			Object old = current.element;
			current.element = element;
			return old;
		}
		else
		{
			Entry newEntry = new Entry(key, element);
			// The entry is linked and mapped before the size check. With maximumSize 0, it is also
			// back and is evicted at once, and put returns the new element itself.
			add(newEntry);
			quickAccess.put(key, newEntry);
			// On eviction size is not incremented: one entry in, one out. With maximum 2 holding b
			// (back) and a, put c evicts b and size stays 2.
			if ( size >= maximumSize )
			{
				Entry entryToRemove = back;
				quickAccess.remove(back.key);
				return (unlink(entryToRemove)).element;
			}
			else
			{
				size++;
				return null;
			}
		}
	}

	/**
	 * Returns an enumerator over the elements of this MRU cache.
	 *
	 * @return an enumerator over the elements of this MRU cache.
	 */
	public Enumeration elements()
	{
		// Walks from most to least recently used, without synchronization. An entry moved or
		// removed during the walk has next cleared, which ends the walk there.
		return new ElementEnum(front);
	}

	/**
	 * Returns an enumerator over the keys of this MRU cache.
	 *
	 * @return an enumerator over the keys of this MRU cache.
	 */
	public Enumeration keys()
	{
		return new KeyEnum(front);
	}

	/**
	 * Returns a String representation of the cache (a list of elements), from
	 * the most recently used to the least recently used.
	 * @return a string representation of a cache.
	  */
	public String toString(){
		StringBuffer sb = new StringBuffer("{");
		Entry current = front;
		while (current != null)
		{
			if (current != front)
			{
				sb.append(", ");
			}
			sb.append(""+current.key + "=" + current.element);
			current = current.next;
		}
		sb.append("}");
		return sb.toString();
	}

	// Unlink an entry from this linked list
	private Entry unlink(Entry e)
	{
		// End positions are fixed through the back and front fields, interior ones through the
		// neighbours. Clearing e's links lets add reuse it.
		if (e == back)
		{
			back = back.previous;
		}
		else
		{
			e.next.previous = e.previous;
		}
		if (e == front)
		{
			front = front.next;
		}
		else
		{
			e.previous.next = e.next;
		}
		e.previous = null;
		e.next = null;
		return e;
	}

	// Add to a new element to the front of the list
	private void add(Entry entry)
	{
		// Expects an entry with null links, which unlink guarantees for reused entries.
		if (front == null)
		{
			back = entry;
			front = entry;
		}
		else
		{
			front.previous = entry;
			entry.next = front;
			front = entry;
		}
	}

	// Wrapper class around the elements
	private class Entry
	{
		private Object key, element;
		private Entry next, previous;
		Entry(Object k, Object e)
		{
			key = k;
			element = e;
		}
	}

	// Generates a list of keys
	private class KeyEnum implements Enumeration
	{
		private Entry current;
		KeyEnum(Entry e)
		{
			current = e;
		}

		public boolean hasMoreElements()
		{
			return current != null;
		}

		public Object nextElement()
		{
			if (current == null)
			{
				throw new NoSuchElementException();
			}
			Object element = current.key;
			current = current.next;
			return element;
		}

	}

	// Generates a list of elements
	private class ElementEnum implements Enumeration
	{
		private Entry current;

		ElementEnum(Entry e)
		{
			current = e;
		}

		public boolean hasMoreElements()
		{
			return current != null;
		}

		public Object nextElement()
		{
			if (current == null)
			{
				throw new NoSuchElementException();
			}
			Object element = current.element;
			current = current.next;
			return element;
		}
	}
}
