/*
 * Sends Outlook mail forms and task requests through COM automation using JCom dispatch objects.
 * The constructor obtains the Outlook application object, and every item is created from it
 * through the MAPI namespace. sendForm adds an item to the Public Folders and fills its To,
 * Subject, Body, Importance, Cc and Bcc before Send. sendTask fills a task item and sends it to
 * the other recipients, saving a separate copy through saveTask for each recipient whose name
 * matches the local login. Missing recipients, or for forms a missing subject or body, raise
 * OutlookException before Send is called.
 */
package com.valmeren.applicationconnector.outlook;

import com.valmeren.util.logger.CordysLogger;

import jp.ne.so_net.ga2.no_ji.jcom.IDispatch;
import jp.ne.so_net.ga2.no_ji.jcom.JComException;
import jp.ne.so_net.ga2.no_ji.jcom.ReleaseManager;

public class OutlookApplication {
    /**
     * Root dispatch for every item this instance creates; createForm and createTaskRequest both
     * start from it.
     */
    IDispatch dispApplication;
    static CordysLogger outlookLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.OutlookService");

    /**
     * The manager passed in is registered with the new COM object, so the caller can later free it
     * through that manager; a JComException propagates if Outlook cannot be created.
     */
    public OutlookApplication(ReleaseManager manager) throws JComException {
        dispApplication = new IDispatch(manager, "Outlook.Application");
    }

    /**
     * Checks run in this order: To recipients, then subject, then body. The first failure throws
     * OutlookException, and the item already made by createForm is left unsent.
     */
    public void sendForm(OutlookMessage msg) throws JComException, OutlookException {
        // Create the message form and provide attributes

        if (outlookLogger.isDebugEnabled()) outlookLogger.debug("creating the Outlook Form");
        IDispatch dispForm = createForm(msg);

        if (outlookLogger.isDebugEnabled()) outlookLogger.debug("setting properties for the Outlook Form");
        IDispatch recipients = (IDispatch) dispForm.get("Recipients");
        String toRecipientsArray[] = msg.getToRecipients();
        // An empty To list rejects the whole form in the else branch; Cc and Bcc are optional and
        // are skipped when empty.
        if (toRecipientsArray != null && toRecipientsArray.length != 0) {
            // Recipients are joined with semicolons, e.g. {"a", "b", "c"} becomes "a;b;c"; a
            // single recipient is used as is.
            String toRecipientsList = toRecipientsArray[0];
            for (int i = 1; i < toRecipientsArray.length; i++) {
                toRecipientsList = toRecipientsList + ";" + toRecipientsArray[i];
            }
            dispForm.put("To", toRecipientsList);

            String subj = msg.getSubject();
            // A subject made only of whitespace counts as missing, and so does a body below.
            if (subj != null && subj.trim().length() != 0) {
                dispForm.put("Subject", subj);
            } else {
                if (outlookLogger.isWarningEnabled()) outlookLogger.warn("No subject attached to the message");
                throw new OutlookException("No Subject attached to message");
            }
            String body = msg.getBody();
            if (body != null && body.trim().length() != 0) {
                dispForm.put("Body", body);
            } else {
                if (outlookLogger.isWarningEnabled()) outlookLogger.warn("No body attached to the message");
                throw new OutlookException("No body attached to message");
            }
            int importance = msg.getImportance();
            // Importance is written as its decimal text, e.g. 2 becomes "2"; OutlookMessage
            // defaults it to 1.
            dispForm.put("Importance", "" + importance);

            String ccRecipientsArray[] = msg.getCcRecipients();
            if (ccRecipientsArray != null && ccRecipientsArray.length != 0) {
                String ccRecipientsList = ccRecipientsArray[0];
                for (int i = 1; i < ccRecipientsArray.length; i++) {
                    ccRecipientsList = ccRecipientsList + ";" + ccRecipientsArray[i];
                }
                dispForm.put("Cc", ccRecipientsList);
            }
            String bccRecipientsArray[] = msg.getBccRecipients();
            if (bccRecipientsArray != null && bccRecipientsArray.length != 0) {
                String bccRecipientsList = bccRecipientsArray[0];
                for (int i = 1; i < bccRecipientsArray.length; i++) {
                    bccRecipientsList = bccRecipientsList + ";" + bccRecipientsArray[i];
                }
                dispForm.put("Bcc", bccRecipientsList);
            }
            if (outlookLogger.isDebugEnabled()) outlookLogger.debug("sending the Outlook Form");
            // Send runs only after every property has been set, because the item goes out as it
            // stands at this call.
            dispForm.method("Send", null);
        } else {
            if (outlookLogger.isWarningEnabled()) outlookLogger.warn("No recepients attached to the message");
            throw new OutlookException("No Recipients attached to message");
        }
    }

