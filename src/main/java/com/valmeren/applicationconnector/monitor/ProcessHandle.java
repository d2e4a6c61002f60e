package com.valmeren.applicationconnector.monitor;

import com.valmeren.util.UTFEncode;
import com.valmeren.util.alert.CordysAlert;
import com.valmeren.util.alert.IntegratorAlerts;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.util.Vector;

/**
 * This class represents a handle to a SOAP processor. It makes it possible to control the running
 * process.
 * 
 */
class ProcessHandle
{
    public static boolean s_ldapFailOver = EIBProperties
        .getBoolean("com.valmeren.applicationconnector.ldap.FailOver");

    private Process process;

    static CordysLogger monitorLogger = CordysLogger
        .getCordysLogger("Cordys.Integrator.ApplicationConnector.Monitor");

    private String logicalProcessName = null;

    private int tuple;

    private Vector arguments = new Vector();

    private Vector argsForPrinting = new Vector();

    private int exitValue = 0; // no exit value available

    private OSProcessWatcher watcher = null;

    private int processId = -1;

    private boolean hasExited;

    private int workerprocessNode;

    private InputStreamReader errorInputStream;

    ProcessHandle(int tuple, OSProcessWatcher watcher)
    {
        this.tuple = tuple;
        this.watcher = watcher;
        workerprocessNode = Find.firstMatch(this.tuple, "<tuple><old><workerprocess>");
        logicalProcessName = Node.getDataElement(workerprocessNode, "name", "");
        reset();
    }

    /**
     * Reset the ProcessHandle to "no current process available"
     */
    private void reset()
    {
        process = null;
        setState("", false, -1);
        exitValue = 0;
    }

    /**
     * Add an argument which is needed when starting the process to the argument list
     * 
     * @param argument
     */
    void addArgument(String argument)
    {
        addArgument(argument, false);
    }

    /**
     * Add an argument which is needed when starting the process to the argument list
     * 
     * @param argument
     * @param encoded
     */
    void addArgument(String argument, boolean encoded)
    {
        arguments.addElement(argument);
        if (encoded) {
            // The decoded form is kept only for logging, so encoded arguments never appear raw in
            // the startup log message.
            argsForPrinting.addElement(new String(UTFEncode.decode(argument)));
        } else {
            argsForPrinting.addElement(argument);
        }
    }

    /**
     * Remove all arguments which have been set.
     */
    void removeArguments()
    {
        arguments.clear();
        argsForPrinting.clear();
    }

    /**
     * Returns the last argument in argument list
     * 
     * @return last argument
     */
    String getLastArgument()
    {
        // Assumes at least one argument was added; an empty list throws
        // ArrayIndexOutOfBoundsException.
        return (String) arguments.elementAt(arguments.size() - 1);
    }

    /**
     * Start a new SOAP processor process with the arguments set previously. After the process has
     * been started, this ProcessHandle can provide information about the started process.
     */
    void startProcess()
    {
        // Both lists grow in step through addArgument, so index i refers to the same argument in
        // each. At least one argument must be present, because element 0 is read without a check.
        String[] encodedArgs = new String[arguments.size()];
        arguments.copyInto(encodedArgs);

        String strEncodedArgs = encodedArgs[0];
        String[] args = new String[argsForPrinting.size()];
        argsForPrinting.copyInto(args);
        String strArgs = args[0];

        for (int i = 1; i < encodedArgs.length; i++) {
            strEncodedArgs = strEncodedArgs + " " + encodedArgs[i];
        }

        // The last argument is left out of the logged command line
        for (int i = 1; i < args.length - 1; i++) {
            strArgs = strArgs + " " + args[i];
        }

        String osName = System.getProperty("os.name");
        try {
            // On Windows the joined string is passed to exec and split again there, so arguments
            // containing spaces would be split apart. Elsewhere the array form keeps each argument
            // intact.
            if (osName.toLowerCase().startsWith("windows")) {
                if (monitorLogger.isDebugEnabled()) {
                    monitorLogger.debug("Starting process '" + strArgs + "'");
                }
                process = Runtime.getRuntime().exec(strEncodedArgs);
            }
            else {
                if (monitorLogger.isDebugEnabled()) {
                    monitorLogger.debug("Starting process '" + strArgs + "'");
                }
                process = Runtime.getRuntime().exec(encodedArgs);
            }
        }
        catch (Throwable t) {
            CordysAlert alert = new CordysAlert(IntegratorAlerts.PS_NO_START,
                new String[] { logicalProcessName });
            alert.publish();
            if (monitorLogger.isErrorEnabled()) {
                monitorLogger.error(
                    "Failed to start the SOAP Processor " + logicalProcessName,
                    t);
            }
            t.printStackTrace();
            return;
        }

        // The error reader is kept in a field because isRunning later asks it for the error text
        // once the process ends. Both streams must be drained, or a child that fills its pipe
        // buffer can block.
        errorInputStream = new InputStreamReader(process.getErrorStream(),
                logicalProcessName, true, this);
        errorInputStream.start();
        new InputStreamReader(process.getInputStream(), logicalProcessName,
                false, this).start();

        // Change state from "new" to "starting", also remember that the
        // process is running now
        setState("Starting", false, -1);
        CordysAlert alert = new CordysAlert(IntegratorAlerts.PS_STARTED,
            new String[] { logicalProcessName });
        alert.publish();
        if (monitorLogger.isInfoEnabled()) {
            monitorLogger.info(
                "Started the SOAP Processor " + logicalProcessName);
        }
    }

