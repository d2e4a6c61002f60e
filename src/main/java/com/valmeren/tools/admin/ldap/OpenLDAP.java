/*
 * Holds a fixed, in-memory description of a directory schema: a list of object class names, and
 * for each class its required attribute names, optional attribute names and direct superior class.
 * Nothing is read from a server. fetchSchema fills three Hashtables from hard-coded literals, and
 * the getters look names up in them. Until fetchSchema runs, the lookup tables are empty, so every
 * getter except the class-name list returns null. OpenLDAPSchema creates an instance in its own
 * fetchSchema, calls fetchSchema on it, and then builds object class descriptions from the
 * getters.
 */
package com.valmeren.tools.admin.ldap;

import java.util.Hashtable;

public class OpenLDAP{

/**
 * Static and shared by all instances, this array is the list returned by
 * getCordysObjectClassNames. After fetchSchema has run, every entry is also a key in the required
 * and optional tables. Every entry except "top" is a key in the superior table.
 */
private static String objectClasses[] = {
"top",
"busauthenticationuser",
"busorganizationalrole",
"busorganizationaluser",
"busorganizationalobject",
"busaccesscontrolset",
"busmethod",
"busmethodset",
"bussoapnode",
"bussoapprocessor",
"busconnectionpoint",
"groupOfCertificates",
"groupOfNames",
"organization",
"organizationalUnit",
"groupofUniquenames",
"bususerprofile",
"busosprocess",
"busmethodtype",
"buslicense",
"busconsortium",
"busworkgroup",
"busconsortia",
"busconsortiauser",
"busauthenticatedusers"
};

/**
 * Maps an object class name to a String[] of its required attribute names. Keys are matched
 * case-sensitively, so "groupofuniquenames" would miss the "groupofUniquenames" entry.
 */
private Hashtable recquireAttributes = new Hashtable();
/**
 * Maps an object class name to a String[] of its optional attribute names, using the same
 * exact-case keys as the required table.
 */
private Hashtable optionalAttributes = new Hashtable();
/**
 * Maps an object class name to the name of its direct superior class. The chain ends at "top",
 * which has no entry of its own; for example, busorganizationalrole leads to
 * busorganizationalobject, which leads to top.
 */
private Hashtable superior = new Hashtable();
private String recqireAttributeNames[];
private String optinalAttributeNames[];

public OpenLDAP() {}

/**
  *  Get the schema of the OpenLDAP Directory
  */
public void fetchSchema(){
	// The three fills are independent of each other, so their order does not matter. Calling
	// fetchSchema again just overwrites each key with equal values.
	setSuperior();
	setRecqiredAttributeNames();
	setOptionalAttributeNames();
}

/**
 *  Set the superior for all objectclasses.
 */
private void  setSuperior(){
	superior.put("busauthenticationuser","top");
	// Only busorganizationalrole and busorganizationaluser have a superior other than "top".
	superior.put("busorganizationalrole","busorganizationalobject");
    superior.put("busorganizationaluser","busorganizationalobject");	
    superior.put("busorganizationalobject","top");	
    superior.put("busaccesscontrolset","top");	
    superior.put("busmethod","top");
    superior.put("busmethodset","top");
    superior.put("bussoapnode","top");
    superior.put("bussoapprocessor","top");
    superior.put("busconnectionpoint","top");
    superior.put("groupOfCertificates","top");
    superior.put("groupOfNames","top");
    superior.put("organization","top");
    superior.put("organizationalUnit","top");
    superior.put("groupofUniquenames","top");
    superior.put("bususerprofile","top");
    superior.put("busosprocess","top");
    superior.put("busmethodtype","top");
    superior.put("buslicense","top");
    superior.put("busconsortia","top");
    superior.put("busconsortium","top");
    superior.put("busworkgroup","top");
	superior.put("busconsortiauser","top");
	superior.put("busauthenticatedusers","top");
}
/**
 *  Set the required attributes for all objectclasses.
 */
private void setRecqiredAttributeNames(){
	// Every class, "top" included, lists "objectclass" as required, so a caller gets it from any
	// single class without walking the superior chain.
	recquireAttributes.put("top",new String[]{"objectclass"});
	recquireAttributes.put("busauthenticationuser",new String[]{"cn","objectclass"});
	recquireAttributes.put("busorganizationalrole",new String[]{"cn","objectclass"});
	recquireAttributes.put("busorganizationaluser",new String[]{"cn","objectclass"});
	recquireAttributes.put("busorganizationalobject",new String[]{"cn","objectclass"});
	recquireAttributes.put("busaccesscontrolset",new String[]{"cn","objectclass"});
	recquireAttributes.put("busmethod",new String[]{"cn","objectclass"});
	recquireAttributes.put("busmethodset",new String[]{"cn","objectclass"});
	recquireAttributes.put("bussoapnode",new String[]{"cn","objectclass"});
	// Most classes need only cn and objectclass. The exceptions add one more attribute (computer,
	// labeleduri, member, service, or o for busconsortium) or use o or ou in place of cn.
	recquireAttributes.put("bussoapprocessor",new String[]{"cn","computer","objectclass"});
	recquireAttributes.put("busconnectionpoint",new String[]{"cn","labeleduri","objectclass"});
	recquireAttributes.put("groupOfCertificates",new String[]{"cn","objectclass"});
	recquireAttributes.put("groupOfNames",new String[]{"cn","objectclass","member"});
	recquireAttributes.put("organization",new String[]{"o","objectclass"});
	recquireAttributes.put("organizationalUnit",new String[]{"ou","objectclass"});
	recquireAttributes.put("groupofUniquenames",new String[]{"cn","objectclass"});
	recquireAttributes.put("bususerprofile",new String[]{"cn","objectclass","service"});
	recquireAttributes.put("busosprocess",new String[]{"cn","objectclass"});
	recquireAttributes.put("busmethodtype",new String[]{"cn","objectclass"});
	recquireAttributes.put("buslicense",new String[]{"cn","objectclass"});
	recquireAttributes.put("busconsortium",new String[]{"cn","o","objectclass"});
	recquireAttributes.put("busworkgroup",new String[]{"cn","objectclass"});
	recquireAttributes.put("busconsortia",new String[]{"cn","objectclass"});
	recquireAttributes.put("busconsortiauser",new String[]{"cn","objectclass"});
	recquireAttributes.put("busauthenticatedusers",new String[]{"cn","objectclass"});
	 
}
/**
 *  Set the optional attributes for all objectclasses.
 */
private void setOptionalAttributeNames(){
	// Each array is stored as given and returned by reference from getOptionalAttributeNames, so a
	// caller that changes an element changes the table for every later lookup.
	optionalAttributes.put("top",new String[]{"objectclass"});
	optionalAttributes.put("busauthenticationuser",new String[]{"aci","description","defaultcontext","osidentity","busauthenticationuserpassword","userPassword","name","o","telephoneNumber","countryName","facsimileTelephoneNumber","mail","labeleduri","registeredAddress"});
	optionalAttributes.put("busorganizationalrole",new String[]{"aci","description","role","menu","accesscontrolset","busextension","toolbar"});
	optionalAttributes.put("busorganizationaluser",new String[]{"aci","description","role","authenticationuser","menu","accesscontrolset","busextension","toolbar"});
	optionalAttributes.put("busorganizationalobject",new String[]{"aci","description","role","menu","accesscontrolset","toolbar"});
	optionalAttributes.put("busaccesscontrolset",new String[]{"aci","acl","acl","description","organizationalobject","service","acobjecttree","acdomaintree"});
	optionalAttributes.put("busmethod",new String[]{"aci","busmethodimplementation","busmethodinterface","busmethodwsdl","busmethodreturntype","busmethodsignature"});
	optionalAttributes.put("busmethodset",new String[]{"aci","labeleduri","description","implementationclass"});
	optionalAttributes.put("bussoapnode",new String[]{"aci","busmethodsets","labeleduri","description"});
	optionalAttributes.put("bussoapprocessor",new String[]{"aci","automaticstart","description","bussoapprocessorconfiguration","busosprocesshost"});
	optionalAttributes.put("busconnectionpoint",new String[]{"aci","busprivatepoint","description"});
	optionalAttributes.put("groupOfCertificates",new String[]{"businesscategory","membercertificatedescription","description","ou","owner"});
	optionalAttributes.put("groupOfNames",new String[]{"businessCategory","owner","ou","description"});
	optionalAttributes.put("organization",new String[]{"aci","userPassword","searchGuide","seeAlso","businessCategory","x121Address","registeredAddress","destinationIndicator","preferredDeliveryMethod","telexNumber","teletexTerminalIdentifier","telephoneNumber","internationaliSDNNumber","facsimileTelephoneNumber","street","postOfficeBox","postalCode","postalAddress","physicalDeliveryOfficeName","st","l","description"});
	optionalAttributes.put("organizationalUnit",new String[]{"userPassword","searchGuide","seeAlso","businessCategory","x121Address","registeredAddress","destinationIndicator","preferredDeliveryMethod","telexNumber","teletexTerminalIdentifier","telephoneNumber","internationaliSDNNumber","facsimileTelephoneNumber","street","postOfficeBox","postalCode","postalAddress","physicalDeliveryOfficeName","st","l","description"});
	optionalAttributes.put("groupofUniquenames",new String[]{"uniqueMember","businessCategory","seeAlso","owner","ou","o","description"});
	optionalAttributes.put("bususerprofile",new String[]{"busmappedusername","busmappeduserpassword","profile","description"});
	optionalAttributes.put("busosprocess",new String[]{"busosprocessargument","busosexecutable","isLocked"});
	optionalAttributes.put("busmethodtype",new String[]{"busmethodtypexsd"});
	optionalAttributes.put("buslicense",new String[]{"licensebase","licensekey","licenseconfig"});
	optionalAttributes.put("busconsortium",new String[]{"description"});
	optionalAttributes.put("busworkgroup",new String[]{"description"});
	optionalAttributes.put("busconsortia",new String[]{"description"});
	optionalAttributes.put("busconsortiauser",new String[]{"description","distinguishedName","isAdministrator","isModerator"});
	optionalAttributes.put("busauthenticatedusers",new String[]{""});
	 
}

/**
 *  Get the attributes which are recquired ,passing the objectclass name.
 */
public String[] getRecquiredAttributeNames(String objectClass){
	// Returns the stored array itself, or null when fetchSchema has not run or the name is not a
	// key in exactly this case. For example, "organization" gives {"o","objectclass"}.
	return (String[])recquireAttributes.get(objectClass);
}

/**
 *  Get the attributes which are optional,passing the objectclass name.
 */
public String[] getOptionalAttributeNames(String objectClass){
	// Follows the same lookup rules as the required table. For example, "busconsortium" gives
	// {"description"}, and a null result means the name is unknown or the table is still empty.
	return (String[])optionalAttributes.get(objectClass);
}

/**
 *  Get the Superior of the objectclass.
 */
public String getSuperior(String objectClass){	
	// Returns null for "top" as well as for unknown names, so a caller walking up the superiors
	// stops when it gets null.
	return (String) superior.get(objectClass);	
}

/**
  *  Get all the Objectclassnames supported by OpenLDAP 
  */  
public String[] getCordysObjectClassNames(){
	// Returns the static array itself, not a copy, so a change made through it is seen by every
	// instance. Unlike the other getters, it works before fetchSchema has run.
	return objectClasses;
}
}
