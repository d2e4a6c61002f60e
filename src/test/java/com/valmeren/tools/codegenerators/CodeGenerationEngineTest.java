package com.valmeren.tools.codegenerators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valmeren.tools.tiger.util.CSharpVBAWrapperThread;
import com.valmeren.tools.tiger.util.CustomClassLoader;
import com.valmeren.tools.tiger.util.ZipFileUtil;
import com.valmeren.tools.wrapjava.Counter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipFile;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CodeGenerationEngineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String entry(ZipFile zip, String name) throws Exception {
		return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), "UTF-8");
	}

	private static String run(ZipFileUtil zip, String... args) throws Exception {
		CSharpVBAWrapperThread thread = new CSharpVBAWrapperThread();
		thread.start(args, new CustomClassLoader(), zip);
		return thread.getStatus();
	}

	/** The C# wrapper of one class alone, generated into a zip of its own. */
	private String csharpWrapper(Class<?> wrapped, String zipName) throws Exception {
		ZipFileUtil zip = new ZipFileUtil(tmp.getRoot().getPath(), zipName);
		String status = run(zip, "-generateCSharpWrapper=true", "-GenerateBuildFile=false", "-GenerateUnitTestFile=false",
				"-Recurse=false", "-javaclassname=" + wrapped.getName());
		zip.close();
		assertEquals("", status == null ? "" : status);
		try (ZipFile z = new ZipFile(new File(tmp.getRoot(), zipName + ".zip"))) {
			return entry(z, "csharp/" + wrapped.getName() + ".cs");
		}
	}

	/** The engine runs the C# and VBA plug-ins, as the tiger web tool starts them, into one zip. */
	@Test
	public void writesCSharpAndVbaWrappers() throws Exception {
		ZipFileUtil zip = new ZipFileUtil(tmp.getRoot().getPath(), "wrappers");
		String status = run(zip, "-generateCSharpWrapper=true", "-generateVBAWrapper=true", "-GenerateBuildFile=false",
				"-GenerateUnitTestFile=false", "-Recurse=false", "-javaclassname=" + Counter.class.getName());
		zip.close();
		assertEquals("", status == null ? "" : status);
		try (ZipFile z = new ZipFile(new File(tmp.getRoot(), "wrappers.zip"))) {
			String cs = entry(z, "csharp/" + Counter.class.getName() + ".cs");
			assertTrue(cs, cs.contains("public\tint\tincrement(int p_arg0 )"));
			String vba = entry(z, "vba/" + Counter.class.getName().replace('.', '_') + ".cls");
			assertTrue(vba, vba.contains("Public Sub Init0(  p_arg0 As Long )"));
		}
	}

	/** A class whose members are named like C# keywords, which the C# wrapper declares under other names. */
	public static class Keywords {
		public int base;

		public static String event;

		public int lock() {
			return 1;
		}

		public void out() {
		}

		public static int ref() {
			return 2;
		}

		public static void fixed() {
		}
	}

	/** The C# wrapper declares a method named like a C# keyword under another name, and calls the Java method by its own name. */
	@Test
	public void methodNamedLikeACSharpKeywordCallsTheJavaMethod() throws Exception {
		String cs = csharpWrapper(Keywords.class, "keywords");
		assertTrue(cs, cs.contains("public\tint\tLOCK()") && cs.contains("public static\tint\tREF()"));
		assertTrue(cs, cs.contains("m_THIS.invokeJavaMethod( \"lock\", ref l_aobjArgs )"));
		assertTrue(cs, cs.contains("m_THIS.invokeJavaMethod( \"out\", ref l_aobjArgs )"));
		assertTrue(cs, cs.contains("$Keywords\", \"ref\",ref l_aobjArgs"));
		assertTrue(cs, cs.contains("$Keywords\", \"fixed\",ref l_aobjArgs"));
	}

	/** The C# wrapper declares a field named like a C# keyword under another name, and reaches the Java field by its own name. */
	@Test
	public void fieldNamedLikeACSharpKeywordReachesTheJavaField() throws Exception {
		String cs = csharpWrapper(Keywords.class, "keywordfields");
		assertTrue(cs, cs.contains("public\t\tint\tBASE\t") && cs.contains("public\tstatic\tstring\tEVENT\t"));
		assertTrue(cs, cs.contains("m_THIS.getJavaField( \"base\")") && cs.contains("$Keywords\", \"event\");"));
	}

	/** A class whose constructor and method take objects and object arrays, and whose fields hold them. */
	public static class Holder {
		public Counter first;

		public Counter[] counters;

		public Runnable task;

		public java.io.InputStream source;

		public Holder(Counter counter, Counter[] counters) {
		}

		public int both(Counter[] first, Counter[] second) {
			return 0;
		}

		public int grid(Counter[][] cells) {
			return 0;
		}

		public int chain(Holder[] next) {
			return 0;
		}
	}

	/** Objects reach Java as their THIS proxies from constructors as from methods, and each array argument has its own length and is copied whole. */
	@Test
	public void objectArgumentsReachJavaAsTheirProxies() throws Exception {
		String cs = csharpWrapper(Holder.class, "holder");
		String ctor = cs.substring(cs.indexOf("_Holder( com."), cs.indexOf("newJavaObject"));
		assertTrue(ctor, ctor.contains("l_arrObjp_arg1[i]=p_arg1[i].THIS;"));
		assertTrue(ctor, ctor.replaceAll("\\s", "").contains("{p_arg0.THIS,l_arrObjp_arg1};"));
		assertTrue(cs, cs.contains("int l_arrDimensionp_arg0=") && cs.contains("int l_arrDimensionp_arg1="));
		// a two-dimensional array is copied whole, up to and including each upper bound
		assertTrue(cs, cs.contains("new object[p_arg0.GetUpperBound(0)+1,p_arg0.GetUpperBound(1)+1];"));
		assertTrue(cs, cs.contains("for (int j=0;j<=p_arg0.GetUpperBound(1);j++)"));
	}

	/** A field that holds no object reads as null, as a method returning none does, not as a wrapper around nothing. */
	@Test
	public void objectFieldHoldingNothingReadsAsNull() throws Exception {
		String cs = csharpWrapper(Holder.class, "nullfield");
		String getter = cs.substring(cs.indexOf("getJavaField( \"first\")")).replaceAll("\\s", "");
		assertTrue(getter, getter.startsWith("getJavaField(\"first\");if(l_objTemp==null)returnnull;else"
				+ "return(newcom.valmeren.tools.wrapjava.Counter(m_JVM,(IJavaObjectProxy)l_objTemp));"));
	}

	/** An array of a nested class is declared under the nested class's C# name, as the class itself is. */
	@Test
	public void nestedClassArrayHasItsCSharpName() throws Exception {
		String cs = csharpWrapper(Holder.class, "nestedarray");
		assertTrue(cs, cs.contains("chain(com.valmeren.tools.codegenerators.CodeGenerationEngineTest_Holder[] p_arg0 )"));
	}

	/** Fields typed as an interface, an abstract class or an object array hand Java the proxies of the value set, and read back as wrappers. */
	@Test
	public void interfaceAndArrayFieldsPassProxiesAndReadAsWrappers() throws Exception {
		String cs = csharpWrapper(Holder.class, "proxyfields").replaceAll("\\s", "");
		assertTrue(cs, cs.contains("newSystem.Object[]{value.THIS};m_THIS.setJavaField(\"task\""));
		assertTrue(cs, cs.contains("return(newjava.lang.Runnable(m_JVM,(IJavaObjectProxy)l_objTemp));"));
		assertTrue(cs, cs.contains("return(newjava.io.InputStream(m_JVM,(IJavaObjectProxy)l_objTemp));"));
		assertTrue(cs, cs.contains("l_arrObjvalue[i]=value[i].THIS;}object[]l_aobjArgs=newSystem.Object[]{l_arrObjvalue};"
				+ "m_THIS.setJavaField(\"counters\""));
		assertTrue(cs, cs.contains("objArrReturn[i]=newcom.valmeren.tools.wrapjava.Counter(m_JVM,(IJavaObjectProxy)l_objResult[i]);"));
	}

	/** A jar whose last entry is not a class still gives wrappers of the classes in it. */
	@Test
	public void jarEndingInAResourceIsWrapped() throws Exception {
		File jar = new File(tmp.getRoot(), "counter.jar");
		String name = Counter.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry(name));
			out.write(Counter.class.getClassLoader().getResourceAsStream(name).readAllBytes());
			out.putNextEntry(new JarEntry("readme.txt"));
			out.write("counter".getBytes("UTF-8"));
		}
		ZipFileUtil zip = new ZipFileUtil(tmp.getRoot().getPath(), "fromjar");
		String status = run(zip, "-generateVBAWrapper=true", "-GenerateBuildFile=false", "-GenerateUnitTestFile=false",
				"-Recurse=false", "-javaclassname=" + jar.getPath());
		zip.close();
		assertEquals("", status == null ? "" : status);
		try (ZipFile z = new ZipFile(new File(tmp.getRoot(), "fromjar.zip"))) {
			assertTrue(z.getEntry("vba/" + Counter.class.getName().replace('.', '_') + ".cls") != null);
		}
	}

	/** Without a class name a plug-in refuses to start. */
	@Test
	public void missingClassNameIsRefused() throws Exception {
		ZipFileUtil zip = new ZipFileUtil(tmp.getRoot().getPath(), "none");
		String status = run(zip, "-generateCSharpWrapper=true");
		zip.close();
		assertEquals("Need JavaClassName as a parameter", status);
	}

	/** A class missing from the loader's folder leaves the loader able to find the classes that are there. */
	@Test
	public void loaderFindsItsClassesAfterAMissingOne() throws Exception {
		File dir = tmp.newFolder("classes");
		File source = new File(dir, "Only.java");
		Files.write(source.toPath(), "public class Only { public int one() { return 1; } }".getBytes("UTF-8"));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));
		CustomClassLoader loader = new CustomClassLoader(new String[] { dir.getPath() + File.separator });
		try {
			loader.getClass("Missing");
			fail();
		} catch (ClassNotFoundException expected) {
		}
		assertEquals("Only", loader.getClass("Only").getName());
	}
}
