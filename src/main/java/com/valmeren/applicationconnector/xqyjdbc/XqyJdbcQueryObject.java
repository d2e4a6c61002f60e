package com.valmeren.applicationconnector.xqyjdbc;

import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import java.util.Base64;

/**
 *  Performs SQL SELECT query and SQL Storedprocedures access to the database.
 *  formats the resultSet retrieved from the database, if any, in an XML format and returns the same.
 */
public class XqyJdbcQueryObject 
{

	private static final int SUCCESS = 0;
	private static final int FAILED = -1;

	private static final int MSSQL_UNIQUE_IDENTIFIER = 1 ;
	private static final int DB2_LONGVARGRAPHIC = 2 ;
	private static final int ORACLE_BLOB = 3;
	private static final int KNOWN_JDBC_TYPE = -1;
	
    private CallableStatement dbProcedure;
    private PreparedStatement dbQuery ;
    private ResultSet dbResultSet;
    private int[] parameterDataTypes = null; // stores the prepared Statement parameters Types.
    private int[] IOTypes = null;
    private Document docContext = null; // document used to create the formatted nodes.
    
    private String catalogName = null;
    private String procedureName = null;  
    private String schemaName = null;
    private String queryError = null;
    private String queryText = null;
    private int constructorCategory;//resultSet/RPC -2
    private boolean errors = false; // error checking mechanism.
    private boolean justPrepared = false;
    private boolean endOfSet = false;
    
    private String[] columnNamesBuffer ;// used for format Data field. Stores buffer for Query.
    private int[] columnSqlType; // stores the DB DataTypes of the Query columns.
    private String[] columnTypeNamesBuffer;
    private int numColumnsRetreivable; // used by format Data to itterate the columns.
    private String[] columnTableNamesBuffer;
    
    
    private String[] selectTableNames = null;
    private int[] selectTableNodes = null;
    private int numTablesInSelect = 0;
    // Application specific data type, those are DB specific.
    private int[] splDBType;
  
	private static final int FETCH_SIZE = 64; 
	// Normalize the Date/Datetime field to UTC. 
	static{
		TimeZone tz =  Calendar.getInstance().getTimeZone();
		LOCAL_UTC_OFFSET = tz.getOffset(System.currentTimeMillis());		
	};
	private static int LOCAL_UTC_OFFSET;
	
	private static final int RECONNECT = 1;
	private static final int REPREPARE = 2;
	private static final int REEXECUTE = 4;
	
	
	/**
	 * Combinations of the RECONNECT, REPREPARE and REEXECUTE bits: 1+2 = 3, 2+4 = 6, 1+2+4 = 7.
	 */
	private static final int RECONNECT_REPREPARE = 3;
	private static final int REPREPARE_REEXECUTE = 6;
	private static final int RECONNECT_REPREPARE_REEXECUTE = 7;
	private static final boolean FIRST_TIME = true;
		
	/**
	 * Maps a vendor type name to one of the special markers, by exact and case-sensitive match. A
	 * null or blank name gives KNOWN_JDBC_TYPE.
	 */
	private static int _getSplDBTypeFromName(int dbmsID, String sqlTypeName) {
		
		int splDBType = KNOWN_JDBC_TYPE;
		
		if ( (sqlTypeName == null) || (sqlTypeName.trim().length() <= 0) )
			return splDBType;
				
		switch (dbmsID) {
				case 2 : {
					if ( sqlTypeName.compareTo("uniqueidentifier") == 0 )
						splDBType = MSSQL_UNIQUE_IDENTIFIER;
				}
				break;
				
				case 3: {
					if ( sqlTypeName.compareTo("BLOB") == 0)
						splDBType = ORACLE_BLOB;
					
				}
				break;
				
				case 5: {
					if ( sqlTypeName.compareTo("LONG GRAPHIC") == 0)
						splDBType = DB2_LONGVARGRAPHIC;
					
				}
				break;
				
	}
		
	return splDBType;
		
	}// method
	
	private static final int xqyUnknownConstructor = 0;
	private static final int xqySqlConstructor = 1;
	private static final int xqyRpcConstructor = 2;
	
	private XqyJdbcXqyDocument xqyDoc ;
	private long rowsObtained ;
	private long preparedTime;// used to keep track of network Failures.
	private int resultSetTableCount;
	/**
	 * This is an initialization constructor. It stores the query statement 
	 * to be prepared by prepare() [prepareStatement()/prepareCall()]
	 * 
	 * @param xqyDoc document giving the connection to the database.
	 * @param constructorCategory The type of Query or Constructor called.
	 * @param queryText The statement to be executed.
	 */
	XqyJdbcQueryObject(XqyJdbcXqyDocument xqyDoc,int constructorCategory,String queryText)
	{
		this.constructorCategory = constructorCategory;
		this.queryText = queryText;
		this.xqyDoc = xqyDoc;
		
	}
	
	/**
	 * executes a prepareStatement() [query/procedure] and keeps the prepared info[queryObject] to be used further
	 * and also to get its meta data. If prepare fails, then in case of network failure, it retries once
	 * by trying to get the connection again.
	 */
	int prepare(boolean firstTime){
		
		int ret = FAILED;
		
		try {			
			switch(constructorCategory) {
			case xqyUnknownConstructor:{
				Trace.trace("prepare()","Unknown Constructor type check the language at the constructor tag",3);
				return FAILED;
			}
			case xqySqlConstructor: {
				dbQuery = xqyDoc.getConnection().prepareStatement(queryText);
				try {
					dbQuery.setFetchSize(FETCH_SIZE);
				} catch (SQLException sqe) {
					// ignore, not every driver supports a fetch size.
				}
				parameterDataTypes = null;				
			}
			break;			
			case xqyRpcConstructor: {
				dbProcedure = xqyDoc.getConnection().prepareCall(queryText);
				}
			}
			ret = SUCCESS;
			preparedTime = System.currentTimeMillis();
			
			// justPrepared makes the next execute read the parameter types and column metadata
			// again for this newly prepared handle.
			justPrepared =  true; // each query object should get the meta data, when first executed. i.e first time.
		} catch(SQLException sqlException) {
			queryError = sqlException.toString();
			// Only the first prepare attempts a reconnect. The second call comes from
			// handleNetworkFailure with firstTime false, which stops the loop.
			if (firstTime) {
				Trace.trace("prepare()","Prepare failed - First time:"+queryError,2);
				// retry to see, if it was a network failure.
				if (handleNetworkFailure(0, 0, RECONNECT_REPREPARE, sqlException) == SUCCESS) // be default prepareStatement() will be called once again.
					ret = SUCCESS;
			}
			else {
				Trace.trace("prepare()","Prepare failed - Second time - Handled in execute:"+sqlException.toString(),3);
				ret = FAILED;
			}
		}
		
		return ret;
	}
	
	public int setProcedureInfo(String pcrName){
		
		if (constructorCategory == xqyRpcConstructor) {
			
			// to get vendor specific "parts", catalog & procedure Names.
			if ( xqyDoc.getDatabase() == 3){
				
				// determine the schema name.
				schemaName = xqyDoc.getDefaultDB();
				// An empty default database falls back to the user id. The result is upper-cased
				// because it is used as a metadata schema pattern.
				if (schemaName.length() == 0)
					schemaName = xqyDoc.getUserID();
				schemaName  = schemaName.toUpperCase();
				
				// procedure Info could be given as part_name.proc_name.
				String[] procedureInfo = pcrName.split("\\.");
				// Only the form "a.b" is split into catalog and procedure. Names with more parts
				// are used whole.
				if (procedureInfo.length == 2) {
					catalogName = procedureInfo[0];
					procedureName = procedureInfo[1] ;
				}
				else {
					procedureName = pcrName ;
				}
			}
			else {
				procedureName = pcrName	 ;			
			}
			return SUCCESS;
		}
		else {
			Trace.trace("setProcedureInfo()","Problem with Java Objects",4);
			return FAILED;
		}
	}
	
	/**
	 * executes a prepareStatement() [query/procedure] that is already prepared.	 
	 * and gets its meta data.	 
	 */
	public int execute(int paramElement, int meteDataElement){
		
		// check if its query or procedure.
		switch (constructorCategory) {		
		case xqySqlConstructor: {
				return executeQueryStatement(paramElement, meteDataElement,FIRST_TIME);
			}			
		case xqyRpcConstructor: {
				return executeProcedureStatement(paramElement, meteDataElement,FIRST_TIME);
			}
		default: {
				Trace.trace("execute()","Problem with Java Objects",4);
				return FAILED;			
			}
		}// switch

	}
	
