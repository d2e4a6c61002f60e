package com.valmeren.tools.wrapjava;

import com.valmeren.tools.tiger.util.CustomClassLoader;
import com.valmeren.tools.tiger.util.ZipFileUtil;
import com.valmeren.util.CommandLine;
import com.valmeren.version.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * This class contains the methods to be called by the command line interface
 * or by codegen. This class will find the specified classes using the
 * class loader or the directories set using the search option. 
 * It will reflect on the classes and create the corresponding C++ wrapper classes.
 */
public class WrapJava 
{
    /**
     * Class loader shared by all instances.
     */
    private static CustomClassLoader classLoader = null;   
    /**
     * The base output directory for generated C++ files.
     */
    private String cppDir;
    /**
     * A list of directories to search for existing header files.
     */
    private Vector searchPathList;
    /**
     * The directory containing the standard include files e.g. EIBString, Environment, WrapperRoot, etc.
     */
    private String stdIncludePath;
    
    private Class c;
    /**
     * The name of the java class to be wrapped. 
     */
    private String javaClassName;
    private String CPPClassName;
    private Class superClass;
    private String javaSuperClassName;
    private String CPPSuperClassName;
    private boolean DLLExport;
    /**
     * Should the wrapper have inheritance?
     */
    private boolean inheritance;
    private boolean publicOnly;
    private boolean EIBString;
    private boolean verbose;
    private String DLLExportDefineName;
    private Hashtable refClassList;
    /**
     * The input list of classes. This could contain 1 or more classes.
     */
    private Hashtable inputClassList;
    /**
     * Writer object for the output file. This is only set when used from the command line;
     * when used from codegen, the output goes directly to the zip file.
     */
    private PrintWriter outWriter;
    private static ZipFileUtil zipUtil = null;
    private StringBuffer sbCPPClasses = null;
    private static boolean codegenFromCommandLine=false;
    private Vector vtJavaClass;
    private int repeatedMethodCount = 0;
    private int methodNumber;
    private String[] interfaceModifiers =null;
    private Vector methodSignatures = null;
    /**
     * List of C++ keywords. Java methods with the same name should be renamed.
     */
    private static final String[] CPPKeywordArray =
    {
	"asm",		"continue",	"float",	"new",		"signed",
	"try",		"auto",		"default",	"for",		"operator",
	"sizeof",	"typedef",	"break",	"delete",	"friend",
	"private",	"static",	"union",	"case",		"do",
	"goto",		"protected",	"struct",	"unsigned",	"catch",
	"double",	"if",		"public",	"switch",	"virtual",
	"char",		"else",		"inline",	"register",	"template",
	"void",		"class",	"enum",		"int",		"return",
	"this",		"volatile",	"const",	"extern",	"long",
	"short",	"throw",	"while"
    };

    private static Hashtable CPPKeywords = new Hashtable();

    private static final String EIBSTRING = "EIBString";

    static
    {
	for (int i = 0; i < CPPKeywordArray.length; i++) 
        {
	    CPPKeywords.put(CPPKeywordArray[i], CPPKeywordArray[i]);
	}
	// min and max are added although they are not keywords, so Java methods with these names are
	// renamed too.
	CPPKeywords.put("min", "min");
	CPPKeywords.put("max", "max");
    }
    
    /**
     * Implements the Constructor for input parameter.
     * 
     * @param javaClassName The name of the java class for which wrapper is to be created.
     * @param DLLExport This Flag determines whether wrapper classes are exported or not.
     * @param DLLExportDefineName The define name of DLL Export of the Wrapper classes.
     * @param cppDir         The output directory for the cpp files.
     * @param searchPathList Possible search paths for existing header files.
     * @param stdIncludePath Possible searchpaths for the include files (Environment.h, ...)
     * @param inheritance    Should inheritance be supported?
     * @param publicOnly     This flag is used to generate public functions/methods.
     * @param EIBString      Is the EIBString class supported?
     * @param verbose        How much feedback do we need to give to the users? The verbose mode gives more output.
     */
    public WrapJava(String javaClassName,
                    boolean DLLExport,
                    String DLLExportDefineName,
                    String cppDir,
                    Vector searchPathList,
                    String stdIncludePath,
                    boolean inheritance,
                    boolean publicOnly,
                    boolean EIBString,
                    boolean verbose) throws ClassNotFoundException, IOException
    {
        this.javaClassName = javaClassName;
        this.DLLExport = DLLExport;
        this.DLLExportDefineName = DLLExportDefineName;
        this.cppDir = cppDir;
        this.searchPathList = searchPathList;
        this.stdIncludePath = stdIncludePath;
        this.inheritance = inheritance;
        this.publicOnly = publicOnly;
        this.EIBString = EIBString;
        this.verbose = verbose;
    }
    
    /**
     * This method should be called by codegen in order to use a custom class loader.
     * 
     * @param clsLoader the class loader that should be used to get access
     *        to the classes
     */
    public static void setClassLoader(CustomClassLoader clsLoader)
    {
        WrapJava.classLoader = clsLoader;
    }

    /**
     * This method should be called by codegen in order to write the generated
     * files to a zip file instead of the output directory.
     * 
     * @param ziputil the zipFileUtil that should be used to write the
     *        zip file.
     */
    public static void setZipFileUtil(ZipFileUtil ziputil)
    {
        WrapJava.zipUtil = ziputil;
    }
     
    /**
     * This method is called to get access to all classes given in a list,
     * including the classes contained within jar or zip files.
     *
     * @param  javaClassList   the '-' separated list of class names and jar or zip files
     * @exception java.lang.Exception
     * 				Thrown when a Jar file or zip file 
     * 				given as input could not be read.
     * @exception java.lang.ClassNotFoundException
     * 				Thrown when the java class 
     * 				given as input could not be found in classpath.
     */
    private void getJavaClassList(String javaClassList) 
        throws ClassNotFoundException,
               Exception
    {
        // separator for classes in javaClassList string
        StringTokenizer st = new StringTokenizer(javaClassList, "-"); 
        Class javaClass = null;
        
        //Create the refClassList and the inputClassList.
        refClassList = getRefClassList();
        inputClassList = getInputClassList();
        try 
        {
            while (st.hasMoreTokens()) 
            {
                javaClassName = st.nextToken();
                
                // Create wrapper classes for the classes present in the jar or zip file.
                if (javaClassName.endsWith(".jar") || javaClassName.endsWith(".zip")) 
                {
                    getJarFileEntries(javaClassName);
                }
                else 
                {
                	// A class the class loader cannot find returns null and is skipped without
                	// error.
                	if ((javaClass = WrapJava.classLoader.getClass(javaClassName)) != null)
                	{
                    	// Add the class to the Input Class list to produce wrappers for these classes.
                        if (!refClassList.contains(javaClass))
                        {
                        	inputClassList.put(javaClass, javaClass);
                            refClassList.put(javaClass, javaClass);
                        }
                    }
                }
            }
        }
        catch (ClassNotFoundException clex)
        {
            throw new ClassNotFoundException("java class " + javaClassName + "  not found in the search path ");
        }
        catch (Exception ex) 
        {
	        throw new Exception(ex.getMessage());
            
        }
    }
    
