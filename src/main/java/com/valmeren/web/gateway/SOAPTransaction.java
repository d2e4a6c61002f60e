/*
 * Runs one SOAP request through the gateway from start to end, all inside the constructor: it
 * connects to the bus gateway and directory, applies the blacklist and request-rate checks, reads
 * the request through the Preprocessor, resolves the authentication and organizational users and
 * the receiving SOAP node, then sends the message. Any failure writes a SOAP fault as the response
 * through handleResponse, then throws Stopper, which the constructor catches to stop the remaining
 * steps. The Postprocessor receives every response body, normal or fault, and handleResponse also
 * works out the timing figures passed to BusGateway.report.
 */
package com.valmeren.web.gateway;

import com.valmeren.directory.soap.DN;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.security.blacklist.Blacklist;
import com.valmeren.security.blacklist.UserSession;
import com.valmeren.security.dos.Listener;
import com.valmeren.security.sandbox.AccessController;
import com.valmeren.security.sandbox.Permission;
import com.valmeren.security.sandbox.Permissions;
import com.valmeren.transport.Message;
import com.valmeren.util.alert.CordysAlert;
import com.valmeren.util.alert.IntegratorAlerts;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.Native;
import com.valmeren.util.system.SecurityProperties;
import com.valmeren.web.gateway.security.GatewayPermission;
import com.valmeren.web.isapi.ExtensionControlBlock;
import com.valmeren.web.isapi.Response;
import com.valmeren.xml.nom.Document;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

public class SOAPTransaction {

    static CordysLogger gatewayLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Gateway");

  protected LDAPDirectory directory;
  protected BusGateway busGateway;
  protected ExtensionControlBlock m_extensionControlBlock;
  protected String remoteAddr;
  protected Response response;
  protected EnvelopeAnalyzer analyzer;
  protected String osIdentity;
  protected LDAPEntry authenticationUser;
  protected String organizationalUser;
  private byte[] requestXML;
  protected String messageId;
  protected boolean noResponse;
  protected String[] receiver;
  /**
   * Default in milliseconds; prepare replaces it with the Preprocessor's value.
   */
  protected long timeout = 30000;
  protected String organizationalContext;
  private long startHandleRequestTime;
  private long endHandleRequestTime;
  private long startHandleResponseTime;
  private long endHandleResponseTime;

  /**
   * Set by handleResponse: total is the span from request start to response end, idle is the wait
   * between send and response, and busy is the rest.
   */
  long totalTime;
  long idleTime;
  long busyTime;

  protected Preprocessor preprocessor;
  protected Postprocessor postprocessor;
  protected Listener listener;
  protected Blacklist blacklist;
  protected static Document blacklistDocument = new Document();

    protected GatewayClient gatewayClient;
    /**
     * new Boolean(String) is true only for "true" in any letter case, so a missing or other
     * property value turns the check off.
     */
    private boolean isBlacklistEnable = (new Boolean(SecurityProperties.getProperty("blacklist",
    "bus.security.blacklist"))).booleanValue();
    private boolean isSandboxEnable = (new Boolean(SecurityProperties.getProperty("sandbox",
    "bus.security.sandbox"))).booleanValue();
    private boolean isDoSEnable = (new Boolean(SecurityProperties.getProperty("dos",
    "security.dos.enable"))).booleanValue();

    /**
     * The rate listener decides whether this key has gone over its limit; if so the request ends
     * with a fault.
     */
    private void checkIsBlocked(String user) {
        if (listener.isBlocked(user)) {
              raiseSOAPFault("Security.requestRateExceed",
                             "Exceed maximum number of requests per period ");
            }

    }

