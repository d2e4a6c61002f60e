/*
 * Keeps one JDBC connection per integer key in a static table, together with a fixed-size pool of
 * query objects and one update object that share the connection. A caller first calls
 * createXqyDocument. It then calls setDso with a node whose attributes give the driver, connection
 * string, credentials, default database and update flag, and setDso opens and configures the
 * connection. The detected database code then drives type mapping, default-database handling and
 * the classification of errors as network failures. reConnect reopens the connection from the
 * stored settings and clears the update object's query cache. Most failures are recorded in
 * errorString and read through getError rather than thrown.
 */
package com.valmeren.applicationconnector.xqyjdbc;

import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;

public class XqyJdbcXqyDocument 
{
	/**
	 * Keyed by the decimal string of the int key, so key 42 is stored under "42"; creating again
	 * with an existing key replaces the earlier instance in the table.
	 */
	private static Hashtable xqyDocHashTable	= new Hashtable();
	private XqyJdbcUpdate	xqyJdbcUpdateObject;
	/**
	 * Sized once in the constructor; slots start null and are filled by createQueryObject using
	 * 1-based indexes.
	 */
	private XqyJdbcQueryObject[]	xqyJdbcQueryObjectPool;
	private final int	QUERY_POOL_SIZE;
	private final int	QUERY_POOL_INCREMENT;
	
	private String		errorString		= null;
	private Connection	dbConnection	= null;
	private DatabaseMetaData dbMetaData	= null;
	private String		userID			= null;
	private String		password		= null;
	private String		driver			= null;
	private String		connectionString= null;
	private String		update			= null;
	private String		defaultDB		= null;
	private boolean		driverLoaded	= false;
	/**
	 * connectedTime and metaDataRetreivedTime together decide in getMetaData whether the cached
	 * metadata predates the current connection.
	 */
	private long		connectedTime	= 0;
	private long		metaDataRetreivedTime	= 0;
	private int			dso				= 0;
	private String		xmlEncodingNeeded = null;
	
	/**
	 * Database code: 0 until getDBProperties recognises the product, then one of 1, 2, 3, 5, 7 or
	 * 8; isNetworkFailure, db2XmlDataType callers and createConnection branch on it.
	 */
	private int			database		= 0;
	private static Document temXmlDoc   = new Document();

	public static void createXqyDocument(int keyValue, int queryPoolSize, int queryPoolIncrement)
    {
    	xqyDocHashTable.put(String.valueOf(keyValue),new XqyJdbcXqyDocument(queryPoolSize, queryPoolIncrement));
 	}
	 
    public static synchronized void deleteXqyDocument(int keyValue)
    {
		xqyDocHashTable.remove(String.valueOf(keyValue));
	}
    
    /**
     * Map Jdbc data type to Xml Data Type
     **/
  	static String db2XmlDataType (int db, int dataType, String typeName, boolean metadata)
  	{
  		// 3: Oracle
  		if (db == 3)
  		{
  			// For code 3 a DATE is treated as TIMESTAMP, so such a column maps to "dateTime"
  			// instead of "date".
  			if (dataType == java.sql.Types.DATE)
  				dataType = java.sql.Types.TIMESTAMP;
  		}

  		switch(dataType)
  		{
  			case java.sql.Types.CHAR:
  			case java.sql.Types.VARCHAR: 
  				return("string");
  				
  			case java.sql.Types.BIGINT: 
  				return("i8");
  			case java.sql.Types.INTEGER:
  				return("i4");
  			case java.sql.Types.SMALLINT:
  				return("i2");
  			case java.sql.Types.TINYINT:
  				return("ui1");
  				
  			case java.sql.Types.REAL:
  				return("r4");
  			case java.sql.Types.FLOAT:
  			case java.sql.Types.DOUBLE: 
  			case java.sql.Types.NUMERIC: 
  			case java.sql.Types.DECIMAL:
  				return("r8");
  				
  			case java.sql.Types.DATE: 
  				return ("date");
  			case java.sql.Types.TIME: 
  				return("time");
  			case java.sql.Types.TIMESTAMP: 
  				return("dateTime");
  			case java.sql.Types.BIT: 
  			case java.sql.Types.BOOLEAN:
  				return("boolean");
  			
  			case java.sql.Types.LONGVARCHAR:
  			case java.sql.Types.CLOB:
  				// The metadata flag separates describing a column, where long text is just
  				// "string", from reading its value, where "asciStream" is returned.
  				if (metadata)
  					return("string");
  				else
  				    return("asciStream");
  			case java.sql.Types.BLOB:
  			case java.sql.Types.LONGVARBINARY:
  			case java.sql.Types.VARBINARY:
  			case java.sql.Types.BINARY:
  				return("bin.base64");
  				
  			// OTHER is refined by name only when describing metadata for code 3; in every other
  			// case it falls through to the default and returns typeName.
  			case java.sql.Types.OTHER:
  				if(metadata && (3 == db))
  				{
  				    return XqyJdbcXqyDocument.getXmlTypeForOracle(typeName);
  				}
  			// Unmapped JDBC types return the driver-supplied type name unchanged, so the result
  			// may not be one of the short names above.
  			default:
  				return(typeName);
  		}
  	}

