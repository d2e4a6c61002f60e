/*
 * Answers catalog requests by querying JDBC DatabaseMetaData and writing the results as XML
 * elements under a request node, with nodes passed around as integer handles. Each public get
 * method calls initialize to reset the shared error fields, reads filter attributes from the
 * request node, runs one catalog query and hands the cursor to a private format method that builds
 * the elements. Failures collect in the errors flag and errorMessage buffer, which getErrorMessage
 * exposes. After a failure the request's first child is deleted and -1 is returned. While
 * firstTime is still true, a network failure, or an empty result on the MS SQL connection type,
 * reruns the same get method once through reTryAfterConnectionFailure; nothing sets firstTime
 * back, so this happens at most once per instance. Every call shares these fields, so calls on one
 * instance cannot overlap without mixing their results.
 */
package com.valmeren.applicationconnector.xqyjdbc;

import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Holds the metadata handle and the per-request error state used by every public entry point, so
 * one instance serves one request at a time.
 */
public class XqyJdbcMetadata
{
	/**
	 * Cached metadata for all queries. It is fetched lazily by initialize and replaced by
	 * handleConnectionFailure after a reconnect, or by msSqlSpecific4ConnectionFailure when it
	 * switches to the separate MS SQL metadata connection.
	 */
	private DatabaseMetaData jMetadata = null;

	/**
	 * Shared failure flag. initialize and reTryAfterConnectionFailure clear it, any formatter may
	 * set it, and each public method checks it at the end to decide between returning 0 and -1.
	 */
	private boolean errors = false;

	/**
	 * Message buffer, recreated empty by every initialize call, so it only holds text from the
	 * latest request; handleConnectionFailure may replace it with a fixed code.
	 */
	private StringBuffer errorMessage = null;

	/**
	 * Document that owns the current request node. Each public method sets it before any formatter
	 * runs, because all element creation goes through it.
	 */
	private Document docContext = null;

	/**
	 * Connection wrapper supplying the JDBC connection, the database type code, the default
	 * database name, reconnects and the network-failure test.
	 */
	private XqyJdbcXqyDocument xqyJdbcDBConnection = null;

	/**
	 * Carries a network failure out of formatTableColumns, which signals it by returning -2
	 * instead of throwing, so getTableInfo can pass it to handleNetworkFailure; initialize clears
	 * it.
	 */
	private SQLException sqlExcepn = null;

	/**
	 * Set true only by the constructor and false by reTryAfterConnectionFailure, so the reconnect
	 * and empty-result retries are available only until the first retry of this instance's life.
	 */
	boolean firstTime = false;

	/**
	 * These names serve both as attribute names read from the request node and as element names
	 * written into the reply, so renaming one changes both sides.
	 */
	static final String TABLE_CATALOG = "tableCatalog";
	static final String TABLE_SCHEMA = "tableSchema";
	static final String TABLE_NAME = "tableName";
	static final String PROCEDURE_CATALOG = "procedureCatalog";
	static final String PROCEDURE_SCHEMA = "procedureSchema";
	static final String PROCEDURE_NAME = "procedureName";
	static final String PROCEDURE_TYPE = "procedureType";
	static final String DESCRIPTION = "description";
	static final String PROCEDURES = "Procedures";
	static final String TABLEINFO = "TableInfo";
	static final String PROCEDUREINFO = "ProcedureInfo";
	static final String COLUMN = "Column";
	static final String SUBCOLUMNS = "SubColumns";
	static final String COLUMNNAME = "columnName";
	static final String KEYNAME = "keyName";
	static final String PRIMARYKEY = "PrimaryKey";
	static final String DBINFO = "BackEndInfo";
	/**
	 * Starting capacity of the name-lookup arrays in the key and index formatters; they double
	 * through INCREMENT_FACTOR, 64 to 128 to 256, when full.
	 */
	static final int MAX_UNIQUE_NAMES = 64;
	static final int INCREMENT_FACTOR = 2;
	/**
	 * Decides whether procedure queries default the catalog or the schema to the default database,
	 * and whether an empty result triggers the MS SQL retry.
	 */
	private boolean MICROSOFT_SQL;
	/**
	 * True once jMetadata comes from the separate MS SQL metadata connection, which
	 * closeMSSQLConnection and finalize then close.
	 */
	private boolean MSSQL_CONNECTION;

	/**
	 * Fetches the metadata eagerly through initialize so that the first request already has a
	 * handle.
	 */
	public XqyJdbcMetadata(XqyJdbcXqyDocument xqyJdbcDBConnection)
	{
		try
		{
			this.xqyJdbcDBConnection = xqyJdbcDBConnection;
			firstTime = true;
			// database type 2 is MS SQL
			if (this.xqyJdbcDBConnection.getDatabase() == 2)
				MICROSOFT_SQL = true;
			else
				MICROSOFT_SQL = false;
			initialize();
		} catch (SQLException sqlExcepn)
		{
			// Request 0 and method type 0 mean that a successful reconnect here reaches the
			// default branch of reTryAfterConnectionFailure, which returns -1, and the single
			// retry is used up. The original message is then appended below.
			if (handleNetworkFailure(0, 0, sqlExcepn) < 0)
			{
				errors = true;
				errorMessage.append(sqlExcepn.getMessage());
			}
		}

	}
	/**
	 * DB Information
	 * 
	 * @return int, -1 == GENERIC_ERROR, 0 == GENERIC_REQUEST.
	 * @param metaRequest
	 *            request node.
	 */
	public int getDBInfo(int metaRequest)
	{
		// Builds a BackEndInfo element holding the product name, the product version and a fixed
		// connector value.
		try
		{
			docContext = Node.getDocument(metaRequest);
			// Resets errors and errorMessage, so a failure left over from an earlier request does
			// not fail this one.
			initialize();

			int parentNode = docContext.createElement(DBINFO, metaRequest);

			docContext.createTextElement("dbProductName", jMetadata.getDatabaseProductName(), parentNode);

			docContext.createTextElement("dbProductVersion", jMetadata.getDatabaseProductVersion(), parentNode);

			// The connector value is the fixed text JDBC whatever the backend is.
			docContext.createTextElement("connector", "JDBC", parentNode);

		} catch (SQLException sqlExcepn)
		{
			// Method type 5 makes a successful reconnect rerun getDBInfo. The rerun shares the
			// errors field, so its outcome decides the check below.
			if (handleNetworkFailure(metaRequest, 5, sqlExcepn) < 0)
			{
				errors = true;
				errorMessage.append(sqlExcepn.getMessage());
			}
		} catch (Exception excepn)
		{
			errors = true;
			errorMessage.append(excepn.getMessage());
		}

		if (errors)
		{
			Trace.trace("getDBInfo()", "Error in getting DB Metadata " + errorMessage, 4);
			errorMessage.append(" Failed in getDBInfo.");
			// A request handle of 0 comes only from the constructor path, which has no output to
			// delete.
			if (metaRequest != 0)
				Node.delete(Node.getFirstChild(metaRequest), 0);

			return -1;
		}
		Trace.trace("getDBInfo()", "Succeeded in getting Table Metadata ", 1);
		return 0;
	}

	/**
	 * Database catalog query for table list.
	 * 
	 * @return int, -1 == GENERIC_ERROR, 0 == GENERIC_REQUEST.
	 * @param metaRequest
	 *            request node.
	 */
	public int getTables(int metaRequest)
	{
		// Lists tables matching the request's catalog, schema, name or filter and type, as Tables
		// and TableInfo elements.
		ResultSet rsTables = null;
		String tableCatalog = null;
		String tableSchema = null;
		String tableName = null;
		String tableFilter = null;
		// JDBC takes the type filter as an array; one entry is enough because the request carries
		// a single type.
		String[] tableType = new String[1];
		int result = 0;
		try
		{
			docContext = Node.getDocument(metaRequest);
			initialize();

			tableCatalog = Node.getAttribute(metaRequest, TABLE_CATALOG);
			tableSchema = Node.getAttribute(metaRequest, TABLE_SCHEMA);
			tableName = Node.getAttribute(metaRequest, TABLE_NAME);
			tableType[0] = Node.getAttribute(metaRequest, "tableType");
			tableFilter = Node.getAttribute(metaRequest, "tableFilter");

			// Set the parameters for Metadata call.
			tableCatalog = (tableCatalog == null) || (tableCatalog.length() == 0) ? null : tableCatalog.trim();
			tableSchema = (tableSchema == null) || (tableSchema.length() == 0) ? null : tableSchema.trim();
			tableName = (tableName == null) || (tableName.length() == 0) ? null : tableName.trim();
			// An absent or empty type defaults to TABLE, so only base tables are listed unless the
			// request asks for something else, such as VIEW.
			tableType[0] = (tableType[0] == null) || (tableType[0].length() == 0) ? "TABLE" : tableType[0].trim();
			// A non-empty tableFilter replaces tableName as is, without trimming, and JDBC treats
			// it as a LIKE pattern. For example, tableName ORDERS with tableFilter ORD% queries
			// ORD%.
			tableName = (tableFilter == null) || (tableFilter.length() == 0) ? tableName : tableFilter;

			rsTables = jMetadata.getTables(tableCatalog, tableSchema, tableName, tableType);

			// This next() places the cursor on the first row, which formatTables needs because its
			// do-while reads the current row before advancing. An empty result on other databases
			// leaves no output and still returns 0.
			if (rsTables.next())
			{
				result = formatTables(rsTables, metaRequest);
				if (result < 0)
				{
					Node.delete(Node.getFirstChild(metaRequest), 0);
					errors = true;
					errorMessage.append("Failed in formatting table metadata");
				}
			} else if (MICROSOFT_SQL)
			{
				try
				{
					if (rsTables != null)
						rsTables.close();
					rsTables = null;
				} catch (Exception excepn)
				{
				}

				// Returns the rerun's result directly, or 0 on the second empty result, and skips
				// the error handling below; the cursor was closed just above for that reason.
				return msSqlSpecific4ConnectionFailure(metaRequest, 1);
			}
		} catch (SQLException sqlExcepn)
		{
			// Method type 1 makes a successful reconnect rerun getTables.
			if (handleNetworkFailure(metaRequest, 1, sqlExcepn) < 0)
			{
				errors = true;
				errorMessage.append(sqlExcepn.getMessage());
			}
		} catch (Exception excepn)
		{
			errors = true;
			errorMessage.append(excepn.getMessage());
		}

		tableFilter = null;
		tableType[0] = null;
		tableName = null;
		tableSchema = null;
		tableCatalog = null;

		// The cursor is closed on every path that reaches here, whether or not formatting failed;
		// close errors are ignored.
		try
		{
			if (rsTables != null)
				rsTables.close();
			rsTables = null;
		} catch (Exception excepn)
		{
		}

		if (errors)
		{
			Trace.trace("getTables()", "Error in getting Table Metadata " + errorMessage, 4);
			errorMessage.append("Failed in getTables.");
			if (metaRequest != 0)
				Node.delete(Node.getFirstChild(metaRequest), 0);

			return -1;
		}
		Trace.trace("getTables()", "Succeeded in getting Table Metadata ", 1);
		return 0;
	}

