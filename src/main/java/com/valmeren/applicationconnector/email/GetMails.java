package com.valmeren.applicationconnector.email;

import com.valmeren.soap.SOAPFault;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.IOException;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;

/**
 * This class will handle the GetMails method. This method will query the POP3 server and 
 * will retrieve mails from the server. There are two forms of GetMails method supported.
 * GetMails - fetch all the emails of the inbox
 * GetMails - fetch all the emails between fromMessageId and toMessageId
 * @see MailMethod
 */
class GetMails extends MailMethod
{	
	/**
	 * The POP3 client is made for this request alone and its connection is closed in commit.
	 */
	private POP3Client pop3Client;
	/**
	 * -1 means no range was requested and commit fetches the whole inbox; prepare sets it only
	 * when both ids are present.
	 */
	int fromMessageId = -1;
	int toMessageId;

	/**
	 * This method is used to create POP3Client object and to set the username, password
	 * in the POP3Client object created. This method will also validate the given message number ids(if any).
	 * @return boolean whether the connection to the server is successful or not
	 */
	boolean prepare()
	{
		String sUserName;
		String sPassword;
		String fromId;
		String toId;
		int requestBody;
		
		try
		{
			sUserName = soapTransaction.getUserCredentials().getMappedUserName();
			sPassword = soapTransaction.getUserCredentials().getMappedUserPassword();
			
			// Validate username, password
			if("".equals(sUserName) || "".equals(sPassword))
			{
				int faultDetail = response.createSOAPFault("InvalidProfile", "User Profile not found or invalid");
				Node.getDocument(faultDetail).createTextElement("errorcode", "WCP-EMAIL-5-0038", faultDetail);
				Node.getDocument(faultDetail).createTextElement("errordescription", "User profile not found or incorrect", faultDetail);
				return false;
			}

			// Decrypt password
			sPassword = this.getDecryptedPassword(sPassword, sUserName);
			
			pop3Client = new POP3Client( this.connector.sPop3Server, this.connector.sPop3Port);

			// Now check for fromId and toId parameters and validate them
			requestBody = request.getXMLNode();
			fromId = Find.firstData(requestBody, "fChild<fromMessageId>", "");
			toId = Find.firstData(requestBody, "fChild<toMessageId>", "");

			// The range applies only when both ids are given; if only one is present both are
			// ignored and all mails are fetched.
			if(!(fromId.equals("") || toId.equals("")))
			{
				// both fromId and toId are given
				fromMessageId = Integer.parseInt(fromId);
				toMessageId = Integer.parseInt(toId);
				
				// POP3 message numbers start at 1, so for example 3..7 is accepted while 0..5 or
				// 7..3 are rejected before any connection is made.
				if(fromMessageId > toMessageId || fromMessageId < 1 || toMessageId < 1)
				{
					int faultDetail = response.createSOAPFault("Error", "fromId should not be greater than toId and they should be > 0");
					Node.getDocument(faultDetail).createTextElement("errorcode", "WCP-5-0042", faultDetail);
					Node.getDocument(faultDetail).createTextElement("errordescription", "Invalid fromId", faultDetail);
					return false;
				}
			}

			// The connection is opened only after every check has passed, so a fault returned
			// earlier leaves nothing open to close.
			pop3Client.connect( sUserName, sPassword);
			
			return true;
		}
		catch(NumberFormatException nex)
		{
			int faultDetail = response.createSOAPFault("Error", "from and to Message Ids should be valid integers : " + nex.toString());
			Node.getDocument(faultDetail).createTextElement("errorcode", "WCP-5-0043", faultDetail);
			Node.getDocument(faultDetail).createTextElement("errordescription", "Invalid fromId/toId", faultDetail);
			return false;
		}
		catch(SOAPFault soapEx)
		{
			int faultDetail = response.createSOAPFault(soapEx.getFaultCode(), "Error occured while connecting to server : " +soapEx.getFaultString());
			Node.getDocument(faultDetail).createTextElement("errorcode", "WCP-5-0040", faultDetail);
			Node.getDocument(faultDetail).createTextElement("errordescription", "Unable to connect to the SMTP server", faultDetail);
			return false;
		}
		catch (Exception ex)
		{
			int faultDetail = response.createSOAPFault("Error", "Error occured while connecting to server : " + ex.toString());
			Node.getDocument(faultDetail).createTextElement("errorcode", "WCP-5-0040", faultDetail);
			Node.getDocument(faultDetail).createTextElement("errordescription", "Unable to connect to the SMTP server", faultDetail);
			return false;
		}
	}

	
	/**
	 * This method will fetch the messages from the POP3 server and then will create the SOAP Envelope
	 * @return void
	 */
	void commit()
	{
		Message[] inBox;
		int iCount;
		int responseNode;
		Document document;
		
		try
		{
			// fromMessageId stays -1 unless prepare validated both ids, so the range form is only
			// used with a checked range.
			if(fromMessageId != -1)
			{
				// Get Messages in the range
				inBox = pop3Client.getMessages( fromMessageId, toMessageId);
			}
			else
			{
				//Get all the messages
				inBox = pop3Client.getMessages();
			}

			responseNode = response.getXMLNode();
			document = Node.getDocument(responseNode);

			// Each message is handled on its own, so a bad mail is logged and skipped and the rest
			// still reach the response; the logged id is the array index, not the POP3 message
			// number.
			for(iCount=0;iCount< inBox.length;iCount++)
			{
				try
				{
					Message message = inBox[iCount];
					createSOAPResponse( message, responseNode, document);
				}
				catch(NullPointerException npe)
				{
					if(emailLogger.isErrorEnabled())
					{
						emailLogger.error( "Mail with id - "+ iCount +" has thrown an exception " , npe);
					}
				}
				catch(Exception exception)
				{
					if(emailLogger.isErrorEnabled())
					{
						emailLogger.error( "Mail with id - "+ iCount +" has thrown an exception " , exception);
					}
					
				}
			}
		}
		catch (Exception e)
		{
			int faultDetail = response.createSOAPFault("Error", "Error occured while retrieving the messages :"+e.toString());
			Node.getDocument(faultDetail).createTextElement("errorcode", "WCP-5-0041", faultDetail);
			Node.getDocument(faultDetail).createTextElement("errordescription", "Unable to retrieve the messages", faultDetail);
			if(emailLogger.isErrorEnabled())
			{
				emailLogger.error( "Error occured while retrieving the messages " , e);
			}
			// The finally block still runs after this return, so the connection is closed on both
			// success and failure.
			return;
		}
		finally
		{
			// Close the connection
			pop3Client.closeConnection();
		}
	}
	

