package com.valmeren.applicationconnector.xqyjdbc;

import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
      * This is the class that does two things.
      * 1. If the SQL stmt contains input parameters(?) input parameters are replaced
      * by WHERE 1=0 clause. For example, SELECT XX.A FROM XX_TABLE XX WHERE XX.A > ?,
      * is replaced by SELECT XX.A FROM XX_TABLE XX WHERE 1=0 AND XX.A > '0'.
      * 2. Obtains the column meta-data for the SQL statement.  
      *
      */
public class XqyJdbcValidate {

	/**
	 * The connection object
	 */
	private Connection connection=null;

	/**
	 * Statement object; used to validate the query.
	 */
	private PreparedStatement preparedStatement = null;

	/**
	 * MetaData for the query.
	 */
	private ResultSetMetaData resultSetMetaData = null;

	/**
	 * ResultSet object; just used as a method to get ResultSetMetaData. Has
	 * no data in it.
	 */
	private ResultSet resultSet = null;

	private boolean handleDB2 = false;
	private int[] parameterDataTypes=null;

	private static final String strParameters = "parameters";


	/**
	 * Releases resources in reverse order of creation. The connection is closed only when it was
	 * opened just for this call (handleDB2). Otherwise it belongs to pJDoc and stays open.
	 */
	private void closeAll() throws Exception
	{
		resultSetMetaData= null;
		if ( resultSet != null )
		{
			resultSet.close();
			resultSet = null;
		}
		if ( preparedStatement != null )
		{
			preparedStatement.close();
			preparedStatement = null;
		}
		if ( handleDB2 && connection != null )
		{
			connection.close();
			connection = null;
			Trace.trace("closeAll", "Closed the newly created DB2 connection", 1);
		}
	}


