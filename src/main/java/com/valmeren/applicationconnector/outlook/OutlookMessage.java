/*
 * Holds the fields of one mail form before it is sent: subject, body, importance, an optional
 * message class and three recipient lists. Transaction fills it from the request XML, and
 * OutlookApplication.sendForm reads it and rejects it when a required field is missing.
 */
package com.valmeren.applicationconnector.outlook;

import java.util.Vector;

public class OutlookMessage {

    private String subject;
    private String body;
    /**
     * Defaults to 1, which is used when the request gives no importance.
     */
    private int importance = 1;
    private String messageClass;
    /**
     * Each list keeps recipients in insertion order, duplicates included.
     */
    private Vector toRecipients = new Vector();
    private Vector ccRecipients = new Vector();
    private Vector bccRecipients = new Vector();

    public void addToRecipient(String str) {
        toRecipients.addElement(str);
    }

    /**
     * Returns a new array on each call, sized to the list, so callers cannot alter the stored
     * list; with no recipients it is empty, which sendForm treats as missing.
     */
    public String[] getToRecipients() {
        String array[] = new String[toRecipients.size()];
        toRecipients.copyInto(array);
        return array;
    }

    public void addCcRecipient(String str) {
        ccRecipients.addElement(str);
    }

    public String[] getCcRecipients() {
        String array[] = new String[ccRecipients.size()];
        ccRecipients.copyInto(array);
        return array;
    }

    public void addBccRecipient(String str) {
        bccRecipients.addElement(str);
    }

    public String[] getBccRecipients() {
        String array[] = new String[bccRecipients.size()];
        bccRecipients.copyInto(array);
        return array;
    }

    public void setMessageClass(String str) {
        messageClass = str;
    }

    public String getMessageClass() {
        return messageClass;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String str) {
        subject = str;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String str) {
        body = str;
    }

    public int getImportance() {
        return importance;
    }

    public void setImportance(int num) {
        importance = num;
    }
}
