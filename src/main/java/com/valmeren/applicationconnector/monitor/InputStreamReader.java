/*
 * Drains one output or error stream of a process on a daemon thread, logging each chunk at debug
 * level; for the error stream it also appends the trimmed text, which getErrorInformation returns.
 * When the stream ends or fails, it tells the ProcessHandle which pipe broke.
 */
package com.valmeren.applicationconnector.monitor;

import com.valmeren.util.logger.CordysLogger;

import java.io.IOException;
import java.io.InputStream;

class InputStreamReader extends Thread {

	InputStream inputStream;
	private boolean isErrorStream;
	private StringBuffer errorInformation = new StringBuffer();
	ProcessHandle processHandle;
	static CordysLogger monitorLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.Monitor");

	InputStreamReader(InputStream is, String name, boolean isErrorStream, ProcessHandle processHandle) {
		this.isErrorStream = isErrorStream;
		this.inputStream = is;
		this.processHandle = processHandle;
		// A daemon thread does not keep the JVM alive once the other threads end.
		this.setDaemon(true);
		if (this.isErrorStream) {
			this.setName(name + "-ErrorStream");
		} else {
			this.setName(name + "-OutputStream");
		}
	}

	public void run() {
		String line = null;

		try {
			while (true) {
				// Blocks until a byte arrives; -1 means end of stream.
				int b = inputStream.read();
				if (b == -1)
					break;

				// Sizes the buffer as the first byte plus what is available without blocking, e.g.
				// 9 available gives 10 bytes.
				byte[] bytes = new byte[inputStream.available() + 1];
				bytes[0] = (byte) b;
				if (bytes.length > 1) {
					inputStream.read(bytes, 1, bytes.length - 1);
				}
				line = new String(bytes, "UTF-8").trim();
				if (monitorLogger.isDebugEnabled() && line.length() > 1) {
					monitorLogger.debug("Message received to the Monitor stream reader is : \n" + line);
				}
				if (this.isErrorStream) {
					errorInformation.append(line);
				}
			}

		} catch (IOException ioe) {
			if (monitorLogger.isErrorEnabled()) {
				monitorLogger.error(ioe.getMessage(), ioe);
			}
		}
		// Reached after both normal end of stream and an IOException.
		processHandle.pipeBroken(this.isErrorStream);
		if (monitorLogger.isInfoEnabled()) {
			monitorLogger.info("End of Stream reading (process stopped) for: " + this.getName());
		}
	}

	String getErrorInformation() {
		return this.errorInformation.toString();
	}
}