	/**
	 * Set the input parameters to dummy values. Execute query
	 * with a WHERE 1=0 condition and obtain meta-data.
	 * 
	 * 1. Add the WHERE 1=0 condition to the query.
	 * 2. Create the PreparedStatement object.
	 * 3. Bind a value for every '?' in the query.
	 * 4. Execute the query and fill the column meta-data in the XML node.
	 * 
	 * Returns null on success, otherwise the error text.
	 */
	String validate( XqyJdbcXqyDocument pJDoc,
			String                    query,
			int 					  nodeResults) {

		int 							parameters 			 = 0;

		try
		{
			String 							strQueryLowerCase  	 = null;
			StringBuffer                    sbQuery         	 = null;

			String                          strWhere = "where";
			String                          strGroupBy = "group by";
			String                          strOrderBy = "order by";
			String                          strHaving = "having";
			
			// Database code 5 takes the separate DB2 connection path. Code 8 reads the declared
			// parameter types from the "parameters" sibling of nodeResults, so typed dummy values
			// can be bound later.
			int nDatabase = pJDoc.getDatabase();
			if ( nDatabase != 5 )
			{
				connection = pJDoc.getConnection();
				if ( nDatabase == 8 )
				{
					parameters = Node.getElement(Node.getParent(nodeResults), strParameters);
				    populateParameterDataTypes(parameters);
				}
			}
			else
			{
				// For DB2, try a separately opened connection that gives access
				// to the meta-data.
				connection = pJDoc.getDB2TypeUnSafeConnection();
				if ( connection == null )
				{
					// We failed to open a seperate connection, so go with the available one.
					connection = pJDoc.getConnection();
					String strMessage = "The driver did not match 'IBM DB2 JDBC Universal Driver Architecture'";
					Trace.trace("validate", strMessage, 2);
				}
				else
				{
					// Set a flag to indicate a connection was opened for this purpose.
					handleDB2 = true;
				}
			}
			sbQuery=new StringBuffer(query);

			strQueryLowerCase = query.toLowerCase();
			// The search is case-insensitive and finds the first "where". A "where" inside a
			// subquery or a longer word also matches.
			int iWhereIndex = strQueryLowerCase.indexOf(strWhere);

			// A match at index 0 is not counted, since a query cannot begin with its WHERE clause.
			// Example: "select a from t where a > ?" becomes "select a from t where 1=0 AND  a >
			// ?".
			if(iWhereIndex > 0) // Where clause exists
			{
				sbQuery.insert(iWhereIndex+strWhere.length()," 1=0 AND ");
			}
			else
			{
				// Determine Where to insert the 'where' clause.
				int iClauseIndex = -1;
				// GROUP BY takes priority over ORDER BY because it comes first in the statement.
				// HAVING is never checked.
				if(strQueryLowerCase.indexOf(strGroupBy) > 0)
					iClauseIndex = strQueryLowerCase.indexOf(strGroupBy);
				else
				{
					if(strQueryLowerCase.indexOf(strOrderBy) > 0)
						iClauseIndex = strQueryLowerCase.indexOf(strOrderBy);
				}
				// If the iClauseIndex is -1, that means where clause does not exist and 
				// no other clause exists.
				if(iClauseIndex < 0)
					sbQuery.append(" WHERE 1=0");
				else
					sbQuery.insert(iClauseIndex-1," WHERE 1=0 ");
			}
			query=sbQuery.toString();

			preparedStatement = connection.prepareStatement(query);

			// Bind a dummy value to every '?'
			int iParamIndex = 1;
			// Each '?' in the rewritten text counts as one parameter, in left-to-right order.
			// iParamIndex is 1-based, as JDBC requires.
			for (int Index = query.indexOf('?', 0); Index != -1; Index = query.indexOf('?', Index + 1))
			{
				try
				{
					if(nDatabase==8){
                            // The n-th '?' uses the n-th declared type. If there are more '?' than
                            // declared parameters, the array index throws, and the catch below
                            // binds "0" as a string.
                            setPreparedStatementParameter(preparedStatement, parameterDataTypes[iParamIndex-1], iParamIndex);
					}
					else{
						// A typed NULL is enough here, because 1=0 already makes the result empty.
						preparedStatement.setNull(iParamIndex, java.sql.Types.VARCHAR);
					}

				}
				catch (Exception e)
				{
					// Fall back to a String value
					preparedStatement.setString(iParamIndex, "0");
				}
				iParamIndex++;
			}
			// Always execute the query
			resultSet = preparedStatement.executeQuery();
			resultSetMetaData = resultSet.getMetaData();

		}catch (SQLException sqlExc) {
			// Resources are released before returning, so that nothing stays open on the error
			// path.
			try{closeAll();} catch ( Exception e) {}
			if ( pJDoc.isNetworkFailure( sqlExc ) )
			{
				String msg =new StringBuffer().append("Identified Network Failure in Java for 'validate'. Exception:-").append(sqlExc.getMessage()).toString();
				Trace.trace("validate", msg, 5);
				// A network failure returns a fixed error code instead of the exception text, so
				// callers can tell it apart from SQL errors.
				return "WCP_E_CONNECTION_FAILED";
			}
			else
			{
				return (sqlExc.toString());
			}

		}
		catch (Exception e) {
			// If we are here, we encountered an unexpected exception
			try{closeAll();} catch ( Exception e2) {}
			return (e.toString());
		}

		try
		{
			Document xmlDocument = Node.getDocument(nodeResults);
			int numberOfColumns=0, TupleNode=0, typeCode=0;
			int Columnindex=0;
			String strColumnName=null;
			numberOfColumns=resultSetMetaData.getColumnCount();
			int nAliasCount =0;

			// Build the XML doc for the Columns Obtained.
			for(Columnindex=1; Columnindex<=numberOfColumns; Columnindex++)
			{
				TupleNode = xmlDocument.createElement("tuple", nodeResults);

				strColumnName=resultSetMetaData.getColumnName(Columnindex);
				
				// In case that the column name is empty or an expression, name it
				// "alias", "alias1", ... This is not an error condition.
				
				if(strColumnName==null || ( strColumnName!=null && (( strColumnName.trim()).length()==0)) || (( strColumnName!=null && (strColumnName.indexOf("(")!=-1))))
				{
					if ( nAliasCount > 0 )
					{
						strColumnName = new StringBuffer().append("alias").append(nAliasCount).toString();
					}
					else
					{
						strColumnName = "alias" ;
					}
					nAliasCount++;
				}
				xmlDocument.createTextElement("DBCOLUMN_NAME", strColumnName, TupleNode);
				// If the implementation of meta-data does not have these attributes, it may throw
				// an 'SQLException' and could be ignored.
				try
				{
					xmlDocument.createTextElement("DBCOLUMN_BASETABLENAME", resultSetMetaData.getTableName(Columnindex), TupleNode);
					xmlDocument.createTextElement("DBCOLUMN_BASECATALOGNAME", resultSetMetaData.getCatalogName(Columnindex), TupleNode);
					xmlDocument.createTextElement("DBCOLUMN_SCHEMANAME", resultSetMetaData.getSchemaName(Columnindex), TupleNode);
				}
				catch ( Exception ignore )
				{
					// Ignore for waht ever reason
				}

				xmlDocument.createTextElement("DBCOLUMN_LABELNAME", resultSetMetaData.getColumnLabel(Columnindex), TupleNode);

				try
				{
				    String dbTypeName = resultSetMetaData.getColumnTypeName(Columnindex);
					typeCode = resultSetMetaData.getColumnType(Columnindex);
					xmlDocument.createTextElement("DBCOLUMN_DBTYPE_NAME", dbTypeName, TupleNode);
					xmlDocument.createTextElement("DBCOLUMN_TYPE_NAME",
							XqyJdbcXqyDocument.db2XmlDataType( pJDoc.getDatabase(), typeCode, dbTypeName, true), TupleNode);
					xmlDocument.createTextElement("DBCOLUMN_TYPE", String.valueOf(typeCode), TupleNode);
					xmlDocument.createTextElement("DBCOLUMN_PRECISION", String.valueOf(resultSetMetaData.getPrecision(Columnindex)) , TupleNode);
					xmlDocument.createTextElement("DBCOLUMN_SCALE",  String.valueOf(resultSetMetaData.getScale(Columnindex)), TupleNode);
					xmlDocument.createTextElement("DBCOLUMN_COLUMNSIZE",String.valueOf(resultSetMetaData.getColumnDisplaySize(Columnindex)), TupleNode);
				}
				catch (Exception Ignorable)
				{
				}

				// Any other return value adds no DBCOLUMN_NULLABLE element.
				switch( resultSetMetaData.isNullable(Columnindex))
				{
				case ResultSetMetaData.columnNoNulls:
					xmlDocument.createTextElement("DBCOLUMN_NULLABLE",  "columnNoNulls" , TupleNode);
					break;
				case ResultSetMetaData.columnNullable:
					xmlDocument.createTextElement("DBCOLUMN_NULLABLE",  "columnNullable" , TupleNode);
					break;
				case ResultSetMetaData.columnNullableUnknown:
					xmlDocument.createTextElement("DBCOLUMN_NULLABLE",  "columnNullableUnknown" , TupleNode);
					break;
				}
			}
		}  // try block1
		catch (Exception sqlE) {
			try {
				closeAll();
			}
			catch (Exception e2)
			{
			}
			return (sqlE.toString());
		}

		try{
			closeAll();
		}
		catch (Exception sqlE) {
			return (sqlE.toString());
		}

		// null means success. Any other return value is the error text.
		return null;
	} // Validate

