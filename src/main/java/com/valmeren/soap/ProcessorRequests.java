package com.valmeren.soap;

import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.syncup.SOAPProcessorWatcher;
import com.valmeren.util.syncup.SyncUpException;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * Application connector for SOAP processor related operations
 * 
 */
public class ProcessorRequests extends ApplicationConnector
{
	static CordysLogger processorLogger = CordysLogger.getCordysLogger("Cordys.Integrator.SOAPProcessor");

	private boolean statusStopped=false;
	private final Object statusLock=new Object();
	private boolean syncupActive;
	
	private ProcessorStopper stopper;

	/**
	 * Constructor
	 * @param processor The processor
	 */
	public ProcessorRequests(Processor processor)
	{
		this.processor = processor;
	}
	
	/** 
	 * {@inheritDoc} 
	 */
	public void open(Processor processor)
	{
		try
		{
			// Creating the watcher can throw SyncUpException. In that case syncupActive stays
			// false and StopProcessor closes the processor without waiting for a status report.
			this.stopper = new ProcessorStopper(processor.getDirectory());
			this.syncupActive = true;	
		}
		catch(SyncUpException sue)
		{
			this.syncupActive = false;
		}
	}
	
	/** 
	 * {@inheritDoc} 
	 */
	public void close(Processor processor)
	{
		// close can run without a successful open, so stopper may be null.
		if(stopper != null)
		{
			this.stopper.stop();
			this.stopper = null;
		}
		
	}

   	/**
     * Create processor requests handler

   	 * <p>
	 * Based on this method, the application connector creates a new application transaction that 
	 * implements the actual request processing.
	 * </p>
	 * 
	 * @param soapTransaction The SOAP transaction to process.
	 * @return An application-specified transaction.
     */
   	public ApplicationTransaction createTransaction(SOAPTransaction soapTransaction) 
   	{
   		return new Transaction(soapTransaction);
   	}

	/**
	 * @see com.valmeren.soap.ApplicationConnector#readyForDocPerThread()
	 */
	@Override
	protected boolean readyForDocPerThread()
	{
		return true;
	}

	class Transaction implements ApplicationTransaction 
	{
		SOAPTransaction soapTransaction;
		String methodName;
		Transaction(SOAPTransaction soapTransaction)
		{	
			this.soapTransaction = soapTransaction;
		}

		/**
   		 * Abort the transaction; nothing to undo.
		 */
		public void abort()
		{
    	}

   		/**
		 * Check if the application supports this transaction.
		 * <p>
		 * Only StopProcessor and ResetProcessor requests are accepted. The method name is taken
		 * from the body of the request envelope and remembered for {@link #process}.
		 * <p>
		 * @param localName The localname, or null if no body block
		 * @return true if the request is a StopProcessor or ResetProcessor request.
		 */
		public boolean canProcess(String localName)
		{	
			int reqEnvelope = this.soapTransaction.getRequestEnvelope();
			// The first element under the SOAP Body is taken as the method, independent of the
			// localName argument.
			int methodNode = Find.firstElement(reqEnvelope, "?<SOAP:Body>");
			this.methodName = Node.getLocalName(methodNode);
			if(this.methodName != null && (this.methodName.equals("StopProcessor") || this.methodName.equals("ResetProcessor")) )
			{
				return true;
			}
			return false;
		}

   		/**
   		 * Commit the transaction; nothing to do.
   		 * @see #abort()
   		 */
		public void commit()
		{
		}

   		/**
	 	* Process the request
	 	* <p>
	 	* Stops or resets this processor when the dn in the request names it.
	 	* Before stopping, waits up to about 7 seconds for the processor to be
	 	* reported as stopped when sync-up is active.
	 	* <p>
	 	* @param request A reference to the body block in the request. 
	 	* @param response Reply body block.
	 	* @return Always true.
   		*/		
		public boolean process(BodyBlock request, BodyBlock response)
		{
			int requestXML = request.getXMLNode();
			// A missing dn gives the empty string, which fails the name comparison below, so
			// nothing is stopped or reset.
			String dnNode = Find.firstDataWithDefault(requestXML, "?<dn>","");
			// methodName was set by canProcess; process relies on canProcess having run first for
			// this transaction.
			if (methodName.equals("StopProcessor")) 
			{
				// Only a request whose dn matches this processor's middleware name, ignoring case,
				// may stop it. Otherwise a warning is logged and the request still returns true.
				if(dnNode.equalsIgnoreCase(processor.getConnector().getMiddleware().getName()))
				{	
					if(syncupActive){
						if(!statusStopped){
							// statusLock is the monitor the ProcessorStopper callbacks notify, so
							// wait() must hold it. statusStopped is also written only under this
							// lock.
							synchronized(statusLock){
								try {
									int loop = 0;
									// Waits in 500 ms steps, at most 14 times, so about 7 seconds,
									// for the watcher to report this processor as not ready. The
									// loop exits early once statusStopped is set, and the
									// processor is closed either way.
									while(!statusStopped && loop<14){
										statusLock.wait(500);
										loop++;
									}
								}catch (InterruptedException e) {
									// Restores the interrupt flag and goes on to close the
									// processor, so an interrupted wait never skips the stop.
									Thread.currentThread().interrupt();
								}
							}
						}
					}
					processor.close();
					if(processorLogger.isInfoEnabled())
					{
						processorLogger.info("Stopping the processor " + dnNode);
					}
				}
				else 
				{
					if ( processorLogger.isWarningEnabled())
					{
						processorLogger.warn("Trying to close another process.Not Allowed");
					}
				}			 	
			}
			else if (methodName.equals("ResetProcessor")) 
			{
				if(dnNode.equalsIgnoreCase(processor.getConnector().getMiddleware().getName()))
				{
					if(processorLogger.isInfoEnabled())
					{
						processorLogger.info("Resetting the processor " + dnNode);
					}		
					processor.reset();
				}
			}
			return true;
		}
	}
	
	/** 
	 * {@inheritDoc} 
	 */
   	protected String getManagementName()
   	{
   		return "Processor Management Request Handler";
   	}
   	
   	/** 
	 * {@inheritDoc} 
	 */
   	protected String getManagementDescription()
   	{
   		return "This application connector handles the processor management requests";
   	}
   	
	
	private class ProcessorStopper extends SOAPProcessorWatcher {

		/**
		 * @param directory
		 * @throws SyncUpException
		 */
		private ProcessorStopper(LDAPDirectory directory) throws SyncUpException
		{
			super(directory);
		}

		/** 
		 * {@inheritDoc} 
		 */
		public void onSOAPProcessorNotReady(String processorDN)
		{
			// Only events for this processor's own name change the status; events for other
			// processors are ignored.
			if(processorDN.equals(processor.getConnector().getMiddleware().getName())){
				synchronized(statusLock){
					statusStopped=true;
					statusLock.notify();
				}
			}
	    }
		
		/** 
		 * {@inheritDoc} 
		 */
		public void onSOAPProcessorReady(String processorDN)
		{
			if(processorDN.equals(processor.getConnector().getMiddleware().getName())){
				synchronized(statusLock){
					// A ready event clears the flag again, so a later StopProcessor will wait once
					// more.
					statusStopped=false;
					statusLock.notify();
				}
			}
		}
		
	}
}
