package com.valmeren.soap;

import com.valmeren.xml.nom.Node;

/** The SOAP Processor constructs a <CODE>BodyBlock</CODE> for each <CODE>Body</CODE> block entry in the SOAP request
 * and sends it to the external application. For each <CODE>Body</CODE> block, a SOAP Processor receives in the
 * incoming SOAP request, a corresponding <CODE>BodyBlock</CODE> is passed to the application.
 *
 * <P> <CODE>Body</CODE> blocks are not guaranteed to be delivered to the application in any order.</P>
 *
 * @see SOAPTransaction */

public class BodyBlock
{
  private int node; // for responses, cloned from the request
  private SOAPTransaction soapTransaction; // always as in the request also for responses
  private MethodDefinition definition, clonedDefinition = null;
  private BodyBlock requestBodyBlock, responseBodyBlock;
  private String soapPrefix, soapNamespace;
  private boolean async;

  /** If true this request is not yet processed */
  private volatile boolean isPending = true;

  BodyBlock(int node, SOAPTransaction st, MethodDefinition definition) {
    this.node = node;
    soapTransaction = st;

    this.definition = definition;

    // The prefix and namespace of an enclosing Body element are kept for createSOAPFault. A block
    // that is not directly under Body falls back to an empty prefix and the envelope namespace.
    int parent = Node.getParent(node);
    if (Node.getLocalName(parent).equals("Body")) {
      soapPrefix = Node.getPrefix(parent);
      soapNamespace = Node.getNamespaceURI(parent);
    } else {
      soapPrefix = "";
      soapNamespace = "http://schemas.xmlsoap.org/soap/envelope";
    }

    // Each request block creates exactly one response partner. Both point at the same request
    // block, which holds all shared state.
    requestBodyBlock = this;
    responseBodyBlock = new BodyBlock(this);
  }

  private BodyBlock(BodyBlock requestBodyBlock) {

    // The response starts as a copy of the request element and is then renamed. For example,
    // without a definition, "GetUser" becomes "GetUserResponse". This constructor leaves
    // soapTransaction, definition and the SOAP prefix unset, so accessors must read them through
    // requestBodyBlock.
    node = Node.duplicateElement(requestBodyBlock.node);

    String responseTagName = null;

    if(requestBodyBlock.definition != null)
    {
       responseTagName = requestBodyBlock.definition.getResponseTagName();
    }
    else
    {
       responseTagName = Node.getName(requestBodyBlock.node) + "Response";
    }

    Node.setName(node, responseTagName);

    this.requestBodyBlock = requestBodyBlock;
    this.responseBodyBlock = this;
  }

  /** Set the asynchronous mode to true or false.  If asynchronous mode is true, then
   * the transaction enters a pending state when the process method returns, and
   * the transaction is not committed and no response is sent.
   * The asynchronous mode can be set at any time, for example in the process method,
   * and it can subsequently be reverted to synchronous mode if needed by setting it
   * to false.
   */
  public void setAsync(boolean async)
  {
    // The flag is stored on the request block, so the request and response views always agree.
    requestBodyBlock.async = async;
  }

  /** Get the asynchronous mode of the transaction.
   */
  public boolean isAsync()
  {
    return requestBodyBlock.async;
  }

  /** Method to continue a transaction that is currently pending.
   * Either this method or abortTransaction is to be called
   * for a pending transaction.
   */
  public void continueTransaction()
  {
    // The block is marked ready before it is handed back, so isPending is already false while the
    // transaction continues.
    setReady();
    requestBodyBlock.soapTransaction.continueBodyBlock(requestBodyBlock);
  }

  /** Method to abort a transaction that is currently pending.
   * Either this method or continueTransaction is to be called
   * for a pending transaction.
   */
  public void abortTransaction()
  {
    setReady();
    requestBodyBlock.soapTransaction.abortBodyBlock(requestBodyBlock);
  }

  /** If this method returns true, the request has not yet been marked as ready.
   */
  public boolean isPending()
  {
    return requestBodyBlock.isPending;
  }

  void setReady()
  {
    requestBodyBlock.isPending = false;
  }