    /**
     * This method is called to get access to all classes that are contained 
     * within jar or zip files.
     *
     * @param  jarFile the jar or zip file which contains the classes
     * @exception java.lang.Exception
     * 				Thrown when the Jar file or zip file 
     * 				given as input could not be read.
     * @exception java.lang.ClassNotFoundException
     * 				Thrown when a java class in the file 
     * 				could not be found in classpath.
     */
    private void getJarFileEntries(String jarFile) 
        throws ClassNotFoundException,
               Exception
    {
        JarInputStream jarInputStream = null;
        //Create the refClassList and the inputClassList.
        refClassList = getRefClassList();
        inputClassList = getInputClassList();
        try 
        {
            jarInputStream = new JarInputStream(new FileInputStream(jarFile));
            
            // Now get all the class files within the jar file.
            while (true) 
            {
                JarEntry nextJarEntry = jarInputStream.getNextJarEntry();
                
                if (nextJarEntry == null) 
                {
                    break;
                }
                
                // Entry paths become class names, e.g. com/x/A.class gives com.x.A; entries that
                // are not .class files are skipped.
                String entryName = nextJarEntry.getName().replace('/', '.');
                if (entryName.endsWith(".class"))
                {
                    javaClassName = entryName.substring(0, entryName.lastIndexOf('.'));
                    
                    //Get the class corresponding to javaClassName
                    Class javaClass = null;
                    if ((javaClass = WrapJava.classLoader.getClass(javaClassName)) != null)
                    {
	                    // Add the classes to the Input Class list to produce the wrappers 
	                    // for these classes.
	                    if (!refClassList.contains(javaClass))
	                    {
	                    	inputClassList.put(javaClass, javaClass);
	                        refClassList.put(javaClass, javaClass);
	                    }
                    }
                }
            }
        }
        catch (ClassNotFoundException ex)
        {
            jarInputStream = null;
            throw new ClassNotFoundException("java class" + '\t' + javaClassName + "not found in the search path");
        }
        catch (Exception ex) 
        {
            jarInputStream = null;
            throw new Exception(javaClassName + '\t' + " Not Found in the search path");
        }
        finally 
        {
            jarInputStream = null;
        }
    }
    
    /**
     * This method return the Inputed Class List.
     *
     * @return The inputclasslist that was specified on the command line.
     */
    public Hashtable getInputClassList()
    {
	if (this.inputClassList == null)
	{
            return (new Hashtable());
	}
        return this.inputClassList;
    }
    
    /**
     * This is the main entry point of this class.
     *
     * @param args  It contains - 
     *							[-dllexport <define name>] [-cppdir <directory>] [-stdinclude <directory>]
     *							[-search <directory;directory...>] [-noinheritance] [-publicOnly] [-recursive]
     *							[-EIBString] [-verbose] {<file>.class | <class>}
     */
    public static void main(String[] args) throws ClassNotFoundException, 
                                                  IOException, 
                                                  Exception
    {
        try 
        {
            if (WrapJava.classLoader == null)
            {
                WrapJava.classLoader = new CustomClassLoader();
            }
            
            // No zip utility means the program was started from the command line, so output goes
            // to files; codegen sets the zip utility first and output goes to the zip file.
            if (WrapJava.zipUtil == null)
            {
                codegenFromCommandLine=true;
            }
            
            Hashtable generatedClasses = new Hashtable();
            Hashtable candidateClasses = new Hashtable();
            boolean DLLExport = false;
            String DLLExportDefineName = null;
            String cppDir = null;
            Vector searchPathList = null;
            String javaClassName = null;
            String stdIncludePath = File.separator + "nucleus" + File.separator + "include" + File.separator;
            boolean inheritance = true;
            boolean publicOnly = false;
            boolean recursive = false;
            boolean EIBString = false;
            boolean verbose = false;
            CommandLine commandline = null;
            String flag[] = new String[5];
            String flarg[] = new String[0];
            String arg[] = new String[4];
            
            flag[0] = "noinheritance";
            flag[1] = "publicOnly";
            flag[2] = "recursive";
            flag[3] = "EIBString";
            flag[4] = "verbose";
            arg[0] = "cppdir";
            arg[1] = "stdinclude";
            arg[2] = "search";
            arg[3] = "dllexport";
            
            try 
            {
                commandline = new CommandLine(args, flag, flarg, arg);
            }
            catch ( CommandLine.ParseException ex) 
            {
                printUsage("invalid arguments");
                return;
            }
            
            if (commandline.parseResult().hasOption("noinheritance")) 
            {
                inheritance = false;
            }
            
            if (commandline.parseResult().hasOption("publicOnly")) 
            {
                publicOnly = true;
            }
            
            if (commandline.parseResult().hasOption("recursive")) 
            {
                recursive = true;
            }
            
            if (commandline.parseResult().hasOption("EIBString")) 
            {
                EIBString = true;
            }
            
            if (commandline.parseResult().hasOption( "verbose")) 
            {
                verbose = true;
            }
            
            if (commandline.parseResult().hasOption(arg[0])) 
            {
                cppDir = commandline.parseResult().getOptionArgument(arg[0]);
                File savePath = new File(cppDir);
                savePath.mkdirs();
                // A trailing separator is added so later paths can be built by simple joining.
                if (!cppDir.endsWith(File.separator)) 
                {
                	cppDir = cppDir + File.separator;
                }
            }
            
            if (commandline.parseResult().hasOption(arg[1])) 
            {
	        stdIncludePath = commandline.parseResult().getOptionArgument(arg[1]);
                if (!stdIncludePath.endsWith(File.separator))
                {
                    stdIncludePath = stdIncludePath + File.separator;
                }
            }
            
            if (commandline.parseResult().hasOption(arg[2])) 
            {
                searchPathList = new Vector();
                StringTokenizer st = new StringTokenizer(commandline.parseResult().getOptionArgument(arg[2]), ";");
                
                while (st.hasMoreTokens()) 
                {
                    searchPathList.addElement(st.nextToken());
                }
            }
            
            if (commandline.parseResult().hasOption(arg[3])) 
            {
                DLLExport = true;
                DLLExportDefineName = commandline.parseResult().getOptionArgument(arg[3]);
            }
            
            if (commandline.parseResult().hasOption(arg[3])) 
            {
                DLLExport = true;
                DLLExportDefineName = commandline.parseResult().getOptionArgument(arg[3]);
            }
            
            Vector param = commandline.parseResult().getParameters();
            // Exactly one input is taken; several classes must be joined with "-" in that one
            // argument.
            if (param.size() != 1) 
            {
                printUsage("no input filename specified");
                return; 
            }
            javaClassName = (String) param.elementAt(0);
            
            int classCount = 0;
            int reuseCount = 0;
	    // Classes are wrapped one at a time; each wrapped class is removed from the candidates,
	    // and the next name is taken from whatever candidates remain until none are left.
	    while (javaClassName != null) 
            {
                if (verbose) 
                {
                    System.err.println("Wrap Class: " + javaClassName);
                }
                
                WrapJava wrapper = new WrapJava(javaClassName,
                                                DLLExport,
                                                DLLExportDefineName,
                                                cppDir,
                                                searchPathList,
                                                stdIncludePath,
                                                inheritance,
                                                publicOnly,
                                                EIBString,
                                                verbose);
                
                // A name containing "-" past its first character is split into several classes or
                // jar and zip files; a name starting with "-" is not split.
                if (javaClassName.indexOf("-") > 0)
                {                                             
                	wrapper.getJavaClassList(javaClassName);
                }
                boolean generated = wrapper.run();
                if (generated)
                {
                    classCount++;
                }
                else
                {
                    reuseCount++;
                }
                // A reused class is still recorded as generated so it is never queued again,
                // although its references are not followed.
                Class wrapClass = wrapper.getWrappedClass();
                generatedClasses.put(wrapClass, wrapClass);
                candidateClasses.remove(wrapClass);
                
                // With -recursive every referred class becomes a candidate; without it only the
                // classes from an input list or jar are queued.
                if (generated && recursive) 
                {
                    Enumeration e = wrapper.getRefClassList().elements();
                    
                    while (e.hasMoreElements())
                    {
                        Class candidate = (Class)e.nextElement();
                        if ((generatedClasses.get(candidate)) == null && 
                            (candidateClasses.get(candidate)) == null)
                        {
                            candidateClasses.put(candidate, candidate);
                        }
                    }
                }				
                else if (generated)
                {
                    Enumeration e = wrapper.getInputClassList().elements();
                    
                    while (e.hasMoreElements())
                    {
                        Class candidate = (Class)e.nextElement();
                        if ((generatedClasses.get(candidate)) == null && 
                            (candidateClasses.get(candidate)) == null)
                        {
                            candidateClasses.put(candidate, candidate);
                        }
                    }
                }
                
                Enumeration e = candidateClasses.elements();
                if (candidateClasses.isEmpty())
                {
                    javaClassName = null;
                }
                else
                {
                    javaClassName = ((Class) candidateClasses.elements().nextElement()).getName();
                }
            }
            if (verbose) 
            {
                System.err.println("Generated " + classCount + " wrapper" + (classCount != 1 ? "s" : ""));
                System.err.println("Reused " + reuseCount + " wrapper" + (reuseCount != 1 ? "s" : ""));
            }
        }
        catch (ClassNotFoundException cnfex)
        {
            throw new ClassNotFoundException(cnfex.getMessage());
        }
        catch (IOException ioex)
        {
	        throw new IOException("Error,in writing the generated wrappers  " + ioex.getMessage());
        }
        catch (Exception ex)
        {
            throw new Exception("ERROR  in generating cpp wrappers" + '\t' + ex.getMessage());
        }
    }
    
