/*
 * Starts a PostgreSQL server holding a customers table with rows 1 Ada and 2 Grace, then hosts the
 * JDBC connector over it with one read and one update connection and seven methods, each given as
 * a name and implementation pair. Tests send request bodies through host.call and read the body it
 * answers: names collects customer names from its tuples, and dbName reads the table directly to
 * see what a write left behind. The server, the host and the rows are shared by all tests, so one
 * test can see rows renamed or added by another. The cache tests build a QueryEngine under a
 * handle of their own and delete it in finally.
 */
package com.valmeren.applicationconnector.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valmeren.applicationconnector.xqyjdbc.XqyJdbcXqyDocument;
import com.valmeren.soap.ConnectorHost;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JDBC connector hosted by a processor against PostgreSQL: rows read through a constructor
 * with a named parameter, rows written through update tuples, and the faults of failed ones; a
 * parameter typed by its column (dd="table.column") in an audit table; the query cache of an
 * engine of its own.
 */
public class SQLConnectorTest
{
    /**
     * Started once for the class; its url feeds both the connector's connection string and the
     * direct JDBC checks.
     */
    private static PostgresServer pg;
    private static ConnectorHost host;

    @BeforeClass
    public static void start() throws Exception
    {
        pg = new PostgresServer();
        try (Connection c = DriverManager.getConnection(pg.url(), "postgres", ""); Statement s = c.createStatement())
        {
            // Only customers exists when the host starts; blobs and changes_audit are created
            // later by the tests that read them.
            s.execute("CREATE TABLE customers (id INTEGER PRIMARY KEY, name VARCHAR(40))");
            s.execute("INSERT INTO customers VALUES (1, 'Ada'), (2, 'Grace')");
        }
        // In GetCustomer's query, &gt;= and &lt;&gt; are XML escapes for >= and <>. The ':none'
        // sits inside quotes, so it must stay a text literal rather than be bound like :fromId for
        // the query to return rows. GetAudit types its two parameters by a column through dd
        // instead of a dt type.
        host = new ConnectorHost("<configuration implementation=\"com.valmeren.applicationconnector.sql.JDBCMapper\">"
            + "<dso driver=\"JDBC\" jdbcDriver=\"org.postgresql.Driver\" connectionString=\"" + pg.url() + "\" userId=\"postgres\" password=\"\"/>"
            + "<read-connections>1</read-connections><update-connections>1</update-connections></configuration>",
            new String[][] {
                {"GetCustomer", "<implementation type=\"DBSQL\"><constructor language=\"DBSQL\"><query>SELECT id, name FROM customers WHERE id &gt;= :fromId AND name::text &lt;&gt; ':none' ORDER BY id</query>"
                    + "<parameters><fromId dt=\"i4\"/></parameters></constructor></implementation>"},
                {"UpdateCustomer", "<implementation type=\"DBSQL\"><update/></implementation>"},
                {"GetBlob", "<implementation type=\"DBSQL\"><constructor language=\"DBSQL\"><query>SELECT id, data FROM blobs WHERE id = :id</query>"
                    + "<parameters><id dt=\"i4\"/></parameters></constructor></implementation>"},
                {"ExecuteDDL", "<implementation type=\"DBSQL\"><metadata/></implementation>"},
                {"GetTableInfo", "<implementation type=\"DBSQL\"><metadata/></implementation>"},
                {"CreateAuditTable", "<implementation type=\"DBSQL\"><metadata/></implementation>"},
                // as tools/audit AuditDiff registers it for an audit table
                {"GetAudit", "<implementation type=\"DBSQL\"><constructor language=\"DBSQL\"><query>SELECT * FROM changes_audit WHERE CORDYSTIMESTAMP BETWEEN :BeginTimeStamp AND :EndTimeStamp</query>"
                    + "<parameters><BeginTimeStamp dd=\"changes_audit.CORDYSTIMESTAMP\"/><EndTimeStamp dd=\"changes_audit.CORDYSTIMESTAMP\"/></parameters></constructor></implementation>"}});
    }

