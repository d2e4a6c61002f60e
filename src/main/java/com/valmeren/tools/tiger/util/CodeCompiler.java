/*
 * Compiles generated Java sources one at a time by calling the JDK compiler's compile(String[])
 * method through reflection. The constructor looks up com.sun.tools.javac.Main and its compile
 * method, turning a missing class into a CompilerException. compile builds one argument array that
 * puts the source directory ahead of the running class path and writes class files back into it,
 * then reuses that array for each file. Because the stored compiler class is cleared after every
 * compile call, a new instance is needed for each call that has files to compile.
 */
package com.valmeren.tools.tiger.util;

import com.valmeren.tools.tiger.backend.java.Datatype;
import com.valmeren.util.logger.CordysLogger;

import java.io.File;
import java.lang.reflect.Method;

public class CodeCompiler {

	private Class 	javac ;
	private Method  compile;
	
	private final String COMPILE_EXCEPTION="TIGER , Compilation Error  !!!, Generate Java source for all dependent classes OR Errors in the Generated Java Source Code" ;
	static CordysLogger tigerLogger=CordysLogger.getCordysLogger("Cordys.Integrator.Tools.TIGER");	
	
	// cached Class object for String[]
	static Class stringArrayClass;
	
	public CodeCompiler() throws CompilerException
	{
		try {
				javac = Class.forName( "com.sun.tools.javac.Main" );
				Class[] params = new Class[ 1 ];
                              if(stringArrayClass == null )
                              {
                                        stringArrayClass = classForName("[Ljava.lang.String;" );
                              }
                              params[0] =stringArrayClass;
		
				// Failure of this lookup or of classForName falls to the general catch, apart from
				// NoClassDefFoundError, which is an Error and escapes both catches.
				compile = javac.getMethod("compile",params );
			}catch(ClassNotFoundException cnfex){
				if(tigerLogger.isWarningEnabled())
				{	
					tigerLogger.warn("TIGER Exception .. com.sun.tools.javac.Main ,"+
			"not Found in the class path put tools.jar in the class path " ,cnfex);
				}
				throw new CompilerException("tools.jar not found in the classpath");
			} catch (Exception ex) {
				if(tigerLogger.isErrorEnabled())
				{
					tigerLogger.error("TIGER Compiler exception",ex) ;	
				}
				throw new CompilerException("TIGER ,Compiler Exception");
			}	
	
	}

	/**
	 * Returns true or throws, never false; null names and names not ending in .java are skipped,
	 * so an empty array returns true without running the compiler.
	 */
	public  boolean compile(String[] files, String sourcePath ) throws CompilerException
	{
		boolean status = true;

		String osName = System.getProperty("os.name").toLowerCase();
		char   seperator=File.pathSeparatorChar;
		// The platform's path separator is used; an os.name containing "linux" gets ':', which
		// matches it.
		if(osName.indexOf("linux")>=0){seperator=':';}
	    String[] args = new String[] {"-classpath",sourcePath+seperator+System.getProperty("java.class.path"), "-d", sourcePath, ""};
	    
		java.lang.Integer result = new java.lang.Integer(0);
		try {

			for (int i = 0; i < files.length; i++) {
				if (files[i] != null && files[i].endsWith(".java")) {
					
					
					String  clazz   = Datatype.removeInvalid(files[i]);

					
					args[4] = sourcePath+java.io.File.separator+clazz;

					Object[] compArguments = {args} ;

					if(tigerLogger.isDebugEnabled())
					{
						tigerLogger.debug("TIGER,Compiling  java class  -: "+clazz);
					}
										
					
					// javac's compile returns an Integer exit code, and anything but 0 is a
					// failure; the exception thrown here is caught below and rethrown with only
					// the generic message, so the failing class name appears only in the log.
					if (!(compile.invoke(javac.newInstance(),compArguments)).equals(result) ) {
						status = false;
						if(tigerLogger.isErrorEnabled())
						{
							tigerLogger.error(COMPILE_EXCEPTION+"  "+clazz);
						}

						javac=null;
						
						throw new CompilerException(COMPILE_EXCEPTION+"\t"+clazz);
					}

				}
			}

		} catch (Exception ex) {

			if(tigerLogger.isErrorEnabled())
			{
				tigerLogger.error(COMPILE_EXCEPTION,ex);
			}
			throw new CompilerException(COMPILE_EXCEPTION);
		}finally
		{
				javac=null;		
		}

		return status;
	}

    /**
     * This is a simple replacement for the Class reference 
     */
    static Class classForName( String className)
    {
        try
        {
            return Class.forName( className);
        }
        catch( ClassNotFoundException cnfex)
        {
            // Turns the checked lookup failure into an unchecked Error.
            throw new NoClassDefFoundError( cnfex.getMessage());
        }
    }

    
}