	private void populateParameterDataTypes(int parameters) throws Exception{
		Trace.trace("populateParameterDataTypes()", "Trying to determine the parameter data-types", 1);
		// The array holds one slot per child of the parameters node, in document order. A missing
		// or empty "dt" attribute gives VARCHAR.
		int numQueryParameters = Node.getNumChildren(parameters);
		parameterDataTypes = new int[numQueryParameters];

		String tableName = null;
		String fieldName = null;
		String xmlType = null;

		int currentParameter = Node.getFirstChild(parameters);
		int ordinal = 1;
		while ( currentParameter != 0 )
		{
			xmlType = Node.getAttribute( currentParameter, "dt" );

			if ( xmlType == null || xmlType.length() == 0 ){
				parameterDataTypes[ordinal-1] = Types.VARCHAR;
			}
			else{
                    // An unrecognised dt throws here. The exception passes through validate's
                    // general catch, so validation ends with that message.
                    parameterDataTypes[ordinal-1] = getSqlTypeFromDt(xmlType);
			}

			// set everything to null for next iteration
			xmlType = null;
			currentParameter = Node.getNextSibling(currentParameter);
			ordinal++;
		}
	}

	private int getSqlTypeFromDt(final String pDt) throws Exception{
		final int length = pDt.length();
		if(length == 0) throw new Exception("Could not recognize the value in the dt attribute");

		// The cases for 'r', 'b', 'd' and 't' intentionally fall through. A value starting with
		// one of those letters that matches no name ends in the 'f' case and maps to VARCHAR.
		// Unknown first letters also map to VARCHAR. Example: "r4" maps to REAL, while "r2" and
		// "bogus" map to VARCHAR.
		switch(pDt.charAt(0)){
			case 's':
				if (pDt.compareTo("string") == 0){ return Types.VARCHAR;}
				break;
			case 'r':
				if(length == 2){
					switch(pDt.charAt(1)){
					case '4' : return Types.REAL;
					case '8' : return Types.FLOAT;
					}
				}
				// unmatched values fall through to the remaining name checks
			case 'b':
				if(pDt.compareTo("boolean") == 0) { return Types.BIT;}
				if(pDt.compareTo("bin.base64") == 0) {return Types.BINARY;}
			case 'd':{
				if(pDt.compareTo("dateTime") == 0) {return Types.TIMESTAMP;}
				if(pDt.compareTo("dateTime.tz") == 0){return Types.TIMESTAMP;}
				if(pDt.compareTo("date") == 0) {return Types.DATE;}
			}
			case 't':{
				if(pDt.compareTo("time") == 0) {return Types.TIME;}
				if(pDt.compareTo("time.tz") == 0){return Types.TIME;}
			}
			case 'f':
				if(pDt.compareTo("fixed") == 0) {return Types.VARCHAR;}
				return Types.VARCHAR;
			case 'u':
				if(pDt.charAt(1) == 'i' && length == 3){
					switch(pDt.charAt(2)){
					case '1' : return Types.TINYINT;
					case '2' : return Types.SMALLINT;
					case '4' : return Types.INTEGER;
					case '8' : return Types.BIGINT;
					}
				}
				break;
			case 'i':
				// A two-character "i" value other than i1, i2, i4 or i8 breaks out of the switch
				// and throws. "i1" maps to SMALLINT, not TINYINT.
				if(length == 2){
					switch(pDt.charAt(1)){
					case '1' :
					case '2' : return Types.SMALLINT;
					case '4' : return Types.INTEGER;
					case '8' : return Types.BIGINT;
					}
					break;
				}
				if(pDt.compareTo("int") == 0) {return Types.INTEGER;}
				break;
			default:
				return Types.VARCHAR;
		}
		throw new Exception("Could not recognize the value in the dt attribute");
	}

