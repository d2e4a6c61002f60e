/*
 * Handles one event-gateway request as a SOAP transaction built from the ExtensionControlBlock.
 * prepare binds the request, response and plugin, opens the connection and resolves the OS
 * identity, organizational context and user. execute then reads the query parameters to close a
 * client, create a dedicated client and return its id, bind a dedicated client for pending events,
 * or answer with an empty EventService element. execute reads fields that prepare sets, so prepare
 * must run first. Both methods report failures as a Server.Error SOAP fault.
 */
package com.valmeren.web.application;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.web.event.EventClientPlugin;
import com.valmeren.web.gateway.SOAPTransaction;
import com.valmeren.web.isapi.ExtensionControlBlock;
import com.valmeren.web.isapi.Request;

import java.io.PrintWriter;
import java.io.StringWriter;

public class EventSOAPTransaction extends SOAPTransaction {
  private Request                    request      = null;

  private EventApplicationPlugin      webApp       = null;

  public static final String         CLOSE            = "close";

  public static final String         SUBSCRIBE        = "subscribe";

  public static final String         CONNECTION_ID    = "connectionID";

  public static final String         GET_CONNECTION   = "getConnection";

  public static final String         GET_EVENTS       = "getEvents";

  public static final String         SUBJECT          = "subject";

  public static final String         TRUE             = "true";
	
  public static final String         LOG_EVENT        = "logevent";
	
  public static byte[]               EMPTY_MESSAGE    = "<EventService/>".getBytes();

  static CordysLogger eventLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Gateway.Event");
	
  /**
   * @param ecb
   * @param eventGateway
   */
  public EventSOAPTransaction(ExtensionControlBlock ecb, EventApplicationPlugin eventGateway) {    
    // The plugin is passed for two of the base-class parameters; prepare later casts the
    // preprocessor back to EventApplicationPlugin.
    super(ecb, eventGateway, eventGateway);	
  }

  /**
   * Does the preparation that is needed for a SOAP call
   */
  protected void prepare() {
    try {
      // webApp is kept because writeAndFinish delegates to it and execute logs its class.
      webApp = (EventApplicationPlugin) preprocessor;
      request = getExtensionControlBlock().getRequest();
      response = getExtensionControlBlock().getResponse();
      createConnection();
      osIdentity = preprocessor.getOSIdentity(this);
      if (eventLogger.isDebugEnabled()) {
        eventLogger.debug("getOSIdentity: " + osIdentity);
      }
      organizationalContext = preprocessor.getOrganizationalContext(this);
      // This sets organizationalUser, which the debug lines and any later SOAP fault report.
      determineOrganizationalUser();
      if (eventLogger.isDebugEnabled()) {
        eventLogger.debug("Query String :" + request.getQueryString());
        eventLogger.debug("OS Identity : " + osIdentity);
        eventLogger.debug("Organization User : " + organizationalUser);
        eventLogger.debug("Organization Context : " + organizationalContext);
      }
    } catch (RuntimeException e) {
      if (eventLogger.isErrorEnabled()) {
        eventLogger.error(
          "Exception Occured",
          e);
      }
      // The fault carries whatever organizationalUser holds so far, which may be unset if an
      // earlier step failed. The exception is then rethrown so the caller also sees the failure.
      raiseSOAPFault("Server.Error", e.getMessage(), organizationalUser, "");
      throw e;
    }
  }
	
  /**
   * @return true if the request asks to close the event connection
   */
  private boolean closeEventConnection() {
    String closeClient = request.getParameter(CLOSE);
    // The match ignores case, so close=TRUE also counts; a missing parameter gives false. The two
    // checks below follow the same rule.
    return closeClient != null && closeClient.equalsIgnoreCase(TRUE);
  }
	
  /**
   * @return true if the request asks for a new dedicated event connection
   */
  private boolean createEventConnection() {
    String isDedicated = request.getParameter(GET_CONNECTION);
    return isDedicated != null && isDedicated.equalsIgnoreCase(TRUE);
  }
	
  /**
   * @return true if the request asks for pending events
   */
  private boolean getEvents() {
    String isGetEvents = request.getParameter(GET_EVENTS);
    return isGetEvents != null && isGetEvents.equalsIgnoreCase(TRUE);
  }
	
  /**
   * Handles the event request: close, connect, subscribe or fetch events.
   */	
  protected void execute() {
    try {
      if (eventLogger.isDebugEnabled()) {
        eventLogger.debug("Starting event application");
        eventLogger.debug("Preprocessor is null");
        eventLogger.debug("Preprocessor: " + webApp.getClass().getName());	
      }
      EventClientPlugin dedicatedClient = null;
      // Close takes priority over every other parameter: the method returns before any
      // subscription change or response write.
      if (closeEventConnection()) {
        EventClientPlugin.closeClient(this);
        return;
      }
      boolean returnNewSessionID = false;
      // Only getConnection=true builds a client; otherwise dedicatedClient stays null and is
      // passed as null below.
      if (createEventConnection()) {
        dedicatedClient = EventClientPlugin.buildEventBuffer(this);
        returnNewSessionID = true;					
      }
      
      // Subscriptions are processed for every request that is not a close, whether or not a
      // connection was created.
      EventClientPlugin.subscribeOrUnsubscribe(this, dedicatedClient, organizationalContext, organizationalUser);

      // returnNewSessionID is true only when dedicatedClient was set above. For example,
      // getConnection=true&getEvents=true writes the new id and ignores getEvents.
      if ( returnNewSessionID ) {
        dedicatedClient.writeGuidAndFinish();
      } 
      else if (getEvents()) {
        // With getEvents=true and no new connection, nothing is written here; the response is left
        // to bindDedicatedClient.
        EventClientPlugin.bindDedicatedClient(this);
      } else {
        // A request with neither flag, such as a subscribe-only call, gets the fixed EventService
        // element as its body.
        writeAndFinish(EMPTY_MESSAGE);
      }
    } catch(Exception e) {
      if (eventLogger.isErrorEnabled())
          eventLogger.error("Exception Occured ", e);
      // Unlike prepare, this does not rethrow, so the SOAP fault is the only signal of the
      // failure.
      raiseSOAPFault("Server.Error", e.getMessage(), organizationalUser, "");
      return;
    }		
  }

  /**
   * The plugin sets the text/xml content type and the length, writes the bytes, and then finishes
   * the control block.
   */
  private void writeAndFinish(byte[] message) {
    webApp.writeAndFinish(this, message);		
  }
  
  private String getStackTrace(Throwable t) {
    StringWriter writer = new StringWriter();
    t.printStackTrace(new PrintWriter(writer));
    writer.flush();
    return writer.getBuffer().toString();
  }
	
  /**
   * @see com.valmeren.web.gateway.SOAPTransaction#getWebApplication()
   */
  public EventApplicationPlugin getWebApplication() {
    // The cast throws ClassCastException if the control block holds any other application type.
    return (EventApplicationPlugin) getExtensionControlBlock().getWebApplication();
  }
	
}
