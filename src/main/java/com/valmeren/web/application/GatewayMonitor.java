package com.valmeren.web.application;

/**
 * Update the status metrics of the web gateway.
 */
public class GatewayMonitor extends com.valmeren.web.soap.GatewayMonitor {
  /**
   * This relative URL is what getURL reports as the address of the gateway.
   */
  private static final String URL = "com.valmeren.web.application.GatewayMonitor.wcp";
  
  /**
   * Return the URL at which the web gateway can be reached. 
   * @return  the URL
   */
  protected String getURL() {
    return URL;	
  }	
}
