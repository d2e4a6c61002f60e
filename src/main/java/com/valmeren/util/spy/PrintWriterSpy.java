package com.valmeren.util.spy;

import com.valmeren.xml.nom.Document;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * PrintWriterSpy is a utility Spy destination class that dumps Spy messages to a PrintWriter.
 * This Spy destination writes out Spy traces and dumps as well as all traces and dumps
 * as XML documents to a file.
 *
 */
public class PrintWriterSpy implements SpyStrategy
{
  private PrintWriter writer;
  private boolean anyIOExceptions = false;
  private String hostName;

  /**
   * One static Document shared by all instances; every node created here must be deleted after
   * writing or it stays allocated.
   */
  private static Document document = new Document();

  /**
   * Creates a new PrintWriterSpy to dump the trace and dump messages to the specified
   * PrintWriter.  The messages are printed and flushed immediately.
   * @param writer this is the writer that receives all the spy messages
   */
  public PrintWriterSpy(PrintWriter writer) {
    this.writer = writer;
  }

  public PrintWriterSpy(String filename)
  {
    try
    {
      // Appends to an existing file instead of truncating it.
      this.writer = new PrintWriter(new FileWriter(filename, true));
      // PrintWriter never throws on IO errors, so the error flag has to be polled.
      if (writer.checkError())
        System.out.println("it seems something went wrong constructing the Spy PrintWriter");

      try
      {
        hostName = java.net.InetAddress.getLocalHost().getHostName();
        int dot = hostName.indexOf(".");
        // Keeps only the short host name, e.g. "build01.example" becomes "build01".
        if (dot != -1) hostName = hostName.substring(0, dot);
      }
      catch (Exception e)
      {
        // hostName is only set on this path; if opening the file fails it stays null, but then
        // every send is skipped.
        hostName = "localhost";
      }
    }
    catch (IOException e)
    {
      // Once set, every later send is a no-op; the flag is never cleared.
      anyIOExceptions = true;
      System.out.println("Exception occured while constructing the Spy PrintWriter.  Exception was");
      System.out.println(e);
    }
    catch (Exception e)
    {
      anyIOExceptions = true;
      System.out.println("Exception occured while constructing the Spy PrintWriter.  Exception was");
      System.out.println(e);
    }
  }

  /**
   * Dumps a string into the PrintWriter as a trace associated with the category, DEFAULT
   * @param message the message to dump
   */
  public void send(String message) {
    send("DEFAULT", message);
  }

  /**
   * Dumps a string into the PrintWriter as a trace associated with the associated category.
   * The data is formatted as an XML document of the form:
   * <LogEvent>
   * <host/>
   * <tracelevel/>
   * <category/>
   * <message/>
   * <thread/>
   * <date/>
   * </LogEvent>
   */
  public void send(String category, String message)
  {
    // Hostname, category and message go into the XML as elements; the message may be null, in
    // which case only "(null)" is written.
    if (!anyIOExceptions && Spy.isEnabled(category))
    {
      int logEventNode = 0;
      logEventNode = document.createElement("LogEvent");
      document.createTextElement("host", hostName, logEventNode);
      document.createTextElement("tracelevel", String.valueOf(Spy.getTraceLevelInfo(category)), logEventNode);
      document.createTextElement("category", category, logEventNode);
      document.createTextElement("message", message, logEventNode);
      document.createTextElement("thread", Thread.currentThread().getName(), logEventNode);
      document.createTextElement("date", ""+System.currentTimeMillis(), logEventNode);
      // Adds a <connectors> child listing the active middleware names.
      this.getConnectors(logEventNode);

      if (message!=null) writer.print(com.valmeren.xml.nom.Node.writeToString(logEventNode, false));
      else writer.write("(null)");
      writer.println();
      writer.flush();
      if (writer.checkError())
        System.out.println("Something went wrong while writing to the PrintWriterSpy");

      // Frees the LogEvent tree from the shared document; 0 means no node was created.
      if (logEventNode > 0) com.valmeren.xml.nom.Node.delete(logEventNode, logEventNode);
    }
  }

  /**
   * Dumps a {@link java.lang.Throwable} into the PrintWriter associated with the category, EXCEPTION
   * @param t the exception to print
   */
  public void send(Throwable t)
  {
    send("EXCEPTION", t);
  }

  /**
   * Dumps a {@link java.lang.Throwable} into the PrintWriter, associated with the category.  The format
   * of the message is an XML document:
   * <LogEvent>
   * <host/>
   * <tracelevel/>
   * <category/>
   * <thread/>
   * <date/>
   * <message/>
   * </LogEvent>
   */
  public void send(String category, Throwable t)
  {
    if (!anyIOExceptions)
    {
      int logEventNode = document.createElement("LogEvent");
      document.createTextElement("host", hostName, logEventNode);
      // Trace level is always taken from the EXCEPTION category, whatever category is passed.
      document.createTextElement("tracelevel", String.valueOf(Spy.getTraceLevelInfo("EXCEPTION")), logEventNode);
      document.createTextElement("category", category, logEventNode);
      document.createTextElement("thread", Thread.currentThread().getName(), logEventNode);
      document.createTextElement("date", ""+System.currentTimeMillis(), logEventNode);
      if (t!=null)
      {
        java.io.StringWriter tWriter = new java.io.StringWriter();
        java.io.PrintWriter pWriter = new java.io.PrintWriter(tWriter);
        t.printStackTrace(pWriter);
        pWriter.close();
        document.createTextElement("message", tWriter.toString(), logEventNode);
      }
      else
      {
        document.createTextElement("message", "(no exception available)", logEventNode);
      }
      this.getConnectors(logEventNode);

      // Unlike trace messages this uses the pretty-print flag true, so one event may span several
      // lines.
      writer.write(com.valmeren.xml.nom.Node.writeToString(logEventNode, true));
      writer.println();
      writer.flush();

      if (logEventNode > 0) com.valmeren.xml.nom.Node.delete(logEventNode);
      // Checked after the node is freed so the node is released even when writing failed.
      if (writer.checkError())
        System.out.println("something went wrong writing to the PrintWriterSpy");
    }
  }

  /**
   * Creates the <connectors> element that includes each active connector on the system.
   * If the "publishingSpy" connector is used, it is not included in the <connectors> element, as
   * it is considered to be in the logging setup, but not in the primary functionality.
   * @param parentNode the node to insert the <connectors> element under.
   */
  private void getConnectors(int parentNode) {
    // The publishing connector is left out because it belongs to logging itself; "Anonymous"
    // stands in when no other connector exists.
    int connectorsNode = document.createElement("connectors", parentNode);
    java.util.Enumeration middlewareNames = com.valmeren.transport.Middleware.getMiddlewareNames();
    while (middlewareNames.hasMoreElements()) {
      String name = middlewareNames.nextElement().toString();
      if (!name.equals("publishingSpy"))
        document.createTextElement("connector", name, connectorsNode);
    }
    if (com.valmeren.xml.nom.Node.getFirstChild(connectorsNode) == 0)
      document.createTextElement("connector", "Anonymous", connectorsNode);
  }
}
