/*
 * Imports LDIF records into an LDAP directory and exports a directory subtree as LDIF. Import
 * reads entries one at a time through LdifReader and rewrites each, either with the built-in
 * doMigration or with an IMigrate class loaded by name. It then adds the entry, caching it for a
 * later retry when its parent is missing, or diffing it against the directory and modifying it
 * when it already exists. Export reads the root entry and walks its children depth-first through
 * one-level searches, writing each entry as 76-column folded LDIF, with listed attributes written
 * base64. The connection, the counters and the entry cache are static, so all instances share
 * them, and the import methods reset only iCount.
 */
package com.valmeren.tools.ldap.migrate;

import com.valmeren.tools.admin.ldap.LdifReader;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPLocalException;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchResults;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;


public class LDIFParser{


/**
 * Set to true at the start of an export; getEntries writes its own entry only while this is true
 * and then clears it, so only the root is written this way.
 */
private boolean flag;
/**
 * Becomes true once the default skeleton has been added during an import; each import starts with
 * it false.
 */
private boolean isDumped = false;
/**
 * Compared case-insensitively with the DNs of the first two imported entries; it stays empty until
 * setBaseDN is called.
 */
private String baseDN = "";
/**
 * Matched by isBinary with case-sensitive equals against the attribute name, so "userPassword"
 * matches only in exactly that case; values of these attributes are exported base64 after "::".
 */
private String[] binaryAttrs = {"busmethodimplementation","acobjecttree","acdomaintree","bussoapprocessorconfiguration","busprivatepoint","busmethodinterface","busmethodapi","busextension","profile","busosprocessargument","busmethodtypexsd","busmethodwsdl","busosexecutable","busmappedusername","busmappeduserpassword","busauthenticationuserpassword","licensekey","licensebase","licenseconfig","isAdministrator", "isModerator","implementationclass","guid", "userPassword"};

/**
 * The LDAP Connection Object
 */
 public static LDAPConnection ldapConnection;

 /**
 * The modified entries count.
 */
 public static int iModifiedEntries;
 /**
 * The created entries count.
 */
 public static int iCreatedEntries;
 /**
 * The count of entries read from the LDIF file.
 */
 public static int iCount;
 /**
 * The cached entries count.
 */
 public static int iCacheEntries;
 /**
 * The exported entries count.
 */
 public static int iExportedEntries;

 /**
 *The cache entries Vector
 */
 static Vector ldapEntryCache = new Vector();

 /**
  * Created anew by each import; its endOfFile flag ends the read loop.
  */
 LdifReader reader;
 /**
  * Set to false on each logged failure and never set back to true in this class.
  */
 boolean isSuccessfull = true;
 /**
  * Shared by every one-level search in getEntries; setMaxSearchResults changes its limit.
  */
 LDAPSearchConstraints constraints = new LDAPSearchConstraints();

 /**
 * Zero parameter Constructor
 */
 LDIFParser() {

 }

 /**
 * Constructor
 * @param ldapConnection The LDAP Connection
 */
 LDIFParser(com.novell.ldap.LDAPConnection ldapConnection) {
	 // The field is static, so this replaces the connection for every instance; the zero-argument
	 // constructor leaves whatever connection was set before.
	 this.ldapConnection = ldapConnection;
 }

 /**
 *  Exports Ldif
 * @param writer PrintWriter
 * @param rootDn Root DN
 * @param scope search scope (not used)
 * @exception LDAPException
 * @exception IOException
 */

 public void exportLDIf(PrintWriter writer,String rootDn,int scope)throws LDAPException,IOException{

	// Lets the first getEntries call write the root entry before its children.
	flag = true;

	try {
		if (ldapConnection.isConnected()) {
			// The root is read first so that getEntries can write it and then recurse from it.
			getEntries(ldapConnection.read(rootDn),writer);
			// The writer is closed only when the whole walk succeeds; on an exception it is left
			// open.
			writer.close();
		}
		else {
			// Thrown inside the try, so it is logged and rethrown by the catch below like any
			// other LDAP failure.
			throw new LDAPException("LDAP Connection error",LDAPException.CONNECT_ERROR,"LDAP Connection failed");
		}
	}

	catch (LDAPException e){

		CARSLogger.logToLogFile(new CARSException(e.getMessage(),e.getResultCode()));
		isSuccessfull  = false;
		throw e;

	}
	catch (IOException ioe){

		CARSLogger.logToLogFile(ioe);
		isSuccessfull = false;
		 throw ioe;
	}
	finally{
		// Runs after failures too; the count is static and accumulates across exports.
		CARSLogger.logToLogFile("Successfully " + iExportedEntries+ " are exported");
	}
}




