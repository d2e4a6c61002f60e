/*
 * Collects the Java classes generated for complex types and for the manager, and finishes them
 * together. Each create method builds the class, hands it the current package name and records it
 * in javaClasses; generate later closes every recorded class. The package is copied at creation,
 * so setPackageName must run before the create calls to take effect.
 */
package com.valmeren.tools.tiger.backend.java;

import com.valmeren.tools.tiger.Backend;
import com.valmeren.tools.tiger.GeneratorException;
import com.valmeren.tools.tiger.frontend.wsdl.IManager;
import com.valmeren.tools.tiger.frontend.xsd.ComplexTypeParser;
import com.valmeren.tools.tiger.frontend.xsd.IComplexType;

import java.util.Vector;

/**
 * A Java backend for Tiger.
 */
public class JavaBackend implements Backend
{
	private String outputDirectory;
	private String packageName;
	private String managerName;
	/**
	 * Holds ComplexTypeClass and ManagerClass objects in creation order; generate casts each one
	 * to JavaClass.
	 */
	private Vector javaClasses = new Vector();
	
	public void setOutputDirectory(String outputDirectory)
	{
		this.outputDirectory = outputDirectory;
	}
	
	public void setPackageName(String packageName)
	{
		// A null package is stored as "", so classes never receive null.
		if (packageName == null) packageName = "";
		this.packageName = packageName;
	}

	public void setManagerName(String managerName)
	{
		this.managerName = managerName;
	}

	public IComplexType createComplexTypeOutput(ComplexTypeParser complexType) throws GeneratorException
	{
		ComplexTypeClass jc = new ComplexTypeClass(complexType, this);
		jc.setJavaPackage(packageName);
		javaClasses.addElement(jc);
		return jc;
	}

	public IManager createManagerOutput() throws GeneratorException
	{
		ManagerClass manager  = new ManagerClass(this);
		manager.setJavaPackage(packageName);
		javaClasses.addElement(manager);
		return manager;
	}

	public void generate() throws GeneratorException
	{
		// Close the writers of all created classes.
		for (int i=0; i < javaClasses.size(); i++)
		{
			JavaClass jc = (JavaClass) javaClasses.elementAt(i);
			jc.close();
		}
	}
	
	public Vector getJavaClasses()
	{
		// Returns the live Vector, not a copy, so changes made by the caller affect what generate
		// closes.
		return this.javaClasses;
	}

	String getOutputDirectory()
	{
		return outputDirectory;
	}

	String getPackageName()
	{
		return packageName;
	}

	String getManagerName()
	{
		return managerName;
	}

	/**
	 * Returns true if the tag or attribute name is a Java reserved word or is an XML/DOM reserved word...
	 * @param word the identifier.
	 */
	public boolean isReservedWord(String word)
	{
		return ReservedWords.isReservedWord(word);
	}
}
