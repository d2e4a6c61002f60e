/*
 * Resolves and performs one static Java method call described by request XML, writing the outcome
 * under a response node. Calls must follow the order constructor, setClass, setMethod,
 * setParameters, invoke, because each step relies on fields set by the one before. setMethod marks
 * every overload with the name as a candidate in available, and each parameter narrows the
 * candidates by its type at its position. invoke picks the first remaining candidate whose
 * parameter count equals the argument count and calls it with no target object.
 * transformMethodResultToXML then either appends a returned node directly or builds a tuple/old
 * structure holding the result and the parameters.
 */
package com.valmeren.applicationconnector.java;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * This class encapsulates the information about a method call.
 * Retrieves information about the parameters and generates output message.
 */
class MethodCall {
	/**
	 * Document of the response node; every output element is created in it.
	 */
	private Document document;
	
  private String className;
  private String methodName;
  /**
   * Value of the request's "ct" attribute. "elements" makes an Integer result be treated as a node
   * handle and appended, not written as text.
   */
  private String compound;
  /**
   * Set only when scope is "inout" or "out"; otherwise the return value is not written to the
   * response.
   */
  private boolean hasOutput;

  private Class clazz;
  private Method method;
/**
 * methods and available are parallel arrays; available[i] stays true while methods[i] is still a
 * candidate.
 */
private Method[] methods;
private boolean[] available;
  /**
   * args and parameters are parallel, holding each parameter's value and its Parameter object by
   * position.
   */
  private Vector args = new Vector();
  private Vector parameters = new Vector();
  
  private int response;

  static CordysLogger javaLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.JavaCallService");
  /**
   * Lazily loaded through loadClass on first use and cached for later calls.
   */
  static Class systemClass;
  static Class tupableClass;
  MethodCall(int response) {
    this.response = response;
    this.document = Node.getDocument(response);
  }
  
  void setClass(int classNode)
      throws ClassNotFoundException {
    className = Node.getData(classNode, null);
    if(className == null){
    	if(javaLogger.isWarningEnabled()) {
    		javaLogger.warn("No class name specified");
    	}
    	throw new ClassNotFoundException("No class specified");
    }
    clazz = Class.forName(className);
  }
  
  Class getTargetClass() {
    return clazz;
  }
  
  Method getTargetMethod() {
	    return method;
	  }

  void setMethod(int methodNode)
      throws NoSuchMethodException {
    methodName = Node.getData(methodNode, null);
    if(methodName == null){
    	if(javaLogger.isWarningEnabled()){
    		javaLogger.warn("No method name specified");
    	}
    	throw new NoSuchMethodException("No method specified");
    }

    methods = clazz.getMethods();
    available = new boolean[methods.length];
    for(int i=0; i<methods.length; i++){
      // All overloads with the name become candidates; method is left at the last one found, and
      // stays null if none match.
      available[i] = methods[i].getName().equals(methodName);
      if(available[i]){
        method = methods[i];
      }
    }
    if(method == null){
    	if(javaLogger.isWarningEnabled()){
    		javaLogger.warn("Class  " + className + " has no method with name " + methodName);
    	}
    	throw(new NoSuchMethodException("Class has no method with name " + methodName));
    }
    String scope = Node.getAttribute(methodNode, "scope");
    if("inout".equals(scope) || "out".equals(scope)){
    	hasOutput = true;
    }
    // The scope attribute is removed from the request node once it has been read.
    if(scope != null) {
    	Node.removeAttribute(methodNode, "scope");
    }
    compound = Node.getAttribute(methodNode, "ct");
    if(compound != null){
    	Node.removeAttribute(methodNode, "compound");
    }
  }
  
  void setParameters(int parametersNode)
      throws NoSuchMethodException {
	// With no parameters node, args stays empty, so invoke can only select an overload that takes
	// no arguments.
	if(parametersNode == 0){
		return;
	}
    int next;
    int child = Node.getFirstChild(parametersNode);
    int index = 0;
    for(; child > 0; child=next){
      next = Node.getNextSibling(child);
      // Only children with node type 8 become parameters; other children are skipped and do not
      // advance index.
      if(Node.getType(child) == 8){
        Parameter parameter = new Parameter(Node.duplicate(child));
        
    	// Narrowing happens before the value is stored, so an invalid type aborts the call before
    	// args grows.
    	checkTypeInAvailableMethods(parameter.getType(), index);
        args.addElement(parameter.getValue());
        parameters.addElement(parameter);
        index++;
      }
    }
  }  
  
