package com.valmeren.xml.nom;

/**
 * Data types
 */
public class DataType {

    /**
     * NULL node
     */
    public static final int NULL = 0;

    /**
     * STRING node
     */
    public static final int STRING = 1;
	
    /**
     * 1-byte integer
     */
    public static final int I1 = 2;
	
    /**
     * 1-byte unsigned integer
     */
    public static final int UI1 = 3;
	
    /**
     * 2-byte integer
     */
    public static final int I2 = 4;
	
    /**
     * 2-byte unsigned integer
     */
    public static final int UI2 = 5;
	
    /**
     * 4-byte integer
     */
    public static final int I4 = 6;
	
	/**
	 * 4-byte unsigned integer
	 */
    public static final int UI4 = 7;
	
    /**
     * 8-byte integer
     */
    public static final int I8 = 8;
	
	/**
	 * 8-byte unsigned integer
	 */
    public static final int UI8 = 9;
    
    /**
     * The codes are compared as plain ints, so each must stay unique; they run without gaps from 0
     * to 19.
     */
    public static final int R4 = 10;
    
    public static final int R8 = 11;
	
	/**
	 * Boolean
	 */
    public static final int BOOLEAN = 12;
    
    /**
     * DATETIME through TIME_TZ take the consecutive codes 13 to 17.
     */
    public static final int DATETIME = 13;
	
    public static final int DATETIME_TZ = 14;
    
    public static final int DATE = 15;
    
    public static final int TIME = 16;
    
    public static final int TIME_TZ = 17;
    
	/**
	 * Fixed-point number
	 */
    public static final int FIXED = 18;
    
    /**
	 * Binary object, encoded as a BASE-64 string
	 */
    public static final int BIN_BASE_64 = 19;
}
