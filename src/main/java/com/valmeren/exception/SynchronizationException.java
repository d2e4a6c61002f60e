/*
 * BusException that carries a list of DOM nodes describing synchronization errors; toString prints
 * the message followed by each node serialized on its own line.
 */
package com.valmeren.exception;

import com.valmeren.xml.dom.NiceDOMWriter;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Node;

public class SynchronizationException extends BusException {

    /**
     * Every element must be an org.w3c.dom.Node, because toString casts each one.
     */
    private Vector errors = new Vector();

    public SynchronizationException()
    {
        super();
    }

    public Enumeration getErrors()
    {
        return errors.elements();
    }

    public void setErrors(Vector errors)
    {
        // Replaces the whole list with no copy; null is tolerated by toString.
        this.errors = errors;
    }

    public SynchronizationException(String s)
    {
        super(s);
    }

    public String toString()
    {
        String msg = getMessage();
        StringBuffer buf;
        if(msg != null)
            buf = new StringBuffer(msg);
        else
            buf = new StringBuffer();
        if(errors != null)
        {
            int numErrors = errors.size();
            for(int i = 0; i < numErrors; i++)
            {
                Node node = (Node)errors.elementAt(i);
                // Each node is rendered by NiceDOMWriter and put on its own line after the
                // message.
                buf.append((new StringBuilder("\n")).append(new NiceDOMWriter(node).toString()).toString());
            }

        }
        return buf.toString();
    }
}
