package com.valmeren.tools.ldap.migrate;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * MRUCache will hold a set amount (or less) of elements in the cache which are 
 * ordered on most recent access first.  Gets or puts on elements within the cache
 * shift the elements to the head of the internal list.  If the maximum size of the
 * cache is smaller than the size of the list could be, the least recently used 
 * elements are removed from the cache.
 *
 */
public class MRUCache extends Dictionary {

    /** Reference to the most recently accessed element in the cache */
    private Entry front;

    /** Reference to the least recently accessed element in the cache */
    private Entry back;

    /** Number of elements currently in the cache */
    private int size = 0;

    /** Maximum size of the cache */
    private int maximumSize = 500;
     
    /** Lookup table - optimize the first lookup instead of limiting the keys to the front of
     * the list and making everyone else wind through the most recently accessed.
     */
    private Hashtable quickAccess = new Hashtable();

    /**
     * Constructs an MRU Cache which will only hold up to maximumSize elements
     * in the cache.
     *
     * @param maximumSize maximum size of the cache.
     */
    public MRUCache(int maximumSize) {
        // Negative sizes are rejected; zero is accepted, and put() then returns each new element
        // right away because it is evicted as soon as it is added.
        super();

        if (maximumSize < 0)
            throw new IllegalArgumentException("MRU Cache must have size >= 0 " +
                "(specified size: " + maximumSize);

        // The value 500 set in the field declaration only applies when the no-argument constructor
        // is used.
        this.maximumSize = maximumSize;
    }

    /**
     * Constructs an MRU Cache which holds up to 500 elements.
     */
    public MRUCache() {
        super();
    }

    /**
     * Returns true if no elements are in the cache.
     * 
     * @return boolean indicating if the cache is empty
     */
    public boolean isEmpty() {
        return size <= 0;
    }

    /**
     * Removes the element stored with the specified key.
     * The element is also removed from the cache.
     *
     * @param key key of the element to remove from the cache
     * @return element removed from the cache or null if the cache
     * did not contain an element accessible by the specified key
     */
    public synchronized Object remove(Object key) {
        // The lookup table is cleared first, so once this returns the key is gone even though the
        // list is relinked afterwards.
        Entry current = (Entry)quickAccess.remove(key);
        if (current != null) {
            unlink(current);
            size--;
            return current.element;
        }
        
        return null;
    }

    /**
     * Returns the number of elements currently in the cache.
     * 
     * @return size of the cache
     */
    public int size() {
        return size;
    }

    /**
     * Retrieves the element for the specified key.  If the cache does not
     * contain an element associated with the key, null is returned.
     *
     * @param key key of the element to retrieve
     * @return element stored with the key or null if no element
     * found.
     */
    public synchronized Object get(Object key) {
        // The entry comes from the hash table in constant time, so a hit never walks the list.
        Entry current = (Entry)quickAccess.get(key);
        if (current != null) {
        
            /* unlink and stick on the front */
            if (current != front) {
                // Moving the entry to the front is what keeps back pointing at the least recently
                // used entry for eviction.
                unlink(current);
                add(current);
            }
            
            return current.element;
        }

        return null;
    }

    /**
     * Puts the specified element in the cache with the specified key.
     * If the cache is not full, the size of the cache is increased and
     * null is returned.  If the cache is full, the least recently used
     * element is removed from the cache and returned.
     *
     * @param key key of the element put in the cache
     * @param element element stored with the specified key
     * @return null if the cache had room for the new element or the old
     * element if the cache was full
     */
    public synchronized Object put(Object key, Object element) {
        // Both checks run before any state changes. Without them, a null key would get as far as
        // the Hashtable, which rejects nulls, and the cache could not tell a stored null element
        // from a missing key.
        if (key == null)
            throw new NullPointerException("Null key");
            
        if (element == null)
            throw new NullPointerException("Null element");

        // For an existing key the count stays the same and nothing is evicted. The old element is
        // returned, and the entry moves to the front.
        Entry current = (Entry)quickAccess.get(key);
        if (current != null) {
        
            /* unlink and stick on the front */
            if (current != front) {
                unlink(current);
                add(current);
            }
        
            Object old = current.element;
            current.element = element;
            
            return old;
        }
        
        // The new entry is linked before the capacity check. At the limit the list briefly holds
        // maximumSize + 1 entries. With maximumSize 2 and entries A and B, putting C gives C, B,
        // A; A is evicted and size stays 2.
        Entry newEntry = new Entry(key, element);
        add(newEntry);
        quickAccess.put(key, newEntry);

        // At capacity, size is not incremented, because one entry is added and one is removed.
        if (size >= maximumSize) {

            Entry entryToRemove = back;
            // back.key has to be read before unlink() moves back to the previous entry. With
            // maximumSize 0, back is the entry just added.
            quickAccess.remove(back.key);
            return unlink(entryToRemove).element;
            
        }
        
        size++;
        return null;
    }

    /**
     * Enumeration of all elements in the cache.  'next' elements
     * returned in the Enumeration are the most recently touched on to the
     * least recently touched.
     *
     * @return enumeration of the ordered elements in the cache
     */
    public Enumeration elements() {
        // The enumeration follows the live links rather than a copy. A get or put while it is in
        // use changes what it walks.
        return new ElementEnum(front);
    }
    
