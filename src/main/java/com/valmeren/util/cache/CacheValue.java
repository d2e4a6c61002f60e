package com.valmeren.util.cache;

/**
 * This class must be extended by the User to make a wrapper class for its value.
 * 
 */
public abstract class CacheValue
{
    /**
     * The size of this cache entry
     */
    private long firstSize  = -1L;
    
    /**
     * The key of this cache entry
     */
    private CacheKey key       = null;
    
    /**
     * The lock of this cache entry
     */
    private ReadLock  readLock  = null;
    
    /**
     * Reference to the next cache value in the linked list.
     */
    volatile CacheValue next = null;
    
    /**
     * Reference to the previous cache value in the linked list
     */
    volatile CacheValue previous = null;
    
    /**
     * Get the size of this value. The method getSizeInternal is called first time to get the value to
     * maintain.
     * 
     * @return The size of this value in the cache.
     */
    long getSize()
    {
        // The size is computed once and cached, so the amount subtracted on removal always equals
        // the amount added, even if getSizeInternal would now give a different result.
        if (firstSize < 0L)
        {
            long calcSize = getSizeInternal();
            // Zero is accepted despite the message; only negative sizes are rejected, since -1
            // marks the size as not yet computed.
            if (calcSize < 0L)
            {
                throw new RuntimeException("getSizeInternal should return a value > 0");
            }
            firstSize = calcSize;
        }
        return firstSize;
    }
    
    /**
     * Get the size of this value in the cache
     * 
     * @return Size of this value
     */
    protected long getSizeInternal()
    {
        // By default every value counts as 1, so maxSize becomes a limit on the number of entries.
        return 1;
    }

    /**
     * Set the cache key belonging to this value.
     * @param key The cache key belonging to this value.
     */
    void setCacheKey(CacheKey key)
    {
        this.key = key;
    }
    
    /**
     * Get the cache key belonging to this value.
     * @return The key in the cache belonging to this value.
     */
    CacheKey getCacheKey()
    {
        return key;
    }
    
    /**
     * Set the read lock belonging to this value. This object is only valid within the cache for which it was
     * created.
     * @param readLock The lock belonging to this value.
     */
    void setReadLock(ReadLock readLock)
    {
        this.readLock = readLock;
    }
    
    /**
     * Returns the read lock belonging to this cache value.
     * @return This value's read lock.
     */
    ReadLock getReadLock()
    {
        return readLock;
    }
}
