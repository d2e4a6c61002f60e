/*
 * Adapts the OpenLDAP schema for CARS: containers take the settings of the standard groupOfNames
 * class, and the labeled-URI attribute is rebuilt from a new "labeleduri" definition displayed as
 * "labeledURI".
 */
package com.valmeren.directory.schema;

/**
 * Defines the schema as needed for CARS.
 *
 */
public class CARSSchemaDefinition extends OpenLDAPSchemaDefinition {
	public CARSSchemaDefinition() {
		classContainer.copyFrom(classStdGroupOfNames);
		final SchemaDefinition.AttributeDefinition attrCARSLabeledURI = new SchemaDefinition.AttributeDefinition("labeleduri");
		this.attrLabeledURI.copyFrom(attrCARSLabeledURI);
		this.attrLabeledURI.setLDAPDisplayName("labeledURI");
	}
	
	/**
	 * Display names are the definitions' internal names as they are, with no prefix or case
	 * change.
	 */
	String getLDAPDisplayName(final SchemaDefinition.Definition attrDef) {
		return attrDef.getInternalName();
	}

	protected String getDirectoryBrandAndVersion() {
		return "Cordys Admin Repository Server (CARS)";
	}
}
