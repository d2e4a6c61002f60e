package com.valmeren.util.cache;

import com.valmeren.util.cache.exception.CacheLoadingException;
import com.valmeren.util.cache.exception.CorruptCacheError;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Abstract cache
 * 
 */
public abstract class Cache
{
    /**
     * The _hash table of read locks
     */
    private Hashtable  readLocks      = new Hashtable();

    /**
     * The current size of the cache
     */
    private volatile long          size           = 0L;

    /**
     * The maximum size of the cache
     */
    private long               maxSize        = 0L;

    /**
     * Most Recently Used value, First value in linked list
     */
    private CacheValue         frontMRU       = null;

    /**
     * Less Recently Used value, last in linked list
     */
    private CacheValue         backMRU        = null;

    /**
     * Object used as monitor for pruning
     */
    private Object             pruneLock      = new Object();

    /**
     * Only for unit testing
     */
    int getNumberOfReadLocks()
    {
        return readLocks.size();
    }

    /**
     * Constructs a new Cache that holds a maximum of the specified size.
     * 
     * @param maxSize
     *          The maximum number of objects in the cache.
     */
    public Cache (long maxSize)
    {
        // A maxSize of zero or less makes every release prune until the cache is empty, because
        // prune runs while the size is above it.
        this.maxSize = maxSize;
    }

    /**
     * Constructs a new Cache that holds a maximum of the specified size and initializes it with the given
     * key-value pairs.
     * 
     * @param maxSize
     *          The maximum number of objects in the cache.
     * @param initValues 
     *          The key-value pairs to initialize the cache with.
     */
    public Cache (long maxSize, Hashtable initValues)
    {
        // Each initial entry goes through the same lock, size and MRU bookkeeping as a loaded one,
        // then the temporary reference is released so the entry starts unreferenced but still
        // cached.
        this(maxSize);
        Enumeration keys = initValues.keys();
        while (keys.hasMoreElements())
        {
            CacheKey key = (CacheKey)keys.nextElement();
            CacheValue value = (CacheValue)initValues.get(key);
            ReadLock rl = getReadLock(key, true);
            value.setCacheKey(key);
            value.setReadLock(rl);
            rl.setCacheValue(value);
            incrementSize(value);
            insertMRU(value);
            releaseReadLock(key, rl);
        }
    }

    /**
     * Resets the cache completely.
     */
    public void reset()
    {
        // Iterates over a snapshot of the keys, so invalidating entries while looping does not
        // disturb the enumeration.
        Enumeration keyEnum = getKeys();
        while (keyEnum.hasMoreElements())
        {
            CacheKey key = (CacheKey)keyEnum.nextElement();
            invalidate(key);
        }
    }

    /**
     * Gets an enumeration of the keys in the cache. The keys are taken from a copy of the backing table,
     * so changes will not be reflected inside the cache.
     * 
     * @return An enumeration of the keys in the Cache.
     */
    protected synchronized Enumeration getKeys()
    {
        // The clone is taken under the cache monitor, so the snapshot matches a consistent state
        // of the lock table.
        return ((Hashtable)readLocks.clone()).keys();
    }

    /**
     * Sets the maximum number of objects this cache can hold.
     * @param maxSize Maximum number of objects that this cache can hold.
     */
    public void setMaxSize(long maxSize)
    {
        this.maxSize = maxSize;
        // Lowering the limit evicts least recently used entries at once, rather than waiting for
        // the next release.
        prune();
    }

    /**
     * Get a reference on the read lock of the cache entry specified by key. If createLock is specified,
     * a new lock is created when none is present.
     * 
     * @param key the key of the entry
     * @param createLock whether to create the lock when it does not exist
     * @return the read lock as specified
     */
    private ReadLock getReadLock(CacheKey key, boolean createLock)
    {
        // check whether lock is (still) in the map and add ref
        ReadLock readLock = null;
        // This first lookup is unsynchronized; addRef fails on a lock that is already released or
        // marked for delete, and then the slow path is taken.
        readLock = (ReadLock)readLocks.get(key);
        if (readLock != null && readLock.addRef())
        {
            return readLock;
        }
        if (!createLock)
        {
            return null;
        }
        // Creation happens under the cache monitor so two threads cannot put different locks for
        // the same key.
        synchronized (this)
        {
            // try to get lock out of map AGAIN
            readLock = (ReadLock)readLocks.get(key);
            if (readLock != null)
            {
                // The cache monitor is held here, and a lock still in the table should never be
                // deleted or marked, because invalidation removes it from the table under this
                // monitor first.
                if (readLock.addRefUnsafe())
                {
                    return readLock;
                }
                throw new CorruptCacheError("Addref failed in critical section");
            }
            // create the lock here within the critical section.
            if (readLock == null)
            {
                readLock = new ReadLock();
                if ((readLocks.put(key, readLock)) != null)
                {
                    throw new CorruptCacheError("Other readlock present");
                }
            }
            return readLock;
        }
    }