    /**
     * Returns the process which is related to this ProcessHandle, if it exists.
     * 
     * @return current process, null if not available
     */
    Process getProcess()
    {
        return process;
    }

    OSProcessWatcher getWatcher()
    {
        return watcher;
    }

    /**
     * check whether a process related to ProcessHandle is running or not
     * 
     * <p>
     * <b>Important note concerning the use if this method</b>
     * <p>
     * An IllegalThreadStateException occurs when you call <code>exitValue</code> when the process
     * is still running. This is used to test whether the process has finished or not.
     * 
     * @return true if the process is still running
     */
    boolean isRunning()
    {
        if (process == null) {
            setState("", hasExited, processId);
            return false;
        }

        // Once an exit has been recorded, the exit code is not read again. This prevents a second
        // alert and a second status write for the same exit.
        if (hasExited)
            return false;

        try {
            // exitValue throws IllegalThreadStateException while the child is still alive; that
            // exception is how "still running" is detected below.
            exitValue = process.exitValue();

            // The process has been terminated, find out why.
            String errorInformation = errorInputStream.getErrorInformation();
            if (monitorLogger.isErrorEnabled()) {
                monitorLogger.error("Process stopped with exit value : "
                        + exitValue + ".  Error is : \n" + errorInformation);
            }

            // The values -14 to -11 are treated as known startup failures: they get a specific
            // status and no crash alert. Any other exit code counts as a crash unless the monitor
            // is shutting down.
            if (exitValue == -14) {
                setState("Configuration Error", true, -1);
            }
            else if (exitValue == -13) {
                setState("Connection Error", true, -1);
            }
            else if (exitValue == -12) {
                setState("Connection Error", true, -1);
            }
            else if (exitValue == -11) {
                setState("Unknown Error", true, -1);
            }
            else {
                setState("Stopped", true, -1);
                if (!MonitorService.isShuttingDown()) {
                    CordysAlert alert = new CordysAlert(IntegratorAlerts.SP_CRASHED,
                        new String[] { logicalProcessName, errorInformation });
                    alert.publish();
                    if (monitorLogger.isFatalEnabled()) {
                        monitorLogger.fatal("SOAP Processor " + logicalProcessName
                                + " crashed.\n" + errorInformation);
                    }
                }
            }

            // The error text is written after the status so the tuple pushed last holds both
            // values.
            setErrorInformation(errorInformation);
            return false;

        }
        catch (IllegalThreadStateException itse) {
            // The process is still running
        }

        return true;
    }

    /**
     * Answer if the process already exited and if no other process started
     * 
     * @return true if the process has exited
     */
    boolean hasExited()
    {
        return hasExited;
    }

    /**
     * Every state change rewrites the status element of the shared tuple and pushes the whole
     * tuple to the watcher, so watcher must be non-null before reset runs in the constructor.
     */
    private void setState(String newState, boolean newHasExited, int newProcessId)
    {
        Node.setDataElement(workerprocessNode, "status", newState);
        hasExited = newHasExited;
        processId = newProcessId;

        // Push the updated information to the watcher
        watcher.updateInformation(null, tuple);
    }

    private void setErrorInformation(String errorInformation)
    {
        Node.setDataElement(workerprocessNode, "error", errorInformation);

        // Push the information as well
        watcher.updateInformation(null, tuple);
    }

    void setProcessId(int newProcessId)
    {
        processId = newProcessId;
    }

    int getProcessId()
    {
        return processId;
    }

    /**
     * Method that kills a process which is related to this process handle
     */
    void kill()
    {
        // The stopped alert is published even when no process was running.
        CordysAlert alert = new CordysAlert(IntegratorAlerts.PROCESSOR_STOPPED,
            new String[] { logicalProcessName });
        alert.publish();
        if (monitorLogger.isInfoEnabled()) {
            monitorLogger.info(
                "SOAP Processor " + logicalProcessName + " Stopped.");
        }

        // Process was not running at all
        if (process == null && processId < 0) {
            // This case is reached only when nothing was started and no native id was set.
            reset();
            return;
        }

        // Process was already killed/finished by itself
        if (hasExited) {
            reset();
            return;
        }

        // A native id is preferred because it is set separately from the exec'd Process object;
        // Process.destroy is used only when no positive id is known.
        if (processId > 0) {
            // The process id is known, kill it natively
            Native.killProcess(processId, true);
        }
        else if (process != null) {
            // Otherwise destroy the process started with Runtime exec
            process.destroy();
        }
        reset();
    }

    /*
     * A pipe for the process broke in either the error or input stream. This
     * usually signifies that the process has been terminated. Therefore we
     * check whether this is the case and if so take appropriate measures.
     */
    public void pipeBroken(boolean fromError)
    {
        // This call is made for either stream. isRunning records the exit if the child is gone and
        // does nothing if it is still alive.
        isRunning();
    }
}