	/**
	 * Execute method for 'query' type of statement. ie., PreparedStatement.execute().
	 * @param paramElement
	 * @param meteDataElement
	 * @param firstTime says, whether this is the first time, an execution is being attempted.
	 * @return Success / Failure [ex. network error]
	 */
	private int executeQueryStatement(int paramElement, int meteDataElement,boolean firstTime){
		
		int ret = FAILED;
		
		// check for NEtwork failure., and take necessary steps.
		if ((firstTime) && (xqyDoc.getConnectedTime() > preparedTime)) {
			
			if (handleNetworkFailure(paramElement, meteDataElement, REPREPARE_REEXECUTE, null) >= SUCCESS)
				return 1;
			
		}			

		try {
			if (paramElement != 0) {
				if (setQueryParameters(paramElement) == SUCCESS) {
					dbResultSet = dbQuery.executeQuery();
					ret = getQueryMetaData(meteDataElement);
					if (ret >= SUCCESS) {
						justPrepared = false;  // can clear the justPrepared Flag.
					}
					// get that first row. and make sure that there is data present.
					if (dbResultSet.next())
						endOfSet = false;
					else {
						endOfSet = true;
						Trace.trace("executeQueryStatement()", "End of ResultSet", 1);
						// With no rows, the set is closed at once. endOfSet makes later fetch
						// calls return 1 without touching the closed set.
						closeResultSet();
					}
				}
			}
			else { // in case of query with out any input parameters.
				dbResultSet = dbQuery.executeQuery();
				ret = getQueryMetaData(meteDataElement);
				if (ret >= 0 ) {
					justPrepared = false;  // can clear the justPrepared Flag.
				}
				// make sure that there is data present.
				if (dbResultSet.next())
					endOfSet = false;
				else{
					endOfSet = true;
					Trace.trace("executeQueryStatement()", "End of ResultSet", 1);
					closeResultSet();
				}
			}
		}  catch(SQLException sqlExc) {
			queryError	= sqlExc.toString();
			if(firstTime)	{
				// Only the first attempt may reconnect, re-prepare and re-execute. The retry path
				// passes firstTime false, so there is at most one retry.
				ret = handleNetworkFailure(paramElement, meteDataElement, RECONNECT_REPREPARE_REEXECUTE, sqlExc);
			}
			else
				ret = FAILED;
		}
		
		return ret;
	}

	private int setQueryParameters(int paramElement) throws SQLException
	{
		int ret = FAILED;
		int ordinal =0;
		String nullAttribute = null;
		String data = null;
		
		try{
			//Check if it is the first time to execute this query Object in the current Connection Object.
			if(justPrepared){
				if(populateParameterDataTypes(paramElement)<0)
					return FAILED;
			}//if

			//Clear all the previously set parameters
			dbQuery.clearParameters();
			int currentParameter = Node.getFirstChild(paramElement); 
			for(ordinal=1; currentParameter!=0; 
				currentParameter = Node.getNextSibling(currentParameter), ordinal++) {
					
				data = null;
				nullAttribute = null;
			
				data = Node.getData(currentParameter);
				nullAttribute = Node.getAttribute(currentParameter,"null");
				// An attribute null="true", missing text or empty text all bind SQL NULL. An empty
				// string can therefore never be passed as a value.
				if((nullAttribute != null && nullAttribute.equals("true")) || data == null || data.length() == 0){
					dbQuery.setNull(ordinal,parameterDataTypes[ordinal-1]);
				}
				else {
					setPreparedStatementParameter(dbQuery,data,parameterDataTypes[ordinal-1],ordinal);
				}
		         	
			}// for
			ret = SUCCESS;
			
		}// try
		catch(SQLException sqlException)
		{
			// SQL errors are passed on so that the caller's network-failure handling can see them.
			// Other errors, such as number parse failures, become FAILED here.
			throw sqlException;
		}
		catch(Exception exception)
		{
			ret = FAILED;
			// Clearing the types makes sure they are not reused after a failed binding.
			parameterDataTypes = null;
			
			queryError = exception.getMessage();
			Trace.trace("setQueryParameters()"," FAILED exception is "+queryError,4);
		}

		return ret;
	}
	/**
	 * This method is to get the ResultSet MetaData and insert them into the configuration tree of the requestObject.
	 * @param metaDataElement XML node of the request object to be filled with resultSet metaData information.
	 * @return 1 when the metaData is read, 0 when the query was already prepared, -1 on failure.
	 */
	private int getQueryMetaData(int metaDataElement){
		
		int ret = FAILED;
		int numberOfColumns = 0;
		int tuple = 0;
		// Check if this resultSet is the first query.
		if (!justPrepared)
			return SUCCESS; // incase of already prepare queries.
		else {
			// when executing a query, with different parameters. it might cause WCP_E_FIELD_NOT_FOUND.
			// in order to avoid it, empty the prevMetaData, that might get reset.
			try{
				// Old tuples are removed first because the column set can differ after a
				// re-prepare. If the element has no children, the exception is ignored.
				Node.delete(Node.getFirstChild(metaDataElement), 0);
			}
			catch(Exception exp){
				// ignore, may be because its already empty.
			}
			try {
				ResultSetMetaData resultSetMetaData =  dbResultSet.getMetaData();
				Trace.trace("getQueryMetaData()", "Getting query metadata", 1);
				numberOfColumns = resultSetMetaData.getColumnCount();
				numColumnsRetreivable = numberOfColumns;
				columnNamesBuffer = new String[numberOfColumns];
				columnTypeNamesBuffer = new String[numberOfColumns];
				columnSqlType = new int[numberOfColumns];
				columnTableNamesBuffer = new String[numberOfColumns];
				selectTableNames = null;
				selectTableNodes = null;
				numTablesInSelect = 0;
				// application data types
				splDBType = new int[numberOfColumns];
				int aliasCount = 0, dataType = 0;
				String columnName =null, columnTableName = null, dbTypeName = null;
				for(int columnOrdinal=1; columnOrdinal<=numberOfColumns; columnOrdinal++) {
					tuple =   Node.createElement("tuple",metaDataElement);
					
					columnName = resultSetMetaData.getColumnName(columnOrdinal);
					// Nameless columns and expression columns, those containing "(", get generated
					// names: "alias", then "alias1", "alias2" and so on, so the XML element names
					// stay valid and distinct.
					if ((columnName == null) || ((columnName != null) && (columnName.trim().length() == 0)) || ((columnName != null) && (columnName.indexOf("(") != -1))) {
						if (aliasCount > 0 )
							columnName = "alias"+aliasCount ;
						else
							columnName = "alias";
						
						aliasCount++;
					}
					columnNamesBuffer[columnOrdinal - 1] = columnName;
					
					Node.createTextElement("DBCOLUMN_NAME",columnName, tuple);
					columnName = null;
					
					dataType = resultSetMetaData.getColumnType(columnOrdinal);

					// Oracle DATE columns are handled as TIMESTAMP.
					if (xqyDoc.getDatabase() == 3 && dataType == Types.DATE) {
						dataType = Types.TIMESTAMP;
					} 
					columnSqlType[columnOrdinal - 1] = dataType;

					Node.createTextElement("DBCOLUMN_TYPE",String.valueOf(dataType), tuple);
					
					dbTypeName = resultSetMetaData.getColumnTypeName(columnOrdinal);
					splDBType[columnOrdinal - 1] = _getSplDBTypeFromName( xqyDoc.getDatabase(), dbTypeName);
					
					Node.createTextElement("DBCOLUMN_DBTYPE_NAME",dbTypeName, tuple);

					columnName =  XqyJdbcXqyDocument.db2XmlDataType(xqyDoc.getDatabase(), dataType, dbTypeName, false);
					columnTypeNamesBuffer[columnOrdinal - 1] = columnName;
					Node.createTextElement("DBCOLUMN_TYPE_NAME",columnName, tuple);
					columnName = null;
					
					// Drivers may not support table, catalog or schema lookup. If the lookup
					// fails, columnTableName keeps null, and the buffer below stores "".
					try {
						columnTableName = resultSetMetaData.getTableName(columnOrdinal);
						columnName = resultSetMetaData.getCatalogName(columnOrdinal);
						Node.createTextElement("DBCOLUMN_BASECATALOGNAME",columnName, tuple);
						columnName = resultSetMetaData.getSchemaName(columnOrdinal);
						Node.createTextElement("DBCOLUMN_SCHEMANAME",columnName, tuple);
					} catch (Exception sqlExc) {
						// ignore, not every driver supports these methods.
					}
					Node.createTextElement("DBCOLUMN_BASETABLENAME",columnTableName, tuple);

					// An empty table name means the column is later placed under the row's parent
					// node and not under a table node.
					if ((columnTableName != null) && ((columnTableName != null) && (columnTableName.trim().length() != 0)))
						columnTableNamesBuffer[columnOrdinal - 1] = columnTableName;
					else
						columnTableNamesBuffer[columnOrdinal - 1] = "";
					columnTableName = null;
					
					try {
					    Node.createTextElement("DBCOLUMN_PRECISION", String.valueOf(resultSetMetaData.getPrecision(columnOrdinal)), tuple);
					    Node.createTextElement("DBCOLUMN_SCALE", String.valueOf(resultSetMetaData.getScale(columnOrdinal)), tuple);
					} catch (Exception sqlExc) {
						// ignore, not every driver supports these methods.
					}
					
				}//for
			ret = 1;
			} catch(Exception exp){
				queryError = exp.toString();
				Trace.trace("getQueryMetaData()"," FAILED exception is "+queryError,4);
				ret = FAILED;
			}
		}
		
		return ret;
	} 
	
