/*
 * Connects click-choice context content to the platform. open takes the processor's connector and
 * registration, opens the connector if needed, and loads menu Application nodes from the XML store
 * as SYSTEM into a map keyed by URL. Each SOAP transaction gets a Transaction bound to this
 * instance. GetClickChoiceURLs and GetContextItems read the static connector and xmlStore set
 * here, so open must run before they send anything. Because those two fields are static, they are
 * shared by every instance and the most recent open sets them.
 */
package com.valmeren.applicationconnector.clickchoice;

import com.valmeren.connector.nom.Connector;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.security.ac.Registration;
import com.valmeren.soap.ApplicationConnector;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.Processor;
import com.valmeren.soap.SOAPFault;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.util.Hashtable;

public class ClickChoiceConnector extends ApplicationConnector {
    public static final String contextRoot = "/Cordys/WCP/Context Content/";
    /**
     * Has the same value as the folder literal written into the request in storeAllApplications.
     */
    public static final String menuRoot = "/Cordys/WCP/Menu/";
    final String connectorClient = "ContextClient";
    /**
     * Maps the URL text to an Integer handle of the Application node in the response. A repeated
     * URL overwrites the earlier entry.
     */
    private Hashtable applicationReferences = new Hashtable();
    private Registration registration;
    static Connector connector;
    /**
     * Set by storeAllApplications from a directory lookup, and null when the lookup finds no
     * service.
     */
    static String xmlStore;
    static CordysLogger clickChoiceLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.ClickChoice");

    public ClickChoiceConnector() {
    }

    /**
     * Errors while opening are logged, and a failed open leaves the connector without
     * application references.
     */
    public void open(Processor processor) {
        try {
            // connector and registration are assigned before storeAllApplications, which sends its
            // request through connector.
            connector = processor.getConnector();
            registration = processor.getRegistration();
            if (!connector.isOpen()) {
                connector.open();
            }
            // Loads the menu as "SYSTEM", which skips the user and version settings in
            // storeAllApplications.
            storeAllApplications("SYSTEM");
        } catch (Exception ex) {
            if (clickChoiceLogger.isErrorEnabled()) {
                clickChoiceLogger.error("Could not open ClickChoice connector: " + ex);
            }
        }
    }
    
    public void storeAllApplications(String userId) {
        try {
            // Looks up the node that serves GetCollection in the XML store namespace, and stops
            // before building a message if none is found.
            xmlStore = new LDAPDirectory().findSOAPNode("http://schemas.cordys.com/1.0/xmlstore", "GetCollection");
            if (xmlStore == null) {
                if (clickChoiceLogger.isErrorEnabled()) {
                    clickChoiceLogger.error("XMLStore Service Not found");
                }
                return;
            }
            int envelope = connector.createSOAPMessage(xmlStore, null);
            int method = connector.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "GetCollection");
            int folder = connector.getDocument().createElement("folder", method);
            Node.setDataElement(method, "folder", "/Cordys/WCP/Menu/");
            Node.setAttribute(folder, "detail", "true");
            Node.setAttribute(folder, "recursive", "true");
            // For a real user, the header user element is set and the folder requests that user's
            // version. For SYSTEM the message keeps its default user.
            if (!userId.equals("SYSTEM")) {
                int user = Find.first(Node.getParent(envelope), "user");
                Node.setDataElement(Node.getParent(user), "user", userId);
                Node.setAttribute(folder, "version", userId);
            }
            // The method is attached only after its folder element and attributes are complete.
            Node.appendToChildren(method, envelope);
            // The response replaces the request handle, so everything below reads the response.
            envelope = connector.sendAndWait(envelope);
            // A fault in the response becomes a SOAPFault exception, which the catch below logs,
            // and no applications are stored.
            if (hasSOAPFault(envelope)) {
                String faultCode = Node.getData(Find.first(envelope, "SOAP:faultcode"));
                String faultString = Node.getData(Find.first(envelope, "SOAP:faultstring"));
                throw new SOAPFault(faultCode, faultString);
            }
            // For example, two Application nodes where only one has url text produce one map
            // entry.
            int applications[] = Find.match(envelope, "?<Application>");
            if (applications != null) {
                for (int i = 0; i < applications.length; i++) {
                    int url = Find.first(applications[i], "url");
                    if (url > 0) {
                        String strURL = Node.getData(url);
                        // url elements with no text are skipped.
                        if (strURL != null)
                            applicationReferences.put(strURL, new Integer(applications[i]));
                    }
                }
            } else if (clickChoiceLogger.isWarningEnabled()) {
                clickChoiceLogger.warn("Could not find any Applications");
            }
            // When no applications were found, applications is null here; the exception that
            // follows is logged by the catch below.
            if (clickChoiceLogger.isDebugEnabled()) {
                clickChoiceLogger.debug(new StringBuffer().append("Found ").append(applications.length).append(" Applications").toString());
            }
        } catch (Exception exception) {
            if (clickChoiceLogger.isErrorEnabled()) {
                clickChoiceLogger.error("Could not load menu applications: " + exception);
            }
        }
    }

    public ApplicationTransaction createTransaction(SOAPTransaction soapTransaction) {
        return new Transaction(this);
    }

    Hashtable getApplicationReferences() {
        return applicationReferences;
    }

    public void close(Processor processor) {
        try {
            // Any failure while closing is ignored.
            connector.close();
        } catch (Exception ex) {
        }
    }

    private boolean hasSOAPFault(int envelope) {
        // Any SOAP:Fault element that Find.first locates in the envelope counts as a fault.
        int faultNode = Find.first(envelope, "SOAP:Fault");
        if (faultNode > 0)
            return true;
        return false;
    }

    Registration getRegistration() {
        return registration;
    }
}
