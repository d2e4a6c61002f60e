/*
 * Registers a flat list of attribute types, all from the constructor, through an overload of
 * createAndAddAttributeSchema, inherited from SchemaDefinition, that takes an int. Each call
 * passes the attribute name, an OID string made of the name plus the suffix -oid, a description,
 * an integer code and a boolean flag. The description is empty for the first eleven entries and
 * filled in from defaultcontext on.
 */
package com.valmeren.tools.admin.ldap;

public class CordysAttributeTypes extends SchemaDefinition{

    /**
     * For every attribute that CARSSchema also registers, the integer here lines up with the
     * syntax OID given there: 1 where CARSSchema uses the ...1.15 directory-string syntax, 2 where
     * it uses ...1.5 binary, and 5 where it uses ...1.12 distinguished-name syntax.
     */
    public CordysAttributeTypes() {
            // cn and description lead with code 1 and flag false. They, along with
            // busmethodimplementation, authenticationuser and name, appear in CARSSchema's object
            // classes but not among the attributes CARSSchema registers.
            createAndAddAttributeSchema("cn","cn-oid","",
                                        1,false);
            createAndAddAttributeSchema("description","description-oid","",
                                        1,false);
            createAndAddAttributeSchema("objectclass","objectclass-oid","",
                                        1,false);
            // labeleduri is the only attribute given code 4.
            createAndAddAttributeSchema("labeleduri","labeleduri-oid","",
                                        4,false);
            // For each attribute that both classes register, the flag here matches CARSSchema's,
            // except isAdministrator and isModerator, which pass false here and true there.
            createAndAddAttributeSchema("busprivatepoint","busprivatepoint-oid","",
                                        2,true);
            createAndAddAttributeSchema("computer","computer-oid","",
                                        1,true);
            createAndAddAttributeSchema("bussoapprocessorconfiguration","bussoapprocessorconfiguration-oid","",
                                        2,true);
            createAndAddAttributeSchema("automaticstart","automaticstart-oid","",
                                         1,true);
            createAndAddAttributeSchema("busmethodsets","busmethodsets-oid","",
                                         5,false);
            createAndAddAttributeSchema("busmethodimplementation","busmethodimplementation-oid","",
                                          2,false);
            createAndAddAttributeSchema("busmethodinterface","busmethodinterface-oid","",
                                           2,false);
            createAndAddAttributeSchema("defaultcontext","defaultcontext-oid",
                                   "Default search context of an authenticated user",5,true);
            createAndAddAttributeSchema("osidentity","osidentity-oid","The OS specific identity of an authenticated user",
                                      1,false);
            // authenticationuser gets code 5, the same as the other reference attributes such as
            // role and accesscontrolset.
            createAndAddAttributeSchema("authenticationuser","authenticationuser-oid",
                                   "Contains reference to Authentication User",
                                   5,false);
            createAndAddAttributeSchema("role","role-oid",
                                      "Contains references to subroles",5,false);
            createAndAddAttributeSchema("menu","menu-oid",
                                      "Contains references to menu objects",1,false);
            createAndAddAttributeSchema("accesscontrolset","accesscontrolset-oid",
                                      "Reference to a bus access control set",5,false);
            createAndAddAttributeSchema("organizationalobject","organizationalobject-oid",
                                      "Reference to an organizational object",5,true);
            createAndAddAttributeSchema("service","service-oid",
                                      "Reference to a bus service object",5,true);
            // acobjecttree and acdomaintree get code 2, matching the binary syntax CARSSchema
            // gives them.
            createAndAddAttributeSchema("acobjecttree","acobjecttree-oid",
                                      "Contains an XML document with a tree describing all objects in a busservice and their access control",2,false);
            createAndAddAttributeSchema("acdomaintree","acdomaintree-oid",
                                      "Contains an XML document",2,false);
            createAndAddAttributeSchema("acl","acl-oid",
                                      "Reference to an access control list object",5,true);
            createAndAddAttributeSchema("busextension","busextension-oid","comment for busorganizational object",
                                      2,true);
            createAndAddAttributeSchema("profile","profile-oid","profile information for connector",
                                      2,false);
            createAndAddAttributeSchema("busosprocesshost","busosprocesshost-oid","Host for SOAP Processor",
                                      5,false);
            createAndAddAttributeSchema("busosprocessargument","busosprocessargument-oid","busosprocessargument",
                                      2,false);
            createAndAddAttributeSchema("busmethodwsdl","busmethodwsdl-oid","busmethodwsdl",
                                      2,false);
            createAndAddAttributeSchema("busmethodtypexsd","busmethodtypexsd-oid","busmethodtypexsd",
                                      2,false);
            createAndAddAttributeSchema("busmethodreturntype","busmethodreturntype-oid","busmethodreturntype",
                                      5,true);
            createAndAddAttributeSchema("busosexecutable","busosexecutable-oid","busosexecutable",
                                      2,false);
            createAndAddAttributeSchema("busmappedusername","busmappedusername-oid","busmappedusername",
                                      2,false);
            createAndAddAttributeSchema("busmappeduserpassword","busmappeduserpassword-oid","busmappeduserpassword",
                                      2,false);
            createAndAddAttributeSchema("busauthenticationuserpassword","busauthenticationuserpassword-oid","busauthenticationuserpassword",
                                      2,false);
            createAndAddAttributeSchema("licensekey","licensekey-oid","License key value",
                                      2,false);
            createAndAddAttributeSchema("licensebase","licensebase-oid","Licensebase",
                                      2,false);
            createAndAddAttributeSchema("licenseconfig","licenseconfig-oid","Licensebase",
                                      2,false);
            createAndAddAttributeSchema("name","name-oid","full Name of user",
                                      2,false);
            // isAdministrator and isModerator pass false here, so for these two names this class
            // and CARSSchema pass different flag values.
            createAndAddAttributeSchema("isAdministrator","isAdministrator-oid","Denotes whether the user is a consortium administrator",
                                      2,false);
            createAndAddAttributeSchema("isModerator","isModerator-oid","Denotes whether the user is a workgroup moderator",
                                      2,false);
            createAndAddAttributeSchema("implementationclass","implementationclass-oid","implementationclass",
                                      2,false);
            // toolbar takes code 1, the same as menu, in line with the directory-string syntax
            // both have in CARSSchema.
            createAndAddAttributeSchema("toolbar","toolbar-oid","Refrence to role based toolbar",1,false);
            // guid, like implementationclass, uses code 2 and flag false, matching the binary
            // syntax and false flag both carry in CARSSchema.
            createAndAddAttributeSchema("guid","guid-oid","GUID for Busmethod Set",2,false);


    }

}
