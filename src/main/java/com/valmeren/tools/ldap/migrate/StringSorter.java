package com.valmeren.tools.ldap.migrate;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Sorts the string representations of the elements of an enumeration.
 *
 */
public class StringSorter {

    private Enumeration e;
    private ListEntry first;
    
    private StringSorter(Enumeration e) {
        this.e = e;
    }
    
    /**
     * Sorts the elements contained in the enumeration specified to the constructor.
     * 
     * @return enumeration of sorted elements
     */
    private Enumeration sort() {
        // The input enumeration is fully consumed before the sorted one is returned.
        Enum enums = new Enum();
        
        while (e.hasMoreElements()) {
            ListEntry entry = new ListEntry();
            // A null element throws NullPointerException here.
            entry.string = e.nextElement().toString();
            
            if (enums.entry == null) {
                enums.entry = entry;
                continue;
            }
            
            // An insertion sort on the string values: quadratic in the number of elements.
            ListEntry current = enums.entry;
            
            // Walk the list, carrying the larger string along in the new entry,
            // which is appended at the end.
            while ((current != null) && (current != entry)) { 
                // Only a strictly greater string is swapped, so entry always carries the largest
                // string seen so far. Equal strings keep their arrival order. Starting from b, d
                // and adding c: at d the strings swap, giving b, c, then d is appended.
                if (current.string.compareTo(entry.string) > 0) 
                    swap(current, entry);
                
                // After the append, the next pass compares against the appended entry itself and
                // then steps onto it, which ends the loop.
                if (current.next != null)
                    current = current.next;
                else
                    current.next = entry;
            }
        }
        
        return enums;
    }
    
    /**
     * Swaps the string values in the supplied list entries
     * 
     * @param le1 first list entry to swap
     * @param le2 second list entry to swap
     */
    private void swap(ListEntry le1, ListEntry le2) {
        String string = le1.string;
        le1.string = le2.string;
        le2.string = string;
    }
    
    private class ListEntry {
        String string;
        ListEntry next;
        ListEntry previous;
    }
    
    /**
     * Basic Enumeration class holding a reference to a ListEntry.  Elements returned by 
     * calls to nextElement() are sorted as the order they are maintained within the
     * list. 
     *
     * @see com.valmeren.tools.ldap.migrate.StringSorter.ListEntry
     */
    private class Enum implements Enumeration {
        ListEntry entry;

        public boolean hasMoreElements() {
            return entry != null;
        }

        public Object nextElement() {
            if (entry == null) throw new NoSuchElementException();

            ListEntry next = entry.next;
            Object toReturn = entry.string;
            entry = next;
            return toReturn;
        }
    }
    
    /**
     * Returns a sorted enumeration of the enumeration specified.
     * Calls to nextElement provide sorted elements in the nature of 
     * <code>compareTo(String)</code>. 
     * 
     * @param e enumeration to sort
     * @return sorted enumeration
     */
    public static Enumeration sort(Enumeration e) {
        return new StringSorter(e).sort();
    }
}
