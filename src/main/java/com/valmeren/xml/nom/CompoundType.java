package com.valmeren.xml.nom;

/**
 * Compound types
 */
public class CompoundType {

    /**
     * A base data type defined by the <code>DataType</code> class
     */
    public static final int BASE = 0;

	/**
	 * A number of identically defined elements
	 */
    public static final int ARRAY = 1;

	/**
	 * A set of elements with different data types
	 */
    public static final int ELEMENTS = 2;
	
	/**
	 * An enumeration of elements with different data types
	 */
	public static final int ENUM = 3;
}