  /**
   * The limit is in kilobytes and the request size is in bytes. Example: with a 10 KB limit, 10300
   * bytes gives 10.06 and is rejected, while 10240 bytes gives exactly 10.0 and passes.
   */
  private void checkRequestLength(String user) {
    if (gatewayLogger.isDebugEnabled()) {
      gatewayLogger.debug("checkRequestLength for user: " + user);
    }
    // A per-user property comes first; the default property is used only when there is none for
    // this user.
    String dosUserLength = SecurityProperties.getProperty("dos", user + ".security.dos.requestLength");
    int configuredRequestLength = 0;

    try {
      if (dosUserLength != null) {
        configuredRequestLength = Integer.parseInt(dosUserLength);
      } else {
        dosUserLength = SecurityProperties.getProperty("dos", "security.dos.default.requestLength");
        if (dosUserLength == null) {
          // If neither property is set, request length is not limited.
          return;
        }
          configuredRequestLength = Integer.parseInt(dosUserLength);
      }
    } catch (NumberFormatException ne) {
      // On a parse failure the error is logged and the limit stays at 0, so the comparison below
      // then rejects any non-empty request.
      gatewayLogger.error("requestLength property " + dosUserLength + " could not be parsed to integer value", ne);
    }

    int totalRequestBytes = preprocessor.getRequestTotalBytes(this);


    if (gatewayLogger.isDebugEnabled()) {
      gatewayLogger.debug("Security.maxRequestLength, the size of the request (" +
        totalRequestBytes + " bytes) The limit allowed by the server (" +
        configuredRequestLength + " KB)");
    }
    if ((double)totalRequestBytes/1024 > configuredRequestLength) {
      gatewayLogger.warn("Security.maxRequestLength, the size of the request (" + totalRequestBytes +
                          " bytes) exeeds the limit allowed by the server (" +
                          configuredRequestLength + " KB)");
      raiseSOAPFault("Security.maxRequestLength",
                "The size of the request exceeds the limit allowed by the server");
    }


  }


  /**
   * Same as the four-argument form with no EnvelopeAnalyzer.
   */
  public SOAPTransaction(ExtensionControlBlock ecb,
                         Preprocessor preprocessor,
                         Postprocessor postprocessor) {

      this(ecb, preprocessor, postprocessor, null);

  }

  /**
   * Does all the work of the transaction. Each step may raise a fault, and the Stopper that
   * follows skips the remaining steps. Any analyzer given here is used only for fault formatting
   * until analyzeClientRequest replaces it.
   */
  public SOAPTransaction(ExtensionControlBlock ecb,
                         Preprocessor preprocessor,
                         Postprocessor postprocessor,
                         EnvelopeAnalyzer analyzer) {
      m_extensionControlBlock = ecb;
      // Taken first so that timing and rate records include all checks.
      this.startHandleRequestTime = System.currentTimeMillis();

      this.preprocessor = preprocessor;
      this.postprocessor = postprocessor;

      this.analyzer = analyzer;

      // Order matters: the gateway and directory must exist before the security checks, and the
      // request must be prepared before it is sent.
      try {
          createConnection();
          checkRequestSecurityBlock();
          prepare();
          this.execute();
      } catch (Stopper ignored) {}
  }

  /**
   * Reads the request details from the Preprocessor, then resolves users and the destination. The
   * request XML must be loaded before it is analyzed, and the organizational context must be known
   * before the SOAP node lookup.
   */
  protected void prepare() {
    this.organizationalContext = preprocessor.getOrganizationalContext(this);
    this.messageId = preprocessor.getMessageId(this);
    // A blank or missing id is replaced with a new GUID so every transaction has one.
    if (messageId == null || messageId.trim().length() == 0) {
      this.messageId = Native.createGuid();
    }

    this.receiver = preprocessor.getReceivers(this);
    this.noResponse = preprocessor.getNoResponse(this);
    this.timeout = preprocessor.getTimeout(this);

    this.requestXML = preprocessor.getRequestXML(this);

    analyzeClientRequest();
    determineOrganizationalUser();
    findRequestDestination();
  }

  /**
   * Checks sandbox permission when enabled, then hands the transaction to the bus gateway.
   * Security errors become Client.AccessDenied faults, and send failures become
   * Server.CommunicationFailure after the send error is reported.
   */
  protected void execute() {
    try {

     if (isSandboxEnable) {

      // The permission covers the authenticated user's DN, the request namespace and method, and
      // only the first receiver.
      Permission permission = new GatewayPermission(authenticationUser.getDN(), analyzer.getNamespace(), analyzer.getMethod(), receiver[0]);

      Permission thisPermission = Permissions.getPermission(permission);

        // With no stored permission the access controller decides; a stored permission is used as
        // it is.
        if (thisPermission == null) {
          AccessController.getAccessController().checkPermission(permission);
        } else {
          if (!thisPermission.isAllowed()) {
               throw new com.valmeren.security.sandbox.SecurityException("Permission denied on " + analyzer.getMethod());
          }
        }

      }

      busGateway.send(this, noResponse);
      // Marks the end of request handling; handleResponse uses it to split idle time from busy
      // time.
      endHandleRequestTime = System.currentTimeMillis();
      // When no reply is expected, an empty response completes the transaction at once.
      if (noResponse) {
        handleResponse("".getBytes(), System.currentTimeMillis());
      }
    } catch (com.valmeren.security.sandbox.SecurityException securityexception) {
      raiseSOAPFault("Client.AccessDenied", securityexception.getMessage());
    } catch (ExceptionGroup eg) {
    	if(eg == null){
    	  throw new Stopper();
      }
      busGateway.reportSendError(this);
      raiseSOAPFault("Server.CommunicationFailure", eg.getMessage());
    }
  }

