/*
 * Passes objects from producer threads to consumer threads in first-in, first-out order over a
 * doubly linked chain. put waits on putLock while a positive maximum size is reached, get waits on
 * getLock while the chain is empty, and every link change happens under the queue's own monitor.
 * After changing the chain, each side wakes one waiter on the other side's lock. Subclasses can
 * override the two notify hooks to learn how many milliseconds a get or put was blocked.
 */
package com.valmeren.util;

/**
 * The first object in this queue is the first object returned (if any).
 */
public class Queue
{
    private volatile Entry front = null;
    private volatile Entry back = null;
    /**
     * Zero or a negative value leaves the queue unbounded, since put only waits when maxSize is
     * above zero.
     */
    private int maxSize = 0;
    private volatile int size = 0;
    private Object putLock = new Object();
    private Object getLock = new Object();

    public Queue(int maximumSize)
    {
        maxSize = maximumSize;
    }

    /**
     * Returns null at once when empty; put does not reject null objects, so a null result alone
     * does not prove the queue was empty.
     */
    public Object nonBlockingGet()
    {
        synchronized( getLock )
        {
            if( front != null )
                return getFront();
        }
        return null;
    }

    public Object get()
    {
        try
        {
            synchronized( getLock )
            {

                if( front == null )
                {
                    // The timing and the hook call happen only when the queue was already empty on
                    // arrival, not on every get.
                    long startTime = System.currentTimeMillis();
                    while( front == null )
                        getLock.wait();
                    notifyGetWait((int) (System.currentTimeMillis()-startTime));
                }
                return getFront();
            }
        }
        catch( InterruptedException ie )
        {
            // An interrupted wait returns null and restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
        return null;
    }

    /**
     * Both callers hold getLock and have seen a non-null front, so the chain is not empty here;
     * the old front's links are cut before one waiting put is woken.
     */
    private Object getFront()
    {
        Entry oldFront = null;

        synchronized(this)
        {
            oldFront = front;
            if( front == back )
            {
                back = null;
                front = null;
            }
            else
            {
                front = oldFront.next;
                front.previous = null;
                oldFront.next = null;
            }
            size--;
        }
        synchronized( putLock )
        {
            putLock.notify();
        }
        return oldFront.object;
    }

    public void put(Object object)
    {
        try
        {
            synchronized( putLock )
            {
                // The timing and hook call run only when the queue was already full on arrival.
                if( maxSize > 0 && size >= maxSize )
                {
                    long startTime = System.currentTimeMillis();
                    while( maxSize > 0 && size >= maxSize )
                        putLock.wait();
                    notifyPutWait((int) (System.currentTimeMillis()-startTime));
                }
            }

            synchronized(this)
            {
                Entry newBack = new Entry(object);
                if( back == null )
                {
                    front = newBack;
                    back = newBack;
                }
                else
                {
                    newBack.previous = back;
                    back.next = newBack;
                    back = newBack;
                }
                size++;
            }
            synchronized( getLock )
            {
                getLock.notify();
            }
        }
        catch( InterruptedException ie )
        {
            // If interrupted while waiting for room, the object is not added and the interrupt
            // flag is restored.
            Thread.currentThread().interrupt();
        }
    }

    public synchronized int size()
    {
        return size;
    }

    /**
     * Empty hooks for subclasses; time is the blocked duration in milliseconds, truncated to int.
     */
    protected void notifyGetWait(int time)
    {

    }

    protected void notifyPutWait(int time)
    {

    }

    private class Entry
    {
        private Entry next, previous;
        private Object object;
        private Entry(Object object)
        {
            this.object = object;
        }
    }
}