	/**
	 * Database catalog query for table info.
	 * 
	 * @return int, -1 == GENERIC_ERROR, 0 == GENERIC_REQUEST.
	 * @param metaRequest
	 *            request node.
	 */
	public int getTableInfo(int metaRequest)
	{
		// Without a table name this lists tables like getTables. With one, it writes each matching
		// table's columns, primary key, foreign keys and unique indexes.
		int ret = -1;
		ResultSet rsTables = null;
		String tableCatalog = null;
		String tableSchema = null;
		String tableName = null;
		String[] tableType = new String[1];
		String tableFormat = null;
		String TABLE_TYPE = "TABLE";
		boolean isFormatR2 = false;
		int parent = 0;

		try
		{
			// Init the doc context and the internal attributes

			docContext = Node.getDocument(metaRequest);
			initialize();

			tableCatalog = Node.getAttribute(metaRequest, TABLE_CATALOG);
			tableSchema = Node.getAttribute(metaRequest, TABLE_SCHEMA);
			tableName = Node.getAttribute(metaRequest, TABLE_NAME);
			tableFormat = Node.getAttribute(metaRequest, "format");

			// set the parameters for Metadata call.
			tableCatalog = (tableCatalog == null) || (tableCatalog.length() == 0) ? null : tableCatalog.trim();

			tableSchema = (tableSchema == null) || (tableSchema.length() == 0) ? null : tableSchema.trim();

			tableName = (tableName == null) || (tableName.length() == 0) ? null : tableName.trim();

			// Any case of R2, such as r2, selects the Keys and ForeignKey layout; any other value
			// selects the flat Column layout.
			isFormatR2 = (tableFormat != null) && (tableFormat.length() != 0) && (tableFormat.compareToIgnoreCase("R2") == 0);

			// get metadata from backend database.
			if (tableName == null)
			// no table given, list the tables.
			{
				tableType[0] = TABLE_TYPE;

				// Only TABLE types are listed here, and no tableFilter attribute is read.
				rsTables = jMetadata.getTables(tableCatalog, tableSchema, tableName, tableType);
			} else
			// need to get the column info
			{
				// A null column pattern returns every column, and null catalog or schema can match
				// several tables. That is why formatTableColumns groups the rows by table name.
				rsTables = jMetadata.getColumns(tableCatalog, tableSchema, tableName, null);
			}

			// After this next() the cursor stands on the first row that formatTables or
			// formatTableColumns reads.
			if (rsTables.next())
			{
				parent = metaRequest;

				if (tableName == null)
				{
					if (formatTables(rsTables, parent) < 0)
						errors = true;
				} else
				{
					// formatTableColumns returns -1 for formatting errors and -2 for a network
					// failure it caught itself and stored in the sqlExcepn field.
					ret = formatTableColumns(rsTables, parent, null, null, null, isFormatR2);
					if (ret == -1)
					{
						errors = true;
						errorMessage.append("Failed in formatTableColumns.");
					} else if (ret == -2)
					{
						// The stored exception stands in for a thrown one, so the same
						// reconnect-and-rerun path as the catch below applies.
						if (handleNetworkFailure(metaRequest, 2, sqlExcepn) < 0)
						{
							errors = true;
							errorMessage.append(sqlExcepn.getMessage());
						}
					}
				}

			} else if (MICROSOFT_SQL)
			{
				try
				{
					if (rsTables != null)
						rsTables.close();
					rsTables = null;
				} catch (Exception excepn)
				{
				}

				// Method type 2 reruns getTableInfo.
				return msSqlSpecific4ConnectionFailure(metaRequest, 2);
			}
		} catch (SQLException sqlExcepn)
		{
			if (handleNetworkFailure(metaRequest, 2, sqlExcepn) < 0)
			{
				errors = true;
				errorMessage.append(sqlExcepn.getMessage());
			}
		} catch (Exception excepn)
		{
			errors = true;
			errorMessage.append(excepn.getMessage());
		}
		try
		{
			if (rsTables != null)
				rsTables.close();
			rsTables = null;
		} catch (Exception excepn)
		{
		}

		tableName = null;
		tableSchema = null;
		tableCatalog = null;
		if (errors)
		{
			if (metaRequest != 0)
				Node.delete(Node.getFirstChild(metaRequest), 0);
			errorMessage.append("Failed in getTableInfo.");

			Trace.trace("getTableInfo()", "Error in getting Table Information " + errorMessage, 4);
			return -1;
		}
		Trace.trace("getTableInfo()", "Succeeded in getting Table Information ", 1);
		return 0;
	}

	/**
	 * Database catalog query for procedures list.
	 * 
	 * @return int, -1 == GENERIC_ERROR, 0 == GENERIC_REQUEST.
	 * @param metaRequest
	 *            request node.
	 */
	public int getProcedures(int metaRequest)
	{

		// Lists procedures as Procedures and ProcedureInfo elements, using the filter or name as
		// the pattern and defaulting the catalog or schema to the connection's default database.
		String procedureCatalog = null;
		String procedureSchema = null;
		String procedureName = null;
		ResultSet rsProcedures = null;
		String procedureFilter = null;
		int result = 0;
		try
		{
			docContext = Node.getDocument(metaRequest);
			initialize();

			// get the attributes passed into the metadata call.
			procedureCatalog = Node.getAttribute(metaRequest, PROCEDURE_CATALOG);
			procedureSchema = Node.getAttribute(metaRequest, PROCEDURE_SCHEMA);
			procedureName = Node.getAttribute(metaRequest, PROCEDURE_NAME);
			procedureFilter = Node.getAttribute(metaRequest, "procedureFilter");

			// Set the parameters for Metadata call.
			procedureCatalog = (procedureCatalog == null) || (procedureCatalog.length() == 0) ? null : procedureCatalog.trim();
			procedureSchema = (procedureSchema == null) || (procedureSchema.length() == 0) ? null : procedureSchema.trim();

			// Precedence: a non-empty procedureFilter is used untrimmed; otherwise a non-empty
			// procedureName is trimmed, so " p1 " becomes "p1"; otherwise null matches every name.
			procedureName = (procedureFilter == null) || (procedureFilter.length() == 0) ? (procedureName == null) || (procedureName.length() == 0) ? null : procedureName
					.trim() : procedureFilter;

			// On MS SQL a missing catalog becomes the default database name; on other types the
			// missing schema does instead. The other of the two stays as given.
			if (MICROSOFT_SQL)
				procedureCatalog = procedureCatalog == null ? xqyJdbcDBConnection.getDefaultDB() : procedureCatalog;
			else
				procedureSchema = procedureSchema == null ? xqyJdbcDBConnection.getDefaultDB() : procedureSchema;

			// JDBC treats the name as a LIKE pattern, so % and _ in the filter act as wildcards.
			rsProcedures = jMetadata.getProcedures(procedureCatalog, procedureSchema, procedureName);

			if (rsProcedures.next())
			{
				result = formatProcedures(rsProcedures, metaRequest);
				if (result < 0)
				{
					Node.delete(Node.getFirstChild(metaRequest), 0);
					errors = true;
					errorMessage.append("Failed in getProcedures.");
				}
			} else if (MICROSOFT_SQL)
			{
				try
				{
					if (rsProcedures != null)
						rsProcedures.close();
					rsProcedures = null;
				} catch (Exception excepn)
				{
				}

				// Method type 3 reruns getProcedures.
				return msSqlSpecific4ConnectionFailure(metaRequest, 3);
			}

		} catch (SQLException sqlExcepn)
		{
			if (handleNetworkFailure(metaRequest, 3, sqlExcepn) < 0)
			{
				errors = true;
				errorMessage.append(sqlExcepn.getMessage());
			}
		} catch (Exception excepn)
		{
			errors = true;
			errorMessage.append(excepn.getMessage());
		}
		try
		{
			if (rsProcedures != null)
				rsProcedures.close();
			rsProcedures = null;
		} catch (Exception excepn)
		{
		}

		procedureFilter = null;
		procedureName = null;
		procedureSchema = null;
		procedureCatalog = null;
		if (errors)
		{
			if (metaRequest != 0)
				Node.delete(Node.getFirstChild(metaRequest), 0);
			errorMessage.append("Failed in getProcedures.");
			Trace.trace("getProcedures()", "Error in getting Procedure Metadata " + errorMessage, 4);
			return -1;
		}

		Trace.trace("getProcedures()", "Succeeded in getting Procedure Metadata ", 1);
		return 0;
	}