  String getMessageId() {
    return this.messageId;
  }

  long getTimeout() {
    return this.timeout;
  }

  long getStartTime() {
    return this.startHandleRequestTime;
  }

  /**
   * Counts a timeout against the impersonated user's blacklist session, if there is one, and
   * writes a Server.Timeout fault. It calls writeSOAPFault directly, so no Stopper is thrown
   * unless writing the fault fails.
   */
  void raiseTimeout() {
      UserSession userSession;
      // Increment no of timeouts here
      if (blacklist != null) {
          userSession = blacklist.getUserSession(getImporsonatedUser());
          if (userSession != null) {
              ++userSession.numTimeoutErrors;
          }
      }
      this.writeSOAPFault("Server.Timeout", "Response was not received in time", null, null);
  }

  /**
   * Every receiver must be a valid DN or a Client.AccessDenied fault stops the request. The header
   * is then built for the first receiver only.
   */
  Message getMessage() throws Exception {
      for (int i = 0; i < receiver.length; i++) {
          if (!DN.isDN(receiver[i])) {
              raiseSOAPFault("Client.AccessDenied", "'" + receiver[i] + "' is not a valid DN.");
          }
      }

    analyzer.createHeader(organizationalUser, messageId, busGateway.getMiddleware(), receiver[0]);
    return analyzer.getMessage(receiver);
  }

  /**
   * Timing example: request start 1000, send done 1200, response start 1700, response end 1800
   * gives total 800, idle 500, busy 300. If nothing was sent, the send time is still 0, so idle is
   * 0 and busy equals total.
   */
  void handleResponse(byte[] responseXML, long startHandleResponseTime) {
    postprocessor.setResponseXML(this, responseXML);
    endHandleResponseTime = System.currentTimeMillis();

    totalTime = endHandleResponseTime - startHandleRequestTime;
    idleTime = endHandleRequestTime == 0 ? 0 : startHandleResponseTime - endHandleRequestTime;
    busyTime = totalTime - idleTime;

    busGateway.report(this);
  }

  /**
   * Gets the bus gateway, its LDAP directory and, when enabled, the blacklist and DoS listener.
   * Directory and socket failures each publish an alert and raise a fault with their own code.
   */
  protected final void createConnection() {
      try {
          busGateway = BusGateway.getGateway();
          directory = busGateway.getLDAPDirectory();
          if ( isBlacklistEnable ) {
              blacklist = busGateway.getBlacklist();
          }

          if (isDoSEnable) {
              listener = busGateway.getListener();
          }
          
    } catch (DirectoryException de) {
      CordysAlert alert = new CordysAlert(IntegratorAlerts.GTWY_NO_PSREQ,
                                          new String[] {"Unable to contact LDAP SOAP processor."},
                                          de);

      alert.publish();


      raiseSOAPFault("Server.CommunicationFailure", de.getMessage());
    } catch (ExceptionGroup be) {
      CordysAlert alert = new CordysAlert(IntegratorAlerts.GTWY_NO_PSREQ,
                                          new String[] {"Unable to open socket connection."},
                                          be);

      alert.publish();


      raiseSOAPFault("Server.WCPConnectionError", be.getMessage());
    }
  }

