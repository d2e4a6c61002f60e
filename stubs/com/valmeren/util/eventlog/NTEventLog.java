package com.valmeren.util.eventlog;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the NT event log that util/eventlog/NTLogger writes to: event sources are registered
 * under a handle, and each reported event (source, severity, message) is appended as a line to the
 * file named by the system property <code>nteventlog.file</code> (default: NTEventLog.log in
 * java.io.tmpdir).
 */
public class NTEventLog {
	private static final Map<Integer, String> sources = new HashMap<>();
	private static int nextHandle = 1;

	/**
	 * Ignores servername, which RegisterEventSource uses to reach a remote machine's log.
	 */
	public static synchronized int registerEventSource(String servername, String sourcename, String dllpath) {
		int handle = nextHandle++;
		sources.put(Integer.valueOf(handle), sourcename);
		return handle;
	}

	public static synchronized void reportEvent(int handle, String message, int severity) {
		String source = sources.get(Integer.valueOf(handle));
		if (source == null) {
			return;
		}
		String event = source + "\t" + severity + "\t" + message;
		String file = System.getProperty("nteventlog.file",
				System.getProperty("java.io.tmpdir") + java.io.File.separator + "NTEventLog.log");
		try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
			out.println(event);
		} catch (IOException e) {
			// the event is lost, as when the host's log is full
		}
	}

	public static synchronized void deregisterEventSource(int handle) {
		sources.remove(Integer.valueOf(handle));
	}
}