	/**
	 * Database catalog query for procedures info.
	 * 
	 * @return int, -1 == GENERIC_ERROR, 0 == GENERIC_REQUEST.
	 * @param metaRequest
	 *            request node.
	 */
	public int getProcedureInfo(int metaRequest)
	{
		// With a procedure name, writes each matching procedure's parameters. Without one, it
		// falls back to the plain procedure list.
		String procedureCatalog = null;
		String procedureSchema = null;
		String procedureName = null;
		ResultSet rsProcedures = null;
		boolean isgetProcInfo = true;
		int procedures = 0;
		int result = 0;
		try
		{
			docContext = Node.getDocument(metaRequest);
			initialize();

			procedureCatalog = Node.getAttribute(metaRequest, PROCEDURE_CATALOG);
			procedureSchema = Node.getAttribute(metaRequest, PROCEDURE_SCHEMA);
			procedureName = Node.getAttribute(metaRequest, PROCEDURE_NAME);

			// Set the parameters for Metadata call.
			procedureCatalog = (procedureCatalog == null) || (procedureCatalog.length() == 0) ? null : procedureCatalog.trim();
			procedureSchema = (procedureSchema == null) || (procedureSchema.length() == 0) ? null : procedureSchema.trim();
			procedureName = (procedureName == null) || (procedureName.length() == 0) ? null : procedureName.trim();

			if (MICROSOFT_SQL)
				procedureCatalog = procedureCatalog == null ? xqyJdbcDBConnection.getDefaultDB() : procedureCatalog;
			else
				procedureSchema = procedureSchema == null ? xqyJdbcDBConnection.getDefaultDB() : procedureSchema;

			// The mode is fixed before the query, because it decides both which metadata call runs
			// and which formatter reads the rows.
			isgetProcInfo = procedureName != null;

			// getProcedureColumns returns one row per parameter, so a procedure with no parameters
			// gives an empty result even though it exists.
			rsProcedures = isgetProcInfo ? jMetadata.getProcedureColumns(procedureCatalog, procedureSchema, procedureName, null) : jMetadata.getProcedures(procedureCatalog,
					procedureSchema, procedureName);

			// Parameter mode needs a Procedures wrapper here, because formatProcedureParams only
			// appends ProcedureInfo elements to the parent it gets; formatProcedures creates its
			// own wrapper, so list mode passes the request node.
			if (rsProcedures.next())
				procedures = isgetProcInfo ? docContext.createElement(PROCEDURES, metaRequest) : metaRequest;
			else
			{

				// An empty result on MS SQL goes through the one-time retry with method type 4.
				// Elsewhere procedures becomes 0, which selects formatProcedureWithoutParams
				// below.
				if (MICROSOFT_SQL)
				{
					try
					{
						if (rsProcedures != null)
							rsProcedures.close();
						rsProcedures = null;
					} catch (Exception excepn)
					{
					}

					return msSqlSpecific4ConnectionFailure(metaRequest, 4);
				} else
					procedures = 0;
			}

			// With no rows, a single ProcedureInfo is still written from the request's own values.
			// For example, a parameterless p1 yields a procedureName of p1 and an empty parameters
			// element.
			result = procedures != 0 ? isgetProcInfo ? formatProcedureParams(rsProcedures, procedures, null, null, null, true) : formatProcedures(
					rsProcedures, metaRequest) : formatProcedureWithoutParams(metaRequest, procedureCatalog, procedureSchema, procedureName);

			if (result < 0)
			{
				Node.delete(Node.getFirstChild(metaRequest), 0);
				errors = true;
			}
		} catch (SQLException sqlExcepn)
		{
			if (handleNetworkFailure(metaRequest, 4, sqlExcepn) < 0)
			{
				errors = true;
				errorMessage.append(sqlExcepn.getMessage());
			}
		} catch (Exception excepn)
		{
			errors = true;
			errorMessage.append(excepn.getMessage());
		}
		procedureName = null;
		procedureSchema = null;
		procedureCatalog = null;
		try
		{
			if (rsProcedures != null)
				rsProcedures.close();
			rsProcedures = null;
		} catch (Exception excepn)
		{
		}

		if (errors)
		{
			if (metaRequest != 0)
				Node.delete(Node.getFirstChild(metaRequest), 0);
			errorMessage.append("Failed in getProcedureInfo.");
			Trace.trace("getProcedureInfo()", "Error in getting Procedure Information " + errorMessage, 1);
			return -1;
		}

		Trace.trace("getProcedureInfo()", "Succeeded in getting Procedure Information ", 1);
		return 0;
	}

	/**
	 * Format the Table metadata into processable XML.
	 * 
	 * @return int, -1 == GENERIC_ERROR, 0 == GENERIC_REQUEST.
	 */
	private int formatTables(ResultSet rs, int parent)
	{
		// Expects the cursor already on the first row and consumes every remaining row, one
		// TableInfo per row.
		String tableCatalog = null;
		String tableSchema = null;
		String tableName = null;
		String description = null;
		String tupleStr = null;

		String tableCatalogXml = null;
		String tableSchemaXml = null;
		String tableNameXml = null;
		String descriptionXml = null;

		String nextTableCatalog = null;
		String nextTableSchema = null;
		String nextTableName = null;

		int tuple = 0;
		int ret = -1;

		try
		{

			// A single Tables element under the parent holds every table from this cursor.
			int tables = docContext.createElement("Tables", parent);

			do
			{
				// Columns 1, 2, 3 and 5 of a JDBC getTables row are TABLE_CAT, TABLE_SCHEM,
				// TABLE_NAME and REMARKS.
				tableCatalog = rs.getString(1);
				tableSchema = rs.getString(2);
				tableName = rs.getString(3);
				description = rs.getString(5);

				// Each TableInfo is created detached, with parent 0, and its children are filled
				// in before it is appended to Tables.
				int tableInfo = docContext.createElement(TABLEINFO, 0);

				docContext.createTextElement(TABLE_CATALOG, tableCatalog, tableInfo);

				docContext.createTextElement(TABLE_SCHEMA, tableSchema, tableInfo);

				docContext.createTextElement(TABLE_NAME, tableName, tableInfo);

				docContext.createTextElement(DESCRIPTION, description, tableInfo);
				// the new leaf node is attached to table element, and next
				// table elemnet will be added after this.
				Node.appendToChildren(tableInfo, tables);

			} while (rs.next());

			// ret becomes 0 only when the loop ran past the last row without an exception.
			ret = 0;

		} catch (Exception excepn)
		{
			errors = true;
			errorMessage.append(excepn.getMessage());
		}

		descriptionXml = null;
		tableNameXml = null;
		tableSchemaXml = null;
		tableCatalogXml = null;
		description = null;
		tableName = null;
		tableSchema = null;
		tableCatalog = null;

		// The check reads the shared flag, so an error set earlier in the same request also makes
		// this return -1.
		if (errors)
		{
			errorMessage.append("Error in formatTables().");
			ret = -1;
		}

		return ret;
	}

	/**
	 * Format procedures metadata.
	 * 
	 * @return int, -1 == GENERIC_ERROR, 0 == GENERIC_REQUEST.
	 */
	private int formatProcedures(ResultSet rsProcedureParam, int parent)
	{

		// Expects the cursor on the first row of a getProcedures result and writes one
		// ProcedureInfo per row under a new Procedures element.
		String procedureCatalog = null;
		String procedureSchema = null;
		String procedureName = null;
		String description = null;
		String tupleStr = null;
		String procedureCatalogXml = null;
		String procedureSchemaXml = null;
		String procedureNameXml = null;
		String descriptionXml = null;
		String procedureType = null;

		int procedures = 0;

		boolean goNext = true;

		int tuple = 0;

		try
		{
			// Columns 1, 2, 3 and 8 of a JDBC getProcedures row are PROCEDURE_CAT,
			// PROCEDURE_SCHEM, PROCEDURE_NAME and PROCEDURE_TYPE.
			procedures = docContext.createElement(PROCEDURES, parent);

			do
			{

				procedureCatalog = rsProcedureParam.getString(1);
				procedureSchema = rsProcedureParam.getString(2);
				procedureName = rsProcedureParam.getString(3);
				procedureType = rsProcedureParam.getString(8);

				// Only the codes 1 and 2 are renamed; any other code, such as 0, is written as its
				// digit string. A null type throws inside equals, and the catch turns that into a
				// formatting error.
				if (procedureType.equals("1"))
					procedureType = "PROCEDURE";

				if (procedureType.equals("2"))
					procedureType = "FUNCTION";

				int procedureInfo = docContext.createElement(PROCEDUREINFO, 0);

				docContext.createTextElement(PROCEDURE_CATALOG, procedureCatalog, procedureInfo);

				docContext.createTextElement(PROCEDURE_SCHEMA, procedureSchema, procedureInfo);

				docContext.createTextElement(PROCEDURE_NAME, procedureName, procedureInfo);

				// description is never read from the row, so this element always gets a null
				// value.
				docContext.createTextElement(DESCRIPTION, description, procedureInfo);

				docContext.createTextElement(PROCEDURE_TYPE, procedureType, procedureInfo);

				// the new leaf node is attached to procedure element, and new
				// procedure elemnet will be added after this.
				Node.appendToChildren(procedureInfo, procedures);

			} while (rsProcedureParam.next());

		} catch (Exception excepn)
		{
			errors = true;
			errorMessage.append(excepn.getMessage());
		}

		if (errors)
		{
			// On error this removes the first child of the Procedures element created above.
			Node.delete(Node.getFirstChild(procedures));
			return -1;
		} else
			return 0;
	}

