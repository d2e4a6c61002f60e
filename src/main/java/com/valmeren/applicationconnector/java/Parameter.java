/*
 * Turns one SOAP parameter node into a Java type and a value for a reflective call. The
 * constructor detaches the node, reads and strips its "scope" and "dt" attributes, and then
 * dispatches on "dt" to one init method that sets both type and value from the node's text.
 * Numeric parse failures fall back to zero and log a warning, while a dateTime that fails to parse
 * becomes null. getXML hands the node back for out/inout parameters and deletes it otherwise. The
 * Class objects for String, BigInteger, BigDecimal and Date are cached lazily in static fields.
 */
package com.valmeren.applicationconnector.java;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Node;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;

/*
 * A parameter of a Java call, read from its SOAP xml node. The value is parsed from the node's
 * data according to the xml data type given in the "dt" attribute.
 */
class Parameter {

  /**
   * Handle of the detached parameter node; it stays owned here until getXML either hands it out or
   * deletes it.
   */
  private int xml;
  private Class type;
  private Object value;
  private String scope;
  /**
   * True for scope "out" or "inout"; it decides whether getXML returns the node or deletes it.
   */
  private boolean out;

  static CordysLogger javaLogger = CordysLogger
      .getCordysLogger("Cordys.Integrator.ApplicationConnector.JavaCallService");

  /*
   * format used to parse dateTime parameters (GMT)
   */
  private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss");

  static {
    // Timestamps carry no zone in the pattern, so they are read as GMT whatever the JVM default
    // zone is.
    simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
  }

  Parameter(int node) {

    xml = Node.unlink(node, node);
    scope = Node.getAttribute(xml, "scope");
    // Removing the attribute after reading it means the node later returned by getXML no longer
    // carries "scope".
    Node.removeAttribute(xml, "scope");

    // The literal is the receiver of equals, so a missing scope (null) gives an in parameter.
    if ("out".equals(scope) || "inout".equals(scope))
      out = true;

    String xmlType = Node.getAttribute(xml, "dt");
    // The "dt" attribute is also stripped before the node can be handed back.
    Node.removeAttribute(xml, "dt");

    readJavaTypeAndValue(xmlType);
  }

  Class getType() {
    return type;
  }

  Object getValue() {
    return value;
  }

  /**
   * For out parameters the handle is returned and the field is zeroed, so this object no longer
   * refers to the node. For in parameters the node is deleted and 0 is returned.
   */
  int getXML() {
    int output = xml;

    if (out) {
      xml = 0;
      return output;
    } else {
      Node.delete(xml, xml);
      return 0;
    }
  }

  protected void finalize() {
  }

  /*
   * Maps the xml data type to a Java type and reads the value from the node. Unknown types are
   * read as strings.
   */

  private void readJavaTypeAndValue(String xmlType) {

    // A null or unrecognised "dt" falls through to the final else and is read as a String.
    if ("string".equals(xmlType))
      initString();
    else if (("int".equals(xmlType)) || ("i4".equals(xmlType))
        || ("ui2".equals(xmlType)))
      initInteger();
    else if ("boolean".equals(xmlType))
      initBoolean();
    else if ("number".equals(xmlType))
      // Initializing a BigDecimal for 'number'
      initBigDecimal();
    else if ("ui8".equals(xmlType))
      // Initializing a BigInteger for 'ui8'
      initBigInteger();
    else if ("i1".equals(xmlType))
      initByte();
    else if ("dateTime".equals(xmlType))
      initDate();
    else if ("r8".equals(xmlType))
      initDouble();
    else if ("r4".equals(xmlType))
      initFloat();
    else if ("char".equals(xmlType)) {
      initChar();
    } else if (("i2".equals(xmlType)) || ("ui1".equals(xmlType)))
      initShort();
    else if (("ui4".equals(xmlType)) || ("i8".equals(xmlType)))
      initLong();
    else
      initString();
  }

  private void initString() {
    // The Class is looked up on first use and reused from the static field after that.
    type = stringClass == null ? (stringClass = classForName("java.lang.String"))
        : stringClass;
    value = Node.getData(xml, null);
  }

  private void initInteger() {
    type = int.class;
    String contentType = Node.getAttribute(xml, "ct");

    // With ct="elements" the value is the node handle itself, boxed as an Integer, and not the
    // parsed text; the "ct" attribute is dropped.
    if ("elements".equals(contentType)) {
      Node.removeAttribute(xml, "ct");
      value = new Integer(xml);
    } else
      try {
        // The default is "0", so data that cannot be parsed, such as "abc", is caught below and
        // becomes 0 with a warning.
        value = new Integer(Node.getData(xml, "0"));
      } catch (NumberFormatException nfe) {
        value = new Integer(0);
        if (javaLogger.isWarningEnabled()) {
          javaLogger.warn("NumberFormatException : Integer parameter initialised to zero", nfe);
        }
      }
  }

