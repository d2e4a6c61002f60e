package com.valmeren.directory.soap;

import com.valmeren.util.MRUCache;

import java.util.Dictionary;

/**
 * This class represents an LDAP distinguished name.  It automatically does
 * caching of DN object, which is used in the LDAP implementation.
 * <p>
 * The DN also gives access to its RDN and its parent DNs.  This is done
 * automatically.
 * <p>
 * The equals method and hashCode method are implemented for strict object
 * comparison.  DN's that are syntactically the same should be regarded identical.
 */
public class DN
{
    /**
     * Cache of the DN objects that were processed, keyed by their string.
     */
    private static Dictionary dnCache = new MRUCache(1000);

    /**
     * The original string that was given as the DN.
     */
    private String originalString;

    /**
     * The string in RFC format.
     */
    private String rfcString;

    /**
     * The parent DN.
     */
    private DN parentDN;

    /**
     * The RDN.
     */
    private RDN rdn;

    /**
     * This contains the hash code.
     */
    private int hashCode;

    /**
     * This contains whether it is a valid DN.
     */
    private boolean isValidDN;


    /**
     * The parents of this DN, in the form of an array from root to leaf.  This includes
     * this DN.
     */
    private DN[] family;


    /**
     * Returns the DN object for the given DN string.  This is a shortcut for getting
     * DN objects for strings.  It might return already existing objects.  It guarantees
     * that parentDNs of this DN are the same objects as any DNs with that parent.<br>
     * In this way this object can be used for easy reuse of common DN strings.
     * @param dnString The string representation of a distinguished name.
     * @return A DN object which represents the given distinguished name.
     */
    public static DN getDN(String dnString)
    {
        // A null DN is treated as the empty root DN.
        if (dnString == null)
        {   dnString = "";
        }

        // Reuse through the shared cache makes parents of different DNs the same objects; the
        // cache is not synchronized here.
        DN dn = (DN)dnCache.get(dnString);
        if (dn == null)
        {   dn = new DN(dnString);
            dnCache.put(dnString, dn);
        }
        return dn;
    }

    /**
     * Returns whether the given string represents a DN or not.  This is a shortcut
     * for getDN(...).isDN().
     * @param possibleDN The string to check whether it is a proper DN.
     * @return Whether the given string is a proper DN.
     */
    public static boolean isDN(String possibleDN)
    {   return getDN(possibleDN).isDN();
    }

    /**
     * Constructs a new DN object for this DN string.  This constructor should
     * only be called privately.  It will automatically create the parent DN objects.
     * @param dnString The string representation for the DN object.
     */
    private DN(String dnString)
    {
        // Initialize the DN.
        isValidDN = analyzeString(dnString);

        // Invalid DNs and the root both get an empty RFC string, so all of them compare equal to
        // each other.
        if (!isValidDN || (rdn == null))
        {   rfcString = "";
            family = new DN[0];
        }
        else   // It is a real DN - no root.
        {
            // Create RFC format.
            if (parentDN.rdn != null)
            {   rfcString = rdn.toRFCString() + "," + parentDN.toRFCString();
            }
            else
            {   rfcString = rdn.toRFCString();
            }

            // Create family.
            family = new DN[parentDN.family.length+1];
            // family runs root to leaf: for "cn=a,o=x" it is [o=x, cn=a,o=x]; the root itself is
            // never included.
            System.arraycopy(parentDN.family, 0, family, 0, parentDN.family.length);
            family[family.length-1] = this;
        }

        // Calculate hashcode.
        hashCode = rfcString.hashCode();
    }

