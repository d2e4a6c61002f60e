/*
 * Keeps objects in insertion order as a singly linked chain from front to end, and hands them out
 * through an Enumeration that walks from the front. Adding appends at the end in constant time,
 * while removal scans the whole chain. No synchronization is done, so threads sharing one list
 * must guard it themselves.
 */
package com.valmeren.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This class implements an LinkedList
 *
 */

public class LinkedList
{
    private Entry front,end;

    private class Entry
    {
        Object object;
        Entry next;
        private Entry(Object o)
        {
            object = o;
        }
    }

    /**
     * Captures the front entry when elements() is called and follows next links, throwing
     * NoSuchElementException once the chain runs out.
     */
    private class Enumerator implements Enumeration
    {
        Entry current = LinkedList.this.front;

        public boolean hasMoreElements()
        {
            return current != null;
        }

        public Object nextElement()
        {
            if( current == null )
            {
                throw new NoSuchElementException();
            }

            Object object = current.object;
            current = current.next;
            return object;
        }

    }

    public void add(Object object)
    {
        Entry entry = new Entry(object);
        // An empty list gets the entry as both front and end; otherwise only the end moves.
        if( front == null )
        {
            end = entry;
            front = entry;
        }
        else
        {
            end.next = entry;
            end = entry;
        }
    }

    /**
     * Scans the whole chain and unlinks each entry holding this very reference, compared with ==
     * rather than equals, so equal but distinct objects stay. Removing an object that is not
     * present leaves the list unchanged.
     */
    public void remove(Object object)
    {
        Entry entry = front;
        Entry previous = front;
        while( entry != null )
        {

            if( entry.object == object )
            {
                if( entry == front && entry == end)
                {
                    end = null;
                    front = null;
                }
                else if( entry == front )
                {
                    front = front.next;
                }
                else if( entry == end )
                {
                    previous.next=null;
                    end = previous;
                }
                else
                {
                    previous.next = entry.next;
                }
            }
            else
            {
                previous = entry;
            }
            entry = entry.next;
        }
    }

    public Enumeration elements()
    {
        return new Enumerator();
    }
}