	/**
	 * This method is to get the datatype of all the questionmarks. 
	 * @param paramElement int node element
	 * @return 0
	 */
	private int populateParameterDataTypes(int paramElement) throws Exception{
	
		Trace.trace("populateParameterDataTypes()","Trying to determine the parameter data-types",1);
		
		int numQueryParameters = Node.getNumChildren(paramElement);
		int ordinal = 0;
		parameterDataTypes = new int[numQueryParameters];
		String tableName = null;
		String fieldName = null;
		String xmlType = null;
		String ddAttribute = null;
		int separator = -1;
		
		// Parameter type is chosen in this order: the "dt" attribute, then the "dd" reference
		// ("table.field", or "table" with the element name as the field), and VARCHAR otherwise.
		for (int currentParameter = Node.getFirstChild(paramElement); currentParameter!=0; 
			currentParameter = Node.getNextSibling(currentParameter),ordinal++) {
			
			xmlType = Node.getAttribute(currentParameter,"dt");
			if (xmlType == null || xmlType.length()== 0) {
				ddAttribute = Node.getAttribute(currentParameter,"dd");
				if (ddAttribute != null && ddAttribute.length() != 0) {
					// Try to read the central ddef
					separator = ddAttribute.indexOf(".");
					if (separator != -1) {
						tableName  = ddAttribute.substring(0, separator);
						fieldName = ddAttribute.substring(separator + 1);
					} else {
						tableName  = ddAttribute;
						fieldName = Node.getName(currentParameter);
					}
					parameterDataTypes[ordinal] = getSqlTypeFromDD(tableName, fieldName);
				} else {
					parameterDataTypes[ordinal] = Types.VARCHAR;
				}
			} else {
				parameterDataTypes[ordinal] = getSqlTypeFromDt(xmlType);
			}
			tableName = xmlType = null;
		}
		
		return SUCCESS;		
	}
	
	/**
	 * routine called by populateParameterDataTypes method
	 */
	private int getSqlTypeFromDD(String tableName, String fieldName) throws Exception {

		DatabaseMetaData databaseMetaData = dbQuery.getConnection().getMetaData();
		// Both names are unquoted SQL names, folded to the case the database stores them in. The
		// table name is matched as a pattern in any catalog or schema. The first row whose
		// COLUMN_NAME equals the folded fieldName decides the type.
		if (databaseMetaData.storesLowerCaseIdentifiers()) {
			tableName = tableName.toLowerCase(Locale.ROOT);
			fieldName = fieldName.toLowerCase(Locale.ROOT);
		} else if (databaseMetaData.storesUpperCaseIdentifiers()) {
			tableName = tableName.toUpperCase(Locale.ROOT);
			fieldName = fieldName.toUpperCase(Locale.ROOT);
		}
		ResultSet rsColumns = databaseMetaData.getColumns(null, null, tableName, null);
		int sqlType = Types.NULL;
		boolean columnFound = false;
		
		while (rsColumns.next()) {
			if (!rsColumns.getString("COLUMN_NAME").equals(fieldName))
				continue;
			sqlType = rsColumns.getShort("DATA_TYPE");
			// Oracle DATE is handled as TIMESTAMP
			if (xqyDoc.getDatabase() == 3 && sqlType == Types.DATE)
				sqlType = Types.TIMESTAMP;
			columnFound = true;
			break;
		} 
		rsColumns.close();
		
		if (columnFound)
			return sqlType;
		
		// An unknown column falls back to VARCHAR instead of failing.
		return Types.VARCHAR;
	}// getSqlTypeFromDD
	
	/**
	 * routine called by populateParameterDataTypes method
	 * @param pDt String data type of the questionmarks from the dt attribute
	 * @return the java.sql.Types value for the data type
	 */
	int getSqlTypeFromDt(String pDt) throws Exception {
        int length = pDt.length();
        if(length == 0)
        	throw new Exception("Could not recognize the value in the dt attribute");
        switch(pDt.charAt(0))
        {
        	case 'b' : // boolean, bin.base64
        		if(pDt.compareTo("boolean")==0)
        			return Types.BIT;
        		if(pDt.compareTo("bin.base64")==0)
        			return Types.BINARY;
        		
        		break;
        		
        	case 'i' : // i1, i2, i4, i8, int
        		// Any 'i' value that is not two characters must be exactly "int". For example,
        		// "i16" throws an exception.
        		if (length != 2) { // int
        			if (pDt.compareTo("int")==0)
        				return Types.INTEGER;
        			else
        				throw new Exception("Could not recognize the value in the dt attribute");
        		}

        		// i1 , i2, i4, i8 
        		switch(pDt.charAt(1))
        		{
        		case '1' :
        		case '2' :
        			return Types.SMALLINT;
        		case '4' :
        			return Types.INTEGER;
        		case '8' :
          			return Types.BIGINT;
          		default :
          			throw new Exception("Could not recognize the value in the dt attribute");
        		}

        	case 's' : // string
        		if(pDt.compareTo("string")==0)
        			return Types.VARCHAR;
        		else
        			throw new Exception("Could not recognize the value in the dt attribute");
        			
        	case 'r' : // r4, r8
        		if (length == 2) {
        	        switch(pDt.charAt(1))
        	        {
        	        case '4' :
        	        	return Types.REAL;
        	        case '8' : 
        	        	return Types.FLOAT;
        	        default :
        	        	break;
        	        }
        		}
        		break;
        	case 'u' : // ui1, ui2, ui4, ui8
        		if (pDt.charAt(1) != 'i' || length != 3)
        			throw new Exception("Could not recognize the value in the dt attribute");
        		switch(pDt.charAt(2))
        		{
        			// Unsigned types map to the signed type of the same width. Large unsigned
        			// values can go beyond that range.
        			case '1': // u1 values are considered as TINYINT.
        				return Types.TINYINT;
        			case '2' :
        				return Types.SMALLINT;
        			case '4' :
        				return Types.INTEGER ;
        			case '8':
        				return Types.BIGINT ;
        			default	:
        				break;
        		}
        		throw new Exception("Could not recognize the value in the dt attribute");
        		
        	// "fixed" and any other name starting with 'f' are bound as strings.
        	case 'f' : // fixed is passed as VARCHAR
        		break;
        			
        	case 'd' : // dateTime, dateTime.tz, date
    			if (pDt.compareTo("dateTime")==0)
    				return Types.TIMESTAMP;
    			if (pDt.compareTo("dateTime.tz")==0)
    				return Types.TIMESTAMP;
    			if (pDt.compareTo("date")==0)
    				return Types.DATE;
    			
        	case 't' : // time, time.tz
    			if (pDt.compareTo("time")==0)
    				return Types.TIME;
    			if (pDt.compareTo("time.tz")==0)
    				return Types.TIME;
    		default:
    			break;
    		
        }//switch
        
        return Types.VARCHAR;

	}// getSqlTypeFromDt
	
	/**
	 * setPreparedStatementParameter- generic method to set the parameter to get appropriate data type
	 * @param statement PreparedStatement object
	 * @param data String data of the questionmark from the call to be set in PreparedStatement
	 * @param dataType int data type of the above data
	 * @param ordinal int position of the questionmark 
	 */
	private int setPreparedStatementParameter(PreparedStatement statement, String data, int dataType, int ordinal) throws SQLException {
		
		int ret = FAILED;
		
		java.sql.Date sqlDate_;
		switch (dataType)
		{
			
			case Types.BIT:
			{
				// Only the exact words "true" and "false", with spaces trimmed, become 1 and 0.
				// Any other text is passed as a string for the driver to convert.
				if(data.trim().equals("true"))
					statement.setShort(ordinal,(short)1);
				else if(data.trim().equals("false"))
					statement.setShort(ordinal,(short)0);
				else // data comes in as is and is not checked.
					statement.setString(ordinal,data);
				break;
			}				
			case Types.SMALLINT :
			case Types.BIGINT :
			case Types.INTEGER :
			{
				// All integer widths are bound through setLong, so range checks for SMALLINT and
				// INTEGER are left to the driver.
				statement.setLong(ordinal,Long.parseLong(data));
				break;
			}				
			case Types.DATE :
			{
				sqlDate_ = java.sql.Date.valueOf(data);
				statement.setDate(ordinal,sqlDate_);
				break;
			}				
			case Types.TIME :
			{
				statement.setTime(ordinal,java.sql.Time.valueOf(data));
				break;
			}				
			case Types.TIMESTAMP :
			{
				// The ISO form "yyyy-mm-ddThh:mm:ss" is turned into the JDBC escape form by
				// replacing 'T' with a space. For example, "2000-01-02T03:04:05" becomes
				// "2000-01-02 03:04:05".
				data = data.trim().replace('T',' ');
				statement.setTimestamp(ordinal,java.sql.Timestamp.valueOf(data));
				break;
			}				
			case Types.FLOAT :
			case Types.DOUBLE :
			case Types.REAL :
			{
				statement.setDouble(ordinal,Double.parseDouble(data));
				break;
			}				
			case Types.DECIMAL :
			{
				statement.setBigDecimal(ordinal,new BigDecimal(data));
				break;
			}				
			default:
				statement.setString(ordinal,data);
				break;
		}
		ret = SUCCESS;
		
		return ret;
	}//setPreparedStatementParameter