  /**
   * Keeps only candidates whose parameter at index has exactly this class. Given f(int), f(String)
   * and f(int,int), an int at index 0 leaves f(int) and f(int,int), and a second int leaves only
   * f(int,int). Boxed types and subclasses do not match.
   */
  private void checkTypeInAvailableMethods(Class type, int index)
      throws NoSuchMethodException {
    method = null;
    for(int i=0; i<methods.length; i++){
      if(available[i]){
        Class[] types = methods[i].getParameterTypes();
        if(types.length > index && types[index].equals(type)){
          method = methods[i];
        } else {
          available[i] = false;
        }
      }
    }
    if(method == null){
      throw(new NoSuchMethodException("Parameter "+index+" of method has invalid type"));
    }
  }

  // Invoke the specified method with the specified arguments.
  void invoke()
      throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
	if(javaLogger.isDebugEnabled()){
		javaLogger.debug("Invoking the method " + method.getName());
	}
	// Calls to System.exit are refused before any other check.
	if( clazz.equals(systemClass==null ? systemClass=loadClass("java.lang.System") : systemClass) && method.getName().equals("exit")) {
      throw(new IllegalAccessException("Should not call System.exit()"));
    }
    int modifiers = method.getModifiers();
    if(!java.lang.reflect.Modifier.isStatic(modifiers)){
      if(javaLogger.isWarningEnabled()){
    	  javaLogger.warn("method " + method.getName() + " is not static");
      }
      throw(new IllegalAccessException("method is not static"));
    }
    if(!java.lang.reflect.Modifier.isPublic(modifiers)){
      if(javaLogger.isWarningEnabled() ) {
    	  javaLogger.warn("method " + method.getName() + " is not public");
      }
      throw(new IllegalAccessException("method is not public"));
    }

    // Candidate selection is redone by argument count. If f(int) and f(int,int) both survive a
    // single int parameter, the count of 1 selects f(int).
    method = null;
    for(int i=0; i<methods.length; i++){
      if(available[i]){
        if(methods[i].getParameterTypes().length==args.size()){
          method = methods[i];
          break;
        }
      }
    }
    if(method == null){
      if(javaLogger.isWarningEnabled()) {
    	  javaLogger.warn("Not enough parameters specifiide for invoking the method " + methodName);
      }
    	throw(new NoSuchMethodException("Not enough parameters specified for method"));
    } 
    Object[] arguments = new Object[args.size()];
    args.copyInto(arguments);
    // The null target works because only static methods get this far. Exceptions thrown by the
    // called method arrive wrapped in InvocationTargetException.
    Object javaResult = method.invoke(null, arguments);
    if(javaLogger.isDebugEnabled()){
    	javaLogger.debug("Transforming the method result to XML for the method " + method.getName());
    }
    transformMethodResultToXML(javaResult, parameters);
  }
  
  private void transformMethodResultToXML(Object methodOutput, Vector parameters){
    // For classes implementing Tupable, an Integer result with ct="elements" is taken as a
    // ready-made node and appended straight under the response.
    if((tupableClass==null ? tupableClass=loadClass("com.valmeren.applicationconnector.java.Tupable") : tupableClass).isAssignableFrom(clazz) && methodOutput instanceof Integer && "elements".equals(compound)){
      int res = ((Integer)methodOutput).intValue();
      Node.appendToChildren(res, res, response);
    }else{
      // Builds tuple/old/<methodName>, holding the optional method result and the parameters
      int tuple =  document.createElement("tuple", response);
      int old = document.createElement("old", tuple);
      int businessElement = document.createElement(methodName,  old);
      if (hasOutput && methodOutput != null) {
        // The result element has the same name as the method, giving
        // tuple/old/<methodName>/<methodName>.
        int methodResult = document.createElement(methodName,  businessElement);
        if(methodOutput instanceof Integer && "elements".equals(compound)){
          int res = ((Integer)methodOutput).intValue();
          Node.appendToChildren(res, res, methodResult);
        } else {
          document.createText(methodOutput.toString(), methodResult);
        }
      }
      for(int i=0; i<parameters.size(); i++){
        // Each parameter's XML follows the result, in the order the parameters were given.
        int node = ((Parameter)parameters.elementAt(i)).getXML();
        Node.appendToChildren(node, node, businessElement);
      }
    }
  }
  
  
  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError so this can be used inside
   * the lazy-initialisation expressions above.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