  public void importLDIF(FileInputStream file) throws IOException,LDAPException{
	LDAPEntry entry=null;
	LDAPEntry currentEntry=null;
    // Reset so that the first two entries of this file are the ones checked for the skeleton dump.
    iCount =0;
    
	 isDumped = false;
	 try{
	  	FileInputStream fis=file;
		// A reader failure is logged and rethrown before any entry is read.
		reader = new LdifReader(fis,ldapConnection);
    }
  	catch(LDAPLocalException e){
	    CARSLogger.logToLogFile(new CARSException(e.getMessage(),e.getResultCode()));
	    isSuccessfull = false;
        throw e;

  	}
  	try{

		while (!reader.endOfFile) {
			currentEntry=reader.readMessage();
			// A null from readMessage is skipped and not counted.
			if(currentEntry!=null) {
				iCount++;
				entry=currentEntry;

				if(!isDumped) {
				 // Only the first two entries are checked. With baseDN "o=x", a first entry "o=x"
				 // matches and nothing is dumped, but a second entry "ou=y,o=x" matches neither
				 // allowed DN, so the skeleton is added before that entry.
				 if(iCount<=2) {
				 	checkToDumpDefaultData(entry);
				 }
				}

				entry = doMigration(entry);


				try{
					if(ldapConnection.isConnected()) {

						// When the add fails, the result code decides: NO_SUCH_OBJECT caches the
						// entry for a retry, ENTRY_ALREADY_EXISTS diffs and modifies it, and any
						// other code is logged and the loop goes on, except CONNECT_ERROR, which
						// ends the import. An exception from doModify escapes this catch and also
						// ends the import.
						ldapConnection.add(entry);
						iCreatedEntries++;
					}
					else {

						// Thrown inside the inner try so that the catch below sees CONNECT_ERROR
						// and rethrows it.
						throw new LDAPException("LDAP Connection error",LDAPException.CONNECT_ERROR,"LDAP Connection failed");

					}
				}
				catch(LDAPException ldapex) {

						//Parent Not Exist
						if(LDAPException.NO_SUCH_OBJECT == ldapex.getResultCode()){
							// caching
							doCache(entry);

						}
						else if(LDAPException.ENTRY_ALREADY_EXISTS == ldapex.getResultCode()) {
							// do compare and modify
							doModify(entry);

						} // end modify
						else
						{
							isSuccessfull = false;
							CARSLogger.logToLogFile(new CARSException(entry,ldapex.getMessage(),ldapex.getResultCode()));
							if(ldapex.getResultCode() == LDAPException.CONNECT_ERROR)
							{
								throw ldapex;
							}

						}

					}


			}

		}
	  // Cached entries are retried only after the whole file is read, when their parents may have
	  // been added by later records.
	  this.updateCacheEntries();

	}
	catch (IOException ioe){

		isSuccessfull = false;

		CARSLogger.logToLogFile(ioe);
		throw ioe;

  }
	catch (LDAPException le){

		isSuccessfull = false;

		// entry holds the last record read, so the log names the entry being processed when the
		// failure happened.
		CARSLogger.logToLogFile(new CARSException(entry,le.getMessage(),le.getResultCode()));
		throw le;

	}

	finally{

		// Whatever is still cached, on success or failure, is logged as lacking a parent.
		if(ldapEntryCache.size() > 0) {
				int count=0;
				while(count < ldapEntryCache.size())
				{
					LDAPEntry cacheEntry =(LDAPEntry)ldapEntryCache.elementAt(count);
					CARSLogger.logToLogFile("Parent DN does not exist for DN "+cacheEntry.getDN());
					count ++;


				}

			}
			CARSLogger.logToLogFile("Created entries:"+ iCreatedEntries + "  Modified entries are:" +iModifiedEntries);
	}
}


/**
 * Must be called before an import for the skeleton check to compare against the right base.
 */
public void setBaseDN(String baseDN){
	this.baseDN = baseDN;
}


/**
 * The dump happens at most once per import, because isDumped is set here and importLDIF checks it
 * before calling again.
 */
private void checkToDumpDefaultData(LDAPEntry entry) {
	//This check for base Entry
	if(!entry.getDN().equalsIgnoreCase(baseDN) &&
	 	 !entry.getDN().equalsIgnoreCase("cn=cordys"+","+baseDN))
 	{
 			dumpDefaultLdif();
 			isDumped = true;
 	}

}

/**
 * Adds nine skeleton entries in a fixed order, each in its own try so that one failure does not
 * stop the rest. ENTRY_ALREADY_EXISTS is ignored without logging, and other errors are logged but
 * neither rethrown nor recorded in isSuccessfull.
 */
private void dumpDefaultLdif() {
	LDAPSkeleton lskull = new LDAPSkeleton(baseDN);
	try{
		ldapConnection.add(lskull.createPrefix());
	}
	catch(LDAPException le) {
		if(LDAPException.ENTRY_ALREADY_EXISTS != le.getResultCode())
			CARSLogger.logToLogFile(le);
	}

	try {
		ldapConnection.add(lskull.createCordys());
	}
	catch(LDAPException le) {
		if(LDAPException.ENTRY_ALREADY_EXISTS != le.getResultCode())
			CARSLogger.logToLogFile(le);
	}

	try{
		ldapConnection.add(lskull.createAuthUser());
	}
	catch(LDAPException le) {
		if(LDAPException.ENTRY_ALREADY_EXISTS != le.getResultCode())
				CARSLogger.logToLogFile(le);
	}


	try {
		ldapConnection.add(lskull.createConSortia());
	}
	catch(LDAPException le) {
		if(LDAPException.ENTRY_ALREADY_EXISTS != le.getResultCode())
			CARSLogger.logToLogFile(le);
	}

	try{
		ldapConnection.add(lskull.createSystem());
	}
	catch(LDAPException le) {
		if(LDAPException.ENTRY_ALREADY_EXISTS != le.getResultCode())
			CARSLogger.logToLogFile(le);
	}

	try {
		ldapConnection.add(lskull.createOUser());
	}
	catch(LDAPException le) {
		if(LDAPException.ENTRY_ALREADY_EXISTS != le.getResultCode())
			CARSLogger.logToLogFile(le);
	}

	try{
		ldapConnection.add(lskull.createOroles());
	}
	catch(LDAPException le) {
		if(LDAPException.ENTRY_ALREADY_EXISTS != le.getResultCode())
				CARSLogger.logToLogFile(le);

	}

	try {
		ldapConnection.add(lskull.createMsets());
	}
	catch(LDAPException le) {
		if(LDAPException.ENTRY_ALREADY_EXISTS != le.getResultCode())
				CARSLogger.logToLogFile(le);
	}


	try {
		ldapConnection.add(lskull.createSnodes());
	}
	catch(LDAPException le) {
		if(LDAPException.ENTRY_ALREADY_EXISTS != le.getResultCode())
			CARSLogger.logToLogFile(le);
	}

}



