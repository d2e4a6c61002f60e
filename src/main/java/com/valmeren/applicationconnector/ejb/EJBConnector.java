/*
 * Application connector that builds an EJB execution environment from the jars in a configured
 * directory and hands it to each new EJBTransaction. open stores the processor, reads the
 * connector configuration, turns its beansclasspath element into a class path of jar files and
 * passes that path to the environment. createTransaction depends on open having run; before that
 * the environment is null, so it returns null.
 */
package com.valmeren.applicationconnector.ejb;

import com.valmeren.soap.ApplicationConnector;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.Processor;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;

import javax.naming.Context;

/**
 * Application connector that sets up an EJB execution environment from the
 * jar files in the configured beans classpath and creates EJB transactions.
 */
public class EJBConnector extends ApplicationConnector {
    private Processor soapProcessor;
    /**
     * Created in open and shared by every transaction this connector creates.
     */
    private EJBExecutionEnvironment ejbExecutionEnvironment;
    private Context tstContext;

    static CordysLogger ejbLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.EJBCallService");

    /**
     * Default constructor.
     */
    public EJBConnector() {}

    /**
     * Called when the application connector is opened; sets up the EJB execution environment.
     */
    public void open(Processor soapProcessor) {
        if (ejbLogger.isDebugEnabled()) {
            ejbLogger.debug("In EJBConnector open method");
        }
        this.soapProcessor = soapProcessor;

        // First get the configuration from the configuration management service
        int configurationNode = getConfiguration();

        // Output the configuration
        if (ejbLogger.isDebugEnabled()) {
            ejbLogger.debug(configurationNode);
        }

        // Get the bean clas path and setup the execution environment
        setupEJBEnvironment(getBeanClasspath(configurationNode));

        if (ejbLogger.isDebugEnabled()) {
            ejbLogger.debug("The EJBConnector opened.");
        }
    }

    /**
     * Create a new EJB transaction, or null when there is no execution environment.
     */
    public ApplicationTransaction createTransaction(SOAPTransaction soapTransaction) {
        if (null != ejbExecutionEnvironment) {
            return new EJBTransaction(soapTransaction, ejbExecutionEnvironment);
        } else {
            if (ejbLogger.isErrorEnabled()) {
                ejbLogger.error("Can not create EJBExecution Environment. Fatal Error");
            }
            return null;
        }
    }

    /**
     * The field is assigned before the jars are loaded, so a failing setEJBJars leaves it set. The
     * checked failure is rethrown unchecked, which makes open fail.
     */
    private void setupEJBEnvironment(String beanClassPath) {
        try {
            ejbExecutionEnvironment = new EJBExecutionEnvironment();
            ejbExecutionEnvironment.setEJBJars(beanClassPath);
        } catch (EJBExecutionEnvironmentException eEx) {
            if (ejbLogger.isErrorEnabled()) {
                ejbLogger.error("Could not set the EJBs in the execution environment.", eEx);
            }
            throw new IllegalArgumentException(eEx.getMessage());
        }
    }

    /**
     * Builds the path from the regular files directly in the configured directory whose names end
     * in ".jar", matched case-sensitively, without descending into subdirectories. Example on
     * Unix: a directory holding a.jar, b.jar, notes.txt and lib/ yields "/dir/a.jar:/dir/b.jar",
     * in the order listFiles returns them.
     */
    private String getBeanClasspath(int configurationNode) {
        // configurationNode is an integer handle to an XML node; Find.firstMatch picks the first
        // beansclasspath element and Node.getData reads its data.
        String beansClasspath = Node.getData(Find.firstMatch(configurationNode, "?<beansclasspath>"));
        if (ejbLogger.isDebugEnabled()) {
            ejbLogger.debug("Beans Classpath is " + beansClasspath);
        }
        File fileObj = new File(beansClasspath);
        if (fileObj == null) {
            if (ejbLogger.isWarningEnabled()) {
                ejbLogger.warn("Error In Creating File Object from " + beansClasspath);
            }
            return null;
        }

        StringBuffer strObj = new StringBuffer();
        File[] list = fileObj.listFiles();
        // listFiles returns null for a path that is not a readable directory. Both that case and
        // an empty directory yield null, which is then passed to setEJBJars.
        if ((list == null) || (list.length == 0)) {
            if (ejbLogger.isWarningEnabled()) {
                ejbLogger.warn("No files found in the specified beans classpath.");
            }
            return null;
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i].isFile()) {
                String name = list[i].getName();
                if (name.endsWith(".jar")) {
                    // The separator goes only between entries, so the result has no leading or
                    // trailing separator.
                    if (strObj.length() > 0)
                        strObj.append(System.getProperty("path.separator"));
                    strObj.append(list[i].getAbsolutePath());
                }
            }
        }
        // A directory with files but no jars gives an empty string rather than null.
        return strObj.toString();
    }
}
