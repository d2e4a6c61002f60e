package com.valmeren.applicationconnector.uddi.wsdl.types;

import com.valmeren.applicationconnector.uddi.wsdl.WSDLExtractor;

import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A built-in schema type; populate does nothing, so everything comes from name and namespace.
 */
public class PrimitiveType extends XMLType {
     
    /**
     * Only the key set is used for lookups by Namespace; the Integer values are not read there,
     * and "IDREFS" and "integer" share the value 20.
     */
    public final static Hashtable htPrimitiveTypes = new Hashtable();

    private boolean bQualified = false;
    
    private Namespace oNamespace = null;
    
    private String stName = null;
    
    private XMLTypeInterface oType = null; 
    
    
    /**
     * WSDLExtractor object provides the interfaces to get the properties of the parsed WSDL definition.
     * To use the the output from the Processor the WSDLExtractor Object has to be created and
     * set the Processor output.
     */
    private WSDLExtractor oWSDLExtractor;

    static {
        htPrimitiveTypes.put("anyURI",new Integer(0));
        htPrimitiveTypes.put("base64Binary",new Integer(1));
        htPrimitiveTypes.put("boolean",new Integer(2));
        htPrimitiveTypes.put("byte",new Integer(3));            
        htPrimitiveTypes.put("date",new Integer(4));
        htPrimitiveTypes.put("dateTime",new Integer(5));
        htPrimitiveTypes.put("decimal",new Integer(6));            
        htPrimitiveTypes.put("double",new Integer(7));
        // Lookups use exact, case-sensitive keys, so only names spelled as stored here resolve to
        // a primitive type.
        htPrimitiveTypes.put("duration",new Integer(8));            
        htPrimitiveTypes.put("ENTITIES",new Integer(9));
        htPrimitiveTypes.put("ENTITY",new Integer(10));            
        htPrimitiveTypes.put("float",new Integer(11));
        htPrimitiveTypes.put("gDay",new Integer(12));            
        htPrimitiveTypes.put("gMonth",new Integer(13));
        htPrimitiveTypes.put("gMonthDay",new Integer(14));            
        htPrimitiveTypes.put("gYear",new Integer(15));
        htPrimitiveTypes.put("gYearMonth",new Integer(16));            
        htPrimitiveTypes.put("hexBinary",new Integer(17));
        htPrimitiveTypes.put("ID",new Integer(18));            
        htPrimitiveTypes.put("IDREF",new Integer(19));
        htPrimitiveTypes.put("IDREFS",new Integer(20));            
        htPrimitiveTypes.put("integer",new Integer(20));
        htPrimitiveTypes.put("int",new Integer(21));            
        htPrimitiveTypes.put("INTEGER",new Integer(22));
        htPrimitiveTypes.put("language",new Integer(23));            
        htPrimitiveTypes.put("list",new Integer(24));
        htPrimitiveTypes.put("long",new Integer(25));            
        htPrimitiveTypes.put("Name",new Integer(26));
        htPrimitiveTypes.put("NCName",new Integer(27));            
        htPrimitiveTypes.put("negativeInteger",new Integer(28));
        htPrimitiveTypes.put("NMTOKEN",new Integer(29));            
        htPrimitiveTypes.put("NMTOKENS",new Integer(30));
        htPrimitiveTypes.put("nonNegativeInteger",new Integer(31));            
        htPrimitiveTypes.put("nonPositiveInteger",new Integer(32));
        htPrimitiveTypes.put("normalizedString",new Integer(33));            
        htPrimitiveTypes.put("NOTATION",new Integer(34));
        htPrimitiveTypes.put("positiveInteger",new Integer(35));            
        htPrimitiveTypes.put("QName",new Integer(36));
        htPrimitiveTypes.put("short",new Integer(37));            
        htPrimitiveTypes.put("string",new Integer(38));
        htPrimitiveTypes.put("time",new Integer(39));            
        htPrimitiveTypes.put("token",new Integer(40));
        htPrimitiveTypes.put("union",new Integer(41));            
        htPrimitiveTypes.put("unsignedByte",new Integer(42));
        htPrimitiveTypes.put("unsignedInt",new Integer(43));            
        htPrimitiveTypes.put("unsignedLong",new Integer(44));
        htPrimitiveTypes.put("unsignedShort",new Integer(45));
    }
    
    public PrimitiveType(){}
    
    public PrimitiveType(WSDLExtractor oWSDLExtractor){
        this.oWSDLExtractor = oWSDLExtractor;
    }
    
    /**
     * Stores the qualified flag; it is not used otherwise.
     * @param bQualified
     */
    public void setQualified(boolean bQualified){
        this.bQualified = bQualified;
    }

    
    /**
     * Gives the typeprefixed name so that this entity can be added to 
     * the constituent hashtable in the namespace.
     * @return "http://www.w3.org/2001/XMLSchema:simpleType:xxx"
     */
    public String getTypePrefixedName(){
        return  "http://www.w3.org/2001/XMLSchema:simpleType:"+stName;
    }

    public void setNamespace(Namespace oNamespace) {
        this.oNamespace = oNamespace;
   }

    public Namespace getNamespace() {
        return oNamespace;
    }
   
    public void setName(String stName) {
        // A null name is ignored and the old name is kept; other names are trimmed.
        if( null == stName)
            return;
        this.stName = stName.trim();            
    }
    
    public void setType(XMLTypeInterface oType) {
        //not used
        this.oType = oType;
    }    
    
    public String getName() {
        return stName;
    }
    
    /**
     * Should not be called.
     * The method is implemented because of the abstract declaration. 
     * @param oNode
     * @param oDoc
     * @param htNamespaces
     * @param htPrefixAndNamespaces
     * @param stTargetNamespace
     * @param stDefaultNamespace
     */
    public void populate (Node oNode,
                          Document oDoc,
                          Hashtable htNamespaces,
                          Hashtable htPrefixAndNamespaces,
                          String stTargetNamespace,
                          String stDefaultNamespace) {
        /* no requirement. not extracting module like others */
     }
    
    /**
     * Should not be called.
     * The method is implemented because of the abstract declaration. 
     * @param iNode
     * @param iDocumentNode
     * @param htNamespaces
     * @param htPrefixAndNamespaces
     * @param stTargetNamespace
     * @param stDefaultNamespace
     */
    public void populate (int iNode,
            int iDocumentNode,
            Hashtable htNamespaces,
            Hashtable htPrefixAndNamespaces,
            String stTargetNamespace,
            String stDefaultNamespace) {
    	/* no requirement. not extracting module like others */
    }
    
    public String getDefinition () {
        String stPrefix = null;
        stPrefix = oNamespace.getPrefix();
        if (null == stPrefix)
            return oNamespace.getName()+":"+stName;
        else
            return stPrefix+":"+stName;
    }

    public Object getType() {
        // The type of a primitive is the primitive itself.
        return (Object) this;
    }
}
