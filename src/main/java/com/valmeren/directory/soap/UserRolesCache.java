/*
 * Caches, for each user DN, the set of role DNs reachable from it by following "role" attribute
 * values through the directory. On a miss, loadCacheValueInternal reads entries recursively
 * through the proxy and wraps the resulting map read-only. getRolesOfUser fetches from the base
 * cache, unwraps loading exceptions and releases the value after use. The constructor registers
 * this object as a listener on the proxy's cache, so removals reported there reach onRemove and
 * onRemoveAll and invalidate affected users.
 */
package com.valmeren.directory.soap;

import com.valmeren.util.cache.CacheKey;
import com.valmeren.util.cache.CacheValue;
import com.valmeren.util.cache.exception.CacheLoadingException;
import com.valmeren.util.cache.exception.CorruptCacheError;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class UserRolesCache extends com.valmeren.util.cache.Cache implements CacheListener
{
  private Proxy ldapProxy = null;
  
  public UserRolesCache( Proxy ldapProxy, long maxSize ) 
  {
    super( maxSize );
    this.ldapProxy = ldapProxy;
    // Without this registration, entries removed from the directory would never invalidate any
    // cached role set here.
    ldapProxy.getCache().registerCacheListener( this );
  }
  
  /**
   * Dropping the map reference lets a cleaned value's role set be collected.
   */
  protected void cleanCacheValueInternal( CacheKey key, CacheValue value )
  {
    ((UserRolesCacheValue) value).roles = null;
  }

  protected CacheValue loadCacheValueInternal( CacheKey key ) throws CacheLoadingException
  {
    String user = ((UserRolesCacheKey) key).user;
    HashMap map = new HashMap();

    try 
    {
      readRoles( user, map );
    }
    catch( DirectoryException e )
    {
      throw new CacheLoadingException( e.getMessage(), e );
    }

    return new UserRolesCacheValue( map );
  }
  /**
   * Depth-first walk in which the map doubles as the visited set, with each role DN as both key
   * and value. Checking the key before recursing stops cycles. Example: user U has role A and A
   * has role U; A is added and read, U is added and read, A is found present, and the walk ends
   * with {A, U}.
   */
  private void readRoles( String dn, HashMap map ) throws DirectoryException
  {
    LDAPEntry entry = null;
    
    try
    {
      entry = ldapProxy.read( dn );
    }
    catch( DirectoryException de )
    {
      // A missing entry ends only that branch, so a user without an entry gets an empty map. Any
      // other directory error propagates and abandons the whole load.
      if( de.getResultCode() == LDAPException.NO_SUCH_OBJECT ) return;
      else throw de;
    }
    
    String[] roles = LDAPUtil.getStringValues( entry, "role" );
    
    for( int i = 0; i < roles.length; i++ )
    {
      String role = roles[ i ];
      if( !map.containsKey( role ) )
      {
        map.put( role, role );  
        readRoles( role, map );
      }
    }
  }
  
  /**
   * Returns the unmodifiable role map. Loading errors are rethrown as the DirectoryException or
   * RuntimeException that caused them.
   */
  public Map getRolesOfUser( String organizationalUser ) throws DirectoryException
  {
    UserRolesCacheValue cacheValue = null;
    
    try
    {
      UserRolesCacheKey cacheKey = new UserRolesCacheKey( organizationalUser );
      cacheValue = (UserRolesCacheValue) get( cacheKey );
      return cacheValue.getRoles();
    }
    catch( CacheLoadingException e )
    {
      Throwable cause = e.getCause();
      if( cause instanceof DirectoryException ) throw (DirectoryException) cause;
      if( cause instanceof RuntimeException ) throw (RuntimeException) cause;
      // Only DirectoryException can reach here as a checked cause, so any other cause is reported
      // as a corrupt cache.
      throw new CorruptCacheError( "Exception should never be thrown", cause );
    }
    finally
    {
      // A value is released only if get returned one; a failed load leaves nothing to release.
      if( cacheValue != null ) releaseValue( cacheValue );
    }
  }
  
  /**
   * A null role counts as held, but the user's roles are still loaded first, so directory errors
   * are thrown even then.
   */
  public boolean userHasRole(String organizationalUser, String role) throws DirectoryException {
	  Map map = getRolesOfUser(organizationalUser);
	  boolean result = false;
	  if(role == null) {
		  result = true;
	  }
	  else {
		  result = map.containsKey(role);
	  }
	  return result;
  }
  
  static class UserRolesCacheValue extends CacheValue
  {
    // immutable map!!!
    private Map roles = null;

    public UserRolesCacheValue( HashMap roles )
    {
      this.roles = Collections.unmodifiableMap( roles );
    }
    
    public Map getRoles()
    {
      return this.roles;
    }
  }
  
  /**
   * Equality and hash use only the user string; a null user is rejected at construction so neither
   * method needs a null check.
   */
  static class UserRolesCacheKey extends CacheKey
  {
    private String user = null;

    public UserRolesCacheKey( String user )
    {
      if( user == null ) throw new NullPointerException();
      this.user = user;
    }

    public boolean equals( Object otherObject )
    {
      UserRolesCacheKey other = (UserRolesCacheKey) otherObject;
      return user.equals( other.user );
    }

    public int hashCode()
    {
      return user.hashCode();
    }
      
    public String toString()
    {
      return new StringBuffer().append( "{" ).append( user ).append( "}" ).toString();  
    }
    
  }

  /**
   * The key is the DN of the removed entry. If its parent's RDN value is not "organizational
   * users", it is treated as a role: every cached user whose role map contains that DN is
   * invalidated. Otherwise that user's own entry is invalidated.
   */
  public void onRemove(String key)
  {
    DN dn = DN.getDN( key );;

    // If the entry is a role, invalidate every user role cache containing it
    if( !dn.getParent().getRDN().getValue().equals( "organizational users" ) )
    {
      // Find key for a user containing this role
      for( Enumeration keyEnum = getKeys(); keyEnum.hasMoreElements(); )
      {
      	UserRolesCacheKey key2 = (UserRolesCacheKey) keyEnum.nextElement();
        UserRolesCacheValue value = null;
        
        try 
        {        
          value = (UserRolesCacheValue) get( key2 );
          
          if( value.getRoles().containsKey( key ) )
            invalidate( key2 );
        }
        catch( CacheLoadingException ce ) { }
        finally
        {
          // Each value fetched during the scan is released so the scan leaves no value held.
          releaseValue( value );
        }
      }
      return;
    }
  
    // User was deleted so invalidate its cache     
    invalidate( new UserRolesCacheKey( key ) );
  }

  public void onRemoveAll()
  {
    // A bulk removal in the proxy's cache clears every user's role set here.
    reset();
  }

  public void onRemoveSearch( String key, int scope, String filter, String[] attributes, boolean returnEntries )
  {
    // no guarantees with respect to consistency of the cache!
    // so not do anything, we can just wait to be caught up by time...
  }

}
