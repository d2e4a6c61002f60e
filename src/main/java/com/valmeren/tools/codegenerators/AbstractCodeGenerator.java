package com.valmeren.tools.codegenerators;

import com.valmeren.tools.tiger.util.CustomClassLoader;
import com.valmeren.tools.tiger.util.ZipFileUtil;
import com.valmeren.util.logger.CordysLogger;

import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Drives wrapper generation over a work list of classes; subclasses write the actual code through
 * the abstract emit, commit and build methods.
 */
public abstract class AbstractCodeGenerator implements ICodeGenerator
{
    protected static ZipFileUtil zipUtil;

    /**
     * The JavaClass for which we are generating a wrapper. This may not be the
     * original JavaClass for which the code generation process has been
     * invoked.
     */
    protected Class m_clsJavaClass = null;

    /**
     * The JavaClass name for which we are generating a wrapper. This may not be
     * the original JavaClass name for which the code generation process has
     * been invoked.
     */
    protected String m_strJavaClassName = null;

    /**
     * Whether progress messages are printed to stdout.
     */
    protected boolean m_bVerbose;

    /**
     * Recurse through all referenced JavaClasses.
     */
    protected boolean m_bRecurse;

    /**
     * The target file to create for this JavaClass. The purpose of this
     * variable during code generation is to temporarily cache the
     * fully-qualified filename of the final source code file that is to be
     * generated.
     */
    protected String m_strTargetFileName;

    /**
     * The target base folder for source generation.
     */
    protected String m_strTargetFileDir;

    /**
     * Flag to generate the build files for the generated code.
     */
    protected boolean m_bGenerateBuildFile;
    
    /**
     * Flag to generate the tests for the generated code.
     */
    protected boolean m_bGenerateUnitTestFile;

    /**
     * Classes referenced by the JavaClass being generated, each stored with
     * itself as key and value.
     */
    protected Hashtable m_htRefClassList;
    
    /**
     * Classes given as input (directly or through jar/zip files) that still
     * need code generation.
     */
    protected Hashtable m_htInputClassList;
    /**
     * Stores whether this is the first time we are generating code.
     */
    protected boolean m_bFirstTime = true;

    /**
     * defines if the class has a default constructor or not
     */
    protected boolean m_bDefaultConstructorPresent = false;
    
    /**
     * Static, so one loader is shared by all generator instances; setClassLoader replaces it for
     * all of them.
     */
    private static CustomClassLoader classLoader;   

    protected ICodeGenerationConfigSettings m_icgcsConfigSettings = null;
    
    static CordysLogger tigerLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Tools.TIGER");

    /**
     * See interface.
     * 
     * @see com.valmeren.tools.codegenerators.ICodeGenerator#init(com.valmeren.tools.codegenerators.ICodeGenerationConfigSettings
     *      )
     * @param p_icgcsConfigSettings
     */
    public void init(ICodeGenerationConfigSettings p_icgcsConfigSettings) throws ConfigException
    {
    	// Created only when none exists, so a loader given through setClassLoader before init is
    	// kept.
    	if(classLoader == null)
    	    classLoader = new CustomClassLoader();
    	
        m_icgcsConfigSettings = p_icgcsConfigSettings;
                
        m_bVerbose = false;
        // Only the exact string "true" turns a flag on; "TRUE" or "yes" leave it off.
        if (m_icgcsConfigSettings.get("Verbose").equals("true"))
        {
            m_bVerbose = true;
        }

        // Target location of generated source code
        m_strTargetFileDir = "";
        m_strTargetFileDir = m_icgcsConfigSettings.get("TargetDir");

        m_bGenerateBuildFile = false;
        if (m_icgcsConfigSettings.get("GenerateBuildFile").equals(
                "true"))
        {
            m_bGenerateBuildFile = true;
        }

        m_bGenerateUnitTestFile = false;
        if (m_icgcsConfigSettings.get("GenerateUnitTestFile").equals(
                "true"))
        {
            m_bGenerateUnitTestFile = true;
        }
        
        m_strJavaClassName = "";
        m_strJavaClassName = m_icgcsConfigSettings
                .get("javaclassname");
        // The name may be a class name, a jar or zip file, or a "-" separated list of these; only
        // an empty value is rejected here.
        if (m_strJavaClassName.equals(""))
        {
            throw new ConfigException("Need JavaClassName as a parameter");
        }
        
        m_bRecurse = false;
        if (m_icgcsConfigSettings.get("Recurse").equals(
                "true"))
        {
            m_bRecurse = true;
        }
    }

