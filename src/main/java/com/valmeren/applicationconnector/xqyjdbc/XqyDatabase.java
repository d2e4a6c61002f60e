package com.valmeren.applicationconnector.xqyjdbc;

/** The class which holds the type of databases supported by the XQY JDBC service.
 * Defines a set of final static int indicating the various databases supported by the 
 * connector.
 */
public class XqyDatabase
{
    
    /** This value indicates that the type of the underlying database is unknown */
    public static final int UNKNOWN = 0;
    /** This value indicates that the type of the underlying database is Postgres */
    public static final int POSTGRES = 1;
    /** This value indicates that the type of the underlying database is MS SQL */
    public static final int MSSQL = 2;
    /** This value indicates that the type of the underlying database is Oracle */
    public static final int ORACLE = 3;
    /** This value indicates that the type of the underlying database is Informix */
    public static final int INFORMIX = 4;
    /** This value indicates that the type of the underlying database is DB2 */
    public static final int DB2 = 5;
    /** This value indicates that the type of the underlying database is MS Access */
    public static final int ACCESS = 6;
    /** This value indicates that the type of the underlying database is MySQL */
    public static final int MYSQL = 7;
    /** This value indicates that the type of the underlying database is Sybase */
    public static final int SYBASE = 8;


    
    /** Gets the name of the database type.
     * @param dataBaseType  One of the final static int values which indicate the type
     * of the database
     * @return the name of the database
     */
    public static String getDataBaseName(int dataBaseType)
    {
        // Reverse of the constants above; any value outside 1 to 8, including UNKNOWN itself,
        // yields "UNKNOWN", so the result is never null.
        switch (dataBaseType)
        {
        // Each returned name matches its constant's identifier, for example ORACLE (3) gives
        // "ORACLE"; keep them in step if a constant is added.
        case POSTGRES:
            return "POSTGRES";
        case MSSQL:
            return "MSSQL";
        case ORACLE:
            return "ORACLE";
        case INFORMIX:
            return "INFORMIX";
        case DB2:
            return "DB2";
        case ACCESS:
            return "ACCESS";
        case MYSQL:
            return "MYSQL";
        case SYBASE:
            return "SYBASE";
        default:
            return "UNKNOWN";
        }
     
    }
}