    /**
     * This method is called to print the usage of this class.
     */
    private static void printUsage(String message) 
    {
        System.err.println("WrapJava: " + message);
        System.err.println("WrapJava: Usage: WrapJava [-dllexport <define name>] [-cppdir <directory>]");
        System.err.println("\t\t[-stdinclude <directory>] [-search <directory;directory...>]");
        System.err.println("\t\t[-noinheritance]");
        System.err.println("\t\t[-publicOnly]");
        System.err.println("\t\t[-recursive]");
        System.err.println("\t\t[-EIBString]");
        System.err.println("\t\t[-verbose]");
        System.err.println("\t\t{< file>.class | <class>}");
    }
    
    /**
     * This method takes care of generating the wrapper classes for the java
     * classes specified and then writing them to their respective files mentioned.
     *
     * @return true if the wrapper was generated, false if an existing header was reused.
     */
    public boolean run() throws ClassNotFoundException, 
                                IOException, 
                                Exception
    {
        // The signature list is cleared on every run so renamings from one class never carry into
        // the next.
        methodSignatures = null;
        repeatedMethodCount = 0;
        methodSignatures = new Vector();
        c = WrapJava.classLoader.getClass(javaClassName);
        if (c == null)
        {
            throw new ClassNotFoundException(new StringBuffer().append("java class ").append(javaClassName).
						 append("\tnot found").toString());
        }
        JavaType type = new JavaType(c);
	CPPClassName = type.getCPPName(false);
        
        if (inheritance)
        {
            superClass = c.getSuperclass();
        }
        else 
        {
            superClass = null;
        }
        if (superClass == null)
        {
            // With no superclass, or with inheritance off, the C++ base becomes WrapperRoot.
            javaSuperClassName = "<No super class!!>";
            CPPSuperClassName = "WrapperRoot";
        }
        else 
        {
            javaSuperClassName = superClass.getName();
            CPPSuperClassName = (new JavaType(superClass).getCPPName(false));
        }
        
        Class interfaces[] = c.getInterfaces();
        
        c.getDeclaredFields();
        
        Vector publicConstructors = new Vector();
        Vector protectedConstructors = new Vector();
        Vector privateConstructors = new Vector();
        Vector publicMethods = new Vector();
        Vector protectedMethods = new Vector();
        Vector privateMethods = new Vector();
        
        Method[] methods = c.getDeclaredMethods();
        Constructor[] constructors = c.getDeclaredConstructors();
        // Package-private constructors and methods are treated as public, but like protected and
        // private ones they are dropped when publicOnly is set.
        for (int i = 0; i < constructors.length; i++)
            if (Modifier.isPublic(constructors[i].getModifiers()))
                publicConstructors.addElement(constructors[i]);
            else if (Modifier.isProtected(constructors[i].getModifiers()))
            {
                if (!(publicOnly))
                    protectedConstructors.addElement(constructors[i]);
            }
            else if (Modifier.isPrivate(constructors[i].getModifiers()))
            {
                if (!(publicOnly))
                    privateConstructors.addElement(constructors[i]);
            }
            else 
            {
                if (!(publicOnly))
                    publicConstructors.addElement(constructors[i]);
            }
        
        for (int i = 0; i < methods.length; i++)
            if (Modifier.isPublic(methods[i].getModifiers()))
                publicMethods.addElement(methods[i]);
            else if (Modifier.isProtected(methods[i].getModifiers()))
            {
                if (!(publicOnly))
                    protectedMethods.addElement(methods[i]);
            }
            else if (Modifier.isPrivate(methods[i].getModifiers()))
            {
                if (!(publicOnly))
                    privateMethods.addElement(methods[i]);
            }
            else 
            {
                if (!(publicOnly))
                    publicMethods.addElement(methods[i]);
            }
        Hashtable referredClasses = determineReferredClasses();
        // When the class extends Object directly but has interfaces, the superclass is left out of
        // the C++ base list so the WrapperRoot base is not inherited both directly and through an
        // interface wrapper.
        boolean solveDirectIndirectBaseClassProblem = (superClass != null && javaSuperClassName.equals("java.lang.Object") && interfaces.length > 0);
        
        // From the command line a class whose header already exists in the include or search paths
        // is not generated again and counts as reused; from codegen every class is generated.
        if (codegenFromCommandLine)
        {
            File f = fileExistsInStdIncludePathOrSearchList(CPPClassName + ".h");
            if (f != null)
            {
                if (verbose) 
                {
                    System.err.println("\t\t\t\t\tReuse: " + f.getPath());
                }
                return false;
            }
        }
        try 
        {
            generateHFile(referredClasses, 
                          solveDirectIndirectBaseClassProblem,
                          publicConstructors,
                          protectedConstructors,
                          privateConstructors,
                          publicMethods,
                          protectedMethods,
                          privateMethods);
            
            generateCPPFile(referredClasses, 
                            solveDirectIndirectBaseClassProblem,
                            publicConstructors,
                            protectedConstructors,
                            privateConstructors,
                            publicMethods,
                            protectedMethods,
                            privateMethods);
            
            return true;
        }
        catch (Exception ex) 
        {
            throw new Exception(ex.getMessage());
        }
    }
    
    /**
     * This method returns the WrappedClass.
     *
     * @return The class to be wrapped.
     */         
    public Class getWrappedClass() 
    {
        return c;
    }
    
    
    /**
     * This method returns the ReferredClassList.
     *
     * @return The reference class list which contains all reference classes.
     */
    public Hashtable getRefClassList()
    {
	if (this.refClassList == null)
	{
            return (new Hashtable());
	} 
        return this.refClassList;
    }

