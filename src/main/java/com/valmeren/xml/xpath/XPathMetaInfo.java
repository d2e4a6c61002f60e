package com.valmeren.xml.xpath;

import com.valmeren.xml.xpath.exception.IllegalOperationException;
import com.valmeren.xml.xpath.exception.InvalidFormatException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * <P>
 * Class JXPathMetaInfo to collect dynamic information for the xpath parser.
 * Most of this information is used across the expressions so its performance 
 * wise efficient to store/cache it once. The cached information is available 
 * for all expressions that are parsed by the underlying parser.
 */
public class XPathMetaInfo {
  /** Variable that holds the native handle to the JXPathMetaInfo object. */
  private long iNativeMetaInfo = getInstance();

  /*
   * JNI methods
   */
  private static long getInstance() {
    return XPathSupport.put(new XPathSupport.Meta());
  }

  /**
   * These calls receive the meta info handle, despite the parameter name.
   */
  private static void deleteInstance(long iNativeXPath) {
    XPathSupport.remove(iNativeXPath);
  }

  private static void registerAttribute(long iNativeXPath, String sVarRef) {
    XPathSupport.Meta m = (XPathSupport.Meta) XPathSupport.get(iNativeXPath);
    if (!m.idAttributes.contains(sVarRef)) {
      m.idAttributes.add(sVarRef);
    }
  }

  private static void addVarRefBinding(long iNativeXPath, String sVarRef,
      XPathResult oXpath) {
    ((XPathSupport.Meta) XPathSupport.get(iNativeXPath)).variables.put(sVarRef, oXpath);
  }
  static {
    // This must run before the instance field initializer calls the native getInstance.
    if (!XPath.init) {
      XPath.initialize();
    }
  }

  private static void addNamespaceBinding(long iNativeXPath, String sPrefix, String sURI) {
    ((XPathSupport.Meta) XPathSupport.get(iNativeXPath)).namespaces.put(sPrefix, sURI);
  }

  static void addJavaFunction() {
    // Custom functions need no registration: every function call in an expression goes to
    // executeCustomFunction (see XPathSupport.CustomFunction).
  }

  /**
   * The handle of the meta info state (see XPathSupport).
   */
  long handle() {
    return this.iNativeMetaInfo;
  }

  public XPathMetaInfo() {
    // The field initializer has already called getInstance. A handle of 0 or below means no native
    // instance exists.
    if (this.iNativeMetaInfo <= 0) {
      throw new IllegalOperationException("Couldn't obtain XPathMetaInfo instance");
    }
  }

  /**
   * Registers an attribute, which is always used as identifiable and the 
   * attribute value is unique across all nodes.
   * There could be one such registered for one parser instance.
   * @param sAttr String - The attribute name to be registered for id.
   */
  public void registerIDAttribute(String sAttr) {
    // A null name is rejected before it reaches native code.
    if (sAttr == null) {
      throw new InvalidFormatException(
          "Invalid 'null' input arguments specified for registering.");
    }
    XPathMetaInfo.registerAttribute(this.iNativeMetaInfo, sAttr);
  }//end method.

  /**
   * Adds a variable reference binding to the meta information object, so that
   * the parser replaces $reference with the corresponding variables evaluated value.
   * @param sVarName String
   * @param oXpathResult XPathResult
   */
  public void addVarBinding(String sVarName, XPathResult oXpathResult) {
    // An empty name is rejected as well as a null one.
    if (sVarName == null ||
        sVarName.length() == 0 ||
        oXpathResult == null) {
      throw
        new InvalidFormatException(
            "Invalid arguments specified for performing 'Variable binding'.");
    }
    XPathMetaInfo.addVarRefBinding(this.iNativeMetaInfo, sVarName, oXpathResult);
  }//end method.

  /**
   * Adds a namespace definition to a prefix that is used when evaluating matches
   * for nodes.
   * @param sPrefix prefix
   * @param sURI URI
   */
  public void addNamespaceBinding(String sPrefix, String sURI) {
    // Both values are required. An empty string is passed through unchanged.
    if (sPrefix == null || sURI == null) {
      throw new IllegalOperationException("Prefix and/or URI cannot be NULL.");
    }
    XPathMetaInfo.addNamespaceBinding(this.iNativeMetaInfo, sPrefix, sURI);
  }

  /* (non-Javadoc)
   * @see java.lang.Object#finalize()
   */
  protected void finalize() {
    // Resetting to 0 prevents a second finalize call from freeing the native instance twice.
    if (this.iNativeMetaInfo > 0) {
      XPathMetaInfo.deleteInstance(this.iNativeMetaInfo);
      this.iNativeMetaInfo = 0;
    }
  }