	/**
	 * This method is to execute the procedure and keep the resultSet returned by it, if any.
	 * Runs only in case of Stored Procedures.
	 */
	private int executeProcedureStatement(int paramElement,int meteDataElement,boolean firstTime)
	{
		int ret = FAILED;
				
		// check for NEtwork failure., and take necessary steps.
		if ((firstTime) && (xqyDoc.getConnectedTime() > preparedTime)) {
			if (handleNetworkFailure(paramElement, meteDataElement, REPREPARE_REEXECUTE, null) >= SUCCESS)
				return SUCCESS;
			
		}			
		
		try{
			int noParms = Node.getNumChildren(paramElement);
			// Procedure metadata is read only when the request has parameters. With no parameters,
			// the procedure runs without binding.
			if ((noParms == 0) || (getProcedureMetaData(noParms,meteDataElement) ==SUCCESS)) {
				
				if (noParms == 0 || setProcedureParameters(paramElement) == SUCCESS) {
					// database 8 uses executeQuery(), others use execute() and take the resultSet if any.
					if (xqyDoc.getDatabase() == 8)
						dbResultSet = dbProcedure.executeQuery();
					else {
						if (dbProcedure.execute())
							dbResultSet = dbProcedure.getResultSet();
						else
							dbResultSet = null;
					}
					ret = SUCCESS;
					
				}// if setProc params
			} // if get proc metaData			
		} //try
		catch(SQLException sqlExc)
		{
				String exception = sqlExc.toString();
				// SQL state 'JZ0R2' is not treated as an error.
				if(exception.indexOf("JZ0R2") != -1)	
					ret = SUCCESS;
				else {					
					queryError = sqlExc.toString();
					if(firstTime)	{
						ret = handleNetworkFailure(paramElement, meteDataElement, RECONNECT_REPREPARE_REEXECUTE, sqlExc);
					}
			}
		}
		
		return ret;
	}
	
	/**
	 * This method is to set the input parameters to the CallableStatement and to register
	 * the parameters that could be modified by the Procedure.
	 */
	int setProcedureParameters(int paramElement) throws SQLException
	{
		int paramOrdinal = 1;
        String paramData = null;
		short dataType =0;
        short columnType = 0;
        try{
        	dbProcedure.clearParameters();
        }
        catch(SQLException sqlException)
        {
        	// ignore
        }
        for(int currentParam = Node.getFirstChild(paramElement); currentParam!=0; 
    			currentParam = Node.getNextSibling(currentParam))
    	{
        	// The types come from getProcedureMetaData by position. This assumes request children
        	// are in the same order as the columns the driver returns.
        	dataType = (short)parameterDataTypes[paramOrdinal-1];
        	columnType = (short)IOTypes[paramOrdinal-1];
        	// A mode of 0 from the metadata is replaced by the request's "ct" attribute.
        	if (columnType == 0) {
        		String pCt = Node.getAttribute(currentParam, "ct");
        		columnType = getColumnTypeFromCt(pCt);
        	}
			
        	paramData = null;
        	String nullAttribute = null;
        	
        	switch(columnType)
        	{
        		case ParameterMetaData.parameterModeIn:
					{
						paramData = Node.getData(currentParam);
						nullAttribute = Node.getAttribute(currentParam,"null");
						if((nullAttribute != null && nullAttribute.equals("true")) || paramData == null || paramData.length() == 0){
							dbProcedure.setNull(paramOrdinal,dataType);
						}
						else
							setPreparedStatementParameter(dbProcedure,paramData,dataType,paramOrdinal);
						break;
					}

        		case ParameterMetaData.parameterModeOut:
					{
						dbProcedure.registerOutParameter(paramOrdinal,dataType);
						break;
					}

        		// INOUT parameters are both registered for output and bound with their input
        		// value.
        		case ParameterMetaData.parameterModeInOut:
					{
						dbProcedure.registerOutParameter(paramOrdinal,dataType);
						// register out parameter for type out as well, in and out.

						paramData = Node.getData(currentParam);
						nullAttribute = Node.getAttribute(currentParam,"null");
						if((nullAttribute != null && nullAttribute.equals("true")) || paramData == null || paramData.length() == 0){
							dbProcedure.setNull(paramOrdinal,dataType);
						}
						else
							setPreparedStatementParameter(dbProcedure,paramData,dataType,paramOrdinal);
						break;
					}
					
        		// The return-value column is registered as an output. Result columns and unknown
        		// modes are neither bound nor registered.
        		case DatabaseMetaData.procedureColumnReturn : {
        			dbProcedure.registerOutParameter(paramOrdinal, dataType);
        			break;        	
        		}        		

        	}
			paramOrdinal++;

    	}// for

		return SUCCESS;
	}// setProcedureParameters
	
	
	/**
	 * Gets the parameter meta data of the Procedure and stores the IO and data types of its parameters.
	 */
		private int getProcedureMetaData(int noParms, int metaDataElement) throws SQLException{
			
			ResultSet paramResultSet = null;

			DatabaseMetaData dbMetaData = xqyDoc.getMetaData();

			// catalogName and schemaName are set only for database 3 in setProcedureInfo.
			// Otherwise they stay null, which means the lookup does not filter on them.
			paramResultSet = dbMetaData.getProcedureColumns(catalogName,schemaName,procedureName,null);

			short paramType = 0, dataType = 0;
			Document xmlDocument = Node.getDocument(metaDataElement);
			int ordinal = 0, tuple = 0;

			try{
				Node.delete(Node.getFirstChild(metaDataElement),0); 
			}
			catch(Exception exp){
				// Ignore
			}

			// The arrays are sized by the request's parameter count. If the driver reports more
			// columns, the index goes out of range and the method returns FAILED.
			IOTypes = new int[noParms];
			parameterDataTypes = new int[noParms];
			try {

			while(paramResultSet.next())
			{
				
				tuple =   xmlDocument.createElement("tuple",metaDataElement);
				xmlDocument.createTextElement("PROCEDURE_NAME",removeNonXmlSymbols(paramResultSet.getString("PROCEDURE_NAME")), tuple);
				xmlDocument.createTextElement("COLUMN_NAME",removeNonXmlSymbols(paramResultSet.getString("COLUMN_NAME")), tuple);

				// COLUMN_TYPE int => kind of column/parameter:
				paramType = paramResultSet.getShort("COLUMN_TYPE");
				IOTypes[ordinal] = paramType;
            	
				dataType = paramResultSet.getShort("DATA_TYPE");
				parameterDataTypes[ordinal] = dataType;
				xmlDocument.createTextElement("COLUMN_TYPE", String.valueOf(paramType),tuple);
				xmlDocument.createTextElement("DATA_TYPE", String.valueOf(dataType),tuple);
				
				ordinal++;
				
			}// while
			}
			catch(Exception exp){
				queryError = exp.toString();
				Trace.trace("getProcedureMetaData()","Failed.Either,number of parameters were wrong or metadata could not be obtained. "+queryError,4);
				return FAILED;
			}
			finally {
				if (paramResultSet != null) {
					paramResultSet.close();
					paramResultSet = null;
				}
			}

				return SUCCESS;
	}//getProcedureMetaData
	
		
	private String removeNonXmlSymbols(String tagValue){
		String tagValueNoSymbols = null;

		if(tagValue != null)
		{
			int length = tagValue.length();
			char[] valArray = new char[length];
			tagValue.getChars(0, length, valArray, 0);
			
			// Every '@' is dropped, and the text is cut at the first ';'. For example, "@p1;1"
			// becomes "p1".
			int index = 0, aChar;
			for(aChar = 0; aChar < length; ++aChar){
				if(valArray[aChar] == '@')// '@' is skipped.
					continue;
				if(valArray[aChar] == ';'){
					break;  // once observed , break operation.
				}
                valArray[index] = valArray[aChar];
                ++index;
			}
			// If no characters remain, such as an input starting with ';', the unchanged input is
			// returned.
			if(index >0)
				tagValueNoSymbols = String.valueOf(valArray,0,index);
			else
				tagValueNoSymbols = tagValue;

		}
		else
			tagValueNoSymbols = "";
		
		return tagValueNoSymbols;
	}
	/**
	 * level is a bit mask: RECONNECT is 1, REPREPARE is 2 and REEXECUTE is 4. The steps run in
	 * that order, and each completed step subtracts its bit. For example, 7 becomes 6 after
	 * reconnecting and 4 after re-preparing, and then execution is retried. When sqlException is
	 * null, the failure is taken as already known and is not checked against the connection.
	 */
	private int handleNetworkFailure(int paramElement, int metaDataElement, int level, SQLException sqlException) {

		int ret = FAILED; 
		
		// check if  this network exception is true.
		if ((sqlException != null) && (!xqyDoc.isNetworkFailure(sqlException)))
			return FAILED;
		
		Trace.trace("handleNetworkFailure()", " Identified Network failure level='"+level+"'", 3);
		
		// A level of 0 only records the connection error and returns SUCCESS. It is used on close
		// and fetch paths, where no retry is possible.
		if (level == 0) { // 0001
			queryError = "WCP_E_CONNECTION_FAILED";
			ret = SUCCESS;
		} // 0001

		if ((RECONNECT_REPREPARE == level) || (RECONNECT_REPREPARE_REEXECUTE == level)) { // 0011, 0111
			// try to reconnect to the database.
			if (!xqyDoc.reConnect()) {
				Trace.trace("handleNetworkFailure()", " Could not connect to database. Exiting", 5);
				queryError = "WCP_E_CONNECTION_FAILED";
				return FAILED;
			}
			level -= RECONNECT;
		}	// 0011 or 0111
		// now the connection is created back to the database.
		
		if ((REPREPARE == level) || (REPREPARE_REEXECUTE == level)) { // 0010, 0110
			// re-prepare the query to the database.
			if (prepare(!FIRST_TIME) < SUCCESS) {
				return FAILED;
			}
			level -= REPREPARE;
		}	// 0010 || 0110
		// reprpapre query done.
		
		if ((REEXECUTE == level)) { // 0100
			// execute is called once again.
			if (constructorCategory == xqySqlConstructor)
				ret = executeQueryStatement(paramElement, metaDataElement,!FIRST_TIME);
			else
				ret = executeProcedureStatement(paramElement, metaDataElement,!FIRST_TIME);
		} // 0100
		else
			ret = SUCCESS;
		
		// depebding on the value from above ops, return either SUCCESS or FAILED
		return ret;
	}
	
