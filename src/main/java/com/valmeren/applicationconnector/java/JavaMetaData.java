/*
 * Lists the packages and classes inside a .zip or .jar file. It also describes the public static
 * methods of a class whose return and parameter types map to simple XML datatypes.
 * getPackagesAndClasses clears two static lists and has getAllClassesAndPackages fill them from
 * the archive's entry names. It then turns them into a <classesandpackages> element with <package>
 * and <class> children. Because those lists and the document field are shared static state, the
 * entry method is synchronized. getAllStaticMethods builds its own document, using
 * checkForPrimitive to filter types and getxmlDatatype to name them.
 */
package com.valmeren.applicationconnector.java;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JavaMetaData {
	  /**
	   * Package names collected during one listing, each ending in a dot (for example "com.").
	   * Only the synchronized listing path reads or writes this list.
	   */
	  private static Vector listOfPackages = new Vector();
	  /**
	   * Entry names of classes found during one listing, with slashes turned into dots (for
	   * example "com.Foo.class").
	   */
	  private static Vector listOfClasses = new Vector();
	  /**
	   * Holds the document of the most recent listing; the returned element belongs to it, and
	   * each listing call replaces it.
	   */
	  static Document document;
	  
	  static CordysLogger javaLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.JavaCallService");
	
	  public static synchronized int  getPackagesAndClasses(String pathName, String packageName) throws FileNotFoundException, IOException, Exception {
		    // An empty path is rejected up front; a null path also fails here, on the length()
		    // call.
		    if ( pathName.length() == 0 ) {
		    	throw new NullPointerException(" Zip fileName can not be empty ");
		    }
		    
		    // Both lists are cleared first so results from an earlier archive never leak into this
		    // one.
		    listOfPackages.removeAllElements();
		    listOfClasses.removeAllElements();
		    
		    getAllClassesAndPackages(pathName, packageName);		    
		    document = new Document();
		    int classesandpackages = document.createElement("classesandpackages");
		    int data, classes, value;
		    String pkgName, clsName;
		    for (int i = 0; i < listOfPackages.size(); i++) {
		    	pkgName = (listOfPackages.elementAt(i)).toString();
		    	// Skips the empty marker entry that getAllClassesAndPackages seeds into the
		    	// package list.
		    	if(pkgName.length() > 0 ){
			    	data     = document.createElement("package");
				    Node.appendToChildren(data,classesandpackages);
			    	value    = document.createText(pkgName);
			    	Node.appendToChildren(value,data);
		    	}
		    }
		    for (int i = 0; i < listOfClasses.size(); i++) {
		    	clsName = (listOfClasses.elementAt(i).toString());
				classes    = document.createElement("class");
				Node.appendToChildren(classes, classesandpackages);
				value      = document.createText(clsName);
				Node.appendToChildren(value,classes);
		    }
			if(javaLogger.isDebugEnabled()){
				javaLogger.debug("Retrieved the list of classes and packages " + Node.writeToString(classesandpackages, true));
			}
		    
		    
		    return classesandpackages;
		  }


	  /**
	   * Runs in one of two modes. With an empty packageName it lists top-level classes and
	   * first-level package names. Otherwise it lists the classes and sub-packages directly under
	   * that package. The file must exist and its name must end in ".zip" or ".jar"; the
	   * comparison is case-sensitive.
	   */
	  private static void getAllClassesAndPackages(String pathName, String packageName) throws FileNotFoundException, IOException, Exception {
		    File f = new File(pathName);
		    InputStream in;
		    ZipInputStream zin;
		    String zipClassName;
		    ZipEntry nextEntry;
		    String extension = "";
		    if(!(f.exists())){
		    	throw new FileNotFoundException(pathName + " File Not Found ");
		    }
		    if(!(pathName.endsWith(".zip")) && !(pathName.endsWith(".jar")) ){
				if(javaLogger.isWarningEnabled()){
					javaLogger.warn(" Zip/jar file Not specified");
				}		    	
		    	throw new Exception(" Zip/jar file Not specified");
		    }
		    // Seeds an empty entry. addnewPackage only adds a name after comparing it with an
		    // existing element, so with an empty list it would never add anything.
		    listOfPackages.addElement("");
		    if (packageName.length()==0) {
			    in = new BufferedInputStream(new FileInputStream(f));
			    zin = new ZipInputStream(in);
			    while ((nextEntry = zin.getNextEntry()) != null) {
			      // ZipEntry.toString() returns the entry name, so this is the path within the
			      // archive.
			      zipClassName = ""+nextEntry;
			      zipClassName = zipClassName.replace('/', '.');
			      int firstdot = zipClassName.indexOf(".");
			      int lastdot = zipClassName.lastIndexOf(".");
			      // A name with a single dot that ends in ".class" is a class in the root of the
			      // archive, such as "Foo.class".
			      if (firstdot == lastdot &&  zipClassName.endsWith(".class")) {
			    	  listOfClasses.addElement(zipClassName);
			      }
			      // Any name with two or more dots yields its first segment plus the dot. For
			      // example, "com.acme.Foo.class" gives package "com.", and the directory entry
			      // "com.acme." gives "com." too; duplicates are dropped by addnewPackage.
			      if (firstdot != lastdot) {
			    	  String newPackage = zipClassName.substring(0,firstdot+1);
			    	  addnewPackage(newPackage);
			      } 
			    } // while
			    zin.close();
			    in.close();

		    } // if 
		    if(packageName.length() > 0 && (pathName.endsWith(".zip") || pathName.endsWith(".jar")) ){
			    in = new BufferedInputStream(new FileInputStream(f));
			    zin = new ZipInputStream(in);
			    while ((nextEntry = zin.getNextEntry()) != null) {
			        zipClassName = ""+nextEntry;
			        zipClassName = zipClassName.replace('/', '.');
			        if(!(nextEntry.isDirectory()) && zipClassName.startsWith(packageName) && zipClassName.endsWith(".class")) {
					    // Trace with packageName "com.", the form the top-level listing produces.
					    // lastindexofpackage is 3. For "com.Foo.class", the next dot after index 4
					    // is at 7, the remainder is ".class", and the entry is a class. For
					    // "com.acme.Foo.class", the next dot is at 8, the remainder is
					    // ".Foo.class", and package "com." + "acme." is recorded.
					    int lastindexofpackage = packageName.lastIndexOf(".");
					    int nextindexofentry = zipClassName.indexOf(".",lastindexofpackage+1);
					    String newPackage="";
					    if(nextindexofentry != -1){
					    	extension = zipClassName.substring(nextindexofentry,zipClassName.length());
				        	newPackage = zipClassName.substring(lastindexofpackage+1, nextindexofentry+1);
				        	if (extension.equals(".class")) {
				        		listOfClasses.addElement(zipClassName);
				        	} else {
				        		addnewPackage(packageName + newPackage);
				        	}
				    	}
				    }
				    zin.closeEntry();
			      } // while
			      zin.close();
			      in.close();
		    } // if
		  }


  	/**
  	 * Appends newpkg only if no existing entry equals it after trimming. The loop breaks on the
  	 * first match, so add ends false for duplicates and true otherwise, provided the list is not
  	 * empty.
  	 */
  	private static void addnewPackage(String newpkg) {
  		boolean add = false;
	    for (int i = 0; i < listOfPackages.size(); i++) {
	      	String ele = listOfPackages.elementAt(i).toString().trim();
	      	if(!ele.equals(newpkg)) add = true; 
	      	if(ele.equals(newpkg)) {
	      		add = false; 
	      		break;
	      	}
	    }
	    if(add) listOfPackages.addElement(newpkg);
  }
  
  
	/**
	 * Returns a <methods> element with one <method> per public static method whose return type and
	 * all parameter types pass checkForPrimitive. Each holds <signature>, <name>, <datatype> and
	 * <parameters>. An empty name throws NullPointerException, and an unknown class propagates
	 * ClassNotFoundException from Class.forName.
	 */
	public static int getAllStaticMethods(String className) throws ClassNotFoundException
	{
		Class clazz = null;
		if(className.length() == 0){
			if(javaLogger.isWarningEnabled() ) javaLogger.warn("No class name specified for getAllStaticMethods");
			throw new NullPointerException(" Class Name can not be empty ");
		}
		Document document;
		// This local document shadows the static field, so this method does not change the
		// listing's shared state.
		document=new Document();
		int staticMethods=document.createElement("methods");
		clazz = Class.forName( className );
		if( javaLogger.isDebugEnabled() ) javaLogger.debug( "Java class  " + className + " loaded successfully");		
		Method[] methods = clazz.getMethods();
	    for(int i=0; i<methods.length; i++){
	    	Method method1 = methods[i];
	        int modifiers = method1.getModifiers();
	        if ( !(Modifier.isPublic(modifiers))|| !(Modifier.isStatic( modifiers )) ) {
	        	continue;
	        }
	        int staticMethodElement=document.createElement("method");
	        // Method.toString() gives the full declaration, for example "public static int
	        // java.lang.Math.abs(int)".
	        String signature = methods[i].toString();
	        String methodName = methods[i].getName();	    
	        Class returnType = (methods[i].getReturnType());
	        boolean returntype = checkForPrimitive(returnType);
	        
	        
	        Class[] methodParameters= methods[i].getParameterTypes();
		    int parametersElement = document.createElement("parameters");
		    boolean appendMethodElement = false;
		    // Methods with a return type outside the simple set are dropped entirely; their
		    // elements are never attached.
		    if (returntype) { // Resolving only primitive datatypes
			    int signatureElement = document.createElement("signature");
			    int signatureValue = document.createText(signature);
			    Node.appendToChildren(signatureValue,signatureElement);
			    Node.appendToChildren(signatureElement,staticMethodElement);
			    
			    
			    int MethodNameElement = document.createElement("name");
			    int MethodNameElementValue = document.createText(methodName);
			    Node.appendToChildren(MethodNameElementValue,MethodNameElement);
			    Node.appendToChildren(MethodNameElement,staticMethodElement);
			    
			    int datatypeElement = document.createElement("datatype");
			    String returnDatatype = getxmlDatatype(returnType);
			    int datatypeElementValue = document.createText(returnDatatype);
			    Node.appendToChildren(datatypeElementValue,datatypeElement);
			    Node.appendToChildren(datatypeElement,staticMethodElement);
			    
		    
		    for(int j=0;j<methodParameters.length;j++) {
		    	// The flag is reset on each parameter, so it ends true only if the last parameter
		    	// examined was simple. A break on a complex parameter leaves it false and drops
		    	// the method.
		    	appendMethodElement = false;
		    	int eachParameterElement = document.createElement("parameter");
		    	Class parameter = methodParameters[j]; 
		    	boolean datatypeOfParam = checkForPrimitive(parameter);
		    	// The element created for the rejected parameter is never attached.
		    	if(!datatypeOfParam) break;
		    	if(datatypeOfParam) {
		    		appendMethodElement = true;
		    		int eachParamNameElement = document.createElement("name"); 
		    		// String parameters are named "stringParam"; other types get their type name
		    		// plus "Param", for example "intParam" or "java.util.DateParam".
		    		if( parameter.getName().equals("java.lang.String")) {
		    			int eachParamNameValue = document.createText("stringParam");
			    		Node.appendToChildren(eachParamNameValue,eachParamNameElement);
			    		Node.appendToChildren(eachParamNameElement,eachParameterElement);
		    		} else {
		    		int eachParamNameValue = document.createText(parameter.getName()+"Param");
		    		Node.appendToChildren(eachParamNameValue,eachParamNameElement);
		    		Node.appendToChildren(eachParamNameElement,eachParameterElement);
		    		}
		    		
		    		int eachParamDatatypeElement = document.createElement("datatype");
		    		String parameterDatatype = getxmlDatatype(parameter);
		    		int eachParamDatatypeElementValue = document.createText(parameterDatatype);
		    		Node.appendToChildren(eachParamDatatypeElementValue,eachParamDatatypeElement);
		    		Node.appendToChildren(eachParamDatatypeElement,eachParameterElement);	
		    	}
		    	Node.appendToChildren(eachParameterElement,parametersElement);
		    }
		    Node.appendToChildren(parametersElement,staticMethodElement);
		    // Zero-argument methods never enter the parameter loop, so they are attached here
		    // rather than through the flag.
		    if(methodParameters.length == 0 ){
		    	Node.appendToChildren(staticMethodElement,staticMethods);
		    }
		    if(appendMethodElement){
			    Node.appendToChildren(staticMethodElement,staticMethods);
		    }
		    }
	    }
		return staticMethods;
  }
    
    /**
     * Accepts the primitive names, void, String and java.util.Date only. Wrapper classes and
     * arrays (int[] has the name "[I") return false.
     */
    private static boolean checkForPrimitive(Class dataTypeClazz){
    	String dataType = dataTypeClazz.getName();
    	if(dataType.equals("boolean")) return true;
    	if(dataType.equals("char")) return true;
    	if(dataType.equals("java.lang.String")) return true;
    	if(dataType.equals("java.util.Date")) return true;
    	if(dataType.equals("short")) return true;
    	if(dataType.equals("int")) return true;
    	if(dataType.equals("long")) return true;
    	if(dataType.equals("float")) return true;
    	if(dataType.equals("double")) return true;
    	if(dataType.equals("void")) return true;
    	if(dataType.equals("byte")) return true;
    	return false;
    }
    
    /**
     * Looks up the class name in the first column and returns the second, for example int gives
     * "i4" and java.util.Date gives "dateTime". Any type not in the table returns the empty
     * string.
     */
    private static String getxmlDatatype(Class dataTypeClazz){
    	String dataType = dataTypeClazz.getName();
    	String returnvalue = "";
    	String [][] DataTypeMappingTable = 
    	{
    		{"java.lang.String", "string"}, 
    		{"void", "void"},
    		{"boolean", "boolean"},
    		{"byte", "i1"},
    		{"short", "i2"},
    		{"int", "i4"},
    		{"long", "i8"},
    		{"float", "r4"},
    		{"double", "r8"},
    		{"char", "char"},
    		{"java.util.Date", "dateTime"}
    	}; 
    	// Column 0 holds the Java name and column 1 the XML datatype, hence the col+1 lookup.
    	int col=0;
    	for (int i=0; i<DataTypeMappingTable.length; i++) { 
    		if (DataTypeMappingTable[i][col].equals(dataType)) {
    			return DataTypeMappingTable[i][col+1]; 
    			}
    		}
    	return returnvalue;
    	}

}
