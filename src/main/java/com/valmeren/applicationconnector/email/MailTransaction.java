package com.valmeren.applicationconnector.email;

import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Node;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The MailTransaction class represents requests to the Mail connector.
 * <p>
 * Each request needs to be handled by an object of class that extends MailMethod. 
 * These objects are stored in a Vector(<code>transactionalObjects</code>) and will be 
 * processed at commit operation.
 * @see MailConnector
 *
 */
class MailTransaction implements ApplicationTransaction
{
	private MailConnector connector;
  	private Vector transactionalObjects;
	private SOAPTransaction soapTransaction;

	static CordysLogger emailLogger = CordysLogger.getCordysLogger(
	    "Cordys.Integrator.ApplicationConnector.EmailService");

		/**
		 * Constructor.
		 * @param connector The transaction object of the corresponding connector
		 * @param soapTransaction The soap transaction object for this transaction
		 */
		MailTransaction(MailConnector connector, SOAPTransaction soapTransaction)
		{
			this.soapTransaction = soapTransaction;
			this.connector = connector;
		}//MailTransaction()


	  /**
	   * Return whether the transaction can process a specific SOAP message.
	   *
	   * @param type The type of the message to check for.
	   * @return True if the transaction can process the message.
	   */
	  public boolean canProcess(String type)
	  {
		  // Only messages of type "Email" are handled by this transaction.
		  return "Email".equals(type);
	  }//canProcess


	  /**
	   * Add an object to the transaction object pool. 
	   * Note that the objects are added through the helper method.
	   * @param object
	   * @return void
	   */
	  private void add(MailMethod object)
	  {
		  // The vector is created lazily, so commit must expect it to be null when nothing was
		  // queued.
		  if (transactionalObjects == null)
		  {
			  transactionalObjects = new Vector(10);
		  }
		  transactionalObjects.addElement(object);
	  }//add


	  /**
	   * The transaction is to be aborted. 
	   * <p>
	   * Currently this method is a stub.
	   * @see MailMethod
	   */
	  public void abort()
	  {
		  // Currently we do not abort anything....
		  return;
	  }//abort()


	  /**
	   * The transaction is to be committed. 
	   * Call the <code>commit</code> method of the transactional objects owned by this transaction
 	   * @see MailMethod
  	   * @return void
	   */
	  public void commit()
	  {
		  if (transactionalObjects == null)
		  {
			  return;
		  }
		  // Methods are committed in the order process added them.
		  Enumeration objects = this.transactionalObjects.elements();

		  while (objects.hasMoreElements())
		  {
			  MailMethod object = (MailMethod)objects.nextElement();
			  object.commit();
			  if(emailLogger.isInfoEnabled())
		      {
				  // Logs the whole response after every method, so large mail listings are written
				  // in full when info logging is on.
				  emailLogger.info("Response from eamil service is ... " + Node.writeToString(object.response.getXMLNode(),true));
		      }
		  }
	  }//commit()


	  /**
	   * This method is called directly from the Processor which queues the request and response
	   * to the connector for later execution. The request node is used to create the transactional object 
	   * and the response is added (indirectly) to a newly created or existing response message.
	   * @param request The request body block
	   * @param response The response body block
	   * @return boolean true if the request is queued successfully
	   */
	  public boolean process(BodyBlock request, BodyBlock response)
	  {
		  if(emailLogger.isInfoEnabled())
	      {
	    	  emailLogger.info("Request received to the email service is ... " + Node.writeToString(request.getXMLNode(),true));
	      }
		  MailMethod methodObject = MailMethod.createMethod(this.connector, request, response, this.soapTransaction);
		  
		  if(methodObject == null)
		  {
			  return false;
		  }
		  else
		  {
			  //Call add only if the method creation is successful.
			  add(methodObject);
			  // The return value of prepare decides whether the request was accepted.
			  return methodObject.prepare();
		  }
	  }
}
