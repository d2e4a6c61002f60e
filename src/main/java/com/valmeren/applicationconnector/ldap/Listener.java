package com.valmeren.applicationconnector.ldap;

import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.connector.nom.SOAPMessageListener;
import com.valmeren.xml.nom.Node;

public class Listener implements SOAPMessageListener
{
  /**
   * Whenever a message is received from the EIB process waiting in the waiter
   * classs is notified.
   * 
   * @param message
   *          : The received message
   */
  public boolean onReceive(int message)
  {
    // The message is duplicated before it is handed to another thread; the waiter receives the
    // copy, not the original node.
    int duplicate = Node.duplicate(message);
    String id = SOAPMessage.getMessageId(duplicate);
    return Waiter.notify(id, new Integer(duplicate));
  }
}
