/*
 * Builds a registry of wrapper code generators and runs the ones the command line asks for. The
 * constructor loads the VBA and C# generator classes by name and stores them in a static map. The
 * static main parses the arguments and, for each generator switched on, hands it the shared class
 * loader and zip utility, then calls init, generate and destroy in that order. Because main reads
 * only static state, an engine must be constructed and setClassLoader called before main runs.
 */
package com.valmeren.tools.codegenerators;

import com.valmeren.tools.tiger.util.CustomClassLoader;
import com.valmeren.tools.tiger.util.ZipFileUtil;
import com.valmeren.util.logger.CordysLogger;

import java.util.HashMap;
import java.util.Map;

public class CodeGenerationEngine
{
    /**
     * Static, so one value serves every generator run; main passes it on only when it is non-null.
     */
    private static ZipFileUtil zipUtil;
    /**
     * Written through the instance setter but read by the static main, which throws if it is still
     * null when a generator is requested.
     */
    private static CustomClassLoader classLoader;

    private static String m_strPlugInRootDir;

    /**
     * Each constructor call replaces this with a new map, so building a second engine drops the
     * generators registered by the first.
     */
    private static Map m_mapCodeGenerators; // [key, value] = [<plugin name>, ICodeGenerator]
    private static Map m_mapBuildFileCodeGenerators;

    /**
     * Scratch fields reused for each plugin load, so after construction they refer to the C#
     * generator, the last one loaded.
     */
    private String m_strCodeGenerator;
    private ICodeGenerator m_icgCodeGenerator;

    private String m_strBuildFileCodeGenerator;
    private IBuildFileCodeGenerator m_ibfcgBuildFileCodeGenerator;
    static CordysLogger tigerLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Tools.TIGER");

    public CodeGenerationEngine() throws Exception
    {
        m_mapCodeGenerators = new HashMap();
        m_mapBuildFileCodeGenerators = new HashMap();
        
        try
        {
            //----- Code Generators       
            m_strCodeGenerator = "com.valmeren.tools.codegenerators.plugins.VBAWrapperCodeGenerator";
            // Loading is sequential: if the VBA class fails, the constructor throws before the C#
            // generator is registered.
            m_icgCodeGenerator = loadCodeGenerator(m_strCodeGenerator);
            m_mapCodeGenerators.put("CodeGenerator.VBACodeGenerator", m_icgCodeGenerator);

            m_strCodeGenerator = "com.valmeren.tools.codegenerators.plugins.CSharpWrapperCodeGenerator";
            m_icgCodeGenerator = loadCodeGenerator(m_strCodeGenerator);
            m_mapCodeGenerators.put("CodeGenerator.CSharpCodeGenerator", m_icgCodeGenerator);

            
        }
        catch (ClassNotFoundException cnfex)
        {
            if(tigerLogger.isErrorEnabled())
            	tigerLogger.error("code generator class not found in classpath",cnfex);
            // Each failure is logged and then rethrown as a new exception whose message is
            // "Exception" plus the original message, without the original as its cause.
            // IllegalAccessException reaches the generic catch and becomes a plain Exception.
            throw new ClassNotFoundException("Exception" + cnfex.getMessage());
        }
        catch (InstantiationException instex)
        {
        	if(tigerLogger.isErrorEnabled())
        		tigerLogger.error("unable to create instance of code generator classes",instex);
            throw new InstantiationException("Exception" + instex.getMessage());
        }
        catch (Exception e)
        {
        	if(tigerLogger.isErrorEnabled())
        		tigerLogger.error("Unable to load code generator classes",e);
            throw new Exception("Exception" + e.getMessage());
        }
    }

    private ICodeGenerator loadCodeGenerator(String    p_strCodeGenerator) 
        throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        // Class.forName(String) resolves through the class loader that loaded this class, not the
        // custom loader held in the static field.
        Class l_clsCodeGenerator        = Class.forName(p_strCodeGenerator);

        if (l_clsCodeGenerator == null) {
            throw new ClassNotFoundException("Exception  " + p_strCodeGenerator + " not found");
        }

        // Load the plugin
        ICodeGenerator l_icgCodeGenerator = (ICodeGenerator)l_clsCodeGenerator.newInstance();

        if (l_icgCodeGenerator == null)
        {
            throw new InstantiationException("error creating the instance of " + p_strCodeGenerator);
        }