	private XqyJdbcXqyDocument(int queryPoolSize, int queryPoolIncrement)
  	{
  		QUERY_POOL_SIZE = queryPoolSize;
  		QUERY_POOL_INCREMENT = queryPoolIncrement;
  		// QUERY_POOL_INCREMENT is stored but the pool is never resized, so this length is the
  		// lasting upper bound for query indexes.
  		xqyJdbcQueryObjectPool = new XqyJdbcQueryObject[QUERY_POOL_SIZE];
  		xqyJdbcUpdateObject = new XqyJdbcUpdate(this);
  		Trace.trace("XqyJdbcXqyDocument()", " Equivalent XqyDoc in Java is created", 2);
	}
	
	public XqyJdbcQueryObject createQueryObject(int querynId, String queryContext, int queryObjectIndex)
	{
		// Indexes are 1-based: with a pool of 10, index 10 fills slot 9 and index 11 takes the
		// else branch and returns null.
		if (queryObjectIndex <= QUERY_POOL_SIZE) {
			xqyJdbcQueryObjectPool[queryObjectIndex - 1] = new XqyJdbcQueryObject(this, querynId, queryContext);
			// A failed prepare still returns the stored object; the caller must check getError,
			// which now holds the object's error.
			if (xqyJdbcQueryObjectPool[queryObjectIndex - 1].prepare(true) < 0) {
				this.errorString = xqyJdbcQueryObjectPool[queryObjectIndex - 1].getError();
				return xqyJdbcQueryObjectPool[queryObjectIndex - 1];
			}
			// Success resets the error to empty so an error from an earlier call is not reported
			// against this one.
			this.errorString = "";
			return xqyJdbcQueryObjectPool[queryObjectIndex - 1];
		}
		else {
			Trace.trace("createQueryObject", "Problems with Caching, Check cache details. Increasing CacheSize not supported", 4);
			return null;
		}
	}
	
	public String validate (String queryContext, int queryMetaData)
	{
		// A new validator is made for each call and receives this instance, giving it access to
		// the connection and database code.
		XqyJdbcValidate validateObject = new XqyJdbcValidate();
		return (validateObject.validate(this, queryContext, queryMetaData));
	}

	/**
	 * Returns the detected database code when the connection is opened and configured, or -1 when
	 * it is not, with the reason available from getError.
	 */
	public synchronized int setDso(int dso)
	{
		Trace.trace("setDso()", "Initializing the Connection Object", 1);
		boolean connected;
		connectionString 	= Node.getAttribute(dso, "connectionString");
		userID	 			= Node.getAttribute(dso, "userId");
		// Missing attributes default as follows: password to "", update and xmlencoding to
		// "false"; the others stay null.
		password 			= Node.getAttribute(dso, "password", "");
		defaultDB			= Node.getAttribute(dso, "defaultDB");
		update				= Node.getAttribute(dso, "update", "false");
		xmlEncodingNeeded	= Node.getAttribute(dso, "xmlencoding", "false");
		Trace.trace("setDso", "Xml-Encoding has been set to '" + xmlEncodingNeeded, 1);
		
		// The driver class name is read only until a driver has loaded once; after that later
		// calls keep the first driver.
		if (! driverLoaded)
			driver = Node.getAttribute(dso, "jdbcDriver");
		
		connected = createConnection();
		if(connected)
			return database;
		return -1;
	}
		
