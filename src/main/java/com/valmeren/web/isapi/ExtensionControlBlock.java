package com.valmeren.web.isapi;

import com.valmeren.management.counters.ITimerEventValueCounter;
import com.valmeren.util.alert.CordysAlert;
import com.valmeren.util.alert.IntegratorAlerts;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.util.threadpool.Work;

import java.util.HashMap;
import java.util.Map;

/**
 * ExtensionControlBlock encapsulates all functionality provided by the
 * Microsoft ECB structure.
 * <P>
 * ExtensionContrlBlock implements the Work interface and therefore can be
 * added toa dispatcher.
 * @see com.valmeren.util.threadpool.Work
 */
public class ExtensionControlBlock implements Work {

    //*************************
    // ATTRIBUTES
    //*************************
/** Log messages as ISAPI category: Not localized. */ static final CordysLogger isapiLogger       = CordysLogger.getCordysLogger("Cordys.Integrator.Gateway.ISAPI");

    /** The handle the ISAPI host gave for this request. */ private long    nativeHandle;

    /** The request part of this extension control block. */ private Request request;
    /** The response part of this extension control block. */ private Response response;
    /** Whether the request is handled on the engine thread. */ private boolean isInSynchronousEngine;

    /** Makes the execute method execute only once. */ private boolean firstCallToExecute = true;
    /** Wake up notifier. */ private boolean webApplicationHasFinished = false;
    /** The Web application that is handling the request. */ private WebApplication webApplication;
    /** Collection of all data that was associated with the request, keyed by the class of the WebApplication that owns it. */ private Map m_associatedData;
    /** Tracks the duration and frequency of requests. */ private ITimerEventValueCounter m_requestDurationCounter;
    /** Value exchanged between the request start and end. */ private long m_startTime;

    /**
     * Holds a Class reference at package level; nothing in this class assigns it.
     */
    static Class extensionControlBlockClass;




    //*************************
    // CONSTRUCTORS
    //*************************
    /**
     * Creates the extension control block for the given native handle.
     */
    ExtensionControlBlock(long nativeHandle, boolean isInSynchronousEngine, ITimerEventValueCounter requestDurationCounter) {

        this.nativeHandle = nativeHandle;
        this.request = new Request( this );
        this.response = new Response( this );
        this.isInSynchronousEngine = isInSynchronousEngine;

        m_requestDurationCounter = requestDurationCounter;
        // The start value must be handed back to finish in execute to record the request duration.
        if (m_requestDurationCounter != null) {
            m_startTime = m_requestDurationCounter.start();
        }
    }




    //*************************
    // METHODS
    //*************************
    /**
     * Used by the engine to set the web application that is handling the request.
     */
    void setWebApplication(WebApplication webApplication) {
        // The engine sets the web application exactly once, right after construction and before
        // execute.
        assert webApplication != null;
        assert this.webApplication == null;
        this.webApplication = webApplication;
    }


    /**
     * Returns the Web application that is handling the request associated with this
     * extension control block.
     */
    public WebApplication getWebApplication() {

        return webApplication;
    }




    /**
     * Runs the Web application and sends the result back to the client by writing it to
     * the response.
     */
    public void execute() {

        // Only execute one time
        if (!firstCallToExecute) return;
        // Cleared before any work so a second execute, from the dispatcher or the engine thread,
        // does nothing.
        firstCallToExecute = false;

        try {
            if (isapiLogger.isDebugEnabled()) {
                String queryString = this.getQueryString();
                String url = this.getPathInfo();
                if (queryString != null && queryString.length() > 0) {
                    url = new StringBuffer().append(url).append("?").append(queryString).toString();
                }
                isapiLogger.debug(new StringBuffer("Handling extension control block for url '")
                                                   .append(url)
                                                   .append("'").toString());
            }


            // The Web application has work to do and has to
            // send the response back to the client
            webApplication.handleExtensionControlBlock( this );
            // Synchronous applications are finished here; asynchronous ones must call finished
            // themselves.
            if ( ! webApplication.isAsynchronous() ) {

                this.finished();

        // The Web application will send the response back a later
        // time, so the extension control block must wait until the finished
        // method is called
            } else if ( isInSynchronousEngine ) {
                // Only a block run on the engine thread blocks here; on a dispatcher thread
                // execute returns and the application finishes later.
                this.suspendEngineThread();
            }

            // For asynchronous applications on a dispatcher thread this records only the time
            // until service returned.
            if (m_requestDurationCounter != null) {
                m_requestDurationCounter.finish(m_startTime);
            }
        } catch (ThreadDeath td) {
            // ThreadDeath is rethrown so a stopped thread still terminates instead of being
            // reported as an application failure.
            throw td;
        } catch (Throwable ex) {
            CordysAlert alert = new CordysAlert(IntegratorAlerts.WEB_APP_NORUN, new String[] {this.getPathInfo()}, new Exception(ex));
            alert.publish();
            if (isapiLogger.isErrorEnabled()) {
                isapiLogger.error(new StringBuffer("The Web application could not be run for '")
                                                    .append(this.getPathInfo())
                                                    .append("'").toString(), ex);
            }
            // If the application already finished the block, this write and finished are ignored
            // because the handle is zero.
            getResponse().write("<HTML>Error: web application could not be executed.</HTML>");
            this.finished();
        }
    }




