package com.valmeren.applicationconnector.email;

import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.SOAPFault;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.EncryptProfile;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Node;

/**
 * This is the base class for one of the Mail Connector's methods. 
 * This class defines the interface that the method implementations need to adhere to.
 * For each method implementation, to be served by the Mail connector, there will be a 
 * subclass of MailMethod.
 * All objects derived from MailMethod are transactional objects and will be added to the 
 * transaction that spawned them. The transaction will typically invoke the operations 
 * on these objects prepare(), commit() and abort() to carry out different the purposes.
 */
abstract class MailMethod
{
	protected MailConnector connector;
	protected BodyBlock response;
	protected BodyBlock request;
	protected int requestInterface;
	protected int requestImplementation;
	protected SOAPTransaction soapTransaction;

	static CordysLogger emailLogger = CordysLogger.getCordysLogger(
		"Cordys.Integrator.ApplicationConnector.EmailService");

		/**
		 * This is  a factory method that is responsible for creating the MailMethod 
		 * objects of the various subclasses depending on the input parameter request.
		 * @param connector The mail connector object
		 * @param request The soap body block that contains the incoming soap message
		 * @param response The soap body block that would contain the response
		 * @param stran The soap transaction object that will service this request.
		 * @return The mail method that will be used, or null if the method is not supported
		 * 			(a SOAP fault is then set on the response).
		 */
		static MailMethod createMethod(MailConnector connector, BodyBlock request,
				BodyBlock response, SOAPTransaction stran)
		{
			// The method name is taken from the implementation definition when it has a first
			// element, otherwise from the request element itself.
			int requestInterface = request.getXMLNode();
			int requestImplementation = Node.getFirstElement(request.getMethodDefinition().getImplementation());
			String methodName = (requestImplementation > 0) ?  Node.getLocalName(requestImplementation) : Node.getLocalName(requestInterface);
			MailMethod mailMethod = null;
			
			// SetProfile requests are not logged.
			if( emailLogger.isInfoEnabled() && !methodName.equals("SetProfile"))
	        {
	            emailLogger.info("Request received to the email service is ... " + Node.writeToString(request.getXMLNode(),true));
	        }
			if(methodName.equals("GetMail"))
			{
				mailMethod = new GetMail();
			}
			else if(methodName.equals("GetMails"))
			{
				mailMethod =new GetMails();
			}
			else if( methodName.equals("SendMail"))
			{
				mailMethod = new SendMail();
			}
			else if(methodName.equals("GetMessageCount"))
			{
				mailMethod =new GetMessageCount();
			}
			else if(methodName.equals("SetProfile"))
			{
				mailMethod = new SetProfile();
			}
			else
			{
				// For an unknown method the fault is written to the response and null is returned,
				// which makes process return false.
				int faultDetail = response.createSOAPFault("Server.NotImplemented", "Invalid method [" +
						methodName	+	"] for Mail Connector");
				Node.getDocument(faultDetail).createTextElement("errorcode", "WCP-5-0001", faultDetail);
				Node.getDocument(faultDetail).createTextElement("errordescription", "Unable to find implementation for the specified method", faultDetail);
				return null;
			}
			
			// These fields are set only after the method object is built, so prepare and commit
			// can rely on them being present.
			mailMethod.request = request;
			mailMethod.response = response;
			mailMethod.connector = connector;
			mailMethod.soapTransaction = stran;

			return mailMethod;
		}


		/**
		 * this method will handle the decryption of the password.
		 * @param sPassword
		 * @param sUserId
		 * @return String password in plain text
		 * @see com.valmeren.util.EncryptProfile
		 */
		String getDecryptedPassword(String sPassword, String sUserId) throws SOAPFault
		{
			// The user id is passed as the second argument, so a password only decrypts together
			// with the same user id.
			EncryptProfile decryptor = new EncryptProfile();
			return decryptor.decryptMessage(sPassword, sUserId);
		}	
		
	  /**
	   * Do the prepare for this method. This method should just test for 
	   * operation availability, but not modify any backend system.
	   *
	   * @return Was the method prepare satisfactory?
	   */
	  abstract boolean prepare();


	  /**
	   * Commit the method on the backend system.
	   */
	  abstract void commit();
	

	  /**
	   * Abort any actions on the backend system.
	   * <p>
	   * Not a very likely scenario for the Mail connector. 
	   * If put in a state where a method needs to be reverted, 
	   * not much can be done to actually rollback the changes.
	   */
	  abstract void abort();

}
