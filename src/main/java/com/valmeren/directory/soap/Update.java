/*
 * Builds an Update SOAP request from LDAP entries, sends it through the connector and turns any
 * SOAP fault or transport failure into a DirectoryException. add, delete and modify each append
 * one tuple element to the caller's update method node, then hand off to sendAndWait. The entry
 * goes under a "new" child for add, under an "old" child for delete, and under both for modify.
 * sendAndWait wraps the method node in its envelope, blocks for the reply, maps the fault code to
 * a result code and frees the reply node in a finally block; the method node itself is never
 * deleted here.
 */
package com.valmeren.directory.soap;

import com.valmeren.applicationconnector.ldap.EntryToXML;
import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.exception.TimeoutException;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

/**
 *
 * A number of static methods to deal with the Update SOAP method generation
 * 
 */
class Update
{
  /**
   * Element names of the tuple layout: a tuple holds an old entry, a new entry, or the old one
   * followed by the new one.
   */
  private static final String OLD = "old";
  private static final String NEW = "new";
  private static final String TUPLE = "tuple";

  private Update()
  {
  }

  /**
   * An add is sent as a tuple whose only child is "new", filled from the entry's attributes.
   */
  static void add(Connector connector,LDAPEntry entry,int updateMethodNode)
    throws DirectoryException
  {
    int tupleNode = Node.createElement(TUPLE,updateMethodNode);
    int newNode = Node.createElement(NEW,tupleNode);

    EntryToXML.appendToChildren(entry, newNode);

    sendAndWait(connector,updateMethodNode);
  }

  /**
   * A delete is sent as a tuple whose only child is "old", describing the entry as it currently
   * is.
   */
  static void delete(Connector connector,LDAPEntry entry,int updateMethodNode)
    throws DirectoryException
  {
    int tupleNode = Node.createElement(TUPLE, updateMethodNode);
    int old = Node.createElement(OLD,tupleNode);

    EntryToXML.appendToChildren(entry,old);

    sendAndWait(connector,updateMethodNode);
  }

  static void modify(Connector connector,LDAPEntry oldEntry,LDAPEntry newEntry,int updateMethodNode)
    throws DirectoryException
  {
    // The old child is created before the new one, so inside the tuple the old entry always
    // precedes the new entry.
    int tupleNode = Node.createElement(TUPLE,updateMethodNode);
    int old = Node.createElement(OLD, tupleNode);
    EntryToXML.appendToChildren(oldEntry, old);

    int newNode = Node.createElement(NEW, tupleNode);
    EntryToXML.appendToChildren(newEntry, newNode);

    sendAndWait(connector,updateMethodNode);
  }

  private static void sendAndWait(Connector connector,int updateMethodNode)
    throws DirectoryException
  {
    // Starts at 0 so the finally block has a value to pass to Node.delete even when the send
    // throws before any reply arrives.
    int replyNode = 0;
    try
    {
      // The request sent is the envelope that encloses the method node, not the method node alone.
      int soapMessage = SOAPMessage.getEnvelopeNode(updateMethodNode);

      // Issue the request and read the reply
      replyNode = connector.sendAndWait(soapMessage);

      // Get the reply
      int updateMethodResponseNode = Node.getFirstElement(SOAPMessage.getBodyNode(replyNode));

      // Check for an error
      int soapfault = Find.firstMatch(updateMethodResponseNode,"?<SOAP:Fault>");
      // A zero handle means no fault was found, and the method returns normally.
      if(soapfault != 0)
      {
        // The fault text and code fall back to the defaults "Error" and "ErrorCode" when their
        // child elements are absent; the default code lands in the final else branch.
        String text = Find.firstDataWithDefault(soapfault,"fChild<SOAP:faultstring>","Error");
        String faultcode = Find.firstDataWithDefault(soapfault,"fChild<SOAP:faultcode>","ErrorCode");
        // Server.LDAPError and Client.AccessDenied both map to NO_SUCH_OBJECT. Communication,
        // timeout and implementation faults get their own DirectoryException codes, and any other
        // code becomes OTHER.
        if(faultcode.equals("Server.LDAPError"))
        {
          throw new DirectoryException(text, LDAPException.NO_SUCH_OBJECT);
        }
        else if(faultcode.equals("Client.AccessDenied"))
        {
          throw new DirectoryException(text, LDAPException.NO_SUCH_OBJECT);
        }
        else if(faultcode.equals("Server.CommunicationFailure"))
        {
          throw new DirectoryException(text, DirectoryException.LDAP_Conenctor_CommunicationFailure);
        }
        else if(faultcode.equals("Server.Timeout"))
        {
          throw new DirectoryException(text, DirectoryException.LDAP_Conenctor_Timeout);
        }
        else if(faultcode.equals("Server.Implementation"))
        {
          throw new DirectoryException(text, DirectoryException.Server_Implementation_Failure);
        }
        else
        {
          throw new DirectoryException(text, LDAPException.OTHER);
        }
      }
    }
    catch(ExceptionGroup eg)
    {
      // Transport-level exceptions are converted too, so callers handle a single exception type
      // and tell causes apart only by result code.
      throw new DirectoryException(eg.getMessage(),DirectoryException.LDAP_Conenctor_CommunicationFailure);
    }
    catch(TimeoutException tme)
    {
      throw new DirectoryException(tme.getMessage(),DirectoryException.LDAP_Conenctor_Timeout);
    }
    finally
    {
      // Runs on the fault path as well, which is why the fault text is copied into Strings before
      // the throw.
      Node.delete(replyNode);
    }
  }

}
