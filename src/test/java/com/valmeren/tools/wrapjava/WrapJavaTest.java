/*
 * Runs WrapJava's main on the Counter test class and checks the generated C++ header and body for
 * the class line, two method declarations and two JNI method lookups. It then runs the tool with
 * no class name and checks that it prints its usage and leaves the output folder empty. Each test
 * gets a fresh temporary folder from the rule.
 */
package com.valmeren.tools.wrapjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valmeren.tools.ToolRun;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WrapJavaTest {

	/**
	 * A new folder for each test, so output written by one test is never seen by the other.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** WrapJava's main writes the C++ header and body that wrap a Java class through JNI. */
	@Test
	public void writesCppWrappersOfAClass() throws Exception {
		File out = new File(tmp.getRoot(), "cpp");
		// The output folder is passed with -cppdir and the class by its binary name.
		ToolRun run = ToolRun.run(tmp.getRoot(), "com.valmeren.tools.wrapjava.WrapJava", "-cppdir", out.getPath(),
				Counter.class.getName());
		// The run's output is the failure message, so a nonzero exit code shows what the tool
		// printed.
		assertEquals(run.output, 0, run.exitCode);
		// Both file names are J_ followed by the binary class name with its dots turned into
		// underscores.
		String header = new String(Files.readAllBytes(new File(out, "J_com_valmeren_tools_wrapjava_Counter.h").toPath()), "UTF-8");
		String body = new String(Files.readAllBytes(new File(out, "J_com_valmeren_tools_wrapjava_Counter.cpp").toPath()), "UTF-8");
		assertTrue(header, header.contains("class J_com_valmeren_tools_wrapjava_Counter: public J_java_lang_Object"));
		assertTrue(header, header.contains("virtual jint increment(const jint p0) const;"));
		assertTrue(header, header.contains("static J_com_valmeren_tools_wrapjava_Counter zero(void);"));
		assertTrue(body, body.contains("GetMethodID (getJavaClass (env), \"increment\", \"(I)I\")"));
		assertTrue(body, body.contains("\"label\", \"(Ljava/lang/String;)Ljava/lang/String;\""));
	}

	/** Without a class name it prints its usage and writes nothing. */
	@Test
	public void noClassNameGivesUsage() throws Exception {
		ToolRun run = ToolRun.run(tmp.getRoot(), "com.valmeren.tools.wrapjava.WrapJava", "-cppdir", "cpp");
		assertEquals(0, run.exitCode);
		assertTrue(run.output, run.output.contains("no input filename specified"));
		// list() returns null for a missing folder, so this also needs the cpp folder to exist,
		// only empty.
		assertEquals(0, new File(tmp.getRoot(), "cpp").list().length);
	}
}
