/*
 * Drives a Cache subclass whose loader records each key it loads and fails for keys starting with
 * bad, and whose cleaner records each evicted key. The first test checks that a value is loaded
 * once and shared while cached, that going past a size of 2 evicts the least recently used entry,
 * and that invalidate forces a reload. The second checks that a failed load is rethrown on every
 * get, is tried again each time, and leaves no read lock held. Every successful get is followed by
 * releaseValue.
 */
package com.valmeren.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.valmeren.util.cache.exception.CacheLoadingException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CacheTest
{
    /**
     * Keys compare and hash by name, so a new Key("a") on each call finds the same entry.
     */
    static class Key extends CacheKey
    {
        final String name;
        Key(String name) { this.name = name; }
        public boolean equals(Object o) { return o instanceof Key && ((Key) o).name.equals(name); }
        public int hashCode() { return name.hashCode(); }
        public String toString() { return name; }
    }

    static class Value extends CacheValue
    {
        final String data;
        Value(String data) { this.data = data; }
    }

    /** Loads "value of <key>"; keys starting with "bad" fail to load. */
    static class TestCache extends Cache
    {
        /**
         * Names of the keys passed to the loader, in call order; cleaned records evicted keys the
         * same way.
         */
        final List<String> loaded = new ArrayList<>();
        final List<String> cleaned = new ArrayList<>();
        TestCache(long maxSize) { super(maxSize); }

        protected CacheValue loadCacheValueInternal(CacheKey key) throws CacheLoadingException
        {
            loaded.add(key.toString());
            if (key.toString().startsWith("bad"))
                throw new CacheLoadingException("cannot load " + key);
            return new Value("value of " + key);
        }

        protected void cleanCacheValueInternal(CacheKey key, CacheValue value)
        {
            cleaned.add(key.toString());
        }
    }

    @Test
    public void loadsOnceAndEvictsLeastRecentlyUsed() throws Exception
    {
        // Room for two entries.
        TestCache cache = new TestCache(2);
        Value a = (Value) cache.get(new Key("a"));
        assertEquals("value of a", a.data);
        cache.releaseValue(a);
        // The very same object comes back, so this second get did not call the loader.
        assertSame(a, cache.get(new Key("a")));
        cache.releaseValue(a);
        // Trace with a size of 2: getting a, b, then a again leaves b least recently used; getting
        // c makes a third entry, so b is cleaned, and the loader has only ever seen a, b and c.
        cache.releaseValue(cache.get(new Key("b")));
        cache.releaseValue(cache.get(new Key("a")));   // a is now the most recently used
        cache.releaseValue(cache.get(new Key("c")));   // third entry: b goes
        assertEquals(List.of("a", "b", "c"), cache.loaded);
        assertEquals(List.of("b"), cache.cleaned);

        // After invalidate the next get calls the loader again and returns a new object; cleaned
        // is not checked after this.
        cache.invalidate(new Key("a"));
        Value reloaded = (Value) cache.get(new Key("a"));
        assertNotSame(a, reloaded);
        cache.releaseValue(reloaded);
        assertEquals(List.of("a", "b", "c", "a"), cache.loaded);
    }

    @Test
    public void failedLoadIsRethrownAndRetried()
    {
        TestCache cache = new TestCache(10);
        for (int i = 0; i < 2; i++)
        {
            try
            {
                // Failures are not cached: each get calls the loader again, which is why bad
                // appears twice in loaded.
                cache.get(new Key("bad"));
                fail("loading must fail");
            }
            catch (CacheLoadingException e)
            {
                assertEquals("cannot load bad", e.getMessage());
            }
        }
        assertEquals(List.of("bad", "bad"), cache.loaded);
        // No read lock may remain held after the two failed loads.
        assertEquals(0, cache.getNumberOfReadLocks());
    }
}
