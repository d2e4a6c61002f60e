package com.valmeren.web.isapi;

import com.valmeren.management.IManagedComponent;
import com.valmeren.management.counters.CounterFactory;
import com.valmeren.management.counters.ITimerEventValueCounter;

/**
 * This abstract class must be extended by every Web application.
 */
public abstract class WebApplication {

    static Class webApplicationClass;

        //*************************
        // ATTRIBUTES
        //*************************
        private IManagedComponent           m_managedComponent;
        private ITimerEventValueCounter     m_requestHandlingDurationCounter;


        //*************************
        // METHODS
        //*************************

        /**
         * Creates a managed component for this web application as a subcomponent of the provided component.
         * Sets the web application as the object of the created component. Also places the subcomponent in
         * the m_managedComponent field. This method can only be called one time: in the Engine level creation code.
         * @param parentComponent The component to create the managed component as a subcomponent of.
         * @return The managed component.
         */
final IManagedComponent createManagedComponent(IManagedComponent parentComponent) {

                // Only the engine calls this, once per cached instance.
                assert m_managedComponent == null;

                m_managedComponent = parentComponent.createSubComponent(getManagedComponentType(), getName(), getDescription(), this);
                createPerformanceCounters(m_managedComponent);

                // Subclasses overriding createPerformanceCounters must call the super method or
                // this counter stays null.
                assert m_requestHandlingDurationCounter   != null : new StringBuffer("Some class in the hierarchy of '").append(this.getClass().getName()).append("' did not call super.createPerformanceCounters");
                return m_managedComponent;
        }

        /**
         * Creates all performances counters for this component. Must be called by all overriding methods.
         * @param managedComponent The component under which to create performance counters.
         */
        protected void createPerformanceCounters(IManagedComponent managedComponent) {
                // Uses the field set just before in createManagedComponent, so it must not run
                // before that assignment.
                m_requestHandlingDurationCounter = (ITimerEventValueCounter) m_managedComponent.createPerformanceCounter("requestHandlingDuration", "Tracks the duration and frequency of request handling",
                       CounterFactory.TIMER_EVENT_VALUE_COUNTER);
        }

        /**
         * Returns the managed component representing this Web application. This method can only be called
         * after createManagedComponent has been invoked.
         * @return See method description.
         */
        protected final IManagedComponent getManagedComponent() {
                return m_managedComponent;
        }

        /**
         * Returns a name to be used in the string representation of this component.
         * The default implementation returns 'this.getClass().getName()'.
         * @return See method description.
         */
        protected String getName() {
                return this.getClass().getName();
        }

        /**
         * Returns a description to be used in the string representation of this component.
         * The default implementation returns 'Web application'.
         * @return See method description.
         */
        protected String getDescription() {
                return "Web application";
        }

        /**
         * Returns a type string for the managed component. Called during 'createManagedComponent'.
         * The default implementation returns 'WebApplication'.
         * @return See method description.
         */
        protected String getManagedComponentType() {
                return "WebApplication";
        }




   /**
    * This method will be called by the extension control block to handle the
    * incoming request. Executes the service method and tracks the duration
    * and frequency of service method calls.
    * @param ecb An extension control block. This object
    * contains information about the request and gives
    * access to the response stream. The request and
    * response streams are provided, so the Web application
    * can generate html or XML for the client.
    */
        final void handleExtensionControlBlock( ExtensionControlBlock ecb ) {

        if(ExtensionControlBlock.isapiLogger.isDebugEnabled())
            ExtensionControlBlock.isapiLogger.debug(new StringBuffer("Invoking the '")
                    .append(this.getClass().getName())
                    .append("' Web application.").toString());

        // If service throws, finish is skipped and that call is not recorded in this counter.
        // The counter is null when the engine could not create the managed components.
        long startTime = m_requestHandlingDurationCounter != null ? m_requestHandlingDurationCounter.start() : 0;
                service( ecb );
                if (m_requestHandlingDurationCounter != null)
                        m_requestHandlingDurationCounter.finish(startTime);
        }


   /**
    * This method is responsible for handling the incoming request.
    * @param ecb An extension control block. This object
    * contains information about the request and gives
    * access to the response stream. The request and
    * response streams are provided, so the Web application
    * can generate html or XML for the client.
    */
 protected abstract void service( ExtensionControlBlock ecb );




    /**
     * A Web application can decide to send the response back to the client
     * a later time. In that case the extension control block is not finished
     * when the service method returns; the Web application has to call
     * finished() itself.
     * @return true if the Web application will decide when the response is
     * returned back to the client, false otherwise.
     * @see com.valmeren.web.isapi.ExtensionControlBlock#finished
     */
 protected boolean isAsynchronous() {

        // Returning true makes the application responsible for calling finished, or the block is
        // never released and a waiting engine thread never wakes.
        return false;
    }



        /**
         * A web application has finished handling a request. This implementation sends
         * the response header to the client if that was not done yet and finishes the
         * extension control block.
         * <P>
         * If you need to know when the application is finished with the request
         * you need to override this method.
         * @param ecb The extension control block that represents the request.
         */
public void finished(ExtensionControlBlock ecb) {
            // The header has to be set before finishing
            if(!(ecb.getResponse().isHeaderSendToClient()))
                ecb.getResponse().setResponseHeader(ecb.getResponse().getHeader());
            // Finishing twice is a logged no-op, since the block checks its handle first.
            ecb.finished( );
        }









    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException notFound) {
            throw new NoClassDefFoundError(notFound.getMessage());
        }
    }
}
