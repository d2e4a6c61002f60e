/*
 * BusException that can carry a cause of its own; getMessage appends the cause's message after a
 * fixed separator.
 */
package com.valmeren.exception;

public class NestedBusException extends BusException {
	Throwable nestedException;

    public NestedBusException () { super(); }
    public NestedBusException (String s) { super(s); }
    /**
     * The message is the cause's toString, so getMessage shows the cause text twice, once as its
     * string form and once as its message.
     */
    public NestedBusException (Throwable nested)  { super (nested + ""); nestedException = nested; }
    public NestedBusException (Throwable nested, String msg) { super (msg); nestedException = nested; }

    public String getMessage ()
    {
        if (nestedException == null) return super.getMessage();
        // Example: message "read failed" with cause message "timeout" gives "read failed\nNested
        // exception is timeout".
        return super.getMessage() + "\nNested exception is " + nestedException.getMessage();
    }

    /**
     * Returns a nested exception.  Might be null.
     *
     * @return The nested exception.
     */
    public Throwable getNestedException() { return nestedException; }
}