  /**
   * Works like the one-argument import, except that each entry is rewritten by a class named at
   * run time. That class needs a no-argument constructor and must implement IMigrate; the
   * reflection exceptions are rethrown unchanged.
   */
  public void importLDIF(FileInputStream file,String sMigrationClassName) throws IOException,LDAPException,Exception{

	LDAPEntry entry=null;
	LDAPEntry currentEntry=null;
	isDumped = false;
	iCount = 0;

  IMigrate migrationClass = null;
  try
  	{
  		// The class is loaded before the file is touched, so a bad class name fails the import
  		// without reading any entry.
  		migrationClass = (IMigrate)Class.forName(sMigrationClassName).newInstance();
  	}
  	catch(ClassNotFoundException cnfe)
  	{
  	    throw cnfe;
  	}
  	catch(IllegalAccessException iae)
  	{
  	    throw iae;
  	}
  	catch(InstantiationException ine)
  	{
  	    throw ine;
  	}

 try{
  	FileInputStream fis=file;
		// As in the other import, a reader failure is logged and rethrown before any entry is
		// read.
		reader = new LdifReader(fis,ldapConnection);

 }
  	catch(LDAPLocalException e){
  	CARSLogger.logToLogFile(new CARSException(e.getMessage(),e.getResultCode()));
    isSuccessfull = false;
	throw e;

  	}


  try{

		while (!reader.endOfFile) {

			currentEntry=reader.readMessage();

		if(currentEntry!=null) {

			iCount++;
			entry=currentEntry;

				if(!isDumped) {
				 if(iCount<=2) {
				 	checkToDumpDefaultData(entry);
				 }
				}

			// The only step that differs from the other import; the add, cache and modify handling
			// that follows is the same.
			entry = migrationClass.doMigration(entry);


				try{

					if(ldapConnection.isConnected())  {

						ldapConnection.add(entry);
						iCreatedEntries++;
					}
					else {
						throw new LDAPException("LDAP Connection error",LDAPException.CONNECT_ERROR,"LDAP Connection failed");
					}
				}
				catch(LDAPException ldapex){

						//Parent Not Exist
						if(LDAPException.NO_SUCH_OBJECT == ldapex.getResultCode()) {
							// caching
							doCache(entry);

						}
						else if(LDAPException.ENTRY_ALREADY_EXISTS == ldapex.getResultCode()) {
							// do compare and modify
							doModify(entry);

						} // end modify
						else {
							isSuccessfull = false;

							CARSLogger.logToLogFile(new CARSException(entry,ldapex.getMessage(),ldapex.getResultCode()));
							if(ldapex.getResultCode() == LDAPException.CONNECT_ERROR)
							{
								throw ldapex;
							}
						}

					}


			}


		}
	 // Retries cached entries whose parents may now exist, as in the other import.
	 updateCacheEntries();
	}
	catch (IOException ioe){
		isSuccessfull = false;

		CARSLogger.logToLogFile(ioe);
		throw ioe;

  }
	catch (LDAPException le){
		isSuccessfull = false;
		CARSLogger.logToLogFile(new CARSException(entry,le.getMessage(),le.getResultCode()));
		throw le;

	}

	finally{

		// Any entries still cached are logged as lacking a parent, whether the import succeeded or
		// failed.
		if(ldapEntryCache.size() > 0) {
				int count=0;
				while(count < ldapEntryCache.size())
				{

					LDAPEntry cacheEntry =(LDAPEntry)ldapEntryCache.elementAt(count);
					CARSLogger.logToLogFile("Parent DN does not exist for DN "+cacheEntry.getDN());

					count ++;


				}

			}
			CARSLogger.logToLogFile("Created entries:"+ iCreatedEntries + "  Modified entries are:" +iModifiedEntries);

	}
}