    @AfterClass
    public static void stop()
    {
        // Either field stays null if start threw before assigning it; these checks keep stop from
        // failing on that and hiding the first error.
        if (host != null)
            host.close();
        if (pg != null)
            pg.stop();
    }

    /**
     * Joins with commas, in document order, the text of every name under a tuple's old customers
     * row of the body; a body with no rows gives "", as for id 0.
     */
    private static String names(int body)
    {
        StringBuilder sb = new StringBuilder();
        for (int name : Find.match(body, "?<tuple><old><customers><name>"))
            sb.append(sb.length() > 0 ? "," : "").append(Node.getData(name));
        return sb.toString();
    }

    /**
     * Goes around the connector, so a write is checked where it landed; answers null when no row
     * has the id, as after the delete of id 3.
     */
    private static String dbName(int id) throws Exception
    {
        try (Connection c = DriverManager.getConnection(pg.url(), "postgres", "");
             ResultSet r = c.createStatement().executeQuery("SELECT name FROM customers WHERE id = " + id))
        {
            return r.next() ? r.getString(1) : null;
        }
    }

    /** An engine of its own with a query cache of two, for the given database user. */
    private static QueryEngine engine(long handle, String user) throws Exception
    {
        QueryEngine engine = QueryEngine.get(handle);
        // With two slots, the third distinct query must evict one of the first two.
        engine.setQueryCacheSize(2);
        engine.setDataSource(new Document().parseString("<dso jdbcDriver=\"org.postgresql.Driver\" connectionString=\"" + pg.url()
            + "\" userId=\"" + user + "\" password=\"\"/>"));
        return engine;
    }

    /** The names of the rows the query answers, or "failed". */
    private static String query(QueryEngine engine, String sql) throws Exception
    {
        // The rows come back inside this dataset node, which names then searches; a negative
        // answer from engine.query marks a failure.
        int dataset = new Document().parseString("<dataset><constructor><query>" + sql + "</query></constructor></dataset>");
        return engine.query(Node.getFirstChild(dataset)) < 0 ? "failed" : names(dataset);
    }

    @Test
    public void readsAndWritesRows() throws Exception
    {
        assertEquals("Ada,Grace", names(host.call("<GetCustomer><fromId>1</fromId></GetCustomer>")));
        // fromId 2 drops Ada, which shows the parameter value is bound into the WHERE clause.
        assertEquals("Grace", names(host.call("<GetCustomer><fromId>2</fromId></GetCustomer>")));
        // a cursor pages: one row from position 1, and the cursor comes back at the next position
        int page = host.call("<GetCustomer><fromId>1</fromId><cursor numRows=\"1\" position=\"1\"/></GetCustomer>");
        // Position 1 with numRows 1 skips Ada and answers Grace, so positions count from 0, and
        // the cursor returned points at 1 + 1 = 2.
        assertEquals("Grace", names(page));
        assertTrue(Node.writeToString(page, false).contains("<cursor numRows=\"1\" position=\"2\"/>"));

        // insert, then update by the old key; a quote in a value reaches the row unchanged
        host.call("<UpdateCustomer><tuple><new><customers><id>3</id><name>O'Brien</name></customers></new></tuple></UpdateCustomer>");
        assertEquals("O'Brien", dbName(3));
        // The old tuple identifies row 2 by id and name; the new tuple carries only the changed
        // name.
        host.call("<UpdateCustomer><tuple><old><customers><id>2</id><name>Grace</name></customers></old>"
            + "<new><customers><name>Grace H</name></customers></new></tuple></UpdateCustomer>");
        // fromId 0 takes every row, ordered by id: 1, then 2 as renamed, then the inserted 3.
        assertEquals("Ada,Grace H,O'Brien", names(host.call("<GetCustomer><fromId>0</fromId></GetCustomer>")));
        // A tuple with only an old row deletes that row.
        host.call("<UpdateCustomer><tuple><old><customers><id>3</id></customers></old></tuple></UpdateCustomer>");
        assertEquals(null, dbName(3));
    }

