package com.valmeren.applicationconnector.catsclouder.cordysprovider;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.applicationconnector.catsclouder.ClusterManager;
import com.valmeren.applicationconnector.catsclouder.interfaces.IClientRequest;
import com.valmeren.applicationconnector.catsclouder.interfaces.IHandleError;
import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

/**
 * Class HandleError
 * This class is called under the situation when the Load Balancing Algorithm has determined 
 * that the back end processor is Not Available (perhaps it has been disabled or it was
 * perhaps unable to process for some reasons).
 */
public class HandleError implements IHandleError
{
	/**
	 * One parsed Document is shared by every handleError call because the field is static.
	 */
	private static Document doc = new Document();
	/**
	 * The connector is taken from the ClusterManager once, when the class loads.
	 */
	private static Connector conn = ClusterManager.getInstance().getConnector();

	static {
		// The connector is opened only if it is not already open, so handleError can send without
		// opening it first.
		if(!conn.isOpen())
			conn.open();
		}
		
	/**
	 *  This method receives the client request. This is the actual XML Document that was sent
	 *  from a client. It reply-to field is extracted from the SOAP header of this
	 *  message to figure out who originally sent the request. It then takes the
	 *  SOAP ID of this message and the document and puts it into a SOAP fault.
	 *  The SOAP fault is then sent back to the original sender.
	 *  This method does not throw any exceptions and just logs the exceptions if they occur.
	 *  @param req
	 */
	public void handleError(IClientRequest req, Exception ex)
	{
		// These are declared outside the try so the finally block can free whatever was created
		// before a failure.
		int received = 0;
		int msg = 0;
		
		try
		{
			CatsClouderLogger.log("The Cordys Cats Clouder PROVIDER MUST HANDLE ERRORS HERE");
			int header = 0;
			String senderComponent = null;
			String uri = null;
			String id = null;
			String receiver = null;
			
			received = doc.load(req.getRequestAsString().getBytes());
			
			header = SOAPMessage.getHeaderNode(received);
			// A header node of 0 means the request has no SOAP header, and it is discarded without
			// a reply.
			if(header != 0) //There is a SOAP Header
			{
				receiver = SOAPMessage.getReceiverComponent(received); //Get the unique component that it was supposed to go to	
				senderComponent = SOAPMessage.getSenderComponent(received);//Get the unique component that it was supposed to come from
				uri = SOAPMessage.getReplyTo(header);
				id = SOAPMessage.getMessageId(header);
				// An id of "0" is treated the same as a missing id: the request is only logged and
				// nothing is sent back.
				if(id != null && !id.equals("0"))//Actually we have found a message id
				{
					// The fault goes to the original sender and reply-to address and carries the
					// original message id, so the sender can match it to its request.
					int soapmsg = conn.createSOAPMessage(senderComponent,uri);
					SOAPMessage.setMessageId(soapmsg, id);
					
					int msg2 = SOAPMessage.createResponse(received,receiver);
					SOAPMessage.setReceiver(msg2,  senderComponent,  uri);
					
					// createSOAPFault returns the detail node, not the message, so msg points
					// inside soapmsg's tree.
					msg = createSOAPFault(soapmsg,"Could not Process", "No SOAP Processors subscribed on this Queue");
					conn.send(msg);
					CatsClouderLogger.logConsole("THIS MESSAGE WAS SUPPOSED TO GOTO "+ receiver);
					Node.delete(Node.getRoot(soapmsg));
					// msg is cleared after its root is deleted so the finally block does not
					// delete the same tree a second time.
					msg = 0;
					Node.delete (Node.getRoot(msg2));
				}
				else
				{
					CatsClouderLogger.logConsole("There was no message ID at all  , or maybe this doc has come to us by mistake, so just discarding it");
					CatsClouderLogger.logConsole(" The msgID value is "+id);
					
					CatsClouderLogger.logConsole(" The Message was"+ req.getRequestAsString());
				}
			}
			else
			{
				CatsClouderLogger.logConsole("There was no SOAP Header , or maybe this doc has come to us by mistake, so just discarding it");
			}
		}
		catch (Exception ex1)
		{
			// Exceptions are only logged and never rethrown to the caller.
			CatsClouderLogger.logConsole(ex1);
		}
		finally
		{
			Node.delete(received);
			Node.delete(Node.getRoot(msg));
		}
	}
	
	/**
	 * Logs the given exception to the console.
	 */
	public void handleError( Exception ex)
	{
		CatsClouderLogger.logConsole(ex);
	}
	
	/**
	 * This method creates a SOAP Fault and returns it back to the node (message) that was passed in. 
	 * It returns the newly created detail node to the SOAP fault.
	 * @param node - A node which will contain the SOAP fault
	 * @param faultCode the code of the fault.
	 * @param faultString
	 * @return - int
	 */
	public int createSOAPFault(int node, String faultCode,String faultString)
	{
		// This renames node to Body and adds a Fault with optional faultcode and faultstring. It
		// returns the empty detail node, or 0 if node is 0.
		Document document = Node.getDocument(node);
		String soapprefix = "SOAP:";
		
		if(node == 0)//Something was wrong here
		{
			return 0;
		}
			
		int parentnode = Node.getParent(node);
		if(parentnode == 0)
		{
			// A node with no parent gets its own SOAP namespace declaration and keeps the "SOAP:"
			// prefix.
			Node.setAttribute(node,"xmlns:SOAP","http://schemas.xmlsoap.org/soap/envelope");
		}
		else
		{
			// Otherwise the parent's prefix is reused. A missing or empty prefix produces
			// unprefixed element names.
			soapprefix = Node.getPrefix(parentnode);
			if(soapprefix == null)
			{
				soapprefix = "";
			}
			if(soapprefix.length() > 0)
			{
				soapprefix = soapprefix + ":";
			}
		}
		Node.setName(node, soapprefix + "Body");
		
		int faultNode = document.createElement(soapprefix + "Fault", node);
		if(faultCode != null)
		{
			document.createTextElement(soapprefix + "faultcode", faultCode, faultNode);
		}
		if(faultString != null)
		{
			document.createTextElement(soapprefix + "faultstring", faultString, faultNode);
		}
		//Create the detail node which contains the details about this fault.

		return document.createElement(soapprefix + "detail", faultNode);
	}
	
}
