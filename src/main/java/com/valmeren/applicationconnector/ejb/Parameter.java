package com.valmeren.applicationconnector.ejb;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Node;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;

/**
 * Converts an XML parameter value of a given XML type into a java type and value.
 */
class Parameter {

    /** The date format to be used */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    static {
        // Dates are parsed as UTC, so "2001-02-03T04:05:06" means that time in GMT, not local
        // time.
        simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
    }

    /** node containing the definition */
    private int node;

    /** type in java */
    private Class type;

    /** value in java */
    private Object value;

    /** Log reference */
    CordysLogger ejbLogger = CordysLogger
            .getCordysLogger("Cordys.Integrator.ApplicationConnector.EJBCallService");

    /** Class reference */
    static Class stringClass;

    /** Class reference */
    static Class bigIntegerClass;

    /** Class reference */
    static Class bigDecimalClass;

    /** Class reference */
    static Class dateClass;

    /**
     * Constructor.
     * 
     * @param node The node to be used
     * @param xmlType The type given in XML
     */
    Parameter(int node, String xmlType) throws ArgumentException {
        // Unknown or missing types fall through to String, so a misspelt dt value silently passes
        // the raw text.
        this.node = node;
        if ("string".equals(xmlType)) {
            initString();
        } else if ("int".equals(xmlType) || "i4".equals(xmlType) || "ui2".equals(xmlType)) {
            initInteger();
        } else if ("boolean".equals(xmlType)) {
            initBoolean();
        } else if ("number".equals(xmlType)) {
            initBigDecimal();
        } else if ("ui8".equals(xmlType)) {
            // ui8 maps to BigInteger because its range exceeds a Java long.
            initBigInteger();
        }

        else if ("i1".equals(xmlType)) {
            initByte();
        } else if ("dateTime".equals(xmlType)) {
            initDate();
        } else if ("r8".equals(xmlType)) {
            initDouble();
        } else if ("r4".equals(xmlType)) {
            initFloat();
        } else if ("i2".equals(xmlType) || "ui1".equals(xmlType)) {
            // ui1 maps to short because its range does not fit a signed byte.
            initShort();
        } else if ("ui4".equals(xmlType) || "i8".equals(xmlType)) {
            // ui4 maps to long because its range exceeds a Java int.
            initLong();
        } // All other types map into string
        else {
            initString();
        }
    }

    /**
     * Returns the java type to use
     * 
     * @return the type.
     */
    Class getType() {
        return this.type;
    }

    /**
     * Returns the value to use
     * 
     * @return the value
     */
    Object getValue() {
        return this.value;
    }

    protected void finalize() {
    }

    private void initString() {
        // The class object is cached in a static field on first use; Class.forName returns the
        // same class on every call.
        type = (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);

        // An empty element yields a null String value.
        value = Node.getDataWithDefault(node, null);
    }

    private void initInteger() throws ArgumentException {
        type = Integer.TYPE;

        try {
            // An empty element defaults to "0"; text like "abc" or out-of-range values throws
            // instead.
            value = new Integer(Node.getDataWithDefault(node, "0"));
        } catch (NumberFormatException nfe) {
            // Sets a default 0 before reporting the error
            value = new Integer(0);
            if (ejbLogger.isWarningEnabled()) {
                ejbLogger.warn("NumberFormatException : parameter initialised to zero");
            }
            throw new ArgumentException(nfe.getMessage());
        }
    }

    private void initBigInteger() throws ArgumentException {
        type = (bigIntegerClass == null ? (bigIntegerClass = classForName("java.math.BigInteger"))
                : bigIntegerClass);

        try {
            value = new BigInteger(Node.getDataWithDefault(node, "0"));
        } catch (NumberFormatException nfe) {
            // Sets a default 0 before reporting the error
            value = new BigInteger("0");
            if (ejbLogger.isWarningEnabled()) {
                ejbLogger.warn("NumberFormatException : parameter initialised to zero");
            }
            throw new ArgumentException(nfe.getMessage());
        }
    }

