/*
 * Receives one operation's description through IOperation callbacks and, in finish, writes a
 * matching Java method into the manager class. name, body, parameter and returnType only store
 * values, and name, body and returnType must all be set before finish. finish prints the header,
 * then a body that builds the request, sets each parameter and wraps the reply in an Iterator.
 * initialize just emits a blank line into the manager.
 */
package com.valmeren.tools.tiger.backend.java;

import com.valmeren.tools.tiger.Symbol;
import com.valmeren.tools.tiger.frontend.wsdl.IOperation;
import com.valmeren.tools.tiger.frontend.wsdl.OperationParser;

import java.util.Vector;

/**
 * A method of the generated manager class for one operation.
 */
class Method  implements IOperation
{	
	private ManagerClass manager;
	private OperationParser operation;
	private Symbol returnType;
	/**
	 * Symbols in the order parameter was called; header and finish both iterate it, so the
	 * signature and the body list parameters in the same order.
	 */
	private Vector parameters = new Vector();
	private String methodName;
	private Symbol bodySymbol;

	Method(ManagerClass manager, OperationParser operation)
	{
		this.manager = manager;
		this.operation = operation;
	}
	
	String getReturnTypeTag()
	{
		return returnType.getTagName();
	}
	
	String getReturnTypeClass()
	{
		String returnClass = Datatype.getJavaType(returnType);
		return returnClass;
	}

	public void initialize()
	{		 
		manager.println(); 
	}
	
	public void name(String name)
	{
		methodName = name;
	}	
			
	public void body(Symbol symbol)
	{
		bodySymbol = symbol;
	}
		
	public void parameter(Symbol symbol)
	{
		parameters.addElement(symbol);
	}	
	
	public void returnType(Symbol symbol)
	{
		returnType = symbol;
	}

	public void finish()
	{
		header();		
		manager.println("{");
		manager.IncrementIndentation(); 
		
		manager.println(new StringBuffer().append("BodyBlock method = createMethod(\"").append(bodySymbol.getNamespaceURI()).append("\",\"").append(bodySymbol.getTagName()).append("\");").toString());

		// Set parameters:
		String returnClass = Datatype.getJavaType(returnType);
		int numParams = parameters.size();
		for (int i = 0; i < numParams; i++)
		{
			Symbol symbol = (Symbol) parameters.elementAt(i);
			String parammeterName = new StringBuffer().append("a_").append(symbol.getInterfaceName()).toString();					
			String javaType = Datatype.getJavaType(symbol);

			// Non-String values get a ""+ prefix in the generated code so they are passed as
			// strings. Example: an int parameter id yields
			// method.setDataOfNodeWithName("id",""+a_id);.
			String stringCast = (javaType.equals("String")) ? "" : "\"\"+";
			manager.println(new StringBuffer().append("method.setDataOfNodeWithName(\"").append(symbol.getTagName()).append("\",").append(stringCast).append("a_").append(symbol.getInterfaceName()).append(");").toString());
		}
		
		// Return the result...	
		manager.println(new StringBuffer().append("Iterator iterator = new Iterator(method, this, ").append(returnClass).append(".class);").toString());
				
		// A vector result returns the Iterator itself. Otherwise the generated method returns the
		// first element cast to the mapped class, or null when there is none.
		if (returnType.isVector())
		{
			manager.println("iterator.hintNextBufferSize(250);");
			manager.println("return iterator;");
		}			
		else
		{
			manager.println(new StringBuffer().append("return iterator.hasMoreElements() ? (").append(returnClass).append(") iterator.nextElement() : null;").toString());
		}
		
		manager.DecrementIndentation(); 
		manager.println("}");	
	}
	
	private  void header()
	{
		String returnClass = Datatype.getJavaType(returnType);
		// Vector results are declared as Iterator regardless of the element type.
		if (returnType.isVector()) returnClass  = "Iterator";
		
		// print does not indent, so the tab in the text supplies the one level of indentation.
		manager.print(new StringBuffer().append("\tpublic ").append(returnClass).append(" ").append(methodName).append("(").toString());
		

		int numParams = parameters.size();
		for (int i = 0; i < numParams; i++)
		{
			Symbol symbol = (Symbol) parameters.elementAt(i);
			String parameterName = new StringBuffer().append("a_").append(symbol.getInterfaceName()).toString();					
			String javaType = Datatype.getJavaType(symbol);

			if (i > 0) manager.print(", "); 	
			manager.print(new StringBuffer().append(javaType).append(" ").append(parameterName).toString());
		}
		
		manager.print(")");
		manager.println();
		
		// The throws clause is emitted only for single-value methods; for vector results the
		// signature ends after the parameter list.
		if (!returnType.isVector()) 
		{
			manager.IncrementIndentation();
			manager.println("throws SynchronizationException, TimeoutException, ExceptionGroup, DirectoryException");
			manager.DecrementIndentation();
		}	
	}	
}