    /**
     * See interface.
     * 
     * @see com.valmeren.tools.codegenerators.ICodeGenerator#destroy()
     */
    public void destroy()
    {
        // Only these fields are reset; the recurse flag, target directory and input class list
        // keep their values.
        m_icgcsConfigSettings = null;

        m_clsJavaClass = null;
        m_strJavaClassName = "";
        m_bVerbose = false;
        m_strTargetFileName = "";
        m_bGenerateBuildFile = false;
        m_bGenerateUnitTestFile = false;
        m_htRefClassList = null;
        m_bFirstTime = false;        
    }
    
    /**
     * Loads every ".class" entry of the jar or zip and adds each class not yet referenced to both
     * the input and the referenced lists. Returns the name of the last class entry read, or "" if
     * there is none. The first class that fails to load stops the scan.
     */
    private String getJarFileEntries(String jarFile) throws ClassNotFoundException, Exception
    {
        m_htRefClassList = getRefClassList();
        m_htInputClassList = getInputClassList();        
        JarInputStream l_jarInput = null;
        String javaClassName="";        
        try
        {
            l_jarInput = new JarInputStream(new FileInputStream(jarFile));
                    
            JarEntry l_jarEntry;  
            
            while((l_jarEntry = l_jarInput.getNextJarEntry()) != null)
            {
                // "com/a/B.class" becomes "com.a.B.class", and cutting at the last dot below gives
                // "com.a.B". Nested classes such as "com.a.B$C" are loaded the same way.
                String l_strEntryName = l_jarEntry.getName().replace('/','.');
                if(l_strEntryName.endsWith(".class"))
                {
                    javaClassName = l_strEntryName.substring(0,l_strEntryName.lastIndexOf('.'));
                    Class javaClass = classLoader.getClass(javaClassName);
                    // A class the loader returns as null is skipped.
                    if(javaClass != null)
                    {
                        
                        // contains looks at values, which here equal the keys.
                        if(!m_htRefClassList.contains(javaClass))
                        {
                            m_htInputClassList.put(javaClass, javaClass);
                            m_htRefClassList.put(javaClass, javaClass);
                        }
                    }
                }
            }            
            return javaClassName;
        }catch(ClassNotFoundException cnfex)
        {
            l_jarInput = null;
            if(tigerLogger.isWarningEnabled())
                tigerLogger.warn(new StringBuffer().append("java class ").append(javaClassName).append("  not found in classpath").toString(), cnfex);
            
            // javaClassName still holds the entry being loaded, so the message names the class
            // that failed.
            throw new ClassNotFoundException(new StringBuffer().append("java class ").append(javaClassName).append("  not found").toString());
        }catch(Exception ex)
        {
            l_jarInput = null;            
            if(tigerLogger.isWarningEnabled())
                tigerLogger.warn(new StringBuffer().append("error while loading the referenced classes").toString(),ex);
                        
            throw ex;
        }
        finally
        {
            l_jarInput = null;
        }
    }