    /**
     * Get the value of the given key. If this value is not in the cache,
     * loadCacheValueInternal(key) is called. Return the loaded value.
     *
     * @param key The key of the object in the cache.
     * @return A reference to the requested value
     * @throws CacheLoadingException on errors
     */
    public CacheValue get(CacheKey key)
        throws com.valmeren.util.cache.exception.CacheLoadingException
    {
        // The reference taken here is returned to the caller with the value and must be given back
        // through releaseValue, or the entry can never be cleaned.
        ReadLock readLock = getReadLock(key, true);
        CacheValue value = null;
        // Holding the per-key monitor makes concurrent getters for the same key wait, so only one
        // of them runs the loader.
        synchronized (readLock)
        {
            value = readLock.getCacheValue();
            // A marked lock can still be returned here after a concurrent invalidate;
            // loadCacheValue then reuses the stored value but skips size and MRU bookkeeping.
            if (value == null || readLock.isMarkedForDelete())
            {
                try
                {
                    value = loadCacheValue(readLock, key);
                }
                catch (RuntimeException re)
                {
                    // Invalidate lock so no future lockers see invalid
                    // value in lock.
                    invalidate(key);
                    // On failure the caller's reference is dropped here, because no value is
                    // handed out that could later be released.
                    releaseReadLock(key, readLock);
                    throw re;
                }
                catch (CacheLoadingException cle)
                {
                    // Invalidate lock so no future lockers see invalid
                    // value in lock.
                    invalidate(key);
                    releaseReadLock(key, readLock);
                    // loadCacheValue wraps the real failure once, so the cause is unwrapped and
                    // rethrown to keep the loader's own exception type.
                    Throwable t = cle.getCause();
                    if (t instanceof RuntimeException)
                    {
                        throw (RuntimeException)t;
                    }
                    else if (t instanceof CacheLoadingException)
                    {
                        throw (CacheLoadingException)t;
                    }
                    throw new CorruptCacheError("Unexpected exception catched: ", t);
                }
                catch (Exception e)
                {
                    // Invalidate lock so no future lockers see invalid
                    // value in lock.
                    invalidate(key);
                    releaseReadLock(key, readLock);
                    throw new CacheLoadingException(e.toString(), e);
                }

                return value; // Return Loaded value
            }
            // Only a hit moves the entry to the front; a freshly loaded value is already placed at
            // the front by insertMRU.
            registerReUse(value); // Register re-use
            return value; // Return value from lock
        }
    }

    /**
     * Release the lock on the data object of the cache entry specified by key
     * @param key the key of the entry
     * @param readLock the read lock to releaseReadLock
     */
    private void releaseReadLock(CacheKey key, ReadLock readLock)
    {
        // Cleanup of the value happens inside releaseLock when the last reference goes on a marked
        // or empty lock.
        readLock.releaseLock(this, key);
    }

    /**
     * Release an on loan cache entry value.
     * @param value the value to release
     */
    public void releaseValue(CacheValue value)
    {
        releaseReadLock(value.getCacheKey(), value.getReadLock());
        // Pruning runs after the release so an entry the caller just gave back can be evicted in
        // the same call.
        prune();
    }

    /**
     * Clean cache value internally after the last locked is released. This is method is called within a synchronized
     * version of the cache, so do _NOT_ synchronize on the cache in methods implementing this method.
     * @param key the key of the entry
     * @param value the value CacheValue instance to clean
     */
    protected abstract void cleanCacheValueInternal(CacheKey key, CacheValue value);

