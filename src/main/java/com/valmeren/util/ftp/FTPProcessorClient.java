package com.valmeren.util.ftp;

import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessageListener;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.exception.TimeoutException;
import com.valmeren.util.spy.Spy;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * Subscribes to the FTP notification subject, then sends a copy of the caller's method.
 * Notifications arrive through onReceive.
 */
public class FTPProcessorClient implements SOAPMessageListener
{
	private Connector connector;
	private int method;//FTPMethod
	private String  eventSubject;

	/**
	* Creates an instance of <code>FTPProcessorClient</code>
	*/
	public FTPProcessorClient()
	throws ExceptionGroup, DirectoryException
	{
		this.connector = Connector.getInstance ("FTP Client");
	}

	/**
	* Creates an instance of <code>FTPProcessorClient</code>
	*/
	public FTPProcessorClient(String connectorName)
	throws ExceptionGroup, DirectoryException
	{
		this.connector = Connector.getInstance (connectorName);
	}

    /**
     * Sets an event listener for this instance of <code>FTPProcessorClient</code>. The listener is
     * notified of every message received by this client.
     * @param ftpListener listener of <code>FTPProcessorClient</code>.
     */
    public void setListener(FTPEventListener ftpListener)
	{
		// Null removes the listener, and onReceive then only stores the message.
		ftpEventListener = ftpListener;
	}

	/**
	* Sends an FTP Processor request. The request is a SOAP Envelope whose SOAP:Body
	* contains the method. This method subscribes to the notification subject
	* of the request (default "FTP") with this connector's address, then copies all request's
	* parameters to a new FTPProcessor method and sends it without waiting for a response.
	*/
	public void send(int request)
	throws ExceptionGroup, DirectoryException
	{
		// The first child of SOAP:Body is taken as the method. Its name decides whether the
		// request is a file transfer.
		int methodNode=Node.getFirstChild(Node.getElement(request,"SOAP:Body"));
		if (!connector.isOpen())
		{
			connector.open ();
		}

		//Subscribe to the event notification subject
		eventSubject=Node.getDataElement(methodNode,"notification-subject","FTP");
		// The subscription is sent before the request, so a notification caused by the request can
		// reach this connector.
		String eventSubscriber=connector.getMiddleware().getAddress();

		int subscribeMethod=connector.createSOAPMethod("http://schemas.cordys.com/1.0/eventservice","Subscribe");
		Node.createTextElement("subject",eventSubject,subscribeMethod);
		Node.createTextElement("subscriber",eventSubscriber,subscribeMethod);
		connector.send(Node.getParent(subscribeMethod));

		//Create new ftp node
		String ns=Node.getNamespaceURI(methodNode);
		String local=Node.getName(methodNode);
		// A new method is built in the connector's own envelope. The caller's request is only
		// read, and its children are copied into the new method.
		this.method=connector.createSOAPMethod(ns,local);
		// copy the request
		Node.appendToChildren(Node.getFirstChild(methodNode),Node.getLastChild(methodNode),this.method);
		//   send the request
		connector.getListenerPool().setDefaultListener(this);
		// This client is the default listener, so notifications that are not responses are routed
		// to onReceive.
		connector.send(Node.getParent(this.method));
	}

    /**
     * Sends an FTP Processor request. The request is a SOAP Envelope whose SOAP:Body
     * contains the method. This method subscribes to the notification subject
     * of the request (default "FTP") with this connector's address, then copies all request's
     * parameters to a new FTPProcessor method and waits for a response.
     * Default waiting time is 30 seconds starting from the point when messages is send to
     * FTPProcessor.
     * @param request SOAP Envelope node
     * @return The node in form of SOAP Envelope.
     * @throws com.valmeren.exception.TimeoutException
     * @throws ExceptionGroup
     * @throws DirectoryException
     */
	public int sendAndWait(int request)
	throws TimeoutException, ExceptionGroup, DirectoryException
	{
		// DEFAULT_TIMEOUT is 30000 ms.
		return sendAndWait(request, DEFAULT_TIMEOUT);
	}

