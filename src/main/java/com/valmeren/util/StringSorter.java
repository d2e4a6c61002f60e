/*
 * Drains an enumeration, turns each element into its toString() text, and returns a new
 * enumeration over those strings in ascending String.compareTo order, so upper-case letters sort
 * before lower-case ones and duplicates are kept.
 */
package com.valmeren.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A toString() alphabetical ordering of elements in an enumeration.
 *
 * Any objects returned by nextElemnt() are actually the output of toString() on them.
 */
public class StringSorter
{
    private Enumeration e;
    private StringSorter(Enumeration e)
    {
        this.e = e;
    }
    private Enumeration sort()
    {
        Enum enumObj = new Enum();
        while( e.hasMoreElements() )
        {
            ListEntry entry = new ListEntry();
            // A null element throws NullPointerException here, before anything is returned.
            entry.string = e.nextElement().toString();
            if( enumObj.entry == null )
            {
                enumObj.entry = entry;
            }
            else
            {
                // Walks from the head and swaps strings whenever a node holds a larger one than
                // the new entry, so the entry carries the largest string seen to the tail, where
                // it is appended; the next pass reaches the entry itself and stops. Example: list
                // b,d plus c keeps b, swaps at d so that node holds c, then appends the entry now
                // holding d, giving b,c,d.
                ListEntry current = enumObj.entry;
                while( current != null && current != entry )
                {
                    if( current.string.compareTo(entry.string) > 0 )
                    {
                        swap(current,entry);
                    }
                    if( current.next != null )
                    {
                        current = current.next;
                    }
                    else
                    {
                        current.next = entry;
                    }
                }
            }
        }
        return enumObj;
    }

    private void swap(ListEntry le1, ListEntry le2)
    {
        String string1 = le1.string;
        le1.string = le2.string;
        le2.string = string1;
    }

    private class ListEntry
    {
        String string;
        ListEntry next, previous;
    }

    private class Enum implements Enumeration
    {
        ListEntry entry;
        public boolean hasMoreElements()
        {
            return entry != null;
        }
        public Object nextElement()
        {
            if( entry == null )
            {
                throw new NoSuchElementException();
            }
            ListEntry next = entry.next;
            Object toReturn = entry.string;
            entry = next;
            return toReturn;
        }
    }

    public static Enumeration sort(Enumeration e)
    {
        return new StringSorter(e).sort();
    }
}
