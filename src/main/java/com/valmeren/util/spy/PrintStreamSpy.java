package com.valmeren.util.spy;

import java.util.Date;

/**
 * PrintStreamSpy is a utility Spy destination class.  This class will dump the contents of
 * the Spy message out to an object of type {@link java.io.PrintStream} such as System.err or
 * System.out
 * @see Spy
 * @see SpyStrategy
 */
public class PrintStreamSpy implements SpyStrategy
{
  private java.io.PrintStream stream;

  /**
   * Creates a new PrintStreamSpy to dump messages to a specific PrintStream
   * @param stream this is the stream to which the Spy messages are sent
   */
  public PrintStreamSpy(java.io.PrintStream stream)
  {
    this.stream = stream;
  }

  /**
   * Default constructor that uses System.out as its destination PrintStream.
   */
  public PrintStreamSpy()
  {
    this(java.lang.System.out);
  }

  public void send(String message)
  {
    send("DEFAULT", message);
  }

  public void send(String category, String message)
  {
    if (Spy.isEnabled(category))
    {
      // Pads the category symbol and cuts to exactly 15 characters, one leading space included, so
      // columns line up; longer symbols are truncated.
      String catStr = (" " + Spy.getCategorySymbol(category) + "                ").substring(0, 15);
      // Date.toString gives "EEE MMM dd HH:mm:ss zzz yyyy"; characters 4 to 19 keep "MMM dd
      // HH:mm:ss", e.g. "Jan 05 13:07:42".
      stream.println((new Date().toString().substring(4, 19)) + catStr + " (" + Thread.currentThread().getName() + "): " + message);
      stream.flush();
    }
  }

  public void send(Throwable t)
  {
    send("EXCEPTION", t);
  }

  public void send(String category, Throwable t)
  {
    // Unlike the message variant, exceptions are printed without checking Spy.isEnabled, so they
    // always reach the stream.
    String catStr = (" " + Spy.getCategorySymbol(category) + "                ").substring(0, 15);
    stream.print((new Date().toString().substring(4, 19)) + catStr + " (" + Thread.currentThread().getName() + "): ");
    // The prefix is printed without a newline, so the first stack trace line follows it on the
    // same line.
    t.printStackTrace(stream);
    stream.flush();
  }
}