    @Test
    public void readsABinaryColumnLongerThanOneBuffer() throws Exception
    {
        // The values cycle through every byte as i wraps at 256; 3000 bytes span 1024 + 1024 +
        // 952.
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        // The insert is only executed at executeUpdate, after the CREATE TABLE on the same
        // connection.
        try (Connection c = DriverManager.getConnection(pg.url(), "postgres", ""); Statement s = c.createStatement();
             PreparedStatement p = c.prepareStatement("INSERT INTO blobs VALUES (1, ?)"))
        {
            s.execute("CREATE TABLE blobs (id INTEGER PRIMARY KEY, data BYTEA)");
            p.setBytes(1, data);
            p.executeUpdate();
        }
        int body = host.call("<GetBlob><id>1</id></GetBlob>");
        // Since 1024 is 341 × 3 + 1, each full chunk encoded on its own would end in padding in
        // the middle of the text.
        String encoded = Find.firstData(body, "?<tuple><old><blobs><data>", null);
        // The message carries the whole body, so a missing data element shows what came back.
        assertNotNull(Node.writeToString(body, false), encoded);
        // encoded per 1024-byte chunk, "=" padding sits mid-text and the decoder rejects it or yields other bytes
        assertArrayEquals(data, Base64.getMimeDecoder().decode(encoded));
    }

    /** A full query cache drops its least recently used query for a new one. */
    @Test
    public void aFullQueryCacheEvictsItsEldestQuery() throws Exception
    {
        // A handle of its own keeps this cache apart from the host's engine; finally deletes it
        // even when an assertion fails.
        long handle = QueryEngine.create();
        try
        {
            QueryEngine engine = engine(handle, "postgres");
            assertEquals("Ada", query(engine, "SELECT id, name FROM customers WHERE id = 1"));
            // No row has id 0, so the answer is "", but the query still takes the second slot.
            assertEquals("", query(engine, "SELECT id, name FROM customers WHERE id = 0"));
            // This third query evicts the least recently used one, id = 1. startsWith accepts both
            // Grace and Grace H, since readsAndWritesRows renames row 2 and the test order is not
            // fixed here.
            assertTrue(query(engine, "SELECT id, name FROM customers WHERE id = 2").startsWith("Grace"));
            // The evicted query must be prepared again and still answer Ada.
            assertEquals("Ada", query(engine, "SELECT id, name FROM customers WHERE id = 1"));
        }
        finally
        {
            QueryEngine.delete(handle);
        }
    }

    /**
     * A new query on a full cache that fails to prepare, as the database refuses the reconnect,
     * after the eldest was evicted: the next new query leaves the cached ones their own statements.
     */
    @Test
    public void aQueryFailingAfterAnEvictionLeavesTheCachedQueriesTheirOwn() throws Exception
    {
        long handle = QueryEngine.create();
        try (Connection c = DriverManager.getConnection(pg.url(), "postgres", ""); Statement s = c.createStatement())
        {
            // A role for this engine alone lets the test refuse its logins while the postgres
            // connection s stays open to change it.
            s.execute("CREATE ROLE cache SUPERUSER LOGIN");
            QueryEngine engine = engine(handle, "cache");
            // Fills the cache with id = 0 and then id = 1.
            query(engine, "SELECT id, name FROM customers WHERE id = 0");
            assertEquals("Ada", query(engine, "SELECT id, name FROM customers WHERE id = 1"));
            // Closing the connection held for this handle makes the next new query reconnect; the
            // long handle is cast to int for this lookup.
            XqyJdbcXqyDocument.getXqyDocument((int) handle).closeConnection();
            s.execute("ALTER ROLE cache NOLOGIN");
            // The id = 2 query evicts id = 0 and then fails, because the role cannot log in.
            assertEquals("failed", query(engine, "SELECT id, name FROM customers WHERE id = 2"));
            s.execute("ALTER ROLE cache LOGIN");
            // With logins allowed again, id = 2 is prepared anew; the next line checks that the
            // still cached id = 1 answers from its own statement.
            assertTrue(query(engine, "SELECT id, name FROM customers WHERE id = 2").startsWith("Grace"));
            assertEquals("Ada", query(engine, "SELECT id, name FROM customers WHERE id = 1"));
        }
        finally
        {
            QueryEngine.delete(handle);
        }
    }

