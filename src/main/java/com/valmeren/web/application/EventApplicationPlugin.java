package com.valmeren.web.application;

import com.valmeren.connector.nom.Connector;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.web.isapi.ExtensionControlBlock;
import com.valmeren.web.isapi.Request;
import com.valmeren.web.isapi.Response;

public class EventApplicationPlugin extends Gateway {
  volatile Connector connector        = null;
  static CordysLogger eventLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Gateway.Event");
  /**
   * @see com.valmeren.web.application.Gateway#service(com.valmeren.web.isapi.ExtensionControlBlock)
   */
  public void service(ExtensionControlBlock ecb) {
    // The request details are read only when info logging is on, which avoids building the URL
    // string otherwise.
    if (eventLogger.isInfoEnabled()) {
      Request request = ecb.getRequest();
      String queryString = request.getQueryString();
      String url = request.getPathInfo();
      if (queryString != null && queryString.length() > 0)
        url = url + "?" + queryString;
      eventLogger.info( "Web session opened for url: " + url + "With method :" + request.getMethod());
    }
    // The transaction is created only for its side effects; this method keeps no reference to it.
    new EventSOAPTransaction(ecb, this);
  }

  /**
   * Lazily creates and opens the event gateway connector.
   * @return the opened connector
   * @throws DirectoryException
   * @throws ExceptionGroup
   */
  public Connector getConnector() throws DirectoryException, ExceptionGroup {
    // Double-checked creation; the field is volatile and is assigned only after the connector is
    // opened.
    if (connector == null) {
      synchronized (this) {
        if (connector == null) {
          String connectorName = EIBProperties.getProperty("com.valmeren.web.event.gateway",
              "Cordys Integrator Web Event Gateway");
          Connector newConnector = Connector.getInstance(connectorName);
          // The field is set only after open succeeds, so a failed open is retried on the next call.
          newConnector.open();
          connector = newConnector;
        }
      }
    }
    return connector;
  }

  public void writeAndFinish(EventSOAPTransaction soapTransaction, byte message[]) {
  	ExtensionControlBlock ecb = soapTransaction.getExtensionControlBlock();
  	Response response = ecb.getResponse();
  	response.setContentType("text/xml");
	// The content length is the byte count of the message, set before the body is written.
	response.setContentLength(message.length);
	response.write(message);
	// The request is finished before logging, so the log line is written after the client has its
	// reply.
	finished(ecb);
    if (eventLogger.isInfoEnabled()) {
      // The message is decoded with the platform default charset only for logging.
      eventLogger.info("Web session closed, with message: " + new String(message));
    }
  }
  
  public boolean isConnected(EventSOAPTransaction soapTransaction) {
    return soapTransaction.getExtensionControlBlock().getResponse().isClientConnected();
  }
}
