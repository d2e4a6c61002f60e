package com.valmeren.soap;

import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessageListener;
import com.valmeren.directory.soap.DN;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.license.Monitor;
import com.valmeren.management.IManagedComponent;
import com.valmeren.management.ISettingsCollection;
import com.valmeren.management.LDAPBusConfigSettingsLegacySettingProvider;
import com.valmeren.management.LDAPBusConfigSettingsPersistenceHandler;
import com.valmeren.management.ManagedProcess;
import com.valmeren.management.counters.CounterFactory;
import com.valmeren.management.counters.ITimerEventValueCounter;
import com.valmeren.problemregistry.IProblemOwner;
import com.valmeren.problemregistry.ProblemRegistry;
import com.valmeren.security.ac.ACLReaderForLDAP;
import com.valmeren.security.ac.Registration;
import com.valmeren.util.Base64;
import com.valmeren.util.UTFEncode;
import com.valmeren.util.alert.CordysAlert;
import com.valmeren.util.alert.IntegratorAlerts;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.logger.config.LoggerConfigurator;
import com.valmeren.util.spy.Spy;
import com.valmeren.util.spy.SpyProperties;
import com.valmeren.util.syncup.Protocol;
import com.valmeren.util.syncup.SyncUp;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPEntry;

/**
 * The processor class on system side.
 */
public class Processor implements SOAPMessageListener, IProblemOwner
{
	public static final int EXIT_14 = -14;
	// Error while starting the processor (e.g. an application connector could not be added).
	
	public static final int EXIT_13 = -13;
	// Error in opening the socket configured for the connection point.
	
	public static final int EXIT_12 = -12;
	// Error while searching LDAP for the SOAP processor entry.
	
    public static final int EXIT_11 = -11;
    // Any other error while starting the processor.
	
	public static final int EXIT_1 = -1;
	// License problem.
	
	public static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope";
	
	private Connector              connector;
	private LDAPEntry              soapProcessor   ;
	private DN                     soapNode        ;
	private DN                     organization    ;
	private LDAPDirectory          directory       ;
	private Document               document        ;
	private Registration           aclRegistration ;
	private ApplicationConnector[] applicationConnectors = new ApplicationConnector[0];
	private InformationThread      informationThread;
	private boolean                isProcessorClosed;
	private ProblemRegistry         problemRegistry;
	public static boolean isLDAPService =  false;
	// DN of the SOAP processor that connects to LDAP with its own host, port and credentials.
	private static String ldapSOAPProcessor = EIBProperties.getProperty("ldap.soap.processor.dn", "");

	/**
	 * The flag indicates whether the processor is ready or not.
	 */
	private volatile boolean readyForReceive = false;

	/**
	 * The object to synchronize on for a ready for receive flag.
	 */
	private Object syncOnReadyForReceiveObject	= new Object();

	private MethodDefinitionCache methodDefinitionCache = null;

	/**
	 * The logger for the soap processor.
	 */
	static CordysLogger processorLogger;
	
    private IManagedComponent m_managedComponent;
    private ITimerEventValueCounter m_requestsCounter;

    /**
	 * The configuration attached to the processor.
	 */
    private int m_processorConfigurationNode;


	/**
	 * Sets up the ACL reader
	 */
	void setupACLReader()
	{
		ACLReaderForLDAP aclReader = new ACLReaderForLDAP(directory);
		// This also runs from reset(). open() builds its own Registration afterwards, so the
		// registration from the constructor is replaced.
		aclRegistration = new Registration(aclReader, getSOAPNode(), document);
		aclReader.setRegistration(aclRegistration);

		if (processorLogger.isDebugEnabled())
			processorLogger.debug("ACLs set succesfully");
	}

