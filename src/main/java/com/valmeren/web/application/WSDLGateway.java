/*
 * Gateway application that answers each request by creating a WSDLSOAPTransaction. It adds one
 * event-value counter, wsdlSize, to the base performance counters. The counter is reachable within
 * the package through getWSDLSizeCounter and stays null until createPerformanceCounters has run.
 */
package com.valmeren.web.application;

import com.valmeren.management.IManagedComponent;
import com.valmeren.management.counters.CounterFactory;
import com.valmeren.management.counters.IEventValueCounter;
import com.valmeren.web.isapi.ExtensionControlBlock;

/**
 * WSDL Gateway web application; tracks the size of the downloaded WSDL files
 */
public class WSDLGateway extends Gateway {
  private IEventValueCounter m_wsdlSizeCounter;

  protected String getManagedComponentType() {
    return "WSDLGatewayWebApplication";
  }

  protected void createPerformanceCounters(IManagedComponent managedComponent) {
    super.createPerformanceCounters(managedComponent);
    this.m_wsdlSizeCounter = (IEventValueCounter)managedComponent.createPerformanceCounter("wsdlSize", "Tracks the size of the downloaded WSDL files", CounterFactory.EVENT_VALUE_COUNTER);//$NON-NLS-1$
  }

  IEventValueCounter getWSDLSizeCounter() {
    return this.m_wsdlSizeCounter;
  }

  public void service(ExtensionControlBlock ecb)
  {
    // The new transaction is neither kept nor returned here.
    new WSDLSOAPTransaction(ecb, this);
  }
}
