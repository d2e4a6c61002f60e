package com.valmeren.directory;

/**
 * When creating an instance of the object, the RDN is validated. An RDN should
 * match: type=value
 *
 *
 * Immutable class, so all attributes can be shared.
 *
 */
public class RDN
{
    /**
     * Is true if the rdn is valid, i.e. of the form type=value.
     * @param possibleRDN the string that is supposed to be a correct RDN.
     * @return is true if the rdn is valid.
     */
    public static boolean isRDN(String possibleRDN)
    {
        // Builds a throwaway RDN only to test the syntax; null counts as invalid.
        return new RDN(possibleRDN).isRDN();
    }

    //attributes of the RDN
    /**
     * The string preserving the string as it was passed
     */
    private String originalString;

    /**
     * The type=value form of this RDN, empty when the RDN is not valid.
     */
    private String rfcString;

    /**
     * Worked out once from rfcString, since every field is fixed after construction.
     */
    private int hashCode;

    /**
     * The type part of the RDN.
     */
    private String type;

    /**
     * The value part of the RDN.
     */
    private String value;

    /**
     * True if the RDN is of the form type=value.
     */
    private boolean isValidRDN;

    /**
     * Constructs a validated RDN.
     */
    RDN(String type, String value)
    {
        // set the values of the different parts.
        this.type = type.trim();
        // Unlike RDN(String), case is kept here, so an RDN made this way may not equal a parsed
        // one that differs only in case.
        this.value = value.trim();
        // Example: type " CN " and value "x" give cn... no lowercasing, so " CN " and "x" give
        // CN=x.
        rfcString = new StringBuffer().append(this.type).append("=").append(this.value).toString();
        // The original string is the normalized form, so toString and toRFCString agree.
        this.originalString = rfcString;
        // Counted as valid without checking, even for empty type or value.
        isValidRDN = true;
        // Kept equal to rfcString.hashCode so equals and hashCode stay consistent.
        hashCode = rfcString.hashCode();
    }

    //end of constructor

    /**
     * Takes an RDN string, gives each part a value, and determines whether
     * this RDN is valid. The RDN is valid if it has the form
     *<pre> type=value</pre>
     * with a non-empty type and value. Type and value are stored in lower case.
     */
    public RDN(String rdn)
    {
        // Null is treated as the empty string, which is invalid.
        if (rdn == null)
        {
            rdn = "";
        }
        // Kept exactly as given for toString, before any trimming or lowercasing.
        originalString = rdn;

        // Splits at the first '=', so "cn=a=b" gives type cn and value a=b.
        int positionOfEqualsSign = rdn.indexOf('=');
        // Needs at least one character before and after '='. "=x" and "cn=" are invalid, but "cn=
        // " passes and leaves an empty value after trim.
        if ((positionOfEqualsSign > 0) && (positionOfEqualsSign < (rdn.length() - 1)))
        {
            // this is a correctly constructed type=value object. All is good and ok.
            type = rdn.substring(0, positionOfEqualsSign).trim().toLowerCase();
            // Lowercasing makes "CN=Foo" and "cn=foo" equal.
            value = rdn.substring(positionOfEqualsSign + 1).trim().toLowerCase();
            rfcString = new StringBuffer().append(type).append("=").append(value).toString();
            isValidRDN = true;
        }
        else
        {
            // Every invalid RDN has the same empty rfcString, so all invalid RDNs are equal to
            // each other.
            type = "";
            value = "";
            rfcString = "";
            isValidRDN = false;
        }
        // Based on the normalized form, so it matches equals.
        hashCode = rfcString.hashCode();
    }

    //end of constructor

    /**
     * Gets the RDN type of this RDN
     * @return the RDN type of this RDN
     */
    public String getType()
    {
        // Lowercase for parsed RDNs, empty when invalid.
        return type;
    }

    //end of getType

    /**
     * Gets the RDN type value of this RDN
     * @return the RDN type value of this RDN
     */
    public String getValue()
    {
        // Lowercase and trimmed for parsed RDNs, empty when invalid.
        return value;
    }

    //end of getValue

    /**
     * If true, then this RDN is of the form type=value.
     * @return If true, then this RDN is of the form type=value.
     */
    public boolean isRDN()
    {
        // Always true for the two-argument constructor.
        return isValidRDN;
    }

    /**
     * Overrule the equals method of the Object.
     *
     * @param obj the object to compare to.
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;

        if (!(obj instanceof RDN))
            return false;

        RDN that = (RDN) obj;

        // Compares the normalized form only, so " CN = Foo " equals "cn=foo" while toString still
        // differs.
        return this.rfcString.equals(that.rfcString);
    }

    /**
     * Overrule the hashCode method.
     * 
     * @return the hash code of the DN
     */
    public int hashCode()
    {
        // Precomputed in the constructor from rfcString.
        return hashCode;
    }

    /**
     * Returns the text as given, not the normalized form; use toRFCString for comparison or keys.
     */
    public String toString()
    {
        // The empty string for a null input.
        return originalString;
    }

    //end of toString

    /**
     * Returns the type=value part according to the rfc string representation.
     *
     * @return the type=value part according to the rfc string representation.
     */
    public String toRFCString()
    {
        // The empty string when the RDN is invalid.
        return rfcString;
    }

    //end of toRFCString

    /**
     * Stub for testing
     */
    public static void main(String[] args)
    {
        // Throws ArrayIndexOutOfBoundsException when no argument is given; the result is
        // discarded.
        new RDN(args[0]);
    }

    //end of main
}
