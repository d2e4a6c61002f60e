package com.valmeren.tools.ldap.migrate;

import java.util.Dictionary;

public class DN {
	private static Dictionary dnCache;
	static {
		// Parsed DNs are looked up by their exact input string in a cache of 1000.
		dnCache = new MRUCache(1000);
	}
	private String originalString;
	private String rfcString;
	private DN parentDN;
	private RDN rdn;
	private int hashCode;
	private boolean isValidDN;
	private DN[] family;


	/**
	 * Get an instance of a DN from a string representation.
	 *
	 * @param dnString the string to derive the DN from, can be in any string representation (RFC or not).
	 * @return a DN object; use isDN() to check whether the string could be converted into a valid DN.
	 */
	public static DN getDN(String dnString) {
		if(dnString==null) {
			// Null is read as the empty DN, which is the root every chain ends at.
			dnString = "";
		}
		DN dn;
		dn = (DN)dnCache.get(dnString);
		if(dn==null) {
			// New DNs are not put into the cache here, so each miss parses again.
			dn = new DN(dnString);
		}

		return dn;
	}

	/**
	 * Check if the given string can be used as a DN
	 * @param possibleDN
	 * @return true if this can be used as a DN
	 */
	public static boolean isDN(String possibleDN) {
		return getDN(possibleDN).isDN();
	}

	private DN(String dn) {
		isValidDN = analyzeString(dn);
		if(isValidDN && rdn!=null) {
			//calculate the rfcString;
			if(parentDN.rdn!=null) {
				rfcString = rdn.toRFCString()+","+parentDN.toRFCString();
			} else {
				rfcString = rdn.toRFCString();
			}

			//add to the family
			family = new DN[parentDN.family.length+1];
			System.arraycopy(parentDN.family, 0, family, 0, parentDN.family.length);
			family[family.length-1] = this;
		} else {
			// The root and invalid DNs both get an empty RFC string and no family, so they compare
			// equal.
			rfcString = "";
			family = new DN[0];
		}
		hashCode = rfcString.hashCode();
	}

	private boolean analyzeString(String dn) {
		originalString = dn;
		int dnLength = dn.length();

		if(dnLength==0) {
			//this is always an parent of nothing at all!
			parentDN = null;
			return true;
		}

		char[] rdnType = new char[dnLength];
		char[] rdnValue= new char[dnLength];
		int rdnTypeLength=0, rdnValueLength=0;
		boolean inQuotationMode = false;
		int positionOfEqualsSign=-1;

		// Characters go into the type buffer until the first unquoted '=' and into the value
		// buffer after it; all are lower-cased.
		char[] currentCharArray = rdnType;
		int currentCharArrayOffset=0;

		for(int i=0; i<dnLength; i++) {
			char currentChar= dn.charAt(i);
			switch(currentChar) {
				case '=':  if(inQuotationMode) {
						currentCharArray[currentCharArrayOffset++] = Character.toLowerCase(currentChar);
					} else {
						if(positionOfEqualsSign < 0) {
							positionOfEqualsSign = i;
							rdnTypeLength = currentCharArrayOffset;
							currentCharArray = rdnValue;
							currentCharArrayOffset = 0;
						} else {
							//OK try it anyway
							currentCharArray[currentCharArrayOffset++] = Character.toLowerCase(currentChar);
						}
					}
					break;
				case ',':  if(inQuotationMode) {
						currentCharArray[currentCharArrayOffset++] = Character.toLowerCase(currentChar);
					} else {
						//now we have found either the end, either something terribly wrong..
						if(currentCharArray == rdnValue) {
							//this must be the end!
							rdnValueLength = currentCharArrayOffset;
							rdn = new RDN(new String(rdnType,0,rdnTypeLength), new String(rdnValue,0,rdnValueLength));
							// The rest after the first unquoted comma is parsed as the parent,
							// recursively, and it must also be valid.
							parentDN = getDN(dn.substring(i+1));
							return rdn.isRDN() && parentDN.isDN();
						} else {
							//really bad!
							return false;
						}
					}
					break;
				case '"':  inQuotationMode = !inQuotationMode;
						currentCharArray[currentCharArrayOffset++] = Character.toLowerCase(currentChar);
					break;
				case '\\': //look at the character following the escape
					char nextChar;
					// An escape as the last character escapes nothing, so the DN is invalid.
					if(i+1 >= dnLength) {
						return false;
					}
					switch(nextChar = dn.charAt(i+1)) {
						case ',':
						case '+':
						case '"':
						case '\\':
						case ';':
							//if one of the above straight after the escape, then we throw it in there!
							currentCharArray[currentCharArrayOffset++] = Character.toLowerCase(currentChar);
							currentChar = nextChar;
							i++;
					}
				// Falls through from the escape case, so the backslash and the escaped character
				// are both stored.
				default:   currentCharArray[currentCharArrayOffset++] = Character.toLowerCase(currentChar);
			}
		}
		//better check if we have ended properly
		if(inQuotationMode) {
			//really bad!
			return false;
		}
		// A component with no '=' is invalid.
		if(currentCharArray == rdnType) {
			return false;
		}
		rdnValueLength = currentCharArrayOffset;

		rdn = new RDN(new String(rdnType,0,rdnTypeLength), new String(rdnValue,0,rdnValueLength));
		parentDN = getDN("");
		return rdn.isRDN() && parentDN.isDN();
	}


