/*
 * Serves one context-content request. prepareURL reads the url from the request node, and its
 * result is passed to getResponseItems. getResponseItems fetches folder root+url from the XML
 * store as the given user, removes items the caller may not reach, and returns the remaining
 * element nodes. On every failure a SOAP fault with an error code and description is written into
 * the response block and null is returned, so callers treat null as "fault already reported".
 * checkForSecurity relies on CheckRelationsAccess and the connector's Registration to decide which
 * target URLs stay.
 */
package com.valmeren.applicationconnector.clickchoice;

import com.valmeren.soap.BodyBlock;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

class GetContextItems {
    private int requestNode;
    private BodyBlock response;
    private BodyBlock request;
    private String root;
    private String user;
    private ClickChoiceConnector clickChoiceConnector;

    static CordysLogger clickChoiceLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.ClickChoice");

    /**
     * root is prepended to the requested url to form the XML store folder path.
     */
    public GetContextItems(int requestNode, BodyBlock response, String root, String user, BodyBlock request, ClickChoiceConnector clickChoiceConnector) {
        this.requestNode = requestNode;
        this.response = response;
        this.root = root;
        this.user = user;
        this.request = request;
        this.clickChoiceConnector = clickChoiceConnector;
    }

    public String prepareURL() {
        int url = Find.first(requestNode, "url");
        // A return of 0 means the request has no url element. This case and an empty url give the
        // same error code but different fault strings.
        if (url == 0) {
            int fault = response.createSOAPFault("Client.InvalidRequest", "url tag not specified");
            Node.getDocument(fault).createTextElement("errorcode", "WCP-5-0002", fault);
            Node.getDocument(fault).createTextElement("errordescription", "Incorrect request protocol", fault);
            return null;
        } else {
            String strURL = Node.getData(url);
            // An empty url element gives null data, and this case is reported like a missing tag.
            if (strURL == null) {
                int fault = response.createSOAPFault("Client.InvalidRequest", "url not specified");
                Node.getDocument(fault).createTextElement("errorcode", "WCP-5-0002", fault);
                Node.getDocument(fault).createTextElement("errordescription", "Incorrect request protocol", fault);
                return null;
            }
            return strURL;
        }
    }

    public int[] getResponseItems(String url) {
        try {
            int envelope = clickChoiceConnector.connector.createSOAPMessage(clickChoiceConnector.xmlStore, null);
            int method = clickChoiceConnector.connector.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "GetCollection");
            int user = Find.first(Node.getParent(envelope), "user");
            Node.setDataElement(Node.getParent(user), "user", this.user);
            int folder = clickChoiceConnector.connector.getDocument().createElement("folder", method);
            // For example, a root of "/r/" and a url of "x" request the folder "/r/x".
            Node.setDataElement(method, "folder", new StringBuffer().append(root).append(url).toString());
            // Unlike the other collection requests, no recursive attribute is set, so this asks
            // for only that folder's detail.
            Node.setAttribute(folder, "detail", "true");
            Node.duplicateAndAppendToChildren(method, method, envelope);
            Node.delete(Node.getRoot(method));
            int respenvelope = clickChoiceConnector.connector.sendAndWait(envelope);
            Node.delete(Node.getParent(envelope));
            // A store fault is copied into the response fault, with the store's code and string
            // plus a fixed error code.
            if (hasSOAPFault(respenvelope)) {
                String faultCode = Node.getData(Find.first(respenvelope, "SOAP:faultcode"));
                String faultString = Node.getData(Find.first(respenvelope, "SOAP:faultstring"));
                int fault = response.createSOAPFault(faultCode, faultString);
                Node.getDocument(fault).createTextElement("errorcode", "WCP-5-0003", fault);
                Node.getDocument(fault).createTextElement("errordescription", "Unable to get response from XMLStore service", fault);
                return null;
            }
            // Denied nodes are deleted from the response before the match below, so they are not
            // returned.
            checkForSecurity(respenvelope);
            return Find.match(respenvelope, "?<elements><element>");
        } catch (Exception exception) {
            if (clickChoiceLogger.isErrorEnabled())
                clickChoiceLogger.error("Exception.", exception);
            // Any exception becomes a Server.Exception fault that carries the exception text, and
            // the method then returns null.
            int fault = response.createSOAPFault("Server.Exception", exception.toString());
            Node.getDocument(fault).createTextElement("errorcode", "WCP-5-0004", fault);
            Node.getDocument(fault).createTextElement("errordescription", "Exception while getting folder details from XMLStore", fault);
        }
        return null;
    }

    private void checkForSecurity(int respenvelope) {
        // The source URL is the text of the first url element in the response.
        String sourceURL = Node.getData(Find.first(respenvelope, "url"));
        int targetURLs[] = Find.match(respenvelope, "?<targeturl>");
        for (int i = 0; i < targetURLs.length; i++) {
            String targetURL = Node.getData(targetURLs[i]);
            // The xpath node is found under the ancestor three levels above the targeturl. It is
            // duplicated so CheckRelationsAccess walks a copy.
            int temp = Find.first(Node.getParent(Node.getParent(Node.getParent(targetURLs[i]))), "xpath");
            int tempElement = Node.duplicate(temp);
            // The credentials of the request's SOAP transaction act as the access-control object
            // checked by the registration.
            CheckRelationsAccess cra = new CheckRelationsAccess(sourceURL, targetURL, tempElement, request.getSOAPTransaction().getUserCredentials(), clickChoiceConnector.getRegistration());
            if (!cra.hasAccess()) {
                // If the targeturl's parent is the last sibling, the whole ancestor three levels
                // up is deleted. Otherwise only the parent goes. For example, a lone denied target
                // removes its entire item.
                int nextsibling = Node.getNextSibling(Node.getParent(targetURLs[i]));
                if (nextsibling == 0) {
                    Node.delete(Node.getParent(Node.getParent(Node.getParent(targetURLs[i]))));
                } else {
                    Node.delete(Node.getParent(targetURLs[i]));
                }
            }
        }
    }

    private boolean hasSOAPFault(int envelope) {
        // Any SOAP:Fault element that Find.first locates in the envelope counts as a fault.
        int faultNode = Find.first(envelope, "SOAP:Fault");
        if (faultNode > 0)
            return true;
        return false;
    }
}