	private int setPreparedStatementParameter( PreparedStatement pStmt, int pDataType, int pParamIndex ) throws SQLException
	{
		int nStatus = - 1;
		switch( pDataType )
		{
		case Types.BIT:
			// BIT is bound as the short 0.
			pStmt.setShort(pParamIndex, (short) 0);
			break;
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			pStmt.setLong(pParamIndex,  Long.parseLong("0"));
			break;
		case Types.DECIMAL:
			pStmt.setBigDecimal(pParamIndex,  new BigDecimal(0.0));
			break;
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			pStmt.setDouble(pParamIndex,  Double.parseDouble("0"));
			break;
		case Types.DATE:
			// Date.valueOf, Time.valueOf and Timestamp.valueOf reject "0" with
			// IllegalArgumentException. For these types, the catch in validate binds the string
			// "0" instead.
			pStmt.setDate(pParamIndex, Date.valueOf("0"));
			break;
		case Types.TIME:
			pStmt.setTime(pParamIndex, Time.valueOf("0"));
			break;
		case Types.TIMESTAMP:
			pStmt.setTimestamp(pParamIndex, Timestamp.valueOf("0"));
			break;
		default:
			pStmt.setString(pParamIndex, "0");
		}
		// The method always returns 0 when it completes. Failures surface only as exceptions.
		nStatus = 0;
		return nStatus;
	}    
}
