package com.valmeren.applicationconnector.email;

import com.valmeren.soap.SOAPFault;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

/**
 * This class handles the GetMessageCount method of Mail Connector. This method is intended for finding the 
 * number of messages on the server by using POP3Client.
 * @see MailMethod
 */
class GetMessageCount extends MailMethod
{
	/**
	 * The POP3 client is made for this request alone; commit closes its connection.
	 */
	private POP3Client pop3Client;
	/**
	 * This method is used to create POP3Client object and to set the username, password
	 * in the POP3Client object created.
	 * @return boolean whether the connection to the server is successful or not
	 */
	boolean prepare()
	{
		String sUserName = null;
		String sPassword = null;
		
		try
		{
			sUserName = soapTransaction.getUserCredentials().getMappedUserName();
			sPassword = soapTransaction.getUserCredentials().getMappedUserPassword();
			
			// An empty mapped user name or password gives an InvalidProfile fault before any
			// attempt to connect.
			if("".equals(sUserName)|| "".equals(sPassword))
			{
				int faultDetail = response.createSOAPFault("InvalidProfile", "User Profile not found or invalid");
				Node.getDocument(faultDetail).createTextElement("errorcode", "WCP-5-0038", faultDetail);
				Node.getDocument(faultDetail).createTextElement("errordescription", "User profile not found or incorrect", faultDetail);
				return false;
			}

			// Decrypt password
			sPassword = this.getDecryptedPassword(sPassword, sUserName);
			
			pop3Client = new POP3Client( this.connector.sPop3Server, this.connector.sPop3Port);

			// Failures from connect arrive as a SOAPFault whose fault code is passed on to the
			// response fault.
			pop3Client.connect( sUserName, sPassword);
			
			return true;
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
	 * This method is used to fetch the count of the messages in the inbox. This method,
	 * will generate the response for the corresponding method.
	 * @return void
	 */
	void commit()
	{
		int count;
		int responseNode;
		Document document;
		int tupleNode;
		int oldNode;
		int mailNode;
		
		try
		{
			// This opens the inbox folder, which closeConnection closes again in the finally
			// block.
			count = pop3Client.getMessageCount();
			
			responseNode = response.getXMLNode();
			document = Node.getDocument(responseNode);
			
			tupleNode = document.createElement("tuple", responseNode);
			oldNode = document.createElement("old", tupleNode);
			mailNode = document.createElement("mail", oldNode);
			//create the response
			document.createTextElement("MessageCount", String.valueOf(count), mailNode );
		}
		catch (Exception e)
		{
			int faultDetail = response.createSOAPFault("Error", "Error occured while getting the message count :"+e.toString());
			Node.getDocument(faultDetail).createTextElement("errorcode", "WCP-5-0044", faultDetail);
			Node.getDocument(faultDetail).createTextElement("errordescription", "Unable to get the message count from the SMTP server", faultDetail);
			// The finally block still closes the connection after this return.
			return;
		}
		finally
		{
			// Close the connection
			pop3Client.closeConnection();
		}
	}
	  /**
	   * Stub for abort processing
	   */
	void abort()
	{
		//Do nothing, since this is retrieval
	}
}