    /**
     * See interface.
     * 
     * @see com.valmeren.tools.codegenerators.ICodeGenerator#generate()
     */
    public void generate() throws CodeGenerationException
    {
        try
        {            
            Hashtable l_htGeneratedClasses = new Hashtable();
            Hashtable l_htCandidateClasses = new Hashtable();
            String l_strJavaClassName;
            boolean l_bGenerated;
            int l_iClassCount;
            int l_iReuseCount;
            Class l_clsWrapClass;
            Enumeration l_enum;

            // Configure the generation options - this is implementation
            // dependent.
            configureGlobalCodeGenerationOptions();

            // The JavaClass must not be set yet; it is loaded from the
            // class name below.
            if (m_clsJavaClass != null)
            {
                throw new ConfigException("JavaClass Not Specified");
            }

            // Bootstrap the generation process by loading the JavaClass of
            // interest and
            // putting it on a list of Wrapped JavaClasses needing processing.
            l_iClassCount = 0;
            l_iReuseCount = 0;
            l_strJavaClassName = m_strJavaClassName;
            
            // for the case when we have to generate multiple interfaces 
            if(l_strJavaClassName.indexOf("-") > 0)
            {
                l_strJavaClassName = getJavaClassList(l_strJavaClassName);
            }

            while ((l_strJavaClassName != null))
            {
                // for handling the case when a jar file name comes as google-api-client-1.6.0-beta.jar
                if(l_strJavaClassName.endsWith(".jar") || l_strJavaClassName.endsWith(".zip")){
                    // A jar or zip name is replaced by the name of its last class entry; its other
                    // classes wait in the input list.
                    l_strJavaClassName = getJarFileEntries(l_strJavaClassName);
                }
                              
                m_strJavaClassName = l_strJavaClassName;

                if (m_bVerbose)
                {
                    System.out.println(new StringBuffer().append(" generate : Generating code for - ").append(l_strJavaClassName).toString());
                }

                // Load the JavaClass referenced by the classname and generate
                // a wrapper definition for it.
                if(m_clsJavaClass == null)
                    m_clsJavaClass = classLoader.getClass(m_strJavaClassName);                
                // Buffers are cleared on every pass, and before the common files, so each class
                // starts from empty output.
                clearInternalBuffers();
                // Common files are written once per instance. destroy leaves m_bFirstTime false,
                // so they are not written again after it.
                if (m_bFirstTime)
                {
                    generateCommonFiles();
                    m_bFirstTime = false;
                }
                //
                // Now get the target file name and generate the target file.
                //
                m_strTargetFileName = getTargetFileName(m_strJavaClassName);

                l_bGenerated = generateCode();
                if (l_bGenerated)
                {
                    l_iClassCount++;
                }
                else
                {
                    l_iReuseCount++;
                }

                // Add found JavaClass to the list of processed classes.
                l_clsWrapClass = m_clsJavaClass;
                // Marking the class as processed before collecting candidates keeps the checks
                // below from queueing it again.
                l_htGeneratedClasses.put(l_clsWrapClass, l_clsWrapClass);
                // The candidate picked below stays in the candidate table until it is removed here
                // on the next pass.
                l_htCandidateClasses.remove(l_clsWrapClass);

                // If the generation occurred and we are to recursively
                // process any referenced classes of this class, then add
                // them to the list of candidate classes to process.
                if (l_bGenerated && m_bRecurse)
                {
                    Class l_clsCandidate;

                    // Iterate through all the referenced classes this class
                    // encapsulates.
                    for(Enumeration e = getRefClassList().elements(); e.hasMoreElements();)
                    {
                        l_clsCandidate = (Class) e.nextElement();

                        // If the referenced class has been previously added to
                        // the "processed" list,
                        // OR
                        // If the referenced class has been previously added to
                        // the "candidate" list,
                        // then just skip it so you won't have to process it
                        // again.
                        if ((l_htGeneratedClasses.get(l_clsCandidate) == null)
                                && (l_htCandidateClasses.get(l_clsCandidate) == null))
                        {
                            l_htCandidateClasses.put(l_clsCandidate, l_clsCandidate);
                        }
                    }
                }
                else if (l_bGenerated)
                {
                    Class l_clsCandidate;

                    // getInputClassList returns a fresh empty table when no list or jar was given,
                    // so without Recurse a single class name yields one wrapper.
                    for(Enumeration e = getInputClassList().elements(); e.hasMoreElements();)
                    {
                        l_clsCandidate = (Class) e.nextElement();

                        if ((l_htGeneratedClasses.get(l_clsCandidate) == null)
                                && (l_htCandidateClasses.get(l_clsCandidate) == null))
                        {
                            l_htCandidateClasses.put(l_clsCandidate, l_clsCandidate);
                            // Queued input classes are taken off the input list so a later pass
                            // does not queue them again.
                            m_htInputClassList.remove(l_clsCandidate);
                        }

                    }
                }

                // Get the next class to process, if any.
                l_enum = l_htCandidateClasses.elements();
                if (!l_htCandidateClasses.isEmpty())
                {
                    // There is an item to process.
                    // Take the next class off the candidate list
                    // and process.
                    m_clsJavaClass = (Class) l_enum.nextElement();
                    l_strJavaClassName = m_clsJavaClass.getName();

                }
                else
                {
                    // No more items to process, terminate loop.
                    l_strJavaClassName = null;
                }

            } // while

            // If the tool is to generate the buildfile, then do so.
            if (m_bGenerateBuildFile)
            {
                generateBuildFile();
            }

            if (m_bVerbose)
            {
                System.out.println(new StringBuffer().append("    generate : Generated ").append(l_iClassCount)
                        .append(" wrapper").append((l_iClassCount != 1) ? "s" : "").toString());
                System.out.println(new StringBuffer().append("    generate : Reused ").append(l_iReuseCount)
                        .append(" wrapper").append((l_iReuseCount != 1) ? "s" : "").toString());
            }
        } // try-catch
        catch(ConfigException ce)
        {
            if(tigerLogger.isWarningEnabled())
                tigerLogger.warn(new StringBuffer().append("error while generating classes").toString(), ce);
            throw new CodeGenerationException(new StringBuffer().append("    generate : ConfigException - ")
            		.append(ce.getMessage()).toString());
        }catch(ClassNotFoundException cnfe)
        {
            if(tigerLogger.isWarningEnabled())
                tigerLogger.warn(new StringBuffer().append("referenced java class not found in classpath").toString(), cnfe);
            // The class name is only in the log entry, not in the thrown message.
            throw new CodeGenerationException("Java class not found in the search path");
        }
        catch (Exception ex)
        {
            if(tigerLogger.isWarningEnabled())
                tigerLogger.warn(new StringBuffer().append("error , while generating wrappers").toString(), ex);
            throw new CodeGenerationException(ex.getMessage());
        }
        

    }

