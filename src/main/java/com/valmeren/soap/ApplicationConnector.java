package com.valmeren.soap;

import com.valmeren.management.IManagedComponent;
import com.valmeren.util.logger.CordysLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/** <P>To create an applicationconnector that can be used by a SOAP Processor to handle incoming SOAP
 * requests directly, without passing them to an
 * external application, create a subclass of this class.
 *
 * <P>We also provide the option to configure the SOAP Processor so that one of its methods
 * will get a new document allocated, and lock it to its thread
 * for rapid access. See the method readyForDocPerThread.
 *
 * <P>In the <CODE>ApplicationConnector</CODE> subclass, you must implement the
 * constructor with no arguments, which will be called by the
 * <CODE>getInstance</CODE> method.
 *
 * <P>In the <CODE>ApplicationConnector</CODE> subclass, you must also implement
 * the createTransaction method, in order to create
 * <CODE>ApplicationTransaction</CODE>-objects.</P> */
public abstract class ApplicationConnector
{
  static CordysLogger processorLogger = CordysLogger.getCordysLogger("Cordys.Integrator.SOAPProcessor");


  protected Processor processor;
  private int configuration;
  private IManagedComponent m_managedComponent;

  /** Create and initialize an instance of an ApplicationConnector subclass, specified by <CODE>className</CODE>.
   *
   * @param className <CODE>String</CODE> identifying the <CODE>ApplicationConnector</CODE> class to load.
   *
   * @return An instance of the requested <CODE>ApplicationConnector</CODE> class.
   *
   * @throws	InvocationTargetException	Underlying <CODE>ApplicationConnector</CODE> class
   *										constructor cannot be called due to other exceptions
   *
   * @throws	ClassNotFoundException		Specified <CODE>ApplicationConnector</CODE> class could
   *										not be located
   *
   * @throws	NoSuchMethodException		The constructor of the <CODE>ApplicationConnector</CODE>
   *										class could not be loaded
   *
   * @throws	InstantiationException		Requested <CODE>ApplicationConnector</CODE> class can not be
   *										instantiated
   *
   * @throws	IllegalAccessException		Requested <CODE>ApplicationConnector</CODE> class is
   *										not accessible
   *
   * @see #ApplicationConnector */
  public static final ApplicationConnector getInstance(String className)
         throws InvocationTargetException, ClassNotFoundException, NoSuchMethodException,
                InstantiationException, IllegalAccessException
  {
    // Class.forName loads and initialises the named class, so its static initialisers run before
    // the type check below.
    Class ac = Class.forName(className);

    // The ApplicationConnector class object is looked up once and cached in
    // applicationConnectorClass. A class that is not a subclass is reported as
    // ClassNotFoundException, so callers handle it like an unknown name.
    if (!(applicationConnectorClass == null ? (applicationConnectorClass = loadClass("com.valmeren.soap.ApplicationConnector")) : applicationConnectorClass).isAssignableFrom(ac))
    {
      if (processorLogger.isWarningEnabled())
      {
        processorLogger.warn("Class ' "+ac+" ' is not an ApplicationConnector class.");
      }
      throw new ClassNotFoundException("Class "+ac+" is not an ApplicationConnector class");
    }

    // getConstructor finds only a public no-argument constructor; otherwise NoSuchMethodException
    // is thrown. newInstance throws InstantiationException for an abstract class and wraps
    // anything the constructor throws in InvocationTargetException.
    Constructor con = ac.getConstructor();
    return (ApplicationConnector)con.newInstance();
  }

  /** A new transaction is created. NOTE: If the readyForDocPerThread is used, please note that docpool is not available 
   * in the context of application connector.
   *
   * @param request a Request object capsulating the request.
   *
   * @return an ApplicationTransaction, or null if no transaction for this request
   *   is handled.
   */
  public ApplicationTransaction createTransaction(Request request)
  {
    if (processorLogger.isWarningEnabled())
    {
      processorLogger.warn("Transaction cannot be created.It is not implemented.");
    }
    // The base implementation always throws, so every subclass must override this method.
    throw new NullPointerException("ApplicationConnector.createTransaction(SOAPTransaction) must be implemented");
  }

  /** A new transaction is created
   * @deprecated Please use the createTransaction(Request).
   *
   * @param soap a SOAP- object capsulating the request.
   *
   * @return an ApplicationTransaction, or null if no transaction for this request
   *   is handled.
   */
  public ApplicationTransaction createTransaction(SOAPTransaction soap)
  {
    if (processorLogger.isWarningEnabled())
    {
      processorLogger.warn("Transaction cannot be created.It is not implemented.(Using diprecated method)");
    }
    // This delegates to createTransaction(Request). A subclass that overrides neither overload
    // ends in the NullPointerException above. The warning is logged on every call, even when the
    // Request overload is implemented.
    return createTransaction(soap.getRequest());
  }

  /**Informs the AC that the Processor associated with it is created.
   */
  final void setProcessor(Processor processor)
  {
    // The processor must be assigned first, because createManagedComponent dereferences it.
    this.processor = processor;
    // This may run only once per instance. A second call trips the assertion in
    // createManagedComponent when assertions are enabled.
    createManagedComponent();
  }

  /**Get the processor associated with this application connector.
   */
  public final Processor getProcessor()
  {
    return processor;
  }

  /** The storage for the applicationConnector's LDAP-configuration.
   */
  public final void setConfiguration(int configuration)
  {
    this.configuration = configuration;
  }

  /** The storage for the applicationConnector's LDAP-configuration.
   */
  public final int getConfiguration()
  {
    return configuration;
  }

  /** Called when the ApplicationConnector is opened by its processor.
   */
  public void open(Processor processor)
  {
    if (processorLogger.isDebugEnabled())
    {
      processorLogger.debug("Calling default open method");
    }
  }

  /** Called when the ApplicationConnector is closed by its processor.
   */
  public void close(Processor processor)
  {
    if (processorLogger.isDebugEnabled())
    {
      processorLogger.debug("Calling default close method");
    }
  }

  /**The application connector may reset any internal state.
   */
  public void reset(Processor processor)
  {
    if (processorLogger.isDebugEnabled())
    {
      processorLogger.debug("Calling default reset method");
    }
  }
  
  /**If this method returns true, the processor will create a new
   * docnode and lock it for use in this threads requestloop
   */
  protected boolean readyForDocPerThread()
  {
    return false;
  }

  protected String getManagementName()
  {
    return getClass().getName();
  }

  protected String getManagementDescription()
  {
    return "Application connector of type " + getClass().getName();
  }

  protected String getManagedComponentType()
  {
    return "AppConnector";
  }

  protected IManagedComponent createManagedComponent()
  {
    assert(m_managedComponent == null);
    // The three getters below are called here, from setProcessor. Overrides must not depend on
    // state that is set up later, for example in open.
    m_managedComponent = processor.getManagedComponent().createSubComponent(getManagedComponentType(),
        getManagementName(), getManagementDescription(), this);
    return m_managedComponent;
  }

  /**
   * This is valid only after setProcessor has created the component.
   */
  protected IManagedComponent getManagedComponent()
  {
    assert(m_managedComponent != null);
    return m_managedComponent;
  }
  
  static Class applicationConnectorClass;
  
  static Class loadClass(String className) 
  {
    try 
    {
      return Class.forName(className);
    }
    catch(java.lang.ClassNotFoundException e) 
    {
      // The base class itself must always be loadable, so a failure here is raised as an Error
      // rather than a checked exception.
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }
  
}