        return l_icgCodeGenerator;
    }

    private IBuildFileCodeGenerator loadBuildFileCodeGenerator(ClassLoader p_clPlugin, 
                                                              String      p_strBuildFileCodeGenerator)
        throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        // Unlike loadCodeGenerator, the class is resolved through the caller-supplied loader and
        // instantiated the same way.
        Class l_clsBuildFileCodeGenerator = p_clPlugin.loadClass(p_strBuildFileCodeGenerator);

        // Load the plugin
        IBuildFileCodeGenerator l_ibfcgBuildFileCodeGenerator = (IBuildFileCodeGenerator)l_clsBuildFileCodeGenerator.newInstance();

        return l_ibfcgBuildFileCodeGenerator;
    }


    /**
     * Runs the code generators selected on the command line
     */
    public static void main(String[] p_astrCmdLineArgs) throws 
                        ClassNotFoundException, Exception, CodeGenerationException {


        try
        {
            // Parse the command line arguments
            CommandLine l_clCommandLine = new CommandLine(p_astrCmdLineArgs);

            //----- Code Generators -----//      

                // Set if the wrapper classes needs to be created
            String l_strGenerateVBAWrapper = l_clCommandLine.get("generateVBAWrapper");
            
            // CommandLine.get returns "" for an absent switch, so only the exact string "true"
            // runs this generator; "TRUE" or a missing switch skips it.
            if (l_strGenerateVBAWrapper.equals("true"))
            {
           // The lookup depends on the constructor having filled the static map, and the cast
           // requires the registered object to extend AbstractCodeGenerator.
           ICodeGenerator l_icgVBAWrapperCodeGenerator = (ICodeGenerator) ((AbstractCodeGenerator)m_mapCodeGenerators
                        .get("CodeGenerator.VBACodeGenerator"));
             // The loader check runs only when this generator is requested.
             if(classLoader == null)
            	 throw new Exception("class Loader is null, set the Custom Class Loader"); 	
             //setting the  Custom class Loader
             ((AbstractCodeGenerator)l_icgVBAWrapperCodeGenerator).setClassLoader(classLoader);
            
             //setting the ZipUtil
             if(zipUtil != null)
            	((AbstractCodeGenerator) l_icgVBAWrapperCodeGenerator).setZipUtil(zipUtil);
           
             
            	 if((l_icgVBAWrapperCodeGenerator == null) && (tigerLogger.isErrorEnabled()))
             		tigerLogger.error("TIGER , Can't load the VBA Code Generator");

                // The generator is configured from the whole parsed command line before generate
                // and is torn down right after it.
                l_icgVBAWrapperCodeGenerator.init(l_clCommandLine);
                l_icgVBAWrapperCodeGenerator.generate();
                l_icgVBAWrapperCodeGenerator.destroy();
            }

                // Set if the wrapper classes needs to be created
            String l_strGenerateCSharpWrapper = l_clCommandLine.get("generateCSharpWrapper");
            
            // Checked independently of the VBA switch, so one call can run both generators, VBA
            // first.
            if (l_strGenerateCSharpWrapper.equals("true"))
            {
           ICodeGenerator l_icgCSharpWrapperCodeGenerator = (ICodeGenerator) ((AbstractCodeGenerator)m_mapCodeGenerators
                        .get("CodeGenerator.CSharpCodeGenerator"));
             if(classLoader == null)
            	 throw new Exception("class Loader is null, set the Custom Class Loader"); 	
             //setting the  Custom class Loader
             ((AbstractCodeGenerator)l_icgCSharpWrapperCodeGenerator).setClassLoader(classLoader);
             
             //setting the ZipUtil
             if(zipUtil != null)
            	((AbstractCodeGenerator)l_icgCSharpWrapperCodeGenerator).setZipUtil(zipUtil);
             
            	 if((l_icgCSharpWrapperCodeGenerator == null) && (tigerLogger.isErrorEnabled()))
             		tigerLogger.error("TIGER , Can't load the CSharp Code Generator");

                l_icgCSharpWrapperCodeGenerator.init(l_clCommandLine);
                l_icgCSharpWrapperCodeGenerator.generate();
                l_icgCSharpWrapperCodeGenerator.destroy();
            }
            
        }
        catch (ClassNotFoundException cnfex)
        {
            // Passed through without logging, unlike the other two cases.
            throw cnfex;
        }
        catch (CodeGenerationException cgenex)
        {
        	if(tigerLogger.isErrorEnabled())
        		tigerLogger.error("Error while generating classes",cgenex);
            throw cgenex;
        }
        catch (Exception ex)
        {
        	if(tigerLogger.isErrorEnabled())
        		tigerLogger.error("Error while generating classes",ex);
            throw ex;
        }

    }//main()
   /**
    * to set the customClassLoader
    * @param customClassLoader
    */
    public void setClassLoader(CustomClassLoader customClassLoader){
    	// Assigns a static field, so the loader applies to main no matter which engine instance
    	// set it.
    	classLoader = customClassLoader;
    }
   /**
    * to set the zip Util
    * @param ziputil
    */
    public void setZipUtil(ZipFileUtil ziputil){
    	zipUtil = ziputil; 
    }

}
