/*
 * Bundles several throwables into one BusException, taken either as an array or copied out of a
 * Vector, and lists them all in getMessage, one numbered line each.
 */
package com.valmeren.exception;

import com.valmeren.directory.DirectoryException;

import java.util.Vector;

/**
 * This exception combines several exceptions into one.
 *
 */
public class ExceptionGroup extends BusException
{

    Throwable[] exceptions;

    public ExceptionGroup(Throwable[] exc)
    {
        exceptions = exc;
    }

    public ExceptionGroup(Vector v)
    {
        exceptions = new Throwable[v.size()];
        // copyInto throws ArrayStoreException if the Vector holds anything that is not a
        // Throwable.
        v.copyInto(exceptions);
    }

    public ExceptionGroup(String s, java.util.Vector v)
    {
        super(s);
        exceptions = new Throwable[v.size()];
        v.copyInto(exceptions);
    }

    public ExceptionGroup(String s, Throwable[] exc)
    {
        super(s);
        exceptions = exc;
    }

    public String getMessage()
    {
        // Concatenating with an empty string turns a missing message into the text null, so groups
        // built without a message start with null.
        StringBuffer strbuf = new StringBuffer(super.getMessage() + "");

        for (int i = 0; i < exceptions.length; i++)
        {
            // Prefer the directory result code text where available
            String msg = null;
            if (exceptions[i] instanceof DirectoryException) {
                msg = ( ( DirectoryException )exceptions[i] ).resultCodeToString();
            }

            // Also catches DirectoryException entries whose result code text comes back null.
            if( msg == null ) {
                msg = exceptions[i].getLocalizedMessage();
            }

            // Numbering starts at 1, each entry on a new tab-indented line, e.g. "\n\t1: timed out
            // (com.valmeren.exception.TimeoutException)".
            strbuf.append("\n\t" + (i + 1) + ": ");
            if( msg != null ) {
                strbuf.append( msg );
            }
            // substring(6) removes the leading "class " that Class.toString adds.
            strbuf.append(" (" + exceptions[i].getClass().toString().substring(6) + ")");
        }

        return strbuf.toString();
    }

    /**
     * Returns the array of the nested exceptions.
     *
     * @return The nested exceptions.
     */
    public Throwable[] getExceptions()
    {
        return exceptions;
    }
}
