/*
 * Parses a relative name of the form type=value into a trimmed, lower-cased type and value,
 * keeping both the input text and a normalized type=value string. Equality and hashing use only
 * the normalized string, so " cn = Bob" equals "CN=bob", while toString returns the input text
 * unchanged.
 */
package com.valmeren.tools.ldap.migrate;

public class RDN {

    public static boolean isRDN(String possibleRDN) {
        return new RDN(possibleRDN).isRDN();
    }

    /**
     * This one only trims, so case is kept and counts in equals: ("CN","Bob") differs from a
     * parsed "cn=bob".
     */
    RDN(String type, String value) {
        this.type = type.trim();
        this.value = value.trim();
      
        rfcString = this.type + "=" + this.value;
        originalString = rfcString;
        isValidRDN = true;
        hashCode = rfcString.hashCode();
    }
    
    public RDN(String rdn) { 
        if (rdn == null) 
           rdn = "";
           
        originalString = rdn;
        
        int positionOfEqualsSign = rdn.indexOf('=');
        // The equals sign needs text on both sides: "=x" gives position 0 and "cn=" gives position
        // 2 of length 3, so both are invalid.
        if ((positionOfEqualsSign > 0) && (positionOfEqualsSign < rdn.length() -1)) {
        
           type = rdn.substring(0, positionOfEqualsSign).trim().toLowerCase();
           value = rdn.substring(positionOfEqualsSign+1).trim().toLowerCase();
           rfcString = type + "=" + value;        
           
           isValidRDN = true;
           
        }
       else {
          type = "";
          value = "";
          rfcString = "";
          isValidRDN = false;
        }
        
        // Every invalid input has the empty normalized string, so all invalid RDNs are equal to
        // each other.
        hashCode = rfcString.hashCode();   	
    }

    public String getType() {
        return type;
    }
    
    public String getValue() {
        return value;
    }

    public boolean isRDN() {
        return isValidRDN;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (! (obj instanceof RDN)) return false;
        RDN that = (RDN) obj;

        return this.rfcString.equals(that.rfcString);
    }

    public int hashCode() {
        return hashCode;
    }

    public String toString() {
        return originalString;
    }
    
    public String toRFCString() {
        return rfcString;
    }
    
    private String originalString;
    private String rfcString;
    private int hashCode;
    private String type;
    private String value;
    private boolean isValidRDN;
    
    
    public static void main(String[] args) {
    	new RDN(args[0]);
    }
    
}
