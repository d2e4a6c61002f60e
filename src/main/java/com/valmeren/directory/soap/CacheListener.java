package com.valmeren.directory.soap;

/**
 * Interface which listens for events in the Directory Cache
 * and handles events occurring in the cache.
 */

public interface CacheListener {

  /**
   * Removes all the search DNs from the cache.
   */
  public void onRemoveAll();

  /**
   * Removes a search from the cache
   * @param baseDN Search key's DN
   * @param scope Search key's Scope
   * @param filter Search key's filter
   * @param attrs Search key's attributes.
   */
  public void onRemoveSearch(String baseDN, int scope, String filter, String [] attrs, boolean returnValues);

  /**
   * Removes from cache, all entries whose baseDN is the given
   * base DN or an ancestor of it.
   * @param baseDN baseDN such that all entries whose base DN
   * is this entry or an anscestor of it, will be removed.
   */
  public void onRemove(String baseDN);

}