	protected void finalize(){
		Trace.trace("finalize()","A QueryObject is GarbageCollected",1);
	}

	/**
	 * closeStatement() Closes the resultSet, statement/procedure in this particular query object.
	 * @return Success if everything goes fine, on the contrary Failure.
	 */
	 
	public int closeStatement(){
		int ret = FAILED;
		try
		{
			// close all the resources. statement is present, then resultSet is there.
			closeResultSet();
			switch(constructorCategory) {
			case xqySqlConstructor: {
				dbQuery.close();
				}
				break;
			case xqyRpcConstructor: {
				dbProcedure.close();
				}
				break;
			}
			ret = SUCCESS;
		}
		catch (SQLException sqlException)
		{
			// check if  this network exception is true. If yes, then handle it.
			if (handleNetworkFailure(0, 0, 0, sqlException) == SUCCESS) {
				Trace.trace("closeStatement()", "WCP_E_CONNECTION_FAILED, connection failure.'"+sqlException.toString()+"'", 4);
			}
			else {
				queryError = queryError + sqlException.getMessage();
				Trace.trace("closeStatement()", "Error while closing the statement "+queryError, 3);
			}

		}
		catch (Exception exception)
		{
			queryError = queryError + exception.getMessage();
			Trace.trace("closeStatement()", "Error while closing the statement "+queryError, 3);
		}
		return ret;
	}

	/**
	 * closeResultSet() Closes the resultSet in this particular query object.
	 * @return Success if ResultSet is closed properly, Failure incase of SQL Exception.
	 */
	 
	public int closeResultSet(){
		int ret =  FAILED;
		try{
			if (dbResultSet != null)
				dbResultSet.close();
			ret = SUCCESS;
		}
		catch (SQLException sqlException)
		{
			// check if  this network exception is true. If yes, then handle it.
			if (handleNetworkFailure(0, 0, 0, sqlException) == SUCCESS) {
				Trace.trace("closeResultSet()", "WCP_E_CONNECTION_FAILED, connection failure."+sqlException.toString(), 4);
			}
			else {
				queryError = queryError + sqlException.getMessage();
				Trace.trace("closeResultSet()", "Error while closing the statement. "+queryError, 4);
			}
		}		
		return ret;
	}
	
	/**
	 * Getter method to get the latest error occured in this object.
	 * @return String error occured in this object
	 */
	public String getError(){		
		
		String errorString = null;
		
		try {
			errorString = queryError;
		}
		catch(Exception exception)
		{
			Trace.trace("getError()"," FAILED to return Error",3);
		}
		return errorString;
	}	

	/**
	 * Formats the resultSets and the out parameters of a procedure call into the target node.
	 */
	public int xqyJdbcFormatRPC(int paramMeta, int params, int layoutNode, int target) {
		String tableTag = null;
		docContext = Node.getDocument(target);
		resultSetTableCount = 0;
		// The first child of the layout names the table element for the first result set. An
		// unnamed child switches to the names "TABLE", "TABLE1", "TABLE2" and so on.
		if (layoutNode != 0) {
			int nextTableNode = Node.getFirstChild(layoutNode);
			tableTag = Node.getName(nextTableNode);
			if ((tableTag == null) || (tableTag.trim().length() == 0)) {
				tableTag = "TABLE";
				resultSetTableCount = 1;
			}
			if (nextTableNode != 0)
				layoutNode = nextTableNode;
		}

			//Format Results Set back to client
		if (xqyJdbcFormatRPCResultSet(tableTag, layoutNode, target) < 0) {
			errors = true;
			queryError = queryError+"Failed to Foramt  resultSet from RPC.";
			Trace.trace("xqyJdbcFormatRPC()", "Error in Getting and Formatting resultset from RPC. "+queryError, 4);
		}

		// Output parameters are formatted only after all result sets have been read without error.
		if  (!errors)  {
			//Format the out Parameters			
			if (params != 0 && Node.getNumChildren(params) > 0) 
				formatRPCParameters(paramMeta, params, layoutNode, target);
		}
		Trace.trace("xqyJdbcFormatRPC()","Foramatting RPC results",1);
	
       return 0;
	} // xqyJdbcFormatRPC

	
	
	private int xqyJdbcFormatRPCResultSet(String tableNode, int layoutNode, int target) {
	    int innerOld = 0;

		if (dbResultSet == null)
			return SUCCESS;
		
		try{
			
			if (dbResultSet != null) {
				Trace.trace("xqyJdbcFormatRPCResultSet()","Formatting ResultSet in  RPC",1);
				while (!errors && dbResultSet.next())	{				
				
					// Without a layout, all rows of all result sets go into one shared
					// tuple/old/rowset element. With a layout, each row gets its own tuple.
					if (tableNode == null) {
						if (innerOld == 0) {
							int tuple = docContext.createElement("tuple", target);
							int old = docContext.createElement("old", tuple);
							innerOld  = docContext.createElement("rowset", old);
						}
						int row = docContext.createElement("row", innerOld);
						
						if (xqyJdbcRPCFormatRow(row) < 0){
							errors = true;
							break;
						}
					}
					else {
						int tuple = docContext.createElement("tuple", target);
						int old = docContext.createElement("old", tuple);
						int row = docContext.createElement(tableNode, old);						
												
						if (xqyJdbcRPCFormatRow(row) < 0){
							errors = true;
							break;
						}
					}
				} // while
				
				
				if (!errors) {
					// Further result sets are handled by recursion, taking the next layout
					// sibling's name or the next "TABLE<n>" name. Each extra result set adds one
					// call level.
					if (dbProcedure.getMoreResults()) {
						Trace.trace("xqyJdbcFormatRPCResultSet()", "More ResultSets in  RPC", 1);
						dbResultSet.close();
						dbResultSet = dbProcedure.getResultSet();
						if (layoutNode != 0) {
							if (resultSetTableCount > 0) { 
								tableNode = "TABLE".concat(String.valueOf(resultSetTableCount)) ;
								++resultSetTableCount;
							}
							else {
								int nextTableNode = Node.getNextSibling(layoutNode);
								tableNode = Node.getName(nextTableNode);
								if ((tableNode == null) || (tableNode.trim().length() == 0)) {
									tableNode = "TABLE";
									++resultSetTableCount;
								}
								if (nextTableNode != 0)
									layoutNode = nextTableNode;
							}
						}
						if (xqyJdbcFormatRPCResultSet(tableNode, layoutNode, target) < 0)
							errors = true;
					}
				} // if
			} // resultSet !=null

		}//try
		
		catch (Exception excepn) {
			errors = true;
			queryError = queryError + excepn.getMessage() + ".";
		}
		
		if (errors)
			return FAILED;
	
        return SUCCESS;
	}
	
	
	
	
	private int xqyJdbcRPCFormatRow(int row) {
		int columnCount = 0, aliasCount = 0, columnOrdinal = 1;

		try {
				
			columnCount = dbResultSet.getMetaData().getColumnCount();
			for (; columnOrdinal <= columnCount; columnOrdinal++)	{
				String sqlColumnName = dbResultSet.getMetaData().getColumnName(columnOrdinal);
				if ((sqlColumnName == null) || ((sqlColumnName != null) && (sqlColumnName.trim().length() == 0))) 
				{
					if (aliasCount > 0 ) {
						sqlColumnName = "alias"+aliasCount ;
					}
					else
						sqlColumnName = "alias";
					aliasCount++;
				}
				if (xqyJdbcForamatColumn(columnOrdinal, row, 0, null, sqlColumnName) < 0){ // sqlType unknown. 
					errors = true;
					queryError = queryError + "Failed to format column .";
					break;
				}
			}
		}
		catch (Exception excepn) {
			errors = true;
			queryError = queryError + excepn.getMessage();
		}
		
		
		if (errors)
			return FAILED;
        return SUCCESS;
	}