	/**
	 * Format the procedure info+params metadata into processable XML.
	 * 
	 * @return int, -1 == GENERIC_ERROR, 0 == GENERIC_REQUEST.
	 * @param parent
	 *            node.
	 */
	private int formatProcedureParams(ResultSet rsProcedureParam, int parent, String tempProcedureCatalog, String tempProcedureSchema, String tempProcedureName, boolean isFirst)
	{

		// Writes one ProcedureInfo per consecutive run of rows with the same procedure name. It
		// then calls itself for the next run, so the recursion depth equals the number of
		// procedures.
		boolean firstRow = true;
		int params = 0;// params node
		int colCount = 0;
		String procedureCatalog = null;
		String procedureSchema = null;
		String procedureName = null;
		String description = null;

		String nextCatalog = null;
		String nextSchema = null;
		String nextName = null;

		String procedureCatalogXml = null;
		String procedureSchemaXml = null;
		String procedureNameXml = null;
		String descriptionXml = null;
		String tupleStr = null;

		int procedures = 0;

		boolean endOfSet = false;

		boolean isNext = false;

		int parameters = 0;

		int tuple = 0;

		try
		{
			// The column count is needed to find the position column relative to the end of the
			// row.
			colCount = rsProcedureParam.getMetaData().getColumnCount();

			procedures = parent;

			// The first call reads the names from the current row. Later calls get the names
			// peeked from the row that ended the previous run, and with isFirst false a null
			// peeked value stays null.
			procedureCatalog = tempProcedureCatalog == null && isFirst ? rsProcedureParam.getString(1) : tempProcedureCatalog;

			procedureSchema = tempProcedureSchema == null && isFirst ? rsProcedureParam.getString(2) : tempProcedureSchema;

			procedureName = tempProcedureName == null && isFirst ? rsProcedureParam.getString(3) : tempProcedureName;

			tuple = docContext.createElement(PROCEDUREINFO, 0);

			docContext.createTextElement(PROCEDURE_CATALOG, procedureCatalog, tuple);
			docContext.createTextElement(PROCEDURE_SCHEMA, procedureSchema, tuple);
			docContext.createTextElement(PROCEDURE_NAME, procedureName, tuple);
			docContext.createTextElement(DESCRIPTION, description, tuple);
			// Every parameter row of this run goes under this one parameters element.
			parameters = docContext.createElement("parameters", tuple);

			do
			{
				params = docContext.createElement("parameter", parameters);

				docContext.createTextElement("parameterName", rsProcedureParam.getString("COLUMN_NAME"), params);
				// COLUMN_TYPE is turned into INPUT, OUTPUT and similar words by db2XmlColumnType,
				// and DATA_TYPE with TYPE_NAME into an XML type name by the connection class.
				docContext.createTextElement("paramType", db2XmlColumnType(rsProcedureParam.getShort("COLUMN_TYPE")), params);
				docContext.createTextElement("dataType", XqyJdbcXqyDocument.db2XmlDataType(xqyJdbcDBConnection.getDatabase(), rsProcedureParam
								.getShort("DATA_TYPE"), rsProcedureParam.getString("TYPE_NAME"), true), params);

				// Takes the column two before the last; in the 20-column JDBC 4
				// getProcedureColumns layout that is ORDINAL_POSITION, column 18.
				docContext.createTextElement("position", rsProcedureParam.getString(colCount - 2), params);

				// Running out of rows ends the run and the whole recursion; the flag stops the
				// recursive call below.
				if (!rsProcedureParam.next())
				{
					endOfSet = true;
					break;
				}
				nextCatalog = rsProcedureParam.getString(1);
				nextSchema = rsProcedureParam.getString(2);
				nextName = rsProcedureParam.getString(3);

				// Runs are split by name only. For rows p1, p1, p2 the first call writes two
				// parameters for p1, stops at the p2 row and recurses with p2's names, and that
				// call writes one parameter and hits the end.
				isNext = procedureName.compareTo(nextName) == 0;
			} while (isNext);

			// The ProcedureInfo is attached only after all its parameters are built, and runs are
			// appended in row order.
			Node.appendToChildren(tuple, procedures);

			// The recursive call's return value is dropped; its failures still reach the callers
			// through the shared errors flag.
			if (endOfSet == false)
				formatProcedureParams(rsProcedureParam, parent, nextCatalog, nextSchema, nextName, false);

		} catch (Exception excepn)
		{
			errors = true;
			errorMessage.append(excepn.getMessage());
		}

		if (errors)
		{
			// On error this deletes the first child of this run's ProcedureInfo.
			Node.delete(Node.getFirstChild(tuple));
			return -1;
		} else
			return 0;
	}

	/**
	 * Format the procedure with empty parameters.
	 * 
	 * @return int, -1 == GENERIC_ERROR, 0 == GENERIC_REQUEST.
	 * @param parent
	 *            node.
	 */
	private int formatProcedureWithoutParams(int parent, String procedureCatalog, String procedureSchema, String procedureName)
	{
		// Builds the same element shape as formatProcedureParams, but for a procedure that
		// returned no parameter rows, using the names from the request.
		String description = null;

		int procedures = 0;

		int parameters = 0;

		int tuple = 0;

		try
		{
			// Unlike formatProcedureParams, this creates its own Procedures wrapper, because the
			// caller passes the request node.
			procedures = docContext.createElement(PROCEDURES, parent);

			tuple = docContext.createElement(PROCEDUREINFO, 0);

			docContext.createTextElement(PROCEDURE_CATALOG, procedureCatalog, tuple);
			docContext.createTextElement(PROCEDURE_SCHEMA, procedureSchema, tuple);
			docContext.createTextElement(PROCEDURE_NAME, procedureName, tuple);
			docContext.createTextElement(DESCRIPTION, description, tuple);
			// The parameters element is left empty, so readers find the same structure whether or
			// not a procedure has parameters.
			parameters = docContext.createElement("parameters", tuple);

			Node.appendToChildren(tuple, procedures);

		} catch (Exception excepn)
		{
			errors = true;
			errorMessage.append(excepn.getMessage());
		}

		if (errors)
		{
			Node.delete(Node.getFirstChild(tuple));
			return -1;
		} else
			return 0;

	}

