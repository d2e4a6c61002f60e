/*
 * Runs SQL updates against the connection held by an XqyJdbcXqyDocument, binding values read from
 * XML parameter nodes and reporting a row count, 0 or -1. The public executeCommand stores the SQL
 * text and hands off to a private overload. For a parameterized query, that overload reuses a
 * prepared statement cached under the SQL text, binds values through setQueryParameters with one
 * type code per parameter, executes, and then caches or closes the statement. A network failure on
 * the first attempt leads to one reconnect and re-run, while other failures are recorded for
 * getError and the statement is evicted or closed. Commit, rollback and primary key lookup use the
 * same connection and report errors the same way.
 */
package com.valmeren.applicationconnector.xqyjdbc;

import com.valmeren.util.MRUCache;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;

import java.util.Base64;

public class XqyJdbcUpdate
{
     //Contains preparable SQL statement passed to us by caller
    private String queryText = null;
    //Contains description of the error if any
    private String queryError = null;
    // Contains query object that is run to process request passed to us
    private PreparedStatement dbQuery = null;
    
    /**
     * Supplies the connection, the database kind, the schema and user details, and the reconnect
     * logic, and every database call in this class goes through it.
     */
    private XqyJdbcXqyDocument xqyDocument;
    
    /**
     * Maps SQL text to an open prepared statement so that repeated parameterized updates skip
     * re-preparing; statements held here stay open until they are displaced, removed or cleared.
     */
    private MRUCache queryCache = null;
    /**
     * Passed to the cache constructor as its size; when a put hands back a displaced statement,
     * executeCommand closes it.
     */
    private static final int CACHE_CAPACITY=25;
    
    
    XqyJdbcUpdate(XqyJdbcXqyDocument xqyDocument)
    {
        this.xqyDocument=xqyDocument;
        queryCache=new MRUCache(CACHE_CAPACITY);
    }
    
    
    /**
     * Commits on the document's connection and returns 0, or returns -1 after keeping the driver's
     * message for getError.
     */
    public int commit()
    {
        int ret=-1;
        
        try
        {
            xqyDocument.getConnection().commit();
            ret=0;
        }
        catch(java.sql.SQLException sqlException)
        {
            queryError=sqlException.toString();
            Trace.trace("commit()","Commit operation of the transaction failed", 4);
        }
        return ret;
    }
    
    
     /**
      * Rolls back the current transaction and reports the result as commit does: 0 on success, or
      * -1 with the error text kept.
      */
     public int rollBack()
    {
         int ret=-1;
        
        try
        {
            xqyDocument.getConnection().rollback();
            ret=0;
        }
        catch(java.sql.SQLException sqlException)
        {
            queryError=sqlException.toString();
            Trace.trace("abort()","Abort operation of the transaction failed",4);
        }
        return ret;
    }
        
    //Called by the core JDBC service method to prepare and execute the update sql query
    public int executeCommand(int parameters,String queryText,String dataType)
    {
        // Kept in the field because the retry path re-prepares from it after reconnecting, and
        // because it is the cache key.
        this.queryText=queryText;
        // true marks the first attempt, which is the only one allowed to retry after a network
        // failure.
        return executeCommand(parameters,dataType,true);
    }
    
    
    