	/**
	 * Initialisation with string not implemented
	 *
	 *@param name
	 *@exception ExceptionGroup
	 *@exception DirectoryException
	 */
	public Processor(String name) throws ExceptionGroup, DirectoryException
	{
		if (processorLogger.isWarningEnabled())
			processorLogger.warn("Unsupported intialization");
		// Always throws. Use the constructor taking a DN, a directory and a managed component.
		throw new UnsupportedOperationException("not implemented anymore");
	}

	/**
	 * Gets the processor's DN as problem owner
	 */
    public String getProblemOwnerId()
	{
		// Available only after construction. soapProcessor is set from the directory read at the
		// start of the constructor.
		return soapProcessor.getDN().toString();
    }
	
	/**
	 * Registers a problem with the problem registry
	 */
	public void registerProblem(com.valmeren.problemregistry.Problem problem)
	{
		if (problem != null)
		{		
			// problemRegistry is created in open(), so registering a non-null problem before
			// open() throws a NullPointerException.
			problemRegistry.publishProblemRegistration(problem);
		}
	}
	
	/**
	 * Returns the problemregistry of the processor
	 */
	public ProblemRegistry getProblemRegistry()
	{
		return problemRegistry;
	}
	
	/**
	 * Unregisters the problem from the problemregistry
	 */
	public void unregisterProblem(com.valmeren.problemregistry.Problem problem)
	{
		if (problem != null)
		{	
			problemRegistry.publishProblemUnRegistration(problem);
		}
	}
	
	/**
	 * This method should return the problem owner itself
	 */
	public IProblemOwner getProblemOwner()
	{
		return this;
	}
	
	/**
	 * Returns the DN of the SOAP node this processor belongs to.
	 *
	 *@return String the SOAP node DN
	 */
	public String getSOAPNode()
	{
		return soapNode.toString();
	}

	public LDAPEntry getSOAPProcessorEntry()
	{
		return soapProcessor;
	}

	/**
	 * Returns the DN of the organization for which this Soap processor is running.
	 *
	 *@return String the organization DN
	 */
	public String getOrganization()
	{
		return organization.toString();
	}

	/**
	 * Returns the DN of the organization for which this Soap processor is running
	 *
	 */
	public DN getOrganizationDN()
	{
		return organization;
	}