    /**
     * Enumeration of keys associated with elements in the cache.  
     * 'next' elements returned in the Enumeration are associated the
     * the most recently touched elements to the least recently touched.
     *
     * @return enumeration of ordered keys for the cache elements
     */
    public Enumeration keys() {
        return new KeyEnum(front);    
    }

    /**
     * Generates a string representation of the MRUCache.  Elements appearing
     * in the string are ordered with the most recently used element first.
     *
     * @return Map ordered with most recently used elements first.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("{");
        Entry current = front;

        while (current != null) {
            if (current != front) {
                sb.append(", ");
            }

            // The "" prefix turns null-safe string concatenation into a String; keys and elements
            // are never null here.
            sb.append("" + current.key + "=" + current.element);
            
            current = current.next;
        }

        sb.append("}");
        
        return sb.toString();
    }

    /**
     * Removes the Entry from the linked list of elements in the cache.
     * The lookup table entry is not removed as this method
     * is expected to be called by another caller who removed the entry
     * from the lookup table.
     *
     * @param entry MRUCache Entry to remove from the linked lists
     * @return entry removed
     */
    private Entry unlink(Entry entry) {

        // The back check comes before the front check. For a single entry, both branches run and
        // front and back become null, which leaves the list empty.
        if (entry == back)
            back = back.previous;
        else
            entry.next.previous = entry.previous;

        if (entry == front)
            front = front.next;
        else 
            entry.previous.next = entry.next;

        // The links are cleared so that add() can reuse the entry without stale neighbours.
        entry.previous = null;
        entry.next = null;
        return entry;
    }

    /**
     * Adds the MRUCache Entry on the front of the internal linked list.
     * This method is expected to be synchronized by another caller.
     *
     * @param newFront Entry to be added to the front of the list
     */
    private void add(Entry newFront) {
        
        // Both ends are set for an empty list; after that, front and back are both non-null or
        // both null.
        if (front == null) {
            back = newFront;
            front = newFront;
            return;
        }
                
        // The old front's previous link must be set before front moves, or unlink() could not
        // reach the preceding entry later.
        front.previous = newFront;
        newFront.next = front;  
        front  = newFront;
    }

    /** 
     * Entry wrapper for elements stored in the MRUCache.  Keys and elements
     * are stored in the Entry and linked to form an ordered list of cached
     * elements.
     */
    private class Entry {

        /** Key of the element associated with this Entry */
        private Object key;

        /** Element stored in this Entry */
        private Object element;

        /** Link to the Entry containing the next less recently accessed element */
        private Entry next;

        /** Link to the Entry containing the next more recently accessed element */
        private Entry previous;

        /**
         * Constructs a new Entry with the specified key and element.  
         * Successive references to this Entry object provide the specified
         * key and element to the caller.
         *
         * @param key key for the stored element
         * @param element element to store
         */
        Entry(Object key, Object element) {
            this.key = key;
            this.element = element;
        }
    }

    /**
     * Enumerates the keys stored within the MRUCache.  Keys provided
     * through calls to nextElement correspond to the most recently accessed
     * element way down to the least recently accessed element (next
     * corresponding to the least recently accessed).
     */
    private class KeyEnum implements Enumeration {

        /** Reference to the current MRUCache Entry */
        private Entry current;

        /**
         * Constructs a new KeyEnum.  Assumes that the first Entry is
         * the Entry for the most recently accessed element.  Enumeration 
         * resulting from this ordering results from most recently accessed Entry
         * to least recently accessed Entry.
         *
         * @param first reference to the first Entry creating the Enumeration
         */
        KeyEnum(Entry first) {
            current = first;
        }

        /**
         * Returns true if more elements are in the enumeration.  
         * <code>nextElement()</code> will return the next available key/element.
         *
         * @return boolean flag indicating if the Enumeration has more Objects
         */
        public boolean hasMoreElements() {
            return current != null;
        }

        /**
         * Returns the next element in the enumeration.
         *
         * @return Object key in the MRUCache enumeration
         */
        public Object nextElement() {

            if (current == null) 
                throw new NoSuchElementException();

            Object element = current.key;
            current = current.next;
            return element;
        }
    }

    /**
     * Enumerates the elements stored within the MRUCache.  Elements
     * provided through calls to nextElement correspond to the most recently accessed
     * element way down to the least recently accessed element (next
     * corresponding to the least recently accessed).
     */
    private class ElementEnum implements Enumeration {

        /** Reference to the current MRUCache Entry */
        private Entry current;

        /**
         * Constructs a new ElementEnum.  Assumes that the first Entry is
         * the Entry for the most recently accessed element.  Enumeration 
         * resulting from this ordering results from most recently accessed Entry
         * to least recently accessed Entry.
         *
         * @param first reference to the first Entry creating the Enumeration
         */
        ElementEnum(Entry first) {
            current = first;
        }

        /**
         * Returns true if more elements are in the enumeration.  
         * <code>nextElement()</code> will return the next available element.
         *
         * @return boolean flag indicating if the Enumeration has more Objects
         */
        public boolean hasMoreElements() {
            return current != null;
        }

        /**
         * Returns the next element in the enumeration.
         *
         * @return Object element stored in the MRUCache enumeration
         */
        public Object nextElement() {
        
            if (current == null) 
                throw new NoSuchElementException();
            
            Object element = current.element;
            current = current.next;
            return element;
        }
    }
}
