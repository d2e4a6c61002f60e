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
  private static native long getNext(long oNative, long oIterator);

  private static native long getPrevious(long oNative, long oIterator);

  private static native int getSize(long oNative);

  private static native long begin(long oNative);

  private static native int getNodesSize(long oNative);

  private static native int getAttributeSize(long oNative);

  private static native int[] getNomNodes(long oNative);

  private static native String[] getAttributeVals(long oNative);

  private static native int[] getAttributeNodes(long oNative);

  private static native void showNodes(long oNative);

  private static native void deleteNodeSet(long oNative);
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