	/**
	 * Format the table columns metadata into processable XML.
	 * 
	 * @return int, -1 == GENERIC_ERROR, 0 == GENERIC_REQUEST, -2 == network
	 *         failure.
	 */
	private int formatTableColumns(ResultSet rsTableColumns, int parent, String nextCatalog, String nextSchema, String nextTable, boolean isFormatR2)
	{
		// Handles one table per call: it writes the table's columns, then its keys and unique
		// indexes, then calls itself with the names peeked from the first row of the next table.
		// It returns -2 for a network failure without retrying.
		String tableCatalog = null;
		String tableSchema = null;
		String tableName = null;
		String description = null;
		String tupleStr = null;

		String tableCatalogXml = null;
		String tableSchemaXml = null;
		String tableNameXml = null;
		String descriptionXml = null;

		String nextTableCatalog = null;
		String nextTableSchema = null;
		String nextTableName = null;
		int tableInfo = 0;
		int columns = 0; // columns node
		int column = 0; // column node
		int tables = 0; // tables node format table list.
		boolean isNextTable = false;
		boolean endofSet = false;
		ResultSet rsPrimaryKeys = null;
		int primaryKeys = 0;

		int indices = 0;
		int keys = 0;

		try
		{
			tables = parent;

			// The first call passes nulls and reads the names from the current row; later calls
			// get the names peeked by the previous call, which match the row the cursor now stands
			// on.
			tableCatalog = nextCatalog == null ? rsTableColumns.getString(1) : nextCatalog;
			tableSchema = nextSchema == null ? rsTableColumns.getString(2) : nextSchema;
			tableName = nextTable == null ? rsTableColumns.getString(3) : nextTable;
			// TableInfo is created detached and attached to the parent inside the column loop.
			tableInfo = docContext.createElement(TABLEINFO, 0);
			docContext.createTextElement(TABLE_CATALOG, tableCatalog, tableInfo);
			docContext.createTextElement(TABLE_SCHEMA, tableSchema, tableInfo);
			docContext.createTextElement(TABLE_NAME, tableName, tableInfo);
			docContext.createTextElement(DESCRIPTION, description, tableInfo);

			columns = docContext.createElement("Columns", tableInfo);

			do
			{
				column = docContext.createElement(COLUMN, columns);

				// The return value is dropped; formatColumns reports failure through the shared
				// errors flag.
				formatColumns(rsTableColumns, column);
				// the new leaf node is attached to table element, and next
				// table elemnet will be added after this.
				Node.appendToChildren(tableInfo, tables);

				// At the last row endofSet stops the recursion after this table's keys and indexes
				// are written.
				if (!rsTableColumns.next())
				{
					// out of scope, done
					endofSet = true;
					break;
				}
				nextTableCatalog = rsTableColumns.getString(1);
				nextTableSchema = rsTableColumns.getString(2);
				nextTableName = rsTableColumns.getString(3);
				// Tables are split by name only, so rows must come grouped by table, which JDBC
				// getColumns ordering gives.
				isNextTable = tableName.compareTo(nextTableName) == 0;

			} while (isNextTable);

			try
			{
				// Primary, exported and imported keys are fetched per table, after all its columns
				// are written.
				rsPrimaryKeys = jMetadata.getPrimaryKeys(tableCatalog, tableSchema, tableName);

				if (rsPrimaryKeys.next())
				// get a primary key when there is one
				{
					// In R2 form the primary key becomes Keys/PrimaryKey under TableInfo, and
					// tables that reference it are listed inside it. Otherwise the key is one more
					// Column under Columns.
					if (isFormatR2)
					{
						keys = docContext.createElement("Keys", tableInfo);
						primaryKeys = docContext.createElement(PRIMARYKEY, keys);

						formatPrimaryKeys(rsPrimaryKeys, primaryKeys, isFormatR2);
						// Closed here because the variable is reused for the exported-keys cursor,
						// which the close after this block then releases.
						rsPrimaryKeys.close();

						rsPrimaryKeys = jMetadata.getExportedKeys(tableCatalog, tableSchema, tableName);

						formatExportedKeys(rsPrimaryKeys, primaryKeys);
					} else
					{
						primaryKeys = docContext.createElement(COLUMN, columns);

						formatPrimaryKeys(rsPrimaryKeys, primaryKeys, isFormatR2);
					}
				}
				// In the non-R2 branch, or when there was no primary key, this closes the
				// primary-key cursor itself.
				rsPrimaryKeys.close();

				// get the imported (foreign) keys
				rsPrimaryKeys = jMetadata.getImportedKeys(tableCatalog, tableSchema, tableName);

				// In R2 form, foreign keys go under the Keys element created above. Otherwise they
				// go straight under Columns. If there was no primary key in R2 form, a Keys element
				// is created here and attached only when foreign keys were added to it.
				boolean detachedKeys = isFormatR2 && keys == 0;
				// The detached Keys element lets imported keys be collected without leaving an
				// empty Keys element when there are none.
				if (detachedKeys)
					keys = docContext.createElement("Keys", 0);
				// The return value is not checked; a failure shows up through the shared errors
				// flag.
				int result1 = isFormatR2 ? formatImportedKeys(rsPrimaryKeys, keys, isFormatR2) : formatImportedKeys(rsPrimaryKeys, columns, isFormatR2);
				if (detachedKeys && Node.getFirstChild(keys) != 0)
					Node.appendToChildren(keys, tableInfo);
				else if (detachedKeys)
					Node.delete(keys);
				rsPrimaryKeys.close();
			} catch (SQLException sqlExcepn)
			{
				// A network failure returns at once, skipping the indexes and the remaining
				// tables; getTableInfo then retries the whole request.
				if (xqyJdbcDBConnection.isNetworkFailure(sqlExcepn))
				{
					this.sqlExcepn = sqlExcepn;
					return -2;
				}

				// fall back to the unique indices for the primary key
				rsPrimaryKeys = jMetadata.getIndexInfo(tableCatalog, tableSchema, tableName, true, true);

				// Here unique indexes stand in for the primary key, in the same layout as the
				// getPrimaryKeys path.
				if (rsPrimaryKeys.next())
				// get indices info when there is one
				{
					if (isFormatR2)
					{
						keys = docContext.createElement("Keys", tableInfo);
						primaryKeys = docContext.createElement(PRIMARYKEY, keys);
					} else
						primaryKeys = docContext.createElement(COLUMN, columns);

					// Only index rows named PrimaryKey are used as key columns by
					// formatPrimaryKeysFromIndex.
					formatPrimaryKeysFromIndex(rsPrimaryKeys, primaryKeys, isFormatR2);
				}

			}

			// Unique indexes are always queried, apart from the key lookup, with approximate
			// statistics allowed.
			rsPrimaryKeys = jMetadata.getIndexInfo(tableCatalog, tableSchema, tableName, true, true);

			if (rsPrimaryKeys.next())
			// get indices info when there is one
			{
				// The Indices element is created only when at least one index row exists.
				indices = docContext.createElement("Indices", tableInfo);
				formatIndices(rsPrimaryKeys, indices);
			}
			rsPrimaryKeys.close();

			// Recursion continues with the next table, and its result becomes this call's result.
			if (endofSet == false)
				return formatTableColumns(rsTableColumns, parent, nextTableCatalog, nextTableSchema, nextTableName, isFormatR2);

		} catch (SQLException sqlExcepn)
		{
			// SQLExceptions from the column cursor or the index queries land here. Only network
			// failures are turned into -2.
			if (xqyJdbcDBConnection.isNetworkFailure(sqlExcepn))
			{
				this.sqlExcepn = sqlExcepn;
				return -2;
			}

		} catch (Exception excepn)
		{
			errors = true;
			errorMessage.append(excepn.getMessage());
		}

		descriptionXml = null;
		tableNameXml = null;
		tableSchemaXml = null;
		tableCatalogXml = null;
		nextTable = null;
		tableName = null;
		nextSchema = null;
		tableSchema = null;
		nextCatalog = null;
		tableCatalog = null;
		if (errors)
			return -1; // formatting errors.

		return 0; // no error returns a success.
	}

	/**
	 * Format columns metadata.
	 * 
	 * @return int, -1 == GENERIC_ERROR, 0 == GENERIC_REQUEST.
	 */
	private int formatColumns(ResultSet rsResultSet, int column)
	{
		// Writes the name, the XML data type and the size details of the column at the current
		// cursor row into the given Column element.
		String dataType = null;
		String size = null;
		String typeName = null;

		try
		{
			// COLUMN_NAME, DATA_TYPE and TYPE_NAME are read by label; the size details below are
			// read by position.
			docContext.createTextElement(COLUMNNAME, rsResultSet.getString("COLUMN_NAME"), column);

			// The mapping depends on the database type code as well as the JDBC type, because the
			// same JDBC type can map differently per backend.
			dataType = XqyJdbcXqyDocument.db2XmlDataType(xqyJdbcDBConnection.getDatabase(), rsResultSet.getShort("DATA_TYPE"),
							rsResultSet.getString("TYPE_NAME"), true);

			docContext.createTextElement("datatype", dataType, column);

			// In a JDBC getColumns row, column 7 is COLUMN_SIZE and column 9 is DECIMAL_DIGITS.
			size = rsResultSet.getString(7);

			if (dataType == "i4" || dataType == "r8")
			// create these two elements for numeric types.
			{
				docContext.createTextElement("precision", size, column);

				docContext.createTextElement("scale", rsResultSet.getString(9), column);
			} else
			// create size element for remaining other types.
				docContext.createTextElement("size", size, column);

		} catch (Exception excepn)
		{
			errors = true;
			errorMessage.append(excepn.getMessage());
		}

		typeName = null;
		size = null;
		dataType = null;
		if (errors)
		{
			errorMessage.append("Error in formatting Table columns.");
			return -1; // formatting errors.
		}

		return 0; // no error returns a success.
	}

	/**
	 * Places columnName as the child at position ordinal, counted from 1, of a SubColumns element,
	 * so key columns appear in KEY_SEQ order even when the rows arrive out of order.
	 */
	boolean addColumnNodeByOrdinal(int subColumnsNode, String columnName, int ordinal)
	{
		// Returns false for a null or blank name or a zero node handle, and the callers then throw
		// to abort formatting.
		if ((columnName == null) || (columnName.trim().length() == 0) || (subColumnsNode == 0))
			return false;

		// First seek next <columnName>-element, or insert new element after
		// (ordinal-1) siblings
		int index = 1;
		// The walk starts at the first child with index 1, so an ordinal of 1 or less never enters
		// the loop.
		int colNode = Node.getFirstChild(subColumnsNode);
		int tempNode;
		// Each step moves one sibling forward; when the children run out before the position is
		// reached, the branch below creates an empty columnName element.
		while (index < ordinal)
		{
			if (colNode == 0)
			{
				// Next child not found, insert columnName at the end
				tempNode = Node.getDocument(subColumnsNode).createElement("columnName", subColumnsNode);
				if (tempNode == 0)
					return false;
				Node.insert(tempNode, tempNode, colNode);

			}
			index++;
			colNode = Node.getNextSibling(colNode);
		}
		// Finally, insert
		if (colNode != 0)
		{
			// When an element already sits at that position, the name is added as text inside it
			// instead of creating a new element.
			tempNode = Node.getDocument(subColumnsNode).createText(columnName, colNode);
		} else
		{
			// When the walk ends past the last child, the name is appended as a new columnName
			// element. For example, ordinal 2 with one existing child ends here.
			tempNode = Node.getDocument(subColumnsNode).createTextElement("columnName", columnName, subColumnsNode);
		}

		// A zero handle from the document means the element or text could not be created.
		if (tempNode == 0)
			return false;

		return true;
	}// addColumnNodeByOrdinal()

