/*
 * Checks the Java back end's type and name rules. Datatype maps the type attribute of a schema
 * element to a Java type name and escapes characters Java identifiers can't hold, JavaBackend
 * reports reserved words, and a WSDL front end wired to that back end throws GeneratorException
 * for an operation named with a Java keyword. Fragments are parsed by the JDK DOM parser,
 * namespace-aware, so prefixed names keep their namespaces.
 */
package com.valmeren.tools.tiger.backend.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valmeren.tools.tiger.GeneratorException;
import com.valmeren.tools.tiger.Symbol;
import com.valmeren.tools.tiger.frontend.wsdl.WSDLFrontend;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DatatypeTest {

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	private static String javaType(String type) throws Exception {
		Element e = parse("<xsd:element xmlns:xsd='http://www.w3.org/2001/XMLSchema' name='v' type='" + type + "'/>")
				.getDocumentElement();
		// Symbol wraps the parsed element; getJavaType works from its type attribute.
		return Datatype.getJavaType(new Symbol(e));
	}

	/** XSD types map to Java types; unmapped names stay as class names, with characters Java can't take escaped. */
	@Test
	public void xsdTypesMapToJavaTypes() throws Exception {
		assertEquals("int", javaType("xsd:int"));
		// unsignedInt widens to long because its range exceeds int; positiveInteger and decimal go
		// to the big-number classes.
		assertEquals("long", javaType("xsd:unsignedInt"));
		assertEquals("BigInteger", javaType("xsd:positiveInteger"));
		assertEquals("BigDecimal", javaType("xsd:decimal"));
		assertEquals("Date", javaType("xsd:dateTime"));
		// Only dateTime becomes Date; date, and xsd names the table lacks such as string255, fall
		// back to String.
		assertEquals("String", javaType("xsd:date"));
		assertEquals("String", javaType("xsd:string255"));
		// A type outside the xsd namespace keeps its local name as a class name.
		assertEquals("Order", javaType("tns:Order"));
		// A dollar sign is replaced by the escape _x0024_, giving a_x0024_b.
		assertEquals("a_x0024_b", Datatype.removeInvalid("a$b"));
	}

	/** Java keywords (all of them) and DOM member names are reserved; an operation named so is refused. */
	@Test
	public void reservedWordsAreRefused() throws Exception {
		JavaBackend backend = new JavaBackend();
		assertTrue(backend.isReservedWord("static"));
		assertTrue(backend.isReservedWord("throws"));
		// DOM member names such as parentNode count as reserved alongside Java keywords.
		assertTrue(backend.isReservedWord("parentNode"));
		assertFalse(backend.isReservedWord("GetOrder"));
		// A keyword segment inside a dotted name gets a leading underscore.
		assertEquals("com._static.x", Keywords.removeKeyWords("com.static.x"));

		backend.setManagerName("OrdersManager");
		WSDLFrontend wsdl = new WSDLFrontend();
		wsdl.setBackend(backend);
		wsdl.addDocument(parse("<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'><portType>"
				+ "<operation name='class'/></portType></definitions>"));
		try {
			wsdl.parse();
			fail();
		} catch (GeneratorException e) {
			// The message names the refused operation and asks for another name.
			assertEquals("<class> is a reserved word; please specify another name=\"....\"", e.getMessage());
		}
	}
}