    /**
     * Get an instance of the cache value that has to be placed in the cache. This method should do the actual work
     * of loading the cache entry data.
     * @param key the key of the entry
     * @return the new cache entry value
     */
    protected abstract CacheValue loadCacheValueInternal(CacheKey key)
        throws com.valmeren.util.cache.exception.CacheLoadingException;

    /**
     * Call loadCacheValueInternal within a readlock.
     * @param readLock the read lock to calling routine already has a read lock on.
     * @param key the key of the entry
     * @return the new cache entry value
     */
    private CacheValue loadCacheValue(ReadLock readLock, CacheKey key)
        throws com.valmeren.util.cache.exception.CacheLoadingException
    {
        CacheValue value = readLock.getCacheValue();
        // A failure stored on this lock is thrown again without calling the loader a second time.
        CacheLoadingException catchedException = readLock.getException();
        if (catchedException != null)
        {
            throw catchedException;
        }
        if (value == null)
        {
            try
            {
                value = loadCacheValueInternal(key);
                if (value == null)
                {
                    throw new NullPointerException("'loadCacheValueInternal' may not return 'null'");
                }
            }
            catch (CacheLoadingException appException)
            {
                CacheLoadingException loadException =
                    new CacheLoadingException(appException.getMessage(), appException);
                // The failure is kept on the lock so other threads already holding it fail the
                // same way instead of retrying the load.
                readLock.setException(loadException);
                throw loadException;
            }
            catch (RuntimeException appException)
            {
                CacheLoadingException loadException =
                    new CacheLoadingException(appException.getMessage(), appException);
                readLock.setException(loadException);
                throw loadException;
            }

            value.setCacheKey(key);
            value.setReadLock(readLock);
            // The mark is checked under the cache monitor, the same one invalidate uses, so a
            // value for an invalidated key is never counted in size or linked into the MRU list.
            synchronized (this)
            {
                readLock.setCacheValue(value);
                if (!readLock.isMarkedForDelete())
                {
                    incrementSize(value);
                    insertMRU(value);
                }
            }
        }
        return value;
    }

    /**
     * Increment the size of the cache with the size of the cache value.
     * @param value the cache value to use for increment
     */
    private void incrementSize(CacheValue value)
    {
        long sizeOfValue = value.getSize();
        synchronized (this)
        {
            // The value's size is read before taking the monitor, so a slow first getSizeInternal
            // call does not block the cache.
            size += sizeOfValue;
        }
    }

    /**
     * Decrement the size of the cache with the size of the cache value.
     * @param value the cache value to use for decrement
     */
    private void decrementSize(CacheValue value)
    {
        long sizeOfValue = value.getSize();
        synchronized (this)
        {
            size -= sizeOfValue;
        }
    }

    /**
     * Get the cache's size
     * @return cache size
     */
    protected synchronized long getSize()
    {
        return size;
    }

    /**
     * Invalidate the given cached value. The CacheValue instance should actually be the one currently in the
     * cache. If not, nothing is done.
     * @param value the value to invalidate
     */
    public void invalidate(CacheValue value)
    {
        // The per-key monitor is taken before the cache monitor, the same order as in get and
        // invalidate(CacheKey), which prevents deadlock between them.
        ReadLock readLock = value.getReadLock();
        synchronized (readLock)
        {
            // The extra reference keeps the lock alive while it is removed, and the finally block
            // gives it back, which may trigger cleanup if no reader remains.
            if (readLock.addRef() == false)
            {
                // Lock already released or marked for delete
                return;
            }
            synchronized (this)
            {
                CacheKey key = value.getCacheKey();
                try
                {
                    if (readLock.isMarkedForDelete())
                    {
                        return;
                    }
                    readLock.setMarkedForDelete();

                    Object toBeRemovedReadLock = readLocks.remove(key);
                    // A different lock under the same key means this value is stale compared with
                    // the table, and the bookkeeping is inconsistent.
                    if (toBeRemovedReadLock != readLock)
                    {
                        throw new CorruptCacheError("Removed wrong lock from readLocks table");
                    }
                    decrementSize(value);
                    deleteMRU(value);
                }
                finally
                {
                    releaseReadLock(key, readLock);
                }
            }
        }
    }