  /**
   * Replaces any analyzer given to the constructor with one built from the request bytes. An
   * invalid envelope is reported and counted against the remote address for DoS before the
   * Client.Invalid fault is raised.
   */
  private void analyzeClientRequest() {
    this.analyzer = new EnvelopeAnalyzer(requestXML);

    if (!analyzer.isValidEnvelope()) {
      busGateway.reportInvalidRequest(this);
        if (isDoSEnable) {
            listener.updateRequest(remoteAddr, startHandleRequestTime, 0);
            checkIsBlocked(remoteAddr);
        }

      raiseSOAPFault("Client.Invalid", analyzer.getErrorMessage());
    }
  }

  /**
   * Returns the cached entry when it already has a non-empty DN. So the lookup in
   * checkRequestSecurityBlock is reused when prepare calls determineOrganizationalUser.
   */
  private LDAPEntry determineAuthenticationUser() {
    if (authenticationUser != null && authenticationUser.getDN().length() > 0) {
      return authenticationUser;
    }

    String osIdentityWithoutDomain = osIdentity;
    int index = -1;

    // Example: "CORP\alice" gives the name "alice", and osIdentity becomes the domain part "CORP\"
    // plus "\alice". For "CORP/alice" only the name is split off and osIdentity is unchanged.
    if ((index = osIdentity.lastIndexOf('\\'))
        > -1) {
      String domain = osIdentity.substring(0, index + 1);
      osIdentityWithoutDomain = osIdentity.substring(index + 1, osIdentity.length());

      osIdentity = domain.concat("\\" + osIdentityWithoutDomain);
    } else if ((index = osIdentity.lastIndexOf('/'))
        > -1) {
      osIdentityWithoutDomain = osIdentity.substring(index + 1, osIdentity.length());
    }

    LDAPEntry[] res = null;

    try {
      // Matches an authentication user whose osidentity equals either the bare name or the full
      // identity, both escaped.
      String filter = "(&(objectclass=busauthenticationuser)(|(osidentity="
                      + getEscapedFilter(osIdentityWithoutDomain) + ")(osidentity=" +
                      getEscapedFilter(osIdentity) + ")))";

      // Searches one level under the authenticated users container of the directory search root.
      res = directory.search("cn=authenticated users," + directory.getDirectorySearchRoot(),
                             LDAPConnection.SCOPE_ONE, filter, null, false);

      // No match is reported, counted for DoS, and ends in a fault. Stopper keeps execution from
      // reaching res[0] below.
      if (res == null || res.length == 0) {
        busGateway.reportUnknownAuthenticationUser(this);
          if (isDoSEnable) {
              listener.updateRequest(remoteAddr, startHandleRequestTime, 0);
              checkIsBlocked(remoteAddr);
          }

        raiseSOAPFault("Client.AccessDenied",
          "'" + osIdentityWithoutDomain
            + "' is not an authenticated user name in BCP.");
      }
    } catch (DirectoryException directoryException) {
      busGateway.reportLDAPError(this);

      // A missing container is treated as an unknown user; any other directory error is a
      // communication failure.
      if (directoryException.getResultCode() == LDAPException.NO_SUCH_OBJECT) {
          if (isDoSEnable) {
              listener.updateRequest(remoteAddr, startHandleRequestTime, 0);
              checkIsBlocked(remoteAddr);
          }

        raiseSOAPFault("Client.AccessDenied",
          "'" + osIdentityWithoutDomain
            + "' is not an authenticated user name in BCP.");
      } else {
        raiseSOAPFault("Server.CommunicationFailure", directoryException.getMessage());
      }
    }

    // If more than one entry matches, the first one returned is used.
    this.authenticationUser = res[0];

    return authenticationUser;
  }

  // Escapes characters with a special meaning in an LDAP search filter value
  private String getEscapedFilter(String filter) {
    // Example: "a(b)*" becomes "a\28b\29\2a". The replacement texts contain none of the three
    // characters, so each loop ends.
    String sEscapedFilter = filter;
    int index = -1;

    while ((index = sEscapedFilter.indexOf("(")) >= 0) {
      sEscapedFilter = sEscapedFilter.substring(0, index) + "\\28" +
                       sEscapedFilter.substring(index + 1);
    }

    while ((index = sEscapedFilter.indexOf(")")) >= 0) {
      sEscapedFilter = sEscapedFilter.substring(0, index) + "\\29" +
                       sEscapedFilter.substring(index + 1);
    }

    while ((index = sEscapedFilter.indexOf("*")) >= 0) {
      sEscapedFilter = sEscapedFilter.substring(0, index) + "\\2a" +
                       sEscapedFilter.substring(index + 1);
    }

    return sEscapedFilter;
  }