	/**
*  Updates the cache entries if possible
*
*/

private void updateCacheEntries() throws LDAPException {

 	// Each pass tries the cached entries in order and removes those it creates, then recurses
 	// whenever the cache shrank. Example with only "o=x" present and the cache holding
 	// "cn=b,cn=a,o=x" then "cn=a,o=x": the first pass fails b with NO_SUCH_OBJECT and creates a,
 	// so the size drops from 2 to 1; the second pass creates b; the third pass sees an empty cache
 	// and stops.
 	int totalSize = ldapEntryCache.size();
	LDAPEntry entry = null;
	for(int i = 0;i<totalSize;i++) {

		try{
			entry =(LDAPEntry)ldapEntryCache.elementAt(i);
			if(ldapConnection.isConnected())
			{
				ldapConnection.add(entry);
				iCreatedEntries++;
				//the entry is created, drop it from the cache
				ldapEntryCache.remove(i);
			}
			else {
				throw new LDAPException("LDAP Connection error",LDAPException.CONNECT_ERROR,"LDAP Connection failed");
			}

		}
		catch(LDAPException le)	{
			// Missing-parent and already-existing failures are not logged here; those entries stay
			// cached.
			if(LDAPException.ENTRY_ALREADY_EXISTS != le.getResultCode()&&LDAPException.NO_SUCH_OBJECT != le.getResultCode()) {
				CARSLogger.logToLogFile(new CARSException(entry,le.getMessage(),le.getResultCode()));
			}
		}
		catch(Exception ex) {
		}
	}

	// if some cached entries were created, they may be parents of the rest, so retry.

	if(totalSize >ldapEntryCache.size())
		updateCacheEntries();

}

	/**
* Caches entries which does not have a parent
*/
 private void doCache(LDAPEntry oEntry) {

 	// Entries are appended in the order they were met, so retries follow file order.
 	ldapEntryCache.addElement(oEntry);
	iCacheEntries++;


 }

