/*
 * Describes a Java class as XML inside a caller-supplied node. getClassInfo reads the class name
 * from <class><name> and loads the class by reflection. It then appends one <method> element per
 * public method, inherited ones included, through getXML. When the node carries <method> request
 * children, only methods with those names are described, and the request children are removed. If
 * the class cannot be loaded, an <error> text element is appended instead.
 */
package com.valmeren.applicationconnector.java;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.lang.reflect.Method;
import java.util.Vector;

public class JavaClassExporter{
	
	static CordysLogger javaLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.JavaCallService");
	
	public static void getClasses(int classesNode){
	}
	
	/**
	 * A zero handle means there is nothing to describe, so the call returns without touching any
	 * document.
	 */
	public static void getClassInfo(int classNode){
		if( classNode == 0 ) return;
		
		Class clazz;
		
		Document document = Node.getDocument(classNode);
		try{
			String className = Find.firstData(classNode, "<class><name>", null);
			if( className == null){
				if( javaLogger.isWarningEnabled() ) {
					javaLogger.warn("No class name specified");
				}
				// Throwing here sends a missing name through the same logging and <error> path as
				// a class that fails to load.
				throw new ClassNotFoundException("no class specified");
			}
			clazz = Class.forName(className);
				
			
		}catch( ClassNotFoundException cnfe ){
			if( javaLogger.isErrorEnabled() ) {
				javaLogger.error("Failed to load the class - " + Find.firstDataWithDefault(classNode, "<class><name>", null), cnfe);
			}
			// The exception message is written as an <error> child of the class node. The early
			// return leaves no method elements behind.
			document.createTextElement("error", cnfe.getMessage(), classNode);
			return;
		}
		
		Method[] methods = clazz.getMethods();
		int method;
		int next;

		Vector requestedMethods = new Vector();
		// The next sibling is fetched before the current node is unlinked, because unlinking would
		// cut it from the sibling chain.
		for(method=Find.firstMatch(classNode,"<class><method>"); method!=0; method=next){
			next = Node.getNextSibling(method);
			if("method".equals(Node.getName(method))){
				Node.unlink(method, method);
				String name = Node.getData(method, null);
				for(int i=0; i<methods.length; i++){					
					// Every overload with the requested name is added. The contains check keeps a
					// method from being listed twice when its name is requested twice.
					if(methods[i].getName().equals(name) && !requestedMethods.contains(methods[i])){						
						requestedMethods.addElement(methods[i]);					
				}
				}
				Node.delete(method);
			}				
		}
		// If no name was requested, or none matched, the full getMethods() array is kept. For
		// example, requesting only "nosuch" still yields every public method.
		if(requestedMethods.size()>0){
			methods = new Method[requestedMethods.size()];
			requestedMethods.copyInto((Object[])methods);
		}

		for(int i=0; i<methods.length; i++){
			int xmlMethod=getXML(document, methods[i]);
			
			Node.appendToChildren(xmlMethod, xmlMethod, classNode);
		}				
	}

	/**
	 * Builds <method> with name, modifiers, return type name and a <parameters> list. The
	 * modifiers are the raw reflection bit mask in decimal, so a public static method shows 9 (1
	 * for public plus 8 for static).
	 */
	private static int getXML(Document document, Method method){
		int xml = document.createElement("method");
		document.createTextElement("name", method.getName(), xml);
		document.createTextElement("modifiers", ""+method.getModifiers(), xml);
		document.createTextElement("return", method.getReturnType().getName(), xml);
		int parameters = document.createElement("parameters", xml);
		Class[] args = method.getParameterTypes();
		for(int i=0; i<args.length; i++){
			// Parameter elements are named by position (p0, p1, ...) and hold the fully qualified
			// type name, for example "java.lang.String".
			document.createTextElement("p"+i, args[i].getName(), parameters);			
		}
		return xml;
	}

}
