/*
 * Registers a fixed set of eighteen LDAP object class definitions with the SchemaDefinition base
 * whenever an instance is built. Each one goes through the inherited createAndAddObjectClassSchema
 * with six arguments: the class name, that name followed by "-oid", the name of the class it
 * builds on, a display label, and two arrays of attribute names. Nothing else is held or exposed
 * here, so what callers read back depends entirely on the base class.
 */
package com.valmeren.tools.admin.ldap;

/**
 * Default Object classes available in the referential integrity.
 */
public class CordysObjectClasses extends SchemaDefinition {
	
    /**
     * All registration happens in the constructor, so every instance carries the same eighteen
     * definitions in the order of the calls below.
     */
    public CordysObjectClasses() {
		// Builds directly on top. Its second array is the longest in this class, with thirteen
		// attribute names that include a password and several contact attributes.
		createAndAddObjectClassSchema("busauthenticationuser",
									  "busauthenticationuser-oid", 
									  "top",
									  "Bus Authentication User",
									  new String[] { "cn", "objectclass"},
									  new String[] { "aci", "description", "defaultcontext", "osidentity", "busauthenticationuserpassword",
													 "name", "o", "telephoneNumber", "countryName", "facsimileTelephoneNumber",
													 "mail", "labeleduri", "registeredAddress" });
		// Both this role class and the user class that follows name busorganizationalobject as the
		// class they build on, although that class is only added two calls later.
		createAndAddObjectClassSchema("busorganizationalrole",
									  "busorganizationalrole-oid",
									  "busorganizationalobject",
									  "Bus Role Information",
									  new String[] { "cn", "objectclass"},
									  new String[] { "aci", "description", "role", "menu", "accesscontrolset", "busextension"});
		// Differs from the role class only by authenticationuser in its second array.
		createAndAddObjectClassSchema("busorganizationaluser",
									  "busorganizationaluser-oid",
									  "busorganizationalobject",
									  "Bus User Information",
									  new String[] { "cn", "objectclass"},
									  new String[] { "aci", "description", "role", "authenticationuser", "menu", "accesscontrolset", "busextension" });
		// Shared base named by the role and user classes. Of its second array, only toolbar is
		// absent from theirs, while they list busextension instead.
		createAndAddObjectClassSchema("busorganizationalobject",
									  "busorganizationalobject-oid",
									  "top",
									  "Bus Organizational Object",
									  new String[] { "cn", "objectclass" },
									  new String[] { "aci", "description", "role", "menu", "accesscontrolset", "toolbar"} );
		// The second array holds the attributes that tie a set to organizational objects, services
		// and the two ac trees.
		createAndAddObjectClassSchema("busaccesscontrolset",
									  "busaccesscontrolset-oid",
									  "top",
									  "Bus Access Control Set",
									  new String[] { "cn", "objectclass" },
									  new String[] { "aci", "acl", "description", "organizationalobject", "service", "acobjecttree", "acdomaintree" } );
		// Only aci plus the four busmethod attributes are listed here, with no description.
		createAndAddObjectClassSchema("busmethod",
  									  "busmethod-oid", 
									  "top",
									  "Bus Method",
									  new String[] { "cn", "objectclass"},
									  new String[] { "aci", "busmethodimplementation", "busmethodinterface", "busmethodwsdl", "busmethodreturntype" });
		
		createAndAddObjectClassSchema("busmethodset",
									  "busmethodset-oid",
									  "top",
									  "Bus Method Set",
									  new String[] { "cn", "objectclass"},
									  new String[] { "aci", "labeleduri", "description", "implementationclass", "guid" } );
	
		// Lists busmethodsets, matching the busmethodset class added just above.
		createAndAddObjectClassSchema("bussoapnode",
									  "bussoapnode-oid",
									  "top",
									  "SOAP Node",
									  new String[] { "cn", "objectclass"},
									  new String[] { "aci", "busmethodsets", "labeleduri", "description" } );

		// The first array carries computer besides cn and objectclass, which no other class here
		// does.
		createAndAddObjectClassSchema("bussoapprocessor",
									  "bussoapprocessor-oid",
									  "top",
									  "SOAP Processor",
									  new String[] { "cn", "computer", "objectclass" },
									  new String[] { "aci", "automaticstart", "description", "bussoapprocessorconfiguration", "busosprocesshost" } );

		// labeleduri sits in the first array here, while other classes list it in their second
		// array.
		createAndAddObjectClassSchema("busconnectionpoint",
									  "busconnectionpoint-oid",
									  "top",
									  "Bus Connection Point",
									  new String[] { "cn", "labeleduri", "objectclass" },
									  new String[] { "aci", "busprivatepoint", "description" } );

		// The first array has service instead of objectclass.
		createAndAddObjectClassSchema("bususerprofile",
									  "bususerprofile-oid",
									  "top",
									  "User Profile",
									  new String[] {"cn", "service" },
 									  new String[] {"aci", "busmappedusername", "busmappeduserpassword", "profile", "description" } );
		
		// From here on, the first array lists only cn, except for busconsortium (cn and o) and
		// busconsortiauser (cn and objectclass).
		createAndAddObjectClassSchema("busosprocess",
									  "busosprocess-oid",
									  "top",
									  "OS Process",
									  new String[] {"cn" },
 									  new String[] {"busosprocessargument", "busosexecutable" } );
		
		createAndAddObjectClassSchema("busmethodtype",
									  "busmethodtype-oid",
									  "top",
									  "busmethodtype",
									  new String[] {"cn" },
 									  new String[] {"busmethodtypexsd" } );		
		
		createAndAddObjectClassSchema("buslicense",
									  "buslicense-oid",
									  "top",
									  "busmethodtype",
									  new String[] {"cn" },
 									  new String[] {"licensebase", "licensekey", "licenseconfig" } );		
		
		// This class and the next two pass the same label text, STRUCTURAL.
		createAndAddObjectClassSchema("busconsortium",
									  "busconsortium-oid",
									  "top",
									  "STRUCTURAL",
									  new String[] {"cn", "o" },
 									  new String[] {"description"});
		
		createAndAddObjectClassSchema("busworkgroup",
				  					  "busworkgroup-oid",
				  					  "top",
				  					  "STRUCTURAL",
				  					  new String [] {"cn"},
				  					  new String [] {"description"});
		
		createAndAddObjectClassSchema("busconsortia",
				  					  "busconsortia-oid",
				  					  "top",
				  					  "STRUCTURAL",
				  					  new String [] {"cn"},
				  					  new String [] {"description"});
		
		// Last definition. It uses mixed-case attribute names such as distinguishedName,
		// isAdministrator and isModerator.
		createAndAddObjectClassSchema("busconsortiauser",
				  					  "busconsortiauser-oid",
 									  "top", 
 									  "Consortium User Information",
									  new String [] {"cn", "objectclass"}, 
									  new String [] {"description", "distinguishedName", "isAdministrator", "isModerator"});
	}
}