 /**
* Modifies the entries if the entry already exists in the directory
*/

private void doModify(LDAPEntry oEntry) throws LDAPException {

	// Builds one list of changes. Each new attribute whose name matches an existing one (base
	// name, case-insensitive) gets a REPLACE if the values differ, and one with no match gets an
	// ADD. Each existing attribute missing from the new entry gets a DELETE. Example: existing
	// {cn: a, description: d} and new {cn: a, mail: m} give ADD mail and DELETE description, with
	// cn left as it is.
	LDAPAttributeSet oldLDAPAttributeSet;
	LDAPAttributeSet newLDAPAttributeSet;
	Iterator oldAttIterator = null;
	Iterator newAttIterator = null;
	LDAPModification modification;

	Vector modifications = new Vector();

	try {
		newLDAPAttributeSet = oEntry.getAttributeSet();
		newAttIterator = newLDAPAttributeSet.iterator();

		if(ldapConnection.isConnected()){
				// The existing entry is read fresh from the directory, so the diff reflects its
				// current values.
				LDAPEntry oExistingEntry = ldapConnection.read(oEntry.getDN());
				oldLDAPAttributeSet = oExistingEntry.getAttributeSet();

				//search for the new attributes in old set

				while(newAttIterator.hasNext())	{
					LDAPAttribute newattributeName = (LDAPAttribute) newAttIterator.next();

					String sNewattributeName = newattributeName.getBaseName();
					boolean foundInOld = false;

					// Restarted for every new attribute because an iterator cannot be rewound; the
					// cost is the product of the two attribute counts.
					oldAttIterator = oldLDAPAttributeSet.iterator();

					while(oldAttIterator.hasNext()) {
						LDAPAttribute oldattributeName = (LDAPAttribute)oldAttIterator.next();

						String sOldattributeName = oldattributeName.getBaseName();
						if(sNewattributeName.equalsIgnoreCase(sOldattributeName))
						 {
							//do value check;

							if(!equalAttributes(newattributeName,oldattributeName))
							{
								// The whole new attribute, with all its values, replaces the old
								// one.
								modification = new LDAPModification(LDAPModification.REPLACE,newattributeName);
								modifications.addElement(modification);
							}
							foundInOld = true;

						}

					}	// end old attr

					// not found in old, need to add the new attribute.

					if(!foundInOld) {
						modification = new LDAPModification(LDAPModification.ADD,newattributeName);
						modifications.addElement(modification);
					}

				} // end new attr

				// now lets traverse thru old attr set to check whether any attribute is missing in the new set.

				oldAttIterator = oldLDAPAttributeSet.iterator();

					while(oldAttIterator.hasNext()) {
						LDAPAttribute oldAttributeName = (LDAPAttribute)oldAttIterator.next();

						String sOldattributeName = oldAttributeName.getBaseName();
						boolean foundInNew = false;
						newAttIterator = newLDAPAttributeSet.iterator();

						while( newAttIterator.hasNext() )
		 				{
			 				LDAPAttribute newattributeName = (LDAPAttribute)newAttIterator.next();

			 			    String sNewattributeName = newattributeName.getBaseName();

			 			    if(sNewattributeName.equalsIgnoreCase(sOldattributeName))
			 				{


				  				foundInNew = true;
			 				}
		  				} //end for new attr set
		  				if(!foundInNew) {

		  					// this attribute is not in new attr set. As soon as we come to
		  					// know the attribute is not existing in another set, we need to delete it.

		  					 modification = new LDAPModification(LDAPModification.DELETE,oldAttributeName);
		 					 modifications.addElement(modification);

		  				}

		 			} //end of oldattr set




				// add, replace and deleted to from modifications vector array. After that execute the modifications by connection to directory.

				LDAPModification mods[] = new LDAPModification[modifications.size()];
				modifications.copyInto(mods);
				// All changes go in a single modify call, and the counter rises after it even when
				// nothing differed.
				ldapConnection.modify(oEntry.getDN(),mods);
				iModifiedEntries++;

			}
			else {

				throw new LDAPException("LDAP Connection error",LDAPException.CONNECT_ERROR,"LDAP Connection failed");

			}

		}
		catch(LDAPException le) {

			// Logged with the entry, then rethrown to the import loop, which ends the import.
			CARSLogger.logToLogFile(new CARSException(oEntry, le.getMessage(),le.getResultCode()));
			throw le;

		}




	}


/**
 * Returns false at once when the value counts differ, for example {a, b} against {a}. Otherwise it
 * compares the two sequences from StringSorter.sort pairwise with case-sensitive equals, so {A}
 * against {a} counts as different and leads to a REPLACE.
 */
private boolean equalAttributes(LDAPAttribute newAttribute,LDAPAttribute oldAttribute) {
	// Optimization 1,check the number of values for attribute.
	if( newAttribute.getStringValueArray().length != oldAttribute.getStringValueArray().length)
	{

		return false;

	}
	// Optimization 2 ,take created sorted values and compare them on the fly
	Enumeration newValues = StringSorter.sort(newAttribute.getStringValues());
	Enumeration oldValues = StringSorter.sort(oldAttribute.getStringValues());

		while(newValues.hasMoreElements()) {

			String newValue = (String)newValues.nextElement();
			String oldValue = (String)oldValues.nextElement();

			if(!newValue.equals(oldValue)){

				return false;

			}

		}
	  return true;

}



