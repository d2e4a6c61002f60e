/*
 * Watches the request transactions created through this connector and, on a daemon thread, sends a
 * cancel-request update for each one that has run longer than the cancel-reply interval.
 * createTransaction builds a TransactionInProcess that registers itself in a shared table, and
 * commit or abort marks it completed and removes it. The run loop wakes every refresh interval,
 * scans a snapshot of that table and passes overdue entries to notifyWaiter, which builds and
 * sends the notification and then drops the entry. open starts the thread, and close interrupts it
 * and, when sync-up is enabled, waits for pending transactions before aborting the rest.
 */
package com.valmeren.soap;

import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.exception.BusException;
import com.valmeren.management.IManagedComponent;
import com.valmeren.management.counters.CounterFactory;
import com.valmeren.management.counters.ITimerEventValueCounter;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.syncup.SyncUp;
import com.valmeren.xml.nom.Node;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * SOAP processor Request Timeout Handler
 * 
 */
class RequestMonitor  extends ApplicationConnector implements Runnable 
{
    static CordysLogger processorLogger = CordysLogger.getCordysLogger("Cordys.Integrator.SOAPProcessor");

    
    /**
     * Reminder thread.
     */
    private Thread requestMonitor;
    
    /**
     * Machine name, without the domain
     */
    private String computer;

    /**
     * Transactions in process
     */
    private Hashtable transactionsInProcess = new Hashtable(100); 
    
    private ITimerEventValueCounter m_timeoutCounter;  
      
    private long cancelReplyInterval;
    private long refreshInterval;

    /**
     * Creates a timeout handler for the specified Processor
     * @param cancelReplyInterval The cancel reply inteval
     * @param refreshInterval The reminding interval, limited to half the cancelReplyInterval
     */    
    RequestMonitor(long cancelReplyInterval, long refreshInterval)
    {
    	// The refresh interval is capped at half the cancel-reply interval, so an overdue
    	// transaction is found at most one refresh late: 60000 and 45000 give a refresh of 30000,
    	// while 60000 and 10000 keep 10000.
    	this.cancelReplyInterval = cancelReplyInterval;
		if (refreshInterval > (cancelReplyInterval/2)) 
			this.refreshInterval = cancelReplyInterval/2;
		else 
			this.refreshInterval = refreshInterval;
        // The thread is only created here and is started in open; as a daemon it does not keep the
        // JVM alive.
        requestMonitor = new Thread(this);
        requestMonitor.setDaemon(true);
    }

	/**{@inheritDoc}**/
    public void open(Processor processor)
    {
    	this.requestMonitor.setName( "RequestMonitor-" + processor.getSOAPNode() );
    	// A Thread can be started only once, so calling open twice on one instance throws
    	// IllegalThreadStateException.
    	this.requestMonitor.start();
    	try
    	{
    		InetAddress machine = InetAddress.getLocalHost();
    		this.computer = machine.getHostName(); 
    		// Only a dot after the first character strips the domain, so "host.domain" becomes
    		// "host" while a name starting with a dot is kept whole.
    		int firstDot = this.computer.indexOf('.');
    		if(firstDot > 0)
			{
    			//strip of the domain.
    			this.computer = computer.substring(0,firstDot);
			}
    		if (processorLogger.isDebugEnabled())
			{
    			processorLogger.info("Monitoring requests on the machine : " + this.computer);
			}
    	}
 		catch (UnknownHostException uhe)
 		{
 			// On failure the machine name stays null and is still written into later
 			// cancel-request notifications.
 			if (processorLogger.isErrorEnabled())
			{	
 				processorLogger.error("Unknown Host", uhe);
			}
 		}
    }

