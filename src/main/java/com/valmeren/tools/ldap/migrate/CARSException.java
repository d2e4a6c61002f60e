package com.valmeren.tools.ldap.migrate;

import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

/**
 *
 * cras Excpetion will be thrown when any exception scenario occure while writing entries in the
 * LDIF tree.
 */
public class CARSException extends LDAPException{
	/**
	 * Holds the text toString() returns; toString() overwrites it when it knows the result code.
	 */
	String message = "LDAP Error";
	int resultCode = 0;
	LDAPEntry entry = null;
	String dn = null;

    public CARSException(){
    	super();
    }
	/**
	 * Constructor for CARS Exception
	 *
	 * @param entry Entry that caused the error
	 * @param message Error message
	 * @param resultCode LDAP result code
	 */
	public CARSException(LDAPEntry entry, String message, int resultCode){
		// The entry must not be null, because its DN is passed to the superclass.
		super(entry.getDN(), resultCode, message);
		this.entry = entry;
		this.message = message;
		this.resultCode = resultCode;
	}

	/**
	 * Constructor for CARS Exception
	 *
	 * @param message Error message
	 * @param resultCode LDAP result code
	 */
	public CARSException(String message , int resultCode){
		// The message is passed to the superclass twice, once in place of a DN.
		super(message, resultCode, message);
		this.message = message;
		this.resultCode = resultCode;
	}

	/**
	 * Returns a readable description for the result code of this exception.
	 * [LDAPException Codes]
	 *
	 * OPERATIONS_ERROR 1
	 * PROTOCOL_ERROR 2
	 * TIME_LIMIT_EXCEEDED 3
	 * SIZE_LIMIT_EXCEEDED 4
	 * COMPARE_FALSE 5
	 * COMPARE_TRUE 6
	 * AUTH_METHOD_NOT_SUPPORTED 7
	 * STRONG_AUTH_REQUIRED 8
	 *-PARTIAL_RESULTS 9
	 * REFERRAL 10
	 *-ADMIN_LIMIT_EXCEEDED 11
	 *-UNAVAILABLE_CRITICAL_EXTENSION 12
	 *-CONFIDENTIALITY_REQUIRED 13
	 *-SASL_BIND_IN_PROGRESS 14
	 * NO_SUCH_ATTRIBUTE 16
	 * UNDEFINED_TYPE 17
	 * INAPPROPRIATE_MATCHING 18
	 * CONSTRAINT_VIOLATION 19
	 * ATTRIBUTE_OR_VALUE_EXISTS 20
	 * INVALID_ATTRIBUTE_SYNTAX 21
	 * NO_SUCH_OBJECT 32
	 *-ALIAS_PROBLEM 33
	 * INVALID_DN_SYNTAX 34
	 *-IS_LEAF 35
	 *-ALIAS_DEREFERENCING_PROBLEM 36
	 *-INAPPROPRIATE_AUTHENTICATION 48
	 * INVALID_CREDENTIALS 49
	 *-INSUFFICIENT_RIGHTS 50
	 *-BUSY 51
	 *-UNAVAILABLE 52
	 *-UNWILLING_TO_PERFORM 53
	 *-LOOP_DETECT 54
	 *-NAMING_VIOLATION 64
	 *-OBJECT_CLASS_VIOLATION 65
	 *-NOT_ALLOWED_ON_NONLEAF 66
	 * @return String
	 */
	public String toString(){
		// Result codes that have no case keep the message given to the constructor, or the
		// default.
		switch(this.getResultCode()){

// 		The server is unable to respond with a more specific error.
        	case LDAPException.OPERATIONS_ERROR:
        	    message = "The server is unable to respond with a more specific error.";
        	    break;
// 		The sever has received an invalid or malformed request from the client.
        	case LDAPException.PROTOCOL_ERROR:
        	    message = "The sever has received an invalid or malformed request from the client.";
        	    break;
// 		The operation time limit specified by either client or sever has been exceeded.
        	case LDAPException.TIME_LIMIT_EXCEEDED:
                message = "The operation time limit specified by either client or sever has been exceeded.";
                break;
// 		The size limit specified by either client or sever has been exceeded.
        	case LDAPException.SIZE_LIMIT_EXCEEDED:
        	    message = "The size limit specified by either client or sever has been exceeded.";
        	    break;
// 		The attribute specified in modify or compare operation does not exist in the entry.
        	case LDAPException.NO_SUCH_ATTRIBUTE:
        	    message =  "The attribute specified in modify or compare operation does not exist in the entry.";
                break;
// 		Invalid entry.Constraint violation on attribute.
        	case LDAPException.CONSTRAINT_VIOLATION:
                message = "Invalid entry.Constraint violation on attribute.";
                break;
// 		attribute value is already exist.
        	case LDAPException.ATTRIBUTE_OR_VALUE_EXISTS:
        	    message = "attribute value is already exist.";
        	    break;
// 		invalid attribute syntax.
        	case LDAPException.INVALID_ATTRIBUTE_SYNTAX :
        	    message = "invalid attribute syntax.";
        	    break;
// 		Target object can not be found.
        	case LDAPException.NO_SUCH_OBJECT:
        	    message = "Target object can not be found.";
        	    break;
// 		Incorrect dn or password.
        	case LDAPException.INVALID_CREDENTIALS:
        	    message = "Incorrect dn or password.";
        	    break;
// 		The RDN for the entry uses a forbidden attribute type.
        	case LDAPException.NAMING_VIOLATION :
        	    message = "The RDN for the entry uses a forbidden attribute type.";
        	    break;
// 		This entry is unable to import because it is not a valid entry.
        	case LDAPException.OBJECT_CLASS_VIOLATION:
                message = "This entry is unable to import because it is not a valid entry.";
                break;
// 		The target entry already exists.
        	case LDAPException.ENTRY_ALREADY_EXISTS:
                message = "The target entry already exists.";
                break;
// 		Unable to connect to servers.
        	case LDAPException.CONNECT_ERROR :
        		message = "Unable to connect to servers.";
                break;
		}
		// The entry prefix is added only when the exception was built from an entry.
		if(this.entry != null) return ("Entry :" + entry.toString() + "   Message :" + message);
		else return ("   Message :" + message);
	}
}