	/** The migration of an entry is done here, this function is called, to do
	 *  the required migration of an entry.
	 *
	 * @param entry The input Entry which needs to be migrated.
	 * @return This function returns the entry which has been migrated.
	 */
	 	private LDAPEntry doMigration(LDAPEntry entry)
		{
			Enumeration values = null;
			String sAttributeValue = null;
			LDAPAttribute addAttribute = null;

			LDAPAttribute attribute = null;
			LDAPAttributeSet mldapAttributeSet = entry.getAttributeSet();

			// The loop runs over a snapshot array, so removing and adding attributes in the set
			// does not disturb it.
			Object[] objects = entry.getAttributeSet().toArray();

			LDAPAttribute[] attributes = new LDAPAttribute[objects.length];
			System.arraycopy(objects,0,attributes,0,objects.length);
      String dn = entry.getDN();

			for(int i = 0; i < attributes.length; i++)
			{

				attribute = attributes[i];

				if(attribute.getBaseName().equalsIgnoreCase("cn")){

					//Check whether cn is same as in RDN, if not remove it and add cn with
					//RDN value as the value.
					String cnRDNvalue= attribute.getStringValue();

					// The attribute's first value is wrapped as a "cn=" RDN and compared with the
					// DN's leading RDN. If they differ and that RDN is a cn RDN, the cn attribute
					// is rebuilt with that RDN's value alone.
					RDN cnRDN = new RDN("cn="+cnRDNvalue);

					RDN dnofRDN= DN.getDN(dn).getRDN();

				    if(!cnRDN.equals(dnofRDN) && dnofRDN.getType().equals("cn")){

						String[] attrArray = attribute.getStringValueArray();
						String baseName =  attribute.getBaseName();
						mldapAttributeSet.remove(attribute);
						// now lets make new cn attribute with dnofRDN as value.
						String cndnofRDN = dnofRDN.toRFCString();

						// The text after the first "cn=" in the RDN string becomes the only cn
						// value. For DN "cn=alice,o=x" with cn "bob", "cn=bob" differs from
						// "cn=alice", so the attribute is rebuilt as cn: alice. Only the first old
						// value is compared, and every old value is dropped.
						int index = cndnofRDN.indexOf("cn=");
						mldapAttributeSet.add(new LDAPAttribute(baseName,cndnofRDN.substring(index+3)));
					 }
				}

				else if((attribute.getBaseName().equalsIgnoreCase("objectClass")))
				{
					//Migration for Group



					if(containsStringValue(entry, attribute.getBaseName(), "groupOfNames", false))
					{

						// groupOfnames is present
							LDAPAttribute memberAttribute = entry.getAttribute("member");

							// Adds a member of the form "cn=" plus the entry's first cn value to a
							// groupOfNames entry with no member; an existing member attribute is
							// left alone.
							if(memberAttribute == null)
							{
								addAttribute =new LDAPAttribute("member", "cn="+entry.getAttribute("cn").getStringValue());
								mldapAttributeSet.add(addAttribute);
							}



					}
					//Migration for Certificates

					else if(containsStringValue(entry, attribute.getBaseName(), "groupOfCertificates", false))
					{




						// The whole objectClass attribute is replaced with exactly two values,
						// whatever it held before.
						mldapAttributeSet.remove(attribute);
						mldapAttributeSet.add(new LDAPAttribute(attribute.getBaseName(), new String[] {"top","busauthenticatedusers"}));

					}
				}
				else if(attribute.getBaseName().equalsIgnoreCase("busauthenticationuserpassword"))
				{

					 /*porting of an attribute*/

					try {
						// The first byte value is decoded as UTF-8 and prefixed with "{MD5}"
						// unless that text appears anywhere in it, so "abc" becomes "{MD5}abc". It
						// is copied to userPassword only when the entry has none; any exception is
						// logged with the DN and the entry is kept.
						String sBusAuhtenticationPassword = new String(attribute.getByteValue(),
				                                    "UTF8");
				        if(sBusAuhtenticationPassword.indexOf("{MD5}") <=-1){
				    	     sBusAuhtenticationPassword = "{MD5}"+sBusAuhtenticationPassword;
				     	}


						 LDAPAttribute  userPasswordAttribute = entry.getAttribute("userPassword");


						  if(userPasswordAttribute == null)
						  {

							addAttribute =new LDAPAttribute("userPassword",sBusAuhtenticationPassword.getBytes());
							mldapAttributeSet.add(addAttribute);

						  }

					}catch(Exception e){
						CARSLogger.logToLogFile(e.toString()+ " for "+entry.getDN());
					}

				}

			}

			// The returned entry keeps the input DN and carries the rewritten attribute set.
			return new LDAPEntry(entry.getDN(),mldapAttributeSet);
		}