	/**
	 * This method will put all the required data to the SOAP Envelope
	 * @param message
	 * @param responseNode
	 * @param document
	 * @return void
	 */
 	private void createSOAPResponse( Message message, int responseNode, Document document) throws MessagingException, IOException
 	{
		int tupleNode;
		int oldNode;
		int mailNode; 
		int toNode;
		int fromNode;
		int addressNode;
		
		InternetAddress address;
		Address[] toRecipients;

		String sMsgNumber;
		String hasAttachments;
		String displayName;
		String mailAddress;

		// The tuple/old/mail elements are created before any header is read, so a mail whose
		// headers all fail still shows up as an element, possibly an empty one.
		tupleNode = document.createElement("tuple", responseNode);
		oldNode = document.createElement("old", tupleNode);
		mailNode = document.createElement("mail", oldNode);

		try
		{
			sMsgNumber = String.valueOf(message.getMessageNumber());
			document.createTextElement("messageId", sMsgNumber, mailNode);

			// Get from address
			address = (InternetAddress)message.getFrom()[0];
			fromNode = document.createElement("from", mailNode);
			addressNode = document.createElement("address", fromNode);
			displayName = address.getPersonal();
			mailAddress = address.getAddress();
			// A missing or empty personal name falls back to the bare address, so displayName is
			// never left empty while an address exists.
			if((displayName == null) || displayName.equals(""))
			{
				displayName = mailAddress;
			}
			document.createTextElement("mailAddress", mailAddress, addressNode);
			document.createTextElement("displayName", displayName, addressNode);
		}
		catch(Exception e)
		{
			if(emailLogger.isWarningEnabled())
			{
				emailLogger.warn( "From address may not be valid or not found" , e);
			}
		}

		try
		{
			// Get to address
			toRecipients = message.getRecipients(Message.RecipientType.TO);
			toNode = document.createElement("to", mailNode);
			for(int iCount = 0; ((toRecipients != null) && (iCount < toRecipients.length)); iCount++)
			{
				address = (InternetAddress)toRecipients[iCount];
				addressNode = document.createElement("address", toNode);
				displayName = address.getPersonal();
				mailAddress = address.getAddress();
				if((displayName == null) || displayName.equals(""))
				{
					displayName = mailAddress;
				}
				document.createTextElement("mailAddress", mailAddress, addressNode);
				document.createTextElement("displayName", displayName, addressNode);
			}
		}
		catch(javax.mail.MessagingException msgEx)
		{
			// handle this exception
			if(emailLogger.isWarningEnabled())
			{
				emailLogger.warn( "One of the To addresses may not be valid" , msgEx);
			}
		}
		// A missing subject or sent date throws a NullPointerException here; elements written
		// before the failure stay in the response.
		try
		{
			document.createTextElement("subject", message.getSubject(), mailNode);
			hasAttachments = checkForAttachments(message) ? "true" : "false";
			document.createTextElement("hasAttachments", hasAttachments, mailNode);
			document.createTextElement("sentDate", message.getSentDate().toString(), mailNode);
		}
		catch(NullPointerException npe)
		{
			// We do not have many things to do here. Just log a message and continue.
			if(emailLogger.isWarningEnabled())
			{
				emailLogger.warn( "Headers of the mail are not properly set" , npe);
			}
		}
	}