  private void initBigInteger() {
    type = bigIntegerClass == null ? (bigIntegerClass = classForName("java.math.BigInteger"))
        : bigIntegerClass;
    try {
      value = new BigInteger(Node.getData(xml, "0"));
    } catch (NumberFormatException nfe) {
      value = new BigInteger("0");
      if (javaLogger.isWarningEnabled()) {
        javaLogger.warn("NumberFormatException : BigInteger parameter initialised to zero", nfe);
      }
    }
  }

  private void initBigDecimal() {
    type = bigDecimalClass == null ? (bigDecimalClass = classForName("java.math.BigDecimal"))
        : bigDecimalClass;
    try {
      value = new BigDecimal(Node.getData(xml, "0"));
    } catch (NumberFormatException nfe) {
      value = new BigDecimal("0");
      if (javaLogger.isWarningEnabled()) {
        javaLogger.warn("NumberFormatException : BigDecimal parameter initialised to zero", nfe);
      }
    }
  }

  private void initLong() {
    type = long.class;
    try {
      value = new Long(Node.getData(xml, "0"));
    } catch (NumberFormatException nfe) {
      value = new Long(0);
      if (javaLogger.isWarningEnabled()) {
        javaLogger.warn("NumberFormatException : Long parameter initialised to zero", nfe);
      }
    }
  }

  private void initShort() {
    type = short.class;
    try {
      value = new Short(Node.getData(xml, "0"));
    } catch (NumberFormatException nfe) {
      value = new Short((short) 0);
      if (javaLogger.isWarningEnabled()) {
        javaLogger.warn("NumberFormatException : Short parameter initialised to zero", nfe);
      }
    }
  }

  private void initByte() {
    type = byte.class;
    try {
      value = new Byte(Node.getData(xml, "0"));
    } catch (NumberFormatException nfe) {
      value = new Byte((byte) 0);
      if (javaLogger.isWarningEnabled()) {
        javaLogger.warn("NumberFormatException : Byte parameter initialised to zero", nfe);
      }
    }
  }

  private void initChar() {
    type = char.class;
    try {
      String data = Node.getDataWithDefault(xml, "0");
      // For data "x" the value is 'x'. For "ab" it is '0' with a warning. Empty data makes
      // charAt(0) throw, which the catch below also maps to '0'.
      if (data.length() > 1) {
        value = new Character('0');
        if (javaLogger.isWarningEnabled()) {
          javaLogger.warn("NumberFormatException : Character parameter initialised to zero");
        }
      } else {
        value = new Character(data.charAt(0));
      }
    } catch (Exception ex) {
      value = new Character('0');
      if (javaLogger.isWarningEnabled()) {
        javaLogger.warn("NumberFormatException : Character parameter initialised to zero", ex);
      }
    }
  }

  private void initBoolean() {
    type = boolean.class;
    String data = Node.getData(xml, "false");
    // Only "1" or "true" in any case give true; "yes" or "0" give false.
    value = new Boolean("1".equals(data) || "true".equalsIgnoreCase(data));
  }

  private void initDate() {
    type = dateClass == null ? (dateClass = classForName("java.util.Date")) : dateClass;
    try {
      // The SimpleDateFormat is one shared static instance and is not thread-safe, so each parse
      // locks it.
      synchronized (simpleDateFormat) {
        value = simpleDateFormat.parse(Node.getData(xml, null));
      }
    } catch (Exception e) {
      // Any failure, including missing data, leaves the value null and logs nothing.
      value = null;
    }
  }

  private void initDouble() {
    type = double.class;
    try {
      value = new Double(Node.getData(xml, "0"));
    } catch (NumberFormatException nfe) {
      value = new Double(0);
      if (javaLogger.isWarningEnabled()) {
        javaLogger.warn("NumberFormatException : Double parameter initialised to zero", nfe);
      }
    }
  }

  private void initFloat() {
    type = float.class;
    try {
      value = new Float(Node.getData(xml, "0"));
    } catch (NumberFormatException nfe) {
      value = new Float(0);
      if (javaLogger.isWarningEnabled()) {
        javaLogger.warn("NumberFormatException : Float parameter initialised to zero", nfe);
      }
    }
  }

  public String toString() {
    return new StringBuffer().append("[").append(getType()).append("=").append(getValue())
        .append(", out=").append(out).append("]").toString();
  }

  static Class stringClass;
  static Class bigIntegerClass;
  static Class bigDecimalClass;
  static Class dateClass;

  /**
   * A ClassNotFoundException is rethrown as NoClassDefFoundError, so callers see an unchecked
   * error.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (java.lang.ClassNotFoundException e) {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }
}