    /**
     * Only the To list is validated here; subject and body are copied unchecked. Each recipient
     * matching the local login gets its own saved copy through saveTask, while all others are
     * added to one shared task item.
     */
    public void sendTask(OutlookTask msg) throws JComException, OutlookException {
        // Create the task request and provide attributes

        if (outlookLogger.isDebugEnabled()) outlookLogger.debug("creating the Outlook Task");
        IDispatch dispTask = createTaskRequest();

        IDispatch recipients = (IDispatch) dispTask.get("Recipients");
        String toRecipientsArray[] = msg.getToRecipients();
        if (toRecipientsArray != null && toRecipientsArray.length != 0) {

            if (outlookLogger.isDebugEnabled()) outlookLogger.debug("setting properties for the Outlook Task");

            // The two dates come from OutlookTask getters that fall back to the current date when
            // a value is missing or cannot be parsed.
            dispTask.put("Subject", msg.getSubject());
            dispTask.put("Body", msg.getBody());
            dispTask.put("Importance", "" + msg.getImportance());
            dispTask.put("DueDate", msg.getDueDate());
            dispTask.put("StartDate", msg.getStartDate());


            // Records whether any non-local recipient was added; without one the shared item is
            // neither assigned nor sent.
            boolean recipientFlag = false;
            for (int i = 0; i < toRecipientsArray.length; i++) {
                // isSelf throws OutlookException for an address without '@', which stops the loop;
                // copies already saved for earlier recipients remain.
                if (!isSelf(toRecipientsArray[i])) {
                    recipientFlag = true;
                    recipients.method("Add", new Object[]{toRecipientsArray[i]});
                } else {
                    if (outlookLogger.isDebugEnabled()) outlookLogger.debug("Saving the outlook task");
                    saveTask(msg, toRecipientsArray[i]);
                }
            }
            if (recipientFlag) {
                if (outlookLogger.isDebugEnabled()) outlookLogger.debug("Sending the outlook task");
                // Assign is called before Send so the item goes out as an assigned task rather
                // than being delivered as a plain item.
                dispTask.method("Assign", null);
                dispTask.method("Send", null);
            }
        } else {
            if (outlookLogger.isWarningEnabled()) outlookLogger.warn("No recepients attached to the outlook task");
            throw new OutlookException("No Recipients attached to message");
        }
    }

    /**
     * Builds a fresh item with the same fields as sendTask, adds the single local recipient and
     * calls Save instead of Send, so this copy is stored locally.
     */
    public void saveTask(OutlookTask msg, String localuser) throws JComException, OutlookException {
        IDispatch dispTask = createTaskRequest();
        dispTask.put("Subject", msg.getSubject());
        dispTask.put("Body", msg.getBody());
        dispTask.put("Importance", "" + msg.getImportance());
        dispTask.put("DueDate", msg.getDueDate());
        dispTask.put("StartDate", msg.getStartDate());
        IDispatch recipients = (IDispatch) dispTask.get("Recipients");
        recipients.method("Add", new Object[]{localuser});
        dispTask.method("Save", null);

    }

    // check whether the recipient is the current user or not
    public boolean isSelf(String str) throws OutlookException {
        try {
            // The login name of the JVM process is the reference for "self".
            String localUser = System.getProperty("user.name");
            // Only the text before the first '@' is compared, ignoring case; e.g. "Abc@host"
            // matches login "abc". Without '@', indexOf returns -1, substring throws, and the
            // catch reports an invalid recipient.
            str = str.substring(0, str.indexOf("@"));
            if (localUser.equalsIgnoreCase(str)) {
                return true;
            }
            return false;
        } catch (StringIndexOutOfBoundsException sioobe) {
            throw new OutlookException("Invalid recipient address");
        }
    }

    // creates a task request
    public IDispatch createTaskRequest() throws JComException {
        // Goes from the application to the MAPI namespace, then back to that namespace's
        // Application, and creates the item there.
        IDispatch dispNamespace = (IDispatch) dispApplication.method("GetNameSpace", new Object[]{"MAPI"});
        IDispatch dispNewApplication = (IDispatch) dispNamespace.get("Application");
        return (IDispatch) dispNewApplication.method("CreateItem", new Object[]{"3"});
    }

    // creates an outlook form
    public IDispatch createForm(OutlookMessage msg) throws JComException {
        IDispatch dispNamespace = (IDispatch) dispApplication.method("GetNameSpace", new Object[]{"MAPI"});
        IDispatch dispFolderObject = (IDispatch) dispNamespace.get("Folders");
        // The item is added to the items of the top-level folder named "Public Folders", so that
        // folder must exist in the profile or the call fails with JComException.
        dispFolderObject = (IDispatch) dispFolderObject.method("Item", new Object[]{"Public Folders"});
        dispFolderObject = (IDispatch) dispFolderObject.get("Items");
        String tempMessageClass = msg.getMessageClass();
        // A null or blank message class falls back to "IPM.Note" below.
        if (tempMessageClass != null && tempMessageClass.trim().length() > 0) {
            return (IDispatch) dispFolderObject.method("Add", new Object[]{tempMessageClass});
        }
        return (IDispatch) dispFolderObject.method("Add", new Object[]{"IPM.Note"});
    }

}