    /**
     * This method is called to write C++ header file(*.h file) for the corresponding 
     * Java class.
     *
     * @param  referredClasses The C++ names of the referred classes.
     * @param  solveDirectIndirectBaseClassProblem Whether the super class is left out of the base classes.
     * @param  publicConstructors List of PublicConstructors.
     * @param  protectedConstructors List of ProtectedConstructors.
     * @param  privateConstructors List of PrivateConstructors.
     * @param  publicMethods List of PublicMethods.
     * @param  protectedMethods List of ProtectedMethods.
     * @param  privateMethods List of PrivateMethods.
     * @exception IOException
     * 				Thrown when the output file could not be written.
     * @exception java.lang.Exception
     * 				Thrown when generating the header file fails.
     */
    private void generateHFile(Hashtable referredClasses, 
                               boolean solveDirectIndirectBaseClassProblem, 
                               Vector publicConstructors, 
                               Vector protectedConstructors, 
                               Vector privateConstructors, 
                               Vector publicMethods, 
                               Vector protectedMethods, 
                               Vector privateMethods) throws IOException, 
                                                             Exception
    {
        try 
        {
            if (codegenFromCommandLine)
            {
                File HFile = new File(cppDir, CPPClassName + ".h");
                outWriter = new PrintWriter (new FileOutputStream (HFile));
            }
            else
            {
                sbCPPClasses = new StringBuffer("\t\t\t\t\t\n");
            }
            
            generateFileHeader();
            
            genln("#ifndef _" + CPPClassName + "_H_");
            genln("#define _" + CPPClassName + "_H_" + "\r\n");
            genInclude("" + CPPSuperClassName + ".h");
            Class interfaces[] = c.getInterfaces();
            for (int i = 0; i < interfaces.length; i++)
            {
                genInclude(new JavaType(interfaces[i]).getCPPName(false) + ".h");
            }
            genln("");
            
            if (superClass == null)
            {
                genln("class WrapperRoot;");
            }
            
            //Checks for java.lang.String Class
            if (EIBString && CPPClassName.equals("J_java_lang_String"))
            {
                genln("class EIBString;");
            }
            Enumeration e = referredClasses.elements(); 
            while (e.hasMoreElements())
            {
                genln("class " + (String) e.nextElement() + ";");
            }
            if (DLLExport)
            {
                genln("\r\n#ifdef " + DLLExportDefineName);
                genln("#define JavaDLLExport _declspec (dllexport)");
                genln("#else");
                genln("#define JavaDLLExport _declspec (dllimport)");
                genln("#endif");
            }
            genln("");
            gen("class ");
            
            if (DLLExport)
            {
                gen("JavaDLLExport ");
            }
            
            gen(CPPClassName + ": ");
            
            // The superclass is written as a public base unless it was left out; when there is no
            // Java superclass the base is WrapperRoot, which is then inherited virtually so that
            // interface wrappers share one WrapperRoot.
            if (!(solveDirectIndirectBaseClassProblem))
            {
                gen("public ");
                if (superClass == null)
                {
                    gen("virtual ");
                }
                gen(CPPSuperClassName);
            }
            interfaceModifiers = null;
            if (interfaces.length > 0)
            { 
                interfaceModifiers = checkDirectIndirect(superClass,interfaces);
                for (int i = 0; i < interfaces.length; i++)
                {
                    boolean interfaceVirtual = (new String("virtual")).equals(interfaceModifiers[i]);
                    // A separator is written before every included interface except the first when
                    // no superclass was written; virtual (indirect) interfaces are skipped and
                    // write nothing.
                    if ((i > 0 || !(solveDirectIndirectBaseClassProblem)) && !interfaceVirtual)
                    {
                        gen(", ");
                    }
                    if (!(interfaceVirtual))
                        gen("" + interfaceModifiers[i] + new JavaType(interfaces[i]).getCPPName(false));
                }
            }
            genln("\r\n{");
            genln("\t// Add friend class for possiblly existing implementation class.");
            // Each wrapper befriends a class named <CPPClassName>_impl so a hand-written
            // implementation class can reach its private members.
            genln("\tfriend class " + CPPClassName + "_impl;\r\n");
            generateStandardMethodsH();
            
            // The newObjectNNN numbering starts from 0 here and again in generateCPPFile; both
            // walk public, protected and private constructors in the same reverse order, so each
            // declaration gets the same number as its definition.
            methodNumber = 0;
            generateNewObjectMethodsH(publicConstructors);
            generateNewObjectMethodsH(protectedConstructors);
            generateNewObjectMethodsH(privateConstructors);
            
            genln("public:");
            
            genln("\t// Constructors");
            for (int i = publicConstructors.size(); i-- > 0; ) 
            {
                generateConstructorH((Constructor) (publicConstructors.elementAt(i)));
            }
            genln("\r\n\t// Methods");
            // The counter is reset only before the public methods; protected and private methods
            // continue the count, and generateMethodCPP follows the same order so suffixes match.
            repeatedMethodCount = 0;
            
            for (int i = publicMethods.size(); i-- > 0; ) 
            {
                generateMethodH((Method) (publicMethods.elementAt(i)));
            }
            
            genln("\r\nprotected:");
            genln("\t// Constructors");
            for (int i = protectedConstructors.size(); i-- > 0; ) 
            {
                generateConstructorH((Constructor) (protectedConstructors.elementAt(i)));
            }
            genln("\r\n\t// Methods");
            for (int i = protectedMethods.size(); i-- > 0; ) 
            {
                generateMethodH((Method) (protectedMethods.elementAt(i)));
            }
            
            genln("\r\nprivate:");
            genln("\t// Constructors");
            for (int i = privateConstructors.size(); i-- > 0; ) 
            {
                generateConstructorH((Constructor) (privateConstructors.elementAt(i)));
            }
            genln("\r\n\t// Methods");
            for (int i = privateMethods.size(); i-- > 0; ) 
            {
                generateMethodH((Method) (privateMethods.elementAt(i)));
            }
            
            genln("};");
            if (DLLExport)
            {
                genln("\r\n#undef JavaDLLExport");
            }
            genln("#endif /* _" + CPPClassName + "_H_ */");
            
            if (!codegenFromCommandLine) 
            {
                zipUtil.createZipFile("cpp", CPPClassName + ".h", sbCPPClasses);
                sbCPPClasses = null;
            }
            else
            {
                 outWriter.close();
                 outWriter=null;
            }
        }
        catch (Exception ex) 
        {
            throw new Exception(ex.getMessage());
        }
    }
    
    /**
     * This method is called to add standard methods to the generated header file.
     */
    
    private void generateStandardMethodsH()
    {
        genln("public:");
        genln("\t// Constructor for wrapping an existing Java object");
        genln("\t" + CPPClassName + "(jobject jThis);");
        genln("");
        genln("\t// Copy constructor");
        genln("\t" + CPPClassName + "(const " + CPPClassName + "& iOriginal);");
        genln("");
        genln("\t// Assignement operator");
        genln("\t" + CPPClassName + "& operator= (const " + CPPClassName + "& iSource);");
        genln("");
        // The header declares the conversion operator virtual; the .cpp definition forwards it to
        // WrapperRoot.
        genln("\t// Conversion operator (This is only required to circumvent a MSVC++ bug)");
        genln("\tvirtual operator jobject () const;\r\n");
        genln("private:");
        genln("\t// Only used in constructors to delete local reference");
        genln("\tjobject\tlocalRef;");
        genln("");
        genln("\tstatic jclass\tjavaClass;");
        genln("\tstatic jclass\tgetJavaClass (JNIEnv* env);");
    }
    
