/*
 * Maps an attribute name given in any letter case to the spelling used for its XML element. Each
 * known name is stored in a static table under a case-insensitive MapKey, and getXMLAttributeName
 * looks the name up and falls back to plain lower case for names not in the list.
 */
package com.valmeren.applicationconnector.ldap;

import java.util.Hashtable;

class XMLAttributeNameMapping {
	/**
	 * These are the canonical spellings. Each is found from any casing of itself, so two entries
	 * that differ only in case would share a key and the later one would win.
	 */
	private static final String[] DEFAULT_ATTRIBUTE_NAMES =  {
			"accesscontrolset",
			"acdomaintree",
			"aci",
			"acl",
			"acobjecttree",
			"aliasedObjectName",
			"altServer",
			"associatedDomain",
			"attributeTypes",
			"authenticationuser",
			"authorityRevocationList",
			"automaticstart",
			"busauthenticationuserpassword",
			"busextension",
			"businessCategory",
			"busmappedusername",
			"busmappeduserpassword",
			"busmethodapi",
			"busmethodimplementation",
			"busmethodinterface",
			"busmethodreturntype",
			"busmethodsets",
			"busmethodtypexsd",
			"busmethodwsdl",
			"busosexecutable",
			"busosprocessargument",
			"busosprocesshost",
			"busprivatepoint",
			"bussoapprocessorconfiguration",
			"cACertificate",
			"categories123",
			"certificateRevocationList",
			"cn",
			"commonName",
			"computer",
			"connectionpoints",
			"countryName",
			"createTimestamp",
			"creatorsName",
			"crossCertificatePair",
			"defaultcontext",
			"deltaRevocationList",
			"description",
			"description1",
			"destinationIndicator",
			"distinguishedName",
			"dITContentRules",
			"dITStructureRules",
			"dmdName",
			"dnQualifier",
			"dynamicSubtrees",
			"enhancedSearchGuide",
			"entryTtl",
			"fax",
			"Feature",
			"generationQualifier",
			"gn",
			"guid",
			"houseIdentifier",
			"implementationclass",
			"initials",
			"internationaliSDNNumber",
			"isAdministrator",
			"isModerator",
			"knowledgeInformation",
			"labeleduri",
			"ldapSyntaxes",
			"licensebase",
			"licenseconfig",
			"licensekey",
			"localityName",
			"matchingRules",
			"matchingRuleUse",
			"member",
			"membercertificatedescription",
			"menu",
			"modifiersName",
			"modifyTimestamp",
			"name",
			"nameForms",
			"namingContexts",
			"objectclass",
			"objectClasses",
			"organizationalobject",
			"organizationalUnitName",
			"organizationName",
			"osidentity",
			"owner",
			"physicalDeliveryOfficeName",
			"postalAddress",
			"postalCode",
			"postOfficeBox",
			"preferredDeliveryMethod",
			"presentationAddress",
			"private",
			"profile",
			"protocolInformation",
			"ref",
			"registeredAddress",
			"role",
			"roleOccupant",
			"searchGuide",
			"seeAlso",
			"serialNumber",
			"service",
			"stateOrProvinceName",
			"streetAddress",
			"structuralObjectClass",
			"subschemaSubentry",
			"supportedAlgorithms",
			"supportedApplicationContext",
			"supportedControl",
			"supportedExtension",
			"supportedLDAPVersion",
			"supportedSASLMechanisms",
			"surname",
			"telephoneNumber",
			"teletexTerminalIdentifier",
			"telexNumber",
			"title",
			"toolbar",
			"uniqueMember",
			"userCertificate",
			"userPassword",
			"x121Address",
			"x500UniqueIdentifier" };
	
	private static Hashtable s_mapping = new Hashtable();
	static {
		for (int i = 0; i < DEFAULT_ATTRIBUTE_NAMES.length; i++) {
			// Key and value come from the same string: MapKey lowercases the key, while the value
			// keeps the listed casing.
			s_mapping.put(new MapKey(DEFAULT_ATTRIBUTE_NAMES[i]), DEFAULT_ATTRIBUTE_NAMES[i]);
		}
    }

	public static String getXMLAttributeName(String attrName) {
		// For example, CN and Cn both find the key cn and return cn, while OBJECTCLASSES returns
		// objectClasses.
		String xmlAttributeName =  (String) s_mapping.get(new MapKey(attrName));
		if(xmlAttributeName == null) {
			// Unlisted names are lowercased, so MyAttr becomes myattr; a null name fails with a
			// NullPointerException when the MapKey is built.
			xmlAttributeName = attrName.toLowerCase();
		}
		return xmlAttributeName;
	}

	/**
	 * Case insensitive key for mapping attributes names to xml elements. 
	 */
	private static class MapKey {
		
		private String name;
		
		MapKey(String name){
			// Lowercasing once here makes equals and hashCode agree for keys that differ only in
			// case.
			this.name=name.toLowerCase();
		}
		
		public boolean equals(Object obj){
			// Hashtable calls this Object overload, which hands off to the MapKey overload and
			// assumes every key it compares is a MapKey.
			return equals((MapKey)obj);
		}
		
		public boolean equals(MapKey other){
			return this.name.equals(other.name);
		}

		public int hashCode() {
			return name.hashCode();
		}
	}

}