	/**
	 * xqyJdbcGetNextRows() - skips the rows of the ResultSet that are already fetched.
	 * @return returns 1 if there are no more records to be fecthed, -1 on errors, else 0.
	 */
	public int xqyJdbcGetNextRows(int numRowsRetrieved, int numRowsToRetrieve, String aclStatus){
    
		int rowCount = 0;
		// This is a per-column flag string, indexed by column. Query columns are written only
		// where the flag is '0'.
		char[] aclStatusForColumnTemp = aclStatus.toCharArray();
		aclStatusForColumn = aclStatusForColumnTemp;
		// READYFY for next loop of 'next' records.
		errors = false;    
		queryError = null;
		docContext = null;
    
		// check if the set from where this record should come from is present, or not.
		if (endOfSet) {
			Trace.trace("xqyJdbcGetNextRows()","End of ResultSet, before skipping",1);
			return 1;
		}
    
		// Now, skip the already retrieved rows.
		if (numRowsRetrieved > 0) {
			Trace.trace("xqyJdbcGetNextRows()","Skipping '" + numRowsRetrieved +"' rows.",1);
			while((!errors) && (rowCount < numRowsRetrieved)) {
				try{
					if (dbResultSet.next()) {
						
						// increment the the number of rows rteruteereved
						++rowCount;
						endOfSet = false;
					} else  { // End of ResultSet is come.

						endOfSet = true;
						Trace.trace("xqyJdbcGetNextRows()", "End of ResultSet, during skipping", 1);
						closeResultSet();
						return 1;
						
					}                
				} catch (SQLException sqlException) {
					errors = true;
					// check if  this network exception is true. If yes, then handle it.
					if (handleNetworkFailure(0, 0, 0, sqlException) == SUCCESS) {
						Trace.trace("xqyJdbcGetNextRows()", "WCP_E_CONNECTION_FAILED, Invalid DB ResultSet due to  connection failure", 4);
					}
					else {
						queryError = queryError + sqlException.getMessage() ;
						Trace.trace("xqyJdbcGetNextRows()", "Error while Skipping already fetched rows "+queryError, 4);
					}
					return FAILED;
					} // catach				
			}// rowcount
    	} // if
		else
			Trace.trace("xqyJdbcGetNextRows()", "No rows to skip.", 1);
    
		if (errors)
			return FAILED;
        return SUCCESS;
	}
	
	/**
	 * xqyJdbcFormatRow - method adds to the parent DOM object the next row from resultset returned by a  prepareCall()/prepareStatement()
	 * @param parent node element in which the tag column names along with their values are formatted out.
	 * @return returns 1 if the end of the resultSet is reached, -1 if an error occurs, else 0.
	 * It is auto incremental, by nature.
	 */
	char[] aclStatusForColumn;

	public int xqyJdbcFormatRow(int parent){	
		int columnCount = 0  ;
		int columnOrdinal = 1  ;
		
		int actualParent = parent;

		try{

			if (docContext == null)
				docContext = Node.getDocument(parent);
			
			
			if (!endOfSet) { // if true, this method is invoked after end of set is reached

				if (columnTableNamesBuffer.length != 0) {

					if (numTablesInSelect == 0) {
							// This is the number of table nodes: the parent plus its direct
							// children. Columns are placed under the node whose name equals the
							// column's base table name.
							numTablesInSelect = Node.getNumChildren(parent) + 1;//( child nodes + parent)
					}
				} else {
					numTablesInSelect = 0;
					actualParent = parent;
				}

				// Generate the avilable table names required for this resultSet.
				if (numTablesInSelect > 0) {
					// The names are stored once per result set, but the node handles are refreshed
					// on every row because each row has new nodes.
					if ((selectTableNames == null) || (selectTableNodes == null)) {
						selectTableNames = new String[numTablesInSelect];
						selectTableNodes = new int[numTablesInSelect];
						// fill the array
						selectTableNames[0] = Node.getName(parent);
						int currNode = Node.getFirstChild(parent);
						int index_ = 1;
						while (currNode != 0) {
							selectTableNames[index_++] = Node.getName(currNode);
							currNode = Node.getNextSibling(currNode);
						}
					}
					selectTableNodes[0] = parent;
					// fill the array -
					int currNode = Node.getFirstChild(parent);
					int index = 1;
					while (currNode != 0) {
						selectTableNodes[index++] = currNode;
						currNode = Node.getNextSibling(currNode);
					}// while
				}
				
				for (; columnOrdinal <= numColumnsRetreivable; ++columnOrdinal){
					// get the appropriate current Node, to insert column nodes into.
					if (numTablesInSelect > 0) {
						String tableName = columnTableNamesBuffer[columnOrdinal-1];
						int  index;
						for (index = 0; index < numTablesInSelect; ++index) {
							if (tableName.compareTo(selectTableNames[index]) == 0) {
								actualParent = selectTableNodes[index];
								index = -1;
								break;
							}
						}
						// A table name with no matching node puts the column under the parent.
						if (index != -1) {
							actualParent = parent;
							Trace.trace("xqyJdbcFormatRow", "Problems with Parent tag, Could not find tag '" + tableName + "'", 4);
						}
					} else {
						actualParent = parent;
					}
					
					if (xqyJdbcForamatColumn(columnOrdinal, actualParent, columnSqlType[columnOrdinal - 1], columnTypeNamesBuffer[columnOrdinal - 1], columnNamesBuffer[columnOrdinal - 1]) < 0)
						errors = true;
				}// for
			} // endOfSet
			else {
				Trace.trace("xqyJdbcFormatRow", "Problems with 'endOfSet'. Its already set to 'true'", 3);
			}

			// move to the next row and set 'endOfSet'.
			if (!dbResultSet.next()) {
				endOfSet = true;
				return 1;
			}
			else 
				endOfSet = false;
				
		}// try
		catch (SQLException sqlException) {
			errors = true;
			// check if  this network exception is true. If yes, then handle it.
			if (handleNetworkFailure(0, 0, 0, sqlException) == SUCCESS) {
				Trace.trace("xqyJdbcFormatRow()", "WCP_E_CONNECTION_FAILED, Invalid DB ResultSet due to  connection failure", 4);
			}
			else 
				queryError = queryError + sqlException.getMessage() ;
			
		}
		catch (Exception excepn) {
			errors = true;
			queryError =queryError + excepn.getMessage() ;
		}
	
		if (errors) {
			// On error the row's children are removed so that no partial row is left in the
			// output.
			Node.delete(Node.getFirstChild(parent),0);
			return FAILED;
		}
        return SUCCESS;	
	}
	