	private synchronized boolean createConnection()
	{
		boolean result = false;
		Statement statement = null;
		try
		{
			if (! driverLoaded)
			{
				Class.forName(this.driver);
				driverLoaded = true;
			}

			// Uses the fields filled by setDso, which is why reConnect can call this method
			// without a node.
			dbConnection = DriverManager.getConnection(this.connectionString, userID, password);
			connectedTime  = System.currentTimeMillis();
			result = true;
	    	
	    	// Get the Database Name
	    	if (this.database == 0)
	    		getDBProperties();
	    	
	    	Trace.trace("createConnection()", "Database Product Name is recognized as '" + XqyDatabase.getDataBaseName(this.database) + "'", 2);
	    	
	    	// Read mode is chosen for null or a value that trims to exactly "false"; any other
	    	// value, such as "true", selects update mode.
	    	if (update == null || update.trim().compareTo("false") == 0)
					setReadProperties();
	    	else
	    	{
				// A false result here skips the default-database block below, so setDso returns
				// -1.
				result = setUpdateProperties();
	    	}
	    	
	    	// Set the Database
	    	if (result && defaultDB != null && defaultDB.trim().length() != 0)
	    	{
	    		// Code 2 sets result false, but execution still reaches setCatalog and result =
	    		// true after the switch, so for every code the final result comes from the catalog
	    		// step.
	    		switch(database)
	    		{
	    		case 2: // MS-SQL
	    			result = false;
	    			break;
	    		
	    		// Code 3 additionally switches the session's current schema; if that statement
	    		// fails the method returns false at once with a descriptive error, before the
	    		// catalog is set.
	    		case 3: // Oracle
	    			try{
	    		       String schemaCmd = "ALTER SESSION SET CURRENT_SCHEMA = " + defaultDB;
	    		       statement = dbConnection.createStatement();
	    		    try {
							statement.execute(schemaCmd);
							Trace.trace("createConnection()", "Current schema is set to'" + defaultDB + "'", 1);
						}
						catch(SQLException exp)
						{ 
							this.errorString = "Failed to set the defaultDB to " + defaultDB;
							this.errorString +="\n"+exp.toString();
							Trace.trace("createConnection()", "Could not set current-schema to  '" + defaultDB + "'" + ". Exception:" + exp.toString(), 3);
							return false;
						}
	    		    statement.close();
	    			} catch (SQLException ignored) {
	    			}
	    			break;
	    		
	    		default:
	    			break;
	    		}
	    		dbConnection.setCatalog(defaultDB);
	    		result = true;
	    	}
			return result;
		}
		catch (ExceptionInInitializerError initError)
		{
			this.errorString = initError.toString();
			return result;
		}
		catch (LinkageError linkError)
		{
		    this.errorString = linkError.toString();
			return result;
		}
		catch (ClassNotFoundException classMissing)
		{
			this.errorString = classMissing.toString();
			return result;
		}
		catch (SQLException sqlException)
		{
			this.errorString = sqlException.toString();
			return result;
		}
	}
	
	void getDBProperties()
	{
		// Reset first so that an unrecognised product name or a metadata failure leaves the code
		// at 0.
		database = 0;
		try
		{
			// Matching is by prefix on the trimmed product name; a name beginning "DB2/", for
			// example, yields code 5.
			String dbProductName = dbConnection.getMetaData().getDatabaseProductName().trim();
			if (dbProductName.startsWith("Oracle"))
				this.database = 3;
	        else if (dbProductName.startsWith("Microsoft SQL Server"))
	        	this.database = 2;
	        else if (dbProductName.startsWith("DB2"))
	        	this.database = 5;
	        else if (dbProductName.startsWith("PostgreSQL"))
	        	this.database = 1;
	        else if (dbProductName.startsWith("MySQL"))
	        	this.database = 7;
	        else if (dbProductName.startsWith("Adaptive Server Enterprise"))
	        	this.database = 8;
		}
		catch(Exception exp){}
	}
	
