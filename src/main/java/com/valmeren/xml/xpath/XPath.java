package com.valmeren.xml.xpath;

import com.valmeren.xml.xpath.exception.IllegalOperationException;
import com.valmeren.xml.xpath.exception.InvalidFormatException;

/**
 * <P>
 * Class XPath uses native methods to perform the XPath expression evaluation.
 * The class provides methods to perform the evaluation on a NOM node and
 * return the data in the form of a double, String or boolean. In order to
 * get the data in the above the mentioned format, the calling application must
 * use the appropriate function provided in the class.
 * The XPath class exposes methods that take JXpathMetaInfo object and NomNode
 * as parameters. The XPathMetaInfo object contains the information regarding
 * the Variables (XPath expressions represented as Variables), functions and 
 * extra specifications exposed through Attribute binding. The method call 
 * parameter can override the JXPathMetaInfo(global within context) specifications.
 */
public final class XPath 
{
  
  /**
   * The XPath and XPathMetaInfo static blocks read this flag without a lock. initialize checks it
   * again under the class lock.
   */
  static boolean init = false;

  /**
   * Registers the custom function bridge once.
   */
  static synchronized void initialize() {
    if (init) {
      return;
    }
    
    // init is set before addJavaFunction. The XPathMetaInfo static block, which that call
    // triggers, then sees true and does not initialize a second time.
    init = true;
    
    XPathMetaInfo.addJavaFunction();
  }

	/** Variable that holds the native handle to the JXPath object. */
	private long iNativeXPath = 0 ;
	/**
	 * This ensures initialize has run before any method of this class does.
	 */
	static
	{
	  if (!init) {
	    initialize();
	  }
	}
	
	/**
	 * Constructor 
	 * Creates a XPath object.
	 * @param sExpression String - The actual XPath expression.
	 */
	public XPath(String sExpression) {
	  // A null expression throws IllegalOperationException. A native instance of 0 means the
	  // expression could not be parsed and throws InvalidFormatException.
	  if(sExpression != null)
	  {
      this.iNativeXPath = getInstance(sExpression);

	    if(this.iNativeXPath == 0)
				throw new InvalidFormatException("Invalid expression "+ sExpression);
	  }
		else
			throw new IllegalOperationException("Cannot create instance of a null expression");
	}//end conctructor.
	
	//Methods to call the native methods.
  private static long getInstance(String sExp) {
    return XPathSupport.compile(sExp);
  }

  /**
   * Methods ending in 1 take an int NOM node and those ending in 2 take a long result-node handle.
   * The public overloads choose between them by the argument's static type.
   */
  private static long evaluateAsXPathResult1(long oNative, int node, XPathMetaInfo oMeta) {
    return XPathSupport.result(XPathSupport.eval(oNative, node, oMeta));
  }

  private static long evaluateAsXPathResult2(long oNative, long node, XPathMetaInfo oMeta) {
    return XPathSupport.result(XPathSupport.eval(oNative, XPathSupport.contextOf(node), oMeta));
  }

  private static boolean evaluateBoolean(long oNative, int node) {
    return XPathSupport.bool(oNative, node);
  }

  private static String evaluateString(long oNative, int node) {
    return XPathSupport.string(oNative, node);
  }

  private static double evaluateNumber(long oNative, int node) {
    return XPathSupport.number(oNative, node);
  }

  private static int[] getNomNodes(long oNative, int node) {
    long set = XPathSupport.nodeSet(XPathSupport.eval(oNative, node, null));
    try {
      return XPathSupport.nodes(set, false);
    } finally {
      XPathSupport.deleteSet(set);
    }
  }

  private static String[] getAttributeValues(long oNative, int node) {
    long set = XPathSupport.nodeSet(XPathSupport.eval(oNative, node, null));
    try {
      return XPathSupport.attributeValues(set);
    } finally {
      XPathSupport.deleteSet(set);
    }
  }

