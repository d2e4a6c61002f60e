/*
 * Reads a user's user id, password and mail id from an LDAP profile entry once, then serves them
 * from fields. Each getter checks blnReadProfile and, on first use, calls getProfile. getProfile
 * reads the entry's profile and service attributes, parses the profile XML, picks out the three
 * values and decrypts the password. The flag is set only after a successful read, so a failed read
 * is retried on the next getter call.
 */
package com.valmeren.applicationconnector.email;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.soap.SOAPFault;
import com.valmeren.util.EncryptProfile;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

class Credentials
{
	private String strUserDN = null;     // User DN
	private String strSoapNode = null;   // Node to obtain username/pwd from
	private String strUserName = null;  // User ID
	private String strPassword = null;  // Password
	private String strMailId = null;    // MailId
	private boolean blnReadProfile = false;  // To know whether the user profile is read ot not
	private LDAPDirectory ldapDirectory = null; // LDAPDirectory to be used to read user profile

	/**
	 * Constructor
	 */	
	public Credentials(String pstrUserDN, String pstrService,LDAPDirectory ldapDirectory)
	{
		strUserDN = pstrUserDN;
		strSoapNode = pstrService;
		this.ldapDirectory = ldapDirectory;
		// The directory cache is cleared here and again before each profile read, so entries are
		// fetched afresh.
		ldapDirectory.clearCache();
	}
	/**
	 * @return - User name
	 */	
	public String getUser() throws XMLException, SOAPFault
	{
		if(!blnReadProfile)
        {    
			// The entry DN is the first RDN of the service string followed by the user DN. For
			// example, "cn=mail,cn=soap nodes,o=system" with "cn=user1,o=org" gives
			// "cn=mail,cn=user1,o=org". With no comma, indexOf returns -1 and only the user DN is
			// used.
			getProfile(strSoapNode.substring(0,strSoapNode.indexOf(",")+1) + strUserDN);
        }
		return strUserName;
	}
	/**
	 * @return - Password
	 */	
	public String getPassword() throws XMLException, SOAPFault
	{
		if(!blnReadProfile)
        {    
			getProfile(strSoapNode.substring(0,strSoapNode.indexOf(",")+1) + strUserDN);
        }
		
		return strPassword;
	}
	
    /**
     * @return - mailid
     */ 
    public String getMailId() throws XMLException, SOAPFault
    {
        if(!blnReadProfile)
        {    
            getProfile(strSoapNode.substring(0,strSoapNode.indexOf(",")+1) + strUserDN);
        }
        
        return strMailId;
    }
	
	/**
	 * Read user profile and get userid, password and mailid.
	 */	
	private void getProfile(String pUserMappingDN) throws XMLException, SOAPFault
	{
		String strProfile = null;
		String strService = null;
		
		try
		{
			ldapDirectory.clearCache();
			strProfile = LDAPUtil.getStringValue(ldapDirectory.getEntry(pUserMappingDN),"profile","");
			strService = LDAPUtil.getStringValue(ldapDirectory.getEntry(pUserMappingDN),"service","");
		}
		catch(DirectoryException directoryException)
		{
			throw new SOAPFault("InvalidProfile","User profile not found");
		}
		
		if(strService == "" || strProfile == "")
		{
			throw new SOAPFault("InvalidProfile","User profile not found");
		}
		
		String strCurNode;     // Current node in the profile.
		// Only the root's direct children are scanned, with names trimmed and matched ignoring
		// case; a repeated element overwrites the earlier value.
		int root = new Document().load(strProfile.getBytes());
		int noOfChilds = Node.getNumChildren(root);
		int child = Node.getFirstChild(root);

		for(int i=0; i < noOfChilds; i++)
		{
			strCurNode = Node.getName(child).trim();
			
			if(strCurNode.equalsIgnoreCase("userid"))
			{
				strUserName = Node.getData(child,"").trim();
			}
			else if(strCurNode.equalsIgnoreCase("password"))
			{
				strPassword = Node.getData(child,"").trim();
			}
            else if(strCurNode.equalsIgnoreCase("mailid"))
            {
                strMailId = Node.getData(child,"").trim();
            }
			child = Node.getNextSibling(child);
		}
		 
		// User id and password must both be non-blank, but mail id may be missing. The password is
		// decrypted with the user id as key argument before the profile counts as read.
		if(strUserName.trim().length() > 0 && strPassword.trim().length() > 0)
		{
			EncryptProfile decryptor = new EncryptProfile();
			strPassword = decryptor.decryptMessage(strPassword,strUserName);
			blnReadProfile = true;
		}
		else
		{
			throw new SOAPFault("InvalidProfile","User Not Found");
		}
	}
}