	private void setReadProperties()
	{
		StringBuffer transactionLevel;
		Trace.trace("setReadProperties()", "Trying to Set ReadConnection Properties:", 1);
		try
		{
			// Each property is tried on its own, so a driver that rejects read-only can still get
			// the isolation level.
			dbConnection.setReadOnly(true);
		}
		catch(Exception readOnlyError)
		{
			Trace.trace("setReadProperties()", "setReadOnly(true) failed", 3);
		}
		
		try
		{
			dbConnection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		}
		catch(Exception isolationError)
		{
			Trace.trace("setReadProperties()", "failed to set 'dirty read'", 3);
			// If dirty reads cannot be set, the connection's current level is only traced; nothing
			// else changes.
			transactionLevel = new StringBuffer();
			try
			{
				int initialLevel = dbConnection.getTransactionIsolation();
				// JDBC isolation constants are 1, 2, 4 and 8, so a driver reporting 2 appends only
				// " TRANSACTION_READ_COMMITTED", and level 0 appends nothing.
				if ((initialLevel & Connection.TRANSACTION_READ_UNCOMMITTED) == Connection.TRANSACTION_READ_UNCOMMITTED)
					transactionLevel.append(" TRANSACTION_READ_UNCOMMITTED");
				if ((initialLevel & Connection.TRANSACTION_READ_COMMITTED) == Connection.TRANSACTION_READ_COMMITTED)
					transactionLevel.append(" TRANSACTION_READ_COMMITTED");
				if ((initialLevel & Connection.TRANSACTION_REPEATABLE_READ) == Connection.TRANSACTION_REPEATABLE_READ)
					transactionLevel.append(" TRANSACTION_REPEATABLE_READ");
				if ((initialLevel & Connection.TRANSACTION_SERIALIZABLE) == Connection.TRANSACTION_SERIALIZABLE)
					transactionLevel.append(" TRANSACTION_SERIALIZABLE");
			}
			catch(SQLException exp){}
			Trace.trace("setReadProperties()", "Default TransactionLevel is" + transactionLevel.toString(), 2);
		}
	}
	/* Makes a check for Cordys Context and ask for-performing an explicit commit */
	private boolean setUpdateProperties()
	{
		// Same isolation handling as read mode, followed by the writable and manual-commit
		// settings.
		StringBuffer transactionLevel;
		Trace.trace("setUpdateProperties()", "Trying to Set UpdateConnection Properties:", 1);
		try
		{
			dbConnection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		}
		catch(Exception isolationError)
		{
			Trace.trace("setUpdateProperties()", "failed to set 'dirty read'", 3);
			transactionLevel = new StringBuffer();
			try
			{
				int initialLevel = dbConnection.getTransactionIsolation();
				if ((initialLevel & Connection.TRANSACTION_READ_UNCOMMITTED) == Connection.TRANSACTION_READ_UNCOMMITTED)
					transactionLevel.append(" TRANSACTION_READ_UNCOMMITTED");
				if ((initialLevel & Connection.TRANSACTION_READ_COMMITTED) == Connection.TRANSACTION_READ_COMMITTED)
					transactionLevel.append(" TRANSACTION_READ_COMMITTED");
				if ((initialLevel & Connection.TRANSACTION_REPEATABLE_READ) == Connection.TRANSACTION_REPEATABLE_READ)
					transactionLevel.append(" TRANSACTION_REPEATABLE_READ");
				if ((initialLevel & Connection.TRANSACTION_SERIALIZABLE) == Connection.TRANSACTION_SERIALIZABLE)
					transactionLevel.append(" TRANSACTION_SERIALIZABLE");
			}
			catch(SQLException exp){}
			Trace.trace("setUpdateProperties()", "Default TransactionLevel is" + transactionLevel.toString(), 2);
		}
		
		try
		{
			dbConnection.setReadOnly(false);
		}
		catch(Exception readOnlyError)
		{
			Trace.trace("setUpdateProperties()", "setReadOnly(false) failed", 3);
		}
		
		try
		{
			// With auto-commit off, changes wait for an explicit commit or rollback by the caller
			// instead of being committed per statement.
			dbConnection.setAutoCommit(false);
		}
		catch(Exception autoCommitError)
		{
			Trace.trace("setUpdateProperties()", "******Cannot Support Cordys Transaction, Each Update tuple is commited at the database", 3);
		}
		// Success depends only on whether auto-commit ended up off; otherwise the error is set and
		// false makes setDso return -1.
		try
		{
			/* Needs an explicit Commit and Rollback */
			if (dbConnection.getAutoCommit() == false)
			{
				Trace.trace("setUpdateProperties()", "Cordys TRANSACTION-CONTEXT IS applicable.", 1);
				return true;
			}
			else
			{
				Trace.trace("setUpdateProperties()", "Cordys TRANSACTION-CONTEXT IS-NOT applicable.", 4);
			    this.errorString = "Cordys TRANSACTION-CONTEXT IS-NOT applicable.";
				return false;
			}
		}
		catch(SQLException autoCommitError)
		{
			Trace.trace("setUpdateProperties()", "Cannot determine if it supports Transaction", 4);
			return false;
		}
	}

