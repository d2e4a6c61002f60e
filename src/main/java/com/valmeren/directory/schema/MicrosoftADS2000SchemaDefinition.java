/*
 * Adjusts the ADAM schema for Windows 2000 Active Directory: the computer attribute is not added
 * but mapped onto the existing Service-DNS-Name attribute, and classSoapProcessor derives from the
 * standard service connection point with no mandatory attributes.
 */
package com.valmeren.directory.schema;

public class MicrosoftADS2000SchemaDefinition extends MicrosoftADAMSchemaDefinition {
    public MicrosoftADS2000SchemaDefinition() {
        this.attrComputer.setAddToSchema(false);
        this.attrComputer.setCN("Service-DNS-Name");
        this.attrComputer.setLDAPDisplayName("serviceDNSName");

        // soapProcessor
        this.classSoapProcessor.setSuperClass(classStdServiceConnectionPoint);
        this.classSoapProcessor.setMandatoryAttributes(SchemaDefinition.EMPTY_ATTR_DEFS);
    }

    /**
     * @see com.valmeren.directory.schema.SchemaDefinition#getDirectoryBrandAndVersion()
     */
    protected String getDirectoryBrandAndVersion() {
        return "Microsoft Active Directory Windows 2000";
    }
}