    /**
     * Analyze the string to represent a DN.
     * @param dn The string to analyze. Cannot be null.
     * @return Whether this was a proper DN or not.
     */
    private boolean analyzeString(String dn)
    {
        originalString = dn;
        int length = dn.length();

        // Quick case - empty string that represents the root DN.
        if (length == 0)
        {   parentDN = null;
            // The root keeps rdn null and parentDN null, which ends the walk in isAncestorOf.
            return true;
        }

        // Both buffers are sized to the whole string, the most characters one RDN can hold.
        char[] typeChars = new char[length];
        char[] valueChars = new char[length];
        int typeLength = 0;
        int valueLength = 0;

        // State variables.
        char[] currentChars = typeChars;
        int currentLength = 0;
        boolean quotedMode = false;
        int equalsSeparator = -1;

        for (int i=0; i<length; i++)
        {
            char c = dn.charAt(i);
            switch (c)
            {
                case ',':   // Found rdn separator.
                    if (quotedMode)
                    {   currentChars[currentLength++] = Character.toLowerCase(c);
                    }
                    else if (currentChars == typeChars)
                    {   // Not a DN yet.
                        // A comma before any '=' means the RDN has no value, so the whole DN is
                        // rejected.
                        return false;
                    }
                    else
                    {   // Split - we have found a DN.

                        // Create rdn object.
                        valueLength = currentLength;
                        rdn = new RDN(new String(typeChars, 0, typeLength), new String(valueChars, 0, valueLength));
                        // The rest after the comma is parsed recursively through the cache, so
                        // each parent is built once and shared.
                        parentDN = getDN(dn.substring(i+1));
                        return (rdn.isRDN() && parentDN.isDN());
                    }
                    break;

                case '\"':  // Mode toggle in case of quotation.
                    quotedMode = !quotedMode;
                    // Quote characters stay in the value, so "a" and a differ in the RFC string.
                    currentChars[currentLength++] = Character.toLowerCase(c);
                    break;

                case '=':   // Switch case
                    if (quotedMode)
                    {   currentChars[currentLength++] = Character.toLowerCase(c);
                    }
                    else if (equalsSeparator < 0)
                    {   // This is change to valueChars for after the type.
                        currentChars = valueChars;
                        typeLength = currentLength;
                        currentLength = 0;
                        // Only the first unquoted '=' splits type from value; later ones become
                        // part of the value.
                        equalsSeparator = i;
                    }
                    else
                    {   // So the state is to expect another ',', '\' or tolower.
                        currentChars[currentLength++] = Character.toLowerCase(c);
                    }
                    break;

                case '\\':  // Possible escapes.
                    // A backslash as the last character escapes nothing, so the DN is invalid.
                    if (i+1 >= length)
                    {   return false;
                    }
                    char c2 = dn.charAt(i+1);
                    switch (c2)
                    {
                        case '+':
                            // Ok.
                        case ',':
                            // Ok.
                        case ';':
                            // Ok.
                        case '\\':
                            // Ok.
                        case '\"':
                            // Ok.
                            currentChars[currentLength++] = Character.toLowerCase(c2);
                            i++;
                            continue;
                        default:        // Default is to just add the backslash itself
                    }
                default:
                    currentChars[currentLength++] = Character.toLowerCase(c);
            }
        }

        if (quotedMode)
        {   // Quotation sign missing.
            return false;
        }

        if (currentChars == typeChars)
        {   // No '=' sign!
            return false;
        }

        // We have reached the end: last rdn object.  Both root.
        valueLength = currentLength;
        rdn = new RDN(new String(typeChars, 0, typeLength), new String(valueChars, 0, valueLength));
        // The last RDN's parent is the shared root DN.
        parentDN = getDN("");
        return (rdn.isRDN() && parentDN.isDN());
    }

    /**
     * Returns the RDN of this DN.  This is the first component in the string.
     * @return The RDN.
     */
    public RDN getRDN()
    {   return rdn;
    }

    /**
     * Returns whether this DN has a parent; the root's parent is null.
     * @return Whether this DN has a parent.
     */
    public boolean hasParent()
    {   return (parentDN != null);
    }

    /**
     * Returns the parent DN.  If there is no parent it will return null.  The
     * root DN does not have a string representation, so it is null.
     * @return The parent DN.
     */
    public DN getParent()
    {   return parentDN;
    }

