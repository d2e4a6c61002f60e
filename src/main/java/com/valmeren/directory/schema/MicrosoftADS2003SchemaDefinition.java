/*
 * Same as the Windows 2000 variant, except that attrLabeledURI takes a copy of the standard
 * labeled-URI definition and the brand text names Windows 2003.
 */
package com.valmeren.directory.schema;

public class MicrosoftADS2003SchemaDefinition extends MicrosoftADS2000SchemaDefinition {
    public MicrosoftADS2003SchemaDefinition() {
        this.attrLabeledURI.copyFrom(attrStdLabeledURI);
    }

    /**
     * @see com.valmeren.directory.schema.SchemaDefinition#getDirectoryBrandAndVersion()
     */
    protected String getDirectoryBrandAndVersion() {
        return "Microsoft Active Directory Windows 2003";
    }
}
