package com.valmeren.util.logger.categories;

/**
 * Constants used to identify categories for Logger.
 */
public class CICategory
{
	/**
	 * The category for control access list.
	 */
	public static final String ACL = "Cordys.Integrator.ACL";
	/**
	 * The category for license related stuff.
	 */
	public static final String LICENSE = "Cordys.Integrator.License";
	/**
	 * The category for the LDAP operations.
	 */
	public static final String LDAP = "Cordys.Integrator.LDAP";
	/**
	 * The category for the SOAP processor.
	 */
	public static final String SOAPPROCESSOR = "Cordys.Integrator.SOAPProcessor";
	/**
	 * The category for the messages from gateway.
	 */
	public static final String GATEWAY = "Cordys.Integrator.Gateway";
	/**
	 * The category for transport messages.
	 */
	public static final String TRANSPORT = "Cordys.Integrator.Transport";
	/**
	 * The category for tools.
	 */
	public static final String TOOLS = "Cordys.Integrator.Tools";
	/**
	 * The category for utility classes.
	 */
	public static final String UTILS = "Cordys.Integrator.Util";
	/**
	 * The category for Management console.
	 */
	public static final String MANAGEMENT = "Cordys.Integrator.Management";
	/**
	 * The category for messages.
	 */
	public static final String MESSAGES = "Cordys.Integrator.Messages";

	/**
	 * The category for LDAP DIR operations.
	 */
	public static final String LDAP_DIRECTORY = "Cordys.Integrator.LDAP.Directory";
	/**
	 * The category for GateWay ISAPI filter.
	 */
	public static final String GATEWAY_ISAPI = "Cordys.Integrator.Gateway.ISAPI";
	/**
	 * The category for GateWay SOAP related stuff.
	 */
	public static final String GATEWAY_SOAP = "Cordys.Integrator.Gateway.SOAP";
	/**
	 * The category to identify the operations <code>GatewayEventListener</code> or a
	 * <code>GatewayEvent</code>.
	 */
	public static final String GATEWAY_EVENT = "Cordys.Integrator.Gateway.Event";
	/**
	 * The category to identify events from gateway reated to WSDL processing.
	 */
	public static final String GATEWAY_WSDL = "Cordys.Integrator.Gateway.WSDL";
	/**
	 * The category for application.
	 */
	public static final String GATEWAY_APPLICATION = "Cordys.Integrator.Gateway.Application";
	/**
	 * The category for tools in gateway.
	 */
	public static final String GATEWAY_TOOLS = "Cordys.Integrator.Gateway.Tools";
	/**
	 * The category to identify download operations.
	 */
	public static final String DOWNLOAD = "Cordys.Integrator.Tools.Download";
	/**
	 * The category to identify upload operartions.
	 */
	public static final String UPLOAD = "Cordys.Integrator.Tools.Upload";
	/**
	 * The category to identify evnets flowing some where In TIGER.
	 */
	public static final String TIGER = "Cordys.Integrator.Tools.TIGER";
	/**
	 * The category for WSDL operations.
	 */
	public static final String WSDL = "Cordys.Integrator.Tools.WSDL";

	/**
	 * The category for cache operations.
	 */
	public static final String CACHE = "Cordys.Integrator.Util.Cache";
	/**
	 * The category for Alert generation.
	 */
	public static final String ALERT = "Cordys.Integrator.Util.Alert";

	/**
	 * The category for socket transport.
	 */
	public static final String TRANSPORT_SOCKET = "Cordys.Integrator.Transport.Socket";
	/**
	 * The category for CATSClouder transport.
	 */
	public static final String TRANSPORT_CATSCLOUDER = "Cordys.Integrator.Transport.CatsClouder";
	/**
	 * The category for JMS transport.
	 */
	public static final String TRANSPORT_JMS = "Cordys.Integrator.Transport.JMS";
	/**
	 * The category for MSMQ transport.
	 */
	public static final String TRANSPORT_MSMQ = "Cordys.Integrator.Transport.MSMQ";
	/**
	 * The category for Middleware transport.
	 */
	public static final String TRANSPORT_MIDDLEWARE = "Cordys.Integrator.Transport.Middleware";

