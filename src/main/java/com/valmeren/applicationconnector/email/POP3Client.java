package com.valmeren.applicationconnector.email;

import com.valmeren.soap.SOAPFault;
import com.valmeren.util.logger.CordysLogger;
import com.sun.mail.pop3.POP3Store;

import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * This class provides way of connecting to the POP3 server and fetches corresponding messages 
 * depending on the method calls.
 * @see MailConnector
 *
 */
class POP3Client 
{
	private Session session;
	private String sHostName; 
	private Store store;
	private int port;
	private Folder folder;

	static CordysLogger emailLogger = CordysLogger.getCordysLogger(
		"Cordys.Integrator.ApplicationConnector.EmailService");

	private POP3Store pop3Store;
	
	/**
	 * Creates the POP3Client object with the given server name and port. 
	 * Creates the POP3Store object and tries connecting to the server and closing the connection
	 * @param hostName mail host name
	 * @param port mail pop3 server port
	 */
	POP3Client( String hostName, String port) throws NoSuchProviderException, MessagingException 
	{
		Properties props = new Properties();
		// getDefaultInstance returns the process-wide shared session, so later Properties passed
		// here may have no effect.
		session = Session.getDefaultInstance( props, null);

		sHostName = hostName;
		this.port = Integer.parseInt(port);

		/* Creating the POP3Store object */
		pop3Store = (POP3Store)session.getStore("pop3");

		// Now try to connect here.
		try
		{
			// A connect with empty credentials only tests that the host and port can be reached;
			// an authentication failure still proves the server answers.
			pop3Store.connect( sHostName, this.port, "", "");
		}
		catch(MessagingException messagingException)
		{
			// Ignore authentication failed, otherwise throw out the exception
			if (!(messagingException instanceof AuthenticationFailedException))
				throw messagingException;
		}
		// The test connection is closed again; each request opens its own connection with real
		// credentials.
		pop3Store.close();
	}

	/**
	 * Connect to the POP3 server using the given username & password. 
	 * This method is the interface for MailMethod objects to make calls to
	 * @param sUserName mail server username
	 * @param sPassword mail server password
	 * @return void
	 */
	void connect( String sUserName, String sPassword)throws SOAPFault
	{	
		try 
		{
			pop3Store.connect( sHostName, this.port, sUserName, sPassword);
		} 
		catch (AuthenticationFailedException authEx)
		{
			// Bad credentials map to the same InvalidProfile fault code that the methods use for a
			// missing profile.
			throw new SOAPFault("InvalidProfile", "Authentication failed : "+authEx.toString());
		}
		catch (Exception exc) 
		{   
			throw new SOAPFault("Error", "Error in POP3 client : "+exc.toString());
		}
	}
	/**
	 * This method will fetch all the messages from the server.
	 * @return Message[] array of Messages got from the server. Array containing the mails received.
	 */
	Message[] getMessages() throws SOAPFault
	{
		try
		{
			// Each fetch opens the inbox and keeps it in this field so closeConnection can close
			// it.
			folder = pop3Store.getFolder( "inbox");
			folder.open( Folder.READ_ONLY);
			Message[] messages = folder.getMessages();
			return messages;
		}
		catch (Exception e)
		{
			throw new SOAPFault("Error", "Error in smtp client : "+e.toString());
		}
	}
	/**
	 * This method will fetch the messages from the server which fall in the range specified.
	 * @param from low value of the range
	 * @param to High value of the range
	 * @return Message[] the messages in the given range
	 */
	Message[] getMessages( int from, int to) throws SOAPFault
	{
		try
		{
			folder = pop3Store.getFolder( "inbox");
			folder.open( Folder.READ_ONLY);
			// Message numbers are 1-based and both ends are inclusive; a range past the mailbox
			// size raises IndexOutOfBoundsException.
			Message[] messages = folder.getMessages( from, to);
			
			return messages;
		}
		catch(IndexOutOfBoundsException e)
		{
			throw new SOAPFault("Error", "Given range of mails is not available");
		}		
		catch (Exception e)
		{
			throw new SOAPFault("Error", "Error in smtp client : "+e.toString());
		}
	}
	/**
	 * This method will fetch a single message with the messageNumber specified
	 * @param messageId
	 * @return Message the message with the given id. Throws a SOAPFault if a message with this id does not exist
	 */
	Message getMessage( int messageId ) throws SOAPFault
	{
		try
		{
			folder = pop3Store.getFolder( "inbox");
			folder.open( Folder.READ_ONLY);
			Message message = folder.getMessage( messageId);
			
			return message;
		}
		catch(IndexOutOfBoundsException e)
		{
			throw new SOAPFault("Error", "Mail with this MessageId is not available");
		}
		catch (Exception e)
		{	
			throw new SOAPFault("Error", "Error in smtp client : "+e.toString());
		}
	}

	/**
	 * Returns the number of messages present at the server.
	 * @return int No of messages
	 */
	int getMessageCount() throws SOAPFault
	{
		try{
			folder = pop3Store.getFolder("inbox");
			folder.open( Folder.READ_ONLY);
			return folder.getMessageCount();
			}
			catch (Exception e)
			{ 
				throw new SOAPFault("Error", "Error in smtp client : "+e.toString());
			}
	}

	/**
	 * Closes the connection to the POP3 server
	 * @return void
	 */
	void closeConnection()
	{
		try
		{
			// folder is null if no fetch ran; the resulting exception is caught below, and the
			// store close after it is then skipped.
			if(folder.isOpen())
			{
				// false means nothing is expunged, so mails are never deleted from the server.
				folder.close(false);
			}
			pop3Store.close();
			if(emailLogger.isDebugEnabled())
	        {
	            emailLogger.debug("Closed the store connection");
	        }
		}
		catch(Exception e)
		{
			if(emailLogger.isErrorEnabled())
			{
				emailLogger.error("Exception occured while closing the folder", e);
			}
		}
	}

}
