package com.valmeren.directory.soap;

import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.connector.nom.SOAPMessageListener;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.exception.TimeoutException;
import com.valmeren.util.syncup.SyncUp;
import com.valmeren.util.syncup.SyncUpException;
import com.valmeren.util.syncup.SyncUpNotConfiguredException;
import com.valmeren.util.syncup.broadcast.PubSubListener;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

/**
 * Uses SOAP to listen to LDAP SOAP processes to retrieve
 * information in order to clear certain cache entries.
 */

class CacheUpdater extends PubSubListener implements Runnable, SOAPMessageListener {

  private static final String UPDATELDAPCACHE = "UpdateLDAPCache";
  private Cache cache = null;
  private boolean subscribed = false;
  private boolean syncUpNotConfigured = false;
  private static final String LDAP_NAMESPACE = "http://schemas.cordys.com/1.0/eventservice";


  CacheUpdater(Cache cache) {
    this.cache = cache;
  }

  /**
   * Receives the messages from DirectoryEvents
   * and loads the message into a NOM
   */
  public void onMessage(byte[] msgBytes) {

    int msgNode = 0;
    try {
      // The document belongs to Proxy and is shared; the loaded node must be freed here.
      msgNode = Proxy.document.load(msgBytes);

      processEvent(msgNode);

    } catch(XMLException e) {
      // Unparsable messages are dropped; the finally block still frees any node.
      return;

    } finally {
      Node.delete(msgNode);
    }

  }

  /**
   * Receives notification of new Pub/Sub messages which arrive
   * from sources other than the local device.
   *
   * @param envNode The message (SOAP:Envelope) which was received from
   * some other source.
   * @return Always true.
   */
  public boolean onReceive(int envNode) {
    int sendNode = Find.first(envNode, UPDATELDAPCACHE);
    return processEvent(sendNode);
  }

  /**
   * Updates the cache depending on the dn listed in the UpdateLDAPCache
   * small XML
   */
  public boolean processEvent(int updateNode) {

    String namespace = Node.getNamespaceURI(updateNode);
    String name = Node.getLocalName(updateNode);

    // Anything other than UpdateLDAPCache in the system namespace is ignored but still
    // acknowledged as handled.
    if (!UPDATELDAPCACHE.equals(name) || !"http://schemas.cordys.com/wcp/system".equals(namespace)) {
      return true;
    }

    // Each dn child names a changed entry; every search it affects is removed from the cache.
    String [] dnValues = Find.data(updateNode, "<><dn>");
    for (int i = 0; i < dnValues.length; i++) {
      cache.remove(dnValues[i]);
    }
    return true;
  }

  /**
   * Subscribes to the SyncUp service
   */
  private void subscribeSyncUp() {

    if (subscribed) {
      return;
    }

    try {
      SyncUp syncup = SyncUp.getPrefferedSyncUp(new LDAPDirectory());
      syncup.getBroadcasting().publishSubscribe(UPDATELDAPCACHE, this);
      // Once subscribed, events may have been missed before this point, so the whole cache is
      // flushed.
      this.subscribed = true;
      // flush the cache when you get subscribed.
      this.cache.clear();
    } catch (SyncUpNotConfiguredException sunce) {
      // Makes run() fall back to SOAP pub/sub on every later attempt.
      syncUpNotConfigured = true;
    }
    catch (com.valmeren.util.syncup.SyncUpException e)
    {
        // cannot communicate with syncup, fine. we will retry the subscription.
    }
    catch (DirectoryException e)
    {
        // cannot communicate with the directory; the subscription is retried.
    }
  }

  /**
   * Subscribes to the SOAP pubsub service.
   */
  private void subscribeEvents() {
    Connector connector = null;
    int dummyReq = 0;
    int joinResp = 0;
    int pubsubReq = 0;
    int response = 0;

    try {

      connector = Connector.getInstance("SOAPLDAPConnector Update");
      if (!connector.isOpen()) { connector.open(); }
      // The listener is registered before the subscription so no event arriving after it is lost.
      connector.getListenerPool().setListener(UPDATELDAPCACHE, this);

      // First, send a dummy publish message.
      String namespace = LDAP_NAMESPACE;
      pubsubReq = connector.createSOAPMethod(namespace, "Publish");
      dummyReq = SOAPMessage.getEnvelopeNode(pubsubReq);

      Node.createTextElement("subject", UPDATELDAPCACHE, pubsubReq);
      Node.createTextElement("event", "flush", pubsubReq);
      Node.createTextElement("synchronous", "true", pubsubReq);

      // The dummy publish is sent without waiting for a reply.
      connector.send(Node.getRoot(pubsubReq));

      // Send the actual subscribe message
      pubsubReq = connector.createSOAPMethod(namespace, "Subscribe");
      joinResp = SOAPMessage.getEnvelopeNode(pubsubReq);

      Node.createTextElement("subscriber", connector.getMiddleware().getAddress(), pubsubReq);
      Node.createTextElement("subject", UPDATELDAPCACHE, pubsubReq);
      Node.createTextElement("synchronous", "true", pubsubReq);

      response = connector.sendAndWait(joinResp);

      int fault = Find.firstMatch(response, "?<SOAP:Fault>");
      // A fault with a string or code throws ExceptionGroup, leaving subscribed false so run()
      // retries.
      if (fault > 0) {
        // joiner couldn't be added!!
        // raise a soap fault
        raiseSOAPFault(fault);
      }

      subscribed = true;
    } catch (TimeoutException to) {
      // The subscription is retried.
    }
    catch (ExceptionGroup eg) {
      // The subscription is retried.
    }

    catch (DirectoryException e)
    {
      // The subscription is retried.
    }
    finally {
      if (joinResp != 0) {
        // Each envelope root is freed in finally whether the subscribe succeeded or not.
        Node.delete(joinResp, 0);
      }

      if (response != 0) {
        Node.delete(response, 0);
      }
      if (dummyReq != 0) {
        Node.delete(dummyReq, 0);
      }
    }
  }

  /**
   * Raises a SOAP Fault based on the SOAP Fault
   * node that is passed as the argument.
   * @param fault SOAP Fault Node.
   */
  void raiseSOAPFault(int fault) throws ExceptionGroup {

    String faultString = Find.firstDataWithDefault(fault, "fChild<SOAP:faultstring>", "");
    String faultCode = Find.firstDataWithDefault(fault, "fChild<SOAP:faultcode>", "");

    // A fault element with neither a fault string nor a code is treated as success.
    if (!faultString.equals("") || !faultCode.equals("")) {
      Throwable t = new Throwable();
      throw new ExceptionGroup(faultString, new Throwable[] {t});
    }
  }

  /**
   * Implements the runnable method needed for Thread creation.
   */
  public void run() {
    try {
      // Retries every 5 seconds until one subscription route succeeds; interruption ends the loop.
      while (!subscribed) {
        if (!syncUpNotConfigured) {
          subscribeSyncUp();
        } else {
          subscribeEvents();
        }

        // Sleep for 5 seconds
        Thread.sleep(5000);
      }
    } catch (InterruptedException ie) {
      // Handle the thread's interruption here
      Thread.currentThread().interrupt();
    }
  }

}