    /**
     * This method is called to add constructor methods such as newObject000() etc.
     * used for creating local java objects.
     * 
     * @param constructors the vector of java constructors
     */
    private void generateNewObjectMethodsH(Vector constructors) 
    {
        for (int ctorIndex = constructors.size(); ctorIndex-- > 0;) 
        {
            Constructor constructor = ((Constructor) (constructors.elementAt(ctorIndex)));
            Class parameters[] = constructor.getParameterTypes();
            // DecimalFormat "000" pads the number to three digits, e.g. 7 becomes "newObject007";
            // numbers from 1000 up get four digits.
            gen("\tstatic jobject\tnewObject" + (new DecimalFormat("000")).format(methodNumber++) + " (");
            if (parameters.length != 0)
            {
                for (int j = 0; j < parameters.length; j++)
                {
                    if (j != 0)
                    {
                        gen(", ");
                    }
                    gen(new JavaType(parameters[j]).getCPPDecl(EIBString) + " p" + j);
                }
            }
            genln(");");
        }
    }
    
    /**
     * This method is called to add a C++ constructor declaration
     * <em>(c1(void)... c1(p0,p1,...))</em> used for creating java objects.
     * 
     * @param constructors the java constructor
     */
    
    private void generateConstructorH(Constructor constructors) 
    {
        Class parameters[] = constructors.getParameterTypes();
        gen("\t" + CPPClassName + "(");
        if (parameters.length != 0)
        {
            for (int j = 0; j < parameters.length; j++) 
            {
                if (j != 0)
                {
                    gen(", ");
                }
                gen(new JavaType(parameters[j]).getCPPDecl(EIBString) + " p" + j);
            }
            // A constructor whose single parameter is the class itself would have the signature of
            // a C++ copy constructor, so an extra pointer parameter is added to tell them apart;
            // the .cpp definition adds the same parameter.
            if (parameters.length == 1 && parameters[0].getName().equals(javaClassName)) 
            {
                gen(", const void *toMakeThisConstructorNotACPPCopyConstructor");
            }
        }
        else 
        {
            gen("void");
        }
        genln(");");
    }
    
    /**
     * This method is called to add java methods to the generated header file.
     * 
     * @param methods the java method in which modifiers and parameters are present.
     */
    private void generateMethodH(Method methods) 
    {      
        Class returntype = methods.getReturnType();
        
        // The counter goes up for every method, including ones with unique names, so an overload
        // gets a suffix equal to its position in the output: the third method written, if it
        // repeats a signature, becomes name_3.
        repeatedMethodCount++;
        Class parameters[] = methods.getParameterTypes();

        // create the signature with parameters
        String cppMtdNameParams = methods.getName();
        for (int i = 0; i < parameters.length; i++)
        {
            cppMtdNameParams = cppMtdNameParams + " " + new JavaType(parameters[i]).getCPPDecl(EIBString) + " p" + i;     
        }
        
        if (Modifier.isStatic(methods.getModifiers()))
        {
            gen("\tstatic ");
        }
        else 
        {
            gen("\tvirtual ");
        }
        
        // The key is the Java name plus the C++ parameter declarations; a repeated key means two
        // Java methods map to the same C++ signature (such as overloads that differ only by return
        // type), so the later one is renamed with a suffix.
        if (!(methodSignatures.contains(cppMtdNameParams)))
        {
            gen(new JavaType(returntype).getCPPName(EIBString) + " " + methodNameCPP(methods.getName()) + "(");
            methodSignatures.add(cppMtdNameParams);
        }
        else
        {
            // The suffix is added before the keyword check, so a renamed method never gets the
            // underscore prefix.
            gen(new JavaType(returntype).getCPPName(EIBString) + " " + methodNameCPP(methods.getName() + "_" + repeatedMethodCount) + "(");
        }
        
        if (parameters.length != 0) 
        {
            for (int j = 0; j < parameters.length; j++) 
            {
                if (j != 0)
                {
                    gen(", ");
                }
                gen(new JavaType(parameters[j]).getCPPDecl(EIBString) + " p" + j);
            }
        }
        else 
        {
            gen("void");
        }
        if (Modifier.isStatic(methods.getModifiers()))
        {
            genln(");");
        }
        else 
        {
            genln(") const;");
        }
    }
    
    /**
     * This method is called to create .cpp file.
     *
     * @param  referredClasses The C++ names of the referred classes.
     * @param  solveDirectIndirectBaseClassProblem Whether the super class is left out of the base classes.
     * @param  publicConstructors List of PublicConstructors.
     * @param  protectedConstructors List of ProtectedConstructors.
     * @param  privateConstructors List of PrivateConstructors.
     * @param  publicMethods List of PublicMethods.
     * @param  protectedMethods List of ProtectedMethods.
     * @param  privateMethods List of PrivateMethods.
     * @exception IOException
     * 				Thrown when the output file could not be written.
     * @exception java.lang.Exception
     * 				Thrown when generating the cpp file fails.
     */
    private void generateCPPFile(Hashtable referredClasses, 
                                 boolean solveDirectIndirectBaseClassProblem, 
                                 Vector publicConstructors, 
                                 Vector protectedConstructors, 
                                 Vector privateConstructors, 
                                 Vector publicMethods, 
                                 Vector protectedMethods, 
                                 Vector privateMethods) throws IOException, 
                                                               Exception
    {
        try 
        {
            if (codegenFromCommandLine)
            {
                File HFile = new File(cppDir, CPPClassName + ".cpp");
                outWriter = new PrintWriter (new FileOutputStream (HFile));
            }
            else
            {
                // In codegen mode every file is collected in a fresh buffer and written to the zip
                // as one entry with the .h or .cpp extension.
                sbCPPClasses = new StringBuffer("\t\t\t\t\t\n");
            }
            
            generateFileHeader();
            
            genInclude("Environment.h");
            genln("");
            genInclude("" + CPPClassName + ".h");
            
            //Checks for java.lang.String Class
            if (EIBString && CPPClassName.equals("J_java_lang_String"))
            {
                genInclude("EIBString.h");
            }
            
            if (superClass == null)
            {
                genInclude("WrapperRoot.h");
            }
            
            Enumeration e = referredClasses.elements();
            while (e.hasMoreElements())
            {
                genInclude((String) e.nextElement() + ".h");
            }
            
            genln("");
            generateStandardMethodsCPP(solveDirectIndirectBaseClassProblem);
            
            methodNumber = 0;
            genln("\r\n// Public constructors");
            for (int i = publicConstructors.size(); i-- > 0; ) 
            {
                generateConstructorCPP(solveDirectIndirectBaseClassProblem, (Constructor) (publicConstructors.elementAt(i)));
            }
            genln("\r\n// Public methods");
            repeatedMethodCount = 0;
            
            for (int i = publicMethods.size(); i-- > 0; )
            {
                generateMethodCPP((Method) (publicMethods.elementAt(i)));
            }
            
            genln("\r\n// Protected constructors");
            for (int i = protectedConstructors.size(); i-- > 0; )
            {
                generateConstructorCPP(solveDirectIndirectBaseClassProblem, (Constructor) (protectedConstructors.elementAt(i)));
            }
            genln("\r\n// Protected methods");
            for (int i = protectedMethods.size(); i-- > 0; )
            {
                generateMethodCPP((Method) (protectedMethods.elementAt(i)));
            }
            
            genln("\r\n// Private constructors");
            for (int i = privateConstructors.size(); i-- > 0; )
            {
                generateConstructorCPP(solveDirectIndirectBaseClassProblem, (Constructor) (privateConstructors.elementAt(i)));
            }
            genln("\r\n// Private methods");
            for (int i = privateMethods.size(); i-- > 0; )
            {
                generateMethodCPP((Method) (privateMethods.elementAt(i)));
            }
            if (!codegenFromCommandLine) 
            {
                zipUtil.createZipFile("cpp", CPPClassName + ".cpp", sbCPPClasses);
                sbCPPClasses = null;
            }
            else
            {
                 outWriter.close();
                 outWriter=null;
            }
        }
        catch (Exception ex)
        {
            throw new Exception(ex.getMessage());
        }
    }
    