	/**
	 * Format primary keys metadata.
	 * 
	 * @return int, -1 == GENERIC_ERROR, 0 == GENERIC_REQUEST.
	 */
	private int formatPrimaryKeys(ResultSet rsResultSet, int parent, boolean isFormatR2)
	{
		// Writes a key-name element and a SubColumns list for one primary key from a
		// getPrimaryKeys cursor that already stands on its first row.
		int subColumn = 0;
		int keyNode = 0;
		String keyName = null;
		String tableName = null;
		String columnName = null;
		int seqNumber = 0;
		int defaultSeqNumber = 0;
		try
		{
			// The key-name element is created with null text because PK_NAME is only known after
			// reading the rows; its text is set after the loop.
			keyNode = isFormatR2 ? docContext.createTextElement(KEYNAME, keyName, parent) : docContext.createTextElement(COLUMNNAME, keyName, parent);

			// In R2 form these children go under a PrimaryKey element, otherwise under a Column
			// element inside Columns.
			subColumn = docContext.createElement(SUBCOLUMNS, parent);
			// Iterate through result-rows
			do
			{
				columnName = rsResultSet.getString("COLUMN_NAME");
				// The first non-null PK_NAME wins; later rows of the same key repeat it.
				if (keyName == null)
				{
					// keyName not assigned yet, get value from
					// PrimaryKeys-resultset
					keyName = rsResultSet.getString("PK_NAME");
				}
				// Get sequence-number, often first column-node is the "key-node"
				// (<columnName> or <keyName>). In this case we need to create a "fake"
				// sequence-number to avoid overwriting the value.
				try
				{
					// JDBC getShort returns 0 for SQL NULL, so a missing KEY_SEQ gives 0 here,
					// just like a failed read.
					seqNumber = rsResultSet.getShort("KEY_SEQ");
				} catch (Exception ignorable)
				{
				}
				// With no usable sequence, columns are numbered 1, 2, 3 in row order.
				if (seqNumber == 0)
				{
					// Could not retrieve seq-number, create fake one
					defaultSeqNumber++;
					seqNumber = defaultSeqNumber;
				}
				// Add column
				if (!addColumnNodeByOrdinal(subColumn, columnName, seqNumber))
				{
					// Any failed insert aborts the loop, and the catch turns it into a formatting
					// error.
					throw new Exception("Could not create columnn-node " + columnName);
				}
			} while (rsResultSet.next());
			// Fill in value of key-node
			if ((keyName != null) && (keyName.length() > 0))
				Node.setData(Node.getFirstChild(keyNode), keyName);
		} catch (Exception excepn)
		{
			errors = true;
			errorMessage.append(excepn.getMessage());
		}

		if (errors)
		{
			errorMessage.append("Failed in formatPrimaryKeys().");
			return -1; // formatting errors.
		}

		return 0;
	}

	/**
	 * Format exported keys metadata.
	 * 
	 * @return int, -1 == GENERIC_ERROR, 0 == GENERIC_REQUEST.
	 */
	private int formatExportedKeys(ResultSet rsResultSet, int parent)
	{
		// Groups the exported-key rows of one table into Relation elements under the PrimaryKey
		// element, one per referencing key, each listing that key's referencing columns in KEY_SEQ
		// order.
		int relation = 0;
		int subColumn = 0;
		int keyNode = 0;
		String keyName = null;
		String tableName = null;
		String colName = null;
		// Array to store unique keynames
		String[] fkNameArray = new String[MAX_UNIQUE_NAMES];
		// Array to store corresponding column-nodes
		int[] fkColNodeArray = new int[MAX_UNIQUE_NAMES];
		int numfks = 0;
		int fkPosition = -1;
		String identifier = null;
		int defaultSeqNumber = 0;
		try
		{
			// The caller has not advanced this fresh cursor, so the first next() both checks for
			// rows and moves onto the first one.
			if (!rsResultSet.next())
				return 0;
			do
			{
				tableName = rsResultSet.getString("FKTABLE_NAME");
				colName = rsResultSet.getString("FKCOLUMN_NAME");
				// UPDATE_RULE and DELETE_RULE are turned into cascade, nullify or nop words by
				// db2XmlImportedKeyConstant.
				short updateRule = rsResultSet.getShort("UPDATE_RULE");
				short deleteRule = rsResultSet.getShort("DELETE_RULE");
				keyName = rsResultSet.getString("FK_NAME");
				// Get sequence-number
				int seqNumber = 0;
				try
				{
					seqNumber = rsResultSet.getShort("KEY_SEQ");
				} catch (Exception ignorable)
				{
				}

				// database type 7 groups relations by table name instead of key name
				if (xqyJdbcDBConnection.getDatabase() == 7)
				{
					identifier = tableName;
				} else
				{
					identifier = keyName;
				}
				// Check if we have "index" for this keyName
				fkPosition = locateStringPosition(fkNameArray, numfks, identifier);

				// A negative position means no Relation exists yet for this identifier, so one is
				// built with its table, key name, column list and rules.
				if (fkPosition < 0)
				{
					// We didn't have index for this name, create new
					relation = docContext.createElement("Relation", parent);

					docContext.createTextElement("tableName", tableName, relation);

					// keyNode is assigned but not read again here.
					keyNode = docContext.createTextElement(KEYNAME, keyName, relation);

					subColumn = docContext.createElement(SUBCOLUMNS, relation);

					docContext.createTextElement("updateRule", db2XmlImportedKeyConstant(updateRule), relation);

					docContext.createTextElement("deleteRule", db2XmlImportedKeyConstant(deleteRule), relation);

					// And save nodeId in array
					if ((identifier != null) && (identifier.trim().length() > 0))
					{
						// Increase array if needed
						if (numfks >= fkNameArray.length)
						{
							// Both arrays grow together, so entry i of the name array still
							// matches entry i of the node array. For example, the 65th distinct
							// key doubles both to 128.
							fkNameArray = increaseStringArraySize(fkNameArray);
							fkColNodeArray = increaseNodeArraySize(fkColNodeArray);
						}
						// Only non-blank identifiers are cached, so each row with a null or blank
						// identifier gets its own Relation.
						fkNameArray[numfks] = new String(identifier);
						fkColNodeArray[numfks] = subColumn;
						numfks++;
					}
				} else
				{
					// We found column-node in cache
					subColumn = fkColNodeArray[fkPosition];
				}
				// Get a sequencenumber, if not available, create one
				if (seqNumber == 0)
				{
					// Could not retrieve seq-number, create fake one
					defaultSeqNumber++;
					// The fallback counter is shared by all relations in this cursor, so a second
					// relation without KEY_SEQ continues from the previous number instead of
					// starting at 1.
					seqNumber = defaultSeqNumber;
				}
				// Insert column-name
				if (!addColumnNodeByOrdinal(subColumn, colName, seqNumber))
				{
					// Any failed insert aborts the loop, and the catch turns it into a formatting
					// error.
					throw new Exception("Could not create columnn-node " + colName);
				}
			} while (rsResultSet.next());
		} catch (Exception excepn)
		{
			errors = true;
			errorMessage.append(excepn.getMessage());
		}

		if (errors)
			return -1; // formatting errors.

		return 0;

	}