	/**{@inheritDoc}**/
    public void close(Processor processor)
    {
        // The interrupt makes the sleep in run throw, which ends the scan loop.
        requestMonitor.interrupt();
        
        // Wait for the pending requests to be processed.
        // Check if Sync Up is active before waiting for the requests.
        if (!SyncUp.isEnabled())
        {
            return;
        }
        
        // The worst-case wait below is 2 s plus 7 rounds of 5 s, about 37 s in total.
        int i=0;
        int trCount = 0;
        
        // Pause for 2 secs
        try
        {
            Thread.sleep(2000L);
        }
        catch (InterruptedException ie)
        {
            // With the interrupt flag restored, the first sleep in the loop below throws at once,
            // so the wait ends and any remaining transactions are aborted.
            Thread.currentThread().interrupt();
        }
        
        trCount = SOAPTransaction.getSOAPTransactionsCount();
        try
        {
            // Wait for the requests to be processed only if there are 
            // transactions that are other than the StopSystem requests.
            while(i++ < 7 && trCount > SOAPTransaction.getNumPendingStopSystemRequests())
            {
                Thread.sleep(5000L);
                trCount = SOAPTransaction.getSOAPTransactionsCount();
            }
        }
        catch(InterruptedException e)
        {
        	Thread.currentThread().interrupt();
        }
        
        if(trCount > SOAPTransaction.getNumPendingStopSystemRequests())
        {
            if(processorLogger.isWarningEnabled())
            {
                processorLogger.warn("Processor '"+processor.getSOAPProcessorEntry().getDN()+"' aborted "+trCount+" transactions");
            }
            SOAPTransaction.abortAllCurrentTransactions();
        }
    }

	/**{@inheritDoc}**/
    public ApplicationTransaction createTransaction(SOAPTransaction soapTransaction)
    {
        return new TransactionInProcess(soapTransaction);
    }

	/**{@inheritDoc} */
   	protected String getManagementName()
   	{
   		return "Request monitor";
   	}
   	
	/**{@inheritDoc} */
   	protected String getManagementDescription()
   	{
   		return "This application connector monitors the requests for timeouts";
   	}
   	
	/**{@inheritDoc} */
   	protected IManagedComponent createManagedComponent()
   	{
   		IManagedComponent managedComponent = super.createManagedComponent();
   		// The counter exists only after this runs, which is why notifyWaiter checks it for null.
   		m_timeoutCounter = (ITimerEventValueCounter)managedComponent.createPerformanceCounter("timeouts", "Frequency and duration of timed out requests", CounterFactory.TIMER_EVENT_VALUE_COUNTER);
   		return managedComponent;
   	}

   	
   	/**
     * Add a new transaction to wait for
     */  
    private synchronized void addWaiter(TransactionInProcess waiter)
    {
    	// TransactionInProcess does not override equals or hashCode, so each entry is keyed by
    	// object identity.
    	transactionsInProcess.put(waiter,waiter );
    }

    /**
     * Remove transaction from the waiting list
     * @param waiter The transaction to remove
     */  
    private synchronized TransactionInProcess removeWaiter(TransactionInProcess waiter)
    {
       return (TransactionInProcess)transactionsInProcess.remove(waiter);
    }

    /**
     * Get the transactions under timer
     */  
    private synchronized Enumeration getWaiters()
    {
        // Cloning lets run iterate while other threads add or remove entries; a transaction
        // removed after the snapshot can still be visited, which the completed check in
        // notifyWaiter covers.
        return ((Hashtable)(transactionsInProcess.clone())).keys();
    }