    private void initBigDecimal() throws ArgumentException {
        type = (bigDecimalClass == null ? (bigDecimalClass = classForName("java.math.BigDecimal"))
                : bigDecimalClass);

        try {
            value = new BigDecimal(Node.getDataWithDefault(node, "0"));
        } catch (NumberFormatException nfe) {
            // Sets a default 0 before reporting the error
            value = new BigDecimal("0");
            if (ejbLogger.isWarningEnabled()) {
                ejbLogger.warn("NumberFormatException : parameter initialised to zero");
            }
            throw new ArgumentException(nfe.getMessage());
        }
    }

    private void initLong() throws ArgumentException {
        type = Long.TYPE;

        try {
            value = new Long(Node.getDataWithDefault(node, "0"));
        } catch (NumberFormatException nfe) {
            // Sets a default 0 before reporting the error
            value = new Long(0);
            if (ejbLogger.isWarningEnabled()) {
                ejbLogger.warn("NumberFormatException : parameter initialised to zero");
            }
            throw new ArgumentException(nfe.getMessage());
        }
    }

    private void initShort() throws ArgumentException {
        type = Short.TYPE;
        try {
            value = new Short(Node.getDataWithDefault(node, "0"));
        } catch (NumberFormatException nfe) {
            // Sets a default 0 before reporting the error
            value = new Short((short) 0);
            if (ejbLogger.isWarningEnabled()) {
                ejbLogger.warn("NumberFormatException : parameter initialised to zero");
            }
            throw new ArgumentException(nfe.getMessage());
        }
    }

    private void initByte() throws ArgumentException {
        type = Byte.TYPE;

        try {
            // Values outside -128 to 127 fail parsing and raise ArgumentException.
            value = new Byte(Node.getDataWithDefault(node, "0"));
        } catch (NumberFormatException nfe) {
            // Sets a default 0 before reporting the error
            value = new Byte((byte) 0);
            if (ejbLogger.isWarningEnabled()) {
                ejbLogger.warn("NumberFormatException : parameter initialised to zero");
            }
            throw new ArgumentException(nfe.getMessage());
        }
    }

    private void initBoolean() {
        type = Boolean.TYPE;

        // "1" or a case-insensitive "true" gives true; any other text, such as "yes", gives false
        // without an error.
        String data = Node.getDataWithDefault(node, "false");
        value = new Boolean("1".equals(data) || "true".equalsIgnoreCase(data));
    }

    private void initDate() throws ArgumentException {
        type = (dateClass == null ? (dateClass = classForName("java.util.Date")) : dateClass);
        try {
            // The shared formatter is static; SimpleDateFormat is not thread-safe, so parses
            // are serialised on it. An empty element passes null and fails.
            synchronized (simpleDateFormat) {
                value = simpleDateFormat.parse(Node.getDataWithDefault(node, null));
            }
        } catch (Exception e) {
            // Unlike the numeric types, a bad date leaves the value null instead of a default.
            value = null;
            throw new ArgumentException(e.getMessage());
        }
    }

    private void initDouble() throws ArgumentException {
        type = Double.TYPE;

        try {
            value = new Double(Node.getDataWithDefault(node, "0"));
        } catch (NumberFormatException nfe) {
            // Sets a default 0 before reporting the error
            value = new Double(0);
            if (ejbLogger.isWarningEnabled()) {
                ejbLogger.warn("NumberFormatException : parameter initialised to zero");
            }
            throw new ArgumentException(nfe.getMessage());
        }
    }

    private void initFloat() throws ArgumentException {
        type = Float.TYPE;

        try {
            value = new Float(Node.getDataWithDefault(node, "0"));
        } catch (NumberFormatException nfe) {
            // Sets a default 0 before reporting the error
            value = new Float(0);
            if (ejbLogger.isWarningEnabled()) {
                ejbLogger.warn("NumberFormatException : parameter initialised to zero");
            }
            throw new ArgumentException(nfe.getMessage());
        }
    }

    public String toString() {
        return new StringBuffer().append("[").append(getType()).append("=").append(getValue())
                .append("]").toString();
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked lookup failure into an error, since these core classes are
            // expected to be present.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