  /**
   * Resolves the organizational context and the organizational user, then checks the blacklist for
   * that pair and the client's remote address.
   */
  protected void determineOrganizationalUser() {
    LDAPEntry authUser = determineAuthenticationUser();
    String authUserString = authUser.getDN();

    // A context given in the request takes precedence; otherwise the authentication user's
    // defaultcontext attribute is used.
    if (organizationalContext == null || organizationalContext.trim().length() == 0) {
      organizationalContext = LDAPUtil.getStringValue(authUser, "defaultcontext", null);
    }

    if (organizationalContext == null || organizationalContext.trim().length() == 0) {
      busGateway.reportUnknownOrganizationalUser(this);
      raiseSOAPFault("Client.MissingInformation",
                     "The default organization for '" + authUserString + "' is not specified.");
    }

    try {
      // Searches the whole subtree under the context for an entry linked to the authentication
      // user's DN; the first match becomes the organizational user.
      LDAPEntry[] res = directory.search(organizationalContext,
                                         LDAPConnection.SCOPE_SUB,
                                         "(authenticationuser=" + getEscapedFilter(authUserString) +
                                         ")", null, false);

      if (res == null || res.length == 0) {
        busGateway.reportUnknownOrganizationalUser(this);

        raiseSOAPFault("Server.UnknownUser",
                       "'" + authUserString + "' is not a user of '" + organizationalContext + "' .");
      }

      organizationalUser = res[0].getDN();

        if ( isBlacklistEnable ) {
            gatewayClient = new GatewayClient(authUserString,
                    organizationalUser,
                    preprocessor.getRemoteAddress(this));
            // Reject the call if the user is blocked in the gateway
            // itself.
            if ( blacklist.isBlocked(gatewayClient) ) {
                raiseSOAPFault("Server.blocked", "This User{"+gatewayClient.getUser()+"} is blocked.");
            }
        }
    } catch (DirectoryException directoryException) {
      busGateway.reportLDAPError(this);

      if (directoryException.getResultCode() == LDAPException.NO_SUCH_OBJECT) {
        raiseSOAPFault("Server.UnknownUser",
                       "'" + authUserString + "' is not a user of '" + organizationalContext + "'");
      } else {
        raiseSOAPFault("Server.CommunicationFailure", directoryException.getMessage());
      }
    }
  }

  /**
   * Looks up a SOAP node only when the request names no receivers. The single result is found from
   * the organizational context, namespace and method.
   */
  protected void findRequestDestination() {
    try {
      if (receiver == null || receiver.length == 0) {
        receiver = new String[] {directory.findSOAPNode(organizationalContext,
                                                        analyzer.getNamespace(),
                                                        analyzer.getMethod())};
      }
    } catch (DirectoryException de) {
      busGateway.reportLDAPError(this);
      // A directory message of "Other" is replaced with a generic retry text in the fault.
      if(!de.getMessage().equalsIgnoreCase("Other"))
          raiseSOAPFault("Server.SOAPNode Lookup Failure", de.getMessage());
      else
          raiseSOAPFault("Server.SOAPNode Lookup Failure", "A unknown error has occurred. Please try again");
    }
  }

  /**
   * Unchecked signal thrown after a fault response has been written; the constructor catches it to
   * end the transaction.
   */
  class Stopper extends RuntimeException {

  }