    /**
     * This method is called to add standard methods to the corresponding cpp file.
     * 
     * @param solveDirectIndirectBaseClassProblem Whether the super class is left out of the base classes.
     */
    private void generateStandardMethodsCPP(boolean solveDirectIndirectBaseClassProblem)
    {
        genln("// Constructor for wrapping an existing Java object");
        gen(CPPClassName + "::" + CPPClassName);
        gen("(jobject jThis) : WrapperRoot (jThis)");
        generateBaseClassConstructorCalls(solveDirectIndirectBaseClassProblem);
        genln("");
        genln("{");
        genln("}");
        genln("");
        genln("// Copy constructor");
        gen(CPPClassName + "::" + CPPClassName + "(const " + CPPClassName + "& iOriginal)");
        gen(": WrapperRoot (iOriginal)");
        generateBaseClassConstructorCalls(solveDirectIndirectBaseClassProblem);
        genln("");
        genln("{");
        genln("}");
        genln("");
        genln("\t// Conversion operator (This is only required to circumvent a MSVC++ bug)");
        gen(CPPClassName + ":: operator jobject () const\r\n");
        genln("{");
        genln("\treturn (this->WrapperRoot::operator jobject());");
        genln("}");
        genln("\t// Assignement operator");
        gen(CPPClassName + "& " + CPPClassName + ":: operator= (const ");
        genln(CPPClassName + "& iSource)");
        genln("{");
        genln("\tthis->WrapperRoot::operator= (iSource);");
        genln("\treturn (*this);");
        genln("}");
        
        genln("jclass\t" + CPPClassName + "::javaClass = 0;\r\n");
        genln("jclass\t" + CPPClassName + "::getJavaClass (JNIEnv* env)");
        genln("{");
        // The jclass is looked up once per wrapper class and cached in the static member set to 0
        // above; the Java name is written with slashes, e.g. java.lang.String becomes
        // java/lang/String.
        genln("\tif (javaClass == 0)");
        genln("\t{");
        genln("\t\tjavaClass = WrapperRoot::getJavaClass (env, " + "\"" + javaClassName.replace('.', '/') + "\");");
        genln("\t}");
        genln("\treturn (javaClass);");
        genln("}");
    }
    
    /**
     * This method is called add constructor methods to the cpp files.  
     * 
     * @param solveDirectIndirectBaseClassProblem Whether the super class is left out of the base classes.
     * @param constructors the java constructor
     */
    private void generateConstructorCPP(boolean solveDirectIndirectBaseClassProblem, Constructor constructors)
    {
        Class parameters[] = constructors.getParameterTypes();
        StringBuffer signature = new StringBuffer();
        signature.append("");
        // The number is not advanced here; it is advanced below, when the C++ constructor that
        // calls this newObject function is written, so both refer to the same number.
        gen("jobject " + CPPClassName + "::newObject" + (new DecimalFormat("000")).format(methodNumber) + " (");
        if (parameters.length != 0) 
        {
            for (int j = 0; j < parameters.length; j++) 
            {
                if (j != 0) 
                {
                    gen(", ");
                }
                gen(new JavaType(parameters[j]).getCPPDecl(EIBString) + " p" + j);
                signature.append(new JavaType(parameters[j]).getSignatureString());
            }
        }
        genln(")");
        genln("{");
        genln("\tstatic jmethodID methodID = 0;");
        genln("\tJNIEnv* env = Environment::getEnvironment();");
        genln("");
        // The method ID is looked up on the first call only and kept in a function-level static
        // for later calls.
        genln("\tif (!methodID)");
        genln("\t{");
        genln("\t\tmethodID = env->GetMethodID (getJavaClass (env), " + "\"<init>\", " + "\"(" +  signature + ")V\");");
        genln("");
        genln("\t\tWrapperRoot::checkExceptions (env);");
        genln("\t}");
        gen("\tjobject obj = env->NewObject(getJavaClass(env), methodID");
        for (int j = 0; j < parameters.length; j++)
        {
            if (parameters[j].isPrimitive() || parameters[j].isArray())
            {	
                gen(", p" + j);        
            }
            else 
            {
                // EIBString arguments are passed by their underlying jstring; all other objects
                // are cast to jobject.
                if ((new JavaType(parameters[j])).getCPPName(EIBString).equals(EIBSTRING))
                {
                    gen(", (jobject) (p" + j + ".getJstring())"); 
                }
                else
                {
                    gen(", (jobject) p" + j);
                }
        	}
        }
        genln(");");
        genln("");
        genln("\tWrapperRoot::checkExceptions(env);");
        genln("");
        genln("\treturn obj;");
        genln("}");
        
        signature = new StringBuffer("(");
        gen(CPPClassName + "::" + CPPClassName + "(");
        if (parameters.length != 0)
        {
            for (int j = 0; j < parameters.length; j++) 
            {
                if (j != 0) 
                {
                    gen(", ");
                }
                gen(new JavaType(parameters[j]).getCPPDecl(EIBString) + " p" + j);
                signature.append(new JavaType(parameters[j]).getSignatureString());
            }
            if (parameters.length == 1 && parameters[0].getName().equals(javaClassName))
            {
                gen(", const void *toMakeThisConstructorNotACPPCopyConstructor");
            }
        }
        else 
        {
            gen("void");
        }
        signature.append(")");
        // The constructor keeps the new local reference in localRef so the body can delete it once
        // WrapperRoot has taken its own reference.
        gen("): WrapperRoot (localRef = newObject" + (new DecimalFormat("000")).format(methodNumber++) + " (");
        
        for (int j = 0; j < parameters.length; j++)
        {
            if (j == 0)
            {
                gen("p" + j);
            }
            else 
            {
                gen(", p" + j);
            }
        }
        gen("))");
        generateBaseClassConstructorCalls(solveDirectIndirectBaseClassProblem);
        genln("");
        genln("{");
        genln("\tJNIEnv* env = Environment::getEnvironment();");
        genln("");
        genln("\tenv->DeleteLocalRef(localRef);");
        genln("\tWrapperRoot::checkExceptions (env);");
        genln("}");
        genln("");
    }
    