    /**
     * This method generates the name of the Java class of the Web application from the PathInfo.
     * exception UnsupportedOperationException when the path cannot be accepted and className is "".
     * return The name of the Web application class.
     */
    String getWebApplicationClassName( ) {
        // Examples: /cordys/cwform.eib gives cordys.cwform, /x/MyWebApplication.wcp gives
        // MyWebApplication, and /a/b.xyz uses property com.valmeren.web.isapi.extension.xyz.
        String pathInfo = this.getPathInfo();
        // Assume it points to a WCP
        String className = "";
        int startClassName = 0;
        int endClassName = pathInfo.length();
        if (pathInfo.endsWith(".wcp")) {
            // lastIndexOf returns -1 for a path without a slash, and the +1 below then starts at
            // 0.
            startClassName  = pathInfo.lastIndexOf('/');
            // Drops the four characters of ".wcp".
            endClassName = endClassName - 4;
            className = pathInfo.substring(startClassName + 1, endClassName);
        }

// Assume it points to an EIB folder; convert path to class name
        else if (pathInfo.endsWith(".eib")) {
            if (pathInfo.startsWith("/"))
                startClassName = 1;
            endClassName = endClassName - 4;
            className = pathInfo.substring(startClassName, endClassName);
            className = className.replace('/', '.');
        }

// Check type of request; based on file type
        else {
            int index = pathInfo.lastIndexOf( "." );
            // A dot at position 0 or none at all means there is no usable extension.
            if ( index <= 0 )
                throw new UnsupportedOperationException("Path '" +pathInfo+"' does not have an extension");
            String extension = pathInfo.substring( index+1, pathInfo.length() );
            className =  EIBProperties.getProperty("com.valmeren.web.isapi.extension." +
                                                    extension );
            if ( className == null ) {
                throw new UnsupportedOperationException("Extension '" +extension+
                            "' cannot be mapped to a web application class name");
            }
        }

        return className;
    }




    /**
     * Returns the request part of the extension control block.
     * <P>
     * @return the Request object associated with this extension control block.
     */
    public Request getRequest( ) {

        return request;
    }




    /**
     * Returns the response part of the extension control block.
     * <P>
     * @return the Response object associated with this extension control block.
     */
    public Response getResponse( ) {

        return response;
    }



    /**
     * set the response headers.
     */
    int setResponseHeader(String header)
    {
      // Every native call is guarded by checkFinished, since the handle is zeroed once finished
      // and must not be passed to native code again.
      if ( this.checkFinished()) {
            return 0;
        }
        return setResponseHeader(nativeHandle, header);
    }
    // Methods delegated to the response object
    String getMethod( ) {

        if ( this.checkFinished()) {
            return null;
        }
        return getMethod(nativeHandle);
    }

    String getQueryString( ) {

        if ( this.checkFinished()) {
            return null;
        }
        return getQueryString(nativeHandle);
    }

    String getPathInfo( ) {

        if ( this.checkFinished()) {
            return null;
        }
        return getPathInfo( nativeHandle );
    }

    String getPathTranslated( ) {

        if ( this.checkFinished()) {
            return null;
        }
        return getPathTranslated( nativeHandle );
    }

    void writeClient( byte[] data ) {

        if ( this.checkFinished()) {
            return;
        }
        writeClient( nativeHandle, data );
    }


    // Delegated client server variables

    /**
     * This method retrieves server variables.
     * @param variableName The variable name to retrieve.
     * @return The value for the name (may be null)
     */
    String getServerVariable(String variableName) {

        if ( this.checkFinished()) {
            return null;
        }
        return getServerVariable(nativeHandle, variableName);
    }


        /**
         * Read the data send by the client.
         * @result the data send by the client.
         * @see  com.valmeren.web.isapi.Request#binaryRead
         */
        byte[] readData() {

        if ( this.checkFinished()) {
            return new byte[0];
        }
        return readData(nativeHandle);
    }

    /**
     * Get the total number of bytes from a form.
     */
    int getTotalBytes() {

        if ( this.checkFinished()) {
            return 0;
        }
        return getTotalBytes(nativeHandle);
    }



    /**
     * Terminates the extension control block.
     */
    void finished( ) {

        if ( this.checkFinished()) {
            return;
        }
        // The native call ends the request; the handle is cleared afterwards so every later call
        // on this block becomes a logged no-op.
        finished( nativeHandle );

        // Notify the sleeping engine thread
        if (webApplication != null && webApplication.isAsynchronous() && isInSynchronousEngine)
            resumeEngineThread();

        // Set the nativeHandle attribute to null
        nativeHandle = 0;
    }

