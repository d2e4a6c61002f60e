/*
 * Web application whose only entry point rejects every request by throwing
 * UnsupportedOperationException, so it handles no request at all.
 */
package com.valmeren.web.application;

import com.valmeren.web.isapi.ExtensionControlBlock;
import com.valmeren.web.isapi.WebApplication;

public class EventApplication extends WebApplication {

  /**
   * @see com.valmeren.web.isapi.WebApplication#service(com.valmeren.web.isapi.ExtensionControlBlock)
   *
   */
  public void service(ExtensionControlBlock ecb) {
    throw new UnsupportedOperationException("This class is legacy and should have been removed");
  }

}
