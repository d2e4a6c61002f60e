/*
 * Builds a SOAP request envelope in one Document and checks the SOAPMessage helpers against it.
 * The steps are header, receiver, sender, a body holding GetData, and a message id. It then
 * creates the response from that request and checks that the response is addressed back to the
 * sender, with the user and message id carried over. Finally it writes the response to text and
 * loads it again, and checks that the id and the first target survive.
 */
package com.valmeren.connector.nom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import org.junit.Test;

public class SOAPMessageTest {

  @Test
  public void createResponseToARequestEnvelope() throws Exception {
    // Elements are handled as int handles into this document, so every node below belongs to doc.
    Document doc = new Document();
    // built the way Connector.createSOAPMessage builds a request
    int request = doc.createElement("SOAP:Envelope");
    Node.setAttribute(request, "xmlns:SOAP", "http://schemas.xmlsoap.org/soap/envelope/");
    Node.createElement("SOAP:Header", request);
    SOAPMessage.setReceiver(request, "cn=target", "socket://target:1");
    SOAPMessage.setSender(request, "cn=client", "socket://client:2", "cn=user");
    int body = SOAPMessage.createBodyNode(request);
    Node.createElement("GetData", body);
    // The request has no message id until createMessageId, which stores one and answers it.
    assertNull(SOAPMessage.getMessageId(request));
    String id = SOAPMessage.createMessageId(request);

    // Given the GetData element inside the body, getBodyNode answers the body itself.
    assertEquals(body, SOAPMessage.getBodyNode(Node.getFirstChild(body)));
    // The request's targets are the receiver's URI first, then its component DN.
    assertArrayEquals(new String[] { "socket://target:1", "cn=target" }, SOAPMessage.toMessage(request).getTargets());

    // In the response the roles swap: the given DN becomes sender, and the request's sender
    // component and URI become its receiver and sentTo.
    int response = SOAPMessage.createResponse(request, "cn=target");
    assertEquals("SOAP:Envelope", Node.getName(response));
    // A fresh response has no body, so getBodyNode answers 0 until createBodyNode adds SOAP:Body.
    assertEquals(0, SOAPMessage.getBodyNode(response));
    assertEquals(id, SOAPMessage.getMessageId(response));
    assertEquals("cn=target", SOAPMessage.getSenderComponent(response));
    assertEquals("cn=user", SOAPMessage.getUser(response));
    assertEquals("cn=client", SOAPMessage.getReceiverComponent(response));
    assertEquals("socket://client:2", SOAPMessage.getSentTo(response));
    int responseBody = SOAPMessage.createBodyNode(response);
    assertEquals("SOAP:Body", Node.getName(responseBody));
    assertEquals("SOAP:Header", Node.getName(SOAPMessage.getHeaderNode(response)));

    // After the text round trip the first target is the request sender's URI, so the swapped
    // addressing is written into the header.
    int parsed = doc.load(SOAPMessage.toMessage(response).getText());
    assertEquals(id, SOAPMessage.getMessageId(parsed));
    assertEquals("socket://client:2", SOAPMessage.toMessage(parsed).getTargets()[0]);
  }
}
