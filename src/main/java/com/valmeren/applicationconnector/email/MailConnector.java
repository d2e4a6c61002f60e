package com.valmeren.applicationconnector.email;

import com.valmeren.connector.nom.Connector;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.soap.ApplicationConnector;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.Processor;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;

/**
 * The Mail Connector is an application connector that provides
 * access to SMTP/POP3 Mail servers via Cordys SOAP interface.
 * <p>
 * The current implementation of the Mail Connector allows only starting of a 
 * new transaction(<code>createTransaction()</code>).
 *
 */
public class MailConnector extends ApplicationConnector 
{
	/**
	 * These clients are created once in open. The SMTP client is shared by every transaction
	 * through MailMethod.connector; the POP3 client only checks at startup that the server
	 * answers, and each POP3 request makes its own client for sPop3Server and sPop3Port.
	 */
	SMTPClient smtpClient;
	POP3Client pop3Client;
	LDAPDirectory ldapDirectory;
	String sPop3Server;
	String sPop3Port;

	private String sSoapNode;
	private String sOrganization;
	private Connector connector;

	static CordysLogger emailLogger = CordysLogger.getCordysLogger(
	    "Cordys.Integrator.ApplicationConnector.EmailService");

	/**
	 * Constructor.
	 */
	public MailConnector()
	{
	}//MailConnector()


	/**
	 * Called at server startup, allocates resources and prepares
	 * the connector for incoming requests.
	 *
	 * @param soapProcessor The SOAP Processor for the connector.
	 */
	public void open(Processor soapProcessor)
	{
		int configInfo = getConfiguration();
		this.ldapDirectory = soapProcessor.getDirectory();
		this.sOrganization = soapProcessor.getOrganization();
		this.sSoapNode = soapProcessor.getSOAPNode();
		this.connector = soapProcessor.getConnector();

		// Without a SOAP node the connector refuses to start.
		if ("".equals(this.sSoapNode))
		{
			if (emailLogger.isErrorEnabled())
			{
				emailLogger.error("Corresponding SOAP Node not found");
			}
			throw new IllegalStateException("SOAP Node not found");
		}
		String sSmtpServer = Find.firstData( configInfo, "?<outgoingServer><host>", "");
		// Missing ports fall back to the standard SMTP port 25 and POP3 port 110.
		String sSmtpPort = Find.firstData( configInfo, "?<outgoingServer><port>", "25");
		sPop3Server = Find.firstData( configInfo, "?<incomingServer><host>", "");
		sPop3Port = Find.firstData( configInfo, "?<incomingServer><port>", "110");

		String sAuth = Find.firstData( configInfo, "?<outgoingServer><auth>", "false");

		// Both the SMTP and POP3 hosts are required, even though each method uses only one of
		// them.
		if( ( sSmtpServer.equals("") )||( sPop3Server.equals("") ) )
		{
			if (emailLogger.isWarningEnabled())
			{
				emailLogger.warn("SMTP or POP3 server information missing");
			}
			throw new IllegalStateException("Mail Server information missing");
		}
		try
		{
			smtpClient = new SMTPClient( sSmtpServer, sSmtpPort, sAuth);
			// This constructor makes a test connection, so an unreachable POP3 server stops open
			// at startup.
			pop3Client = new POP3Client( sPop3Server, sPop3Port);
			if (emailLogger.isDebugEnabled())
	        {
	            emailLogger.debug("Mail Server info, SMTP : "+ sSmtpServer +" POP3 : "+sPop3Server);
	        }
		}
		catch(NoClassDefFoundError e)
		{
			if (emailLogger.isErrorEnabled())
			{
				emailLogger.error("See that the Java Mail API is in the classpath");
			}

			throw new IllegalStateException("See that the Java Mail API is in the classpath");
		}
		catch(NoSuchProviderException noSuchProviderException)
		{
			if (emailLogger.isErrorEnabled())
			{
				emailLogger.error( "Protocol not Supported " + noSuchProviderException.toString());
			}
			throw new IllegalStateException( "The given mail protocol is not supported " + noSuchProviderException.toString());
		}
		catch(MessagingException messagingException)
		{
			if (emailLogger.isErrorEnabled())
			{
				emailLogger.error( "Failed to connect to the mail server " + messagingException.toString());
			}
			throw new IllegalStateException( "Failed to connect to the mail server " + messagingException.toString());
		}
	}//open


	/**
	 * Create and return a Mail transaction.
	 *
	 * @param soapTransaction The SOAP transaction that uses this application transaction.
	 *
	 * @return the transaction object.
	 */
	public ApplicationTransaction createTransaction(SOAPTransaction soapTransaction)
	{
		return new MailTransaction(this, soapTransaction);
	}//createTransaction


	/**
	 * Returns the SOAP Node name
	 * @return String SOAP Node name
	 */
	public String getSOAPNode()
	{
		return this.sSoapNode;
	}//getSOAPNode()

	
	/**
	 * Returns the Organization name
	 * @return String organization name
	 */
	public String getOrganization()
	{
		return this.sOrganization;
	}//getOrganization()


	/**
     * Returns the connector that is used to access EIB.
     * @return Connector connector object
     */
    public Connector getConnector()
    {
    	return this.connector;
    }
}