  /**
   * Calls a public static method named by s, which is the class name, a dot, then the method name.
   * Arguments are converted by their result type, and the return value is stored in result.
   */
  static public void executeCustomFunction(String s, XPathResultEx[] args, XPathResultEx result)
  throws NoSuchMethodException,
  ClassNotFoundException,
  InvocationTargetException,
  IllegalAccessException {

    // The split is at the last dot. "a.b.C.f" gives class "a.b.C" and method "f". A name without a
    // dot returns and leaves result unset.
    int index = s.lastIndexOf('.');
    if (index == -1) {
      return;
    }
    String sMethod = s.substring(index + 1);
    String sClass = s.substring(0, index);

    int iNumOfParams = 0;
    Class clazz = null;
    try {
      // A missing class is printed and swallowed, and result stays unset.
      clazz = Class.forName(sClass);
    }
    catch (ClassNotFoundException e1) {
      e1.printStackTrace();
      return;
    }

    // Null args are treated as a call with no parameters.
    if (args != null) {
      iNumOfParams = args.length;
    }

    Class[]   paramTypes = new Class[iNumOfParams];
    Object[]  argVals = new Object[iNumOfParams];

    int i;
    for (i = 0; i < iNumOfParams; ++i) {
      int type = args[i].getType();
      // result types: 1 boolean, 2 node set, 3 string, 4 number, 5 custom object
      switch (type) {
      case 1:
        paramTypes[i] = boolean.class;
        // The value is boxed for Method.invoke, while the parameter type stays primitive boolean
        // so that exact matching works.
        argVals[i] = new Boolean(args[i].getBooleanResult());
        break;
      case 2:
        paramTypes[i] = nodeSetClass == null ? (nodeSetClass = classForName("com.valmeren.xml.xpath.NodeSet")) : nodeSetClass;
        argVals[i] = args[i].removeNodeSetFromResult();
        break;
      case 3:
        paramTypes[i] = stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
        argVals[i] = args[i].getStringResult();
        break;
      case 4:
        paramTypes[i] = double.class;
        argVals[i] = new Double(args[i].getNumberResult());
        break;
      case 5:
        paramTypes[i] = objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass;
        argVals[i] = args[i].getCustomResultObject();
        break;
      default:
        throw new NoSuchMethodException("Custom function " + s + "'s argument " + i + "is of invalid type");
      }
    }

    // getMethods also lists inherited public methods. Parameter types must be exactly equal, so
    // int, float or Boolean parameters never match. With several matches the one chosen depends on
    // the order getMethods returns them in.
    Method[] methods = clazz.getMethods();
    Method target = null;

    for (i = 0; i < methods.length; ++i) {
      if (methods[i].getName().equals(sMethod) && isAccessible(methods[i])) {
        Class[] types = methods[i].getParameterTypes();
        if (types.length == iNumOfParams) {
          int cnt = 0; 
          while (cnt < types.length) {
            if (types[cnt].equals(paramTypes[cnt])) { 
              ++cnt; 
              continue;
            }
            // For a custom-object argument, this branch accepts any declared parameter type. If
            // the object does not fit, invoke throws IllegalArgumentException.
            if (args[cnt].getType() == 5 && (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass).equals(paramTypes[cnt])) {
              ++cnt;
              continue;
            }
            break;
          }
          if (cnt == types.length) {
            target = methods[i];
            break;
          }
        }
      }
    }
    // When no method matches, the result is the empty string rather than an exception.
    if (target == null) {
      result.setResult("");
    }
    else {
      // A null target works here because isAccessible only lets static methods through. Exceptions
      // thrown by the method arrive wrapped in InvocationTargetException.
      Object oResult = target.invoke(null, argVals);
      // A null return leaves result unset.
      if (null != oResult) {
        if (oResult instanceof Double) {
          result.setResult(((Double) oResult).doubleValue());
        }
        else if (oResult instanceof Integer) {
          // Integer and Float are widened to double. Long, Short and any other type fall through
          // to setResult(Object).
          result.setResult(((Integer) oResult).doubleValue());
        }
        else if (oResult instanceof Float) {
          result.setResult(((Float) oResult).doubleValue());
        }
        else if (oResult instanceof String) {
          result.setResult((String) oResult);
        }
        else if (oResult instanceof Boolean) {
          result.setResult(((Boolean) oResult).booleanValue());
        }
        else if (oResult instanceof NodeSet) {
          result.setResult((NodeSet) oResult);
        }
        else {
          result.setResult(oResult);
        }
      }
    }
  }

  /**
   * These are cached lazily without a lock. A race only repeats the lookup.
   */
  static Class nodeSetClass;
  static Class stringClass;
  static Class objectClass;
  private static boolean isAccessible(Method m) {
    int modifier = m.getModifiers();

    return Modifier.isPublic(modifier) && Modifier.isStatic(modifier);
  }

  /**
   * A missing class is turned into NoClassDefFoundError, so callers need no checked catch.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