	public int closeConnection()
	{
		// Returns 0 after a successful close and -1 when close throws, with the message in
		// errorString.
		int result = -1;
		Trace.trace("closeConnection()", "Closing the Connection:", 1);
		try
		{
			dbConnection.close();
			result = 0;
		}
		catch(SQLException exp)
		{
			this.errorString = exp.toString();
		}
		return(result);
	}

	public String getError()
	{
		// A null error, as before any call has recorded one, is reported as an empty string.
		if (errorString == null) 
			return "";
		return errorString;
	}
	
	boolean reConnect()
	{
		boolean result = false;
		Trace.trace("resetConnection()", "Trying to create another Connection", 1);
		try
		{
			// A failure while closing the old connection is ignored, so a broken connection does
			// not block the reconnect.
			if (dbConnection != null)
				dbConnection.close();
		}
		catch(SQLException exp){}
		result = createConnection();
		// Cached update queries are cleared after reconnecting so they are not reused with the
		// replaced connection, even when the reconnect failed.
		xqyJdbcUpdateObject.clearQueryCache();
		return(result);
	}
	/**
	 * Predicts whether it is a connection reset error
	 * @param exp
	 */
	boolean isNetworkFailure(SQLException exp)
	{
		return isNetworkFailure(0, exp);
	}
	/**
	 * Predicts whether it is a connection reset error
	 * @param errorCode
	 */
	boolean isNetworkFailure(int errorCode)
	{
		return isNetworkFailure(errorCode, null);
	}
	
	/**
	 * Predicts whether it is a connection reset error
	 * @param errorCode used when exp is null
	 * @param exp
	 */
	boolean isNetworkFailure(int errorCode, SQLException exp)
	{
		String expStr;
		// When an exception is given, its vendor error code replaces the errorCode argument.
		if (exp != null)
			errorCode = exp.getErrorCode();
		switch (this.database)
		{
		// Only code 3 matches on numeric error codes, so it is the only case where the int-only
		// overload can return true.
		case 3: // Oracle
			if (errorCode == 17002 ||
				errorCode == 17008 ||
				errorCode == 17009 ||
				errorCode == 17410 ||
				errorCode == 3114 ||
				errorCode == 12571 ||
				errorCode == 3113)
				return true;
			break;
		case 2: // MS-SQL
			if (exp !=  null)
			{
				expStr = exp.toString();
				// Matches are case-sensitive substrings of the exception text, which is why both
				// "Connection" and "connection" are listed.
				if (expStr.indexOf("Connection") != -1 ||
					expStr.indexOf("connection") != -1 ||
					expStr.indexOf("Communication") != -1      ||
					expStr.indexOf("Error establishing socket") != -1 ||
					expStr.indexOf("Object has been closed") != -1 ||
					expStr.indexOf("Transliteration failed") != -1  ||
					expStr.indexOf("Socket closed") != -1)
					return true;
			}
			break;
			
		case 5: // DB2
		case 1: // PostgreSQL
		case 7: // MySQL
			if (exp !=  null)
			{
				expStr = exp.toString();
				if (expStr.indexOf("Connection") != -1 ||
    			    expStr.indexOf("connection") != -1 ||
    			    expStr.indexOf("Communication") != -1      ||
    			    expStr.indexOf("Error establishing socket") != -1 ||
    			    expStr.indexOf("Socket closed") != -1)
					return true;
			}
			break;
		
		case 8: // Sybase
			if (exp !=  null)
			{
				expStr = exp.toString();
				// Code 8 recognises only these two markers in the exception text.
				if (expStr.indexOf("JZ0C0") != -1 ||
	   			    expStr.indexOf("JZ0C1") != -1)
					return true;
			}
			break;
		}
		
		// An undetected database (code 0) or any unmatched error is not treated as a network
		// failure.
		return false;
	}
	