  private static void deleteXPathInstance(long oNative) {
    XPathSupport.remove(oNative);
  }
	
  private static long selectNodeSet1(long oNative, int node, XPathMetaInfo oMeta) {
    return XPathSupport.nodeSet(XPathSupport.eval(oNative, node, oMeta));
  }
  private static long selectNodeSet2(long oNative, long node, XPathMetaInfo oMeta) {
    return XPathSupport.nodeSet(XPathSupport.eval(oNative, XPathSupport.contextOf(node), oMeta));
  }

	/**
	 * Computes and returns the number value of the XPath Expression.
	 * @param iNode int - The reference node for evaluation.
	 * @return double - The result.
	 */
	public double evaluateNumberResult(int iNode)
	{
    // There is no handle or node check, so arguments go straight to the native evaluator.
    return evaluateNumber(this.iNativeXPath, iNode);
	}//end evaluateNumberResult().

	/**
	 * Computes and returns the boolean value of the XPath Expression.
	 * @param iNode int - The reference node for evaluation.
	 * @return boolean - The result.
	 */
	public boolean evaluateBooleanResult(int iNode)
	{
    return evaluateBoolean(this.iNativeXPath, iNode);
    
	}//end evaluateBooleanResult().

	/**
	 * Computes and returns the String value of the XPath Expression.
	 * @param iNode int - The reference node for evaluation.
	 * @return sValue String - The result.
	 */
	public String evaluateStringResult(int iNode)
	{
    return evaluateString(this.iNativeXPath, iNode);
	}//end evaluateStringResult().

	//The following functions support metainfo for selectNodeSet().
	/**
	 * Parses, Computes and returns a NodeSet object which wraps the 
	 * native C NodeSet object.
	 * @param iNode int - The reference node for evaluation.
	 * @param oMetaInfo XPathMetaInfo
	 * @return NodeSet - The result.
	 */
	public NodeSet selectNodeSet(int iNode, XPathMetaInfo oMetaInfo)
	{
		// The NodeSet takes ownership of the native result and frees it in its own finalize. A 0
		// result is not checked here.
		NodeSet oRetNodeSet = 
      new NodeSet(selectNodeSet1(
        this.iNativeXPath, iNode, oMetaInfo));

		return oRetNodeSet;
	}//end selectNodeSet.

	/**
	 * Parses, Computes and returns a NodeSet object which wraps the 
	 * native C NodeSet object.
	 * @param iResultNode The result node to be treated as context for evaluation.
	 * @param oMetaInfo XPathMetaInfo
	 * @return NodeSet - The result.
	 */
	public NodeSet selectNodeSet(long iResultNode, XPathMetaInfo oMetaInfo)
	{
		NodeSet oRetNodeSet = 
      new NodeSet(selectNodeSet2(
        this.iNativeXPath, iResultNode, oMetaInfo));

		return oRetNodeSet;
	}//end selectNodeSet.
	
	/**
	 * Parses, Computes and returns a NodeSet object which wraps the 
	 * native C NodeSet object.
	 * This API uses the XPathMetaInfo if set while creating the parser.
	 * @param iNode int - The reference node for evaluation.
	 * @return NodeSet - The result.
	 */
	public NodeSet selectNodeSet(int iNode)
	{
		// A null meta info object is passed, so only the settings already held by the native
		// parser apply.
		NodeSet oRetNodeSet = 
      new NodeSet(selectNodeSet1(
        this.iNativeXPath, iNode, null));

		return oRetNodeSet;
	}//end selectNodeSet.

