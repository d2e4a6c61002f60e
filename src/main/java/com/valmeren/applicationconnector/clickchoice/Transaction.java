package com.valmeren.applicationconnector.clickchoice;

import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.BodyBlock;
import com.valmeren.xml.nom.Node;

/**
 * Serves the click-choice requests of one SOAP transaction: GetContextItems answers the context
 * items stored for the url in the request, GetClickChoiceURLs the urls stored under the context
 * root. Both are read from the XML store as the requesting user.
 */
class Transaction implements ApplicationTransaction {
    private ClickChoiceConnector clickChoiceConnector;

    Transaction(ClickChoiceConnector clickChoiceConnector) {
        this.clickChoiceConnector = clickChoiceConnector;
    }

    public void commit() {
    }

    public void abort() {
    }

    public boolean canProcess(String type) {
        return "ClickChoice".equals(type);
    }

    public boolean process(BodyBlock request, BodyBlock response) {
        String methodName = Node.getLocalName(request.getXMLNode());
        String user = request.getSOAPTransaction().getUserCredentials().getName();
        int[] results;
        if ("GetContextItems".equals(methodName)) {
            GetContextItems contextItems = new GetContextItems(request.getXMLNode(), response,
                    ClickChoiceConnector.contextRoot, user, request, clickChoiceConnector);
            String url = contextItems.prepareURL();
            if (url == null) {
                return false;
            }
            results = contextItems.getResponseItems(url);
            if (results == null) {
                return false;
            }
        } else if ("GetClickChoiceURLs".equals(methodName)) {
            results = new GetClickChoiceURLs(clickChoiceConnector).getURLs(user);
            if (results == null) {
                response.createSOAPFault("Server.Exception", "Unable to get response from XMLStore service");
                return false;
            }
        } else {
            response.createSOAPFault("Client.InvalidRequest", "Unknown method " + methodName);
            return false;
        }
        for (int i = 0; i < results.length; i++) {
            Node.appendToChildren(Node.duplicate(results[i]), response.getXMLNode());
        }
        return true;
    }
}