    /**
     * Configure global code generation options.
     */
    public abstract void configureGlobalCodeGenerationOptions();

    /**
     * Clear internal buffers in readiness for the generation of another
     * JavaClass.
     */
    public abstract void clearInternalBuffers();

    /**
     * Generate "fixed" files and configuration for this generation run.
     */
    public abstract void generateCommonFiles() throws CodeGenerationException;


    /**
     * Generates the code for the current JavaClass: header, package, class
     * statement, public fields, constructors and methods.
     *
     * @return <code>true</code> once code has been generated; failures are
     * thrown as exceptions.
     *
     * @throws CodeGenerationException
     */
    private boolean generateCode()
        throws CodeGenerationException
    {
    	boolean l_result = false;
    	try
    	{
    		Constructor[] l_actrConstructors;
    		Constructor l_ctrPublicCtor;
    		Class[] l_clsParameterTypes;
    		Method[] l_amtdMethods;
    		String l_strMethods;
    		Field[] l_afldFields;
    		String l_strFields;
    		Vector l_vectMethods;
    		Vector l_vectFields;
    		m_bDefaultConstructorPresent = false;

    		setRefClassList();
    		//
    		// Generate the "Header Comments"
    		//
    		generateCodeForHeaderComments();

    		// Generate the "Package and import statements"
    		//
    		generateCodeForJavaPackage(m_clsJavaClass);

    		// Generate the "Class statement"
    		//
    		generateCodeForJavaClassStatement(m_clsJavaClass);
    		l_afldFields = m_clsJavaClass.getFields();
    		l_vectFields = new Vector();
    		//
    		// Generate the "Fields Code"
    		//
    		for(int i = 0; i < l_afldFields.length; i++)
    		{
    			// getFields includes inherited public fields, so fields that differ only in their
    			// declaring class are emitted once, the first in getFields order.
    			l_strFields = seprateDeclaredClassNameFromField(l_afldFields[i]);
    			if(!l_vectFields.contains(l_strFields))
    			{
    				l_vectFields.add(l_strFields);
    				generateCodeForPublicField(l_afldFields[i]);
    			}
    		}
    		// A class without public constructors gets the default
    		// constructor, except for abstract classes and interfaces,
    		// where a default constructor cannot be made.
    		//
    		// Generate the "Constructor Code"
    		//
    		l_actrConstructors = m_clsJavaClass.getConstructors();
    		// A concrete class with no public constructor at all, for example with only private
    		// ones, is also marked as having a default constructor.
    		if (!Modifier.isAbstract(m_clsJavaClass.getModifiers())
    				&& !m_clsJavaClass.isInterface() && (l_actrConstructors.length == 0))
    		{   
    			m_bDefaultConstructorPresent = true;
    		}
    		for(int i = 0; i < l_actrConstructors.length; i++)
    		{
    			l_ctrPublicCtor = l_actrConstructors[i];
    			l_clsParameterTypes = l_ctrPublicCtor.getParameterTypes();
    			// A public no-argument constructor sets the flag as well.
    			if(l_clsParameterTypes.length == 0)
    				m_bDefaultConstructorPresent = true;
    			generateCodeForPublicConstructor(l_ctrPublicCtor);
    		}


    		//
    		// Generate the "Method Code"
    		//
    		l_amtdMethods = m_clsJavaClass.getMethods();
    		l_vectMethods = new Vector();
    		for(int i = 0; i < l_amtdMethods.length; i++)
    		{
    			// getMethods includes inherited public methods, so a method seen through several
    			// declaring types is emitted once, the first in getMethods order. Method.toString
    			// contains the throws clause, so signatures that differ only there are both
    			// emitted.
    			l_strMethods = seprateDeclaredClassNameFromMethod(l_amtdMethods[i]);
    			if(!l_vectMethods.contains(l_strMethods))
    			{
    				l_vectMethods.add(l_strMethods);
    				generateCodeForPublicMethod(l_amtdMethods[i]);
    			}
    		}

            //
            // Commit the JavaCode generated to the storage
            //
            commit();
            
            if(m_bGenerateUnitTestFile){
            	generateUnitTest();
            }
    	}catch(Exception e)
    	{
    	    if(tigerLogger.isWarningEnabled())
    	        tigerLogger.warn(new StringBuffer().append("error, while generating wrappers").toString(), e);

    	    l_result = false;
    	    // Only the message goes into the CodeGenerationException; the cause is in the log.
    	    throw new CodeGenerationException(e.getMessage());
    	}
    	l_result = true;
    	return l_result;
    }