    /**
     * This will generate list of constructors which needs to be called.
     * 
     * @param solveDirectIndirectBaseClassProblem Whether the super class is left out of the base classes.
     */ 
    private void generateBaseClassConstructorCalls(boolean solveDirectIndirectBaseClassProblem)
    {       
        Class interfaces[] = c.getInterfaces();
        // Base constructor calls must match the base list written in the header: the superclass
        // only when it was not left out, and only interfaces not marked "virtual".
        if (superClass != null && !(solveDirectIndirectBaseClassProblem))
        {
            // Non-root bases are built with a null jobject; the object reference is held only by
            // the virtual WrapperRoot built first in the initializer list.
            gen(", " + CPPSuperClassName + " ((jobject) 0)");
        }
        for (int i = 0; i < interfaces.length; i++)
            if (!(("virtual").equals(interfaceModifiers[i])))
            {
                gen(", " + (new JavaType(interfaces[i])).getCPPName(false) + " ((jobject) 0)");
            }
    }
    /**
     * This method is called to add java methods to the generated cpp file.
     *
     * @param method the java method in which modifiers and parameters are present.
     */
    private void generateMethodCPP(Method method)
    {
        Class returnClass = method.getReturnType();
        JavaType returnType = new JavaType(returnClass);
        
        Class parameters[] = method.getParameterTypes();
        JavaType parameterTypes[] = new JavaType[parameters.length];
        StringBuffer signature = new StringBuffer();
        
        // create the signature with parameters
        String cppMtdParams = method.getName() + "::";
        repeatedMethodCount++;
        for (int i = 0; i < parameters.length; i++)
        {
            cppMtdParams = cppMtdParams + " " + new JavaType(parameters[i]).getCPPDecl(EIBString) + " p" + i;
        }
        
        if (!(methodSignatures.contains(cppMtdParams)))
        {
            gen(returnType.getCPPName(EIBString) + " " + CPPClassName + "::" + methodNameCPP(method.getName()) + "(");
            methodSignatures.add(cppMtdParams);
        }
        else 
        {
            gen(returnType.getCPPName(EIBString) + " " + CPPClassName + "::" + methodNameCPP(method.getName() + "_" + repeatedMethodCount) + "(");
        }
        
        if (parameters.length != 0)
        {
            for (int j = 0; j < parameters.length; j++) 
            {
                parameterTypes[j] = new JavaType(parameters[j]);
                if (j != 0) 
                {
                    gen(", ");
                }
                gen(parameterTypes[j].getCPPDecl(EIBString) + " p" + j);
                signature.append(parameterTypes[j].getSignatureString());
            }
        }
        else 
        {
            gen("void");
        }
        
        if (Modifier.isStatic(method.getModifiers()))
        {
            genln(")");
        }
        else 
        {
            genln(") const");
        }
        
        StringBuffer brackets = new StringBuffer();
        genln("{");
        genln("\tstatic jmethodID methodID = 0;");
        genln("\tJNIEnv* env = Environment::getEnvironment();");
        genln("\tif (!methodID)");
        genln("\t{");
        
        // The JNI lookup needs the Java method name, not the renamed C++ one
        if (Modifier.isStatic(method.getModifiers()))
        {
            genln("\t\tmethodID = env->GetStaticMethodID (getJavaClass (env), " + "\"" + method.getName() + "\", \"(" + signature + ")" + returnType.getSignatureString() + "\");");
        }
        else 
        {
            genln("\t\tmethodID = env->GetMethodID (getJavaClass (env), " + "\"" + method.getName() +  "\", \"(" + signature + ")" + returnType.getSignatureString() + "\");");
        }
        
        genln("\t\tWrapperRoot::checkExceptions (env);");
        genln("\t}");
        // Void methods keep no result; primitives are returned as is; arrays are cast from
        // jobject; other objects are wrapped in their C++ class and the local reference is then
        // deleted, so repeated calls do not pile up local references.
        if (returnClass == void.class)
        {
            gen("\t");
        }
        else if (returnClass.isPrimitive() && !returnClass.isArray())
        {
            gen("\t" + returnType.getCPPName(EIBString) + " retVal = ");
        }
        else 
        {
            gen("\tjobject retVal = ");
        }
        
        if (Modifier.isStatic(method.getModifiers()))
        {
            gen("env->" + returnType.getJNIStaticMethodName() + " (getJavaClass (env), methodID");
        }
        else 
        {
            gen("env->" + returnType.getJNIMethodName() + "(*this, methodID");
        }
        
        for (int j = 0; j < parameters.length; j++)
        {
            if (parameters[j].isPrimitive() || parameters[j].isArray())
            { 
                gen(", p" + j);
            }
            else 
            {
                if (parameterTypes[j].getCPPName(EIBString).equals(EIBSTRING))
                {
                    gen(", (jobject) (p" + j + ".getJstring())");
                }
                else
                {
                    gen(", (jobject) p" + j);
                }
            }
        }
        
        genln(");");
        genln("");
        genln("\tWrapperRoot::checkExceptions (env);");
        genln("");
        
        if (returnClass != void.class) 
        {
            if (returnClass.isArray())
            {
                genln("\treturn ((" + returnType.getCPPName(EIBString) + ") retVal);");
            }
            else if (returnClass.isPrimitive())
            {
                genln("\treturn (retVal);");
            }
            else 
            {
                genln("\t" + returnType.getCPPName(EIBString) + " result(retVal);");
                genln("\tenv->DeleteLocalRef(retVal);");
                genln("\treturn result;");
            }
        }
        genln("}");
        genln("");
    }
    
    /**
     * This method appends the given String to the corresponding output file, when run from the command line.
     * If run from codegen, the String is appended to a StringBuffer object.
     *
     * @param s The String to be added to the file.
     */
    private void gen(String s)
    {
        if (codegenFromCommandLine)
        {
            outWriter.print(s);
        }
        else
        {
            sbCPPClasses.append(s);
        }
    }
    
    /**
     * This method appends the given String to the corresponding output file, when run from the command line followed by a NewLine character.
     * If run from codegen, the String is appended to a StringBuffer object followed by a newline character.
     *
     * @param s The String to be added to the file.
     */
    private void genln(String s)
    {
        if (codegenFromCommandLine)
        {
            outWriter.println(s);
        }
        else
        {        
            sbCPPClasses.append(s + "\n");
        }
    }
    
    /**
     * This method generates the Date and Time stamp for the given header and 
     * cpp files.
     */
    private void generateFileHeader()
    {
    	Date d = new Date();
        genln("/*");
        genln("\tWarning: This is generated code. Do not update it manually!!");
        genln("");
        genln("\tGenerated by: Cordys WCP C++ Wrapper Generator at " + (new SimpleDateFormat("dd MMMMM yyyy - hh:mm:ss z")).format(d));
        genln("\t" + (new Version()).toString());
        genln("*/\r\n");
    }
    