    /**
     * Reads the tableName attribute of the result node, asks JDBC metadata for that table's
     * primary key columns, and appends them to result as a keys element; returns 0, or -1 with the
     * error recorded.
     */
    public int getPrimaryKeys(int result)
    {   
        int ret=-1;
        try
        {
            String tableName=Node.getAttribute(result,"tableName");
            DatabaseMetaData databaseMetaData=xqyDocument.getConnection().getMetaData();
            ResultSet rsColumns = null;
            //If database is oracle
            if (xqyDocument.getDatabase()== XqyDatabase.ORACLE)
            {
                // Oracle lookups are filtered by schema: the default database if one is set,
                // otherwise the user ID, upper-cased because Oracle stores unquoted names in upper
                // case.
                String schema = xqyDocument.getDefaultDB();
                if(schema==null || schema.trim().length()==0)
                    schema = xqyDocument.getUserID();
                schema = schema.toUpperCase();
                rsColumns = databaseMetaData.getPrimaryKeys(null, schema, tableName);
            }
            else
            {
                // Other databases get no catalog or schema filter, so the table name alone selects
                // the rows.
                rsColumns = databaseMetaData.getPrimaryKeys(null, null, tableName); 
            }
            // Each key column becomes one empty element, so columns ID and CODE give <keys><key
            // primaryKey="ID"/><key primaryKey="CODE"/></keys>, and a table with no key gives an
            // empty keys element.
            StringBuffer keysBuf= new StringBuffer();
            keysBuf=keysBuf.append("<keys>");
            //Get the list of primary key columns
            while(rsColumns.next())
                keysBuf=keysBuf.append("<key primaryKey=\""+rsColumns.getString("COLUMN_NAME")+"\"/>");
            rsColumns.close();
            keysBuf=keysBuf.append("</keys>");
            // The markup is parsed in the result node's own document so that the new node can be
            // appended under result.
            Document xmlDocument=Node.getDocument(result);
            int keys=xmlDocument.parseString(keysBuf.toString());
            Node.appendToChildren(keys,result);
            ret=0;
        }
        catch(Exception exception)
        {
            ret = -1;
            queryError=exception.toString();
            Trace.trace("getPrimaryKeys()","Meta data failed", 4);
        }
        return ret;
    }
    
    //Retrieves the error message if any
    public String getError()
    {
        // Holds the last recorded failure and is written only on failure paths, so a later success
        // does not clear it; it is null if nothing has failed yet.
        return queryError;
    }
    
    //Close the statement
    private void closeStatement() throws SQLException
    {
        // Acts on the statement of the current call, so dbQuery must already be set.
        dbQuery.close();
    }
    
    //Removes the query from the cache and closes its statement; if the query is not cached,
    //the given statement is closed instead.
    private void removeQueryFromCache(String key,PreparedStatement stmt)
    {
        try
        {
            // Remove the query from cache and close the same if still open
            PreparedStatement pstmt=(PreparedStatement)queryCache.remove(key);
           
            // The statement the cache held under the key is closed; stmt is closed only when the
            // key was not cached, so one statement is not closed twice through both references.
            if (pstmt != null)
                    pstmt.close();
            else
            {
                if(stmt!=null)
                {
                    Trace.trace("removeQueryFromCache()","Query Not found in Cache",3);
                    stmt.close();
                }
            }
            
        }
        catch (Exception ignore)
        {}
    }
    
