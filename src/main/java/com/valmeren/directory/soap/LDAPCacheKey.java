package com.valmeren.directory.soap;

import com.valmeren.util.cache.CacheKey;

class LDAPCacheKey extends CacheKey
{
	private String dn;
	private String actualDN;
	private int scope;
	private String filter;
	private String strAttrs[];
	private boolean returnValues;
    private int context = 0;
    private int maxResults=2000;
	/**
	 * Constructor to use while performing a Search Operations.
	 *
	 * @param dn  The base object entry relative to which the search is to be performed.
	 * @param scope  The scope of the search to be performed.
	 * @param filter  Search filter specifying the search criteria.
	 * @param strAttrs  List attribute names to be returned as part of the search results.
	 * @param returnValues  The types-only flag of the search; false returns the attribute values along with their names.
     * @param context   The Default context to be used
     * @param maxResults The maximum no of results to be retrieved.
	 */
	LDAPCacheKey(String dn, int scope, String filter, String strAttrs[], boolean returnValues, int context, int maxResults) {
		// The actual DN starts equal to the base DN; both keep the value passed here.
		actualDN = dn;
		this.dn = dn;
		this.scope = scope;
		this.filter = filter;
		this.strAttrs = strAttrs;
		this.returnValues = returnValues;
        this.context = context;
        this.maxResults = maxResults;
	}

    /**
    * Constructor to use while Refreshing the cache.
    * This will not have any SearchContraints; the context and the maximum number of
    * results keep their default values.
    * @param dn		The base object entry relative to which the search is to be performed.
    * @param scope		The scope of the search to be performed.
    * @param filter	Search filter specifying the search criteria.
    * @param strAttrs 	List attribute names to be returned as part of the search results.
    * @param returnValues The types-only flag of the search; false returns the attribute values along with their names.
     */

    LDAPCacheKey(String dn, int scope, String filter, String strAttrs[], boolean returnValues) {
        // Context stays 0 and maxResults stays 2000 for keys built by this constructor.
        actualDN = dn;
        this.dn = dn;
        this.scope = scope;
        this.filter = filter;
        this.strAttrs = strAttrs;
        this.returnValues = returnValues;
    }

	public String getBaseDN(){
		return dn;
	}
	public String getActualDN(){
		return actualDN;
	}
	public int getScope(){
		return scope;
	}
	public String getFilter(){
		return filter;
	}
	
	public String[] getAttributes(){
		return strAttrs;
	}
	public boolean getReturnValues(){
		return returnValues;
	}
    public int getMaxResults() {
        return maxResults;
    }

    /**
     * Only dn, scope and filter decide equality, so searches that differ in attributes, types-only
     * flag, context or max results share one cache entry. A null dn or filter makes this throw.
     */
    public boolean equals(Object obj)
    {
	    if(obj == null) {
		    return false;
	    }

	    if(this == obj) {
		    return true;
	    }

	    if(!(obj instanceof LDAPCacheKey)) {
		    return false;
	    }

	    LDAPCacheKey lcr = (LDAPCacheKey)obj;
	    return this.dn.equals(lcr.dn) && this.scope == lcr.scope && this.filter.equals(lcr.filter);

    }
    /**
     * Consistent with equals: uses the same three fields, so keys equal by dn, scope and filter
     * hash alike.
     */
    public int hashCode() {
        return (filter.hashCode()+dn.hashCode()+scope);
    }
	/**
	 * Context is printed even though it takes no part in equality.
	 */
	public String toString(){
		StringBuffer buf = new StringBuffer()
		.append("SearchRoot: ")
		.append(dn)
		.append(", scope: ")
		.append(scope)
		.append(", filter: ")
		.append(filter)
		.append(":context:")
		.append(this.context);
		return buf.toString();
	}
    public void setContext(int context){
        this.context = context;
    }
    public int getContext(){
        return this.context;
    }

}
