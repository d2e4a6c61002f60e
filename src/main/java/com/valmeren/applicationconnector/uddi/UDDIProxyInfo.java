package com.valmeren.applicationconnector.uddi;

import org.uddi4j.client.UDDIProxy;

/**
 * UDDIProxyInfo.java :
 *
* This class contains UDDI Information
* Location of Private Identifier and 
* Category are also stored
**/
  class UDDIProxyInfo 
  {
	  /**
	   * Util.getProxy returns this field directly, so a usable entry must have it set.
	   */
	  UDDIProxy proxyObject ;
	  String privateCategoryLocation ;
	  String privateIdentifierLocation ;
	  
	  // Description for the UBR
	  String description ;
}
