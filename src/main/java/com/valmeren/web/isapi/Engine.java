package com.valmeren.web.isapi;

import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.exception.BusException;
import com.valmeren.exception.BusRuntimeException;
import com.valmeren.management.IManagedComponent;
import com.valmeren.management.ManagedProcess;
import com.valmeren.management.counters.CounterFactory;
import com.valmeren.management.counters.IEventOccurrenceCounter;
import com.valmeren.management.counters.ITimerEventValueCounter;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.logger.config.LoggerConfigurator;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.util.threadpool.Dispatcher;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class defines the engine for ISAPI.
 *
 */
public class Engine {

    ////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////
    private static Dispatcher dispatcher;
    private static boolean initialized = false;
    private static String defaultLibraryName = "eibisapi";
    private static Map s_webApplications = new HashMap();

    private static IManagedComponent   s_managedComponent;
    private static ITimerEventValueCounter s_requestDurationCounter;
    private static IEventOccurrenceCounter s_synchronousRequestCounter;
    private static IEventOccurrenceCounter s_asynchronousRequestCounter;

    private static CordysLogger s_isapiLogger;


    ////////////////////////////////////////
    // Methods
    ////////////////////////////////////////
    private static synchronized void initialize() {
        if (!initialized) {
            // The flag is set before the work is done, so a failed initialization is never
            // retried: later calls return at once with the dispatcher still null.
            initialized = true;

            try {
                // The process name is set first so that the logger and managed components created
                // below are registered under it.
                ManagedProcess.setProcessName("Gateway");

                // Configure the logger
                LoggerConfigurator.initLogger();

                // Set the process user name
                EIBProperties.getProperties().put("user.name", EIBProperties.getProperty("bus.gateway.user","SYSTEM"));

                s_isapiLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Gateway.ISAPI");

                // The property wins over defaultLibraryName, so setLibraryName only matters when
                // com.valmeren.web.isapi.dll is absent.
                String libraryName = EIBProperties.getProperty("com.valmeren.web.isapi.dll", defaultLibraryName);
                if (!libraryName.equals(defaultLibraryName) && s_isapiLogger.isDebugEnabled()) {
                    s_isapiLogger.debug(new StringBuffer("The engine library was loaded with the '")
                                                        .append(libraryName)
                                                        .append("' library, instead of the default library, '")
                                                        .append(defaultLibraryName)
                                                        .append("'.").toString()
                    );
                }

                // Thread timeout of 30 minutes
                dispatcher = new Dispatcher("EIBISAPI", 10, 256, 0, 30 * 60000L);
            } catch (Throwable e) {
                // The logger may still be null if the failure came before it was created.
                if (s_isapiLogger != null) {
                    s_isapiLogger.error("Initialization failed", e);
                }
                throw new BusRuntimeException("Exception during web server engine initialization",e);
            }

            // Management setup failures are only logged, so request handling still works without
            // counters; the counters then stay null and the request paths skip them.
            try {
                s_managedComponent = ManagedProcess.createManagedComponent("Web gateway");
                s_requestDurationCounter     = (ITimerEventValueCounter) s_managedComponent.createPerformanceCounter("requestDuration",          "Tracks the duration and frequency of requests (this includes wait time in the dispatcher queue).",          CounterFactory.TIMER_EVENT_VALUE_COUNTER);
                s_synchronousRequestCounter  = (IEventOccurrenceCounter) s_managedComponent.createPerformanceCounter("synchronousRequest",       "Tracks the frequency of synchronous requests",        CounterFactory.EVENT_OCCURRENCE_COUNTER);
                s_asynchronousRequestCounter = (IEventOccurrenceCounter) s_managedComponent.createPerformanceCounter("asynchronousRequest",      "Tracks the frequency of asynchronous requests",       CounterFactory.EVENT_OCCURRENCE_COUNTER);
                new LDAPDirectory().getCache().createManagedComponent(s_managedComponent);
                s_managedComponent.registerComponentTree();
            } catch (Exception jmxInitFailure) {
                s_isapiLogger.error("JMX initialization failed", jmxInitFailure);
            }
        }
    }




    /**
     * This method sets the library name to use after the engine
     * initialization. This method has no effect if used after the bootstrap
     * method has been called.
     */
    public static void setLibraryName(String libraryName) {
        // Changes only the fallback name read in initialize; after initialize has run the library
        // is already loaded.
        defaultLibraryName = libraryName;
    }