	private void writeLDIF(PrintWriter writer, String dn, LDAPAttributeSet set)
      throws IOException {
    // A null set writes nothing, not even the dn line, and is not counted as exported.
    if(set == null) {
        return;
    }

     writeFormatted(writer, "dn: ", dn.toCharArray());

     Iterator iterator = set.iterator();

     // The MIME encoder breaks its output into 76-character lines using the platform line
     // separator; writeFormattedBin then strips those breaks and refolds the text.
     java.util.Base64.Encoder encoder = java.util.Base64.getMimeEncoder(76, System.lineSeparator().getBytes());
     while (iterator.hasNext()) {

         LDAPAttribute attr = (LDAPAttribute) iterator.next();
         String  attrName = attr.getName();

         boolean binary = isBinary(attrName);
         Enumeration vals;
         if (binary) {
            vals = attr.getByteValues();
         }
         else {
            vals = attr.getStringValues();
         }

         while (vals.hasMoreElements()) {
            String firstline;
            if (binary) {
                try {
                    byte[] b = (byte[])vals.nextElement();
                    firstline = attrName + ":: ";
                    // The trailing separator ends the line when writeFormattedBin takes its
                    // one-line path, which prints no newline of its own.
                    String str = encoder.encodeToString(b) + System.lineSeparator();
                    // An exception while encoding or writing a value is swallowed, so that value
                    // is left out of the output.
                    writeFormattedBin(writer, firstline, str.toCharArray());
                }
                catch(Exception e) {
                    //Ignore for now
                }
            }
            else {
                String s = (String)vals.nextElement();
                firstline =attrName + ": ";
                writeFormatted(writer, firstline , s.toCharArray());
            }
        }
    }
    // Counted once per entry written, whatever the number of values.
    iExportedEntries++;
}


public boolean writeFormattedBin(PrintWriter writer, String firstline, char[] charArr) throws IOException {
  int size = 76;
  // The first line holds firstline plus len characters, 77 in total, and each continuation line is
  // a space plus 76 characters. For "guid:: " (7 characters), len is 70.
  int len = size + 1 - firstline.length();
  writer.print(firstline);

  // The length includes the appended line separator, so the one-line path prints it and ends the
  // line.
  if(charArr.length + firstline.length() <= size) {
      //One line
      writer.write(charArr);
      return true;
  }
  else {
      writer.write(charArr, 0, len);
      writer.println();
      writer.print(" ");
      int count = 0;
      for(int i = len; i < charArr.length; i++) {
            //Skip the line breaks of the encoded value:
            //on Windows "\r\n" is skipped as a pair, elsewhere "\n" is skipped.
            if(count == size) {
                  count = 0;
                  writer.println();
                  writer.print(" ");
            }

            // Line breaks from the encoder are dropped. If the OS name contains "windows" (the
            // default when os.name is unset), each '\r' is skipped together with the character
            // after it; otherwise each '\n' is skipped.
            if(System.getProperty("os.name", "Windows").toLowerCase().indexOf("windows") >= 0) {

              if(charArr[i] == '\r'){
                  i++;
                  continue;
              }
            }
            else {

              if(charArr[i] == '\n') {
                  continue;
              }

            }

            // count holds only data characters on the current continuation line; at 76 a new line
            // starting with a space begins.
            count++;
            writer.print(charArr[i]);

      }
      writer.println();
  }
  return true;
}

public boolean writeFormatted(PrintWriter writer, String firstline,
                             char[] charArr)
                             throws IOException {

    //Replace all "\n" with spaces.
    String str="";
    try
    {
        // Newlines become spaces so that a value cannot break the LDIF record.
        String valStr = new String(charArr);
        str = valStr.replaceAll("\n"," ");
    }
    catch(Exception myException)
    {
    }
    charArr = str.toCharArray();


  int size = 76;
  int len = size + 1 - firstline.length();
  writer.print(firstline);

  // The else branch runs only when the value is longer than 76 minus the prefix length, so len
  // never exceeds the array length.
  if(charArr.length + firstline.length() <= size) {
      //One line
      writer.write(charArr);
      writer.println();
      return true;
  }
  else {
      writer.write(charArr, 0, len);
      writer.println();
      // Example: prefix "description: " (13 characters) and a 150-character value give len 64. The
      // first line holds the prefix plus 64 characters, then come a space plus 76 characters, then
      // a space plus the last 10 characters.
      for(int i = len ;i < charArr.length; i += size) {
            writer.print(" ");
            if(i + size > charArr.length) {
                  writer.write(charArr, i, (charArr.length-i));
            }
            else {
                  writer.write(charArr,i,size);
            }
            writer.println();
      }
  }
  return true;
}