	private int xqyJdbcForamatColumn(int columnOrdinal, int currentNode, int sqlType,
			  String sqlTypeName, String colName) throws Exception {

		String paramValue = null;
		
		InputStream isStreamReader = null;
		Reader iReader = null;
		int columnNode = 0;
		int columnType = 0;
		String columnName = null, typeName = null;
		
		// get the data
		columnType = sqlType != 0 ? sqlType : dbResultSet.getMetaData().getColumnType(columnOrdinal);
		columnName = 	colName == null ?  dbResultSet.getMetaData().getColumnName(columnOrdinal) : colName;

		switch (columnType) {
		case Types.BIT: {
			int bitValue = dbResultSet.getShort(columnOrdinal);
			switch (bitValue) {
			case 0: {
				paramValue = "false";
				break;
			}
			case 1: {
				paramValue = "true";
				break;
			}
			default:
				paramValue = String.valueOf(bitValue);
			}
			break;
		}
				
			case Types.LONGVARBINARY :
			case Types.BINARY :
			case Types.BLOB :
			{
				isStreamReader = dbResultSet.getBinaryStream(columnOrdinal);
				if (!dbResultSet.wasNull()) {
					paramValue = readFromStream(isStreamReader, true);
					if (paramValue == null)
						errors = true;
				}
				break;
			} 
			case Types.LONGVARCHAR :
			case Types.CLOB :
			{
				// For database 5, LONG GRAPHIC columns are read as a string instead of a character
				// stream.
				if (xqyDoc.getDatabase() == 5) {
					boolean isVarGraphic = false;
					
					switch (constructorCategory) {
					case xqySqlConstructor : {
						if ( splDBType[columnOrdinal - 1] == DB2_LONGVARGRAPHIC )
							isVarGraphic = true;
					}
					break;
					case xqyRpcConstructor : {
						typeName =  dbResultSet.getMetaData().getColumnTypeName(columnOrdinal);
						if (_getSplDBTypeFromName(xqyDoc.getDatabase(), typeName) == DB2_LONGVARGRAPHIC)
							isVarGraphic = true;
					}
					}//switch
					
					if (isVarGraphic && !dbResultSet.wasNull()) {
						paramValue = dbResultSet.getString(columnOrdinal);
						paramValue = removeUnwantedChars(paramValue);
						break;
					}
				}
				iReader = dbResultSet.getCharacterStream(columnOrdinal);
				if (!dbResultSet.wasNull()) {
					paramValue = readFromReader(iReader);
					if (paramValue == null)
						errors = true;
				}
				break;
			}
			case Types.DATE :
			{
				java.sql.Date dateValue = dbResultSet.getDate(columnOrdinal);
				if (!dbResultSet.wasNull())
					paramValue = dateValue.toString();
				break;
			}
			case Types.TIMESTAMP:
				{
					java.sql.Timestamp timeStamp = dbResultSet.getTimestamp(columnOrdinal);
					if (!dbResultSet.wasNull() || (timeStamp != null)) {
						// LOCAL_UTC_OFFSET is taken once when the class loads. A later change in
						// the local offset, such as daylight saving time, is not reflected.
						paramValue = Native.getUTCDate(timeStamp.getTime() + LOCAL_UTC_OFFSET, timeStamp.getNanos());
					}
					break;				
				}
			// 1111 is Types.OTHER. For database 3, it holds BLOB columns, which are read as binary
			// and encoded as base64.
			case 1111: 
			{
				if ( xqyDoc.getDatabase() == 3) {
					boolean isBlob = false;
					
					switch (constructorCategory) {
	    			case xqySqlConstructor : {
					
	    			if ( splDBType[columnOrdinal - 1] == ORACLE_BLOB )
	    				isBlob = true;
					}
	    			break;
	    			case xqyRpcConstructor : {
	    				typeName =  dbResultSet.getMetaData().getColumnTypeName(columnOrdinal);
	    				int rpcColTypeSpl = _getSplDBTypeFromName(xqyDoc.getDatabase(), typeName);
				
						if ( rpcColTypeSpl == ORACLE_BLOB )
							isBlob = true;
	    			}
	    			}//switch
					
					if (isBlob) {
						// custom handling for blob data in oracle.
						isStreamReader = dbResultSet.getBinaryStream(columnOrdinal);
						if (!dbResultSet.wasNull()) {
							paramValue = readFromStream(isStreamReader, true);
							if (paramValue == null)
								errors = true;
						}
						break;
					}
				} // ORACLE
				paramValue = dbResultSet.getString(columnOrdinal);
				if (!dbResultSet.wasNull()) {
					paramValue = paramValue.trim();
				}
				break;
			}
			default:  {
		
				paramValue = dbResultSet.getString(columnOrdinal);
				
				if (!dbResultSet.wasNull()) {
					// To remove invalid XML Characters.
					paramValue = removeUnwantedChars(paramValue);

					switch (xqyDoc.getDatabase()) {
						case 2 : 
						{
								switch (constructorCategory) {
								case xqySqlConstructor : 
								{
									// For database 2, uniqueidentifier values are upper-cased and
									// wrapped in braces, for example "{ABCD-...}".
									if ( splDBType[columnOrdinal - 1] == MSSQL_UNIQUE_IDENTIFIER )
										paramValue = "{" + paramValue.toUpperCase() + "}" ;	
								}
								break;
								case xqyRpcConstructor : 
								{
			    				typeName =  dbResultSet.getMetaData().getColumnTypeName(columnOrdinal);
			    				if (_getSplDBTypeFromName(xqyDoc.getDatabase(), typeName) == MSSQL_UNIQUE_IDENTIFIER)
			    					paramValue = "{" + paramValue.toUpperCase() + "}" ;	
								}
								}//swicth
						break;
						}
					} // switch DB

				}// if !wasNull
			} // default

		} // switch
		
		if(!errors)
		{
			columnNode = docContext.createElement(columnName,currentNode);
			// Query columns whose flag is not '0' still get an element, but it has no data and no
			// null marker.
			if (constructorCategory == xqySqlConstructor && aclStatusForColumn[columnOrdinal - 1] == '0'){
				if (dbResultSet.wasNull()) {
					Node.setAttribute(columnNode, "null", "true");
				}
				else
					Node.setDataElement(columnNode,"",paramValue);
			}
			else if (constructorCategory == xqyRpcConstructor){
				if (dbResultSet.wasNull()) {
					Node.setAttribute(columnNode, "null", "true");
				}
				else
					Node.setDataElement(columnNode,"",paramValue);
			}
			return SUCCESS;
		}
		else
		{
			queryError += "Error in Formatting data.";
			Trace.trace("xqyJdbcForamatColumn()", "Error in getting data and Formatting column " +columnName, 4);
			return FAILED;
		}
	}// xqyJdbcForamatColumn

	private String readFromStream( InputStream isStreamReader, boolean isEncode ) {
		
		StringBuffer streamData = new StringBuffer();
		int INCREMENT = 76;
		final char CARRIAGE_RETURN = 0x0D;
		final char NEW_LINE = 0x0A;		
		int positionOfNewLine = 76;
		
		try {
			int numBytes = 0;
			Base64.Encoder encoder =  isEncode ?  Base64.getMimeEncoder() : null;
			ByteArrayOutputStream rawBytes = new ByteArrayOutputStream();
			byte[] byteArray = new byte[1024];
			while(true) {	
				numBytes = isStreamReader.read(byteArray);
				if (numBytes > 0 ) {
					if (isEncode) {
						// The bytes are collected here and encoded once after the loop, so line
						// ends appear only at 76-character lines and padding only at the end.
						rawBytes.write(byteArray, 0, numBytes);
					}
					else
						streamData = streamData.append(new String(byteArray, 0, numBytes));
				}
				else
					break;
			}// while rosw
			
			if (isEncode)
				streamData = streamData.append(encoder.encodeToString(rawBytes.toByteArray()));
			isStreamReader.close();
			byteArray = null;
		}//try
		catch (Exception excepn) {
			errors = true;
			queryError = queryError + excepn.getMessage() ;
			Trace.trace("readFromStream()", "Error in reading data from stream. "+queryError, 1);
			return null; // it will catch, if not alredy caught.
		}
		if (isEncode) {
			// handling of encoded Field.
			String addString = "\n";
			int segmentSize = 78;// with trailing ['\n' | "\r\n"] 
			int removeSize = 2;
			int addSize = addString.length() ;
			int nextDataPosition = (segmentSize - removeSize);
			int operatingSystem = 0 ; /// 0 -not identified, 1 -linux, 2 - windows
			// resolve encoded data
			int initialLength = streamData.length();
			// based on the length decide the operating sys. there is also one more possibility. that no trailing new line at 76th character.
			if (initialLength > nextDataPosition && streamData.charAt(nextDataPosition) == CARRIAGE_RETURN && streamData.charAt(nextDataPosition+1) == NEW_LINE) {
				operatingSystem = 2 ;
				Trace.trace("readFromStream", "Identified OS Type as WINDOWS", 2);
			}
			else if (initialLength > nextDataPosition && streamData.charAt(nextDataPosition) == NEW_LINE) {
				operatingSystem = 1 ;
				Trace.trace("readFromStream", "Identified OS Type as LINUX", 2);
			}
			// Data no longer than 76 characters holds a single line, so only its trailing line end
			// is removed, and the later rewrite is skipped by setting the mode to -1.
			if (initialLength <= nextDataPosition) {
				if (initialLength > 1 && streamData.charAt(streamData.length()-2) == CARRIAGE_RETURN &&
					streamData.charAt(streamData.length()-1) == NEW_LINE) {
					streamData = streamData.delete(streamData.length()-2, streamData.length());
				}
				else if (initialLength > 0 && streamData.charAt(streamData.length()-1) == NEW_LINE) {
					streamData = streamData.delete(streamData.length()-1, streamData.length());
				}
				operatingSystem = -1 ;
			}
			
			if (operatingSystem == 0)
				Trace.trace("readFromStream", "Could not Identify the OS for handling Encoded field", 3);

			// insert
			if (operatingSystem == 2) { // Win OS, has 2 characters for new line.
				int offset = 0;
				while (nextDataPosition < streamData.length()) {
					if (streamData.charAt(nextDataPosition) == CARRIAGE_RETURN &&
						streamData.charAt(nextDataPosition+1) == NEW_LINE){
						streamData = streamData.replace(nextDataPosition, nextDataPosition + removeSize, addString);
					}
					else // in case of encoded data end with '=' or '==', may come in between the data. then data is corupted. 
						break;

					nextDataPosition += ((segmentSize - removeSize) + addSize);
				}
				// The loop stops one step past the last line end it checked, so one step is taken
				// back to point at the last segment boundary.
				nextDataPosition -= ((segmentSize - removeSize) + addSize);// last value crossed border, hence substract this value. 
				// This is the length of what follows the last rewritten line end, minus the
				// one-character "\n". A positive value means a final partial line is still
				// present. Zero means the data ended exactly on the "\n" that was just inserted.
				offset = streamData.substring(nextDataPosition).length() - addSize;
				if (offset > 0) {
					if (streamData.charAt(streamData.length()-2) == CARRIAGE_RETURN &&
							streamData.charAt(streamData.length()-1) == NEW_LINE){
							streamData = streamData.delete(streamData.length()-2, streamData.length());
					}					
				}
				else if (offset == 0) {
					streamData = streamData.delete(streamData.length()-1, streamData.length());
				}
			} // operating systems.
			else if (operatingSystem == 1 && streamData.charAt(streamData.length()-1) == NEW_LINE){
				streamData = streamData.delete(streamData.length()-1, streamData.length());
			}
			return streamData.toString(); // for encoded data , no 'removeUnwantedChars()' function
		}//encoded
		else {
			return removeUnwantedChars(streamData);
		}
	}
	