  /** Retrieving the <CODE>BodyBlock</CODE> method definition. This method returns the
   * <CODE>MethodDefinition</CODE> associated with this <CODE>BodyBlock</CODE>. The <CODE>MethodDefinition</CODE>
   * is used internally by the SOAP Processor to determine where a <CODE>Body</CODE> block in a
   * request should be directed.  Changing the <CODE>MethodDefinition</CODE> will only affect
   * the handling of this <CODE>BodyBlock</CODE>/<CODE>ApplicationTransaction</CODE>.
   *
   * @return The method definition associated with this <CODE>BodyBlock</CODE>. null if
   *		   no method was found in the directory that is associated with this
   *		   <CODE>BodyBlock</CODE>. */
  public MethodDefinition getDefinition() {
    // The clone is made lazily and once per BodyBlock instance, so changes to it never reach the
    // shared definition. getMethodDefinition returns the shared object itself.
    if ((clonedDefinition == null) && (requestBodyBlock.definition != null)) {
      clonedDefinition = (MethodDefinition) requestBodyBlock.definition.clone();
    }

    return clonedDefinition;
  }

  public MethodDefinition getMethodDefinition()
  {
    return requestBodyBlock.definition;
  }
  
  /** Retrieving the <CODE>BodyBlock</CODE> parent.
   * @return The request <CODE>BodyBlock</CODE>*/
  public BodyBlock getRequestBodyBlock() {
    return this.requestBodyBlock;
  }

  /** Get the responseBodyBlock associated with this BodyBlock */
  public BodyBlock getResponseBodyBlock() {
    return this.responseBodyBlock;
  }

  /** Retrieving the <CODE>BodyBlock</CODE> <CODE>Request</CODE> object.
   * @return The request object that owns this <CODE>BodyBlock</CODE>. If called
   *		   from the response BodyBlock, it will return the <CODE>Request</CODE>
   *		   object from the corresponding request Body Block. */
  public Request getRequest() {
    return requestBodyBlock.soapTransaction.getRequest();
  }

  /** @return The SOAP transaction of the corresponding request <CODE>BodyBlock</CODE>. */
  public SOAPTransaction getSOAPTransaction() {
    return requestBodyBlock.soapTransaction;
  }

  /** Turns this body block into a SOAP fault.
   * @param	faultCode		the fault code, or null to omit it
   * @param	faultString		the fault string, or null to omit it
   * @return	the detail node of the fault, or 0 if there is no node.
   */
  public int createSOAPFault(String faultCode, String faultString) {

    // A node value of 0 means there is no element to turn into a fault.
    if (node == 0) {
      return 0;
    }

    int parent = Node.getParent(node);

    // A detached node cannot inherit the namespace from Body, so the declaration is put on the
    // element itself.
    if (parent == 0) {
      if ((requestBodyBlock.soapPrefix != null) && (requestBodyBlock.soapPrefix.length() > 0)) {
        Node.setAttribute(node, "xmlns:" + requestBodyBlock.soapPrefix, requestBodyBlock.soapNamespace);
      }
      else
      {
        Node.setAttribute(node, "xmlns", requestBodyBlock.soapNamespace);
      }
    }

    // For example, prefix "SOAP" yields "SOAP:Fault", "SOAP:faultcode" and "SOAP:detail"; an empty
    // or null prefix yields unprefixed names.
    String prefix = (requestBodyBlock.soapPrefix != null && requestBodyBlock.soapPrefix.length() > 0) ? requestBodyBlock.soapPrefix+":" : "";

    Node.setName(node, prefix + "Fault");

    if (faultCode != null) {
      Node.createTextElement(prefix + "faultcode", faultCode, node);
    }

    if (faultString != null) {
      Node.createTextElement(prefix + "faultstring", faultString, node);
    }

    return Node.createElement(prefix + "detail", node);
  }

  /** Returns the XML node of this body block. */
  public int getXMLNode() {
    return node;
  }

  /** Test whether this body block is marked as mustUnderstand.
   * @return true if the mustUnderstand attribute of the request is "1". */
  public boolean mustUnderstand() {
    // The attribute is always read from the request node, so a response block gives the same
    // answer.
    return "1".equals(Node.getAttribute(requestBodyBlock.node, "mustUnderstand"));
  }
}