    /**
     * Create a new Processor and initialize data members
     * @param processorDN
     * @param directory
     * @param parentManagedComponent
     * @throws ExceptionGroup
     * @throws DirectoryException
     */
	public Processor(String processorDN, LDAPDirectory directory, IManagedComponent parentManagedComponent)
		throws ExceptionGroup, DirectoryException
	{
		LDAPEntry entry  = directory.read(processorDN);
		this.soapProcessor = entry;                                // Simply assign this variable.
		connector        = Connector.getInstance(processorDN);

		this.directory = directory;                               // Save the directory instance for later use.
		document         = connector.getDocument();


		// Set the default listener in the listener pool
		connector.getListenerPool().setDefaultListener(this);

		
		//SOAP Processor Configuration
		m_processorConfigurationNode = LDAPUtil.getXMLNode(entry, "bussoapprocessorconfiguration", document);
		
		//Initialize logger
		LoggerConfigurator.initLogger(m_processorConfigurationNode);
		// The static logger is created only once and shared by every Processor instance in the
		// JVM.
		if (processorLogger == null)
			processorLogger = CordysLogger.getCordysLogger("Cordys.Integrator.SOAPProcessor");
		
		// A missing configuration node is logged but not treated as fatal. Later lookups on node 0
		// then find no configured connectors.
		if (m_processorConfigurationNode == 0 && processorLogger.isErrorEnabled())
			processorLogger.error("Processor configuration not available for processor "+entry.getDN());
		if (processorLogger.isDebugEnabled())
			processorLogger.debug("Processor configuration Details"+Node.writeToString(m_processorConfigurationNode, true));
		
        //Determine the full SOAP processor name
        String processorName = convertProcessorDNToFullProcessorName(entry.getDN());
        String descr = "SOAP processor "+processorName;
        m_managedComponent = parentManagedComponent.createSubComponent("Processor", processorName, descr, this);

		//add legacy property provider to ManagedComponent
		m_managedComponent.addLegacyPropertyProvider("SPConf:", new LDAPBusConfigSettingsLegacySettingProvider(m_processorConfigurationNode));

		//create settings collection
		ISettingsCollection settingsCollection = m_managedComponent.createSettingsCollection(new LDAPBusConfigSettingsPersistenceHandler(entry, directory, m_processorConfigurationNode));
		
		
		connector.createManagedComponent(m_managedComponent);
		DN soapProcessorDN = DN.getDN(entry.getDN());
		soapNode         = soapProcessorDN.getParent();
		// The DN layout assumed here is processor, then soap node, then a container, then the
		// organization. A shallower DN fails here.
		organization     = soapNode.getParent().getParent();

		methodDefinitionCache = new MethodDefinitionCache(100L,this);

		if (processorLogger.isDebugEnabled())
			processorLogger.debug("SOAP Processor initialization done successfully");

		//		properties for Spy
		SpyProperties spyProperties = new SpyProperties();
		spyProperties.setSpyPublish((Boolean) settingsCollection.defineColdSetting("spyPublish", "True when events must be published to SPY", "SPConf:<configurations>@spyPublish", Boolean.FALSE));
		spyProperties.setSpyFile((String) settingsCollection.defineColdSetting("spyFile", "SPY log file", "SPConf:<configurations>@spyFile", String.class));
		spyProperties.setSpyCategories((String) settingsCollection.defineColdSetting("spyCategories", "SPY categories", "SPConf:<configurations>@spyCategories", String.class));
		spyProperties.setSpyLevels((String) settingsCollection.defineColdSetting("spyLevels", "SPY logging levels", "SPConf:<configurations>@spyLevels", String.class));
		spyProperties.setSpyLogger((String) settingsCollection.defineColdSetting("spyLogger", "SPY logger", "SPConf:<configurations>@spyLogger", String.class));
		Spy.initialize(spyProperties, organization.toString());

		RequestMonitor requestMonitor = new RequestMonitor(30000L, 30000L);
		
		// The request monitor is added as the first application connector.
		requestMonitor.setCancelReplyInterval((Long) settingsCollection.defineHotSetting("cancelReplyInterval", "Interval after which replies to requests are canceled", "cancelReplyInterval", requestMonitor, "SPConf:<configurations>@cancelReplyInterval", new Long(30 * 1000), new Long(0), new Long(60 * 60 * 1000)));
		// The request monitor is added first and ProcessorRequests second, so neither can be
		// replaced by a configured connector of the same class.
		addApplicationConnector(requestMonitor);

		//always run 'preset' ProcessorRequests application connector
		ProcessorRequests pr = new ProcessorRequests(this);
		addApplicationConnector(pr);

		// Get all configuration nodes that have a valid implementation attribute
		int configuredApplicationConnectors[] = com.valmeren.xml.nom.Find.match(
			m_processorConfigurationNode,
			"<configurations><configuration implementation>");

		for (int i = 0; i < configuredApplicationConnectors.length ; i++)
		{
			ApplicationConnector applicationConnector = null;
			int connectorConfiguration = configuredApplicationConnectors[i];
			String connectorClass = Node.getAttribute(connectorConfiguration, "implementation", "");
			// This static flag is set while constructing any processor in this JVM and is never
			// cleared. handleLicense reads it after all processors are started, so one processor
			// hosting this connector changes the license handling for the whole process.
			if(connectorClass.equals("com.valmeren.applicationconnector.ldap.LDAPService"))
			{
				isLDAPService = true;
			}
			
			try
			{
				applicationConnector = ApplicationConnector.getInstance(connectorClass);
				addApplicationConnector(applicationConnector);
				// The connector receives its own deep copy of the configuration node, so deleting
				// m_processorConfigurationNode in close() does not free the subtree each connector
				// holds.
				applicationConnector.setConfiguration(Node.clone(connectorConfiguration, true));
				
				// The reorder runs right after addApplicationConnector, relying on the new
				// connector being last. If a connector of that class was already present, the add
				// is skipped and whatever is last gets moved to the front instead.
				if(connectorClass.equals("com.valmeren.applicationconnector.catsclouder.ClusterManagerConnector"))
					rearrangeApplicationConnectors();
			}
			catch(Exception e)
			{
				if (processorLogger.isErrorEnabled())
					processorLogger.error("Failed to add Application Connector" + connectorClass, e);
				
				// Any failure to load or add a configured connector aborts construction.
				// startProcessor catches IllegalStateException and exits the process with EXIT_14.
				throw new IllegalStateException(e.toString());
			}
		}

		setupACLReader();
	}