    /**
     * Returns the line ancestry of this DN.  The DN itself is included, it is the
     * last element in the array.
     * The root is the first element in the array.
     * @return An array of DNs containing all DNs between the root and this DN.
     * The child is the last in the list, ends with this DN itself as the last
     * element in the array.
     */
    public DN[] getFamily()
    {   // Return a copy for safety reasons.
        DN[] copy = new DN[family.length];
        System.arraycopy(family, 0, copy, 0, family.length);
        return copy;
    }

    /**
     * Check whether this DN is an ancestor of the given DN or is the same as the given DN.
     * @param dnString The DN in string form to check whether this DN is an ancestor of it
     * or the same DN.
     * @return true If this DN is an ancestor or the same DN.
     */
    public boolean isAncestorOf(String dnString)
    {   DN dn = getDN(dnString);
        return isAncestorOf(dn);
    }

    /**
     * Check whether this DN is an ancestor of the given DN or is the same as the given DN.
     * @param dn The DN to check whether this DN is an ancestor of it or the same DN.
     * @return true If this DN is an ancestor or the same DN.
     */
    public boolean isAncestorOf(DN dn)
    {
        while (dn != null)
        {   if (dn.equals(this))
            {   return true;
            }
            else
            {   dn = dn.getParent();
            }
        }
        return false;
    }

    /**
     * Returns whether the string of this object was a valid DN.
     * @return Whether this object represents a real DN.
     */
    public boolean isDN()
    {   return isValidDN;
    }

    /**
     * Returns whether this string represents a full DN.  This method only
     * checks the syntax of the string.  It does not do a true check, since that
     * would require knowledge of the underlying LDAP storage and is out of scope
     * for this method.
     * @return A boolean which indicates whether this is a valid DN in syntax.
     * True indicates that is valid.  False is returned if it is not a proper DN.
     */
    public static boolean isValidDN(String dn)
    {
        // Check argument.
        if (dn == null)
        {   return false;
        }

        for (int i=0; i<dn.length(); i++)
        {
            char c = dn.charAt(i);
            switch(c)
            {
                case '\'':
                case '\"':
                case ';':
                case '<':
                case '>':
                case '+':
                case ':':
                case '/':
                case '?':
                case '#':
                case '&':
                case '*':
                case '|':
                case '\\':
                    // These characters are rejected outright, even when a full parse would accept
                    // them escaped or quoted.
                    return false;
                default:	    
            }
        }

        // Extra tests - did escaping and quoting and all that work out?
        return isDN(dn);
    }

    /**
     * Match on the string representation of these DNs.
     * @param rhs The object to compare with.
     * @return Whether both DNs have the same RFC string.
     */
    public boolean equals(Object rhs)
    {
        if (this == rhs)
        {   return true;
        }
        else if (rhs == null)
        {   return false;
        }
        else if (!(rhs instanceof DN))
        {   return false;
        }
        else
        {   DN other = (DN)rhs;
            // Equality and hashCode use the lowercased RFC string, not the original text.
            return rfcString.equals(other.rfcString);
        }
    }

    /**
     * Returns the hashcode of this DN object.
     * @return int The hashcode as is returned by the standard Java hashCode() call.
     */
    public int hashCode()
    {   return hashCode;
    }

    /**
     * The string representation of this DN.
     * @return String
     */
    public String toString()
    {   return originalString;
    }

    /**
     * Returns a string in RFC format, which has the components joined with
     * commas (',') and in which escaped value characters are actually parsed.
     * Also no spaces are around commas etc.  An empty string is a string which
     * represents the single root DN.
     * This method does not return an escaped DN ('\dn').
     * @return String The RFC format string representation of this DN.
     */
    public String toRFCString()
    {   return rfcString;
    }

    /**
     * The begin method to test the contents of this class.
     * @param args
     */
    public static void main(String[] args)
    {
        new DN(args[0]).getFamily();
    }

}
