package com.valmeren.directory;

import com.valmeren.util.MRUCache;

import java.util.Dictionary;

/**
 * This object encapsulates the semantics of DNs. It also provides the following: <ul>
 * <li> Static instantiator DN.getDN (dnString) 
 *		that will ensure that there is only one instance of one DN string.
 * <li> Properly defining the <code>equals</code> and <code>hashCode</code> methods so that instances can be used 
 *		as keys of hash tables.
 * <li> instanceof checks for objects to see if they are DNs - DN.isDN.
 * 
 * @see DN.getDN
 */
public class DN 
{
	/** 
	 * Internal Cache used by DNs 
	 */
	private static Dictionary dnCache = new MRUCache(1000);
	private String originalString;
	private String rfcString;
	private DN parentDN;
	private RDN rdn;
	private int hashCode;
	private boolean isValidDN;	
	private DN[] family;

	/**
	 * Return a DN object representing the DN string passed in. There will be at most one DN object per DN string. If a DN object
	 * representing the DN string does not exist, one will be created and delivered.
	 * 
	 * <i><b>NOTE:</b> Only use this method to obtain DNs. The constructor is therefore private.</i>
	 * 
	 * @param A String representing the DN. null is mapped to "".
	 */
	public static DN getDN (String dnString) 
	{
	    // Map null to an empty string
	    if (dnString==null)
	    	dnString = "";
	    	
		// Parsing a DN recursively gets its parent through getDN, so each suffix is cached too.
		DN dn = (DN) dnCache.get (dnString);
		if (dn == null)
		{
			dn = new DN (dnString);
			dnCache.put (dnString, dn);
		}
		return dn;		
	}
	
	/**
	 * Return whether a possible DN string is a valid DN. Null is mapped to "".
	 * 
	 * @param A String to be checked.
	 */
	public static boolean isDN (String possibleDN)
	{
	    return DN.getDN (possibleDN).isDN ();
	}

	/**
	 * The constructor parses the string and derives the RFC string and the family of the DN.
	 */
	private DN (String str) 
	{
		this.isValidDN = analyzeString (str);
		
	    //
	    // Populate the derived formats if this DN is valid and has an RDN
	    //
	    if (isValidDN && this.rdn!=null)
	    {
	    	// The root DN ("") has a null rdn, so a one-level DN's RFC string is just its RDN.
	    	if (this.parentDN.rdn!=null)
	    		rfcString = new StringBuffer().append (this.rdn.toRFCString ()).append (",").append (this.parentDN.toRFCString ()).toString ();
	        else
	            rfcString = this.rdn.toRFCString ();

			// family lists the DN's ancestors from the root down, ending with this DN. For
			// example, "cn=a,o=b" gives [o=b, cn=a,o=b], and the root itself is left out.
			family = new DN [parentDN.family.length+1];
			System.arraycopy (parentDN.family, 0, family, 0, parentDN.family.length);
			family [family.length-1] = this;
	    }
	    else
	    {
	        rfcString = ""; // NULL / Invalid DN
			family = new DN [0];
	    }
		
		// The hash comes from the normalized RFC string, matching equals. Every invalid DN gets
		// the hash of "".
		hashCode = rfcString.hashCode ();		
	}