	private void rearrangeApplicationConnectors()
	{
		ApplicationConnector[] tempApplicationConnectors = new ApplicationConnector[applicationConnectors.length];
		
		//Place ClusterManager driver at the first place
		tempApplicationConnectors[0] = applicationConnectors[applicationConnectors.length-1];
		System.arraycopy(applicationConnectors, 0, tempApplicationConnectors, 1, applicationConnectors.length-1);
		applicationConnectors = tempApplicationConnectors;
	}
	
	/**
	 * Retrieve cached ACLs from storage
	 *
	 *@return Registration The ACLs cached in storage
	 */
	public Registration getRegistration()
	{
		return aclRegistration;
	}

	/**
	 * Returns the XML document to use for reading / parsing of messages.
	 *
	 *@return Document The document object
	 */
	public Document getDocument()
	{
		return document;
	}

	/**
	 * Add a new mapper to the Soap Processor.
	 *
	 *@param mapper The mapper to add.
	 */
	public void addApplicationConnector(ApplicationConnector mapper)
	{
		// Check if a mapper of the same class has already been loaded
		for (int i = 0; i < applicationConnectors.length; i++)
		{
			// Duplicate detection compares exact runtime classes only. A subclass of an already
			// loaded connector is added as a separate entry.
			if(applicationConnectors[i].getClass().equals(mapper.getClass()))
			{
				if(processorLogger.isWarningEnabled())
					processorLogger.warn("Trying to load second application connector of class "+
					applicationConnectors[i].getClass().getName() + ". Skipping it.");
				return;
			}
		}

		// The array is replaced rather than grown in place, so a caller still holding the array
		// from getMappers keeps the old contents.
		ApplicationConnector copy[] = applicationConnectors;

		// Add the new mapper
		applicationConnectors = new ApplicationConnector[applicationConnectors.length + 1];

		System.arraycopy(copy, 0, applicationConnectors, 0, copy.length);

		applicationConnectors[applicationConnectors.length - 1] = mapper;
	}

	/**
	 * Get the list of mappers.
	 *
	 *@return ApplicationConnector[] The registered mappers
	 */
	ApplicationConnector[] getMappers()
	{
		return applicationConnectors;
	}

	/**
	 * Gets the ready for receive flag of the processor.
	 *
	 * @return	True if the processor is ready, otherwise false.
	 */
	public boolean isReady()
	{
		return readyForReceive;
	}

	/**
	 * Sets the ready for receive flag and notifies all threads which are waiting.
	 */
	private void setReadyForReceive()
	{
		// The flag is written before taking the lock. Waiters recheck it inside the lock in a
		// loop, so a notify that comes before they wait is not lost.
		readyForReceive = true;
		synchronized(syncOnReadyForReceiveObject)
		{
			syncOnReadyForReceiveObject.notifyAll();
		}
		if (processorLogger.isDebugEnabled())
			processorLogger.debug("Ready to handle SOAP messages.");
	}

