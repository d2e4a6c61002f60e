/*
 * Publishes Spy traces and exceptions as "LogEvent" XML events through an event subject bound to
 * the "publishingSpy" connector. The constructor blocks until that connector opens and then binds
 * the subject to the organization's event service Subscribe node. Each text message becomes a
 * LogEvent node, is published, and is deleted again. Exceptions are rendered as an XML stack trace
 * string and sent down the same path. After a failed publish, later messages are dropped for a
 * while, as tracked by downCount and timeStampLastPublish.
 */
package com.valmeren.util.spy;

import com.valmeren.xml.nom.Document;

import java.net.InetAddress;

public class PublishingSpy implements SpyStrategy
{
  private static String hostName;
  private static String processId;

  private com.valmeren.applicationconnector.event.Subject eventSubject = null;
  private com.valmeren.connector.nom.Connector publishConnector = null;

  private String eventService;
  private com.valmeren.directory.soap.LDAPDirectory directory;

  private Document document = new Document();

  /**
   * After a failure, this many skipped calls or this many milliseconds since the last attempt let
   * publishing resume.
   */
  private static final int MAX_ACCEPTED_DOWNCOUNT = 100;
  private static final int MAX_ACCEPTED_DOWNTIME = 60000;

  /**
   * Host name is cut to its first label, e.g. "web1.corp.local" becomes "web1"; pid falls back to
   * "N/A" if the native lookup throws.
   */
  static
  {
    try
    {
      hostName = InetAddress.getLocalHost().getHostName();
      int dot = hostName.indexOf(".");
      if (dot != -1) hostName = hostName.substring(0, dot);
    }
    catch (Exception e)
    {
      hostName = "localhost";
    }

    try
    {
      processId = "" + com.valmeren.util.system.Native.getProcessId();
    }
    catch (Throwable ee)
    {
      processId = "N/A";
    }
  }

  /**
   * Zero means the last attempt succeeded; a failure sets it to 1 and each skipped call increments
   * it.
   */
  long downCount = 0;
  long timeStampLastPublish = System.currentTimeMillis();

  /**
   * Any failure while connecting or looking up the event service yields the no-op NullSpy, so
   * callers always receive a usable strategy.
   */
  public static SpyStrategy create(String organization)
  {
    try
    {
      return new PublishingSpy(organization);
    }
    catch (Throwable e)
    {
      // ignore this
    }
    return NullSpy.instance();
  }

  public PublishingSpy(String organization) throws com.valmeren.exception.BusException, com.valmeren.directory.soap.DirectoryException
  {
    // create a connector and try to open it
    publishConnector = com.valmeren.connector.nom.Connector.getInstance("publishingSpy");
    // Retries every 3 seconds with no limit, so construction does not return until the connector
    // is open.
    while (!publishConnector.isOpen())
    {
      publishConnector.open();
      if (!publishConnector.isOpen())
      {
        try
        {
          Thread.currentThread().sleep(3000);
        }
        catch (InterruptedException ie)
        {
        }
      }
    }

    // set up the general things
    directory = publishConnector.getMiddleware().getDirectory();

    // find the event service subscribe method and set up the subject;
    if (organization == null || organization.trim().length() == 0) organization = directory.getOrganization();
    String eventService = directory.findSOAPNode(organization, "http://schemas.cordys.com/1.0/eventservice", "Subscribe");
    eventSubject = new com.valmeren.applicationconnector.event.Subject(publishConnector, eventService, "LogEvent", null);
  }

  public void send(String message)
  {
    this.send("DEFAULT", message);
  }

  public void send(String category, String message)
  {
    // The message is dropped when Spy.setBusy() returns false.
    if (Spy.setBusy())
    {
      if (Spy.isEnabled(category))
      {
        int logEventNode = 0;
        try
        {
          // The timestamp is set before publishing, so the 60 s window counts from the failed
          // attempt. If publishing fails, downCount becomes 1. Later calls are skipped while it
          // counts up to 101, and then it is reset to 0. That is 101 skipped calls, after which
          // the next call publishes again.
          if (downCount == 0 || System.currentTimeMillis() - timeStampLastPublish > MAX_ACCEPTED_DOWNTIME)
          {
            downCount = 0;
            timeStampLastPublish = System.currentTimeMillis();
            logEventNode = document.createElement("LogEvent");
            document.createTextElement("tracelevel", ""+Spy.getTraceLevelInfo(category), logEventNode);
            document.createTextElement("host", hostName, logEventNode);
            document.createTextElement("pid", processId, logEventNode);
            document.createTextElement("category", category, logEventNode);
            document.createTextElement("message", message, logEventNode);
            document.createTextElement("thread", Thread.currentThread().getName(), logEventNode);
            document.createTextElement("date", ""+System.currentTimeMillis(), logEventNode);
            this.getConnectors(logEventNode);
            eventSubject.publish(logEventNode);
          }
          else
          {
            if (downCount++ > MAX_ACCEPTED_DOWNCOUNT)
            {
              // timeout this error...
              downCount = 0;
            }
          }
        }
        catch (Exception e)
        {
          downCount++;
        }
        finally
        {
          // Runs whether publishing succeeded or threw, so failed events do not stay in the
          // document.
          if (logEventNode != 0) com.valmeren.xml.nom.Node.delete(logEventNode, logEventNode);
        }
      }
      Spy.unsetBusy();
    }
  }

  public void send(Throwable t)
  {
    this.send("EXCEPTION", t);
  }

  public void send(String category, Throwable t)
  {
    // turns the exception into XML
    java.io.StringWriter tWriter = new java.io.StringWriter();
    java.io.PrintWriter pWriter = new java.io.PrintWriter(tWriter);
    t.printStackTrace(pWriter);
    this.send(category, formatStackTraceIntoXML(tWriter.toString()));
  }

  /**
   * The first line, the exception header, becomes the text of <exception>. Each later frame
   * becomes a <line> with angle brackets turned into parentheses. For example, "X: m\n\tat
   * A.b(A.java:1)" yields the text "X: m" and one line element.
   */
  private String formatStackTraceIntoXML(String something)
  {
    int exception = document.createElement("exception");
    java.util.StringTokenizer t = new java.util.StringTokenizer(something, "\n");
    if (t.hasMoreElements())
    {
      document.createText(t.nextElement().toString().trim(), exception);
    }
    while (t.hasMoreElements())
    {
      document.createTextElement("line", t.nextElement().toString().replace('<','(').replace('>',')'), exception);
    }

    String s = new String(com.valmeren.xml.nom.Node.write(exception, exception, 0));
    com.valmeren.xml.nom.Node.delete(exception);
    return s;
  }

  /**
   * Lists every middleware name except "publishingSpy"; if none remain, a single "Anonymous"
   * connector is added.
   */
  private void getConnectors(int parentNode)
  {
    int connectorsNode = document.createElement("connectors", parentNode);
    java.util.Enumeration middlewareNames = com.valmeren.transport.Middleware.getMiddlewareNames();
    while (middlewareNames.hasMoreElements())
    {
      String name = middlewareNames.nextElement().toString();
      if (!name.equals("publishingSpy"))
      {
        document.createTextElement("connector", name, connectorsNode);
      }
    }
    if (com.valmeren.xml.nom.Node.getFirstChild(connectorsNode) == 0) document.createTextElement("connector", "Anonymous", connectorsNode);
  }
}