	/**
	 * The rdn (Relative Distinguished Name) for the DN
	 *
	 * @return the RDN
	 */
	public RDN getRDN() {
		return rdn;
	}


	/**
	 * Returns true if the DN has a parent
	 *
	 * @return true if the DN has a parent.
	 */
	public boolean hasParent() {
		// The root's parent is null, so the root has no parent.
		return parentDN!=null;
	}

	/**
	 * The parent DN
	 * 
	 * @return the parent DN (if any)
	 * @see DN#hasParent()
	 */
	public DN getParent() {
		return parentDN;
	}

	/**
	 * The family (includes myself and all the parents) for the DN
	 * @return a DN array containing this DN at the last place
	 */
	public DN[] getFamily() {
		DN[] familyCopy = new DN[family.length];
		System.arraycopy(family, 0, familyCopy, 0, family.length);
		return familyCopy;
	}

	/**
	 * Check if this DN is an ancestor of the given dn
	 */
	public boolean isAncestorOf(String dnString) {
		return isAncestorOf(getDN(dnString));
	}

	/**
	 * Check if this DN is an ancestor of the given dn
	 */
	public boolean isAncestorOf(DN dn) {
		// Walks this DN and then its parents up to the root, so a DN counts as its own ancestor.
		while(dn!=null) {
			if(dn.equals(this)) {
				return true;
			} else {
				dn = dn.getParent();
			}
		}
		return false;
	}

	/**
	 * is this a valid DN
	 */
	public boolean isDN() {
		return isValidDN;
	}

	/**
	 * Compares the RFC String values of the DN
	 */
	public boolean equals(Object obj) {
		if(this==obj) {
			return true;
		} else if(obj==null) {
			return false;
		} else if(!(obj instanceof DN)) {
			return false;
		} else {
			DN that = (DN)obj;
			return this.rfcString.equals(that.rfcString);
		}
	}

	/**
	 * Returns the hashcode based on the RFC String
	 * @see DN#toRFCString()
	 */
	public int hashCode() {
		return hashCode;
	}

	/**
	 * Returns the String that the instance was created from ('as is')
	 */
	public String toString() {
		return originalString;
	}

	/**
	 * Returns the RFC compliant String representation of the DN
	 */
	public String toRFCString() {
		return rfcString;
	}

	/**
	 * Used for debugging.
	 * @param args arguments wanted: DN.
	 */
	public static void main(String[] args) {
		new DN(args[0]).getFamily();
	}
}
