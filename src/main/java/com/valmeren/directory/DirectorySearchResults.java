package com.valmeren.directory;

import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import java.util.Enumeration;

/**
 * Wraps an Enumeration over search results
 */
public class DirectorySearchResults 
{		
	/**
	 * Single pass. Once read, the elements cannot be read again.
	 */
	Enumeration enums;
	
	DirectorySearchResults() 
	{ 
	}
	
	void setEnumeration(Enumeration enums)
	{
		this.enums = enums;
	}
	
	/**
	 *Get a count of the number of result available
	 */
	public int getCount() 
	{		
		int count = 0;
		
		// Counting uses up the enumeration, so no elements are left for next or nextElement
		// afterwards.
		while (enums.hasMoreElements())
		{
			enums.nextElement();
			count += 1;
		}
		return count;
	}
	
	/**
	 * Gets a value indicating whether more items are present in this instance.
	 * @return
	 */
	public boolean hasMoreElements () 
	{		
		return enums.hasMoreElements();
	}
	
	/**
	 * Gets a value indicating whether more items are present in this instance.
	 * @return
	 */
	public boolean hasMore () 
	{		
		return enums.hasMoreElements();
	}

	/**
	 *Get the next value of inner Enumeration
	 */
	public Object nextElement () 
	{		
		return enums.nextElement();
	}	

	/**
	 * Gets the next LDAPEntry in the enumerator.
	 */
	public LDAPEntry next() 
		throws DirectoryException
	{		
		// A non-entry element is still consumed before the exception is thrown.
		Object next = enums.nextElement();	
		if(next instanceof LDAPEntry)
			return (LDAPEntry) next;
		else 
		{
			// Reported with result code 80.
			throw new DirectoryException("Not a Valid LDAPEntry Object", LDAPException.OTHER);
		}			
	}
	
}