    /**
     * This method actually parses the Distinguished Name.This is done in linear order of the length of th DN string.
     * 
     */
    private boolean analyzeString (String str)
    {
		this.originalString = str;
		int length = str.length ();

		// Check if the DN string is zero length. If so, then this is a DN.
		if (length==0)
		{
			this.parentDN = null;
			return true;
		}
					    
		// Buffers sized to the whole string can always hold one RDN's attribute or value.
		char [] attribute = new char [length];
		char [] value = new char [length];
		int aIndex = 0, vIndex = 0;
		
		boolean isQuoteSymbol=false;
		
		int indexOfEqualsSign = -1;

		char[] currentStringBuffer = attribute;
		int currentStringBufferIndex = vIndex;
		
		// Loop through each character of the string
		for (int i=0; i<length; ++i)
		{
		    // Get the character
		    char ch = str.charAt (i);
		    
		    switch (ch)
		    {
			    case '"':
		        			// Toggle the quote sign mode
		        			isQuoteSymbol=!isQuoteSymbol;
		        			// Quote characters are kept in the value. Every character is
		        			// lowercased, so comparisons ignore case.
		        			currentStringBuffer [currentStringBufferIndex ++] = Character.toLowerCase (ch);
		        			break;
			    			
		        case ',':
		        			// If not in Quote Symbol Mode and the index is valid.
		        			// Only when the index is not at 0
		        			if (!isQuoteSymbol)
		        			{
                                // Ensure that the current mode must be value mode.
                                // NOTE: This means it can not be the first character in a RDN pair along with a few other things.
								if (currentStringBuffer==value)
								{
		        					vIndex = currentStringBufferIndex;
                                    this.rdn = new RDN (new String (attribute, 0, aIndex), new String (value, 0, vIndex));
									// Only the first unquoted comma is handled here. The rest of
									// the string is parsed recursively as the parent.
									this.parentDN = DN.getDN (str.substring (i+1));
		        					return this.rdn.isRDN () && this.parentDN.isDN ();
								}
								else
								{
                                    // Error, as both the left hand and right hand sides must be not be null
		        					return false;
								}
		        			}
		        			else
		        			{
			        			currentStringBuffer [currentStringBufferIndex ++] = Character.toLowerCase (ch);
		        			}
		                    break;
		        			
			    case '=': 
		        			// Only consider the first = and anything after that is in the value
		        			if(!isQuoteSymbol)
		        			{  
								// Right hand side
			        			if (indexOfEqualsSign>=0)
								{
				        			currentStringBuffer [currentStringBufferIndex ++] = Character.toLowerCase (ch);
								}
								else
								{
									// Left hand side
									indexOfEqualsSign = i;

									// Switch current buffer to the value buffer.
									aIndex = currentStringBufferIndex;
									currentStringBuffer = value;
									currentStringBufferIndex = vIndex;
								}
		        			}
		        			else
		        			{
			        			currentStringBuffer [currentStringBufferIndex ++] = Character.toLowerCase (ch);
		        			}
		        			break;
		        			
			    case '\\':
		    				// Escape route
		    				// A trailing backslash escapes nothing, so the DN is invalid.
		    				if (i+1>=length)
		    					return false;
		    				char nextChar = str.charAt (i+1);	// Get next charachter
		        			switch (nextChar)
		        			{
		        				case '"':	
		        				case '+':	
		        				case ',':	
		        				case ';':	
		        				case '\\':	currentStringBuffer [currentStringBufferIndex ++] = Character.toLowerCase (nextChar);
		        							i++;
		        							continue;
		        			}
		        			currentStringBuffer [currentStringBufferIndex ++] = Character.toLowerCase (ch);	        			
		        			break;

			    default:
	        			currentStringBuffer [currentStringBufferIndex ++] = Character.toLowerCase (ch);
	        			break;
		    }
		}

		// Final checking
		
		// Unclosed quotation mode - error
		if (isQuoteSymbol)
		{
			return false;
		}
		
		// This can be for strings without an equals sign
		if (currentStringBuffer==attribute)
		{
			return false;
		}
		
		// This is the last element in the string.
		vIndex = currentStringBufferIndex;
        this.rdn = new RDN (new String (attribute, 0, aIndex), new String (value, 0, vIndex));
		// The last RDN's parent is the root DN ("").
		this.parentDN = DN.getDN ("");
		return this.rdn.isRDN () && this.parentDN.isDN ();
    }
    
    // ********************************** EXPOSED API STARTS HERE *******************************************

	/**
	 * Return the RDN associated with this DN
	 */
	public RDN getRDN ()
	{
		return rdn;
	}

    /**
     * Check if this DN has a parent
     */
    public boolean hasParent ()
    {
    	// The root's parent is null, so the root has no parent.
    	return parentDN!=null;
    }
    
    /**
     * Get the parent of this DN
     */
    public DN getParent ()
    {
    	return parentDN;
    }
    
    public DN[] getFamily ()
    {
    	// Returns a copy so callers cannot change the shared family array.
    	DN[] familyCopy = new DN [this.family.length];
    	System.arraycopy (this.family, 0, familyCopy, 0, this.family.length);
    	return familyCopy;
    }
    
    public boolean isAncestorOf (String dnString)
    {
    	return isAncestorOf (DN.getDN (dnString));
    }
    
    public boolean isAncestorOf (DN dn)
    {
    	// Walks up from dn through its parents. A DN counts as its own ancestor, and every valid
    	// DN reaches the root.
    	if (dn!=null)
    	do
    	{
    		if (dn.equals (this))
    			return true;
    	}
		while ((dn = dn.getParent ())!=null);    	    	
    	return false;
    }
    
    public boolean isDN ()
    {
        return this.isValidDN;
    }
	
	/**
	 * This will return true only if the object passed is also a DN and the DN strings match.
	 */
	public boolean equals(Object inDN) 
	{
		if (this == inDN) 
			return true;
        
        if (inDN == null)
            return false;
        
		if (!(inDN instanceof DN)) 
			return false;
			
		DN dn2 = (DN) inDN;
		// Every invalid DN has rfcString "", so any two invalid DNs compare equal, and they also
		// equal the root.
		return this.rfcString.equals (dn2.rfcString);
	}

	/**
	 * Returns the hashcode of the DN string.
	 */
	public int hashCode() 
	{
		return hashCode;
	}
	
	/**
	 * Returns the original string
	 */
	public String toString ()
	{
		return originalString;
	}

	/**
	 * Returns the RFC form of the DN
	 */
	public String toRFCString ()
	{
		return rfcString;
	}

	/**
	 * Parses the DN given as first argument.
	 */
	public static void main (String[] args) 
	{
		new DN (args [0]).getFamily ();
	}

}
