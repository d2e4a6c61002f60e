package com.valmeren.util.cache;

import com.valmeren.util.cache.exception.CacheLoadingException;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * Internal 'read' or 'connection' lock object
 * 
 */
class ReadLock
{
    /**
     * Flag indicates that this value must be deleted from the _cache. If this value is true,
     * it means that the value is invalidated, so no new _readers must be granted access to the value.
     */
    private volatile boolean markedForDelete = false; //volatile for thread safety
    
    /**
     * The last exception generated for this value
     */
    private volatile CacheLoadingException exception = null; //volatile for thread safety
    
    /**
     * _reference count on this value
     */
    private volatile int refCount = 1; // At least 1 since we are for sure _owner of this lock. //volatile for thread safety
        
    /**
     * The value to protect
     */
    private volatile CacheValue value = null; //volatile for thread safety
    
    /**
     * Flags whether this value is deleted. If so, ref Counting must not be allowed anymore
     */
    private static final int DELETED = Integer.MIN_VALUE;
    
    /**
     * Atomic access to refCount
     */
    private static final AtomicIntegerFieldUpdater<ReadLock> REF_COUNT =
        AtomicIntegerFieldUpdater.newUpdater(ReadLock.class, "refCount");
    
    /**
     * Add a reference to this lock. 
     * @return false when the lock is no longer valid, true otherwise
     */
    synchronized boolean addRef()
    {
        // A negative count means the lock is DELETED; once marked, no new readers may join, so
        // callers must look up or create a fresh lock.
        if (refCount < 0 || isMarkedForDelete())
        {
            return false;
        }
        REF_COUNT.incrementAndGet(this);
        return (true);
    }
    
    /**
     * Add a reference to this lock unsynchronized
     * @return false when the lock is no longer valid, true otherwise
     */
    boolean addRefUnsafe()
    {
        // This variant does not take this lock's monitor and relies on the caller holding the
        // cache monitor; the count is updated atomically so it stays consistent with addRef and releaseLock.
        int count;
        do
        {
            count = refCount;
            if (count < 0 || isMarkedForDelete())
            {
                return false;
            }
        }
        while (!REF_COUNT.compareAndSet(this, count, count + 1));
        return (true);
    }
    

    /**
     * Release the lock on this object. Find out if the internal value of this lock must be cleaned up. The
     * value must be cleaned up when markedForDelete equals true and all the _readers have released their
     * connection to the lock.
     * 
     * @param cache The _cache to which this lock belongs (for synchronization)
     * @param key the key belonging to this readlock
     */
    synchronized void releaseLock(Cache cache, CacheKey key)
    {
        // Should not happen, just to be safe
        if (refCount == 0)
        {
            return;
        }

        REF_COUNT.decrementAndGet(this);
        
        if (refCount != 0) 
        { // Still people using the value in this lock
            return;
        }
        
        boolean shouldDeleteLock = false;
        
        if (value != null && 
            markedForDelete && 
            refCount == 0)
        {
            // _value to be deleted and nobody holds a _reference
            shouldDeleteLock = true;
        }
        else if (value == null && 
            refCount == 0)
        {
            // _Value didn't exist (anymore) and no one is using it anymore.
            shouldDeleteLock = true;
        }
        
        // A loaded, unmarked value whose count reaches zero stays cached, so the next reader can
        // still add a reference.
        if (shouldDeleteLock == false)
        {
            // Not yet deleted.
            return;
        }

        // Only synchronize when we actually have to delete.
        synchronized (cache)
        {
            // DELETED is negative, so every later addRef fails and the lock can never come back to
            // life.
            if (!REF_COUNT.compareAndSet(this, 0, DELETED))
            {
                // A reader added a reference meanwhile, keep the lock.
                return;
            }
            if (value != null)
            {
                // Clean only a value that was loaded.
                cache.cleanCacheValueInternal(key, value);
            }
        }
    }
    
    /**
     * Set the _value belonging to this lock
     * @param value the _value belonging to this lock
     */
    void setCacheValue(CacheValue value)
    {
        this.value = value;
    }
    
    /**
     * Get the _value belonging to this lock
     * @return the _value belonging to this lock
     */
    CacheValue getCacheValue()
    {
        return value;
    }
    
    /**
     * Returns any exception belonging to this lock
     * @return any exception belonging to this lock
     */
    CacheLoadingException getException()
    {
        return this.exception;
    }
    
    /**
     * Sets the last exception for this value
     * @param e the last exception to remember
     */
    void setException(CacheLoadingException e)
    {
        this.exception = e;
    }
    
    /**
     * Check whether the _value of this lock is marked for deletion
     * @return true when this lock is marked for deletion
     */
    boolean isMarkedForDelete()
    {
        return markedForDelete;
    }

    /**
     * Make sure the _value is delete after the current operation
     */
    void setMarkedForDelete()
    {
        markedForDelete = true;
    }

    /**
     * Validate this readlock
     */
    void validate()
    {
        if (refCount <= 0)
        {
           // Zero or a DELETED count both mean no caller holds a reference anymore.
           throw new RuntimeException("ReadLock is released: " + toString());
        }
    }
}
