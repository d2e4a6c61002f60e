/*
 * Loads classes by name, either from given directories and jar files through a URLClassLoader or,
 * when built without paths, through Class.forName. The path-taking constructors turn each path
 * into a file URL and replace any failure with one generic exception. getClass then loads from
 * whichever source was set up.
 */
package com.valmeren.tools.tiger.util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

public class CustomClassLoader {

	
	private  ClassLoader classFileLoader ;
	
	private final String CLASS_LOADER_EXCEPTION="TIGeR Exception  ,Errors in Creating the Instace of CustomClassLoader";
	
	public CustomClassLoader()
	{
		classFileLoader =null;
	}
	
	public CustomClassLoader(String filesDirectory) throws Exception{
		File fileRootDirectory =null;
		try {
				fileRootDirectory = new File(filesDirectory); 
				// Instatiate a URLClassLoader using the file
				URL[] urls = new URL[] { fileRootDirectory.toURL() };
				 // Its parent is the system class loader, so classes already visible there are
				 // loaded from it before the given paths are searched.
				 classFileLoader  = new URLClassLoader(urls);

		} catch (Exception ex) {
			throw new Exception(CLASS_LOADER_EXCEPTION);
		} finally {
			fileRootDirectory =null;
		}
	}
	
	
	public CustomClassLoader(String[] filesDirectoryAndJar) throws Exception{
		File fileRootDirectory =null;
		try {
				int numfiles  =filesDirectoryAndJar.length;
				
				// Instatiate a URLClassLoader using the file
				URL[] urls = new URL[numfiles];
				for(int i =0; i< numfiles; i++)
				{
					fileRootDirectory = new File(filesDirectoryAndJar[i]); 
					// File.toURL adds a trailing slash for an existing directory, which is what
					// makes the URLClassLoader treat it as a class root rather than a jar.
					urls[i] = fileRootDirectory.toURL() ;
				}
				 classFileLoader  = new URLClassLoader(urls);
		} catch (Exception ex) {
			throw new Exception(CLASS_LOADER_EXCEPTION);
		} finally {
			fileRootDirectory =null;
		}
	}



 	



	
	/**
	 * A failure leaves the loader in place, so later calls on this instance still search its paths.
	 */
	public Class getClass(String className) throws ClassNotFoundException,Exception
	{
		Class clsJavaClass= null	;

		try{
			if(classFileLoader != null)
			{
				clsJavaClass = classFileLoader.loadClass(className);
			}else{
				clsJavaClass  =Class.forName(className);
			}
		}catch(ClassNotFoundException cnfex)
		{
			throw cnfex;	
		}catch (Exception ex) {
			throw new Exception("java class  "+className+"\tnot found in the search path");
		}finally
		{
			// The finally runs after the catches, so on any failure this throw replaces the
			// exception in flight and callers always see ClassNotFoundException with this message.
			if(clsJavaClass == null){
				throw new ClassNotFoundException("java class  "+className+" not found in the search path");
			}
		}
		return clsJavaClass;
	
	}
}
