package com.valmeren.xml.xpath;

/**
 * Provides a wrapper class for the nodes returned as a result of selectNodeSet()
 *
 */
public final class NodeSet 
{
	/** Variable that holds the native handle to the JNodeSet object. */
	private long iNativeNodeSet = 0;
	/** Variable that holds the number of nodes in the resultset. */
	private int sLength ;
	/** Variable to hold the current position within the resultset. */
	private int position;
	/** Variable to hold the current result node. */
	private long iResultNode;
	
	/**
	 * Constructor.
	 * @param iHandle long - The native handle to the C++ object.
	 */
	protected NodeSet(long iHandle)
	{
		// Here -1 means the size has not been fetched yet. The native handle is owned by this
		// object and freed in finalize.
		iNativeNodeSet = iHandle;
		position = 0;
		sLength = -1;
		iResultNode = 0;
	}//end constructor.
	
	/**
	 * Checks if there is any more elements in the resultset.
	 * @return boolean
	 */
	public boolean hasNext()
	{
		// The size is fetched lazily on the first call. A size of zero or less returns false right
		// away.
		if(sLength == -1)
		{
			sLength = this.size();
			if(sLength<=0)
			return false;
		}//end if
		
		// position counts calls to next. With sLength 3, after three calls position is 3, and 3 +
		// 1 <= 3 is false.
		if((position+1) <= sLength)
			return true;
		else
			return false;
	}//end hasNext
	
	//JNI methods.
  private static long getNext(long oNative, long oIterator) {
    return XPathSupport.step(oNative, oIterator, 1);
  }

  private static long getPrevious(long oNative, long oIterator) {
    return XPathSupport.step(oNative, oIterator, -1);
  }

  private static int getSize(long oNative) {
    return XPathSupport.set(oNative).items.size();
  }

  private static long begin(long oNative) {
    java.util.List<Long> items = XPathSupport.set(oNative).items;
    return items.isEmpty() ? 0 : items.get(0).longValue();
  }

  private static int getNodesSize(long oNative) {
    return XPathSupport.set(oNative).items.size() - XPathSupport.attributeCount(oNative);
  }

  private static int getAttributeSize(long oNative) {
    return XPathSupport.attributeCount(oNative);
  }

  private static int[] getNomNodes(long oNative) {
    return XPathSupport.nodes(oNative, false);
  }

  private static String[] getAttributeVals(long oNative) {
    return XPathSupport.attributeValues(oNative);
  }

  private static int[] getAttributeNodes(long oNative) {
    return XPathSupport.nodes(oNative, true);
  }

  private static void showNodes(long oNative) {
    for (Long h : XPathSupport.set(oNative).items) {
      System.out.println(ResultNode.getName(h.longValue()) + ": " + ResultNode.getStringValue(h.longValue()));
    }
  }

  private static void deleteNodeSet(long oNative) {
    XPathSupport.deleteSet(oNative);
  }
	//end JNI methods.

	
	/**
	 * Returns the number of Nodes in the resultset.
	 * @return int - number of nodes
	 */
	public int size()
	{
		// The native size is fetched once and cached, so later changes on the native side are not
		// seen.
		if(sLength != -1) {
			return sLength ;
		}
		else
			sLength = getSize(iNativeNodeSet);
		
		return sLength ;
	}//end size().
	
	/**
	 * Returns a JResultNode for each entry in this NodeSet.
	 * Indexes into the NodeSet - one item per element and attribute node in the set.
	 * @return iReturnNode The JResultNode
	 */
	public long next()
	{
		// The first call starts with begin, and later calls step from the previous result node.
		// next does not check hasNext itself.
		if(iResultNode == 0) {
			iResultNode = begin(iNativeNodeSet) ;
		}
		else {
			iResultNode = getNext(iNativeNodeSet, iResultNode) ;
		}
		++position;
		return iResultNode;
	}//end next().
	
	/**
	 * Prints the result of the NodeSet to stdout.
	 */
	public void show()
	{
		showNodes(iNativeNodeSet);
	}//end show().
	
	/**
	 * Destructor - deletes the native object.
	 */
	protected void finalize()
	{
		// Only positive handles are freed. A handle of 0 or less is left alone.
		if(iNativeNodeSet > 0) {
			deleteNodeSet(iNativeNodeSet);
		}
	}//end finalize()
	
	
	/**
	 *  Retrieves the array of element nodes, stored in the resultset.
	 *  @return array of integers - the Element Nodes stored in the resultset.
	 */
	public int[] getElementNodes()
	{
		return getNomNodes(iNativeNodeSet);
	}//end getElementNodes().
	
	/**
	 *  Retrieves the array of values stored in the resultset.
	 *  @return array of String - the values stored in the resultset.
	 */
	public String[] getAttributeValues()
	{
		return getAttributeVals(iNativeNodeSet);
	}//end getAttributeValues().
	
	/**
	 *  Retrieves the array of ParentAttribute Nodes, stored in the resultset.
	 *  @return array of integers - the ParentAttribute Nodes stored in the resultset.
	 */
	public int[] getAttributeNodes()
	{
		return getAttributeNodes(iNativeNodeSet);
	}//end getAttributeNodes().
	/**
	 * Returns the native handle to this JNodeSet object
	 * @return long
	 */
	protected long getNativeHandle() {
		return iNativeNodeSet;
	}
	
}//end NodeSet class.
