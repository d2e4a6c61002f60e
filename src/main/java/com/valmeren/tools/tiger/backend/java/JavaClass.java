/*
 * Buffers generated source text in memory, with tab indentation, until it is read back through
 * getSource. setFileName must be called before any print method, because it creates the writers
 * they write to.
 */
package com.valmeren.tools.tiger.backend.java;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Encapsulates the text output in a Java class with its source code and the methods to print it.
 */
public class JavaClass  
{
	private String fileName;	
	private int indent;
	private PrintWriter printWriter;
	private StringWriter stringWriter;
	private String javaPackage;
	
	public Writer getStringWriter()
	{
		return stringWriter;
	}

	public Writer getPrintWriter()
	{
		return printWriter;
	}
	
	public String getFileName()
	{
		return fileName;
	}	
	
	public String getSource()
	{
		// Flushes pending output so the returned string holds everything printed so far.
		printWriter.flush();
		return stringWriter.toString();
	}
		
	protected void setFileName(String fileName)
	{
		this.fileName = fileName;
		// Calling this again starts a fresh buffer and drops any text already written.
		stringWriter  = new StringWriter();
		printWriter   = new PrintWriter(stringWriter);
	}

	protected void close()
	{
		if (printWriter != null) printWriter.close();
	}
	
	protected void println(String s)
	{		
		// Only this overload indents, one tab per level. print and println() write without
		// indentation, so a line begun with print carries no indent unless the text includes it.
		for (int i = 0; i < indent; i++) printWriter.print("\t");
		printWriter.println(s);
	}				

	protected void println()
	{
		printWriter.println();
	}				
	
	protected void print(String s)
	{		
		printWriter.print(s);	
	}		
	
	protected void IncrementIndentation()
	{     
		indent++;
	}
	
    protected void DecrementIndentation()
	{
		indent--;
	}

	protected String getJavaPackage()
	{
		return javaPackage;
	}
	
	protected void setJavaPackage(String javaPackage)
	{
		this.javaPackage = javaPackage;
	}

}