	/**
	 * Format imported keys metadata.
	 * 
	 * @return int, -1 == GENERIC_ERROR, 0 == GENERIC_REQUEST.
	 */
	private int formatImportedKeys(ResultSet rsResultSet, int parent, boolean isFormatR2)
	{
		// Groups the imported-key rows of one table into one element per foreign key. The element
		// lists the local columns and, under Relation or Reference, the referenced table, key
		// name, columns and rules.
		int foreignKey = 0;
		int relation = 0;
		int relSubColumn = 0;
		int tempNode = 0;
		String keyName = null;
		String pktableName = null;
		String pkColumnName = null;
		String fktableName = null;
		String fkColumnName = null;
		String pkName = null;
		String fkName = null;
		String updateRule = null;
		String deleteRule = null;
		// Array to store unique keynames
		String[] fkNameArray = new String[MAX_UNIQUE_NAMES];
		// Array to store corresponding column-nodes
		int[] fkColNodeArray = new int[MAX_UNIQUE_NAMES];
		// Array to store corresponding reference-(primary key)-column-nodes
		int[] relColNodeArray = new int[MAX_UNIQUE_NAMES];
		int numfks = 0;
		int fkPosition = -1;
		// Temporary node-variables
		int fkSubColumn = 0;
		String identifier = null;
		try
		{
			// The caller passes a fresh cursor, so this next() both checks for rows and moves onto
			// the first one.
			if (!rsResultSet.next())
			{
				return 0; // no result
			}
			do
			{
				// Every row carries one local column and the referenced column it points to, plus
				// the names of both keys.
				pktableName = rsResultSet.getString("PKTABLE_NAME");
				pkColumnName = rsResultSet.getString("PKCOLUMN_NAME");
				fktableName = rsResultSet.getString("FKTABLE_NAME");
				fkColumnName = rsResultSet.getString("FKCOLUMN_NAME");
				// The rules are converted for every row even though only the first row of each key
				// writes them.
				updateRule = db2XmlImportedKeyConstant(rsResultSet.getShort("UPDATE_RULE"));
				deleteRule = db2XmlImportedKeyConstant(rsResultSet.getShort("DELETE_RULE"));
				fkName = rsResultSet.getString("FK_NAME");
				pkName = rsResultSet.getString("PK_NAME");

				// database type 7 groups relations by table name instead of key name
				if (xqyJdbcDBConnection.getDatabase() == 7)
				{
					identifier = pktableName;
				} else
				{
					identifier = fkName;
				}

				// Check if we have "index" for this keyName
				fkPosition = locateStringPosition(fkNameArray, numfks, identifier);
				// A new identifier builds the full element; a known one only adds columns to the
				// cached lists.
				if (fkPosition < 0)
				{
					// We didn't have index for this name, create new
					foreignKey = isFormatR2 ? docContext.createElement("ForeignKey", parent) : docContext.createElement(COLUMN, parent);

					// R2 form uses ForeignKey, keyName and Relation with updateRule and
					// deleteRule. The other form uses Column, columnName and Reference with
					// referenceUpdateMode and referenceDeleteMode.
					tempNode = isFormatR2 ? docContext.createTextElement(KEYNAME, fkName, foreignKey) : docContext.createTextElement(COLUMNNAME, fkName, foreignKey);

					fkSubColumn = docContext.createElement(SUBCOLUMNS, foreignKey);

					// The referenced side is nested inside the foreign-key element, so both column
					// lists stay paired under one parent.
					relation = isFormatR2 ? docContext.createElement("Relation", foreignKey) : docContext.createElement("Reference", foreignKey);

					tempNode = docContext.createTextElement("tableName", pktableName, relation);

					// pkName can be null when the driver does not report referenced key names.
					tempNode = isFormatR2 ? docContext.createTextElement(KEYNAME, pkName, relation) : docContext.createTextElement(COLUMNNAME, pkName, relation);

					relSubColumn = docContext.createElement(SUBCOLUMNS, relation);

					tempNode = isFormatR2 ? docContext.createTextElement("updateRule", updateRule, relation) : docContext.createTextElement(
									"referenceUpdateMode", updateRule, relation);

					tempNode = isFormatR2 ? docContext.createTextElement("deleteRule", deleteRule, relation) : docContext.createTextElement(
									"referenceDeleteMode", deleteRule, relation);

					// And save nodeId in arrays
					// Increase array if needed
					if (numfks >= fkNameArray.length)
					{
						// All three parallel arrays grow together, keeping entry i of each
						// aligned.
						fkNameArray = increaseStringArraySize(fkNameArray);
						fkColNodeArray = increaseNodeArraySize(fkColNodeArray);
						relColNodeArray = increaseNodeArraySize(relColNodeArray);
					}
					// Only non-blank identifiers are cached; rows without one each get a separate
					// element.
					if ((identifier != null) && (identifier.trim().length() > 0))
					{
						
						// The name, the local column list and the referenced column list share the
						// same index.
						fkNameArray[numfks] = new String(identifier);
						fkColNodeArray[numfks] = fkSubColumn;
						relColNodeArray[numfks] = relSubColumn;
						
						numfks++;
					}
				} else
				{
					// We found column-node in cache
					fkSubColumn = fkColNodeArray[fkPosition];
					// Both cached lists of the same key are picked up so the new column pair lands
					// side by side.
					relSubColumn = relColNodeArray[fkPosition];
				}
				// Insert column-name
				docContext.createTextElement(COLUMNNAME, fkColumnName, fkSubColumn);
				// Columns are added in row order without KEY_SEQ. Pairs still line up because JDBC
				// getImportedKeys orders the rows by referenced table and KEY_SEQ.
				docContext.createTextElement(COLUMNNAME, pkColumnName, relSubColumn);
			} while (rsResultSet.next());
		} catch (Exception excepn)
		{
			errors = true;
			errorMessage.append(excepn.getMessage());
		}
		deleteRule = null;
		updateRule = null;
		pkColumnName = null;
		pkName = null;
		fkName = null;
		fkColumnName = null;
		fktableName = null;
		pkColumnName = null;
		pktableName = null;

		if (errors)
		{
			// On error the first child of the parent is deleted; in R2 form that parent is the
			// Keys element.
			Node.delete(Node.getFirstChild(parent));
			return -1; // formatting errors.
		}

		return 0;
	}

	// format indices metadata
	private int formatIndices(ResultSet rsResultSet, int parent)
	{
		// Groups the rows of a getIndexInfo cursor that already stands on its first row into one
		// Index element per index name, each listing its columns.
		int index = 0;
		int relation = 0;
		int subColumn = 0;

		String indexName = null;
		String indexNr = null;
		String columnName = null;

		// Array to store unique keynames
		String[] indexNameArray = new String[MAX_UNIQUE_NAMES];
		// Array to store corresponding column-nodes
		int[] subColumnArray = new int[MAX_UNIQUE_NAMES];
		int numIndices = 0;
		int position = -1;
		try
		{
			do
			{
				// Column 8 is read by position, while the other values are read by label.
				indexName = rsResultSet.getString("INDEX_NAME");
				indexNr = rsResultSet.getString(8); // ORDINAL_POSITION
				columnName = rsResultSet.getString("COLUMN_NAME");
				// Rows with a null INDEX_NAME, such as the table statistics rows JDBC may return,
				// are skipped.
				if (indexName != null)
				{
					// Check if we have index
					position = locateStringPosition(indexNameArray, numIndices, indexName);

					// A new index name creates the Index element, with indexNr taken from that
					// first row only.
					if (position < 0)
					{
						// We didn't have index for this name, create new
						index = docContext.createElement("Index", parent);
						docContext.createTextElement("indexName", indexName, index);
						// Later rows of the same index add only their column names, so indexNr
						// shows the position from the first row seen.
						docContext.createTextElement("indexNr", indexNr, index);
						subColumn = docContext.createElement(SUBCOLUMNS, index);
						docContext.createTextElement(COLUMNNAME, columnName, subColumn);
						// And save nodeId in arrays
						if (indexName != null)
						{
							// Increase array if needed
							if (numIndices >= indexNameArray.length)
							{
								// Both arrays grow together, so each cached name keeps its
								// SubColumns node at the same index.
								indexNameArray = increaseStringArraySize(indexNameArray);
								subColumnArray = increaseNodeArraySize(subColumnArray);
							}
							indexNameArray[numIndices] = new String(indexName);
							subColumnArray[numIndices] = subColumn;
							numIndices++;
						}
					} else
					{
						// We found column-node in cache
						docContext.createTextElement(COLUMNNAME, columnName, subColumnArray[position]);
					}
				}
			} while (rsResultSet.next());
		} catch (Exception excepn)
		{
			errors = true;
			errorMessage.append(excepn.getMessage());
		}
		columnName = null;
		indexNr = null;
		indexName = null;

		if (errors)
		{
			// On error the first child of the Indices element is deleted.
			Node.delete(Node.getFirstChild(parent));
			return -1; // formatting errors.
		}

		return 0;
	}

	/**
	 * Format primary keys metadata from the index info.
	 * 
	 * @return int, -1 == GENERIC_ERROR, 0 == GENERIC_REQUEST.
	 */
	private int formatPrimaryKeysFromIndex(ResultSet rsResultSet, int parent, boolean isFormatR2)
	{
		// Builds the primary key from unique-index rows when getPrimaryKeys threw a non-network
		// SQLException. It only uses rows whose index name is exactly PrimaryKey.
		int subColumn = 0;
		int keyNode = 0;
		int numPrimaryKeys = 0;

		String keyName = null;
		String columnName = null;

		try
		{
			// The key-name element starts with null text and gets the PrimaryKey name only when at
			// least one matching row was found.
			keyNode = isFormatR2 ? docContext.createTextElement(KEYNAME, keyName, parent) : docContext.createTextElement(COLUMNNAME, keyName, parent);

			subColumn = docContext.createElement(SUBCOLUMNS, parent);
			do
			{
				// Every row is read, because matching rows need not be contiguous in the cursor.
				keyName = rsResultSet.getString("INDEX_NAME");

				// The comparison is case-sensitive, so an index named PRIMARYKEY or pk_orders adds
				// no columns.
				if (keyName != null && keyName.compareTo(PRIMARYKEY) == 0)
				{
					columnName = rsResultSet.getString("COLUMN_NAME");
					docContext.createTextElement(COLUMNNAME, columnName, subColumn);

					numPrimaryKeys++;
				}

			} while (rsResultSet.next());

			// With no matching rows, the key element and an empty SubColumns list stay in place.
			if (numPrimaryKeys > 0 && PRIMARYKEY != null && PRIMARYKEY.length() > 0)
				Node.setData(Node.getFirstChild(keyNode), PRIMARYKEY);

		} catch (Exception excepn)
		{
			errors = true;
			errorMessage.append(excepn.getMessage());
		}

		if (errors)
			return -1; // formatting errors.

		return 0;
	}// formatPrimaryKeysFromIndex