    /**
     * Send a cancel-reply system message to the SOAP middleware
     * @param transaction Transaction for which the cancel-reply notification should be sent
     */
    private void notifyWaiter(TransactionInProcess transaction)
    {
    	// Transactions that committed or aborted after the snapshot was taken get no notification.
    	if(transaction.completed) return;
    	
    	// The reply node is built from the request envelope and is always freed in the finally
    	// block, even when sending fails.
    	int reply = SOAPMessage.createResponse(transaction.soapTransaction.getRequestEnvelope(), null);
		try
		{
    	
			// Elapsed milliseconds since the request timestamp, narrowed to int for the message
			// and the counter.
			int processorTime = (int)(System.currentTimeMillis() - transaction.soapTransaction.getTimestamp());

    		// The original message id is read before being overwritten, then carried in the msg-id
    		// element so the receiver can match the cancelled request.
    		String msgId = SOAPMessage.getMessageId(reply);
    		SOAPMessage.setMessageId(reply, "cancel-request");

    		// Builds update/tuple/old/cancel-request under the reply to hold the msg-id,
    		// worker-process, process-time and computer fields.
    		int update = Node.createElement("update", reply);
    		int tuple = Node.createElement("tuple", update);
    		int old = Node.createElement("old", tuple);
    		int cancelRequest = Node.createElement("cancel-request", old);
    		Node.createTextElement("msg-id", msgId, cancelRequest);
          Node.createTextElement("worker-process", processor.getConnector().getMiddleware().getName(), cancelRequest);

          Node.createTextElement("process-time", processorTime + "", cancelRequest);
          Node.createTextElement("computer", computer, cancelRequest);

          // record the timeout for statistics and diagnostics.
          if (m_timeoutCounter != null)
          	m_timeoutCounter.addEvent(processorTime);

          processor.getConnector().send(reply);
		}
		catch (BusException be)
		{
    	  if (processorLogger.isWarningEnabled())
    	  {	  
    		  processorLogger.warn("Failed to send cancel-reply notification." + "Exception " , be);
    	  }
		}
    	finally
    	{
    	   Node.delete(reply);
    	}

    	// The entry is removed whether or not the send succeeded, so each transaction is notified
    	// at most once and never retried.
    	removeWaiter(transaction);
    }

	/**{@inheritDoc} */
    public void run()
    {
    	try
	    {
	    	while(true)
	    	{
	    		// Sleeping first means the first scan happens one refresh interval after start.
	    		Thread.sleep(refreshInterval);
	    		Enumeration waiterEnum = getWaiters();
	    		while(waiterEnum.hasMoreElements())
	    		{
					TransactionInProcess ta = (TransactionInProcess)(waiterEnum.nextElement());
					long duration = System.currentTimeMillis() - ta.soapTransaction.getTimestamp();
					// With a 60000 ms interval, a request stamped 61000 ms ago is past the limit
					// and gets notified.
					if(duration > cancelReplyInterval)
					{
	    	            notifyWaiter(ta);
					}
	    		}
	    	}
	    }
	    catch (InterruptedException ie)
	    {
	        Thread.currentThread().interrupt();
	    }
	    catch(ThreadDeath e)
	    {
	        throw e;
	    }
	    catch (Throwable t)
	    {
			if ( processorLogger.isWarningEnabled() )
				processorLogger.warn("exception  in run method",t);
	    }

    }

    /**
     * Transaction for requests in process
     */
    class TransactionInProcess implements ApplicationTransaction
    {
        /**
         * The transaction to give out when canceling the reply
         */
        private SOAPTransaction soapTransaction;

        /**
         * Is transaction completed.
         */
        private volatile boolean completed=false;

    	/**
    	 * Constructor
    	 */
    	TransactionInProcess(SOAPTransaction transaction)
        {
    		this.soapTransaction = transaction;
       		// Registration happens on construction, so timing starts as soon as the transaction is
       		// created.
       		addWaiter(this);
    	}

		/**{@inheritDoc} */
    	public void abort()
    	{
    		// completed is set before removal so a scan already holding this entry skips it.
    		completed = true;
    	    removeWaiter(this);
    	}
      
		/**{@inheritDoc} */
        public boolean process(BodyBlock sourceBlock, BodyBlock destinationBlock)
        {
        	return true;
    	}

		/**{@inheritDoc} */
    	public void commit()
    	{
    		completed = true;
    	     removeWaiter(this);
    	}
      
		/**{@inheritDoc} */
    	public boolean canProcess(String localName)
        {
        	// Returning false for every name means this connector never claims a body block.
        	return false;
       }
    }
    
	/**
	 * @see com.valmeren.soap.ApplicationConnector#readyForDocPerThread()
	 */
	@Override
	protected boolean readyForDocPerThread()
	{
		return true;
	}
	public long getCancelReplyInterval()
	{
		return cancelReplyInterval;
	}


	/**
	 * Only the threshold changes, and run uses it on its next scan; the refresh interval stays as
	 * capped in the constructor.
	 */
	public void setCancelReplyInterval(long cancelReplyInterval)
	{
		this.cancelReplyInterval = cancelReplyInterval;
	}
    
}
