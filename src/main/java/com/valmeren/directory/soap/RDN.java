package com.valmeren.directory.soap;

/**
 * A utility for representing the relative distinguished name describes the path from an entry to its parent in a DIT.
 * <p>
 * For example, the DN <code>uid=9999, ou=users, dc=example, dc=com</code> is divided into the RDNs:
 * <ul>
 * <li><code>uid=9999</code></li>
 * <li><code>ou=users</code></li>
 * <li><code>dc=example</code></li>
 * <li><code>dc=com</code></li>
 * </ul>
 * <p>
 * RFC 4514 specified that spaces should have the semantics as follows: <blockquote> Leading and trailing space (' ')
 * characters around type-and-value-separating equal signs are uninteresting. In some applications, values may be
 * considered equivalent even if their types are written differently or the values have different amounts of pre- or
 * postamble spaces, and the string parsers for those applications must be programmed accordingly. </blockquote>
 * <p>
 * So<br>
 * <pre>
 *     ou = people
 * </pre>
 * <p>
 * and<br>
 * 
 * <pre>
 *     ou=people
 * </pre>
 * <p>
 * are interpreted the same.
 * <p>
 * All instances of this class are immutable.
 */
public class RDN {
    
    private String originalString; //<<< original string
    private String rfcString; //<<< string with no spacing before and after equals
    private int hashCode;
    private String type; //<<< lower cased. e.g. cn
    private String value; //<<< lower cased. e.g. jsmith
    private boolean isValidRDN; //<<< is a standard RDN
    
    /**
     * Verifies if a String is possibly an RDN.
     *
     * @param possibleRDN the String that is possibly an RDN.
     * @return boolean - true if the String is possibly an RDN, false otherwise.
     */
    public static boolean isRDN(String possibleRDN){
        return new RDN(possibleRDN).isRDN();
    }  
    
    /**
     * Package protected constructor
     * 
     * @param type the type of the RDN
     * @param value the value of the RDN
     */    
    RDN(String type, String value) {
        // This constructor trims but does not lowercase, unlike the String constructor, so
        // equality with parsed RDNs depends on the case of its arguments.
        this.type = type.trim();
        this.value = value.trim();
        rfcString = this.type + "="+this.value;
        // There is no separate input text here, so toString returns the normalised form.
        originalString = rfcString;
        isValidRDN = true;
        hashCode = rfcString.hashCode();
    }
    
    /**
     * Constructs this object.
     * 
     * @param rdn the relative distinguished name 
     */    
    public RDN(String rdn) {
        if (rdn == null){
            // A null argument is parsed as an empty string, which produces an invalid RDN.
            rdn = "";
        }
        originalString = rdn;
        //find the equalsIndex
        int positionOfEqualsSign = rdn.indexOf('=');
        // Splits at the first '='. The sign must not be the first or last character: "=x" and
        // "cn=" are invalid, while "cn==a" gives the value "=a". A type or value made only of
        // spaces still counts as valid.
        if (positionOfEqualsSign > 0 && positionOfEqualsSign <  rdn.length()-1){
            type = rdn.substring(0, positionOfEqualsSign).trim().toLowerCase();
            // Both parts are trimmed and lowercased, so "CN = JSmith" and "cn=jsmith" give the
            // same rfcString.
            value = rdn.substring(positionOfEqualsSign+1).trim().toLowerCase();
            rfcString = new StringBuffer(type).append("=").append(value).toString();
            isValidRDN = true;
        }
        else {
            type = "";
            value = "";
            rfcString = "";
            isValidRDN = false;
        }
        
        // The hash is computed once from rfcString, which keeps it consistent with equals for this
        // immutable object.
        hashCode = rfcString.hashCode();        
    }        

    /**
     * @return the type of this RDN. Guaranteed to be a non-null String.
     */
    public String getType() {
        return type;
    }
    
    /**
     * @return the value of this RDN. Guaranteed to be a non-null String.
     */
    public String getValue() {
        return value;
    }
    
    /**
     * Checks whether the RDN given in the constructor is valid, that is, it has a type and a value separated by an
     * equals sign.
     * 
     * @return true if no errors in parsing the RDN that was given in the constructor.
     */
    public boolean isRDN(){
        return isValidRDN;
    }
    
    /**
     * Override of the default equals() method. Compares the type and the value of the given Object with this object and
     * if they are equal, regardless of case, it returns true.
     * 
     * @param obj the other Object to compare
     */
    public boolean equals(Object obj) {
        //check for reference equality
        if (this == obj) {
            return true;
        }

        //check for null argument
        if (obj == null) {
            return false;
        }

        //check for class equality
        if (!(obj instanceof RDN)) {
            return false;
        }

        //cast and be content
        RDN that = (RDN) obj;
        
        // Equality compares the normalised form only; the original text may differ. All invalid
        // RDNs are equal to each other because their rfcString is empty.
        return this.rfcString.equals(that.rfcString);
    }
    
    /**
     * Override of the default hashCode() method. Must return the same int for two equal objects. To guarantee this, this
     * class compares the string type and value. Also, because the <code>equals()</code> method is implemented, the
     * <code>hashCode()</code> must also be implemented.
     */
    public int hashCode() {
        return hashCode;
    }
    
    /**
     * Returns the original String used in the constructor unchanged.
     * @return the original String used in the constructor unchanged
     */
    public String toString(){
        // The input text is returned unchanged, with its original spacing and case.
        return originalString;
    }
    
    /**
     * Retrieves the RDN in RFC format representation (ie. type=value, without spaces before and after the equals).
     * 
     * @return the RDN in RFC format representation, simply trimmed of spaces. 
     */
    public String toRFCString(){
        return rfcString;
    }
    
    public static void main(String args[]){
        new RDN(args[0]);
    }    
}