  /**
   * Builds a SOAP envelope with a Fault body and passes it to handleResponse as the response. Any
   * exception while doing this is turned into a Stopper.
   */
  private void writeSOAPFault(String faultCode, String faultString, String actor, String detail) {
    try {
      if (faultCode == null) {
        faultCode = "";
      }

      if (faultString == null) {
        faultString = "";
      }

      // The defaults apply when no analyzer exists yet, for example when createConnection fails
      // without one.
      String prefix = "SOAP:";
      String namespace = "http://schemas.xmlsoap.org/soap/envelope/";

      if (analyzer != null) {
        prefix = analyzer.getSOAPPrefix();
        namespace = analyzer.getSOAPNamespace();
      }

      String xmlns = "xmlns";

      // The prefix carries its trailing colon, so "SOAP:" gives the declaration "xmlns:SOAP"; an
      // empty prefix declares the default namespace.
      if (prefix.length() > 0) {
        xmlns = "xmlns:" + prefix.substring(0, prefix.length() - 1);
      }

      String contentOfBody = "";

      if (faultCode != null || faultString != null) {
        contentOfBody = "\n\t<" + prefix + "Fault>" +

                        (faultCode != null
                         ? "\n\t\t<" + prefix + "faultcode>" + faultCode + "</" + prefix +
                         "faultcode>" : "")

                        + (faultString != null
                           ? "\n\t\t<" + prefix + "faultstring>" + faultString + "</" + prefix +
                           "faultstring>" : "")

                        + (actor != null
                           ? "<" + prefix + "actor>" + actor + "</" + prefix + "actor>" : "")

                        + (detail != null
                           ? "<" + prefix + "detail>" + detail + "</" + prefix + "detail>" : "")

                        + "\n\t</" + prefix + "Fault>\n";
      }

      // Example with the defaults: an Envelope element declaring xmlns:SOAP, containing Body,
      // containing Fault with faultcode and faultstring.
      String msg = "<" + prefix + "Envelope " + xmlns + "=\"" + namespace + "\">" + "<" + prefix +
                   "Body>" +

                   contentOfBody + "</" + prefix + "Body>" + "</" + prefix + "Envelope>";

      handleResponse(msg.getBytes(), System.currentTimeMillis());
    } catch (Exception ex) {
      throw new Stopper();
    }
  }

  public void raiseSOAPFault(String faultCode, String faultString) {
    raiseSOAPFault(faultCode, faultString, null, null);
  }

  /**
   * Writes the fault response and always throws Stopper, so callers never continue past this call.
   */
  public void raiseSOAPFault(String faultCode, String faultString, String actor, String detail) {
    writeSOAPFault(faultCode, faultString, actor, detail);

    throw new Stopper();
  }

  /**
   * Prefers the organizational user; before one is found it falls back to the authentication
   * user's DN.
   */
  public String getImporsonatedUser() {
    if (organizationalUser != null && !organizationalUser.equals("")) {
      return organizationalUser;
    }

    return authenticationUser.getDN();
  }

  public ExtensionControlBlock getExtensionControlBlock() {
    return m_extensionControlBlock;
  }

    /**
     * Reads the OS identity and runs the early checks. When DoS is enabled, it checks the request
     * length, records the request and checks the rate for the bare user name. It then resolves the
     * authentication user and, when the blacklist is enabled, rejects a blocked user.
     */
    private void checkRequestSecurityBlock() {
        osIdentity = preprocessor.getOSIdentity(this);
        if ( isBlacklistEnable ) {
            blacklist = busGateway.getBlacklist();
        }

        if (isDoSEnable) {
            listener = busGateway.getListener();
            // Same domain stripping as determineAuthenticationUser, but osIdentity is left
            // unchanged.
            String osIdentityWithoutDomain = osIdentity;
            int index = -1;
            if ((index = osIdentity.lastIndexOf('\\')) > -1) {
                String domain = osIdentity.substring(0, index + 1);
                osIdentityWithoutDomain = osIdentity.substring(index + 1, osIdentity.length());
            } else if ((index = osIdentity.lastIndexOf('/'))  > -1) {
                osIdentityWithoutDomain = osIdentity.substring(index + 1, osIdentity.length());
            }

            checkRequestLength(osIdentityWithoutDomain);

            // The request is recorded before the block check, so this request counts toward the
            // rate.
            listener.updateRequest(osIdentityWithoutDomain, startHandleRequestTime, 0);
            checkIsBlocked(osIdentityWithoutDomain);

        }

          determineAuthenticationUser();
          if ( isBlacklistEnable ) {
              // The authentication DN fills both user slots because the organizational user is not
              // known yet.
              gatewayClient = new GatewayClient(authenticationUser.getDN(),
                                                authenticationUser.getDN(),
                                                preprocessor.getRemoteAddress(this));
              if ( blacklist.isBlocked(gatewayClient) ) {
                  raiseSOAPFault("Server.blocked", "This User{"+gatewayClient.getUser()+"} is blocked in Cordys.");
                  busGateway.reportUnknownOrganizationalUser(this);
              }

          }

    }

}
