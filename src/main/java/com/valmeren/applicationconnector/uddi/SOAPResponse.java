package com.valmeren.applicationconnector.uddi;

import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/** 
 * Class is used to return the SOAP response for the service invocation.
 * Constructor loads the SOAP response node. 
 * SetResponse is used to fill the SOAP response node which is 
 * passed as a parameter. If SOAPfault comes at the Method response level,this
 * class will convert it to Cordys SOAP fault.
 */
public class SOAPResponse {
  /** 
   * This is the root of response node.
   */
  private int responseNode = 0;
  
  /**
   * The XML document.
   */
  private Document document = null;
  
  /**
   * Parses the raw response bytes into the shared document; the root handle is kept until finalize
   * deletes it.
   */
  public SOAPResponse (byte[] responseText) throws Exception {
    /**
     * Fetches the shared Document from Util Class.
     */
    document = Util.getNomDocument();
    responseNode = document.load (responseText);
  }
  
  public String toString (){
    // Pretty-printed serialization of the whole loaded response, for logging rather than for
    // sending back.
    return Node.writeToString(responseNode, true);
  }

  /** Check for the SOAPFault. 
   * In case of the SOAPFault occurs at Method response,
   * not under <SOAPFault> tag (That is handled by the SOAP Router side
   * processing) checkforSoapFault will convert and return the response
   * to the called client with corresponding fault messages.
   */
  private boolean checkforSoapFault (int resultNode, int response) {
    // Any faultcode at any depth counts as a fault, not only one directly under the body.
    int sf = Find.firstMatch(resultNode, "?<faultcode>");
    if (sf != 0) {
      String faultCode = Node.getData(sf);
      // If no faultstring exists, the match yields 0 and the detail is read from that.
      String faultDetail = Node.getData(Find.firstMatch(resultNode, "?<faultstring>"));
      /** 
       * Create a SOAP Fault response here.
       */
      Node.setName(response, "SOAP:Fault");
      Node.createTextElement("SOAP:faultcode", faultCode, response);
      Node.createTextElement("SOAP:faultstring", "External web service invocation --- Fault", response);
      Node.createTextElement("SOAP:detail", faultDetail, response);
      // False tells setResponse to skip copying, because the fault already fills response.
      return false;
    }
    return true;
  }
  /** This Method is used to copy the values from the response node to 
   * result structure.
   * 
   * @param response This is just an element node to prepare the response.
   *                 For the first time it should be the root of SOAP:Envelopoe.
   */
  public void setResponse(int response) {
    /** SOAPFault */
    if (checkforSoapFault (responseNode,response)) {
      // Attributes from envelope, body and method response all land on the same node, so later
      // ones overwrite earlier ones with the same name.
      setAttributes (response, responseNode);
      /** 
       *  For further finds now original response is used and 
       *  data will be copied to a new temp node passed.
       *  Even if the response is successfull there can be an <Header> node in the
       *  responseNode due to an <exec> rule setting headers. The <Body> is then after the header node. */
      int soapBody = Node.getFirstElement(responseNode);
      // A Header element is skipped only when it is the first element; the Body is taken to be its
      // next sibling.
      if ("Header".equalsIgnoreCase(Node.getLocalName(soapBody))) {
        soapBody = Node.getNextSibling(soapBody);
      }
      
      // We set the attributes of the new temp body node with that of the soap body
      setAttributes (response, soapBody);
      
      /** Method Response */
      int methodResponseNode = Node.getFirstElement(soapBody);
      // Method-response attributes are copied last and therefore win over those of the same name
      // from the envelope or body.
      setAttributes (response, methodResponseNode);
      /** Every operation of Remote Web Service should return a Response and 
       * it should of parameter of Element type*/
      if (Node.getFirstChild(methodResponseNode) != 0) {
        /** Get the first child of the Response receieved from Remote Webservice
         * and append it under a <tuple><old> element of the result Node
         */
        int tuple = Find.firstMatch(methodResponseNode, "fChildE<tuple>");
        // Stays 0 only if the tuple branch finds no old element, which the condition rules out.
        int old = 0;
        // When the reply already carries tuple/old, its children move directly under response
        // rather than gaining a second tuple/old wrapper.
        if (tuple != 0 && "old".equalsIgnoreCase(Node.getLocalName(Node.getFirstElement(tuple)))) {
          old = Node.getFirstElement(tuple);
          Node.appendToChildren(Node.getFirstChild(methodResponseNode), 0, response);
        } else {
          // Otherwise the children are wrapped as response/tuple/old, so callers always see that
          // shape.
          old = Node.createElement("tuple", response);
          old = Node.createElement ("old", old);
          Node.appendToChildren (Node.getFirstChild(methodResponseNode), 0, old);
        }
        /**
         * If the response has multiple top level tags, the tags after the method response
         * are appended as further children.
         */
        // append the next sibling and all the rest up to the last child of the body to this tag instead.
        /*
         * <ERROR A="B"/><ERROR C="D"/> --- this kind of response is there for Error for some optional parameters like <ERROR Message="..." Operation="..."> 
         * We will put all these into the <Body><tuple><old> as children.
         */
        int isSiblingNode=-1; 
        isSiblingNode=Node.getNextSibling(methodResponseNode);
        // Only elements after the method response, up to the last body child, are moved under old;
        // nothing runs when none exist.
        if (isSiblingNode > 0 ) {
          Node.appendToChildren(isSiblingNode, Node.getLastChild(soapBody), old);
        }
      }
    }
  }
  /**
   * Copies all attributes of resultNode onto response.
   */
  private void setAttributes (int response, int resultNode) {
    // Attribute indices run from 1 to count inclusive.
    int count = Node.getNumAttributes(resultNode);
    for (int i=1; i<=count;i++) {
      String attribute = Node.getAttributeName(resultNode, i);
      String attrValue = Node.getAttribute (resultNode, attribute);
      Node.setAttribute(response, attribute, attrValue);
    }
  }
  /**
   * Finalize will delete the responseNode object from memory
   */
  protected void finalize(){
    // Releases the loaded response only at garbage collection; the handle must not be used after
    // that.
    Node.delete(responseNode);
  }
}