	/**
	 * Search a string in array of strings Assume that array has null elements
	 * at index>=numIndices Return index of found or -1
	 */
	private int locateStringPosition(String[] strArray, int numIndices, String str)
	{
		// Returns the index of the first entry equal to str, or -1. A null array or null str
		// always gives -1, so null identifiers never share an element.
		int position = -1;
		final boolean FOUND = true;
		final boolean NOTFOUND = false;
		boolean foundIndex = NOTFOUND;

		if ((strArray == null) || (str == null))
			return position;
		// A count of 0 widens the search to the whole array. The callers start at 0, and an array
		// holding only nulls then still returns -1.
		if (numIndices == 0)
			// Search through array if numIndices not initialized!
			numIndices = strArray.length;

		// The scan is linear over the first numIndices entries; null slots are skipped rather than
		// ending the search.
		for (position = 0; position < numIndices; position++)
		{
			if (strArray[position] != null)
			{
				if (strArray[position].compareTo(str) == 0)
				{
					foundIndex = FOUND;
					break;
				}
			}
		}
		if (foundIndex == FOUND)
			return position;
		else
			return -1;

	}// locateStringPosition

	/**
	 * Simply increase array with unique elements
	 */
	private String[] increaseStringArraySize(String[] original) throws Exception
	{
		// Returns a copy twice as long, with the old entries at the same indexes and nulls after
		// them, so cached positions stay valid.
		int oldLength = original.length;
		String[] tempArray = new String[oldLength * INCREMENT_FACTOR];
		System.arraycopy(original, 0, tempArray, 0, oldLength);
		return tempArray;
	}// increaseStringArraySize

	/**
	 * Simply increase array with nodeIds
	 */
	private int[] increaseNodeArraySize(int[] original) throws Exception
	{
		// Same doubling for node handles; the new slots are 0, which no cached lookup reaches
		// because the counts stop at the filled entries.
		int oldLength = original.length;
		int[] tempArray = new int[oldLength * INCREMENT_FACTOR];
		System.arraycopy(original, 0, tempArray, 0, oldLength);
		return tempArray;
	}// increaseNodeArraySize

	/**
	 * Maps the JDBC procedure column kinds to the words written as paramType;
	 * procedureColumnUnknown and any other code become UNKNOWN.
	 */
	private static String db2XmlColumnType(int columnType)
	{
		switch (columnType)
		{
		case DatabaseMetaData.procedureColumnIn:
			return "INPUT";
		case DatabaseMetaData.procedureColumnInOut:
			return "INPUTOUTPUT";
		case DatabaseMetaData.procedureColumnResult:
			return "RESULT";
		case DatabaseMetaData.procedureColumnOut:
			return "OUTPUT";
		case DatabaseMetaData.procedureColumnReturn:
			return "RETURN";
		default:
			return "UNKNOWN";
		}
	}

	/**
	 * Only cascade and set-null rules get their own words; restrict, no action and set-default all
	 * become nop.
	 */
	private static String db2XmlImportedKeyConstant(int dbKeyConstant)
	{
		switch (dbKeyConstant)
		{
		case DatabaseMetaData.importedKeyCascade:
			return "cascade";
		case DatabaseMetaData.importedKeySetNull:
			return "nullify";
		default:
			return "nop";
		}
	}

	/**
	 * Returns the error message
	 * 
	 * @return String.
	 */
	public String getErrorMessage()
	{
		// Reports only the latest request, because initialize recreates the buffer each time; the
		// catch returns fixed text if the buffer was never created.
		try
		{
			return errorMessage.toString();
		} catch (Exception excepn)
		{
			return "No Error message Available";
		}
	}

	/**
	 * Reconnects to the database and refreshes the metadata.
	 */
	private int handleConnectionFailure()
	{
		// Reconnects through the wrapper and takes fresh metadata from the new connection. It
		// returns 0 on success and -1 otherwise.
		int ret = -1;
		try
		{
			// When the reconnect fails, the buffer is replaced by a fixed code, and
			// handleNetworkFailure then appends the original exception text to it.
			if (!xqyJdbcDBConnection.reConnect())
			{
				Trace.trace("handleConnectionFailure()", "Could not ReConnect to the database", 5);
				errorMessage = new StringBuffer("WCP_E_CONNECTION_FAILED");
				return -1;
			}
			// Later requests use this new handle too, because initialize fetches metadata only
			// when the field is null.
			jMetadata = xqyJdbcDBConnection.getConnection().getMetaData();
			ret = 0;
		} catch (Exception excepn)
		{
			// An exception while fetching metadata sets errors and returns -1, so the caller does
			// not rerun the request.
			errors = true;
		}
		return ret;
	}

	/**
	 * Handles a Network Connection error.
	 */
	private int handleNetworkFailure(int metaRequest, int methodType, SQLException sqlExcepn)
	{
		// Returns the rerun's result when a first-time network failure is repaired by a reconnect.
		// Otherwise it records the error and returns -1.
		int ret = -1;
		// Both conditions are needed: after the first retry firstTime is false, so a second
		// network failure is reported instead of retried, which also bounds the recursion.
		if (firstTime && xqyJdbcDBConnection.isNetworkFailure(sqlExcepn))
		{
			if (handleConnectionFailure() == 0)
			{
				return reTryAfterConnectionFailure(metaRequest, methodType);
			}
		}
		// Both the not-retryable case and a failed reconnect reach here, so the exception text is
		// always recorded.
		errors = true;
		errorMessage.append(sqlExcepn.getMessage());
		ret = -1;
		return ret;
	}

	/**
	 * Specific to MS SQL: an empty result on the first attempt is treated as a
	 * possible connection failure and retried on a metadata connection.
	 */
	private int msSqlSpecific4ConnectionFailure(int metaRequest, int methodType) throws SQLException
	{
		// The first empty result is treated as a possible connection problem; a later empty result
		// is accepted and returns 0, an empty but successful reply.
		if (firstTime)
		{
			Trace.trace("msSqlSpecific", "First time, suspecting probable connection Failure to Database.", 3);
			// Any MS SQL metadata connection opened earlier is closed before a new one is taken,
			// so at most one stays open.
			if (MSSQL_CONNECTION)
				closeMSSQLConnection();
			// An SQLException here propagates to the caller's catch while firstTime is still true,
			// so the caller may still try a reconnect.
			jMetadata = xqyJdbcDBConnection.getConnection4Metadata4MS().getMetaData();
			MSSQL_CONNECTION = true;
			return reTryAfterConnectionFailure(metaRequest, methodType);
		} else
		{
			Trace.trace("msSqlSpecific", "Second time, Empty ResultSet.", 3);
			// Returning 0 leaves the reply without result elements and reports success.
			return 0;
		}
	}

	/**
	 * Try to fire the Method Once Again.
	 */
	private int reTryAfterConnectionFailure(int metaRequest, int methodType)
	{
		// Clearing firstTime first keeps the rerun from retrying again, and clearing errors lets
		// it start clean.
		firstTime = false;
		errors = false;
		// The partial output of the failed attempt is removed, so the rerun does not add a second
		// copy.
		if (metaRequest != 0)
			Node.delete(Node.getFirstChild(metaRequest));
		// Method types 1 to 5 are the codes the public methods pass; any other code, such as the
		// constructor's 0, ends with -1.
		switch (methodType)
		{
		case 1:
			return getTables(metaRequest);
		case 2:
			return getTableInfo(metaRequest);
		case 3:
			return getProcedures(metaRequest);
		case 4:
			return getProcedureInfo(metaRequest);
		case 5:
			return getDBInfo(metaRequest);
		default:
			Trace.trace("reTryAfterConnectionFailure()", "Could Not understand Method-type", 4);
			return -1;
		}
	}

	/**
	 * Close Connection for MS SQL
	 */
	private void closeMSSQLConnection()
	{
		// Closes the connection behind the current metadata handle, which is the MS SQL metadata
		// connection while the flag is set.
		try
		{
			// The flag is cleared before closing, so a close that throws is not attempted again.
			MSSQL_CONNECTION = false;
			Trace.trace("closeMSSQLConnection()", "Trying to close the MS_SQL Connection is Closed", 1);
			// A failure to close is ignored; the handle stays assigned and is replaced on the next
			// MS SQL retry.
			jMetadata.getConnection().close();
		} catch (SQLException sqlExc)
		{
		}
	}

	/**
	 * Resets the error state and obtains the database metadata if not yet
	 * available.
	 * 
	 * @exception SQLException.
	 */
	private void initialize() throws SQLException
	{
		// Per-request state is reset at the start of every public method, so errors and messages
		// never carry over from the previous request.
		errors = false;
		errorMessage = new StringBuffer();
		sqlExcepn = null;

		// Metadata is fetched only once; a handle installed by a reconnect or the MS SQL path is
		// kept for all later requests.
		if (jMetadata == null)
			jMetadata = xqyJdbcDBConnection.getConnection().getMetaData();
	}

	/**
	 * Closes the separate MS SQL metadata connection, if one was opened, when the garbage
	 * collector finalizes this instance; when that happens, if ever, is up to the JVM.
	 */
	protected void finalize()
	{
		if (MSSQL_CONNECTION)
			closeMSSQLConnection();
	}
}
