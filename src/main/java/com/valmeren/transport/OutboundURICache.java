package com.valmeren.transport;

import com.valmeren.directory.soap.CacheListener;
import com.valmeren.directory.soap.DN;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.exception.BusException;
import com.valmeren.util.Random;
import com.valmeren.util.cache.Cache;
import com.valmeren.util.cache.CacheKey;
import com.valmeren.util.cache.CacheValue;
import com.valmeren.util.cache.exception.CacheLoadingException;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The <code>OutboundURICache</code> is a class that caches a LDAP DN (or other name) to an URI.
 */
public class OutboundURICache extends Cache implements CacheListener {
	/** The directory object, to load the values from */
	private LDAPDirectory directory = null;

	/**
	 * Initialize a <code>OutboundURICache</code> with a given size
	 * @param maxSize the maximum weight of this object
	 * @param directory the directory object, to register the cache listener to receive all cache
	 * update/removal/search callbacks
	 */
	public OutboundURICache(long maxSize, LDAPDirectory directory) {
		super(maxSize);
		this.directory = directory;
		// Registering here means any removal or invalidation in the directory cache calls reset()
		// and drops every cached name-to-URI mapping.
		directory.getCache().registerCacheListener(this);
	}

	/**
	 * <b>[Implementation]</b> Method that can load the {@link CacheValue} belonging to the
	 * {@link CacheKey} given as input
	 * @param key the key to use to find the value in the source
	 * @return the loaded value object
	 * @throws CacheLoadingException when the creation of the <code>CacheValue</code> failed
	 */
	protected CacheValue loadCacheValueInternal(CacheKey key) throws CacheLoadingException {
		String name = ((URICacheKey) key).name;
		try {
			String[] uriStrings = getOutboundURIsInternal(name);

			// Check if all URIs are socket
			boolean randomized = false;
			boolean onlySockets = true;
			for (int i = 0; i < uriStrings.length; i++) {
				if (!uriStrings[i].startsWith("socket://")
						&& !uriStrings[i].startsWith("zipsocket://")
						&& !uriStrings[i].startsWith("sslsocket://")
						&& !uriStrings[i].startsWith("zipsslsocket://")) {
					onlySockets = false;
				}
			}
			// Only lists made up entirely of socket-family URIs get shuffled per lookup; a single
			// other scheme keeps the stored order for every caller.
			randomized = onlySockets;

			URI[] result = new URI[uriStrings.length];
			Vector exceptions = new Vector();
			for (int i = 0; i < uriStrings.length; i++) {
				try {
					// A malformed entry leaves a null slot in result rather than failing the load,
					// so callers of getOutboundURIs can see nulls mixed with valid URIs.
					result[i] = URI.createURI(uriStrings[i]);
				}
				catch (MalformedURIException e) {
					exceptions.addElement(e);
				}
			}
			// The collected parse errors are cached together with the URIs, so
			// getExceptionsForOutboundURIs reports them without loading again.
			BusException[] uriExceptions = new BusException[exceptions.size()];
			int cursor = 0;
			for (Enumeration excEnum = exceptions.elements(); excEnum.hasMoreElements(); cursor++) {
				uriExceptions[cursor] = (BusException) excEnum.nextElement();
			}
			return new URICacheValue(result, randomized, uriExceptions);
		}
		catch (DirectoryException de) {
			// Directory failures are wrapped so the cache layer can carry them; getOutboundURIs
			// and getExceptionsForOutboundURIs unwrap the cause again.
			throw new CacheLoadingException(de.getMessage(), de);
		}
	}

	/**
	 * <b>[Implementation]</b> Method called before a cache value is removed from this cache.
	 * @param key the key to use to find the value in the source
	 * @param value the cache value that will be affected
	 */
	protected void cleanCacheValueInternal(CacheKey key, CacheValue value) {
		// This method intentionally left empty
	}

