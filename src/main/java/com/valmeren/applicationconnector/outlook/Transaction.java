/*
 * Handles one SOAP request for the Outlook service. process reads the request element's local name
 * and, for sendForm or sendTask, copies the XML fields into an OutlookMessage or OutlookTask and
 * passes it to OutlookApplication. The shared Manager is pushed, when it is marked released,
 * before any COM object is created, and it is released in finally, so each request's Outlook
 * objects are freed whether the request succeeds or fails. A failure becomes a SOAP fault on the
 * response with an error code, and process returns false; otherwise it returns true.
 */
package com.valmeren.applicationconnector.outlook;

import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.BodyBlock;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

class Transaction implements ApplicationTransaction {
    /**
     * The connector's single manager, shared by every Transaction that createTransaction hands
     * out.
     */
    private Manager manager;
    static CordysLogger outlookLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.OutlookService");

    public Transaction(Manager manager) {
        this.manager = manager;
    }

    /**
     * Left empty; each item is sent or saved inside process itself.
     */
    public void commit() {
    }

    public void abort() {
    }

    /**
     * Matches only the exact, case-sensitive name "Outlook"; a null name gives false.
     */
    public boolean canProcess(String serviceName) {
        return "Outlook".equals(serviceName);
    }

    /**
     * Any local name other than sendForm or sendTask does nothing and returns true with the
     * response left untouched.
     */
    public boolean process(BodyBlock request, BodyBlock response) {
        int responseNode = response.getXMLNode();
        int requestNode = request.getXMLNode();

        if (outlookLogger.isInfoEnabled()) outlookLogger.info("Request received to OutLook Service is ..." + Node.writeToString(requestNode, true));
        // Fault detail elements below are created in this request document.
        Document doc = Node.getDocument(requestNode);
        int temp = 0;
        try {

            // The push must come before the OutlookApplication is created, so that its COM objects
            // fall under this push and are freed by the release in finally.
            if (manager != null && manager.getReleasedState()) {
                manager.push();
            }
            OutlookApplication outlookApp = new OutlookApplication(manager);
            String methodName = Node.getLocalName(requestNode);
            if (methodName != null && methodName.equals("sendForm")) {
                OutlookMessage message = new OutlookMessage();
                doc = Node.getDocument(requestNode);
                // Collects every emailId element under a to element; a null result is treated as
                // no recipients, which sendForm later rejects.
                int[] toRecepients = Find.match(requestNode, "?<to><emailId>");
                if (toRecepients != null) {
                    for (int i = 0; i < toRecepients.length; i++) {
                        message.addToRecipient(Node.getData(toRecepients[i]));
                    }
                }
                int[] ccRecepients = Find.match(requestNode, "?<cc><emailId>");
                if (ccRecepients != null) {
                    for (int i = 0; i < ccRecepients.length; i++) {
                        message.addCcRecipient(Node.getData(ccRecepients[i]));
                    }
                }
                int[] bccRecepients = Find.match(requestNode, "?<bcc><emailId>");
                if (bccRecepients != null) {
                    for (int i = 0; i < bccRecepients.length; i++) {
                        message.addBccRecipient(Node.getData(bccRecepients[i]));
                    }
                }
                int subject = Find.first(requestNode, "subject");
                // Find.first yields a positive node handle when the element exists; an absent
                // subject or body stays null and sendForm rejects it.
                if (subject > 0) {
                    String sub = Node.getData(subject);
                    message.setSubject(sub);
                }
                int body = Find.first(requestNode, "body");
                if (body > 0) {
                    String bod = Node.getData(body);
                    message.setBody(bod);
                }
                int messageClass = Find.first(requestNode, "messageClass");
                if (messageClass > 0) {
                    String messageClassName = Node.getData(messageClass);
                    message.setMessageClass(messageClassName);
                }
                // Text that is not a number throws NumberFormatException, which is answered with
                // WCP-5-0029. A number outside 0 to 2, e.g. "5", throws a plain Exception,
                // answered with WCP-5-0030. An empty value keeps the default of 1.
                int importance = Find.first(requestNode, "importance");
                if (importance > 0) {
                    String imp = Node.getData(importance);
                    if (imp != null && imp.length() > 0) {
                        int numImp = Integer.parseInt(imp);
                        if (numImp == 0 || numImp == 1 || numImp == 2) {
                            message.setImportance(Integer.parseInt(imp));
                        } else {
                            if (outlookLogger.isWarningEnabled()) outlookLogger.warn("Invalid value specified for importance.Importance can be 0-low ; 1-medium ; 2-high");
                            throw new Exception("Invalid value specified for importance.Importance can be 0-low ; 1-medium ; 2-high");
                        }
                    }
                }
                outlookApp.sendForm(message);
            } else {
                // The task branch reads only to, subject, body, importance and the two dates; cc,
                // bcc and messageClass are not read.
                if (methodName != null && methodName.equals("sendTask")) {
                    OutlookTask message = new OutlookTask();
                    doc = Node.getDocument(requestNode);
                    int[] toRecepients = Find.match(requestNode, "?<to><emailId>");
                    if (toRecepients != null) {
                        for (int i = 0; i < toRecepients.length; i++) {
                            message.addToRecipient(Node.getData(toRecepients[i]));
                        }
                    }
                    int subject = Find.first(requestNode, "subject");
                    if (subject > 0) {
                        String sub = Node.getData(subject);
                        message.setSubject(sub);
                    }
                    int body = Find.first(requestNode, "body");
                    if (body > 0) {
                        String bod = Node.getData(body);
                        message.setBody(bod);
                    }
                    int importance = Find.first(requestNode, "importance");
                    if (importance > 0) {
                        String imp = Node.getData(importance);
                        if (imp != null && imp.length() > 0) {
                            int numImp = Integer.parseInt(imp);
                            if (numImp == 0 || numImp == 1 || numImp == 2) {
                                message.setImportance(numImp);
                            } else {
                                if (outlookLogger.isWarningEnabled()) outlookLogger.warn("Invalid value specified for importance.Importance can be 0-low ; 1-medium ; 2-high");
                                throw new Exception("Invalid value specified for importance.Importance can be 0-low ; 1-medium ; 2-high");
                            }
                        }
                    }

                    // The dates are stored as raw text, and OutlookTask parses them later as
                    // yyyy-MM-dd in GMT.
                    int dueDate = Find.first(requestNode, "dueDate");
                    if (dueDate > 0) {
                        String bod = Node.getData(dueDate);
                        message.setDueDate(bod);
                    }
                    int startDate = Find.first(requestNode, "startDate");
                    if (startDate > 0) {
                        String bod = Node.getData(startDate);
                        message.setStartDate(bod);
                    }
                    outlookApp.sendTask(message);
                }
            }
        } catch (OutlookException ole) {
            if (outlookLogger.isWarningEnabled()) outlookLogger.warn("Failed to send outlook message/task ", ole);
            // createSOAPFault returns the detail node, and the exception text, error code and
            // description are added under it.
            int detail = response.createSOAPFault("Error", ole.getMessage());
            doc.createTextElement("exception", "" + ole, detail);
            doc.createTextElement("errorcode", "WCP-5-0028", detail);
            doc.createTextElement("errordescription", "Outlook Exception", detail);
            return false;
        } catch (NumberFormatException nfe) {
            if (outlookLogger.isWarningEnabled()) outlookLogger.warn("Invalid value specified for importance.Importance can be 0-low ; 1-medium ; 2-high", nfe);
            int detail = response.createSOAPFault(nfe.getMessage(), "Importance can be 0-low ; 1-medium ; 2-high");
            doc.createTextElement("exception", "" + nfe, detail);
            doc.createTextElement("errorcode", "WCP-5-0029", detail);
            doc.createTextElement("errordescription", "Invalid number format", detail);
            return false;
        } catch (Exception exception) {
            if (outlookLogger.isWarningEnabled()) outlookLogger.warn(" Failed to send outlook message/task ", exception);
            int detail = response.createSOAPFault(exception.getMessage(), "Error");
            doc.createTextElement("exception", "" + exception, detail);
            doc.createTextElement("errorcode", "WCP-5-0030", detail);
            doc.createTextElement("errordescription", "Unknown exception", detail);
            return false;
        } finally {
            if (outlookLogger.isInfoEnabled()) outlookLogger.info("Response from OutLook Service is ..." + Node.writeToString(responseNode, true));
            manager.release();
            manager.setReleasedState(true);
            if (temp != 0) Node.delete(temp);
            doc = null;
        }
        // Reached only when no exception was thrown, including requests with an unrecognised
        // method name.
        return true;
    }

}