    /**
     * Generate the common headers to be placed on all javaclass templates.
     */
    public abstract void generateCodeForHeaderComments() throws CodeGenerationException;

    /**
     * Generate the package specification for the given JavaClass.
     *
     * @param javaClass
     *                      JavaClass handle for which the package is generated.
     *
     * @throws CodeGenerationException
     */
    public abstract void generateCodeForJavaPackage(Class javaClass)
            throws CodeGenerationException;

    /**
     * Generate the class statement for the given JavaClass.
     *
     * @param javaClass
     *                      JavaClass handle for which the class is generated.
     *
     * @throws CodeGenerationException
     */
    public abstract void generateCodeForJavaClassStatement(Class javaClass)
            throws CodeGenerationException;

    /**
     * Generate the code for the given public field.
     *
     * @param fldJavaClass
     *                      Field handle for which the code is generated.
     *
     * @throws CodeGenerationException
     */
    public abstract void generateCodeForPublicField(Field fldJavaClass)
            throws CodeGenerationException;

    /**
     * Generate the constructor method for the given JavaClass.
     *
     * @param ctrPublicCtor
     *                      Constructor handle.
     *
     * @throws CodeGenerationException
     */
    public abstract void generateCodeForPublicConstructor(
            Constructor ctrPublicCtor) throws CodeGenerationException;

    /**
     * Generate the code for the given JavaClass.
     *
     * @param mtdJavaClass
     *                      Method handle for which code is generated.
     *
     * @throws CodeGenerationException
     */
    public abstract void generateCodeForPublicMethod(Method mtdJavaClass)
            throws CodeGenerationException;

    /**
     * Generate the unit test for the generated code.
     */
    public abstract void generateUnitTest() throws CodeGenerationException;
    
    /**
     * Finish and commit the generate code.
     */
    public abstract void commit();
    
    
    /**
     * Generate the buildfile for the Wrapped JavaClasses encountered during
     * this generation pass.
     */
    public abstract void generateBuildFile() throws CodeGenerationException;
    
    /**
     * Get the name for the generated java file from the className passed
     *
     * @param p_strClassName
     *                      class for which file name is to be generated.
     *
     * @return Returns the fully qualified java file name of the generated file.
     */
    public abstract String getTargetFileName(String p_strClassName);
   
    /**
     * The name of this generator. Used to identify the different
     * <code>CodeGenerator</code> objects available in the system.
     *
     * @return The name of this code generator.
     */
    public abstract String getName();
    
    /**
     * Human readable description of this generator. Used when presenting the 
     * code generators to the user in a list format.
     * 
     * @return human readable description of this generator.
     */
    public abstract String getDescription();
    