    /**
     * This method handles the extension control block by using a separate thread.
     * @param extensionControlBlockPtr A pointer to the extension control block.
     * @see com.valmeren.web.isapi.ExtensionControlBlock
     */
    public static void handleExtensionControlBlockAsync(long extensionControlBlockPtr) {

        initialize();
        ExtensionControlBlock ecb = createExtensionControlBlock(extensionControlBlockPtr, false);
        if (ecb != null) {
            // A null block means the error page was already written and the block finished, so
            // nothing is queued.
            dispatcher.addWork(ecb);
        }
        // Counted even when the block could not be created.
        if (s_asynchronousRequestCounter != null) {
            s_asynchronousRequestCounter.addEvent();
        }
    }


    /**
     * This method handles the extension control block by using the engine thread.
     * In this context the engine thread is suspended until the Web application finished.
     * @param extensionControlBlockPtr A pointer to the extension control block.
     * @see com.valmeren.web.isapi.ExtensionControlBlock
     */
    public static void handleExtensionControlBlock(long extensionControlBlockPtr) {
        initialize();
        ExtensionControlBlock ecb = createExtensionControlBlock(extensionControlBlockPtr, true);
        if (ecb != null) {
            // Runs on the calling engine thread, which for asynchronous web applications waits
            // inside execute until finished is called.
            ecb.execute();
        }
        if (s_synchronousRequestCounter != null) {
            s_synchronousRequestCounter.addEvent();
        }
    }




    /**
     * This method creates a Web application to handle the extension control block request.
     * When a problem occurs when looking for the file or creating the Web application an error
     * message is returned with the extension control block.
     * @param extensionControlBlockPtr A pointer to the extension control block.
     * @return the ExtensionControlBlock object, or null if an error occured.
     */
    private static ExtensionControlBlock createExtensionControlBlock(long extensionControlBlockPtr, boolean isInSynchronousEngine) {
        // Creating the block starts the request duration timer, so dispatcher queue wait is
        // included in the measured time.
        ExtensionControlBlock ecb = new ExtensionControlBlock(extensionControlBlockPtr, isInSynchronousEngine, s_requestDurationCounter);
        try {
            ecb.setWebApplication(getWebApplication(ecb));
        } catch ( Throwable ex ) {
            if (s_isapiLogger.isErrorEnabled()) {
                s_isapiLogger.error("Exception in getWebApplication", ex);
            }
            ecb.getResponse().write("<HTML>Error: web application could not be created.</HTML>");
            ecb.finished();
            ecb = null;
        }
        return ecb;
    }



    /**
     * This method looks for the Web application to handle the incoming request.
     * The name of the Web application is either the path of an .eib file without the extension
     * (e.g. /cordys/cwform.eib -> cordys.cwform) or the file name of a .wcp file without the
     * extension (MyWebApplication.wcp -> MyWebApplication).
     * Otherwise, it looks if the extension is mapped to a web application class by a property.
     * @param ecb A ExtensionControlBlock which contains the information about the requested page.
     * @return a WebApplication.
     * @exception BusException The Web application class could not be found or instantiated.
     */
    private static WebApplication getWebApplication(ExtensionControlBlock ecb) throws BusException {

        String className = ecb.getWebApplicationClassName();
        try {
            WebApplication webApplication;
            // One instance per class name is shared by all requests; the lock makes sure a class
            // is instantiated and registered only once even when requests arrive together.
            synchronized (s_webApplications) {
                webApplication = (WebApplication) s_webApplications.get(className);
                if (webApplication == null) {
                    // Loaded without running static initializers until the instance is created
                    // below, using this class's loader.
                    Class webApplicationClass = Class.forName(className, false, Engine.class.getClassLoader());
                    if (!WebApplication.class.isAssignableFrom(webApplicationClass)) {
                        throw new ClassNotFoundException("Class '" + className + "' is not a web application");
                    }
                    // Requires a public no-argument constructor; otherwise NoSuchMethodException
                    // becomes a BusException.
                    Constructor webApplicationClassConstructor = webApplicationClass.getConstructor((Class[]) null);
                    webApplication = (WebApplication) webApplicationClassConstructor.newInstance((Object[]) null);
                    if (s_managedComponent != null) {
                        IManagedComponent webAppManagedComponent = webApplication.createManagedComponent(s_managedComponent);
                        webAppManagedComponent.registerComponentTree();
                    }
                    // Cached only after the managed component is registered, so a registration
                    // failure leaves nothing in the cache and the next request tries again.
                    s_webApplications.put(className, webApplication);
                }
            }
            return webApplication;
        } catch (ClassNotFoundException ex) {
            throw new BusException(ex);
        } catch (SecurityException ex) {
            throw new BusException(ex);
        } catch (NoSuchMethodException ex) {
            throw new BusException(ex);
        } catch (IllegalArgumentException ex) {
            throw new BusException(ex);
        } catch (InstantiationException ex) {
            throw new BusException(ex);
        } catch (IllegalAccessException ex) {
            throw new BusException(ex);
        } catch (InvocationTargetException ex) {
            throw new BusException(ex);
        }
    }
}
