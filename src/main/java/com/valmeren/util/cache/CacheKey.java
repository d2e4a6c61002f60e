package com.valmeren.util.cache;

/**
 * This class must be extended by the user to import his own key characteristics. The user is required to
 * implement the method equals(Object o).
 * 
 */
public abstract class CacheKey
{
    /**
     * @see java.lang.Object#equals(Object)
     */
    public abstract boolean equals(Object o);
    
    /**
     * @see java.lang.Object#hashCode()
     */
    public abstract int hashCode();
    
    /**
     * @see java.lang.Object#toString()
     */
    public abstract String toString();
}
