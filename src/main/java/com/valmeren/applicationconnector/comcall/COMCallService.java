package com.valmeren.applicationconnector.comcall;

import com.valmeren.applicationconnector.outlook.Manager;
import com.valmeren.soap.ApplicationConnector;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.Processor;
import com.valmeren.soap.SOAPTransaction;

/**
 * SOAP connector for COM calls that shares one Manager across all transactions it creates.
 */
public class COMCallService extends ApplicationConnector {
    Manager manager;

    public COMCallService() {
    }

    public ApplicationTransaction createTransaction(SOAPTransaction trans) {
        return new Transaction(manager);
    }

    public void open(Processor processor) {
        // The new manager's scope is popped at once and marked released, so the first transaction
        // pushes a fresh scope.
        manager = new Manager();
        manager.pop();
        manager.setReleasedState(true);
    }
}
