/*
 * Exercises the audit tool through its static helpers and its command-line runner: job responses
 * are merged into snapshot elements, two snapshots are compared into a diff element keyed by the
 * KEYS description, and audit-table rows are turned back into object records. Each test parses its
 * XML into a fresh Document, whose integer node handles pass between the Audit calls, and checks
 * results by serializing nodes to strings.
 */
package com.valmeren.tools.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valmeren.tools.ToolRun;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.io.File;

import org.junit.Test;

public class AuditTest {

	/**
	 * Names the employee object's key element, id, and its audit table; the merge, diff and
	 * conversion calls all read this description.
	 */
	private static final String KEYS = "<keys><employee><key>id</key><auditTable>EMPLOYEE_AUDIT</auditTable></employee></keys>";

	private static String xml(int node) {
		// Serializes without pretty-printing, so the expected strings carry no whitespace between
		// tags.
		return Node.writeToString(node, false);
	}

	/** A job's method responses merge into a snapshot; two snapshots differ by added, removed and changed records. */
	@Test
	public void snapshotsMergeAndDiffByKey() throws Exception {
		Document doc = new Document();
		int keys = doc.parseString(KEYS);
		int oldSnapshot = doc.createElement("job1");
		// Each tuple's record under old is appended to the snapshot element in response order, as
		// the following assertion shows.
		Audit.mergeResponse(oldSnapshot, doc.parseString("<GetEmployeesResponse><tuple><old><employee><id>1</id><name>Ann</name></employee></old></tuple>"
				+ "<tuple><old><employee><id>2</id><name>Bob</name></employee></old></tuple></GetEmployeesResponse>"), keys, 1, 1);
		assertEquals("<job1><employee><id>1</id><name>Ann</name></employee><employee><id>2</id><name>Bob</name></employee></job1>", xml(oldSnapshot));

		int newSnapshot = doc.createElement("job1");
		Audit.mergeResponse(newSnapshot, doc.parseString("<GetEmployeesResponse><tuple><old><employee><id>1</id><name>Anne</name></employee></old></tuple>"
				+ "<tuple><old><employee><id>3</id><name>Cy</name></employee></old></tuple></GetEmployeesResponse>"), keys, 1, 1);

		// The expected order is: changed id 1 as an old/new pair, then added id 3 with only new,
		// then removed id 2 with only old.
		int diff = Audit.xmlDifference(oldSnapshot, newSnapshot, keys);
		assertEquals("<diff>"
				+ "<tuple><old><employee><id>1</id><name>Ann</name></employee></old><new><employee><id>1</id><name>Anne</name></employee></new></tuple>"
				+ "<tuple><new><employee><id>3</id><name>Cy</name></employee></new></tuple>"
				+ "<tuple><old><employee><id>2</id><name>Bob</name></employee></old></tuple>"
				+ "</diff>", xml(diff));
		// Comparing a snapshot with itself gives an empty diff element.
		assertEquals("<diff/>", xml(Audit.xmlDifference(oldSnapshot, oldSnapshot, keys)));
	}

	/** Rows read back from an audit table become records of the object. */
	@Test
	public void auditRowsConvertToRecords() throws Exception {
		Document doc = new Document();
		// The employee element under keys, which carries the key and audit-table names.
		int object = Node.getFirstChild(doc.parseString(KEYS));
		int rows = doc.parseString("<GetEMPLOYEE_AUDITResponse><tuple><old><EMPLOYEE_AUDIT><id>1</id><name>Ann</name>"
				+ "<CORDYSTIMESTAMP>2026-12-12</CORDYSTIMESTAMP></EMPLOYEE_AUDIT></old></tuple></GetEMPLOYEE_AUDITResponse>");
		// The audit-table element is renamed to the object's name, and the extra timestamp column
		// stays in the record.
		int records = Audit.convertResponse(rows, object);
		assertEquals("<employee><id>1</id><name>Ann</name><CORDYSTIMESTAMP>2026-12-12</CORDYSTIMESTAMP></employee>",
				xml(Node.getFirstChild(records)));
	}

	/** The job runner needs an input file and a log; with less it stops at once. */
	@Test
	public void jobRunnerRefusesTooFewArguments() throws Exception {
		// Only one argument is given, so the runner is expected to exit with code 1 and print the
		// refusal.
		ToolRun run = ToolRun.run(new File("."), "com.valmeren.tools.audit.AuditJobRunner", "jobs.xml");
		assertEquals(1, run.exitCode);
		assertTrue(run.output, run.output.contains("Insufficient Inputs"));
	}
}