    public boolean getClientConnectionStatus(){
    if(checkFinished())
        return false;
        String connectionEndpoint = isClientConnected(nativeHandle);
        // The native call returns an endpoint string; any non-empty value is taken as connected.
        if(connectionEndpoint.length()>0)
            return true;
        return false;

    }

    /**
     * Associates a piece of data with this extension control block. Each extension control block can have associated data for multiple Web applications.
     * @param webApplicationClass Identifies the Web application class associated with this data. Must be a non-null value.
     * @param dataToAssociate The data to be associated with this extension control block. Must be a non-null value.
     * @see #getAssociatedData
     */
    public void setAssociatedData(Class webApplicationClass, Object dataToAssociate) {
        assert webApplicationClass != null;
        assert dataToAssociate != null;

        // The map is created lazily because most requests carry no associated data.
        if (m_associatedData == null) {
            m_associatedData = new HashMap();
        }
        Object previousData = m_associatedData.put(webApplicationClass, dataToAssociate);
        // Each web application class may associate data only once per block.
        assert previousData == null;
    }


    /**
     * Returns the data associated with this extension control block for the specified Web application class.
     * @param webApplicationClass Identifies the Web application class associated with this data.
     * @return The object given to setAssociatedData for the corresponding value of webApplicationClass, or null if setAssociatedData was never called for for this value of webApplicationClass.
     * @see #setAssociatedData
     */
    public Object getAssociatedData(Class webApplicationClass) {
        return m_associatedData == null ? null : m_associatedData.get(webApplicationClass);
    }



    //***************************************************
    // PRIVATE METHODS
    //***************************************************

    /**
     * This method is used by the engine to suspend the engine thread.
     */
    private synchronized void suspendEngineThread() {
        boolean interrupted = false;
        // Loops on the flag so spurious wakeups and interrupts do not end the wait before
        // resumeEngineThread has run.
        while (!webApplicationHasFinished) {
            try {
                this.wait();
            } catch (InterruptedException ie) {
                // Keep waiting; the interruption is restored once the wait is over
                interrupted = true;
            }
        }
        if (interrupted) {
            // Restores the interrupt status swallowed while waiting so the caller can still see
            // it.
            Thread.currentThread().interrupt();
        }
    }


    /**
     * This method is used by the worker thread to wake up the engine thread.
     */
    private synchronized void resumeEngineThread() {
        // Necessary for spurious wakeups
        webApplicationHasFinished = true;
        // The flag is set under the same lock before notifying, so a resume that comes before the
        // wait is not lost.
        this.notifyAll();
    }


    /**
     * This method checks if the finished method has alread been called.
     */
    private boolean checkFinished() {

        // A zero handle is the finished marker set by finished.
        if ( nativeHandle == 0 ) {
            if (isapiLogger.isErrorEnabled()) {
                isapiLogger.error("ExtensionControlBlock already finished");
            }
            return true;
        }
        return false;
    }

/**
 * This method prints the message passed in
 * with trace.
 * @param text The text to trace
 */
void trace(String txt){
    isapiLogger.info(txt);
    // Sends the text to the host as well, even when the handle is already zero.
    traceNative(nativeHandle, txt);

}


    //*************************
    // HOST METHODS
    //*************************
    // Accessors for the extension control block behind the given handle; they hand on to the
    // ISAPI host (ISAPIHost) that handed the handle to the engine.
    private String getMethod(long handle) { return ISAPIHost.getMethod(handle); } //lpecb
    private String getQueryString(long handle) { return ISAPIHost.getQueryString(handle); } //lpecb
    private String getPathInfo(long handle) { return ISAPIHost.getPathInfo(handle); } //lpecb
    private String getPathTranslated(long handle) { return ISAPIHost.getPathTranslated(handle); } //lpecb
    private String getServerVariable(long handle,String variableName) { return ISAPIHost.getServerVariable(handle, variableName); }
    private byte[] readData(long handle) { return ISAPIHost.readData(handle); }
    private void writeClient(long handle, byte[] data) { ISAPIHost.writeClient(handle, data); } //lpecb
    private int getTotalBytes(long handle) { return ISAPIHost.getTotalBytes(handle); } //LPECB
    private void finished(long handle) { ISAPIHost.finished(handle); } //lpecb
    private String  isClientConnected(long handle) { return ISAPIHost.isClientConnected(handle); }//lpecb
    private int setResponseHeader(long handle, String header) { return ISAPIHost.setResponseHeader(handle, header); }
    static void traceNative(long nativeHandle, String txt) { ISAPIHost.trace(nativeHandle, txt); }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException notFound) {
            // Turns a missing class into an Error, so callers need not handle a checked exception.
            throw new NoClassDefFoundError(notFound.getMessage());
        }
    }

}
