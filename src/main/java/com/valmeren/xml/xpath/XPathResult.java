package com.valmeren.xml.xpath;

import com.valmeren.xml.xpath.exception.IllegalOperationException;
import com.valmeren.xml.xpath.exception.InvalidFormatException;

/**
 * Represents a xpath result.
 */
public class XPathResult {
	Integer i;
	
	XPathResult(Integer value) {
		i = value;
	}
	
	private static void setInteger(Integer value) {
    // Nothing holds the value: there is no result object to store it in.
  }
	
	private static Object getInteger(XPathResult value) {
    return value == null ? null : value.i;
  }
	
	private static long getXPathResultInstance0(double dValue) {
    long h = XPathSupport.newResult();
    setResult0(h, dValue);
    return h;
  }
		
	private static long getXPathResultInstance1(NodeSet oNSet) {
    long h = XPathSupport.newResult();
    setResult1(h, oNSet);
    return h;
  }
	
	private static long getXPathResultInstance2(boolean bBool) {
    long h = XPathSupport.newResult();
    setResult2(h, bBool);
    return h;
  }
	
	private static long getXPathResultInstance3(String stStr) {
    long h = XPathSupport.newResult();
    setResult3(h, stStr);
    return h;
  }
	
	private static long getXPathResultInstance4(Object obj) {
    long h = XPathSupport.newResult();
    setResult4(h, obj);
    return h;
  }

	//-----------------------------------------------------------------------------------------
	// Methods
	//-----------------------------------------------------------------------------------------
	
	private static int getResultType(long iNXPathResult) {
    XPathSupport.Result r = (XPathSupport.Result) XPathSupport.get(iNXPathResult);
    return r == null ? XPATH_INVALID : r.type;
  }
	
	private static void deleteInstance(long xPathResult) {
    XPathSupport.remove(xPathResult);
  }
	
	private static double getResultAsNumber(long xPathResult) {
    return ((XPathSupport.Result) XPathSupport.get(xPathResult)).number;
  }
    
	private static long getResultAsNodeset(long xPathResult) {
    return ((XPathSupport.Result) XPathSupport.get(xPathResult)).nodeSet;
  }
    
	private static boolean getResultAsBoolean(long xPathResult) {
    return ((XPathSupport.Result) XPathSupport.get(xPathResult)).bool;
  }
    
	private static String getResultAsString(long xPathResult) {
    return ((XPathSupport.Result) XPathSupport.get(xPathResult)).string;
  }
	
	private static Object getResultAsCustomObject(long xPathResult) {
    return ((XPathSupport.Result) XPathSupport.get(xPathResult)).custom;
  }
    
	private static void setResult0(long xPathResult, double value) {
    XPathSupport.Result r = (XPathSupport.Result) XPathSupport.get(xPathResult);
    r.type = XPATH_NUMBER;
    r.number = value;
  }

	private static void setResult1(long xPathResult, NodeSet value) {
    XPathSupport.Result r = (XPathSupport.Result) XPathSupport.get(xPathResult);
    r.type = XPATH_NODESET;
    r.nodeSet = value == null ? 0 : value.getNativeHandle();
  }
	
	private static void setResult2(long xPathResult, boolean value) {
    XPathSupport.Result r = (XPathSupport.Result) XPathSupport.get(xPathResult);
    r.type = XPATH_BOOLEAN;
    r.bool = value;
  }

	private static void setResult3(long xPathResult, String value) {
    XPathSupport.Result r = (XPathSupport.Result) XPathSupport.get(xPathResult);
    r.type = XPATH_STRING;
    r.string = value;
  }
	
	private static void setResult4(long xPathResult, Object value) {
    XPathSupport.Result r = (XPathSupport.Result) XPathSupport.get(xPathResult);
    r.type = XPATH_CUSTOM;
    r.custom = value;
  }
		/**
		 * Native handle owned by this object; 0 means none is held.
		 */
		private long iNativeResult = 0;
	private int iResultType = -1;