    /**
     * Returns the version of this code generator.
     *
     * @return Version of this code generator.
     */
    public abstract String getVersion();
    
    /**
     * Returns the current list of referenced classes, or a new empty one if
     * none exists yet.
     *
     * @return    Hashtable of referenced classes
     */
    private Hashtable getRefClassList()
    {
        Hashtable l_htRetVal;

        l_htRetVal = null;
        // The new table is not stored here; callers assign it to m_htRefClassList themselves.
        if (m_htRefClassList == null)
        {
            l_htRetVal = new Hashtable();
        } // if
        else
        {
            l_htRetVal = m_htRefClassList;
        } // else

        return l_htRetVal;
    }
    
    /**
     * Fills the list of referenced classes for the current class. It includes
     * the superclass, public field types, return types, parameters, and public
     * interfaces.
     *
     * @throws CodeGenerationException
     */
    private void setRefClassList() throws CodeGenerationException
    {
        Class l_clsSuperClass;
        int i;
        Constructor[] l_actrConstructors;
        Field[] l_aclsFields;
        Method[] l_amtdMethods;

        try
        {
        	// The list is reused, not cleared, so references found for earlier classes stay in it.
        	// With Recurse on, generate rescans all of them after each class.
        	m_htRefClassList = getRefClassList();

            // Every ordinary class has a superclass, so java.lang.Object is added for any class
            // that extends nothing else; interfaces have none.
            l_clsSuperClass = m_clsJavaClass.getSuperclass();
            if (l_clsSuperClass != null )
            {
            	m_htRefClassList.put(l_clsSuperClass, l_clsSuperClass);
            }

            // Only public constructors and, below, only public methods declared by this class
            // itself are scanned, while generateCode also emits inherited public methods.
            l_actrConstructors = m_clsJavaClass.getDeclaredConstructors();
            for (i = 0; i < l_actrConstructors.length; i++)
            {
                if (Modifier.isPublic(l_actrConstructors[i].getModifiers()) == true)
                {
                    Class[] l_aclsParameters;

                    l_aclsParameters = l_actrConstructors[i].getParameterTypes();
                    for (int j = 0; j < l_aclsParameters.length; j++)
                    {
                    	//if it is not a primitive or string datatype
                    	if ( !isPrimitive(l_aclsParameters[j])      
	                			  && !l_aclsParameters[j].getName().equals("java.lang.String"))
                    	{
                    		//if it is array get class from its name
	                    	if (l_aclsParameters[j].isArray())
	                    	{
	                    		// An object array is replaced by its element class, so
	                    		// "[Lcom.a.B;" queues com.a.B rather than the array type.
	                    		l_aclsParameters[j] = getValidClass(l_aclsParameters[j]);
	                    	}
            	
	                    	m_htRefClassList.put(l_aclsParameters[j],l_aclsParameters[j]);
                    	}
                    }
                }
            }

            l_aclsFields = m_clsJavaClass.getFields();
            for (i = 0; i < l_aclsFields.length; i++)
            {

                l_aclsFields[i].getType().getName();
                
              //if it is not a primitive , string , array datatype
                if (   !l_aclsFields[i].getType().isPrimitive()
                    && !l_aclsFields[i].getType().isArray()
        		    && !l_aclsFields[i].getType().getName().equals("java.lang.String")
                   )
                {
                	m_htRefClassList.put(l_aclsFields[i].getType(), l_aclsFields[i].getType());
                }
            }

            l_amtdMethods = m_clsJavaClass.getDeclaredMethods();
            for (i = 0; i < l_amtdMethods.length; i++)
            {
                if (Modifier.isPublic(l_amtdMethods[i].getModifiers()) == true)
                {
                    Class l_clsReturntype;

                    l_clsReturntype = l_amtdMethods[i].getReturnType();
                    
                    //if it is not a primitive or string datatype
                    if ( !isPrimitive(l_clsReturntype)      
                			  && !l_clsReturntype.getName().equals("java.lang.String"))
                    {
                    	//if it is array get class from its name
                    	if (l_clsReturntype.isArray())
                    	{
                    		l_clsReturntype = getValidClass(l_clsReturntype);
                    	}
                    	m_htRefClassList.put(l_clsReturntype,l_clsReturntype);
                    }

                    Class l_aclsParameters[] = l_amtdMethods[i].getParameterTypes();
                    for (int j = 0; j < l_aclsParameters.length; j++)
                    {
                        //if it is not a primitive or string datatype
                    	if ( !isPrimitive(l_aclsParameters[j])      
                    			  && !l_aclsParameters[j].getName().equals("java.lang.String"))
                    	{
                    		//if it is array get class from its name
                        	if (l_aclsParameters[j].isArray())
                        	{
                        		l_aclsParameters[j] = getValidClass(l_aclsParameters[j]);
                        	}
                	
                        	m_htRefClassList.put(l_aclsParameters[j],l_aclsParameters[j]);
                    	}
                    }
                }
            }

            //
            // Put implemented interfaces
            //
            Class[] l_aclsInterfaces = m_clsJavaClass.getInterfaces();
            for (i = 0; i < l_aclsInterfaces.length; i++)
            {
                // Only directly implemented public interfaces are added, not those of
                // superclasses.
                if (Modifier.isPublic(l_aclsInterfaces[i].getModifiers()) == true)
                {
                    m_htRefClassList.put(l_aclsInterfaces[i],l_aclsInterfaces[i]);
                }
            }

            //
            // Remove the current class.
            //
            m_htRefClassList.remove(m_clsJavaClass);
        } // try
        catch (Exception ex)
        {
            if(tigerLogger.isWarningEnabled())
                tigerLogger.warn(new StringBuffer().append("error , while loading the referenced classes").toString(), ex);
            throw new CodeGenerationException(ex.getMessage());
        }
    }

