package com.valmeren.applicationconnector.outlook;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.Vector;

/**
 * Task data whose dates are kept as strings and parsed only when read.
 */
public class OutlookTask {

    private String subject;
    private String body;
    private int importance = 1;
    private Vector toRecipients = new Vector();
    private String startDate;
    private String dueDate;

    public void addToRecipient(String str) {
        toRecipients.addElement(str);
    }

    public String[] getToRecipients() {
        String array[] = new String[toRecipients.size()];
        toRecipients.copyInto(array);
        return array;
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

    /**
     * Dates use the form yyyy-MM-dd read as GMT, e.g. "2020-01-31" is midnight UTC.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    static{
        // A static SimpleDateFormat is shared by all instances and is not thread-safe, so parses
        // are serialised on it.
        simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
    }


    public void setStartDate(String str) {
        startDate = str;
    }

    // falls back to the current date when no valid date was given
    public Date getStartDate() {
        if (startDate == null) {
            return new Date();
        }
        try {
            synchronized (simpleDateFormat) {
                return simpleDateFormat.parse(startDate);
            }
        } catch (ParseException pe) {
        }
        return new Date();
    }

    public void setDueDate(String str) {
        dueDate = str;
    }

    // falls back to the current date when no valid date was given
    public Date getDueDate() {
        if (dueDate == null) {
            return new Date();
        }
        try {
            synchronized (simpleDateFormat) {
                return simpleDateFormat.parse(dueDate);
            }
        } catch (ParseException pe) {
        }
        return new Date();
    }
}