	/**
	 * Parses, Computes and returns a NodeSet object which wraps the 
	 * native C NodeSet object.
	 * This API uses the XPathMetaInfo if set while creating the parser.
	 * @param iResultNode The result node to be treated as context for evaluation.
	 * @return NodeSet - The result.
	 */
	public NodeSet selectNodeSet(long iResultNode)
	{
		NodeSet oRetNodeSet = 
      new NodeSet(selectNodeSet2(
        this.iNativeXPath, iResultNode, null));

		return oRetNodeSet;
	}//end selectNodeSet.
	//These methods wrap for methods(evaluateXPath)      
	//The class encapsulates all functionalities provided by the underlying parser.
	//Since the JResultNode returned can be Element node, Attribute node
	//and also the return can just be a TextResult (double, String, boolean),
	//it makes sense as a part of flexibility to return the JResultNode instead
	//of the data directly.
	
	/**
	 * Parses, Computes and returns a JResultNode object which wraps the 
	 * native C object.
	 * @param iNode int - The reference node for evaluation.
	 * @return JResultNode - The result.
	 */
	public XPathResult evaluate(int iNode)
	{
    // XPathResult wraps the returned native handle unchecked, and a 0 handle is wrapped as well.
    XPathResult oRetResNode = 
      new XPathResult(evaluateAsXPathResult1(this.iNativeXPath, iNode, null));
	 
		return oRetResNode;
	}//end evaluate.

	/**
	 * Parses, Computes and returns a JResultNode object which wraps the 
	 * native C object.
	 * @param iResultNode The result node to be treated as context for evaluation.
	 * @return JResultNode - The result.
	 */
	public XPathResult evaluate(long iResultNode)
	{
		XPathResult oRetResNode = 
      new XPathResult(evaluateAsXPathResult2(this.iNativeXPath, iResultNode, null)); 

		return oRetResNode;
	}//end evaluate.

	//evaluate methods with XPathMetaInfo
	/**
	 * Parses, Computes and returns a JResultNode object which wraps the 
	 * native C object.
	 * @param iNode The reference node for evaluation.
	 * @param oMeta JXPathMetaInfo
	 * @return JResultNode
	 */
	public XPathResult evaluate(int iNode, XPathMetaInfo oMeta)
	{
		XPathResult oRetResNode = 
      new XPathResult(evaluateAsXPathResult1(this.iNativeXPath, iNode, oMeta));
	 
		return oRetResNode;
	}//end evaluate.

	/**
	 * Parses, Computes and returns a JResultNode object which wraps the 
	 * native C object.
	 * @param iResultNode The result node to be treated as context for evaluation.
	 * @param oMeta JXPathMetaInfo
	 * @return JResultNode
	 */
	public XPathResult evaluate(long iResultNode, XPathMetaInfo oMeta)
	{
    XPathResult oRetResNode = 
      new XPathResult(evaluateAsXPathResult2(this.iNativeXPath, iResultNode, oMeta));

		return oRetResNode;
	}//end evaluate.

  /**
   * @param oMeta XPathMetaInfo
   * @return JResultNode
   */
  public XPathResult evaluate(XPathMetaInfo oMeta)
  {
    // 0L is passed as the context, so the expression is evaluated with no context node.
    XPathResult oRetResNode = 
      new  XPathResult(evaluateAsXPathResult2(this.iNativeXPath, 0L, oMeta)); 

    return oRetResNode;
  }//end evaluate.

  /**
   *  Retrieves the array of element nodes, stored in the resultset.
   *  @return array of integers - the Element Nodes stored in the resultset.
   */
  public int[] selectElementNodes(int iNode)
  {
    // These are native calls on the stored parser and do not build a NodeSet.
    return getNomNodes(this.iNativeXPath, iNode);
  }//end selectElementNodes().
  
  /**
   *  Retrieves the array of values, stored in the resultset.
   *  @return array of String - the values stored in the resultset.
   */
  public String[] selectAttributeValues(int iNode)
  {
    return getAttributeValues(this.iNativeXPath, iNode);
  }//end selectAttributeValues().
  
  /*
   * Auto-destructor
   */
  protected void finalize()
  {
    // The constructor only keeps nonzero handles, so this test only skips negative ones.
    if (this.iNativeXPath > 0)
      deleteXPathInstance(this.iNativeXPath);
  }
}//end class.
