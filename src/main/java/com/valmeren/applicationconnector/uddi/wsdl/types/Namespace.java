package com.valmeren.applicationconnector.uddi.wsdl.types;

import com.valmeren.applicationconnector.uddi.wsdl.PopulatorInterface;
import com.valmeren.applicationconnector.uddi.wsdl.WSDLUtil;
import com.valmeren.util.logger.CordysLogger;

import java.util.Hashtable;

/**
 * Groups the types and elements of one target namespace, keyed by their type-prefixed names.
 */
public class Namespace {
    
    private String stName = null;
    
    private String stPrefix = null;
    
    private Hashtable htConstituents = null;
    
    private boolean bElementFormDefault = false;
    
    private boolean bAttributeFormDefault = false;
    
    /**
     * Logger for UDDICallService.
     */
    static CordysLogger uddiLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.UDDICallService");

    
    /**
     * Returns true if the element form default is qualified.
     */
    
    public boolean getElementFormDefault(){
        return  bElementFormDefault;
    }

    /**
     * Any value other than exactly "qualified", including null, sets the flag to false.
     */
    public void setElementFormDefault(String stQualiFiedOrNot){
        if("qualified".equals(stQualiFiedOrNot)) bElementFormDefault=true;
        else bElementFormDefault = false;
    }
    
    public void setAttributeFormDefault(String stQualiFiedOrNot){
        if("qualified".equals(stQualiFiedOrNot)) 
            bAttributeFormDefault=true;
        else 
            bAttributeFormDefault = false;
    }
    
    /**
     * Set the name of the Namespace.
     * @param String stName
     */
    public void setName(String stName) {
        this.stName = stName;
    }
    
    
    /** Get the name of the Namespace.
     * @return String 
     **/
    public String getName() {
        return stName;
    }
    
    
    /**
     * set the prefix of the namespace.
     * @param String stPrefix
     */
    public void setPrefix(String stPrefix) {
        this.stPrefix = stPrefix;
    }

    /**
     * Get the prefix of the Namespace.
     * @return String 
     */
    public String getPrefix() {
        return stPrefix;
    }
    
    
    /**
     * Add an entity inside a namespace.
     * @param Object oNamespaceConstituent
     */
    public void addEntity (Object oNamespaceConstituent) {
        // A constituent that does not implement PopulatorInterface is not stored; the
        // ClassCastException is only logged as a warning.
        try {
            if(null == oNamespaceConstituent)
                return;
            PopulatorInterface oPopInterface = null;
            
            if(null == htConstituents)
                htConstituents = new Hashtable();
            oPopInterface = (PopulatorInterface) oNamespaceConstituent;
            oPopInterface.setNamespace(this);
            // A second entity with the same type-prefixed name replaces the first.
            htConstituents.put(oPopInterface.getTypePrefixedName(),oNamespaceConstituent);
        } catch (Exception e) {
            if (uddiLogger.isWarningEnabled()) {
            	uddiLogger.warn("Invoke "+e.toString(), e);
            }
        }
    }
    
    
    
    /**
     * Get an entity inside a namespace.<br>
     * This method searches the object in the hashtable <code>htConstituent</code>
     * & returns the object inside a namespace.
     * @param String stTypeName in the form -- "xsd:README"
     * @param String stQTypeName 
     * @return Object 
     */
    public Object getEntity(String stTypeName,String stQTypeName){
        Object oObject = null;
        String stPrefix = null;
        String stSufix = null;
        if(null != htConstituents){
            // Entities are keyed as kind plus ":" plus name, so stQTypeName is the kind part of
            // the key.
            oObject = htConstituents.get(stQTypeName+":"+stTypeName);
        }
        if(null == oObject){
            /* primitive type gets searched in the given namespaces.
             * primitive type has always namespace of "http://www.w3.org/2001/XMLSchema".
             * So to search, convert the name(xsd:README) & then take the unprefixed name.
             * if the given namespace is of "http://www.w3.org/2001/XMLSchema" then doing a
             * search for the unqualified name in the hashtable might result in return of
             * actual type if available
             */
            oObject = getPrimitiveType(stTypeName);
            //if not found for primitive type
            if(null == oObject){
                stPrefix = WSDLUtil.getPrefix(stTypeName);
                stSufix = WSDLUtil.getSufix(stTypeName);
                // A prefixed name is retried without its prefix only when that prefix equals this
                // namespace's own prefix.
                if(null != this.stPrefix && this.stPrefix.equals(stPrefix)){
                    oObject = getPrimitiveType(stSufix);
                    if((null == oObject) && (null != htConstituents)){
                        oObject = htConstituents.get(stQTypeName+":"+stSufix);
                    }
                }
            }
        }
        return oObject;
    }
    
    /**
     * Returns a primitive type instance if the name refers to a primitive
     * type of the XML schema namespace; the instance is added to
     * <code>htConstituents</code>.
     * @param stNonQualifiedName -- "README"
     * @return Object
     */
    private  Object getPrimitiveType(String stNonQualifiedName){
        Object oObject = null;
        PrimitiveType oSimpleType = null;
        // Throws NullPointerException when the namespace name was never set.
        if(stName.equals("http://www.w3.org/2001/XMLSchema")){
            oObject = PrimitiveType.htPrimitiveTypes.get(stNonQualifiedName);
            if(null != oObject){
                /* create a instance of primitive-type and add to the 
                 * constituent list for future access */
                oSimpleType = new PrimitiveType();
                oSimpleType.setName(stNonQualifiedName);
                oSimpleType.setNamespace(this);
                // Each successful lookup adds a new instance under the same key, replacing the
                // earlier one.
                addEntity(oSimpleType);
                oObject = (Object) oSimpleType;
            }
        }
        return oObject;
    }
    
    /**
     * Returns the entities of this namespace.
     * @return Hashtable htConstituents 
     */
    public Hashtable getEntities(){
        return htConstituents;
    }
}