	/**
	 * Get the outbound URIs from a name. If this name is a valid DN, it will use the DN to lookup
	 * the URIs from the LDAP tree. If the name is not a DN it will work as follows:
	 * <ul>
	 * <li>If the name contains "://", it will try to create an URI with this name. If that fails,
	 * the {@link MalformedURIException} is kept and can be retrieved with
	 * {@link #getExceptionsForOutboundURIs(String)}.
	 * <li>Else it will try to look up any entity called as the value of <code>name</code> under the
	 * search root of this directory. If it finds one (only the first one will be considered), it
	 * will check it for URIs.
	 * </ul>
	 * @param name the name to use for this<br>
	 * This name can either be a fully qualified DN, an organization name (such as <code>isv</code>
	 * or <code>system</code>), a partial name for an entity or a full URI
	 * (e.g <code>socket://127.0.0.1:80/</code> or <code>https://localhost:80/sap/bc/srt/rfc</code>
	 * ).
	 * @return the outbound URIs. The array can be empty but can never be <code>null</code>
	 * @throws DirectoryException when something goes wrong during the lookup
	 */
	public URI[] getOutboundURIs(String name) throws DirectoryException {
		CacheKey key = new URICacheKey(name);
		URICacheValue value = null;
		try {
			value = (URICacheValue) get(key);
			URI[] uris = value.uris;
			// The cached array is never shuffled in place; a fresh array is filled, so concurrent
			// readers of the same value are unaffected.
			if (value.randomizedOrder) {
				URI[] randomOrderedURIs = new URI[uris.length];
				Random.swapRandom(uris, randomOrderedURIs);
				uris = randomOrderedURIs;
			}
			return uris;
		}
		catch (CacheLoadingException e) {
			// Unwrap the loading failure: runtime and directory exceptions pass through unchanged,
			// and any other cause becomes a DirectoryException with code 80.
			Throwable t = e.getCause();
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			if (t instanceof DirectoryException) {
				throw (DirectoryException) t;
			}
			throw (DirectoryException) new DirectoryException(t.toString(), LDAPException.OTHER).initCause(t);
		}
		finally {
			// value stays null when get throws, so a value is only released if it was actually
			// obtained.
			if (value != null) {
				releaseValue(value);
			}
		}
	}

	/**
	 * Get the exceptions that are not thrown while retrieving the outbound URI for a name
	 * @param name the name to use for this<br>
	 * This name can either be a fully qualified DN, an organization name (such as <code>isv</code>
	 * or <code>system</code>), a partial name for an entity or a full URI
	 * (e.g <code>socket://127.0.0.1:80/</code> or <code>https://localhost:80/sap/bc/srt/rfc</code>
	 * ).
	 * @return the array of exceptions. The array can be empty but can never be <code>null</code>
	 * @throws DirectoryException when something goes wrong during the lookup
	 */
	public BusException[] getExceptionsForOutboundURIs(String name) throws DirectoryException {
		CacheKey key = new URICacheKey(name);
		URICacheValue value = null;
		try {
			value = (URICacheValue) get(key);
			// The cached array itself is returned, so a caller changing it changes what later
			// callers see.
			return value.exceptions;
		}
		catch (CacheLoadingException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			if (t instanceof DirectoryException) {
				throw (DirectoryException) t;
			}
			throw (DirectoryException) new DirectoryException(t.toString(), LDAPException.OTHER).initCause(t);
		}
		finally {
			if (value != null) {
				releaseValue(value);
			}
		}
	}

	/**
	 * <code>CacheValue</code> for the URI/name conversion
	 */
	private static class URICacheValue extends CacheValue {
		/** The URIs stored in the cached value */
		private URI[] uris = null;

		/** The exceptions stored in the cached value */
		private BusException[] exceptions;

		/** Flag which tells if the URIs are all socket URIs and may be returned in a random order */
		private boolean randomizedOrder = false;

		/**
		 * Create a <code>URICacheValue</code> with the values given below
		 * @param uris the URIs of the cached value
		 * @param randomizedOrder flag which tells whether this bunch of URIs is randomizable
		 * @param exceptions the exceptions raised while creating the URIs
		 */
		URICacheValue(URI[] uris, boolean randomizedOrder, BusException[] exceptions) {
			super();
			this.uris = uris;
			this.exceptions = exceptions;
			this.randomizedOrder = randomizedOrder;
		}
	}

	/**
	 * Key object for the URI cache
	 */
	private static class URICacheKey extends CacheKey {
		/** The name belonging to this key */
		private String name = null;

		/**
		 * Create a <code>URICacheKey</code> for a specific name
		 * @param name the name to retrieve the URIs for
		 */
		URICacheKey(String name) {
			super();
			this.name = name;
		}

