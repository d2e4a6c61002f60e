package com.valmeren.applicationconnector.event;

import com.valmeren.soap.ApplicationConnector;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.Processor;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.spy.Spy;
import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Node;

/**
 * Implementation of an application connector for the event service.
 * 
 */
public class EventService extends ApplicationConnector {

    /**
     * The processor to which this application connector belongs.
     */
    private Processor processor;

    /**
     * Administration for this application connector.
     */
    private Administration administration;

    /**
     * Static, so there is one id per class load, shared by all transactions. Transaction uses it
     * to recognise this service's own GetAllSubscriptions request.
     */
    private static String eventServiceId = Native.createGuid();

    private boolean failoverEnabled = false;

    /**
     * Returns the event service transaction.
     * 
     * @see com.valmeren.soap.ApplicationConnector#createTransaction(com.valmeren.soap.SOAPTransaction)
     */
    public ApplicationTransaction createTransaction(SOAPTransaction soapTransaction) {
        return new Transaction(administration, processor, eventServiceId);
    }

    /**
     * Reads the directory and creates the administration.
     * 
     * @see com.valmeren.soap.ApplicationConnector#open(com.valmeren.soap.Processor)
     */
    public void open(Processor processor) {
        this.processor = processor;
        try {
            Spy.setBusy();
            // A failed directory read is only logged and opening continues. The busy mark is
            // cleared in finally either way.
            processor.getDirectory().read(processor.getConnector().getMiddleware().getName());
        } catch (Exception e) {
            if (Administration.eventserviceLogger.isErrorEnabled()) {
                Administration.eventserviceLogger.error("Unable to read the directory", e);
            }
        } finally {
            Spy.unsetBusy();
        }
        int configuration = getConfiguration();
        // A missing attribute means fail-over is off. The value is compared case-insensitively.
        this.failoverEnabled =
                Node.getAttribute(configuration, "failover", "false").equalsIgnoreCase(
                        "true");
        // Created after the directory read because, with fail-over on, the constructor looks up
        // the event service in the directory.
        administration = new Administration(eventServiceId, failoverEnabled);
    }
}
