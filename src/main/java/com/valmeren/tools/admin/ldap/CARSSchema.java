/*
 * Builds a fixed LDAP schema in memory. Its constructor first registers a run of attribute types,
 * then a run of object classes, through helper methods inherited from SchemaDefinition, so a new
 * instance already holds the whole set. Attribute types take OIDs in the 2.5.4.x arc and carry an
 * LDAP syntax OID followed by EQUALITY and SUBSTR matching rules. Object classes take OIDs under
 * 1.3.6.1.4.1.4203.1.4 and list attribute names, many of which the same constructor registers
 * first. Nothing here reads input, so every instance is built from the same literals.
 */
package com.valmeren.tools.admin.ldap;

/**
 * This subclass does all its work in the constructor and has no fields or public methods of its
 * own, so its schema content comes only from the calls below.
 */
public class CARSSchema extends SchemaDefinition {

  /**
   * The constructor takes no arguments, so every CARSSchema instance gets identical definitions;
   * each new instance repeats all the registration calls for itself.
   */
  public CARSSchema() {
    // This call runs before cordysObjectClassTypes, so attributes such as busprivatepoint or
    // service have already been passed to createAndAddAttributeSchema when an object class that
    // names them is added.
    cordysAttributeTypes();
    cordysObjectClassTypes();
  }

