package com.valmeren.bdf;

import com.valmeren.util.logger.CordysLogger;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This class represents the backstore of Business Documents currently active in the
 * BusinessDocumentManager. Tuples are kept in insertion order, and each tuple (compared
 * by identity) is stored at most once.
 */
class TupleStore
{
    /**
     * Doubly linked list in insertion order; both ends are null when the store is empty.
     */
    private Reference first, last;
    /**
     * BDFLogger to print debug statements with.
     */
    static CordysLogger bdfLogger=CordysLogger.getCordysLogger("Cordys.Integrator.Tools.TIGER");

    /**
     * Insert a tuple into the storage
     * @param tuple The tuple (usually the global tuple) to store in the tuple store
     */
    void insert(com.valmeren.bdf.valmeren.Tuple tuple)
    {
        // The duplicate check scans the whole list by identity, so an insert costs time
        // proportional to the store size.
        Reference ref = new Reference(tuple);
        if(!contains(ref))
        {
            // findLinks runs only for tuples that are actually added.
            ref.findLinks(ref.tuple);
            append(ref);
        }
        else
        {
            if(bdfLogger.isWarningEnabled())
            {
                bdfLogger.warn("Trying to insert element in memory of manager that is already inserted");
            }
        }
    }
    /**
     * Check if a certain tuple already is present in the storage
     * @param tuple The tuple (usually the global tuple) stored in the tuple store
     * @return true if the tuple is currently present in the store
     */
    boolean contains(com.valmeren.bdf.valmeren.Tuple tuple)
    {
        // A temporary Reference is used only for the identity comparison.
        return contains(new Reference(tuple));
    }
    /**
     * Remove a tuple from the store.
     * @param tuple The tuple to remove from the store.
     */
    void remove(com.valmeren.bdf.valmeren.Tuple tuple)
    {
        remove(new Reference(tuple));
    }
    /**
     * Enumerate over link structures per tuple (not per member).
     */
    Enumeration links()
    {
        return new LinkEnumerator();
    }
    /**
     * Enumerate over Tuple structures.
     */
    Enumeration tuples()
    {
        return new TupleEnumerator();
    }

    private boolean contains(Reference reference)
    {
        Reference current=first;
        while(current!=null)
        {
            // Compares by identity, not equals, so equal but distinct tuples are kept separately.
            if(current.tuple==reference.tuple) return true;
            current=current.next;
        }
        return false;
    }
    private void append(Reference reference)
    {
        // An empty list gets the reference as both first and last.
        if(first==null)
        {
            last=reference;
            first=reference;
            reference.next=null;
            reference.prev=null;            
        }
        else
        {
            last.next=reference;
            reference.next=null;
            reference.prev=last;
            last=reference;
        }
    }
    private void remove(Reference reference)
    {
        Reference current=first;
        while(current!=null)
        {
            if(current.tuple==reference.tuple) break;
            current=current.next;
        }
        
        // Removing a tuple that is not stored does nothing.
        if(current==null) return;
        
        // Head and tail are updated when the removed reference sits at an end.
        if(current.prev!=null) current.prev.next=current.next;
        else first=current.next;
        if(current.next!=null) current.next.prev=current.prev;
        else last=current.prev;
        
        // Unlinked pointers are cleared so the removed reference holds no neighbours.
        current.next=null;
        current.prev=null;
    }
    
    private class Reference
    {
        private Reference next,prev;
        private com.valmeren.bdf.valmeren.Tuple tuple;
        private java.util.Vector links = new java.util.Vector();
        
        private Reference(com.valmeren.bdf.valmeren.Tuple tuple)
        {
            this.tuple = tuple;
        }
        private void findLinks(com.valmeren.bdf.valmeren.Tuple tuple)
        {
        
        }
    }

    /**
     * Flattens the links of every reference in list order, keeping one element of lookahead in
     * next.
     */
    private class LinkEnumerator
        implements Enumeration
    {
        private Reference current;
        private Enumeration currentLinkEnumerator;
        
        private Object next;

        private LinkEnumerator()
        {
            current = first;
            if(current!=null)
            {
                currentLinkEnumerator = current.links.elements();
            }
        }

        public boolean hasMoreElements()
        {
            // The cached lookahead lets repeated calls proceed without advancing.
            if(next!=null) return true;

            next = findNext();

            return next!=null;
        }

        private Object findNext()
        {
            while(current!=null)
            {
                if(currentLinkEnumerator.hasMoreElements())
                {
                    return currentLinkEnumerator.nextElement();
                }
                else
                {
                    // Stops at the last reference and keeps current on it.
                    if(current.next == null) return null;
                    current=current.next;
                    currentLinkEnumerator = current.links.elements();
                }
            }
            return null;
        }

        public Object nextElement()
        {
            // next is filled only by hasMoreElements, so callers must call it before each
            // nextElement.
            if(next!=null)
            {
                Object obj=next;
                next=findNext();
                return obj;
            }
            throw new NoSuchElementException();
        }
    }
    private class TupleEnumerator
        implements Enumeration
    {
        private Reference current;
        
        private TupleEnumerator()
        {
            current=first;
        }
        
        public boolean hasMoreElements()
        {
            // Walks the live list, starting from first at construction time.
            return current!=null;
        }
        
        public Object nextElement()
        {
            if(current!=null)
            {
                com.valmeren.bdf.valmeren.Tuple tuple = current.tuple;
                current=current.next;
                return tuple;
            }
            throw new NoSuchElementException();
        }
    }
}