	/**
	 * The category for ISVP.
	 */
	public static final String ISVP = "Cordys.Integrator.ApplicationConnector.ISVP";
	/**
	 * The category for BDP.
	 */
	public static final String BDP = "Cordys.Integrator.ApplicationConnector.BDP";
	/**
	 * The category for ClickChoice.
	 */
	public static final String CLICKCHOICE = "Cordys.Integrator.ApplicationConnector.ClickChoice";
	/**
	 * The category for CATSClouder Service.
	 */
	public static final String CATSCLOUDER = "Cordys.Integrator.ApplicationConnector.CatsClouder";
	/**
	 * The category for COMCallService.
	 */
	public static final String COM = "Cordys.Integrator.ApplicationConnector.COMCallService";
	/**
	 * The category for DotNETCallService.
	 */
	public static final String DOTNET = "Cordys.Integrator.ApplicationConnector.DotNETCallService";
	/**
	 * The category for EmailService.
	 */
	public static final String EMAIL = "Cordys.Integrator.ApplicationConnector.EmailService";
	/**
	 * The category for EJBCallService.
	 */
	public static final String EJB = "Cordys.Integrator.ApplicationConnector.EJBCallService";
	/**
	 * The category for EventService.
	 */
	public static final String EVENTSERVICE = "Cordys.Integrator.ApplicationConnector.EventService";
	/**
	 * The category for FTPService.
	 */
	public static final String FTP = "Cordys.Integrator.ApplicationConnector.FTPService";
	/**
	 * The category for JavaCallService.
	 */
	public static final String JAVA = "Cordys.Integrator.ApplicationConnector.JavaCallService";
	/**
	 * The category for Monitor.
	 */
	public static final String MONITOR = "Cordys.Integrator.ApplicationConnector.Monitor";
	/**
	 * The category for JDBCService.
	 */
	public static final String JDBC = "Cordys.Integrator.ApplicationConnector.JDBCService";
	/**
	 * The category for OLEDBService.
	 */
	public static final String OLEDB = "Cordys.Integrator.ApplicationConnector.OLEDBService";
	/**
	 * The category for OutlookService.
	 */
	public static final String OUTLOOK = "Cordys.Integrator.ApplicationConnector.OutlookService";
	/**
	 * The category for UDDICallService.
	 */
	public static final String UDDI = "Cordys.Integrator.ApplicationConnector.UDDICallService";
	/**
	 * The category for WebExService.
	 */
	public static final String WEBEX = "Cordys.Integrator.ApplicationConnector.WebExService";
	/**
	 * The category for XMLStoreService.
	 */
	public static final String XMLSTORE = "Cordys.Integrator.ApplicationConnector.XMLStoreService";

	/**
	 * The category for RMP messages.
	 */
	public static final String RMP_MESSAGE = "Cordys.Integrator.RMP.Messages";
	/**
	 * The category for Communication.
	 */
	public static final String RMP_COMMUNICATION = "Cordys.Integrator.RMP.Communication";
	/**
	 * The category for GroupApplication.
	 */
	public static final String RMP_GROUPAPPPLICATION = "Cordys.Integrator.RMP.GroupApplication";
	/**
	 * The category for Membership.
	 */
	public static final String RMP_MEMBERSHIP = "Cordys.Integrator.RMP.Membership";
	/**
	 * The category for Ordering.
	 */
	public static final String RMP_ORDERING = "Cordys.Integrator.RMP.Ordering";
	/**
	 * The category for Recovery.
	 */
	public static final String RMP_RECOVERY = "Cordys.Integrator.RMP.Recovery";
	/**
	 * The category for TokenStatistics.
	 */
	public static final String RMP_TOKEN_STATISTICS = "Cordys.Integrator.RMP.TokenStatistics";
	/**
	 * The category for Eldership.
	 */
	public static final String RMP_ELDERSHIP = "Cordys.Integrator.RMP.Eldership";
	/**
	 * The category for Windowing.
	 */
	public static final String RMP_WINDOWING = "Cordys.Integrator.RMP.Windowing";
	

	/**
	 * The category for the SyncUp calls.
	 */
	public static final String SYNCUP = "Cordys.Integrator.Transport.SyncUp";
}