  /**
   * Each call passes, in order, the attribute name, its OID, a description, a syntax-and-matching
   * string and a boolean flag. The string starts with an LDAP syntax OID: ...1.12 is the
   * distinguished-name syntax, ...1.15 is the directory-string syntax, where the {32768} suffix
   * gives an upper length bound, and ...1.5 is the binary syntax.
   */
  private void cordysAttributeTypes() {
    createAndAddAttributeSchema("service","2.5.4.62","Reference to a bus service object ",
                              "1.3.6.1.4.1.1466.115.121.1.12  EQUALITY distinguishedNameMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              true);
    // role uses the same distinguished-name syntax and matching string as service but passes false
    // as the last argument, so the two calls differ only in name, OID, description and that flag.
    createAndAddAttributeSchema("role","2.5.4.63","Contains references to subroles",
                              "1.3.6.1.4.1.1466.115.121.1.12  EQUALITY distinguishedNameMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    // osidentity is the first attribute with the directory-string syntax and caseIgnoreMatch for
    // equality, so its values compare without regard to letter case.
    createAndAddAttributeSchema("osidentity","2.5.4.64","The OS specific identity of an authenticated user",
                              "1.3.6.1.4.1.1466.115.121.1.15{32768}  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    createAndAddAttributeSchema("automaticstart","2.5.4.65","Contains references to subroles",
                              "1.3.6.1.4.1.1466.115.121.1.15{32768}  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              true);
    createAndAddAttributeSchema("computer","2.5.4.66","Contains references to subroles",
                              "1.3.6.1.4.1.1466.115.121.1.15{32768}  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              true);
    createAndAddAttributeSchema("lableduri","2.5.4.68","Contains references to subroles",
                              "1.3.6.1.4.1.1466.115.121.1.15{32768}  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    createAndAddAttributeSchema("private","2.5.4.69","Contains references to subroles",
                              "1.3.6.1.4.1.1466.115.121.1.15{32768}  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    // aci is the only attribute here whose equality rule is caseExactMatch. Two values that differ
    // only in letter case therefore count as different for equality, while its SUBSTR rule still
    // ignores case.
    createAndAddAttributeSchema("aci","2.5.4.70","Contains references to subroles",
                              "1.3.6.1.4.1.1466.115.121.1.15{32768}  EQUALITY caseExactMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    // organizationalobject pairs the distinguished-name syntax with caseIgnoreMatch, whereas
    // service and defaultcontext pair it with distinguishedNameMatch. acl below takes the same
    // pairing as organizationalobject.
    createAndAddAttributeSchema("organizationalobject","2.5.4.71","Reference to an organizational object",
                              "1.3.6.1.4.1.1466.115.121.1.12  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              true);
    createAndAddAttributeSchema("menu","2.5.4.72","Contains references to menu objects",
                              "1.3.6.1.4.1.1466.115.121.1.15{32768}  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    createAndAddAttributeSchema("acl","2.5.4.73","Reference to an access control list object",
                              "1.3.6.1.4.1.1466.115.121.1.12  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              true);
    createAndAddAttributeSchema("defaultcontext","2.5.4.74","Default search context of an authenticated user",
                              "1.3.6.1.4.1.1466.115.121.1.12  EQUALITY distinguishedNameMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              true);
    // acobjecttree and acdomaintree take the binary syntax ...1.5 and still name caseIgnoreMatch
    // and caseIgnoreSubstringsMatch. Their descriptions say the value holds an XML document.
    createAndAddAttributeSchema("acobjecttree","2.5.4.75","Contains an XML document",
                              "1.3.6.1.4.1.1466.115.121.1.5  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    createAndAddAttributeSchema("acdomaintree","2.5.4.76","Contains an XML document",
                              "1.3.6.1.4.1.1466.115.121.1.5  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    createAndAddAttributeSchema("accesscontrolset","2.5.4.77","Reference to a bus access control set",
                              "1.3.6.1.4.1.1466.115.121.1.12   EQUALITY distinguishedNameMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    // bussoapprocessorconfiguration and busprivatepoint are binary-syntax attributes with the flag
    // set to true. busmethodsets, right after them, switches back to the distinguished-name syntax
    // with the flag false.
    createAndAddAttributeSchema("bussoapprocessorconfiguration","2.5.4.78",
                              "Contains references to subroles",
                              "1.3.6.1.4.1.1466.115.121.1.5  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              true);
    createAndAddAttributeSchema("busprivatepoint","2.5.4.79",
                              "Contains references to subroles",
                              "1.3.6.1.4.1.1466.115.121.1.5   EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              true);
    createAndAddAttributeSchema("busmethodsets","2.5.4.80",
                              "Contains references to subroles",
                              "1.3.6.1.4.1.1466.115.121.1.12   EQUALITY distinguishedNameMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    createAndAddAttributeSchema("busmethodinterface","2.5.4.81",
                              "Contains references to subroles",
                              "1.3.6.1.4.1.1466.115.121.1.5  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    createAndAddAttributeSchema("busextension","2.5.4.86",
                              "Comment for busorganizational object",
                              "1.3.6.1.4.1.1466.115.121.1.5  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              true);
    createAndAddAttributeSchema("profile","2.5.4.87",
                              "profile information for connector",
                              "1.3.6.1.4.1.1466.115.121.1.5  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    // busosprocesshost holds a distinguished-name value, which bussoapprocessor below lists as a
    // way to point at a host entry.
    createAndAddAttributeSchema("busosprocesshost","2.5.4.88",
                              "Host for SOAP Processor",
                              "1.3.6.1.4.1.1466.115.121.1.12  EQUALITY distinguishedNameMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    createAndAddAttributeSchema("busosprocessargument","2.5.4.89",
                              "busosprocessargument",
                              "1.3.6.1.4.1.1466.115.121.1.5  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    createAndAddAttributeSchema("busmethodtypexsd","2.5.4.90",
                              "busmethodtypexsd",
                              "1.3.6.1.4.1.1466.115.121.1.5  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    createAndAddAttributeSchema("busmethodwsdl","2.5.4.91",
                              "busmethodwsdl",
                              "1.3.6.1.4.1.1466.115.121.1.5  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    // busmethodreturntype and busosprocesshost are the only attributes after busmethodsets that
    // use the distinguished-name syntax. Unlike busosprocesshost, busmethodreturntype passes true.
    createAndAddAttributeSchema("busmethodreturntype","2.5.4.92",
                              "busmethodreturntype",
                              "1.3.6.1.4.1.1466.115.121.1.12   EQUALITY distinguishedNameMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              true);
    createAndAddAttributeSchema("busosexecutable","2.5.4.93",
                              "busosexecutable",
                              "1.3.6.1.4.1.1466.115.121.1.5  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    createAndAddAttributeSchema("busmappedusername","2.5.4.94",
                              "bus mapped user information",
                              "1.3.6.1.4.1.1466.115.121.1.5  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    // The password-named attributes use the same binary syntax and case-insensitive rules as the
    // other binary attributes; nothing in this class handles them any differently.
    createAndAddAttributeSchema("busmappeduserpassword","2.5.4.95",
                              "bus mapped user password",
                              "1.3.6.1.4.1.1466.115.121.1.5  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    createAndAddAttributeSchema("busauthenticationuserpassword","2.5.4.96",
                              "busauthenticationuserpassword",
                              "1.3.6.1.4.1.1466.115.121.1.5  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    createAndAddAttributeSchema("licensekey","2.5.4.97",
                              "licensekey",
                              "1.3.6.1.4.1.1466.115.121.1.5  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    createAndAddAttributeSchema("licensebase","2.5.4.98",
                              "licensebase",
                              "1.3.6.1.4.1.1466.115.121.1.5  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    createAndAddAttributeSchema("licenseconfig","2.5.4.99",
                              "licensebase",
                              "1.3.6.1.4.1.1466.115.121.1.5  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    // isAdministrator and isModerator keep their mixed-case names and are the last two attributes
    // that pass true. The three calls after them pass false.
    createAndAddAttributeSchema("isAdministrator","2.5.4.100",
                              "Administrator of consortium",
                              "1.3.6.1.4.1.1466.115.121.1.5  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              true);
    createAndAddAttributeSchema("isModerator","2.5.4.101",
                              "Moderator of a workgroup",
                              "1.3.6.1.4.1.1466.115.121.1.5   EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              true);
    createAndAddAttributeSchema("implementationclass","2.5.4.102",
                              "implementationclass",
                              "1.3.6.1.4.1.1466.115.121.1.5  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
    // The toolbar string separates caseIgnoreMatch from SUBSTR with a single space, where the
    // other strings use a tab.
    createAndAddAttributeSchema("toolbar","2.5.4.103","Reference to role based toolbar",
                              "1.3.6.1.4.1.1466.115.121.1.15{32768}  EQUALITY caseIgnoreMatch SUBSTR caseIgnoreSubstringsMatch",
                              false);
    createAndAddAttributeSchema("guid","2.5.4.104",
                              "implementationclass",
                              "1.3.6.1.4.1.1466.115.121.1.5  EQUALITY caseIgnoreMatch\t SUBSTR caseIgnoreSubstringsMatch",
                              false);
  }

  /**
   * Each call passes the class name, an OID, a string that holds the superclass name and the
   * STRUCTURAL kind, a description, and two arrays of attribute names. The first array is short:
   * it always contains cn, and for a few classes one more name such as labeleduri, computer,
   * service or o. The second array holds the longer list of other attributes.
   */
  private void cordysObjectClassTypes() {
    // busconnectionpoint takes the OID ending in .2. Class OIDs then rise by one per call through
    // busconsortiauser at .20. Its first array holds labeleduri next to cn.
    createAndAddObjectClassSchema("busconnectionpoint","1.3.6.1.4.1.4203.1.4.2",
                                "top STRUCTURAL", "Bus Connection Point"
                                , new String[] {"cn","labeleduri"}
                                , new String[] {"description","busprivatepoint"});
    // bussoapnode points to its method sets through busmethodsets, which the attribute method
    // registers with the distinguished-name syntax.
    createAndAddObjectClassSchema("bussoapnode","1.3.6.1.4.1.4203.1.4.3",
                                "top STRUCTURAL", "SOAP Node"
                                , new String[] {"cn"}
                                , new String[] {"description","busmethodsets","labeleduri","description"});
    // busmethod gathers the method-related attributes: busmethodinterface, busmethodwsdl and the
    // distinguished-name-syntax busmethodreturntype, plus busmethodimplementation.
    createAndAddObjectClassSchema("busmethod","1.3.6.1.4.1.4203.1.4.4",
                                "top STRUCTURAL", "Bus Method"
                                , new String[] {"cn"}
                                , new String[] {"description","busmethodimplementation","busmethodinterface","busmethodwsdl","busmethodreturntype"});
    // bussoapprocessor puts computer beside cn in the first array. Its second array holds
    // automaticstart, bussoapprocessorconfiguration and busosprocesshost, which links it to a host
    // entry by distinguished name.
    createAndAddObjectClassSchema("bussoapprocessor","1.3.6.1.4.1.4203.1.4.5",
                                "top STRUCTURAL", "SOAP Processor"
                                , new String[] {"cn","computer"}
                                , new String[] {"automaticstart","description","bussoapprocessorconfiguration","busosprocesshost"});
    // busauthenticationuser mixes attributes registered in this class, such as defaultcontext,
    // osidentity and busauthenticationuserpassword, with standard directory attribute names such
    // as o, telephoneNumber and mail.
    createAndAddObjectClassSchema("busauthenticationuser","1.3.6.1.4.1.4203.1.4.6",
                                "top STRUCTURAL", "Bus Authentication User"
                                , new String[] {"cn"}
                                , new String[] {"description","defaultcontext","osidentity","busauthenticationuserpassword","name","o","telephoneNumber","countryName","facsimileTelephoneNumber","mail","labeleduri","registeredAddress"});
    // busorganizationalobject is registered here and again at the end of this method under the
    // same OID. The later call adds toolbar to the second array.
    createAndAddObjectClassSchema("busorganizationalobject","1.3.6.1.4.1.4203.1.4.7",
                                "top STRUCTURAL", "Bus Organizational Object"
                                , new String[] {"cn"}
                                , new String[] {"description","role","menu","accesscontrolset"});
    // busorganizationalrole and busorganizationaluser are the only two classes here that name
    // busorganizationalobject instead of top in the superclass string. Their second arrays repeat
    // the parent's list and add busextension, and for the user class also authenticationuser.
    createAndAddObjectClassSchema("busorganizationalrole","1.3.6.1.4.1.4203.1.4.8",
                                "busorganizationalobject STRUCTURAL", "Bus Role Information"
                                , new String[] {"cn"}
                                , new String[] {"description","role","menu",
                                "accesscontrolset","busextension"});
    createAndAddObjectClassSchema("busorganizationaluser","1.3.6.1.4.1.4203.1.4.9",
                                "busorganizationalobject STRUCTURAL", "Bus User Information"
                                , new String[] {"cn"}
                                , new String[] {"description","role","authenticationuser","menu","accesscontrolset","busextension"});
    createAndAddObjectClassSchema("busaccesscontrolset","1.3.6.1.4.1.4203.1.4.10",
                                "top STRUCTURAL", "Bus Access Control Set"
                                , new String[] {"cn"}
                                , new String[] {"labeleduri","description"});
    // busmethodset lists implementationclass and guid, the last two attributes registered above,
    // in its second array.
    createAndAddObjectClassSchema("busmethodset","1.3.6.1.4.1.4203.1.4.11",
                                "top STRUCTURAL", "Bus Method Set"
                                , new String[] {"cn"}
                                , new String[] {"labeleduri","description","implementationclass","guid"});
    // groupOfCertificates keeps its mixed-case name. Its second array lists only names not
    // registered in this class, such as businesscategory, o, ou and owner.
    createAndAddObjectClassSchema("groupOfCertificates","1.3.6.1.4.1.4203.1.4.12",
                                "top STRUCTURAL", "certificates"
                                , new String[] {"cn"}
                                , new String[] {"businesscategory","membercertificatedescription","description","o","ou","owner"});
     // bususerprofile lists service next to cn in its first array; service is the
     // distinguished-name attribute registered first in cordysAttributeTypes.
     createAndAddObjectClassSchema("bususerprofile","1.3.6.1.4.1.4203.1.4.13",
                                "top STRUCTURAL", "busMethodInfo"
                                , new String[] {"cn","service"}
                                , new String[] {"busmappedusername","busmappeduserpassword","profile",
                                "description"});
     createAndAddObjectClassSchema("busosprocess","1.3.6.1.4.1.4203.1.4.14",
                                "top STRUCTURAL", "busosprocess"
                                , new String[] {"cn"}
                                , new String[] {"busosprocessargument","busosexecutable"});
     createAndAddObjectClassSchema("busmethodtype","1.3.6.1.4.1.4203.1.4.15",
                                "top STRUCTURAL", "busmethodtype"
                                , new String[] {"cn"}
                                , new String[] {"busmethodtypexsd"});
     // buslicense groups the three license attributes, all of which are registered above with the
     // binary syntax.
     createAndAddObjectClassSchema("buslicense","1.3.6.1.4.1.4203.1.4.16",
                                "top STRUCTURAL", "buslicense"
                                , new String[] {"cn"}
                                , new String[] {"licensebase","licensekey","licenseconfig"});
     // busconsortium, busworkgroup and busconsortia each list only description in the second
     // array; only busconsortium adds o to the first.
     createAndAddObjectClassSchema("busconsortium","1.3.6.1.4.1.4203.1.4.17",
                                "top STRUCTURAL", "consortium"
                                , new String[] {"cn","o"}
                                , new String[] {"description"});
     createAndAddObjectClassSchema("busworkgroup","1.3.6.1.4.1.4203.1.4.18",
                                "top STRUCTURAL", "busworkgroup"
                                , new String[] {"cn"}
                                , new String[] {"description"});
     createAndAddObjectClassSchema("busconsortia","1.3.6.1.4.1.4203.1.4.19",
                                "top STRUCTURAL", "consortia"
                                , new String[] {"cn"}
                                , new String[] {"description"});
     // busconsortiauser carries the isAdministrator and isModerator attributes registered above,
     // together with distinguishedName.
     createAndAddObjectClassSchema("busconsortiauser","1.3.6.1.4.1.4203.1.4.20",
                                "top STRUCTURAL", "busconsortiauser"
                                , new String[] {"cn"}
                                , new String[] {"description","distinguishedName","isAdministrator","isModerator"});
     // This second call for busorganizationalobject repeats the name, OID, superclass string,
     // description and first array of the earlier call and adds toolbar to the second array. It
     // runs after busorganizationalrole and busorganizationaluser have been registered naming that
     // class as their superclass.
     createAndAddObjectClassSchema("busorganizationalobject","1.3.6.1.4.1.4203.1.4.7",
                                "top STRUCTURAL", "Bus Organizational Object"
                                , new String[] {"cn"}
                                , new String[] {"description","role","menu","accesscontrolset","toolbar"});
  }

}
