/*
 * Runs the WrapJava generator on its own thread so the caller can wait for it and read back the
 * error it hit. start stores the arguments, class loader and zip writer in fields, then launches
 * the thread, and run reads those fields on that thread. getStatus joins the thread and returns
 * the message of any exception run caught, or an empty string when none was caught.
 */
package com.valmeren.tools.tiger.util;

import com.valmeren.tools.wrapjava.WrapJava;
import com.valmeren.util.logger.CordysLogger;

public  class CPPWrapperThread implements Runnable {
	
	private ZipFileUtil zipUtil = null;
	private CustomClassLoader classLoader=null;
	
	private String[] args = null;
	private String threadException="";
	private Thread cppThread;
	CordysLogger tigerLogger=CordysLogger.getCordysLogger("Cordys.Integrator.Tools.TIGER");	
	
	public void start(String[] codegenArguments, CustomClassLoader clsLoader, ZipFileUtil zipFileUtil )throws Exception
	{		

		
		try {
			this.zipUtil = zipFileUtil;
			this.args = codegenArguments;
			this.classLoader = clsLoader;
			cppThread = new Thread(this);
			cppThread.start();
		} catch (Exception ex) {
			if(tigerLogger.isErrorEnabled())
			{
				tigerLogger.error("TIGER Exception "+ex.getMessage(),ex);
			}
			throw ex;
		}
	}

	/**
	 * Must follow start; before that cppThread is null and join throws NullPointerException.
	 */
	public String getStatus() throws Exception{
		cppThread.join(); 
		return threadException;
	}
	

	public void run() {
		try {
			// The loader and zip writer reach WrapJava through static setters, so they are set
			// before main runs.
			WrapJava.setClassLoader(this.classLoader);
			WrapJava.setZipFileUtil(this.zipUtil);
			WrapJava.main(args);
		} catch (Exception ex) {
			this.threadException = ex.getMessage();
			if(tigerLogger.isErrorEnabled())
			{
				tigerLogger.error(threadException,ex);
			}
		}
	} // end run

}