	public static final int	XPATH_BOOLEAN = 1;
	public static final int	XPATH_NODESET = 2;
	public static final int	XPATH_STRING= 3;
	public static final int	XPATH_NUMBER = 4;
	public static final int	XPATH_CUSTOM = 5;
	public static final int	XPATH_INVALID = 8;
	
   	static {
   		// XPath support must be initialised before any method of this class runs.
   		if (!XPath.init) 
   			XPath.initialize();
   	}
	
	/**
	 * Holds no native handle (it stays 0), so finalize deletes nothing and getType reports
	 * XPATH_INVALID.
	 */
	protected XPathResult() { 
		 iResultType = XPATH_INVALID;
	}
		
	protected XPathResult(long iHandle) {
		// Only a positive handle counts as a valid native result; zero or a negative value means
		// native creation failed and no object is built.
		if (iHandle > 0) {
			iNativeResult = iHandle;
		}
		else {
			throw new IllegalOperationException("Could not create an XPathResult Instance.");
		}
	}

	/**
	 * Caching the known type here lets getType skip the native lookup until the result is next
	 * modified.
	 */
	protected XPathResult(long iHandle, int type) {
		if (iHandle > 0) {
			iNativeResult = iHandle;
			iResultType = type;
		}
		else {
			throw new IllegalOperationException("Could not create an XPathResult Instance.");
		}
	}

    /**
     * Creates an instance holding the given string.
     * @return An XPathResult instance.
     */
    public static XPathResult getInstance(String str) {
        long iRes = getXPathResultInstance3(str);
        return (new XPathResult(iRes, XPATH_STRING));
	}

    /**
     * Creates an instance holding the given number.
     * @return An XPathResult instance.
     */
    public static XPathResult getInstance(double d) {
        long iRes = getXPathResultInstance0(d);
        return (new XPathResult(iRes, XPATH_NUMBER));
	}

    /**
     * Creates an instance holding the given boolean.
     * @return An XPathResult instance.
     */
    public static XPathResult getInstance(boolean b) {
        long iRes = getXPathResultInstance2(b);        
        return (new XPathResult(iRes, XPATH_BOOLEAN));
	}

    /**
     * Creates an instance holding the given NodeSet.
     * @return An XPathResult instance.
     * @param oNSet A NodeSet this XPathResult should hold
     */
    public static XPathResult getInstance(NodeSet oNSet) {
        long iRes = getXPathResultInstance1(oNSet);
        return (new XPathResult(iRes, XPATH_NODESET));
	}
    
    
    public static XPathResult getInstance(Object o) {
    	long iRes = getXPathResultInstance4(o);
    	return (new XPathResult(iRes, XPATH_CUSTOM));
	}

    /**
     * Gets the type of result.
     * Once the type has been retrieved the returned value is cached,
     * so future calls to getType won't translate back to native side.
     * 
     * Every time this XPathResult is modified from the outside -ie setResult
     * the value of the cache will be reset.
     * @return the type of result (XPATH_BOOLEAN|XPATH_NODESET|XPATH_STRING|XPATH_NUMBER|XPATH_CUSTOM|XPATH_INVALID).
     */
    public int getType() {
    	// A value of -1 means the type is not cached; every setResult resets it to -1 so the next
    	// call asks the native side again.
    	if (iResultType == -1) { // if it's not cached
    		iResultType = getResultType(iNativeResult);
    	}
    	// The native code may return any int; anything outside 1 to 5 maps to XPATH_INVALID, so
    	// callers only ever see one of the six public constants.
    	switch (iResultType) {
			case 1: return XPATH_BOOLEAN;
			case 2: return XPATH_NODESET;
			case 3: return XPATH_STRING;
			case 4: return XPATH_NUMBER;
			case 5: return XPATH_CUSTOM;
			default: return XPATH_INVALID;
		}
	}
    /**
     * Frees the native result only when a handle is held, then zeroes it so a second call cannot
     * delete the same handle twice.
     */
    protected void finalize() {
        if (iNativeResult > 0) {
            deleteInstance(iNativeResult);
            iNativeResult = 0;
        }
    }