 	/**
 	 * Use this to check for any attachments to this part.
 	 * @param message The mail message which needs to be checked
 	 * @return boolean True if the message has attachments
 	 */
 	private boolean checkForAttachments(Message message) throws MessagingException, IOException
 	{
 		// Reading the content can download the whole message body from the server.
 		Object messageContent = message.getContent();
 		
 		if (messageContent instanceof Multipart)
		{
 			return handleMultipart((Multipart) messageContent);
		}
 		else
 		{
 			// A message that is not multipart is checked as a single part at index 0.
 			return handlePart(message, 0);
 		}
 	}
	
 	/**
	 * Use this to check for any attachments to this multi-part.
	 * @param multipart The mail multipart which needs to be checked
	 * @return boolean True if the message has attachments
	 */
 	private boolean handleMultipart(Multipart multipart) throws MessagingException, IOException
 	{
 		int n = multipart.getCount();
 		
 		for (int i = 0; i < n; i++)
 		{
 			// Stops at the first part that counts as an attachment.
 			if ( handlePart(multipart.getBodyPart(i), i))
 			{
 				return true;
 			}
		}
 		
		return false;
 	}

 	/**
	 * Use this to check whether this part is an attachment. The first part counts as
	 * an attachment unless it is plain text or html content.
	 * @param part The mail part which needs to be checked
	 * @param i The index of this part
	 * @return boolean True if the part is an attachment
	 */
 private boolean  handlePart(Part part, int i) throws MessagingException, IOException
 {
 	String disposition = part.getDisposition();
 	Object mailContent = part.getContent();
 	// The first part counts as the body when it is plain text or html with String content; any
 	// other first part is reported as an attachment.
 	if( i  == 0)
  	{
 		if(
 				(part.isMimeType("text/plain") ||part.isMimeType("text/html"))
 				&&
 				(mailContent instanceof String)
 		  )
 		{
 			return false;
 		}
  		return true;
  	}
  	else
  	{
 		// Later parts count as attachments unless they carry a disposition other than
 		// "attachment"; a part with no disposition counts as one.
 		if (disposition != null && ! disposition.equalsIgnoreCase("attachment") )
 		{
 			return false;
 		}
 		// At this point it is definitely an attachment.
 		return true;
  	}
 	}
 	
	/**
	 * This method will not do anything at all
	 * @return void
	 */
	void abort()
	{
		//Do nothing, since this is retrieval
	}
}
