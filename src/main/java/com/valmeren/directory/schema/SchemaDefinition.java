/*
 * Builds the directory schema the application works with: attribute and class definitions declared
 * as instance fields register themselves, through the inner-class constructors, in the enclosing
 * instance's m_attrDefs and m_classDefs lists in declaration order. A static initializer picks a
 * concrete subclass by property, constructs one instance reflectively and freezes it. Freezing
 * builds lowercase name indexes and from then on makes the setters, copyFrom and every
 * non-runtime-only definition constructor throw. Lookups by internal or LDAP display name read
 * those indexes and add runtime-only definitions for names the schema lacks, while verify checks
 * the uniqueness and numbering rules of the definitions marked for the schema. Naming, syntax and
 * output operations are left to subclasses and throw UnsupportedOperationException here.
 */
package com.valmeren.directory.schema;

import com.valmeren.util.Base64;
import com.valmeren.util.spy.Spy;
import com.valmeren.util.system.EIBProperties;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class SchemaDefinition{

    /**
     * Shared zero-length array used as the mandatory list of classes whose mandatory cn comes from
     * their superclass, as with organizational-role and organizational-user below.
     */
    protected static final AttributeDefinition[] EMPTY_ATTR_DEFS = new AttributeDefinition[0];

    /**
     * Every non-runtime-only AttributeDefinition adds itself here from its constructor, so this
     * list must be declared before all definition fields: Java runs field initializers in textual
     * order, and the list would still be null for any definition declared above it. Order in this
     * list also decides which definition wins when two share a lowercase key in freezeSchema.
     */
    private List m_attrDefs = new ArrayList();
    /**
     * Counterpart of m_attrDefs for ClassDefinition constructors, with the same need to be
     * initialized before the first class definition field.
     */
    private List m_classDefs = new ArrayList();
    /**
     * False until freezeSchema runs; it is only ever set to true, and verifySchemaNotFrozen then
     * rejects further changes.
     */
    private boolean m_schemaIsFrozen;

    /**
     * This attribute definition is not added to the schema.
     */
    protected AttributeDefinition attrStdLabeledURI = new AttributeDefinition("labeledURI");

    /**
     * Name-only definitions like this one carry just an LDAP display name, reused as the internal
     * name; they start with mustAddToSchema false, so verify skips them, and their cn is preset so
     * getCN never calls the outer getCN.
     */
    public AttributeDefinition  attrStdCn = new AttributeDefinition("cn");

    public AttributeDefinition  attrStdObjectClass = new AttributeDefinition("objectclass");

    public AttributeDefinition  attrStdDn = new AttributeDefinition("distinguishedName");

    public AttributeDefinition  attrStdDescription = new AttributeDefinition("description");

    /**
     * Two-argument form: the LDAP display name is "displayName" and the internal name is "name",
     * so freezeSchema indexes it under the keys "displayname" and "name".
     */
    public AttributeDefinition  attrStdDisplayName = new AttributeDefinition("displayName","name");

    public AttributeDefinition  attrStdOrganizationName = new AttributeDefinition("o");

    public AttributeDefinition  attrStdTelephoneNumber = new AttributeDefinition("telephoneNumber");

    public AttributeDefinition  attrStdFacsimileTelephoneNumber = new AttributeDefinition("facsimileTelephoneNumber");

    public AttributeDefinition  attrStdCountryName = new AttributeDefinition("countryName");

    public AttributeDefinition  attrStdMail = new AttributeDefinition("mail");

    public AttributeDefinition  attrStdRegisteredAddress = new AttributeDefinition("registeredAddress");

    public AttributeDefinition  attrStdUserPassword = new AttributeDefinition("userPassword");

    /**
     * Full definitions pass status ACTUAL, a name, an OID whose number after
     * AttributeDefinition.OID_BASE must fit a gapless 1..n sequence in verify (here 1), a Base64
     * GUID that must decode to 16 bytes, an internal name, a description, one of the SYNTAX_
     * constants and the single-valued flag. ACTUAL is static, so it is set before any instance
     * initializer reads it.
     */
    public AttributeDefinition attrMethodImplementation = new AttributeDefinition(ACTUAL,"method-implementation","1.3.6.1.4.1.23540.1.1.2.1.1","oIj2mlZ2fEGMBKYUCQ1Mcw==","busmethodimplementation","DESCRIPTION TO BE PROVIDED",AttributeDefinition.SYNTAX_BINARY,false);

    public AttributeDefinition attrServiceDn = new AttributeDefinition(ACTUAL,"service-dn","1.3.6.1.4.1.23540.1.1.2.1.2","IsBXCZhROEKEv53zg50vHw==","service","Reference to a bus service object",AttributeDefinition.SYNTAX_DN_STRING,true);

    public AttributeDefinition attrRoleDn = new AttributeDefinition(ACTUAL,"role-dn","1.3.6.1.4.1.23540.1.1.2.1.3","1BEiWQBnNkKxKovHZ3xKRw==","role","Contains references to subroles",AttributeDefinition.SYNTAX_DN_STRING,false);

    public AttributeDefinition attrOsIdentity = new AttributeDefinition(ACTUAL,"os-identity","1.3.6.1.4.1.23540.1.1.2.1.4","rLOcuDPO2Ei7GjuhBJ20RA==","osidentity","Uniquely identifies the user.",AttributeDefinition.SYNTAX_UNICODE_STRING,false);

    public AttributeDefinition attrAutomaticStart = new AttributeDefinition(ACTUAL,"automatic-start","1.3.6.1.4.1.23540.1.1.2.1.5","HTZVCk2nvEeZ9a9wvId0jg==","automaticstart","Denotes Whether the soap processor should be automatically started when monitor starts up",AttributeDefinition.SYNTAX_UNICODE_STRING,true);

    public AttributeDefinition attrComputer = new AttributeDefinition(ACTUAL,"computer","1.3.6.1.4.1.23540.1.1.2.1.6","RtQiu8wpW0SkPCgS8sZryg==","computer","Denotes the computer on which the soap processor runs",AttributeDefinition.SYNTAX_UNICODE_STRING,true);

    public AttributeDefinition attrOrganizationalObjectDn = new AttributeDefinition(ACTUAL,"organizational-object-dn","1.3.6.1.4.1.23540.1.1.2.1.7","Mq4O/OfVaUO3WHvlG5PVUQ==","organizationalobject","Reference to an organizational object",AttributeDefinition.SYNTAX_DN_STRING,true);

    public AttributeDefinition attrMenu = new AttributeDefinition(ACTUAL,"menu","1.3.6.1.4.1.23540.1.1.2.1.8","Bq1SZOjO0UGYehL6VP3g6Q==","menu","Contains references to menu objects",AttributeDefinition.SYNTAX_UNICODE_STRING,false);

    public AttributeDefinition attrAclDn = new AttributeDefinition(ACTUAL,"acl-dn","1.3.6.1.4.1.23540.1.1.2.1.9","1xc+2dVfW029iGcGwSxPww==","acl","Reference to an access control list object",AttributeDefinition.SYNTAX_DN_STRING,true);

    public AttributeDefinition attrDefaultContextDn = new AttributeDefinition(ACTUAL,"default-context-dn","1.3.6.1.4.1.23540.1.1.2.1.10","dgItj/s/qkGa4KQxLYuzLA==","defaultcontext","Default search context of an authenticated user",AttributeDefinition.SYNTAX_DN_STRING,true);

    public AttributeDefinition attrAcObjectTree = new AttributeDefinition(ACTUAL,"ac-object-tree","1.3.6.1.4.1.23540.1.1.2.1.11","i0jBuoZtZ0Sp8mEiSi66Fw==","acobjecttree","Contains an XML document with a tree describing all objects in a busservice and their access control",AttributeDefinition.SYNTAX_BINARY,false);

    public AttributeDefinition attrAcDomainTree = new AttributeDefinition(ACTUAL,"ac-domain-tree","1.3.6.1.4.1.23540.1.1.2.1.12","OwgMS9stF0GWaBHg1LEvrg==","acdomaintree","Contains an XML document",AttributeDefinition.SYNTAX_BINARY,false);

    public AttributeDefinition attrAccessControlSetDn = new AttributeDefinition(ACTUAL,"access-control-set-dn","1.3.6.1.4.1.23540.1.1.2.1.13","roGftpbB3USLqS41ufMKDw==","accesscontrolset","Reference to a bus access control set",AttributeDefinition.SYNTAX_DN_STRING,false);

    public AttributeDefinition attrSoapProcessorConfiguration = new AttributeDefinition(ACTUAL,"soap-processor-configuration","1.3.6.1.4.1.23540.1.1.2.1.14","icc3GJAIZUOsrG3pDKkouQ==","bussoapprocessorconfiguration","The Configuration details of Soap Processor",AttributeDefinition.SYNTAX_BINARY,true);

    public AttributeDefinition attrPrivatePoint = new AttributeDefinition(ACTUAL,"private-point","1.3.6.1.4.1.23540.1.1.2.1.15","SUqr2jeULUSlGz4w0rPCpQ==","busprivatepoint","busprivatepoint",AttributeDefinition.SYNTAX_BINARY,true);

    public AttributeDefinition attrMethodSetDn = new AttributeDefinition(ACTUAL,"method-set-dn","1.3.6.1.4.1.23540.1.1.2.1.16","HyGxzVp+IkGpfa+v0PSFcg==","busmethodsets","Reference to a bus service object",AttributeDefinition.SYNTAX_DN_STRING,false);

    public AttributeDefinition attrMethodInterface = new AttributeDefinition(ACTUAL,"method-interface","1.3.6.1.4.1.23540.1.1.2.1.17","ct87b+aVsESEeIftHAEidw==","busmethodinterface","points To busmethodinterface",AttributeDefinition.SYNTAX_BINARY,false);

    public AttributeDefinition attrAuthenticationUserDn = new AttributeDefinition(ACTUAL,"authentication-user-dn","1.3.6.1.4.1.23540.1.1.2.1.18","W8VLxX6nBUuoBPrhbT4YKA==","authenticationuser","Refers to authentication user related to organizational user",AttributeDefinition.SYNTAX_DN_STRING,false);

    public AttributeDefinition attrExtension = new AttributeDefinition(ACTUAL,"extension","1.3.6.1.4.1.23540.1.1.2.1.19","qyeVf7RbLkChPI3cInAJVA==","busextension","Contains application Specific information",AttributeDefinition.SYNTAX_BINARY,true);

    public AttributeDefinition attrProfile = new AttributeDefinition(ACTUAL,"profile","1.3.6.1.4.1.23540.1.1.2.1.20","m6P7t95WAEanP3lt2ZJlHw==","profile","Profile information for connector",AttributeDefinition.SYNTAX_BINARY,false);

    public AttributeDefinition attrOsProcessDn = new AttributeDefinition(ACTUAL,"os-process-dn","1.3.6.1.4.1.23540.1.1.2.1.21","r/jdkFPB8kS3M3Q80h1pnw==","busosprocesshost","Host for SOAP Processor",AttributeDefinition.SYNTAX_DN_STRING,false);

    public AttributeDefinition attrOsProcessArgument = new AttributeDefinition(ACTUAL,"os-process-argument","1.3.6.1.4.1.23540.1.1.2.1.22","gmcQyKABR0q3zaLaTVAxxw==","busosprocessargument","OS process argument",AttributeDefinition.SYNTAX_BINARY,false);

    public AttributeDefinition attrMethodTypeXsd = new AttributeDefinition(ACTUAL,"method-type-xsd","1.3.6.1.4.1.23540.1.1.2.1.23","q/g6jP/tKkGKEXAshrgblQ==","busmethodtypexsd","Method type XSD",AttributeDefinition.SYNTAX_BINARY,false);

    public AttributeDefinition attrMethodWsdl = new AttributeDefinition(ACTUAL,"method-wsdl","1.3.6.1.4.1.23540.1.1.2.1.24","quoe+ZhIDkiTdVBT39b7Rw==","busmethodwsdl","Interface WSD or xsd of the method",AttributeDefinition.SYNTAX_BINARY,false);

    public AttributeDefinition attrMethodReturnTypeDn = new AttributeDefinition(ACTUAL,"method-return-type-dn","1.3.6.1.4.1.23540.1.1.2.1.25","iy+5kcWP10CxONBXsMTKeA==","busmethodreturntype","Refers to return xsd of the method",AttributeDefinition.SYNTAX_DN_STRING,true);

    public AttributeDefinition attrOsExecutable = new AttributeDefinition(ACTUAL,"os-executable","1.3.6.1.4.1.23540.1.1.2.1.26","pghFFdemZUigLwFbQ5PANw==","busosexecutable","OS executable",AttributeDefinition.SYNTAX_BINARY,false);

    public AttributeDefinition attrMappedUserName = new AttributeDefinition(ACTUAL,"mapped-user-name","1.3.6.1.4.1.23540.1.1.2.1.27","MhooTt3bYUisjoIr0CKFzw==","busmappedusername","Mapped user name",AttributeDefinition.SYNTAX_BINARY,false);

    public AttributeDefinition attrMappedUserPassword = new AttributeDefinition(ACTUAL,"mapped-user-password","1.3.6.1.4.1.23540.1.1.2.1.28","TtzMwoHsy8kyEVGJ1F8QvC==","busmappeduserpassword","Mapped user password",AttributeDefinition.SYNTAX_BINARY,false);

    public AttributeDefinition attrAuthenticationUserPassword = new AttributeDefinition(ACTUAL,"authentication-user-password","1.3.6.1.4.1.23540.1.1.2.1.29","gNOe17roDWdf8yMXODfP2O==","busauthenticationuserpassword","Custom authentication busauthenticationuserpassword",AttributeDefinition.SYNTAX_BINARY,false);

    public AttributeDefinition attrLicenseKey = new AttributeDefinition(ACTUAL,"license-key","1.3.6.1.4.1.23540.1.1.2.1.30","G778d7dFFveS1Pn2TuOdNF==","licensekey","License key",AttributeDefinition.SYNTAX_BINARY,false);

    public AttributeDefinition attrLicenseBase = new AttributeDefinition(ACTUAL,"license-base","1.3.6.1.4.1.23540.1.1.2.1.31","C3Bnnls3r0OOUXuSmdETVA==","licensebase","License base",AttributeDefinition.SYNTAX_BINARY,false);

    public AttributeDefinition attrLicenseConfig = new AttributeDefinition(ACTUAL,"license-config","1.3.6.1.4.1.23540.1.1.2.1.32","3Zc45MNRLkCXVO7LFmVyhw==","licenseconfig","License configuration",AttributeDefinition.SYNTAX_BINARY,false);

    public AttributeDefinition attrIsAdministrator = new AttributeDefinition(ACTUAL,"is-administrator","1.3.6.1.4.1.23540.1.1.2.1.33","F6ZZVBeyXUmjmBkq2hiZjQ==","isAdministrator","Administrator of consortium",AttributeDefinition.SYNTAX_BINARY,true);

    public AttributeDefinition attrIsModerator = new AttributeDefinition(ACTUAL,"is-moderator","1.3.6.1.4.1.23540.1.1.2.1.34","QnZR642lUUGvIpKk5sUXmg==","isModerator","Moderator of a workgroup",AttributeDefinition.SYNTAX_BINARY,true);

    public AttributeDefinition attrImplementationClass = new AttributeDefinition(ACTUAL,"implementation-class","1.3.6.1.4.1.23540.1.1.2.1.35","AbttMVHrOUu+++YRfOE9BA==","implementationclass","Implementation class",AttributeDefinition.SYNTAX_BINARY,false);

    public AttributeDefinition attrToolbar = new AttributeDefinition(ACTUAL,"toolbar","1.3.6.1.4.1.23540.1.1.2.1.36","c6rS9uJa4E6mehltYdEcNw==","toolbar","Reference to role based toolbar",AttributeDefinition.SYNTAX_UNICODE_STRING,false);

    public AttributeDefinition attrGuid = new AttributeDefinition(ACTUAL,"guid","1.3.6.1.4.1.23540.1.1.2.1.37","OY7znYwN80a8gJlpq+VYFQ==","guid","Globally Unique ID",AttributeDefinition.SYNTAX_BINARY,false);

    /**
     * Its internal name "labeleduri" lowercases to the same index key as attrStdLabeledURI's
     * "labeledURI"; this definition is added to m_attrDefs later, so freezeSchema's internal-name
     * index maps "labeleduri" to this one.
     */
    public AttributeDefinition attrLabeledURI = new AttributeDefinition(ACTUAL,"labeleduri","1.3.6.1.4.1.23540.1.1.2.1.38","VclRd4BDykK9bdVvs9Jdxw==","labeleduri","A Uniform Resource Identifier followed by a label. The label is used to describe the resource to which the URI points, and is intended as a friendly name fit for human consumption.",AttributeDefinition.SYNTAX_UNICODE_STRING,false);

    /**
     * Number 39 is the highest attribute sequence number; attribute OIDs here run 1 through 39
     * with none missing, which verifyNumberList demands.
     */
    public AttributeDefinition attrBusmethodSignature = new AttributeDefinition(ACTUAL,"busmethodsignature","1.3.6.1.4.1.23540.1.1.2.1.39","UblRd4BAykK9bdVvs9algw==","busmethodsignature","It is reference to WSDL Standardization.",AttributeDefinition.SYNTAX_UNICODE_STRING,false);

    /**
     * This class definition is not added to the schema
     */
    protected ClassDefinition classStdServiceConnectionPoint = new ClassDefinition("serviceConnectionPoint");

    /**
     * This class definition is not added to the schema
     */
    protected ClassDefinition classStdGroupOfNames = new ClassDefinition("groupOfNames");

    /**
     * This class definition is not added to the schema
     */
    protected ClassDefinition classStdContainer = new ClassDefinition("container");

    /**
     * This class definition is not added to the schema
     */
    protected ClassDefinition classStdOrganization = new ClassDefinition("organization");

    /**
     * This class definition is not added to the schema
     */
    protected ClassDefinition classStdOrganizationalUnit = new ClassDefinition("organizationalUnit", "organizationalunit");

    /**
     * This class definition is not added to the schema
     */
    public ClassDefinition classStdTop = new ClassDefinition("top");

    /**
     * The null possible superior is replaced by classContainer itself in the constructor, since an
     * initializer cannot name the field it initializes; classOrganization is added in the
     * SchemaDefinition constructor because it is declared later. Internal name "groupOfNames"
     * shares the lowercase key "groupofnames" with classStdGroupOfNames, and this later entry
     * takes it in the index.
     */
    public ClassDefinition classContainer = new ClassDefinition(ACTUAL, "container", "1.3.6.1.4.1.23540.1.1.2.2.1", "yJD8KZ70AUmYobbOgEH8nw==", "groupOfNames", "Container for any kind of object", classStdTop, ClassDefinition.CLASS_CATEGORY_STRUCTURAL, attrStdCn, new AttributeDefinition[] { attrStdCn }, new AttributeDefinition[] {}, new ClassDefinition[] { null });

    /**
     * Its identifying attribute attrStdOrganizationName is also in its own mandatory list, which
     * is where verify's search for it succeeds first. Internal name "organization" collides in
     * lowercase with classStdOrganization, and this later entry wins in the internal-name index.
     */
    public ClassDefinition classOrganization = new ClassDefinition(ACTUAL, "organization", "1.3.6.1.4.1.23540.1.1.2.2.20", "v8p3tbOYnUKA3s3iGNLWyQ==", "organization", "Organization", classStdTop, ClassDefinition.CLASS_CATEGORY_STRUCTURAL, attrStdOrganizationName, new AttributeDefinition[] { attrStdOrganizationName, attrStdDescription }, new AttributeDefinition[] {}, new ClassDefinition[] { classContainer });

    /**
     * Field initializers may only name fields declared above them, so every possible superior
     * listed here, classContainer, already exists and gets its possible-superior flag set.
     */
    public ClassDefinition classSoapNode = new ClassDefinition(ACTUAL, "soap-node", "1.3.6.1.4.1.23540.1.1.2.2.2", "x8AszxZ000KSTe1jrxYz1Q==", "bussoapnode", "DESCRIPTION TO BE PROVIDED", classStdTop, ClassDefinition.CLASS_CATEGORY_STRUCTURAL, attrStdCn, new AttributeDefinition[] { attrStdCn },new AttributeDefinition[] { attrMethodSetDn, attrLabeledURI, attrStdDescription }, new ClassDefinition[] { classContainer });

    public ClassDefinition classSoapProcessor = new ClassDefinition(ACTUAL, "soap-processor", "1.3.6.1.4.1.23540.1.1.2.2.3", "Mgbvv8xNREizfP8ECF4U2g==", "bussoapprocessor", "Bus Access Control List", classStdTop, ClassDefinition.CLASS_CATEGORY_STRUCTURAL, attrStdCn, new AttributeDefinition[] { attrStdCn, attrComputer },new AttributeDefinition[] { attrAutomaticStart, attrSoapProcessorConfiguration, attrOsProcessDn, attrStdDescription }, new ClassDefinition[] { classSoapNode });

    public ClassDefinition classConnectionPoint = new ClassDefinition(ACTUAL, "connection-point", "1.3.6.1.4.1.23540.1.1.2.2.4", "jnRyJFJCtk6cMBrbnr2O7Q==", "busconnectionpoint", "DESCRIPTION TO BE PROVIDED", classStdTop, ClassDefinition.CLASS_CATEGORY_STRUCTURAL, attrStdCn, new AttributeDefinition[] { attrStdCn, attrLabeledURI }, new AttributeDefinition[] { attrPrivatePoint, attrStdDescription }, new ClassDefinition[] { classSoapProcessor, classContainer });

    public ClassDefinition classMethodSet = new ClassDefinition(ACTUAL, "method-set", "1.3.6.1.4.1.23540.1.1.2.2.5", "qLDWmzT9202RgSIJ69FOmA==", "busmethodset", "Bus Method Set", classStdTop, ClassDefinition.CLASS_CATEGORY_STRUCTURAL, attrStdCn, new AttributeDefinition[] { attrStdCn }, new AttributeDefinition[] { attrLabeledURI, attrStdDescription, attrImplementationClass, attrGuid }, new ClassDefinition[] { classContainer });

    public ClassDefinition classMethod = new ClassDefinition(ACTUAL, "method", "1.3.6.1.4.1.23540.1.1.2.2.6", "SGFrMReWpU6ZgTdcdzRk1w==", "busmethod", "DESCRIPTION TO BE PROVIDED", classStdTop, ClassDefinition.CLASS_CATEGORY_STRUCTURAL, attrStdCn, new AttributeDefinition[] { attrStdCn }, new AttributeDefinition[] { attrMethodImplementation, attrMethodInterface, attrMethodWsdl, attrMethodReturnTypeDn, attrBusmethodSignature }, new ClassDefinition[] { classMethodSet });

    public ClassDefinition classAuthenticationUser = new ClassDefinition(ACTUAL, "authentication-user", "1.3.6.1.4.1.23540.1.1.2.2.7", "NcN2hlMnZORIGXOq4Re61d==", "busauthenticationuser", "Bus Authentication User", classStdTop, ClassDefinition.CLASS_CATEGORY_STRUCTURAL, attrStdCn, new AttributeDefinition[] { attrStdCn }, new AttributeDefinition[] { attrStdDescription, attrDefaultContextDn, attrOsIdentity, attrStdUserPassword, attrAuthenticationUserPassword, attrStdDisplayName, attrStdOrganizationName, attrStdTelephoneNumber, attrStdCountryName, attrStdFacsimileTelephoneNumber, attrStdMail, attrLabeledURI, attrStdRegisteredAddress }, new ClassDefinition[] { classContainer });

    /**
     * Abstract class with no possible superiors; verify demands possible superiors only for
     * STRUCTURAL classes, so an empty array passes here.
     */
    public ClassDefinition classOrganizationalObject = new ClassDefinition(ACTUAL, "organizational-object", "1.3.6.1.4.1.23540.1.1.2.2.8", "TAKD5NKmPEu/Sf+NyQjvCw==", "busorganizationalobject", "Bus Organizational Object", classStdTop, ClassDefinition.CLASS_CATEGORY_ABSTRACT, attrStdCn, new AttributeDefinition[] { attrStdCn }, new AttributeDefinition[] { attrStdDescription, attrRoleDn, attrMenu, attrAccessControlSetDn, attrToolbar }, new ClassDefinition[] { });

    /**
     * With a null identifying attribute verify skips the identifying-attribute search, and the
     * empty mandatory list leaves cn to the superclass classOrganizationalObject, which lists
     * attrStdCn as mandatory.
     */
    public ClassDefinition classOrganizationalRole = new ClassDefinition(ACTUAL, "organizational-role", "1.3.6.1.4.1.23540.1.1.2.2.9",	"9MwBSzNKYEC6RAl3bdepgw==", "busorganizationalrole","busorganizationalrole is recquired", classOrganizationalObject, ClassDefinition.CLASS_CATEGORY_STRUCTURAL, null,EMPTY_ATTR_DEFS,new AttributeDefinition[] { attrExtension }, new ClassDefinition[] { classContainer });

    public ClassDefinition classOrganizationalUser = new ClassDefinition(ACTUAL, "organizational-user", "1.3.6.1.4.1.23540.1.1.2.2.10", "Q5ug3d7x+kC6upVUFZTGAQ==", "busorganizationaluser", "Bus User Information", classOrganizationalObject, ClassDefinition.CLASS_CATEGORY_STRUCTURAL, null,EMPTY_ATTR_DEFS,new AttributeDefinition[] { attrAuthenticationUserDn, attrExtension }, new ClassDefinition[] { classContainer });

    /**
     * Possible superiors are the role and user classes declared just above; any class used here
     * must be declared earlier in the file.
     */
    public ClassDefinition classAccessControlSet = new ClassDefinition(ACTUAL, "access-control-set", "1.3.6.1.4.1.23540.1.1.2.2.11", "FLEnpDRoikqXI3Bh7l55Fg==", "busaccesscontrolset", "busaccesscontrolset", classStdTop, ClassDefinition.CLASS_CATEGORY_STRUCTURAL, attrStdCn, new AttributeDefinition[] { attrStdCn }, new AttributeDefinition[] { attrOrganizationalObjectDn, attrServiceDn, attrAcObjectTree, attrAcDomainTree, attrStdDescription,attrAclDn }, new ClassDefinition[] { classOrganizationalRole, classOrganizationalUser });

    public ClassDefinition classUserProfile = new ClassDefinition(ACTUAL, "user-profile", "1.3.6.1.4.1.23540.1.1.2.2.12", "YBWbiGn0LGE/aW84PHJzDQ==", "bususerprofile", "Profile Information", classStdTop, ClassDefinition.CLASS_CATEGORY_STRUCTURAL, attrStdCn, new AttributeDefinition[] { attrStdCn, attrServiceDn }, new AttributeDefinition[] { attrMappedUserName, attrMappedUserPassword, attrProfile, attrStdDescription }, new ClassDefinition[] { classOrganizationalUser });

    public ClassDefinition classOsProcess = new ClassDefinition(ACTUAL, "os-process", "1.3.6.1.4.1.23540.1.1.2.2.13", "PhNK9KSUi0mHhOH+jDNBww==", "busosprocess", "OS Process", classStdTop, ClassDefinition.CLASS_CATEGORY_STRUCTURAL, attrStdCn, new AttributeDefinition[] { attrStdCn }, new AttributeDefinition[] { attrOsProcessArgument, attrOsExecutable }, new ClassDefinition[] { classSoapProcessor });

    public ClassDefinition classMethodType = new ClassDefinition(ACTUAL, "method-type", "1.3.6.1.4.1.23540.1.1.2.2.14", "jx0EBc/xgEewd9D8RHQ5Lg==", "busmethodtype", "busmethodtype", classMethod, ClassDefinition.CLASS_CATEGORY_STRUCTURAL, attrStdCn, new AttributeDefinition[] { attrStdCn }, new AttributeDefinition[] { attrMethodTypeXsd }, new ClassDefinition[] { classMethodSet });

    public ClassDefinition classLicense = new ClassDefinition(ACTUAL, "license", "1.3.6.1.4.1.23540.1.1.2.2.15", "dsb+ilsOg6Ng6fK9oFfqDi==", "buslicense", "buslicense", classStdTop, ClassDefinition.CLASS_CATEGORY_STRUCTURAL, attrStdCn, new AttributeDefinition[] { attrStdCn }, new AttributeDefinition[] { attrLicenseBase, attrLicenseKey, attrLicenseConfig }, new ClassDefinition[] { classContainer });

    public ClassDefinition classConsortia = new ClassDefinition(ACTUAL, "consortia", "1.3.6.1.4.1.23540.1.1.2.2.16", "Ar77vM+RHEmY8olezh+Fgg==", "busconsortia", "consortia", classStdTop, ClassDefinition.CLASS_CATEGORY_STRUCTURAL, attrStdCn, new AttributeDefinition[] { attrStdCn }, new AttributeDefinition[] { attrStdDescription }, new ClassDefinition[] { classContainer });

    public ClassDefinition classConsortium = new ClassDefinition(ACTUAL, "consortium", "1.3.6.1.4.1.23540.1.1.2.2.17", "F4LKlHHlcUmKhSm8kRgPgA==", "busconsortium", "consortium", classStdTop, ClassDefinition.CLASS_CATEGORY_STRUCTURAL, attrStdCn, new AttributeDefinition[] { attrStdCn, attrStdOrganizationName }, new AttributeDefinition[] { attrStdDescription }, new ClassDefinition[] { classConsortia });

    public ClassDefinition classWorkgroup = new ClassDefinition(ACTUAL, "workgroup", "1.3.6.1.4.1.23540.1.1.2.2.18", "1Yg+XJBVOU6yQjKeZIVniA==", "busworkgroup", "busworkgroup", classStdTop, ClassDefinition.CLASS_CATEGORY_STRUCTURAL, attrStdCn, new AttributeDefinition[] { attrStdCn }, new AttributeDefinition[] { attrStdDescription }, new ClassDefinition[] { classConsortium });

    public ClassDefinition classConsortiaUser = new ClassDefinition(ACTUAL, "consortia-user", "1.3.6.1.4.1.23540.1.1.2.2.19", "nlnT4RqD6kevyuuJbc79KQ==", "busconsortiauser", "busconsortiauser", classStdTop, ClassDefinition.CLASS_CATEGORY_STRUCTURAL, attrStdCn, new AttributeDefinition[] { attrStdCn }, new AttributeDefinition[] { attrStdDescription, attrStdDn, attrIsAdministrator, attrIsModerator }, new ClassDefinition[] { classContainer });

    /**
     * OID number 21 follows organization's 20, so class numbers run 1 through 21 without a gap, as
     * verifyNumberList requires.
     */
    public ClassDefinition classAuthenticateusers = new ClassDefinition(ACTUAL, "authenticatedusers", "1.3.6.1.4.1.23540.1.1.2.2.21", "2Yg+XJBVOU8yQjKeZIVniA==", "busauthenticatedusers", "busauthenticatedusers", classStdTop, ClassDefinition.CLASS_CATEGORY_STRUCTURAL, attrStdCn, new AttributeDefinition[] { attrStdCn }, new AttributeDefinition[]{  }, new ClassDefinition[] { classContainer });

    // The static constructor initializes the schema definition in which this application is interested. 
    // For this purpose, a concrete schema definition class is instantiated, after which its schema is frozen.
    // The schema definition class which is loaded is dependent on the property bus.ldap.directory.schemadefinition
    // and will default to com.valmeren.directory.schema.CARSSchemaDefinition 
    
    private static SchemaDefinition s_currentSchemaDefinition = null;
    
    /**
     * Runs once, when the class is first initialized. Every failure is reported to Spy when it is
     * active and rethrown as RuntimeException, which Java surfaces as ExceptionInInitializerError
     * and which leaves the class unusable; freezeSchema is reached only after construction
     * succeeded. While the subclass constructor runs inside this block, getCurrent still returns
     * null.
     */
    static
    {
      String className = "com.valmeren.directory.schema.CARSSchemaDefinition";

      try
      {
        // Use the property "bus.ldap.directory.schemadefinition" to determine which schema definition class
        // should be used.
        //
        // By default, com.valmeren.directory.schema.CARSSchemaDefinition is used.

        className = EIBProperties.getProperty("bus.ldap.directory.schemadefinition", "com.valmeren.directory.schema.CARSSchemaDefinition");
      }
      catch (UnsatisfiedLinkError error)
      {
        // The native property look-up is not available,
        // so we have to use the system property instead.

        className = System.getProperty("bus.ldap.directory.schemadefinition", "com.valmeren.directory.schema.CARSSchemaDefinition");
      }

      try
      {
        // Get the constructor of the right class and instantiate our schema definition

        Class<?> schemaDefinitionClass = Class.forName(className);
        // getConstructor finds only a public no-argument constructor; a class without one ends in
        // the NoSuchMethodException branch.
        Constructor<?> schemaDefinitionConstructor = schemaDefinitionClass.getConstructor();              
        // newInstance runs this class's field initializers and constructor and then the subclass
        // constructor, all before freezing, so subclasses can still adjust definitions with the
        // setters. An exception thrown inside arrives wrapped in InvocationTargetException; a
        // class that is not a SchemaDefinition fails the cast with ClassCastException, which falls
        // to the Throwable branch.
        s_currentSchemaDefinition = (SchemaDefinition)schemaDefinitionConstructor.newInstance();                      
      }
      catch (InvocationTargetException ite)
      {
        if(Spy.active) Spy.send("SchemaDefinition ",ite.toString());
        throw new RuntimeException("InvocationTargetException :"+ite.toString());
      }
      catch (ClassNotFoundException cte)
      {
        if(Spy.active) Spy.send("SchemaDefinition ",cte.toString());
        throw new RuntimeException(" ClassNotFoundException: "+ cte.toString());
      }
      catch (NoSuchMethodException nse)
      {
        if(Spy.active) Spy.send("SchemaDefinition ",nse.toString());
        throw new RuntimeException("NoSuchMethodException: "+nse.toString());
      }
      catch (InstantiationException ise)
      {
        if(Spy.active) Spy.send("SchemaDefinition ",ise.toString());
        throw new RuntimeException("InstantiationException: "+ ise.toString());
      }
      catch (IllegalAccessException ile)
      {
        if(Spy.active) Spy.send("SchemaDefinition ",ile.toString());
        throw new RuntimeException("IllegalAccessException: "+ ile.toString());
      }
      catch (Throwable te)
      {
        if(Spy.active) Spy.send("SchemaDefinition ",te.toString());
        throw new RuntimeException(te.toString());
      }

      // Freezing creates the four index maps; the getAttrBy and getClassBy lookups dereference
      // them, so they depend on this call having run.
      s_currentSchemaDefinition.freezeSchema();
    }

    public SchemaDefinition()
    {
      // The constructor body runs after all field initializers, so classOrganization exists by
      // now; addPossibleSuperior grows classContainer's array from its single self entry to two
      // and flags classOrganization as a possible superior.
      classContainer.addPossibleSuperior(classOrganization);
    }

    /**
     * Returns the full syntax identifier for this attribute definition
     * that can be used in schema files.
     */
    String getSyntaxID( AttributeDefinition attrDef)
    {
      // AttributeDefinition.getSyntaxID delegates here, so a concrete subclass has to override
      // this for syntax IDs to be available.
      throw new UnsupportedOperationException("This operation is not supported on the base schema definition");
    }

    String getCN(Definition attrDef)
    {
      // Definition.getCN reaches this only while its cached cn is null, which holds for full
      // definitions; name-only ones preset "NOT SET" and never get here.
      throw new UnsupportedOperationException("This operation is not supported on the base schema definition");
    }

    String getLDAPDisplayName( Definition attrDef)
    {
      // Definition.getLDAPDisplayName reaches this for every full definition, whose display name
      // starts null; freezeSchema asks each definition for its display name, so a subclass must
      // override this for freezing to succeed with full definitions present.
      throw new UnsupportedOperationException("This operation is not supported on the base schema definition");
    }

    public void generateSchema(BufferedWriter writer) throws IOException
    {
      throw new UnsupportedOperationException("This operation is not supported on the base schema definition");
    }
    
    public String getSchemaName(Definition definition)
    {
      // Default schema name is the LDAP display name; Definition.getSchemaName calls this once and
      // caches the result.
      return definition.getLDAPDisplayName();
    }

    protected List getAttrDefs()
    {
      // Returns the live list itself, so callers see later registrations and any change they make
      // alters the schema's own list.
      return m_attrDefs;
    }

    protected List getClassDefs()
    {
      return m_classDefs;
    }

    protected static String camelCaseDashedName(String name, boolean uppercaseFirst)
    {
      // Joins dash-separated tokens and capitalizes each token after the first: "method-set" gives
      // "methodSet", or "MethodSet" when uppercaseFirst is true.
      return upcaseDashedName(name, uppercaseFirst, false);
    }

    protected static String upcaseDashedName(String name, boolean uppercaseFirst)
    {
      // Keeps the dashes but capitalizes tokens the same way: "method-set" gives "method-Set", or
      // "Method-Set" when uppercaseFirst is true.
      return upcaseDashedName(name, uppercaseFirst, true);
    }

    private static String upcaseDashedName(String name, boolean uppercaseFirst, boolean retainDashes)
    {
      // Without a dash only the first character can change: "cn" becomes "Cn" when uppercaseFirst
      // is true. An empty name with uppercaseFirst true throws StringIndexOutOfBoundsException
      // from charAt(0).
      if (name.indexOf('-') == -1)
      {
        if (uppercaseFirst)
        {
          return Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
        else
        {
          return name;
        }
      }

      boolean uppercaseFirstOfToken = uppercaseFirst;
      boolean isFirst = true;
      StringBuffer sb = new StringBuffer();
      // StringTokenizer drops empty tokens, so "a--b" yields the same tokens as "a-b", and leading
      // or trailing dashes disappear from the output.
      StringTokenizer tokenizer = new StringTokenizer(name, "-");
      while (tokenizer.hasMoreTokens())
      {
        String part = tokenizer.nextToken();
        // A dash goes before every token except the first, giving exactly one dash between tokens
        // however many separated them in the input.
        if (retainDashes && ! isFirst)
        {
          sb.append('-');
        }

        if (uppercaseFirstOfToken)
        {
          sb.append(Character.toUpperCase(part.charAt(0)));
          sb.append(part.substring(1));
        }
        else
        {
          sb.append(part);
        }
        // Only the first token follows uppercaseFirst; every later token is capitalized.
        uppercaseFirstOfToken = true;
        isFirst = false;
      }

      // No more tokens? We're done
      return sb.toString();
    }

    public final String verify()
    {
        // Compares the exact runtime class, so any subclass instance, including the one getCurrent
        // returns, gets this message instead of a check. The method returns null when all checks
        // pass, otherwise the first error found.
        if (this.getClass() != SchemaDefinition.class)
        {
          return "Schema verification can only be done on the base SchemaDefinition, not on '" + this.getClass().getName() + "'";
        }

        // Attributes are checked before classes, and the first failing definition ends the whole
        // check.
        List defs = new ArrayList();
        defs.addAll(m_attrDefs);
        defs.addAll(m_classDefs);
        
        Set guids = new HashSet();
        Set oids = new HashSet();
        // One name set serves both kinds, so an attribute and a class may not share a name, while
        // internal names are only unique within their own kind.
        Set names = new HashSet();
        Set attrInternalNames = new HashSet();
        Set classInternalNames = new HashSet();
        List attrSequenceNumbers = new ArrayList();
        List classSequenceNumbers = new ArrayList();
        Iterator iter = defs.iterator();
        while (iter.hasNext())
        {
          Definition def  = (Definition) iter.next();
          String name = def.getName();

          // Only definitions marked for the schema are checked; name-only definitions are skipped,
          // so their null name, OID and GUID never reach these checks.
          if (def.mustAddToSchema())
          {
            String type = (def instanceof AttributeDefinition ? "attribute" : "class");

            // Check that the GUID is a valid Base 64 encoded GUID
            String guidString = def.getGUID();
            byte[] guid = null;
            try
            {
              // A decoding failure leaves guid null and is then reported exactly like a value that
              // decodes to the wrong length; a GUID is 16 bytes.
              guid = Base64.decodeBytes(guidString);
            }
            catch (IOException ex)
            {
              // Ignore
            }

            if (guid == null || guid.length != 16)
            {
              return "Guid string (" + guidString + ") is not a valid Base64 encoded GUID";
            }

            // Duplicates are detected by comparing the Base64 text, after the length check has
            // passed.
            if (! guids.add(guidString))
            {
              return "Duplicate GUID (" + guidString + ") for " + type + " '" + name + "'";
            }

            String oidBase = (def instanceof AttributeDefinition ? AttributeDefinition.OID_BASE : ClassDefinition.OID_BASE);
            String oid = def.getOID();
            if (! oid.startsWith(oidBase))
            {
              return "OID (" + oid + ") of " + type + " '" + name + "'  doesn't start with '" + oidBase + "'"; 
            }
            
            // The sequence number is whatever follows the base: "1.3.6.1.4.1.23540.1.1.2.1.10"
            // gives "10" and the number 10, while a deeper suffix such as "10.1" fails parseInt
            // and returns the integer error.
            String nrString = oid.substring(oidBase.length());
            try
            {
              int nr = Integer.parseInt(nrString);
              if (def instanceof AttributeDefinition)
              {
                // Numbers are gathered per kind and checked for a gapless sequence by
                // verifyNumberList after the loop.
                attrSequenceNumbers.add(new Integer(nr));
              }
              else
              {
                classSequenceNumbers.add(new Integer(nr));
              }
            }
            catch (NumberFormatException ex)
            {
              return "OID sequence number (" + nrString + ") of " + type + " '" + name + "' is not a valid integer";
            }

            if (! oids.add(oid))
            {
              return "Duplicate OID (" + oid + ") for " + type + " '" + name + "'";
            }

            if (! names.add(name))
            {
              return "Duplicate name for " + type + " '" + name + "'";
            }

            Set internalNames = (def instanceof AttributeDefinition ? attrInternalNames : classInternalNames);
            String internalName = def.getInternalName();
            if (! internalNames.add(internalName))
            {
              return "Duplicate internal name (" + internalName + ") for " + type + " '" + name + "'";
            }

            if (def instanceof AttributeDefinition)
            {
              AttributeDefinition attrDef = (AttributeDefinition) def;
              int omID = attrDef.getOmID();
              // Only the four SYNTAX_ constants of AttributeDefinition are accepted; any other OM
              // ID fails the whole verification.
              switch (omID)
              {
                case AttributeDefinition.SYNTAX_INTEGER:
                case AttributeDefinition.SYNTAX_BINARY:
                case AttributeDefinition.SYNTAX_UNICODE_STRING:
                case AttributeDefinition.SYNTAX_DN_STRING:
                  break;
                  
                default:
                  return "Invalid OM ID (" + omID + ") for attribute '" + name + "'";
              }
            }
            else
            {
              ClassDefinition classDef = (ClassDefinition) def;
              int classCategory = classDef.getClassCategory();
              // Only the three CLASS_CATEGORY_ constants are accepted.
              switch (classCategory)
              {
                case ClassDefinition.CLASS_CATEGORY_ABSTRACT:
                case ClassDefinition.CLASS_CATEGORY_AUXILIARY:
                case ClassDefinition.CLASS_CATEGORY_STRUCTURAL:
                  break;
                  
                default:
                  return "Invalid class category (" + classCategory + ") for class '" + name + "'";
              }
              
              AttributeDefinition identifyingAttribute = classDef.getIdentifyingAttribute();
              if (identifyingAttribute != null)
              {
                // Climbs from the class through its superclass chain until some mandatory list
                // holds the same AttributeDefinition object; comparison is by identity, not by
                // name. For classOrganization the attribute attrStdOrganizationName is found in
                // its own mandatory list on the first pass.
                boolean foundIt = false;
                ClassDefinition cd = classDef;
                while ((! foundIt) && (cd != null))
                {
                  AttributeDefinition[] mandatoryAttributes = cd.getMandatoryAttributes();
                  for (int i = 0; i < mandatoryAttributes.length && ! foundIt; i++)
                  {
                    foundIt = (mandatoryAttributes[i] == identifyingAttribute);
                  }
                  
                  if (! foundIt)
                  {
                    cd = cd.getSuperClass();
                  }
                }
                if (! foundIt)
                {
                  return "Identifying attribute '" + identifyingAttribute.getName() + "' of class '" + name + "' is neither found in the mandatory attributes of that class, nor in one of its super classes";
                }
              }
              
              // A STRUCTURAL class needs at least one possible superior; an abstract one such as
              // organizational-object may have none.
              if (classCategory == ClassDefinition.CLASS_CATEGORY_STRUCTURAL && classDef.getPossibleSuperiors().length == 0)
              {
                return "Class '" + name + " is a STRUCTURAL class but has no possible superior defined";
              }
            }
          }          
        }
        
        // Attribute numbers are checked before class numbers, and the first message found is
        // returned.
        String errorMsg = verifyNumberList(attrSequenceNumbers, "attribute");
        if (errorMsg != null)
        {
          return errorMsg;
        }
        
        errorMsg = verifyNumberList(classSequenceNumbers, "class");
        if (errorMsg != null)
        {
          return errorMsg;
        }
        
        return null;    
    }

  private String verifyNumberList(List numbers, String type)
  {
    // Sorts the caller's list in place. An empty list makes get(0) throw
    // IndexOutOfBoundsException, which happens when no definition of that kind is marked for the
    // schema.
    Collections.sort(numbers);
    Integer lowest = (Integer) numbers.get(0);
    if (lowest.intValue() != 1)
    {
      return "Lowest " + type + " OID sequence number should be 1 instead of " + lowest.intValue();
    }
    
    Iterator iter = numbers.iterator();
    // After the lowest-is-1 check, each value must be exactly one more than the last: for [1,2,4]
    // the value 4 meets lastVal 2 and reports "Expecting 3, found 4"; for [1,1,2] the second 1
    // equals lastVal 1 and is reported as a duplicate.
    int lastVal = 0;
    while (iter.hasNext())
    {
      int val = ((Integer) iter.next()).intValue();
      if (val == lastVal)
      {
        return "The " + type + " OID sequence contains a duplicate for " + val;
      }
      else if (val != lastVal + 1)
      {
        return "The " + type + " OID sequence contains a gap. Expecting " + (lastVal + 1) + ", found " + val;
      }
      lastVal++;
    }
    return null;
  }

  protected String getDirectoryBrandAndVersion()
  {
    // generateHeader calls this, so a subclass must override it before a header can be written.
    throw new UnsupportedOperationException("This operation is not supported on the base schema definition");
  }
  
  protected void generateHeader(BufferedWriter writer, String commentLeader, char barChar) throws IOException
  {
    // Sized so the bar line totals 80 characters: a leader "# " gives 78 bar characters. A leader
    // longer than 80 characters makes the array size negative and throws
    // NegativeArraySizeException.
    char[] barChars = new char[80 - commentLeader.length()];
    for (int i = 0; i < barChars.length; i++)
    {
      barChars[i] = barChar;
    }
    String bar = new String(barChars);

    writer.write(commentLeader + bar);
    writer.newLine();
    // Writing the leader alone produces an empty comment line in the generated file.
    writer.write(commentLeader + "");
    writer.newLine();
    writer.write(commentLeader + " LDAP Schema for Exampleware 4.2");
    writer.newLine();
    // getDirectoryBrandAndVersion is called only here, after the bar and earlier lines are already
    // written, so a throwing implementation leaves a partial header in the writer.
    writer.write(commentLeader + " Schema definition file for " + getDirectoryBrandAndVersion());
    writer.newLine();
    writer.write(commentLeader + "");
    writer.newLine();
    writer.write(commentLeader + " This file is automatically generated, do not make manual changes.");
    writer.newLine();
    writer.write(commentLeader + "");
    writer.newLine();
    writer.write(commentLeader + bar);
    writer.newLine();
  }

  /**
   * Synchronized and idempotent: a second call finds the flag set and does nothing. The flag is
   * set before the indexes are built, which does not stop getLDAPDisplayName from caching, because
   * that caching assigns the field directly without the frozen check.
   */
  public synchronized void freezeSchema()
  {
    if (! m_schemaIsFrozen)
    {
      m_schemaIsFrozen = true;

      // Create index for attributes by internal name and LDAP display name
      Map attrsByInternalName = new HashMap();
      Map attrsByLDAPDisplayName = new HashMap();
      Iterator iter = m_attrDefs.iterator();
      while (iter.hasNext())
      {
        AttributeDefinition attrDef = (AttributeDefinition) iter.next();
        // Keys are lowercased, and HashMap put lets the later entry in m_attrDefs replace an
        // earlier one with the same key, as attrLabeledURI does for "labeleduri".
        attrsByInternalName.put(attrDef.getInternalName().toLowerCase(), attrDef);
        attrsByLDAPDisplayName.put(attrDef.getLDAPDisplayName().toLowerCase(), attrDef);
      }
      // The maps are wrapped as synchronized, and the lookup methods also lock this object around
      // their read-then-insert steps.
      m_attrsByInternalName = Collections.synchronizedMap(attrsByInternalName);
      m_attrsByLDAPDisplayName = Collections.synchronizedMap(attrsByLDAPDisplayName);
      
      // Create index for classes by internal name and LDAP display name
      Map classesByInternalName = new HashMap();
      Map classesByLDAPDisplayName = new HashMap();
      iter = m_classDefs.iterator();
      while (iter.hasNext())
      {
        ClassDefinition classDef = (ClassDefinition) iter.next();
        classesByInternalName.put(classDef.getInternalName().toLowerCase(), classDef);
        classesByLDAPDisplayName.put(classDef.getLDAPDisplayName().toLowerCase(), classDef);
      }
      m_classesByInternalName = Collections.synchronizedMap(classesByInternalName);
      m_classesByLDAPDisplayName = Collections.synchronizedMap(classesByLDAPDisplayName);
    }
  }
  
  protected void verifySchemaNotFrozen()
  {
    // Called by the full definition constructors, the setters and copyFrom, so all changes must
    // happen before freezeSchema.
    if (m_schemaIsFrozen)
    {
      throw new RuntimeException("Schema is frozen and cannot be modified anymore");
    }
  }

  public static SchemaDefinition getCurrent()
  {
    // Never null once the class is initialized, since the static block either sets this or fails;
    // it is null only while the chosen subclass is being constructed.
    return s_currentSchemaDefinition;
  }

  public synchronized AttributeDefinition getAttrByInternalName(String internalName)
  {
    // Lookups lowercase the argument, so "CN" and "cn" both find attrStdCn. On a miss a
    // runtime-only definition is made, which skips the frozen check and stays out of m_attrDefs,
    // and is stored in both maps keyed by the name as passed. A null name throws
    // NullPointerException here.
    AttributeDefinition attrDef = (AttributeDefinition) m_attrsByInternalName.get(internalName.toLowerCase());
    if (attrDef == null)
    {
      // We're dealing with an attribute that is not defined in the standard directory schema,
      // but that is effectively in the directory anyway.
      // Create a temporary runtime only attribute definition for it.
      attrDef = new AttributeDefinition(internalName, true);
      m_attrsByInternalName.put(internalName, attrDef);
      m_attrsByLDAPDisplayName.put(internalName, attrDef);
    }

    return attrDef;
  }

  public synchronized AttributeDefinition getAttrByLDAPDisplayName(String LDAPDisplayName)
  {
    // Same pattern keyed by LDAP display name; the index holds whatever getLDAPDisplayName
    // returned for each definition at freezing time, and a miss creates a definition that uses the
    // given name as both display and internal name.
    AttributeDefinition attrDef = (AttributeDefinition) m_attrsByLDAPDisplayName.get(LDAPDisplayName.toLowerCase());
    if (attrDef == null)
    {
      // We're dealing with an attribute that is not defined in the standard directory schema,
      // but that is effectively in the directory anyway.
      // Create a temporary runtime only attribute definition for it.
      attrDef = new AttributeDefinition(LDAPDisplayName, true);
      m_attrsByInternalName.put(LDAPDisplayName, attrDef);
      m_attrsByLDAPDisplayName.put(LDAPDisplayName, attrDef);
    }

    return attrDef;
  }

  public synchronized ClassDefinition getClassByInternalName(String internalName)
  {
    // Class counterpart of getAttrByInternalName: lowercase lookup, and on a miss a runtime-only
    // ClassDefinition that has no superclass, category or attribute arrays.
    ClassDefinition classDef = (ClassDefinition) m_classesByInternalName.get(internalName.toLowerCase());
    if (classDef == null)
    {
      // We're dealing with a class that is not defined in the standard directory schema,
      // but that is effectively in the directory anyway.
      // Create a temporary runtime only class definition for it.
      classDef = new ClassDefinition(internalName, true);
      m_classesByInternalName.put(internalName, classDef);
      m_classesByLDAPDisplayName.put(internalName, classDef);
   }

    return classDef;
  }

  public synchronized ClassDefinition getClassByLDAPDisplayName(String LDAPDisplayName)
  {
    // Class counterpart of getAttrByLDAPDisplayName, with the same miss handling as
    // getClassByInternalName.
    ClassDefinition classDef = (ClassDefinition) m_classesByLDAPDisplayName.get(LDAPDisplayName.toLowerCase());
    if (classDef == null)
    {
      // We're dealing with a class that is not defined in the standard directory schema,
      // but that is effectively in the directory anyway.
      // Create a temporary runtime only class definition for it.
      classDef = new ClassDefinition(LDAPDisplayName, true);
      m_classesByInternalName.put(LDAPDisplayName, classDef);
      m_classesByLDAPDisplayName.put(LDAPDisplayName, classDef);
   }

    return classDef;
  }

  /**
   * Set of attribute definition names that must be ignored (in lowercase)
   */
  private Set m_attrNamesToIgnore = new java.util.HashSet();
  
  protected void addAttrNameToIgnore(String name)
  {
    // Stored lowercase so that mustIgnoreAttr matches regardless of case.
    m_attrNamesToIgnore.add(name.toLowerCase());
  }
  
  /**
   * Returns true if the indicated attribute is not part of the internal directory schema managed
   * by this schema definition, in which case the attribute must be simply ignored for directory
   * access operations.
   */
  public boolean mustIgnoreAttr(String name)
  {
    // Lowercases the query as well: after addAttrNameToIgnore("mail"), mustIgnoreAttr("MAIL")
    // returns true.
    return m_attrNamesToIgnore.contains(name.toLowerCase());
  }

  public void verifyServerSchema(LDAPConnection ldapConnection) throws LDAPException, DirectorySchemaViolationException
  {
    // A concrete subclass is expected to compare this schema against a live server through the
    // given connection.
    throw new UnsupportedOperationException("This operation is not supported on the base schema definition");
  }

  /**
   * Inner, not static: each definition belongs to the enclosing SchemaDefinition, which is how
   * constructors reach its lists and frozen check, and how the lazy getters reach the outer naming
   * methods.
   */
  public class Definition
  {
    /**
     * Status of this definition in the schema:
     * 0: Active
     * 1: Obsolete
     */
    private int m_status;

    /**
     * The name of this definition in the schema
     */
    private String m_name;

    /**
     * The OID of the definition
     */
    private String m_oid;

    /**
     * The GUID of the definition
     */
    private String m_guid;

    /**
     * The internal name of the definition
     */
    private String m_internalName;

    /**
     * The description of the definition
     */
    private String m_description;

    /**
     * True for full definitions and false for name-only ones; verify checks only definitions where
     * it is true, and setAddToSchema can change it until freezing.
     */
    private boolean m_addToSchema;

    /**
     * The common name of this definition
     */
    private String m_cn;

    /** 
     * The LDAP display name of the definition
     */
    private String m_ldapDisplayName;

    /**
     * Set to true if this definition must be added to the classes
     */
    private boolean m_addToClasses;

    /**
     * Name of this definition in the actually loaded schema.
     */
    private String m_schemaName;

    /**
     * Creating a full definition requires an unfrozen schema; cn and LDAP display name stay null
     * here and are resolved lazily through the outer class.
     */
    Definition(int status, String name, String oid, String guid, String internalName, String description)
    {
      verifySchemaNotFrozen();

      m_status = status;
      m_name = name;
      m_oid = oid;
      m_guid = guid;
      m_internalName = internalName;
      m_description = description;
      m_addToSchema = true;
      m_addToClasses = true;
    }

    /**
     * Runtime-only definitions skip the frozen check so lookups can create them after freezing;
     * name, OID, GUID and description stay null, and the preset cn keeps getCN from calling the
     * outer getCN.
     */
    Definition(String ldapDisplayName, String internalName, boolean isRuntimeOnly)
    {
      if (! isRuntimeOnly)
      {
        verifySchemaNotFrozen();
      }

      m_status = 0;
      m_cn = "NOT SET";
      m_ldapDisplayName = ldapDisplayName;
      m_addToSchema = false;
      m_addToClasses = true;
      m_internalName = internalName;
    }

    /**
     * Copies every base field except m_schemaName, which keeps whatever was cached or is computed
     * on first use.
     */
    public void copyFrom(Definition src)
    {
      verifySchemaNotFrozen();
      
      m_status = src.m_status;
      m_name = src.m_name;
      m_oid = src.m_oid;
      m_guid = src.m_guid;
      m_internalName = src.m_internalName;
      m_description = src.m_description;
      m_addToSchema = src.m_addToSchema;
      m_addToClasses = src.m_addToClasses;
      m_cn = src.m_cn;
      m_ldapDisplayName = src.m_ldapDisplayName;
    }

    public boolean isObsolete()
    {
      // Status 1 matches the OBSOLETE constant; ACTUAL, 0, is the other value passed in this
      // class.
      return m_status == 1;
    }

    public String getName()
    {
      return m_name;
    }

    public String getOID()
    {
      return m_oid;
    }

    public String getGUID()
    {
      return m_guid;
    }

    public String getInternalName()
    {
      return m_internalName;
    }

    public String getDescription()
    {
      return m_description;
    }

    public String getCN()
    {
      // Computed once through the outer getCN and then cached; later calls return the cached
      // value.
      if (m_cn == null)
      {
        m_cn = SchemaDefinition.this.getCN(this);
      }
      return m_cn;
    }

    public void setCN(String cn)
    {
      verifySchemaNotFrozen();
      m_cn = cn;
    }

    public String getLDAPDisplayName()
    {
      if (m_ldapDisplayName == null)
      {
        // Cached after the first call, so freezeSchema's call fixes the value used for its index
        // keys.
        m_ldapDisplayName = SchemaDefinition.this.getLDAPDisplayName(this);
      }
      return m_ldapDisplayName;
    }

    public void setLDAPDisplayName(String ldapDisplayName)
    {
      verifySchemaNotFrozen();
      m_ldapDisplayName = ldapDisplayName;
    }

    public void setAddToSchema(boolean addToSchema)
    {
      verifySchemaNotFrozen();
      m_addToSchema = addToSchema;
    }

    public boolean mustAddToSchema()
    {
      return m_addToSchema;
    }

    public boolean mustAddToClasses()
    {
      return m_addToClasses;
    }

    public void setAddToClasses(boolean addToClasses)
    {
      verifySchemaNotFrozen();
      m_addToClasses = addToClasses;
    }

    public String getSchemaName()
    {
      if (m_schemaName == null)
      {
        // Cached on first use; a display name changed afterwards does not alter the cached schema
        // name.
        m_schemaName = SchemaDefinition.this.getSchemaName(this);
      }
      return m_schemaName;
    }
  }

  /**
   * Adds a syntax ID and the single-valued flag to Definition; full and non-runtime-only instances
   * register in the enclosing schema's m_attrDefs.
   */
  public class AttributeDefinition extends Definition
  {
    /**
     * These four values are the only OM IDs verify accepts.
     */
    static public final int SYNTAX_INTEGER = 2;
    static public final int SYNTAX_BINARY = 4;
    static public final int SYNTAX_UNICODE_STRING = 64;
    static public final int SYNTAX_DN_STRING = 127;

    /**
     * verify requires every schema attribute OID to start with this prefix and end in a plain
     * integer.
     */
    public static final String OID_BASE = "1.3.6.1.4.1.23540.1.1.2.1.";
    
    /**
     * The object syntax ID (OM)
     */
    private int m_omID;

    /**
     * Flag that indicates if this attribute is single valued or multi-valued
     */
    private boolean m_isSingleValued;

    /**
     * The common name of this attribute definition
     */
    private String m_cn;

    private String m_ldapDisplayName;

    AttributeDefinition(int status, String name, String oid, String guid, String internalName, String description, int omID, boolean isSingleValued)
    {
      super(status, name, oid, guid, internalName, description);

      m_omID = omID;
      m_isSingleValued = isSingleValued;
      // Registration follows super(), which has already rejected creation on a frozen schema.
      m_attrDefs.add(this);
    }

    AttributeDefinition(String ldapDisplayName)
    {
      // The display name doubles as the internal name, as in new AttributeDefinition("cn").
      this(ldapDisplayName, ldapDisplayName, false);
    }

    AttributeDefinition(String ldapDisplayName, boolean isRuntimeOnly)
    {
      this(ldapDisplayName, ldapDisplayName, isRuntimeOnly);
    }

    AttributeDefinition(String ldapDisplayName, String internalName)
    {
      this(ldapDisplayName, internalName, false);
    }

    AttributeDefinition(String ldapDisplayName, String internalName, boolean isRuntimeOnly)
    {
      super(ldapDisplayName, internalName, isRuntimeOnly);

      // Runtime-only definitions stay out of m_attrDefs, so verify and the freeze-time indexing
      // never see them; they live only in the lookup maps.
      if (! isRuntimeOnly)
      {
        m_attrDefs.add(this);
      }
    }

    public void copyFrom(AttributeDefinition src)
    {
      super.copyFrom(src);

      // Runs after the base copy, which has already checked that the schema is not frozen.
      m_omID = src.m_omID;
      m_isSingleValued = src.m_isSingleValued;
      m_cn = src.m_cn;
      m_ldapDisplayName = src.m_ldapDisplayName;
    }

    /**
     * Returns the object syntax ID (OM) for this attribute definition.
     */
    public int getOmID()
    {
      return m_omID;
    }

    /**
     * Returns true if this attribute type is single valued, false if it is multi-valued
     */
    public boolean isSingleValued()
    {
      return m_isSingleValued;
    }

    /**
     * Returns the full syntax identifier for this attribute definition
     * that can be used in schema files.
     */
    public String getSyntaxID()
    {
      // Delegates to the outer schema; on the base class this throws
      // UnsupportedOperationException.
      return SchemaDefinition.this.getSyntaxID(this);
    }
  }

  public class ClassDefinition extends Definition
  {

    /**
     * verify accepts only these three categories and demands possible superiors for STRUCTURAL
     * ones.
     */
    public static final int CLASS_CATEGORY_STRUCTURAL = 1;
    public static final int CLASS_CATEGORY_ABSTRACT = 2;
    public static final int CLASS_CATEGORY_AUXILIARY = 3;

    /**
     * verify requires every schema class OID to start with this prefix and end in a plain integer.
     */
    public static final String OID_BASE = "1.3.6.1.4.1.23540.1.1.2.2."; 
    
    /**
     * The definition of the super class
     */
    private ClassDefinition m_superClass;

    /**
     * One of the CLASS_CATEGORY_ constants for full definitions; name-only definitions leave it 0.
     */
    private int m_classCategory;

    /**
     * The identifying attribute in the class.
     * This attribute must be one of the mandatory attributes of the class
     * or of one of its super classes.
     * If null, no such attribute is available.
     */
    private AttributeDefinition m_identifyingAttribute;

    /**
     * An array of mandatory attribute definitions
     */
    private AttributeDefinition[] m_mandatoryAttributes;

    /**
     * An array of optional attribute definitions
     */
    private AttributeDefinition[] m_optionalAttributes;
    
    /**
     * An array of possible superior classes
     */
    private ClassDefinition[] m_possibleSuperiors;

    /**
     * Set to true if this class definition must be added to the schema
     */
    private boolean m_addToSchema;

    /**
     * Set to true if this class is a super class of another class
     */
    private boolean m_isSuperClass;

    /**
     * Set to true if this class is a possible superior of another class
     */
    private boolean m_isPossibleSuperior;

    /**
     * This constructor creates a class definition that is added to the schema.
     * A null entry in the possible superiors is replaced by the class itself.
     */
    ClassDefinition(int status, String name, String oid, String guid, String internalName, String description, ClassDefinition superClass, int classCategory, AttributeDefinition identifyingAttribute, AttributeDefinition[] mandatoryAttributes, AttributeDefinition[] optionalAttributes, ClassDefinition[] possibleSuperiors)
    {
      // The frozen check runs first through super(), so nothing below happens on a frozen schema.
      super(status, name, oid, guid, internalName, description);

      m_superClass = superClass;
      m_classCategory = classCategory;
      m_identifyingAttribute = identifyingAttribute;
      m_mandatoryAttributes = mandatoryAttributes;
      m_optionalAttributes = optionalAttributes;
      m_possibleSuperiors = possibleSuperiors;
      m_addToSchema = true;

      if (m_superClass != null)
      {
        // Marks the referenced superclass, so even a name-only class like classStdTop records that
        // it is extended.
        m_superClass.setIsSuperClass(true);
      }

      if (m_possibleSuperiors != null && m_possibleSuperiors.length != 0)
      {
        for (int i = 0; i < m_possibleSuperiors.length; i++)
        {
          if (m_possibleSuperiors[i] == null)
          {
            // Writes into the caller's array, so the field initializer's array is changed in
            // place, not copied.
            m_possibleSuperiors[i] = this;
          }
          m_possibleSuperiors[i].setIsPossibleSuperior(true);
        }
      }

      // Registration order here decides which class wins a shared lowercase key in freezeSchema.
      m_classDefs.add(this);
    }

    ClassDefinition(String ldapDisplayName)
    {
      this(ldapDisplayName, false);
    }

    ClassDefinition(String ldapDisplayName, boolean isRuntimeOnly)
    {
      // Name-only classes leave superclass, possible superiors and attribute arrays null, and the
      // category 0.
      super(ldapDisplayName, ldapDisplayName, isRuntimeOnly);

      if (! isRuntimeOnly)
      {
        m_classDefs.add(this);
      }
    }

    ClassDefinition(String ldapDisplayName, String internalName)
    {
      this(ldapDisplayName, internalName, false);
    }

    ClassDefinition(String ldapDisplayName, String internalName, boolean isRuntimeOnly)
    {
      super(ldapDisplayName, internalName, isRuntimeOnly);

      if (! isRuntimeOnly)
      {
        m_classDefs.add(this);
      }
    }

    /**
     * Array fields are assigned by reference, so the copy shares the source's attribute and
     * possible-superior arrays.
     */
    public void copyFrom(ClassDefinition src)
    {
      super.copyFrom(src);

      m_superClass = src.m_superClass;
      m_classCategory = src.m_classCategory;
      m_identifyingAttribute = src.m_identifyingAttribute;
      m_mandatoryAttributes = src.m_mandatoryAttributes;
      m_optionalAttributes = src.m_optionalAttributes;
      m_addToSchema = src.m_addToSchema;
      m_isSuperClass = src.m_isSuperClass;
      m_possibleSuperiors = src.m_possibleSuperiors;
    }

    /**
     * Returns the class definition of the super class of this class
     */
    public ClassDefinition getSuperClass()
    {
      return m_superClass;
    }

    /**
     * Returns the class category of this class, which is one of:
     * CLASS_CATEGORY_STRUCTURAL, CLASS_CATEGORY_ABSTRACT, or CLASS_CATEGORY_AUXILIARY
     */
    public int getClassCategory()
    {
      return m_classCategory;
    }

    /**
     * Returns the identifying attribute for this class, or null if none is defined.
     */
    public AttributeDefinition getIdentifyingAttribute()
    {
      return m_identifyingAttribute;
    }

    /**
     * Returns an array of the mandatory attributes of this class
     */
    public AttributeDefinition[] getMandatoryAttributes()
    {
      return m_mandatoryAttributes;
    }

    /**
     * Returns an array of the optional attributes of this class
     */
    public AttributeDefinition[] getOptionalAttributes()
    {
      return m_optionalAttributes;
    }

    /**
     * Returns an array of the possible superior classes for this class.
     */
    public ClassDefinition[] getPossibleSuperiors()
    {
      return m_possibleSuperiors;
    }

    /**
     * Sets the super class type of this class.
     */
    public void setSuperClass(ClassDefinition superClass)
    {
      verifySchemaNotFrozen();
      m_superClass = superClass;
    }

    /**
     * Sets the identifying attribute for this class.
     * 
     * Subclasses can use this method in their class definition.
     */
    public void setIdentifyingAttribute(AttributeDefinition identifyingAttribute)
    {
      verifySchemaNotFrozen();
      m_identifyingAttribute = identifyingAttribute;
    }

    /**
     * Set the mandatory attributes for this class.
     *
     * Subclasses can use this method in their class definition.
     */
    public void setMandatoryAttributes(AttributeDefinition[] mandatoryAttributes)
    {
      verifySchemaNotFrozen();
      m_mandatoryAttributes = mandatoryAttributes;
    }

    /**
     * Set the optional attributes for this class.
     * 
     * Subclasses can use this method in their class definition.
     */
    public void setOptionalAttributes(AttributeDefinition[] optionalAttributes)
    {
      verifySchemaNotFrozen();
      m_optionalAttributes = optionalAttributes;
    }

    protected void setIsSuperClass(boolean isSuperClass)
    {
      verifySchemaNotFrozen();
      m_isSuperClass = isSuperClass;
    }

    protected boolean isSuperClass()
    {
      return m_isSuperClass;
    }

    protected void addPossibleSuperior(ClassDefinition additionalPossibleSuperior)
    {
      // Copies into an array one element longer and appends the new class last; a class whose
      // possible-superiors array is null, as for name-only classes, throws NullPointerException
      // here.
      ClassDefinition[] newPossibleSuperiors = new ClassDefinition[m_possibleSuperiors.length + 1];
      System.arraycopy(m_possibleSuperiors, 0, newPossibleSuperiors, 0, m_possibleSuperiors.length);
      newPossibleSuperiors[newPossibleSuperiors.length - 1] = additionalPossibleSuperior;
      m_possibleSuperiors = newPossibleSuperiors;
      // The frozen check for this change happens only in this call, made last, after the new array
      // is already in place.
      additionalPossibleSuperior.setIsPossibleSuperior(true);
    }

    protected void setIsPossibleSuperior(boolean isPossibleSuperior)
    {
      verifySchemaNotFrozen();
      m_isPossibleSuperior = isPossibleSuperior;
    }

    public boolean isPossibleSuperior()
    {
      return m_isPossibleSuperior;
    }
  }

  /**
   * Index of the internal name to the AttributeDefinition
   */
  private Map m_attrsByInternalName;

  /**
   * Index of the LDAP display name to the AttributeDefinition
   */
  private Map m_attrsByLDAPDisplayName;

  /**
   * Index of the internal name to the ClassDefinition
   */
  private Map m_classesByInternalName;

  /**
   * Index of the LDAP display name to the ClassDefinition
   */
  private Map m_classesByLDAPDisplayName;

  /**
   * Status codes stored in Definition.m_status; being static, they are set before any instance
   * initializer uses them.
   */
  private static final int ACTUAL = 0;
  private static final int OBSOLETE = 1;

}
