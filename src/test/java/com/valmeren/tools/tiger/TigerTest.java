/*
 * Runs the WSDL code generator as a separate program and checks the Java files it writes. It then
 * compiles those files and zips the classes with the generator's own compiler and zip helpers,
 * which makes the tests a chain: generate, compile, package. One test rewrites the schema prefix
 * of the same WSDL to show that generation does not depend on the prefix. Another checks how a run
 * without sources is refused.
 */
package com.valmeren.tools.tiger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valmeren.tools.ToolRun;
import com.valmeren.tools.tiger.util.CodeCompiler;
import com.valmeren.tools.tiger.util.ZipFileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TigerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String wsdl() throws Exception {
		// Resolves Orders.wsdl from the test resources in the same package as this class, as a
		// file path the generator can read.
		return new File(TigerTest.class.getResource("Orders.wsdl").toURI()).getPath();
	}

	/** Tiger's main turns a WSDL of two operations into a manager and a type class that compile and zip. */
	@Test
	public void wsdlBecomesCompiledZippedClasses() throws Exception {
		File out = tmp.newFolder("orders");
		ToolRun run = ToolRun.run(tmp.getRoot(), "com.valmeren.tools.tiger.Tiger", "-backend", "java", "-sources", wsdl(),
				"-dest", out.getPath() + File.separator, "-name", "orders", "-manager", "OrdersManager");
		assertEquals(run.output, 0, run.exitCode);
		List<String> names = new ArrayList<String>(java.util.Arrays.asList(out.list()));
		// Sorting puts Order.java before OrdersManager.java, because '.' sorts before 's', which
		// gives the compile order the next comment needs.
		Collections.sort(names);
		assertEquals("[Order.java, OrdersManager.java]", names.toString());
		String manager = new String(Files.readAllBytes(Paths.get(out.getPath(), "OrdersManager.java")), "UTF-8");
		assertTrue(manager, manager.contains("public Order GetOrder(int a_orderId, String a_customer)"));
		assertTrue(manager, manager.contains("public Iterator ListOrders(Date a_since, boolean a_open)"));

		// the compiler takes one file at a time: the type class before the manager that uses it
		assertTrue(new CodeCompiler().compile(names.toArray(new String[0]), out.getPath()));
		// The classes land in a subfolder named after -name, which acts as their package folder.
		assertTrue(new File(out, "orders/OrdersManager.class").isFile());
		assertTrue(new File(out, "orders/Order.class").isFile());

		// Creates orders.zip in the temporary root. It is closed before it is opened again for
		// reading, so its entries are complete on disk.
		ZipFileUtil zip = new ZipFileUtil(tmp.getRoot().getPath(), "orders");
		zip.createZipFile("orders/", new File(out, "orders").getPath());
		zip.close();
		try (ZipFile z = new ZipFile(new File(tmp.getRoot(), "orders.zip"))) {
			assertTrue(z.getEntry("orders/Order.class") != null);
			assertTrue(z.getEntry("orders/OrdersManager.class") != null);
		}
	}

	/** A WSDL that binds the XML Schema namespace to xs: gives the same primitive members as with xsd:. */
	@Test
	public void schemaUnderTheXsPrefixGivesPrimitiveMembers() throws Exception {
		File source = new File(tmp.getRoot(), "xs.wsdl");
		String text = new String(Files.readAllBytes(Paths.get(wsdl())), "UTF-8");
		// The first replace changes only prefixed names. The declaration reads xmlns:xsd= with no
		// colon after xsd, so the second replace is needed to rebind the prefix.
		Files.write(source.toPath(), text.replace("xsd:", "xs:").replace("xmlns:xsd", "xmlns:xs").getBytes("UTF-8"));
		File out = tmp.newFolder("xs");
		ToolRun run = ToolRun.run(tmp.getRoot(), "com.valmeren.tools.tiger.Tiger", "-backend", "java", "-sources", source.getPath(),
				"-dest", out.getPath() + File.separator, "-name", "orders", "-manager", "OrdersManager");
		assertEquals(run.output, 0, run.exitCode);
		String order = new String(Files.readAllBytes(Paths.get(out.getPath(), "Order.java")), "UTF-8");
		// The element is read through the generated string conversion, which shows the xs: typed
		// member was mapped to a primitive as with xsd:.
		assertTrue(order, order.contains("return element2String(memberElements[m_customer]);"));
		assertTrue(new CodeCompiler().compile(new String[] { "Order.java", "OrdersManager.java" }, out.getPath()));
	}

	/** A missing -sources ends the run with usage and exit code -1. */
	@Test
	public void missingSourcesIsRefused() throws Exception {
		ToolRun run = ToolRun.run(tmp.getRoot(), "com.valmeren.tools.tiger.Tiger", "-backend", "java", "-dest", "x/");
		// The program exits with -1, and the process reports it as 255, the low eight bits of that
		// status.
		assertEquals(255, run.exitCode);
		assertTrue(run.output, run.output.contains("arguments -sources is missing"));
	}
}