		/**
		 * Compares this object to the given <code>Object</code> for equality. These 2 objects are equal
		 * when their name is equal (using {@linkplain String#equals(Object)}).
		 * @param otherObject the object to compare this object
		 * @return <code>true</code> when <code>otherObject</code> and this object are equal,
		 * <code>false</code> otherwise
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object otherObject) {
			// Casts without a type check; comparing against a key of another class throws
			// ClassCastException.
			URICacheKey that = (URICacheKey) otherObject;
			return name.equals(that.name);
		}

		/**
		 * Retrieves the hash code value for this <code>CacheKey</code>. The hash code is the hash code
		 * of its associated name
		 * @return the hash code value
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			return name.hashCode();
		}

		/**
		 * Returns a string representation of this <code>CacheKey</code>. The string representation is of
		 * the form <code>{&lt;name&gt;}</code>
		 * @return the string representation, not <code>null</code>
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			return new StringBuffer().append("{").append(name).append("}").toString();
		}
	}

	/**
	 * <b>[Implementation]</b> Method called when an entry is removed from the LDAP directory cache.
	 * It resets the cache
	 * @param dn the DN of the entry that is removed
	 * @see com.valmeren.directory.soap.CacheListener#onRemove(java.lang.String)
	 */
	public void onRemove(String dn) {
		// Any directory change may affect a resolved name, so the whole cache is cleared instead
		// of working out which entries depend on dn.
		reset();
	}

	/**
	 * <b>[Implementation]</b> Method called when the entire LDAP directory cache is cleaned up. It
	 * resets the cache
	 * @see com.valmeren.directory.soap.CacheListener#onRemoveAll()
	 */
	public void onRemoveAll() {
		reset();
	}

	/**
	 * <b>[Implementation]</b> Method called when a search is invalidated from the cache. It resets
	 * this cache.
	 * @param dn the search base DN of the invalidated search
	 * @param scope the search scope
	 * @param filter the search filter
	 * @param attributes the requested attributes
	 * @param returnValues whether the attribute values were requested
	 * @see com.valmeren.directory.soap.CacheListener#onRemoveSearch(java.lang.String, int,
	 * java.lang.String, java.lang.String[], boolean)
	 */
	public void onRemoveSearch(String dn, int scope, String filter, String[] attributes, boolean returnValues) {
		reset();
	}

	/**
	 * Get the outbound URIs from a name. If this name is a valid DN, it will use the DN to lookup the
	 * URIs from the LDAP tree. If the name is not a DN it will work as follows:
	 * <ul>
	 * <li>If the name contains "://", the name itself is returned as the only URI.
	 * <li>Else it will try to look up any entity called as the value of the <code>name</code> under
	 * the search root of this directory. If it finds one (only the first one will be considered), it
	 * will check it for URIs.
	 * </ul>
	 * @param name the name to use for this<br>
	 * This name can either be a fully qualified DN, a partial name for an entity or a full URI
	 * @return the outbound URIs, non-<code>null</code>
	 * @throws DirectoryException when something goes wrong during the lookup or no entry is found
	 */
	private String[] getOutboundURIsInternal(String name) throws DirectoryException {
		if (DN.isValidDN(name)) {
			String[] uris = directory.getURIs(name);
			return uris;
		}
		else {
			// Checked only after the DN test, so a string that is a valid DN goes to the directory
			// even if it contains "://". An index of 0 means the name has no scheme, so it falls
			// through to the search.
			if (name.lastIndexOf("://") > 0) {
				return new String[]
				{
					name
				};
			}
			else {
				StringBuffer filter = new StringBuffer();
				filter.append("cn=").append(name);
				// Scope 2 with filter cn=<name> searches below the search root; for "isv" the
				// filter is "cn=isv". The name is appended as-is, without escaping.
				LDAPEntry[] res = directory.search(directory.getDirectorySearchRoot(),
						LDAPConnection.SCOPE_SUB,
						filter.toString(),
						null,
						false);
				if (res.length > 0) {
					// With several matches only the first returned entry is used; its order is
					// whatever the search returns.
					return directory.getURIs(res[0].getDN());
				}
				else {
					throw new DirectoryException(new StringBuffer().append("An entry with a name containing '").append(
							name).append("' cannot be found in the Directory Server.").toString(),
							LDAPException.OTHER);
				}
			}
		}
	}
}