	/**
	 * Waits until the processor is ready for receiving messages.
	 */
	private void syncOnReadyForReceive()
	{
		synchronized(syncOnReadyForReceiveObject)
		{
			try
			{
				// The loop guards against spurious wakeups. On interrupt the wait ends early and
				// the interrupt status is restored, so the caller may go on while the flag is
				// still false.
				while(!readyForReceive)
					syncOnReadyForReceiveObject.wait();
			}
			catch (InterruptedException exception)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * (Externally callable) Opens (activates) the Soap Processor.
	 */
	public synchronized void open()
	{
		boolean readyForDocPerThread = true;
		problemRegistry =  new ProblemRegistry();
		for (int i = 0; i < applicationConnectors.length; i++)
		{
			applicationConnectors[i].setProcessor(this);
			// Documents are configured per thread only when every connector agrees. One connector
			// returning false keeps the default for the whole connector.
			readyForDocPerThread = readyForDocPerThread && applicationConnectors[i].readyForDocPerThread();
		}
		if (processorLogger.isDebugEnabled())
			processorLogger.debug("Initialized with Multi document property.");
		if(readyForDocPerThread)
		{
			// The per-thread document setting has to be applied before connector.open() below.
			connector.setDocPerThreadConfig(1);
		}

		connector.open();
		m_requestsCounter = (ITimerEventValueCounter) m_managedComponent.createPerformanceCounter("SOAPRequests", "Duration and frequency of the SOAP requests handled by this SOAP processor", CounterFactory.TIMER_EVENT_VALUE_COUNTER);
		informationThread = new InformationThread(this, m_requestsCounter);
		problemRegistry.addPublisher(informationThread);
		
		// Connectors are opened in array order, which puts a cluster manager connector moved to
		// index 0 ahead of the rest.
		for (int i = 0; i < applicationConnectors.length; i++)
			applicationConnectors[i].open(this);

		ACLReaderForLDAP aclReader = new ACLReaderForLDAP(getDirectory());

		aclRegistration = new Registration(aclReader,
			getSOAPNode(), getDocument());

		aclReader.setRegistration(aclRegistration);
		informationThread.start();

		// The ready flag is raised only after connectors, ACLs and the information thread are set
		// up. onReceive calls that arrive earlier block until this point.
		setReadyForReceive();

		if (processorLogger.isDebugEnabled())
			processorLogger.debug("Successfully Processor opened.");
	}
	
	private int getConfiguration ()
	{
		int configuration = 0;
		try
		{
			LDAPEntry entry = directory.getEntry(soapProcessor.getDN().toString());
			if (entry != null)
			{ 
				configuration = LDAPUtil.getXMLNode(entry, "bussoapprocessorconfiguration", document);
			}
			return configuration;
		}
		catch (Exception ex)
		{
			// Any failure while rereading the entry gives 0, so the logger is reinitialised with
			// no configuration node.
			return 0;
		}
	}
	
	/**
	 * (Externally callable) Resets the Soap Processor.
	 */
	public void reset()
	{
		// The directory cache is cleared first so the configuration and ACLs read below come fresh
		// from LDAP.
		directory.getCache().clear();
		LoggerConfigurator.initLogger(getConfiguration());
		setupACLReader();
		
		if (processorLogger.isDebugEnabled())
			processorLogger.debug("Resetting the processor");

		for (int i = 0; i < applicationConnectors.length; i++)
			applicationConnectors[i].reset(this);
	}

	/**
	 * (Externally callable) Closes (deactivates) the Soap Processor.
	 */
	public void close()
	{
		if (informationThread != null)
			informationThread.interrupt();

		for (int i = 0; i < applicationConnectors.length; i++)
			applicationConnectors[i].close(this);
		
		isProcessorClosed = true;
		
		if (processorLogger.isDebugEnabled())
			processorLogger.debug("Successfully Processor closed.");
		
		// The configuration node is freed and set to 0. After this, getProcessorConfigurationNode
		// returns 0.
		Node.delete(m_processorConfigurationNode);
		m_processorConfigurationNode = 0;
	}


	/**
	 * When any SOAP message is received, it is handled in a SOAP transaction.
	 *  @param envelope The receieved SOAP message
	 *  @return boolean always false
	 */
	public boolean onReceive(int envelope)
	{
		// The volatile read skips the lock once the processor is ready. Before open() completes,
		// receiving threads wait here.
		if (!readyForReceive)
			syncOnReadyForReceive();

		// The timer starts before the transaction is built, so the measured duration includes
		// processing inside the SOAPTransaction constructor.
		long timeStart = m_requestsCounter.start();
		SOAPTransaction soapTransaction = new SOAPTransaction(envelope, this);


		// Once closed, a request is still run through a SOAPTransaction, but it is not counted and
		// is reported as arriving after close.
		if (isProcessorClosed)
			informationThread.processorClosed();
		else
	
		{
			// Only non-system requests are counted and reported. For system requests the started
			// timer is never finished.
			if (!soapTransaction.isSystemRequest())
			{
				m_requestsCounter.finish(timeStart);
				informationThread.notifyRequestHandled();
			}
		}

		return false;
	}

	/**
	 * (Externally callable) Property method to retrieve the directory.
	 * @return the LDAPDirectory object
	 */
	public LDAPDirectory getDirectory() {
		return directory;
	}

	/**
	 * (Externally callable) Property method to set the directory.
	 * @param directory The directory
	 */
	public LDAPDirectory setDirectory(LDAPDirectory directory) {
		return this.directory = directory;
	}

	/**
	 * Used by ApplicationConnector for Processor specific work.
	 */
	public Connector getConnector()
	{
		return connector;
	}

	/**
     * Starts a SOAP processor for given parameters.
     *
     *@param processorDN the processors distinguished name.
     *@param directory the LDAP directory to use.
     *@param parentManagedComponent
	 */
	static void startProcessor(String processorDN, LDAPDirectory directory, IManagedComponent parentManagedComponent)
	{
		try
		{
			Processor processor = new Processor(processorDN, directory, parentManagedComponent);
	
			processor.open();
	
			if(processorLogger.isInfoEnabled())
				processorLogger.info("Successfully started the processor : " + processorDN);
		}
		catch(IllegalStateException ise)
		{
			CordysAlert alert = new CordysAlert(IntegratorAlerts.SP_NO_START,
												new String[] {processorDN,""},ise);
			alert.publish();
			
			if (processorLogger.isErrorEnabled())
				processorLogger.error("Exception during the start of the processor " + 
										processorDN, ise);
			ise.printStackTrace();
			System.exit(EXIT_14);
		}
		catch(ExceptionGroup eg)
		{
			CordysAlert alert = new CordysAlert(IntegratorAlerts.SP_NO_START,
												new String[] {processorDN,"Unable to open socket configured for connection point."},eg);
			alert.publish();
			
			if (processorLogger.isErrorEnabled())
				processorLogger.error("Exception during the start of the processor " + 
										processorDN, eg);
			eg.printStackTrace();
			System.exit(EXIT_13);
		}
		catch(DirectoryException le)
		{
			CordysAlert alert = new CordysAlert(IntegratorAlerts.SP_NO_START,
												new String[] {processorDN,"Unable to search LDAP for SOAP processor entry."},le);
			alert.publish();
			
			if (processorLogger.isErrorEnabled())
				processorLogger.error("Exception during the start of the processor " + 
										processorDN, le);
			le.printStackTrace();
			System.exit(EXIT_12);
		}
		catch(Throwable e)
		{
			CordysAlert alert = new CordysAlert(IntegratorAlerts.SP_NO_START,
												new String[] {processorDN,""},e);
			alert.publish();
			
			if (processorLogger.isErrorEnabled())
				processorLogger.error("Exception during the start of the processor " + 
										processorDN, e);			
			e.printStackTrace();
			System.exit(EXIT_11);
		}		
	}

	/**
	 * handles the license for the SP
	 */
	static private boolean handleLicense()
	{
		// check the license before starting the processor.
		int licstat = Monitor.getLicenseStatus();
		// A status of -9999997 only ends the process when an LDAP service connector is hosted.
		// Otherwise it falls through to the negative-value branch below and is reported as
		// expired.
		if(licstat == -9999997 && isLDAPService)
		{
			CordysAlert alert = new CordysAlert(IntegratorAlerts.SP_NO_START,
										new String[] {"", "Unable to read license key from LDAP."});
			alert.publish();
			System.exit(EXIT_1);
		}

		if (licstat == -9999998 ||
			licstat == -9999999) {

					CordysAlert alert = new CordysAlert(IntegratorAlerts.SP_NO_START,
										new String[] {"", "Invalid license key."});
					alert.publish();
					if (processorLogger.isFatalEnabled()) {
						processorLogger.fatal("Invalid Licence Key.Stopping the processor.");
					}

			return false;
		}
		else if(licstat == -9999996)
		{
			CordysAlert alert = new CordysAlert(IntegratorAlerts.SP_NO_START,
										new String[] {"","Unable to read the license key."});
			alert.publish();
			if (processorLogger.isFatalEnabled()) 
			{
				processorLogger.fatal("Unable to read the license key.Stopping the processor.");
			}
			return false;
		}
		else if (licstat < 0)    // Expired?
		{
			CordysAlert alert = new CordysAlert(IntegratorAlerts.LIC_EXPIRED,
						  						new String[]{(-licstat) + ""});
			alert.publish();
			if (processorLogger.isErrorEnabled())
				processorLogger.error("License has expired since " + (-licstat) + " day(s).");
		}
		return true;
	}

	public IManagedComponent getManagedComponent()
	{
	    assert m_managedComponent != null;
	    return m_managedComponent;
	}
	
    private static IManagedComponent s_managedComponent;
    
	public static void main(String[] args) throws Exception
	{
		try
		{
			String[] processorNames;

			if (args.length == 0)
				throw new IllegalArgumentException("No processor name(s) given");

			// A trailing "binary" argument means each other argument is UTF-encoded and must be
			// decoded to UTF-8 strings.
			if (args[args.length - 1].equals("binary"))
			{
				if (args.length == 1)
					throw new IllegalArgumentException("No processor name(s) given");

				// The trailing "binary" marker is not a processor name
				processorNames = new String[args.length - 1];
				for (int i = 0; i < args.length - 1; i++)
				{
					byte bt[] = UTFEncode.decode(args[i]);
					processorNames[i] = new String(bt, "UTF-8");
				}
			}
			else
				processorNames = args;

			String description;
            String processName;
            // If the first name is not a DN, it is taken as the OS process name and removed. At
            // least one processor DN must remain after it.
            if (!DN.isDN(processorNames[0]))
            {
                if (processorNames.length == 1)
                    throw new IllegalArgumentException("No processor name(s) given");
                
                // The first argument is the process name, the rest are processor DNs
                String[] newProcessorNames = new String[processorNames.length - 1];
                System.arraycopy(processorNames, 1, newProcessorNames, 0, newProcessorNames.length);
                description = "Operating system process "+processorNames[0];
                processName = processorNames[0].replace(' ', '_');
                processorNames = newProcessorNames;
            }
            else
            {
                processName = convertProcessorDNToFullProcessorName(processorNames[0]);
                description = "Operating system process for SOAP processor "+processName;
            }
            ManagedProcess.setProcessName(processName);
            
			LoggerConfigurator.initLogger();
			SyncUp.setPrefferedProtocol(Protocol.LOCAL);
			processorLogger = CordysLogger.getCordysLogger("Cordys.Integrator.SOAPProcessor");

			LDAPDirectory directory = null;
			DN firstProcessorDN = DN.getDN(processorNames[0]);

			// ldapSOAPProcessor defaults to an empty string. isDN is checked before the comparison
			// below, so only a property that holds a real DN selects the dedicated LDAP
			// connection.
			DN ldapSOAPProcessorDN = DN.getDN(ldapSOAPProcessor);


			// Only the first processor DN is compared. All processors in this process share the
			// one directory chosen here.
			if((DN.isDN(ldapSOAPProcessor) && ldapSOAPProcessorDN.equals(firstProcessorDN)))
			{
		        String server = EIBProperties.getProperty("bus.ldap.processor.host", "");
		        // The port defaults to 3899. A non-numeric property throws NumberFormatException,
		        // which is caught and logged as fatal below.
		        int port = new Integer(EIBProperties.getProperty("bus.ldap.processor.port", "3899"));
		        String user = EIBProperties.getProperty("bus.ldap.processor.user", "");
		        // The password property is stored Base64-encoded and decoded here before
		        // connecting.
		        String password = Base64.decode(EIBProperties.getProperty("bus.ldap.processor.password", ""));

				directory = new LDAPDirectory(server, port, user, password);
			}
			else
			{
				directory = new LDAPDirectory();
			}
            s_managedComponent = ManagedProcess.createManagedComponent("SOAPProcessorOSProcess", description);
            directory.getCache().createManagedComponent(s_managedComponent);
            
            // startProcessor exits the JVM on any failure, so one bad processor DN stops every
            // processor in the process.
            for (int i = 0; i < processorNames.length; i++)
                startProcessor(processorNames[i], directory, s_managedComponent);
			
		    // The license is checked only after all processors have been started and opened, so
		    // they may briefly handle requests before an exit here.
		    if(!handleLicense())
				System.exit(EXIT_1);
		    
		    s_managedComponent.registerComponentTree();
		    Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    s_managedComponent.unregisterComponentTree();
                }});

			Object o = new Object();
			synchronized (o)
			{
				// The main thread parks here for good; the process lives on in the processor and
				// connector threads.
				o.wait();    // The main thread waits here forever.
			}
		} 
		catch (Throwable t)
		{
			// processorLogger is null if the failure happens before it is assigned, for example on
			// bad arguments. In that case the error is printed to standard error instead.
			if (processorLogger == null)
				t.printStackTrace();
			else if(processorLogger.isFatalEnabled())
				processorLogger.fatal(t.getMessage(), t);
		}
	}

    /**
     * Converts a full processor DN, e.g. cn=processor1,cn=Some Node,cn=soap nodes,o=org1,cn=cordys,o=example.example
     * to a neater version that looks like org1#Some_Node#processor1.
     * @param processorName the processor DN
     * @return the full processor name
     */
    private static String convertProcessorDNToFullProcessorName(String processorName )
    {
        DN spDN = DN.getDN(processorName);
        String spName = spDN.getRDN().getValue();
        DN snDN = spDN.getParent();
        String snName = snDN.getRDN().getValue();
        // Same layout as the constructor: the organization is two levels above the soap node. For
        // example, cn=p 1,cn=Node A,cn=soap nodes,o=org1,... gives org1#Node_A#p_1.
        String orgName = snDN.getParent().getParent().getRDN().getValue();
        StringBuffer sb = new StringBuffer(spName.length()+1+snName.length()+1+orgName.length());
        sb.append(orgName.replace(' ', '_'));
        sb.append('#');
        sb.append(snName.replace(' ', '_'));
        sb.append('#');
        sb.append(spName.replace(' ', '_'));
        return sb.toString();
    }

	public MethodDefinition getMethodDefinition(String methodName, String methodNamespace) 
	{
		return methodDefinitionCache.getMethodDefinition(methodName, methodNamespace);
	}

    public int getProcessorConfigurationNode()
    {
        return m_processorConfigurationNode;
    }
}