    @Test
    public void failedWritesAnswerFaults() throws Exception
    {
        // a duplicate key is refused by the database
        int body = host.call("<UpdateCustomer><tuple><new><customers><id>1</id><name>Twin</name></customers></new></tuple></UpdateCustomer>");
        // The body is serialized so the fault elements can be matched as text, and the assertion
        // message shows it.
        String fault = Node.writeToString(body, false);
        assertTrue(fault, fault.contains("<SOAP:faultcode>Server.WriteError</SOAP:faultcode>"));
        assertTrue(fault, fault.contains("<errorcode>WCP-5-0031</errorcode>"));
        // The refused insert left row 1 as it was.
        assertEquals("Ada", dbName(1));
        // an update whose old row no longer matches changes nothing
        body = host.call("<UpdateCustomer><tuple><old><customers><id>42</id></customers></old>"
            + "<new><customers><name>Nobody</name></customers></new></tuple></UpdateCustomer>");
        fault = Node.writeToString(body, false);
        // Both cases answer the same error code; the ERROR attribute tells the row-changed case
        // apart.
        assertTrue(fault, fault.contains("<errorcode>WCP-5-0031</errorcode>") && fault.contains("ERROR=\"WCP_E_TUPLE_CHANGED\""));
    }

    @Test
    public void executesDDLAndDescribesTables() throws Exception
    {
        String ddl = Node.writeToString(host.call("<ExecuteDDL><query>CREATE TABLE orders (no INTEGER PRIMARY KEY, item VARCHAR(20))</query></ExecuteDDL>"), false);
        // Success is judged by the absence of "Fault" in the answer.
        assertTrue(ddl, ddl.indexOf("Fault") < 0);
        String info = Node.writeToString(host.call("<GetTableInfo><tableName>orders</tableName></GetTableInfo>"), false);
        assertTrue(info, info.contains("<columnName>no</columnName>") && info.contains("<columnName>item</columnName>"));
        assertTrue(Node.writeToString(host.call("<CreateAuditTable><tableName>audit_log</tableName></CreateAuditTable>"), false).indexOf("Fault") < 0);
        // A second creation of the same audit table is answered with a message, not a second
        // table.
        String again = Node.writeToString(host.call("<CreateAuditTable><tableName>audit_log</tableName></CreateAuditTable>"), false);
        assertTrue(again, again.contains("Audit table already exists"));
    }

    @Test
    public void parameterTypedByAuditTableColumn() throws Exception
    {
        // Creates changes_audit with the timestamp and user columns that GetAudit's dd attributes
        // refer to.
        host.call("<CreateAuditTable><tableName>changes_audit</tableName></CreateAuditTable>");
        try (Connection c = DriverManager.getConnection(pg.url(), "postgres", ""); Statement s = c.createStatement())
        {
            // Only the two columns the query and the assertion need are set.
            s.execute("INSERT INTO changes_audit (CORDYSTIMESTAMP, USERDN) VALUES ('2024-05-01 10:00:00', 'cn=ada')");
        }
        // The bounds are sent as dateTime text with a T; typing them by the column lets them
        // compare with the timestamp column.
        String rows = Node.writeToString(host.call("<GetAudit><BeginTimeStamp>2024-05-01T00:00:00</BeginTimeStamp>"
            + "<EndTimeStamp>2024-05-02T00:00:00</EndTimeStamp></GetAudit>"), false);
        assertTrue(rows, rows.contains("cn=ada"));
    }
}