    /**
     * This method determines the classes referrenced from the class for which
     * the wrapper needs to be created.<br>
     * This method browses through:<br>
     * <ul><li>The superclass
     * <li>The constructors
     * <li>The methods
     * <li>The interfaces </ul>
     * 
     * @return The hashtable which inculdes the names of all referred classes.
     */
    private Hashtable determineReferredClasses()
    {
        // refClassList is kept between calls and grows here; main uses it for recursive wrapping.
        refClassList = getRefClassList();

        if (superClass != null)
        {
            refClassList.put(superClass, superClass);
        }
        
        Constructor[] constructors = c.getDeclaredConstructors();       
        for (int i = 0; i < constructors.length; i++)
        {
            // When publicOnly is set only public members add referred classes, matching the
            // members that get wrappers.
            if (!(publicOnly) || Modifier.isPublic(constructors[i].getModifiers()))
            {
                Class parameters[] = constructors[i].getParameterTypes();
                for (int j = 0; j < parameters.length; j++)
                {
                    if (!(parameters[j].isPrimitive() || parameters[j].isArray())) 
                    {
                        refClassList.put(parameters[j], parameters[j]);
                    }
                }
            }
        }
        Method[] methods = c.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++)
        {
            if (!(publicOnly) || Modifier.isPublic(methods[i].getModifiers()))
            {
                Class returntype = methods[i].getReturnType();
                if (!(returntype.isPrimitive()) && !(returntype.isArray())) 
                {
                    refClassList.put(returntype, returntype);
                }
                Class parameters[] = methods[i].getParameterTypes();
                for (int j = 0; j < parameters.length; j++)
                {
                    if (!(parameters[j].isPrimitive()) && !(parameters[j].isArray())) 
                    {
                        refClassList.put(parameters[j], parameters[j]);
                    }
                }
            }
        }
        Class[] interfaces = c.getInterfaces();
        for (int i = 0; i < interfaces.length; i++)
        {
            if (!(publicOnly) || Modifier.isPublic(interfaces[i].getModifiers()))
            {
                refClassList.put(interfaces[i], interfaces[i]);
            }
        }
        // The class itself is removed so the header does not forward-declare or include itself.
        refClassList.remove(c);
        //Now get a hashtable and store the CPP names of these classes and return it.
        Hashtable refCPPNames = new Hashtable();
        for (Enumeration e = refClassList.elements(); e.hasMoreElements(); ) 
        {
            Class cls = (Class) e.nextElement();
            if (verbose) 
            {
                System.err.println("\t\tuses: " +  cls.getName());
            }
            // Referred classes are keyed by C++ name, so Java classes mapping to the same C++ name
            // give one forward declaration and one include.
            Object cppName = new JavaType(cls).getCPPName(EIBString);
            refCPPNames.put(cppName, cppName);
        }
        return refCPPNames;
    }
    
    /**
     * This method is called to check for the reserved keywords in C++ and rename it accordingly.
     * Reserved names get an underscore prefix.
     * 
     * @param methodNameJava the method name of the java method to be compared
     * @return the method name if its not a C++ reserved keyword else the modified name.
     */
    private String methodNameCPP(String methodNameJava)
    {
        // Keywords and the names min and max get an underscore prefix, e.g. delete becomes
        // _delete.
        if (CPPKeywords.get(methodNameJava) != null)
        {
            return ("_" + methodNameJava);
        }
        return methodNameJava;
    }
    
    /**
     * This method is called to check if a file with the given name exists in the std-include path or the list of
     * search paths.
     *
     * @param fileName the name of the file to search for
     * @return the File object of the file found, else null
     */
    private File fileExistsInStdIncludePathOrSearchList(String fileName) 
    {
        File f;

        // The standard include directory is checked before the search paths, so a header there
        // wins over one with the same name in a search path.
        if (stdIncludePath != null)
        {
            f = new File(stdIncludePath, fileName);
            if (f.isFile())
            {
                return f;
            }
        }
        
        if (searchPathList != null)
        {
            for (int i = 0; i < searchPathList.size(); i++)
            {
                f = new File((String) searchPathList.elementAt(i), fileName);
                if (f.isFile()) 
                {
                    return f;
                }
            }
        }
        else
        {
            return null;
        }
        return null;
    }
    
    /**
     * This method is called to check if a file with the given name exists in the std-include path,
     * the list of search paths or the base output directory. The class that is searched using this method is 
     * referred by another class that is being wrapped.<br> 
     * It adds a "#include" statement in the generated output file.
     *
     * @param fileName the name of the file to search for
     */
    private void genInclude(String fileName) 
    {
        String foundDir = null;

        if (!codegenFromCommandLine)
        {
            genln("#include \"" + fileName + "\"");
        }
        else 
        {
            File f = fileExistsInStdIncludePathOrSearchList(fileName);
            if (f == null)
            {
                // When the header is not found anywhere, the include points to the output
                // directory, where it is expected to be generated.
                f = new File(cppDir, fileName);
            }
            
            String includePath = f.getAbsolutePath();
            
            String absStdIncludePath = new File(stdIncludePath).getAbsolutePath();
            String absCppDir;
            // An include is written relative to the standard include directory or the output
            // directory when it lies under one of them; the +1 skips the separator after the
            // directory, e.g. "/inc" and "/inc/A.h" give "A.h".
            if (includePath.startsWith(absStdIncludePath))
            {
                includePath = includePath.substring(absStdIncludePath.length() + 1);
            }
            else
            {
                absCppDir = new File(cppDir).getAbsolutePath();
                if (includePath.startsWith(absCppDir))
                {
                    includePath = includePath.substring(absCppDir.length() + 1);
                }
                else
                {
                    includePath = f.getPath();
                }
            }
            // A leading drive letter such as "C:" is removed from the include path; this assumes
            // the path has at least two characters.
            if(includePath.charAt(1) == ':')
            {
    	    	includePath = includePath.substring (2);	
            }
            
            genln("#include \"" + includePath + "\"");
        }
    }
    
    /**
     * This method is called to collect the names of the given class and its interfaces.
     * 
     * @param  clsJavaClass Class  to get the super class.
     * @return status of getting the super class.
     */
    private boolean getSuperClasses(Class clsJavaClass) 
    {
        boolean status = true;
        Class jClass = null;
        
        // Names are compared by reference, which holds here because Class.getName returns interned
        // strings; the walk also stops at the first class whose name is already collected.
        while (clsJavaClass.getName() !="java.lang.Object" && status && clsJavaClass != null)
        {
            if(! vtJavaClass.contains(clsJavaClass.getName()))
            {
                vtJavaClass.add(clsJavaClass.getName());
                jClass = clsJavaClass.getSuperclass();

                // if super is not java.lang.Object then get its interfaces
                if(jClass.getName() != "java.lang.Object")
                {
                    Class cls[] = new Class[1];
                    cls[0] = jClass;
                    if(!getInterfaces(cls))
                    {
                        status = false;
                    }   
                }
                // otherwise get the interfaces of this class
                else
                {
                    Class cls[] = new Class[1];
                    cls[0] = clsJavaClass;
                    if(!getInterfaces(cls))
                    {
                        status = false;
                    }   
                }
            }
            else 
            {
                //The class is already Inserted in vtJavaClass
                status = false;
            }
        }// end of while
        return status;
    }
    
    /**
     * This method is called to collect the root interfaces of the given java classes recursively.
     * 
     * @param  javaClass java classes to get the interfaces of.
     * @return status    false if one of them was already collected.
     */
    public boolean getInterfaces(Class[] javaClass) 
    {
        boolean status = true;
        // The loop stops at the first interface already collected, so later interfaces in the same
        // array are not recorded once a duplicate is found.
        for (int i = 0; i < javaClass.length && status ; i++) //get all interfaces
        {
            Class[] jInterface = javaClass[i].getInterfaces();
            // Only root interfaces (those with no superinterfaces) are recorded; for other
            // interfaces the recursion goes up to their roots.
            if(jInterface.length != 0) 
            {
                status = getInterfaces(jInterface); 
            }
            else
            {
                if(! (vtJavaClass.contains(javaClass[i].getName())))
                    vtJavaClass.add(javaClass[i].getName());
                else
                {
                    //The class is already inserted in vtJavaClass 
                    status = false;
                }
            }
        }
        return status;
    }

    /**
     * This method is called to check for the direct and indirect Interfaces of a a Java class. 
     * and the result is based on returned status.
     * 
     * @param  javaClass      The java class to be filtered.
     * @param  javaInterfaces The interfaces of the java class to be filtered.
     * @return clsModifiers   The string array of modifiers.
     */
    private String[] checkDirectIndirect(Class javaClass, Class[] javaInterfaces)
    {
        // The collected-name list lives only for one call, so results from one class never leak
        // into the next; it is reset to null before returning.
        vtJavaClass = new Vector();
        String[] clsModifiers = new String[javaInterfaces.length];
        
        //get all Classes in the Hirarchy of this class
        if(javaClass != null)
        {
            getSuperClasses(javaClass);
        }     
        
        for (int i = 0; i < javaInterfaces.length ; i++) 
        {
            Class[] cls = new Class[1];
            cls[0] = javaInterfaces[i];
            if(getInterfaces(cls))
            {
                //if direct Interfacess then set public modifier
                clsModifiers[i] = "public ";
            }
            else
            {
                //if indirect Interfacess then set virtual
                clsModifiers[i] = "virtual";
            }
        }    
        vtJavaClass = null;
        return clsModifiers;
    }
}
