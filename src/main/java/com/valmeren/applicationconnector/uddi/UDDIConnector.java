package com.valmeren.applicationconnector.uddi;

import com.valmeren.soap.ApplicationConnector;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.Processor;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.logger.CordysLogger;

/**
 * Application connector for the UDDI call service.
 */
public class UDDIConnector extends ApplicationConnector {
  
  /**
   * SOAP Processor object is used to communicate between CAF and 
   * Application Connector code.
   */
  private Processor soapProcessor;
  
  static CordysLogger uddiLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.UDDICallService");
  
  /**
   * Opens the application connector before any transaction
   * processing.
   */
  public void open (Processor proccesor) {
    
    /** Used in further transactions */
    soapProcessor = proccesor;
    if (uddiLogger.isDebugEnabled()) uddiLogger.debug("Opening UDDI applicationconnector");
    try {
      
      /**
       * The xml document of the processor's connector. All the UDDI facts will be
       * loaded in the same document.
       */
      Util.setDocument(soapProcessor.getConnector().getDocument());
      
      /**
       * This method is called to generate proxyobjects for all the given UBRs
       * These objects are maintained in cache and with the use of UBR. Application
       * can used them.
       */
      UDDIProxyFactory.createProxies();      
      
    } catch (UDDICallException e) {
      if (uddiLogger.isWarningEnabled()) uddiLogger.warn("Unable to Open UDDI applicationconnector", e);
      // Open failure is rethrown unchecked, so the processor does not start with an empty proxy
      // cache.
      throw new RuntimeException(e.toString());
    }
  }
  
  /**
   * Called to create new transaction object.
   */
  public ApplicationTransaction createTransaction(SOAPTransaction soapTransaction) {
    // Each transaction gets the processor captured in open.
    return new UDDITransaction(soapProcessor, soapTransaction); 
  }
}