  /**
   * Exact, case-sensitive match against binaryAttrs by a linear scan.
   */
  private boolean isBinary(String name) {
      for (int i=0; i<binaryAttrs.length; i++ ) {
          if (name.equals(binaryAttrs[i])) {
              return true;
          }
      }
      return false;
}

	/**
	 * Writes the tree depth-first in preorder: for a root o=x with children ou=a (which has child
	 * cn=b) and ou=c, the order is o=x, ou=a, cn=b, ou=c. Each level starts its own one-level
	 * search while its parent's results are still being read.
	 */
	private void getEntries(LDAPEntry entry,PrintWriter writer) throws LDAPException,IOException{

		LDAPSearchResults searchResults;


		try{
			if(ldapConnection.isConnected()) {
				// The filter matches every child, and the null attribute list is passed with
				// typesOnly false so that values are returned.
				searchResults = ldapConnection.search(entry.getDN(),LDAPConnection.SCOPE_ONE,"objectclass=*",null,false,constraints);

					if(flag) {
						//Write the root entry itself once.
						writeLDIF(writer,entry.getDN(),entry.getAttributeSet());
						// The blank line after each entry separates LDIF records.
						writer.println();
						flag = false;
					}
				while(searchResults.hasMore()){
					LDAPEntry oEntry = searchResults.next();
					writeLDIF(writer,oEntry.getDN(),oEntry.getAttributeSet());
					writer.println();
					getEntries(oEntry,writer);
				}

			}
			else {
				throw new LDAPException("LDAP Connection error",LDAPException.CONNECT_ERROR,"LDAP Connection failed");

					}
				}
		catch (LDAPException le) {

			// Each enclosing recursive call logs the failure again with its own entry before
			// rethrowing, and exportLDIf logs it once more.
			CARSLogger.logToLogFile(new CARSException(entry,le.getMessage(),le.getResultCode()));
			throw le;
		}
		   catch(IOException ex) {
		   	CARSLogger.logToLogFile(ex);
		   	throw ex;

		   }
	}


/**
 * Sets the maximum number of search results
 */

public void setMaxSearchResults(int maxSearchResults) {
		// The limit applies to each one-level search on its own, not to the total number of
		// exported entries.
		this.constraints.setMaxResults(maxSearchResults);



	}

 /**
 * The containsStringValue method, given an LDAPEntry,
 * attribute name, compares the given attribute value .
 */

static boolean
containsStringValue(LDAPEntry entry, String attributeName, String expectedValue,
                    boolean caseSensitive) {
    // Returns false for a null entry or a missing attribute, and true as soon as any value
    // matches.
    if (entry == null) return false;

    LDAPAttribute attribute = entry.getAttribute(attributeName);
    if (attribute == null) return false;

    for (Enumeration stringValues = attribute.getStringValues();
         stringValues.hasMoreElements();)
    {
        String value = (String) stringValues.nextElement();

        if (caseSensitive) {
            if (value.equals(expectedValue))
                return true;
        }
        else if (value.equalsIgnoreCase(expectedValue))
            return true;
    }
    return false;
}
}
