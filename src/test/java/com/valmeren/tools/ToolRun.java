package com.valmeren.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a program's main in a child JVM with this JVM's class path (the mains end with
 * System.exit), and keeps its exit code and output.
 */
public class ToolRun {

	public final int exitCode;
	public final String output;

	private ToolRun(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	public static ToolRun run(File dir, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		// The child runs the java of this JVM.
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		// The child gets this JVM's user.home, which Slapd may have moved to a temp directory
		// holding wcp.properties.
		cmd.add("-Duser.home=" + System.getProperty("user.home"));
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// Read to the end before waitFor, so a full output pipe cannot block the child.
		String output = new String(p.getInputStream().readAllBytes(), "UTF-8");
		return new ToolRun(p.waitFor(), output);
	}
}