    /**
     * Debugging method to output found JavaReferenced classes to stdout.
     */
    private void printRefClassList()
    {
        Class l_cls;

        // Prints only in verbose mode.
        for(Enumeration l_enum = m_htRefClassList.elements(); l_enum.hasMoreElements();)
        {
            l_cls = (Class) l_enum.nextElement();
            if (m_bVerbose)
            {
                System.out.println(new StringBuffer().append("    printRefClassList : uses ").append(l_cls.getName()).toString());
            } // if
        } // for(

    } // printRefClassList

    /**
     * Returns the method signature with the declaring class name (and the
     * following dot) removed.
     */
    private String seprateDeclaredClassNameFromMethod(Method p_mtdMethodName)
    {
        String s_Method;
        String s_methodSignatue;
        String s_declaredClassName;
        int intClassNameIndex;
        int intClassNameLength;

        s_Method = p_mtdMethodName.toString();
        s_declaredClassName = p_mtdMethodName.getDeclaringClass().getName();
        // indexOf finds the first occurrence of the declaring class name, so "public void
        // com.a.B.run()" becomes "public void run()". For a method returning its own type, "public
        // com.a.B com.a.B.self()" loses the return type instead and becomes "public
        // com.a.B.self()". The result is only used as a duplicate key, so it only has to be equal
        // for equal signatures.
        intClassNameIndex = s_Method.indexOf(s_declaredClassName);
        intClassNameLength = s_declaredClassName.length();
        s_methodSignatue = s_Method.substring(0, intClassNameIndex);
        // The + 1 also drops the dot after the class name.
        s_methodSignatue += s_Method.substring(intClassNameLength + intClassNameIndex + 1);

        return s_methodSignatue;
    }

    /**
     * Returns the field signature with the declaring class name (and the
     * following dot) removed.
     */
    private String seprateDeclaredClassNameFromField(Field p_fldFieldName)
    {
        String s_Field;
        String s_fieldSignatue;
        String s_declaredClassName;
        int intClassNameIndex;
        int intClassNameLength;

        s_Field = p_fldFieldName.toString();
        s_declaredClassName = p_fldFieldName.getDeclaringClass().getName();
        // As for methods, "public static int com.a.B.X" becomes "public static int X".
        intClassNameIndex = s_Field.indexOf(s_declaredClassName);
        intClassNameLength = s_declaredClassName.length();

        s_fieldSignatue = s_Field.substring(0, intClassNameIndex);
        s_fieldSignatue += s_Field.substring(intClassNameLength + intClassNameIndex + 1);

        return s_fieldSignatue;
    }
    

    /**
     * Method used by CodeGenerator to initialize the CustomClassLoader  
     */
    public void setClassLoader(CustomClassLoader customClassLoader)
    {
    	classLoader = customClassLoader;
    }  
  
    public void setZipUtil(ZipFileUtil ziputil)
    {
    	zipUtil = ziputil;
    }
    
