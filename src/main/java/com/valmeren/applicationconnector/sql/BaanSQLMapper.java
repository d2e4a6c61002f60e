/*
 * Plugs a database connector into the SQL mapper framework: each incoming SOAP transaction gets a
 * DBTransaction bound to this mapper, and the two management strings label the connector.
 */
package com.valmeren.applicationconnector.sql;

import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.SOAPTransaction;

public class BaanSQLMapper extends SQLMapper
{
    public ApplicationTransaction createTransaction(SOAPTransaction soapTransaction) 
    {
	    return new DBTransaction(this, soapTransaction);
    }

    protected String getManagementName() 
    {
		return "Baan SQL application connector";
    }

    protected String getManagementDescription() 
    {
    	return "Database connector supporting Baan SQL";
    }
}
