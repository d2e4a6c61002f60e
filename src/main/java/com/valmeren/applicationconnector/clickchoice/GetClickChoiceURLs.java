/*
 * Asks the XML store, as the given user, for the context root folder with detail and recursion,
 * and returns handles of every url element in the response. It relies on ClickChoiceConnector.open
 * having set the static connector and xmlStore first. The request is deleted after sending, but
 * the response is left in place because the returned handles point into it. Null is returned after
 * any of the three exception types caught here.
 */
package com.valmeren.applicationconnector.clickchoice;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.exception.TimeoutException;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

public class GetClickChoiceURLs {
    private ClickChoiceConnector clickChoiceConnector;
    static CordysLogger clickChoiceLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.ClickChoice");

    public GetClickChoiceURLs(ClickChoiceConnector clickChoiceConnector) {
        this.clickChoiceConnector = clickChoiceConnector;
    }
    public int[] getURLs(String userName) {
        try {
            // connector and xmlStore are static fields of ClickChoiceConnector, read here through
            // the instance.
            int envelope = this.clickChoiceConnector.connector.createSOAPMessage(ClickChoiceConnector.xmlStore, null);
            int method = this.clickChoiceConnector.connector.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "GetCollection");
            // The header user element is set before the method is attached, so the store answers
            // for userName.
            int user = Find.first(Node.getParent(envelope), "user");
            Node.setDataElement(Node.getParent(user), "user", userName);
            int folder = this.clickChoiceConnector.connector.getDocument().createElement("folder", method);
            // Appending to an empty StringBuffer gives exactly contextRoot.
            Node.setDataElement(method, "folder", new StringBuffer().append(ClickChoiceConnector.contextRoot).toString());
            Node.setAttribute(folder, "detail", "true");
            Node.setAttribute(folder, "recursive", "true");
            // Appends a copy of the method; the original method and its own envelope are then
            // deleted.
            Node.duplicateAndAppendToChildren(method, method, envelope);
            Node.delete(Node.getRoot(method));
            int respenvelope = this.clickChoiceConnector.connector.sendAndWait(envelope);
            // Only the request document is deleted; respenvelope must outlive this method for the
            // returned handles to stay valid.
            Node.delete(Node.getRoot(envelope));
            return Find.match(respenvelope, "?<url>");
        } catch (ExceptionGroup exceptionGroup) {
            if (clickChoiceLogger.isErrorEnabled()) {
                clickChoiceLogger.error("Exception.", exceptionGroup);
            }
            exceptionGroup.printStackTrace();
        } catch (DirectoryException directoryException) {
            if (clickChoiceLogger.isErrorEnabled()) {
                clickChoiceLogger.error("Directory Exception.", directoryException);
            }
        } catch (TimeoutException timeoutException) {
            if (clickChoiceLogger.isErrorEnabled()) {
                clickChoiceLogger.error("TimeoutException.", timeoutException);
            }
        }
        // Exceptions other than the three caught types propagate to the caller instead of reaching
        // this return.
        return null;
    }
}