    /**
     * Invalidate the given cached key. If the key is not in the cache, nothing is done.
     * @param key the key to invalidate
     */
    public void invalidate(CacheKey key)
    {
        ReadLock readLock = getReadLock(key, false);
        if (readLock == null)
        {
            return;
        }
        // Entering the per-key monitor waits for any load in progress to finish, so the value read
        // next is final.
        synchronized (readLock) // Wait until no others use this cache
        // entry
        {
            try
            {
                CacheValue value = readLock.getCacheValue();
                synchronized (this)
                {
                    if (readLock.isMarkedForDelete())
                    {
                        return;
                    }
                    Object mapReadLockObject = readLocks.remove(key);
                    if (mapReadLockObject != readLock)
                    {
                        throw new CorruptCacheError("Removed wrong lock from readLocks table");
                    }
                    readLock.setMarkedForDelete();
                    // A lock can exist with no value, while a load is pending or after it failed,
                    // and then there is nothing to subtract or unlink.
                    if (value != null)
                    {
                        decrementSize(value);
                        deleteMRU(value);
                    }
                }
            }
            finally
            {
                releaseReadLock(key, readLock);
            }
        }
    }

    /**
     * Registers the re-use of a cache entry. The cache entry is now the most recently used, and will be reused
     * last of all others in the cache.
     * @param entry The cache value that was re-used.
     */
    private synchronized void registerReUse(CacheValue entry)
    {
        if (entry == frontMRU) // Ignore if already MRU
        {
            return;
        }

        // When the entry is at the back, its predecessor becomes the new back; otherwise its
        // successor is relinked. The entry is not frontMRU, so previous is never null.
        if (entry == backMRU) // First delete from old MRU queue
        {
            backMRU = backMRU.previous;
        }
        else
        {
            entry.next.previous = entry.previous;
        }
        entry.previous.next = entry.next;

        frontMRU.previous = entry; // Add to front of MRU queue
        entry.next = frontMRU;
        entry.previous = null;
        frontMRU = entry;
    }

    /**
     * Get the Least Recently used value
     * @return Cache value that is Least Recently Used in the cache
     */
    synchronized CacheValue getLRU()
    {
        return backMRU;
    }

    /**
     * Prune the cache if necessary
     */
    private void prune()
    {
        // This first check is done without pruneLock, so the common case where nothing needs
        // evicting takes no lock.
        if (getSize() > maxSize)
        {
            // prune only one thread at a time
            synchronized (pruneLock)
            {
                // prune
                while (getSize() > maxSize)
                {
                    // This relies on the list holding the counted entries; if it were empty while
                    // size is still above maxSize, getLRU would return null.
                    CacheValue pruneValue = getLRU(); // Least Recently used
                    invalidate(pruneValue);
                }
            }
        }
    }

    /**
     * Delete a cache value from the most recently used queue.
     * @param entry The cache value to delete from the most recently used queue.
     * @return The deleted value
     */
    private synchronized CacheValue deleteMRU(CacheValue entry)
    {
        if (entry == backMRU) // if backMRU, then previous becomes backMRU
        {
            backMRU = backMRU.previous;
        }
        else
        {
            entry.next.previous = entry.previous; // else update next
        }

        if (entry == frontMRU) // if frontMRU, then next becomes frontMRU
        {
            frontMRU = frontMRU.next;
        }
        else
        {
            entry.previous.next = entry.next; // else update previous
        }

        entry.previous = null;
        entry.next = null;
        return entry;
    }

    /**
     * Insert a new cache value in the most recently used queue
     * @param newFront A new cache value to put in front of the most recently used queue
     */
    private synchronized void insertMRU(CacheValue newFront)
    {
        // An empty list has both ends null, and the first entry becomes both front and back.
        if (frontMRU == null)
        {
            backMRU = newFront;
            frontMRU = newFront;
            return;
        }

        frontMRU.previous = newFront;
        newFront.next = frontMRU;
        // newFront.previous is not set here; it is expected to be null already, from a new value
        // or from deleteMRU.
        frontMRU = newFront;
    }

    /**
     * @see java.lang.Object#finalize()
     */
    protected void finalize()
        throws Throwable
    {
        reset();
        super.finalize();
    }
}