     /**
     * Sends an FTP Processor request. The request is a SOAP Envelope whose SOAP:Body
     * contains the method. This method subscribes to the notification subject
     * of the request (default "FTP") with this connector's address, then copies all request's
     * parameters to a new FTPProcessor method and waits for a response. For file transfer
     * operations it additionally waits for the notification message.
     * @param request SOAP Envelope node
     * @param timeout waiting time in milliseconds starting from the point when messages is send to
     * FTPProcessor.
     * @return The node in form of SOAP Envelope.
     * @throws TimeoutException if the Timeout Expires.
     * @throws ExceptionGroup
     * @throws DirectoryException
     */
	public int sendAndWait(int request, long timeout)
	throws TimeoutException, ExceptionGroup, DirectoryException
	{
		int methodNode=Node.getFirstChild(Node.getElement(request,"SOAP:Body"));
		if (!connector.isOpen())
		{
			connector.open ();
		}

		//Subscribe to the event notification subject
		eventSubject=Node.getDataElement(methodNode,"notification-subject","FTP");
		String eventSubscriber=connector.getMiddleware().getAddress();

		int subscribeMethod=connector.createSOAPMethod("http://schemas.cordys.com/1.0/eventservice","Subscribe");
		Node.createTextElement("subject",eventSubject,subscribeMethod);
		Node.createTextElement("subscriber",eventSubscriber,subscribeMethod);
		connector.send(Node.getParent(subscribeMethod));

		//Create new ftp node
		String ns=Node.getNamespaceURI(methodNode);
		String local=Node.getName(methodNode);
		this.method=connector.createSOAPMethod(ns,local);
		// copy the request
		Node.appendToChildren(Node.getFirstChild(methodNode),Node.getLastChild(methodNode),this.method);
		//   send the request
		connector.getListenerPool().setDefaultListener(this);

		synchronized (waiterObj)
		{
			if (responseMessage != 0)
				Node.delete(responseMessage);
			responseMessage = 0;
		}
		// The timeout bounds this response. For a file transfer, suspend then waits again with the
		// same timeout, so the total can reach twice the timeout.
		int response=connector.sendAndWait(Node.getParent(this.method), timeout);
		// if not a file transfer request; or if an error occurred, do not suspend (return the current response)
        if (fileTransfer(local) && Find.firstMatch(response, "?<SOAP:Fault>")<=0) {
            // The stored copy of the notification is returned in place of the response. responseMessage is reset to
            // 0 so that a later suspend waits for a new message.
            suspend(timeout);
            synchronized (waiterObj)
            {
                Node.delete(response);
                response = responseMessage;
                responseMessage = 0;
            }
        }

		return response;
	}


    /**
     * Sends an FTP Processor request. The request is a SOAP Envelope whose SOAP:Body
     * contains the method. This method subscribes to the notification subject
     * of the request (default "FTP") with this connector's address, then copies all request's
     * parameters to a new FTPProcessor method and waits for a response. For file transfer
     * operations the <code>synchronous</code> element of the request is set to <code>true</code>.
     * @param request SOAP Envelope node
     * @param timeout waiting time in milliseconds starting from the point when messages is send to
     * FTPProcessor.
     * @return The node in form of SOAP Envelope.
     * @throws TimeoutException if the Timeout Expires.
     * @throws ExceptionGroup
     * @throws DirectoryException
     */
	public int sendAndWaitSync(int request, long timeout)
	throws TimeoutException, ExceptionGroup, DirectoryException
	{
		int methodNode=Node.getFirstChild(Node.getElement(request,"SOAP:Body"));
		if (!connector.isOpen())
		{
			connector.open ();
		}

		//Subscribe to the event notification subject
		eventSubject=Node.getDataElement(methodNode,"notification-subject","FTP");
		String eventSubscriber=connector.getMiddleware().getAddress();

		int subscribeMethod=connector.createSOAPMethod("http://schemas.cordys.com/1.0/eventservice","Subscribe");
		Node.createTextElement("subject",eventSubject,subscribeMethod);
		Node.createTextElement("subscriber",eventSubscriber,subscribeMethod);
		connector.send(Node.getParent(subscribeMethod));

		//Create new ftp node
		String ns=Node.getNamespaceURI(methodNode);
		String local=Node.getName(methodNode);
		this.method=connector.createSOAPMethod(ns,local);
		// copy the request
		Node.appendToChildren(Node.getFirstChild(methodNode),Node.getLastChild(methodNode),this.method);
		// set the <synchronous> element to true for file transfer requests
		if (fileTransfer(local)) {
			// An existing synchronous element is reused, so the element is not added twice.
			int synchronousNode = Find.firstMatch(this.method, "fChild<synchronous>");
			if (synchronousNode > 0) {
				Node.setData(synchronousNode, "true");
			} else {
				Node.getDocument(this.method).createTextElement("synchronous", "true", this.method);
			}//if
		}//if
		//   send the request
		connector.getListenerPool().setDefaultListener(this);

		// This method never calls suspend, so messages seen by onReceive are not returned here.
		int response=connector.sendAndWait(Node.getParent(this.method), timeout);
		return response;
	}