    /**
     * Gets the String (String) result of this XPathResult instance.
     * @return the String result
     */
    public String getStringResult() {
    	if(getType() == XPATH_STRING)
  	  		return getResultAsString(iNativeResult);
    	else 
    		throw new InvalidFormatException("Result type is not XPATH_STRING");
	}

    /**
     * Gets the boolean representation of the result.
     * @return the boolean result.
     */
    public boolean getBooleanResult() {
    	if(getType() == XPATH_BOOLEAN)
    		return getResultAsBoolean(iNativeResult);
    	else 
    		throw new InvalidFormatException("Result type is not XPATH_BOOLEAN");
	}

    /**
     * Gets the double result.
     * @return the double result
     */
    public double getNumberResult() {
    	if(getType() == XPATH_NUMBER)
    		return getResultAsNumber(iNativeResult);
    	else 
    		throw new InvalidFormatException("Result type is not XPATH_NUMBER");
    }

    /**
     * Gets the NodeSet Result.
     * @return  the NodeSet result
     */
    public NodeSet removeNodeSetFromResult() {
    	// Every typed getter checks getType first and throws InvalidFormatException on a mismatch
    	// instead of reading the native value as the wrong kind.
    	if(getType() == XPATH_NODESET) {
			long lNativeHandle = getResultAsNodeset(iNativeResult);
			// A non-positive handle means the native result holds no node set, so null is returned
			// instead of wrapping an empty handle.
			if(lNativeHandle > 0) {
            	return new NodeSet(lNativeHandle);
            }
            return null;
        } else {
            throw new InvalidFormatException("Result type is not XPATH_NODESET");
        }
    }  
    public Object getCustomResultObject() {
	    if (getType() == XPATH_CUSTOM)
			return getResultAsCustomObject(iNativeResult);
		else
			throw new InvalidFormatException("Result type is not XPATH_CUSTOM");
	}   
    
    /**
     * Sets the result to be a a double value
     * @param d The value
     */
    public void setResult(double d) {
    	setResult0(iNativeResult, d);
		iResultType = -1;
    }
    
    /**
     * Sets the result to be a a Nodeset value
     * @param n The nodeset
     */
    public void setResult(NodeSet n) {
    	// Null is rejected before the native call, and the cached type is kept unchanged when the
    	// input is refused.
    	if(n != null) {
    		setResult1(iNativeResult, n);
    		iResultType = -1;
    	}
		else
		{
			throw new InvalidFormatException("The input Nodeset cannot be null");
		}
    }
    
    /**
     * Sets the result to be a a string value
     * @param s The string
     */
	public void setResult(String s) {
		// Same rule as the NodeSet setter: a null string throws and leaves both the native result
		// and the cached type untouched.
		if(s != null) {
			setResult3(iNativeResult, s);
			iResultType = -1;
		}
		else
		{
			throw new InvalidFormatException("The input String cannot be null");
		}
	}
   
	/**
     * Sets the result to be a a boolean value
     * @param b The boolean
     */ 
	public void setResult(boolean b) {
		setResult2(iNativeResult, b);
		iResultType = -1;
    }
	public void setResult(Object b) {
		setResult4(iNativeResult, b);
		iResultType = -1;
    }

	public String toString() {
		// Called for its effect of filling the iResultType cache, which the switch below reads
		// directly.
		getType();
		switch(iResultType) {
			case (1):
				return ("\nHandle: "+iNativeResult+" \n\tType: Boolean\n\tResult : "+getBooleanResult());
			case (2): 
				// Node sets and custom objects print no value; for the other types the typed
				// getter is called, which matches the type already checked.
				return ("\nHandle: "+iNativeResult+" \n\tType: Nodeset\n\tResult  ");
			case (3):
				return ("\nHandle: "+iNativeResult+" \n\tType: String\n\tResult : "+getStringResult());
			case (4): 
				return ("\nHandle: "+iNativeResult+" \n\tType: Number\n\tResult : "+this.getNumberResult());
			case (5): 
				return ("\nHandle: "+iNativeResult+" \n\tType: Custom Object\n\tResult : ");
			default:
				return ("\nHandle: "+iNativeResult+" \n\tResult : Not a VALID state");
		}
	}
}
