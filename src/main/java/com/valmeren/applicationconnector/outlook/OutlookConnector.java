/*
 * Connector entry point: open creates one Manager, pops it and marks it released, and
 * createTransaction hands that same manager to every Transaction, which pushes and releases it per
 * request.
 */
package com.valmeren.applicationconnector.outlook;

import com.valmeren.soap.ApplicationConnector;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.Processor;
import com.valmeren.soap.SOAPTransaction;

public class OutlookConnector extends ApplicationConnector {
    Manager manager;

    public OutlookConnector() {
    }

    public ApplicationTransaction createTransaction(SOAPTransaction trans) {
        return new Transaction(manager);
    }

    public void open(Processor processor) {
        manager = new com.valmeren.applicationconnector.outlook.Manager();
        manager.pop();
        manager.setReleasedState(true);
    }
}