	// Separate DB2 connection with deferPrepares disabled; null for other drivers
	Connection getDB2TypeUnSafeConnection() throws SQLException
	{
	    Connection connection = null; 
		// The driver name is read through getMetaData; for any other driver, or when metadata is
		// unavailable, null is returned.
		if (this.getDriverName() != null && this.getDriverName().indexOf("IBM DB2 JDBC Universal Driver Architecture") != -1)
		{
	        Properties props = new Properties();
	        props.put("user", userID);
	        props.put("password", password);
	        props.put("deferPrepares", "false");

		    // The new connection is not stored in this instance, so the caller owns it and is
		    // responsible for closing it.
		    connection = DriverManager.getConnection(this.connectionString, props);
			Trace.trace("getDB2TypeUnSafeConnection", "Created new DB2 connection with deferPrepares 'false'", 1);
		}
		return (connection);
	}
	
	// Separate MS-SQL connection used for reading metadata
	Connection getConnection4Metadata4MS() throws SQLException
	{
		// Opens a fresh connection on every call that is not kept here; the caller must close it.
		Connection connection = DriverManager.getConnection(this.connectionString, userID, password);
		// Only null skips the catalog; an empty defaultDB is still passed to setCatalog.
		if (defaultDB !=null)
			connection.setCatalog(defaultDB);
		Trace.trace("getConnection4Metadata4MS", "Created new MS-SQL connection for Metadata", 1);
		return (connection);
	}
	
	public static  XqyJdbcXqyDocument getXqyDocument(int keyValue){
		// Returns null when no instance was created for the key or it was deleted.
		return (XqyJdbcXqyDocument)xqyDocHashTable.get(String.valueOf(keyValue));
	}

	public XqyJdbcUpdate getXqyJdbcUpdateObject (){
		return xqyJdbcUpdateObject;
	}

	Connection getConnection (){
		return dbConnection;
	}
	public long getConnectedTime (){
		return connectedTime;
	}
	String getDriverName ()
	{
		try{
			// Any failure, including an unavailable connection, yields null instead of an
			// exception.
			return this.getMetaData().getDriverName();
		}catch(Exception exp){
			return null;
		}
	}
	String getUserID ()
	{
		return this.userID;
	}
	int getDatabase ()
	{
		return database;
	}
	String getDefaultDB()
	{
		return defaultDB;
	}
	
	DatabaseMetaData getMetaData()throws SQLException{
		// Metadata is refetched when never fetched or fetched at or before the last connect; e.g.
		// connected at 1000, fetched at 1005, reconnected at 2000: 1005 <= 2000, so it is fetched
		// again.
		if ((this.metaDataRetreivedTime == 0) || (this.metaDataRetreivedTime <= this.connectedTime))
		{
			this.dbMetaData = dbConnection.getMetaData();
			this.metaDataRetreivedTime	= System.currentTimeMillis();
			Trace.trace("getMetaData()", "Database MetaData has been reset.", 1);
		}
		return  this.dbMetaData;
	}
	
	boolean getXmlEncodingNeeded()
	{
		// Only the exact text "true" enables encoding; "TRUE" or " true" do not.
		if (xmlEncodingNeeded.compareTo("true") == 0)
			return true;
		else return false;
	}

	/**
	 * Oracle 1111 -> Object (Advanced types)
	 * We need to map Oracle Advanced/Undocumented types, which could be OPAQUE types/ VARRAY types/ Object types etc
	 * into generic XSDTypes (e.g., string)
	 *
	 */
	private static String getXmlTypeForOracle (String jdbcType)
	{
		String generalisedXmlType = jdbcType;
		// Names not listed here, including other advanced types, are returned unchanged.
		if ("CLOB".equals(jdbcType) || "NVARCHAR2".equals(jdbcType) || "NCHAR".equals(jdbcType) || "NCLOB".equals(jdbcType))
		{
			generalisedXmlType = "string";
		}
		else if ("FLOAT".equals(jdbcType))
		{
			generalisedXmlType = "r8";
		}
		else if ("BLOB".equals(jdbcType) || "BFILE".equals(jdbcType))
		{
			generalisedXmlType = "bin.base64";
		}
		return generalisedXmlType;
	}
}
