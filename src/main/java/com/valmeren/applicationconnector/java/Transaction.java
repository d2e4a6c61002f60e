/*
 * Serves the "JavaCall" SOAP action. It copies the method definition's implementation XML and
 * merges the request's parameter values into that copy. It then passes the class, method and
 * parameters nodes to MethodCall, which invokes the method and writes into the response node.
 * Reflection failures and exceptions thrown by the target become SOAP faults whose detail holds an
 * <exception> text, and process then returns false. commit and abort do nothing.
 */
package com.valmeren.applicationconnector.java;

import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.SOAPFault;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

/**
 * The transaction class for the Java connector
 */
class Transaction implements ApplicationTransaction {
  public void commit() {
  }

  public void abort() {
  }

  public boolean canProcess(String soapAction) {
    if ("JavaCall".equals(soapAction))
      return true;
    return false;
  }

  static CordysLogger javaLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.JavaCallService");

  public boolean process(BodyBlock request, BodyBlock response) {
    int responseNode = response.getXMLNode();
    int requestNode = request.getXMLNode();

    if (javaLogger.isInfoEnabled()) {
      javaLogger.info(new StringBuffer().append("Request received to JavaCall Service is  ..\n ").append(Node.writeToString(requestNode, true)).toString());
    }
    
    // The copy takes the request values, so the shared method definition is never altered; the
    // finally block deletes it.
    int tempImplementation = Node.duplicate(request.getMethodDefinition().getImplementation());
    Document document = Node.getDocument(tempImplementation);

    int parameter = Node.getFirstChild(requestNode);
    while (parameter != 0) {
      String tag = Node.getLocalName(parameter);
      // Each request child is matched by local name under <parameters>; a child <count> is looked
      // up as fChild<parameters><count>.
      int constructorParameter = Find.firstMatch(tempImplementation, new StringBuffer().append("fChild<parameters><").append(tag).append(">").toString());
      // The request child's content, its first child, is copied into the matching implementation
      // element.
      Node.duplicateAndAppendToChildren(Node.getFirstChild(parameter), 0, constructorParameter);
      parameter = Node.getNextSibling(parameter);
    }

    try {
      MethodCall call = new MethodCall(responseNode);

      int classNode = Find.firstMatch(tempImplementation, "fChild<class>");
      call.setClass(classNode);

      int methodNode = Find.firstMatch(tempImplementation, "fChild<method>");
      call.setMethod(methodNode);

      int parameters = Find.firstMatch(tempImplementation, "fChild<parameters>");
      call.setParameters(parameters);

      call.invoke();

    } catch (ClassNotFoundException cnfe) {
      if (javaLogger.isWarningEnabled()) {
        javaLogger.warn("The specified class could not be found", cnfe);
      }
      int detail = response.createSOAPFault("Server.NotImplemented", "The specified class could not be found");
      // The exception's toString goes into an <exception> element under the fault detail.
      document.createTextElement("exception", new StringBuffer().append("").append(cnfe).toString(), detail);
      return false;
    } catch (NoSuchMethodException nsme) {
      if (javaLogger.isWarningEnabled()) {
        javaLogger.warn("The specified method could not be found", nsme);
      }
      int detail = response.createSOAPFault("Server.NotImplemented", "The specified method could not be found");
      document.createTextElement("exception", new StringBuffer().append("").append(nsme).toString(), detail);
      return false;
    } catch (IllegalAccessException iae) {
      if (javaLogger.isWarningEnabled()) {
        javaLogger.warn("The specified method could not be accessed", iae);
      }
      int detail = response.createSOAPFault("Server.NotImplemented", "The specified method could not be accessed");
      document.createTextElement("exception", new StringBuffer().append("").append(iae).toString(), detail);
      return false;
    } catch (InvocationTargetException ite) {
      if (javaLogger.isWarningEnabled()) {
        javaLogger.warn("Invocation target exception in java call", ite);
      }
      // The exception thrown by the invoked method is reported. A SOAPFault supplies its own code
      // and string, and any other exception keeps the generic ones; the detail gets its full stack
      // trace.
      Throwable t = ite.getTargetException();
      String faultCode = "Server.NotImplemented";
      String faultString = "The specified method threw an exception";
      if ((t instanceof SOAPFault)) {
        SOAPFault sFault = (SOAPFault)t;
        faultCode = sFault.getFaultCode();
        faultString = sFault.getFaultString();
      }
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      int detail = response.createSOAPFault(faultCode, faultString);
      document.createTextElement("exception", sw.getBuffer().toString(), detail);
      return false;
    }
    finally {
      // The finally block runs on success and on every fault return, so the response is always
      // logged and the copy freed.
      if (javaLogger.isInfoEnabled()) {
        javaLogger.info(new StringBuffer().append("Response from JavaCall Service is  ..\n ").append(Node.writeToString(responseNode, true)).toString());
      }
      Node.delete(tempImplementation);
      document = null;
    }

    return true;
  }
}