    /**
     * Loads each "-" separated class name or jar/zip file into the input and
     * referenced class lists and returns the last name processed.
     */
    private String getJavaClassList(String javaClassList)
        throws ClassNotFoundException,Exception
    {
        // Splits on every "-"; each token is a class name or a jar/zip file. Returns the last
        // token's class name, or for a trailing jar/zip its last class entry.
        StringTokenizer st = new StringTokenizer(javaClassList,"-");
        Class javaClass =  null;
        String javaClassName = "";
        m_htRefClassList = getRefClassList();
        m_htInputClassList = getInputClassList();
        try
        {
            while(st.hasMoreTokens())
            {
                javaClassName = st.nextToken();
                if(javaClassName.endsWith(".jar") || javaClassName.endsWith(".zip")){
                    javaClassName = getJarFileEntries(javaClassName);
                }
                else{
                    javaClass = classLoader.getClass(javaClassName);
                    // Null results and classes already referenced are skipped.
                    if(javaClass != null && !m_htRefClassList.contains(javaClass))
                    {
                        m_htInputClassList.put(javaClass, javaClass);
                        m_htRefClassList.put(javaClass, javaClass);
                    }
                }
            }
            
            return javaClassName;
        }catch(ClassNotFoundException cnfex)
        {
            if(tigerLogger.isWarningEnabled())
                tigerLogger.warn("referenced java class not found in classpath", cnfex);            
            throw cnfex;
        }catch(Exception ex)
        {
            if(tigerLogger.isWarningEnabled())
                tigerLogger.warn("error , while getting the java classes", ex);
            throw ex;
        }
    }
    
    protected boolean isPrimitive(Class clazz) {
		
		String l_strClassName = clazz.getName();
		// The prefix starts after the last "[": "[[I" gives index 2 and prefix "I". So primitive
		// arrays of any depth count as primitive, as do String arrays; "[Lcom.a.B;" does not.
		int l_intDimension = l_strClassName.lastIndexOf("[") + 1;
		//if it is array of primitive types get typeprefix after "["
		if (l_intDimension > 0) {
			String l_strTypePrefix = l_strClassName.substring(l_intDimension);
			if (	 l_strTypePrefix.equals("B") ||
						 l_strTypePrefix.equals("C") ||
						 l_strTypePrefix.equals("D") ||
						 l_strTypePrefix.equals("F") ||
						 l_strTypePrefix.equals("I") ||
						 l_strTypePrefix.equals("J") ||
						 l_strTypePrefix.equals("S") ||
						 l_strTypePrefix.equals("C") ||
						 l_strTypePrefix.equals("Z") ||
					     l_strTypePrefix.equals("V") ||
						 l_strTypePrefix.equals("Ljava.lang.String;"))
			{
				return true;
			}else
			{
				return false;
			}
		} else
		{
			// Non-array types go by Class.isPrimitive, which is also true for void, so void return
			// types are never added as references. A plain String is not covered here; callers
			// test for it separately.
			return clazz.isPrimitive();
		}
		
	}
    
    /**
     * For an object array class returns the class of its elements; other
     * classes are returned unchanged.
     */
    private Class getValidClass(Class l_clsClass) throws Exception{
    	
    	String l_strClassName = l_clsClass.getName();
    	// For an object array name the start is just past the last "[L" and the end is the first
    	// ";". So "[[Lcom.a.B;" gives 3 and 10, and "com.a.B" is loaded. For a primitive array
    	// such as "[[I", lastIndexOf gives -1, the start becomes 1 and the end stays -1, so the
    	// class is returned unchanged.
    	int l_intStartIndex = l_strClassName.lastIndexOf("[L") + 2;
    	int l_intEndIndex = l_strClassName.indexOf(";");
    	if (l_intStartIndex > 0 && l_intEndIndex > 0) {
    		l_strClassName = l_strClassName.substring(l_intStartIndex, l_intEndIndex);
    	
    		return classLoader.getClass(l_strClassName);
    	} else {
    		return l_clsClass;
    	}
    	
    }
    
    
  public Hashtable getInputClassList(){
      // A new table is not stored here either, so entries put into it are kept only once it is
      // assigned to m_htInputClassList.
      if(m_htInputClassList == null)
          return new Hashtable();
      else
          return m_htInputClassList;
  }
}