	private String readFromReader( Reader iReader ) {
		
		StringBuffer streamData = new StringBuffer();
		
		try {		
			int numChars = 0;
			char[] charArray = new char[1024];
			while(true) {
				numChars = iReader.read(charArray);
				if (numChars > 0 ) { // -1 means EndOfFile reached
					streamData = streamData.append(new String(charArray, 0, numChars));
				}
				else
					break;
			}// while

			iReader.close();
			charArray = null;
		}//try
		catch (Exception excepn) {
			errors = true;
			queryError = queryError + excepn.getMessage();
			Trace.trace("readFromReader()", "Error in reading data from stream. "+queryError, 4);
			return null; // it will catch, if not alredy caught.
		}
		
		return removeUnwantedChars(streamData);
	}

	private static String removeUnwantedChars(Object object) {
    	
    	try{    		
    		String inputString = object.toString();
    		
    		int length = inputString.length();
    		char[] valArray = new char[length];
    		inputString.getChars(0, length, valArray, 0);
    		
    		// trimIndex counts the run of trailing whitespace written so far. It is reset by any
    		// non-whitespace character, so only whitespace at the very end is cut.
    		int index = 0, aChar, status = 0, trimIndex = 0;// trimIndex is to be used to delete white spaces from the end of a string
    		for(aChar = 0; aChar < length; ++aChar){
    			// "\r\n" and a lone "\r" both become a single "\n". The '\n' directly after a '\r'
    			// is skipped and does not advance the output index.
    			if(valArray[aChar] == '\r'){
    				status = 1; // if a carriage is valid, then the folleing char(10) is not considered
    				valArray[index]= '\n'; // replace '\r' with '\n'
    				++trimIndex;
    			}
    			else if((valArray[aChar] == '\n') && (status == 1)){
    				status = 0; // '\n' only after '\r' is to be neglected.
    				continue;
    			}
    			// count the trailing white spaces.
                else { 
                	status = 0;
	    			if((valArray[aChar] != '\n') && (valArray[aChar] != '\t') && (valArray[aChar] != ' '))
	    				trimIndex = 0; // reset it, if there is no any white space
	    			else
	    				++trimIndex;
	    			valArray[index] = valArray[aChar];
				}
    			++index; // increment for every element other than '\n' after carriage return
                
    		} // for
    		
    		// if whitespaces at end, are found
    		index -= trimIndex;
    		
    		// If nothing remains after trimming, for example the input was only whitespace, the
    		// untrimmed original string is returned instead of an empty one.
    		if(index > 0)
    			inputString = String.valueOf(valArray,0,index);
    			
    		return inputString;    			    		
    	}   // try	
    	catch(Exception exception){
    		// A null return is the failure signal. Callers that read streams check for null and
    		// set errors.
    		return null; // the exception will be handled by the calling method.
    	}
    
	}// removeUnwantedChars

	private int formatRPCParameters(int paramMeta, int params, int parentNode, int target) {
		int colCount = 1;
		int userParam = 0, eachParam = 0;
		int tuple = docContext.createElement("tuple", target);
		int old = docContext.createElement("old", tuple);
		int tag = docContext.createElement(Node.getData(Find.firstMatch(paramMeta, "?<PROCEDURE_NAME>")), old);
		
		// The request and the procedure metadata must have the same number of parameters, because
		// both lists are walked in parallel.
		if (Node.getNumChildren(paramMeta) != Node.getNumChildren(params)) {
			errors = true;
			queryError = queryError + "Number of parameters given in request and procedure does not match.";
			Trace.trace("formatRPCParameters()", "Number of parameters given in request and procedure does not match", 4);
			return FAILED;
		}
		
		eachParam = Node.getFirstChild(paramMeta);
		userParam = Node.getFirstChild(params);
		while (eachParam != 0) {
			// only the parameters other than IN are formatted.
			if (Integer.parseInt(Node.getData(Find.firstMatch(eachParam, "?<COLUMN_TYPE>"))) != ParameterMetaData.parameterModeIn
					&& xqyJdbcForamatParmeters(colCount, tag,
						Integer.parseInt(Node.getData(Find.firstMatch(eachParam, "?<DATA_TYPE>"))),
						Node.getLocalName(userParam) == null ? Node.getData(Find.firstMatch(eachParam, "?<COLUMN_NAME>"))
							: Node.getLocalName(userParam)) < 0) {
				errors = true;
				queryError = queryError + "Failed to Format  parameters of RPC.";
				break;
			}
			eachParam = Node.getNextSibling(eachParam);
			userParam = Node.getNextSibling(userParam);
			colCount++;
		}
		
		if (errors)
			return FAILED;
		return SUCCESS;
	}

	private int xqyJdbcForamatParmeters(int paramOrdinal, int parentTag, int sqlType, String colName) {
		String paramValue = null;
		int columnNode = 0;
		
		try {
			InputStream isStreamReader;
			switch (sqlType) {
			case Types.LONGVARBINARY :
			case Types.BINARY :
			case Types.BLOB :
			{
				byte[] paramBytes = dbProcedure.getBytes(paramOrdinal);
				if (!dbProcedure.wasNull()) {
					isStreamReader = new ByteArrayInputStream(paramBytes);
					paramValue = readFromStream(isStreamReader, true);
					if (paramValue == null)
						errors = true;
				}
				break;
			}
			case Types.LONGVARCHAR :
			case Types.CLOB :
			{
				Reader paramReader = dbProcedure.getCharacterStream(paramOrdinal);
				if (!dbProcedure.wasNull()) {
					paramValue = readFromReader(paramReader);
					if (paramValue == null)
						errors = true;
				}
				break;
			}
			case Types.DATE :
			{
				Date dateValue = dbProcedure.getDate(paramOrdinal);
				if (dateValue != null)
					paramValue = dateValue.toString();
				break;
			}
			case Types.TIMESTAMP :
			{
				paramValue = "";
				Timestamp timeStamp = dbProcedure.getTimestamp(paramOrdinal);
				// Timestamp output parameters are written in ISO form with 'T', which is the
				// reverse of the input conversion. They are not shifted to UTC as result-set
				// columns are.
				if (timeStamp != null)
					paramValue = timeStamp.toString().trim().replace(' ', 'T');
				break;
			}
			default:
				paramValue = dbProcedure.getString(paramOrdinal);
				break;
			}
			
			if (!errors) {
				columnNode = docContext.createTextElement(colName, null, parentTag);
				if (dbProcedure.wasNull())
					Node.setAttribute(columnNode, "null", "true");
				else
					Node.setData(Node.getFirstChild(columnNode), paramValue);
			}
			else
				errors = true;
		}
		catch (Exception excepn) {
			errors = true;
			queryError = queryError + excepn.getMessage();
		}
		
		if (errors) {
			queryError = queryError + "Error in xqyJdbcForamatParmeters";
			Trace.trace("xqyJdbcForamatParmeters()", "Error in getting parameter data and Formatting RPC parameter " + colName, 4);
			return FAILED;
		}
		return SUCCESS;
	}

	public void setError (String error) {
		if (error != null)
			queryError = error;
        return;
	}// method
	
	public long getRowsObtained (long rowsToSkip) {
		// Any negative skip count gives -1. Otherwise the stored count is returned whatever the
		// argument is.
		if (rowsToSkip < 0)
			return -1;
		return rowsObtained;
	}// method


short getColumnTypeFromCt(String pCt) {
    
    // A null pCt or unmatched text gives parameterModeUnknown, which
    // setProcedureParameters neither binds nor registers.
    if (pCt == null)
    	return ParameterMetaData.parameterModeUnknown;
    int length = pCt.length();
    
    if(pCt.compareTo("in") == 0)
    	return ParameterMetaData.parameterModeIn;

    if(pCt.compareTo("inout") == 0)
    	return ParameterMetaData.parameterModeInOut;
    
    if(pCt.compareTo("out") == 0)
	   return ParameterMetaData.parameterModeOut;

    if(pCt.compareTo("return") == 0)
	   return DatabaseMetaData.procedureColumnReturn;

    if(pCt.compareTo("result") == 0)
	   return DatabaseMetaData.procedureColumnResult;
	
    return ParameterMetaData.parameterModeUnknown;// unknown
}// getColumnTypeFromCt

}// class