    /**
     * This method is called when a subscribed event has been delivered.
     * @param message SOAP:Envelope node which contains progress information about FTP Processor.
     * @return always <code>true</code>.
     */    public boolean onReceive(int message)
	{
        // The copy is taken before the waiter is woken and before the listener can delete the
        // original message.
        int copy = Node.duplicate(message);
		// notify must be called while holding the monitor, otherwise it throws
		// IllegalMonitorStateException.
		synchronized(waiterObj)
		{
			if (responseMessage != 0)
				Node.delete(responseMessage);
			responseMessage = copy;
			waiterObj.notify();
		}
		if(null != ftpEventListener)
			if(this.ftpEventListener.onReceive(message)) //if <code>true</code> delete the message
				Node.delete(message);
		// The result is always true, whatever the listener returns.
		return true;
	}
    /**
     * Listener set for <code>FTPProcessorClient</code>.
     */
    private FTPEventListener ftpEventListener;
    private Object waiterObj=new Object();
    private int responseMessage;
    /**
     * default waiting timeout.
     */
    private static int DEFAULT_TIMEOUT=30000;

    /**
     * Suspends on the object <code> waiterObj</code> for the given timeout period and watches for a <code>responseMessage</code>.
     * If the response message arrives the <code>suspend</code> method returns; if the timeout
     * expires, a <code>TimeoutException</code> is thrown.
     * @param timeout
     * @return The FTP response message wrapped in SOAP:Envelope node.
     * @throws TimeoutException
     */
    private int suspend(long timeout) throws TimeoutException
	{
        // A negative timeout means the 30000 ms default. Zero means waiting without limit.
        if (timeout < 0)
        {
            timeout = DEFAULT_TIMEOUT;
        }
        int count=0;
		// The flag is checked before any wait, so a message that arrived earlier is returned at
		// once.
		while (responseMessage == 0)
		{
			// An interrupt is logged, and the loop then waits again with the full timeout.
			try
			{
				if (timeout > 0)
				{
                    synchronized (waiterObj)
					{
						// The wait ends on a notify from onReceive or when the timeout elapses.
						// Waking without a message throws TimeoutException.
						waiterObj.wait(timeout);
					}
					if (responseMessage == 0)
                        throw new TimeoutException("Timeout of length " + timeout + " for a message with id " + eventSubject + " expired");
				 }
				 else
				 {
                    synchronized (waiterObj)
					{
						waiterObj.wait();
					}
				 }
			}
			catch(InterruptedException ie)
				{Spy.send("Exception", ie);}
		}
		return responseMessage;
	}

    /**
     * Returns the flag indicating whether or not the operation name for this FTP method is a file transfer operation.
     * @param opName operation name
     * @return <i>true</i> if this operation is a file transfer operation (upload, download, multipleUpload, multipleDownload, append); <i>false</i> otherwise.
     */
    private boolean fileTransfer(String opName) {
		// Names are compared case-sensitively, and any other name is not a transfer. A null name
		// throws NullPointerException.
		if (opName.equals("upload") || opName.equals("download") || opName.equals("multipleUpload") || opName.equals("multipleDownload") || opName.equals("append")) {return true;}
		else {return false;}
	}

}