    //Removes all the entries from the query cache
    void clearQueryCache()
    { 
        try
        {
        	Trace.trace("clearQueryCache()","Emptying the Cache ",1);
                String key=null;
                PreparedStatement pstmt=null;
                // Each key is removed through removeQueryFromCache with no fallback statement,
                // which closes every cached statement; any failure is swallowed.
                Enumeration enumerate=queryCache.keys();
                
                while (enumerate.hasMoreElements())
                {
                    key=(String)enumerate.nextElement();
                        removeQueryFromCache(key,null);
                }
        }
        catch (Exception ignore)
        {
        }
    }
    
    
    //Sets the parameters on the prepared statement
    private int setQueryParameters(int parameters,String dataType) throws SQLException
    {
        // Binds the children of the parameters node in document order to JDBC positions 1, 2, 3
        // and so on, taking each type from the character of dataType at the same position; for
        // example "SID" binds the first child as text, the second as a long and the third as a
        // date. Returns 0 once binding is done, or -1 after closing the statement on a failure
        // that is not an SQLException.
        int ret=-1;
        try
        {
            Base64.Decoder decoder = null;
            // An empty dataType binds nothing and still returns 0.
            if (dataType.length() > 0)
            {
                int ordinal=0,currentParameter=0;
                String data=null,nullAttribue=null;
                boolean nullable=false;
                int nullPrecedence=0;

                try
                {
                    // A missing or non-numeric nullPrecedence attribute leaves the value at 0.
                    nullPrecedence=Integer.parseInt(Node.getAttribute(parameters,"nullPrecedence","0"));

                }
                catch (Exception ignore)
                {
                }
                currentParameter=Node.getFirstChild(parameters);
                for(ordinal=1;currentParameter!=0;ordinal++)
                {
                    nullable=false;
                    nullAttribue=Node.getAttribute(currentParameter, "null");
                    
                    //If nullPrecedence of the parameter is to be taken to its attribute
                    if (nullPrecedence > 0)
                    {
                        // With nullPrecedence above 0, null="true" forces NULL even when the node
                        // has text, so <p null="true">abc</p> binds NULL; with 0 the attribute is
                        // ignored and the same node binds abc.
                        if (nullAttribue != null && nullAttribue.equals("true"))
                            nullable = true;
                    }
                    //Else the value of parameter in the xml is checked
                    
                    if(nullable==false)
                    {
                    	// Missing or empty text also means NULL, so an empty string is never bound
                    	// as a value.
                    	data = Node.getData(currentParameter);
                    	if (data == null || data.length() == 0)
                            nullable = true;
                    }
                    
                    // ordinal counts from 1 for JDBC and dataType from 0; if there are more
                    // children than type characters, charAt throws and the general catch turns
                    // that into -1.
                    switch(dataType.charAt(ordinal-1))
                    {
                        case 'S' :
                               if (nullable == false) 
                               {
                                   StringReader reader= new StringReader(data);
                                   // The length passed is the Java string length in characters.
                                   dbQuery.setCharacterStream(ordinal,reader,data.length());
                               }
                               else
                               {
                                    dbQuery.setNull(ordinal,java.sql.Types.VARCHAR);
                               }
                               break;
                               
                        case 'A' :
                               if (nullable==false) 
                               {
                                    // 'A' binds the same text with setString instead of a
                                    // character stream.
                                    dbQuery.setString(ordinal,data);
                               }
                               else
                               {
                                    dbQuery.setNull(ordinal,java.sql.Types.VARCHAR);
                               }
                               break;
                               
                        case 'D' :   
                               if (nullable== false) 
                               {
                                      // Date.valueOf accepts only yyyy-[m]m-[d]d text; anything
                                      // else throws IllegalArgumentException, which ends in the
                                      // general catch.
                                      java.sql.Date date=java.sql.Date.valueOf(data);
                                      dbQuery.setDate(ordinal,date);
                               }
                               else
                               {
                                   dbQuery.setNull(ordinal,java.sql.Types.DATE);
                               }
                               
                               break;
                               
                        case 't' :
                                if (nullable== false) 
                                {
                                        // Time.valueOf expects hh:mm:ss text.
                                        dbQuery.setTime(ordinal,java.sql.Time.valueOf(data));
                                }
                                else
                                {
                                    dbQuery.setNull(ordinal,java.sql.Types.TIME);
                                }
                               
                                break;
                                
                        case 'T' :   
                                
                                if (nullable== false) 
                                {
                                        boolean success=true;
                                        java.sql.Timestamp timeStamp=null;
                                        //Trim the stamp
                                        data=data.trim();
                                        //Replace the 'T' separator so the value matches the
                                        //format accepted by java.sql.Timestamp
                                        data=data.replace('T',' ');

                                        try
                                        {
                                            // After trimming and replacing the separator, an ISO
                                            // value of the form yyyy-mm-ddThh:mm:ss becomes
                                            // yyyy-mm-dd hh:mm:ss, which Timestamp.valueOf
                                            // accepts.
                                            timeStamp=java.sql.Timestamp.valueOf(data);
                                        } 
                                        catch (Exception ignore)  //if the value is not a valid timestamp
                                        {
                                            //Oracle: set the value as a plain date instead
                                            if(xqyDocument.getDatabase()==XqyDatabase.ORACLE)
                                            {
                                                // On Oracle, a date-only value that Timestamp
                                                // rejects is bound as a date; if that text does not
                                                // parse either, the exception reaches the general
                                                // catch.
                                                java.sql.Date date=java.sql.Date.valueOf(data);
                                                dbQuery.setDate(ordinal,date);
                                            } 
                                            // Setting success to false skips setTimestamp, because
                                            // timeStamp is still null here.
                                            success = false;
                                        }
                                        if(success==true)
                                            dbQuery.setTimestamp(ordinal,timeStamp);
                                                
                                } 
                                else
                                {
                                    dbQuery.setNull(ordinal,java.sql.Types.TIMESTAMP);
                                }
                                
                                break;
                                
                        case 'C' :
                        case 'B' :
                                if (nullable== false) 
                                {
                                    // The MIME decoder is created once per call on first use and
                                    // ignores line breaks inside the base64 text.
                                    if (decoder == null)
                                        decoder = Base64.getMimeDecoder();
                                    byte[] byteArray = decoder.decode(data);
                                    ByteArrayInputStream byteInputStream = new ByteArrayInputStream(byteArray);
                                    // 'C' and 'B' both bind the decoded bytes as a binary stream
                                    // with their exact byte count.
                                    dbQuery.setBinaryStream(ordinal, byteInputStream, byteArray.length);
                                } 
                                else
                                {
                                    dbQuery.setNull(ordinal,java.sql.Types.BINARY);
                                }
                                break;
                                
                        case 'I' :
                                if (nullable== false) 
                                {
                                    // Whole numbers are parsed as long; non-numeric text throws
                                    // NumberFormatException, which the general catch handles.
                                    long n = Long.parseLong(data);
                                    dbQuery.setLong(ordinal,n);
                                }
                                else
                                {
                                    dbQuery.setNull(ordinal,java.sql.Types.INTEGER);
                                }
                                
                                break;
                                
                        case 'R' :
                                if (nullable== false) 
                                {
                                    try
                                    {
                                        // BigDecimal keeps the exact decimal text; the value is
                                        // bound as a double only if the driver rejects
                                        // setBigDecimal with an SQLException.
                                        dbQuery.setBigDecimal(ordinal, new BigDecimal(data));
                                    } 
                                    catch (java.sql.SQLException sqlexcepn)
                                    {                          
                                            dbQuery.setDouble(ordinal, Double.parseDouble(data));
                                    }
                                }
                                else
                                {
                                    dbQuery.setNull(ordinal,java.sql.Types.FLOAT);
                                }
                                
                                break; 
                        
                        case 'b' : 
                        	if (nullable == false) 
	                    {
	                        // The trimmed values true and false become the shorts 1 and 0; any
	                        // other text, such as 1 or yes, is bound as the original untrimmed
	                        // string.
	                        if(data.trim().equals("true"))
	                        	dbQuery.setShort(ordinal,(short)1);
	                        else
	                        //accept the data as such
	                        	if(data.trim().equals("false"))	
	                        	dbQuery.setShort(ordinal,(short)0);
	                        	else
	                        	dbQuery.setString(ordinal,data);
	                    } 
	                    else
	                    {
                        	dbQuery.setNull(ordinal,java.sql.Types.BIT);
                        }
                        break;
                        
                               
                    }
                    
                    // The loop ends when there is no next sibling, which the node API reports as
                    // 0.
                    currentParameter=Node.getNextSibling(currentParameter);
                    
                }
            }
            ret=0;
        }
        catch (SQLException sqlException)
        {
        	//throw back the exception so that the statement is re-run again
            throw sqlException;
        }
        catch(Exception exception)
        {
            // Any other failure, such as bad number, date or base64 text, closes the statement and
            // records the message; executeCommand then also drops it from the cache.
            this.closeStatement();
            ret=-1;
            queryError=exception.toString();
            Trace.trace("setQueryParameters()"," FAILED exception is"+queryError,4);
        }
        return ret;
    }
    
    
    //Will call setQueryParamaters,
    //gets the data rows as input objects from caller
    //updates the corresponding tables with the values of parameters as passed by the caller
    //returns the count of updated rows.
    private int executeCommand(int parameters,String dataType,boolean firstTime)
    {
        int ret=-1;
        // Stays true unless a cached statement is reused, and decides whether the statement is put
        // into the cache after it runs.
        boolean cacheMiss = true;
        // Reset at the start so that a failure before preparing never refers to a statement from
        // an earlier call.
        dbQuery=null;
        try
        {
            
            if(firstTime==false)
            {
                // Only the retry path reconnects; it then prepares afresh from queryText and skips
                // the cache lookup.
                if(xqyDocument.reConnect()==false)
                {
                    //Connection attempt failed for so many times, give up !
                    Trace.trace("executeCommand()","Connection to database failed", 5);
                    // A fixed error code rather than exception text is left for getError when
                    // reconnecting fails.
                    queryError="WCP_E_CONNECTION_FAILED";
                    return -1;
                }
                else
                {
                    dbQuery = xqyDocument.getConnection().prepareStatement(queryText);
                }
            }
            else
            {
                
                if (parameters != 0)
                {
                    // Lookup a created query in the Query cache
                    dbQuery= (PreparedStatement)queryCache.get(queryText);
                    if (dbQuery == null)
                        dbQuery=xqyDocument.getConnection().prepareStatement(queryText);
                    else
                    {
                        //clear the parameter positions 
                        try
                        {
                            dbQuery.clearParameters(); 
                        }
                        catch (SQLException ignorable)
                        {
                        }
                        cacheMiss = false;
                    }
                }
                else
                    dbQuery=xqyDocument.getConnection().prepareStatement(queryText);
           }      
            
            if ( parameters != 0 )
            {
                ret=setQueryParameters(parameters,dataType);
                // On a binding failure the statement is removed from the cache and closed if it
                // was cached, and otherwise it is simply closed.
                if(ret<0)   // something is wrong..query or its params
                {
                    removeQueryFromCache(queryText,dbQuery); 
                    return -1;
                }
            }
       
            // everything is prepared for sending the query
            ret=dbQuery.executeUpdate();
            
            
           //Insert the query into cache
            if (parameters != 0 && cacheMiss)
            {
                // After a successful run, a newly prepared parameterized statement is cached under
                // its SQL text and any statement that put hands back is closed; a reused statement
                // is not put again.
                Object removedStatement = queryCache.put(queryText,dbQuery);
                if (removedStatement != null)
                {
                    try
                    {
                        ((PreparedStatement)removedStatement).close();
                    }
                    catch (Exception ignore)
                    {
                    }
                }
            }
            // Statements without parameters are never cached, so they are closed after every run.
            if( parameters == 0 )
                closeStatement();
            
            // ret is the count of updated rows returned by executeUpdate.
            return ret;
            
        }
            
        catch(SQLException sqlException)
        {
            
            // Only a network failure on the first attempt is retried, once, through the
            // firstTime=false path; a dropped connection therefore gives reconnect, re-prepare,
            // re-bind and re-execute, and a second failure or any other SQL error is recorded
            // instead.
            if(firstTime==true && xqyDocument.isNetworkFailure(sqlException))
            {
                //Execute the query again with a check on the connection state
                return this.executeCommand(parameters,dataType,false);
                
            }
            else  //Other than a Network related failure
            {
                queryError=sqlException.toString();
                Trace.trace("executeCommand()","Execute failed  "+sqlException.toString(),4);

                if (parameters != 0)
                {
                    // A failed parameterized statement leaves the cache so that the next call
                    // prepares it afresh.
                    removeQueryFromCache(queryText,dbQuery);
                }
                else
                {
                   try  { 
                        // dbQuery can still be null here if preparing failed, and the resulting
                        // exception is ignored along with any close error.
                        closeStatement();
                   } catch (Exception ignore) {}
                }
                return -1;
            }
        }
    } 
    
}
