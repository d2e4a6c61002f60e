package com.valmeren.tools.ldap.migrate;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPEntry;

import java.util.Enumeration;

/**
 * Class to implement specific rules for CARS migratiion
 *
 */
public	class CARSMigration implements IMigrate{

	CARSMigration(){
	}

	public LDAPEntry doMigration(LDAPEntry entry) {

		LDAPAttribute [] attributes   = null;
		LDAPAttribute attribute = null;
		LDAPAttributeSet mldapAttributeSet = entry.getAttributeSet();
		String dn = null;

		String sAttributeValue = null;
		Enumeration values = null;
		LDAPAttribute addAttribute = null;


		//convert the LDAPAttributeSet into array of LDAPAttribute
		Object[] objects = entry.getAttributeSet().toArray();
		attributes = new LDAPAttribute[objects.length];
		System.arraycopy(objects,0,attributes,0,objects.length);

		dn = entry.getDN();

		for (int i = 0; i < attributes.length; i++) {
			attribute = attributes[i];

			//Check if attribute of the entry is having the value of cn that reflects the value
			//in DN for that entry. Modify CN if DN of entry does not match with the RDN
			// i.e RDN values should contain attribute CN and the value same as
			//in DN without the attribute.
			// E.g. if an entry contains DN as CN=Directory manager and cn attribute value should be
			//"Directory manager".

			if(attribute.getBaseName().equalsIgnoreCase("cn")){
				// Store the cn RDN value in order to compare it with DN
				String cnRDNvalue = attribute.getStringValue();

				//extract string value from RFC string for DN, which do not matched with RDN
				RDN cnRDN = new RDN("cn="+ cnRDNvalue);
				// The DN's own RDN is the reference; the cn value is replaced when that RDN is a
				// cn RDN naming a different one.
				RDN dnofRDN = DN.getDN(dn).getRDN(); //represent RDN from dn

				if(cnRDN.equals(dnofRDN)){
					// For RDN in CN's value equals RDN in DN no need to modify entries CN.
				}else if(dnofRDN.getType().equals("cn")){

					attribute.getStringValueArray();
					String baseName = attribute.getBaseName();
					mldapAttributeSet.remove(attribute);

					//create new attribute to be added of value cn RDN"
					String cndnofRDN  = dnofRDN.toRFCString();
					// The replacement cn value is the RDN text after "cn=", e.g. "cn=directory
					// manager" gives "directory manager", lower-cased by DN parsing.
					int index = cndnofRDN.indexOf("cn=");
					mldapAttributeSet.add(new LDAPAttribute(baseName, cndnofRDN.substring(index+3)));
				}
			}else if(attribute.getBaseName().equalsIgnoreCase("objectclass")){

				/*Adds member attribute for "groupOfNames"; replaces the objectclass values for "groupOfCertificates" */
				if(LDIFParser.containsStringValue(entry, attribute.getBaseName(), "groupOfNames", false)){

					//get attribute Member of the entry.
					LDAPAttribute memberAttribute = entry.getAttribute("member");

					//check whether entry contains member attribute.
					if(memberAttribute == null){
						// update the member attribute.
						addAttribute = new LDAPAttribute("member", "cn=" + entry.getAttribute("cn").getStringValue());
					    mldapAttributeSet.add(addAttribute);
					}
				}else if(LDIFParser.containsStringValue(entry, attribute.getBaseName(), "groupOfCertificates", false)){

					//Remove the objectclass attribute containing groupOfCertificates
					mldapAttributeSet.remove(attribute);

					//Add objectclass with values top, busauthenticatedusers
					mldapAttributeSet.add(new LDAPAttribute(attribute.getBaseName(), new String[]{"top","busauthenticatedusers"}));

				}
			}else if(attribute.getBaseName().equalsIgnoreCase("busauthenticationuserpassword")){

				String sBusAuhtenticationPassword = null;
				try{
					sBusAuhtenticationPassword = new String(attribute.getByteValue(), "UTF8");

					// The value is prefixed with {MD5} unless that tag already appears in it; the
					// value itself is not hashed.
					if(sBusAuhtenticationPassword.indexOf("{MD5}") > -1 ){
						//Required
					}else{
						sBusAuhtenticationPassword = "{MD5}" + sBusAuhtenticationPassword;
					}

					LDAPAttribute userPasswordAttribute = entry.getAttribute("userPassword");
					//check whether entry contains userPassword attribute.
					if(userPasswordAttribute == null){
						// add the userPassword attribute if not exists.
						addAttribute = new LDAPAttribute("userPassword", sBusAuhtenticationPassword.getBytes());
						mldapAttributeSet.add(addAttribute);
					}

				}catch(Exception e){
					CARSLogger.logToLogFile(e.toString() + " for " + entry.toString());
				}
			}
		}
		// A new entry is built on the same DN from the changed attribute set.
		return new LDAPEntry(entry.getDN(), mldapAttributeSet);
	}
}
