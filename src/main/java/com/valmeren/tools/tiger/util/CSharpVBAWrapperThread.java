/*
 * Runs CodeGenerationEngine's main on its own thread, with the same start and getStatus handshake
 * as the other wrapper threads. start stores the arguments, class loader and zip writer, then
 * launches the thread. run hands the loader and zip writer to an engine instance and calls the
 * static main with the arguments. getStatus joins the thread and returns the caught exception's
 * message, or an empty string if nothing was caught.
 */
package com.valmeren.tools.tiger.util;

import com.valmeren.tools.codegenerators.CodeGenerationEngine;
import com.valmeren.tools.codegenerators.CodeGenerationException;
import com.valmeren.util.logger.CordysLogger;

public class CSharpVBAWrapperThread implements Runnable {

	private ZipFileUtil zipUtil = null;
	private CustomClassLoader classLoader = null;
	private String[] args = null;
	private String threadException = "";
	private Thread comnetThread;

	static CordysLogger tigerLogger = CordysLogger
			.getCordysLogger("Cordys.Integrator.Tools.TIGER");

	public void start(String[] codegenArguments, CustomClassLoader clsLoader,
			ZipFileUtil zipFileUtil) throws Exception {
		try {
			this.zipUtil = zipFileUtil;
			this.args = codegenArguments;
			this.classLoader = clsLoader;
			comnetThread = new Thread(this);
			comnetThread.start();
		} catch (Exception ex) {
			if (tigerLogger.isErrorEnabled()) {
				tigerLogger.error("Exception " + ex.getMessage(), ex);
			}
			throw ex;
		}
	}

	/**
	 * Blocks until run ends; calling it before start throws NullPointerException because
	 * comnetThread is still null.
	 */
	public String getStatus() throws Exception {
		comnetThread.join();
		return threadException;
	}

	/**
	 * Only Exceptions are caught, so an Error thrown by the engine ends the thread with
	 * threadException still empty.
	 */
	public void run() {
		try {
                        CodeGenerationEngine codgen = new CodeGenerationEngine();
                        codgen.setClassLoader(this.classLoader);
                        codgen.setZipUtil(this.zipUtil);
                        CodeGenerationEngine.main(args);
		} catch (ClassNotFoundException cnfex) {
			threadException = cnfex.getMessage();
			if (tigerLogger.isErrorEnabled()) {
				tigerLogger.error("Exception " + threadException, cnfex);
			}
		} catch (CodeGenerationException cgex) {
			threadException = cgex.getMessage();
			if (tigerLogger.isErrorEnabled()) {
				tigerLogger.error("Exception " + threadException, cgex);
			}
		} catch (Exception ex) {
			threadException = ex.getMessage();
			if (tigerLogger.isErrorEnabled()) {
				tigerLogger.error("Exception " + threadException, ex);
			}
		}
	} // end run

}
