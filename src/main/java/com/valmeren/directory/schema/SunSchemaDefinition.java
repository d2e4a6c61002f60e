/*
 * Writes the same definitions as the OpenLDAP variant, but as an LDIF-style cn=schema entry for
 * Sun ONE. Each attribute becomes one "attributeTypes:" line and each class one "objectClasses:"
 * line. The category keyword and name lists come from the static helpers in
 * OpenLDAPSchemaDefinition. Obsolete entries and entries not marked mustAddToSchema are skipped.
 * This class only generates a schema; it has no server check.
 */
package com.valmeren.directory.schema;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Iterator;

/**
 * This class defines the schema for Sun One. Use this class to generate the schema.
 *
 */
public class SunSchemaDefinition extends SchemaDefinition {

	/**
	 * Capitalized prefix, where OpenLDAP uses lowercase.
	 */
	public static final String PREFIX = "Cordys";

    /**
     * Copies the same standard class and attribute as the OpenLDAP constructor, but leaves the
     * display-name attribute's name unchanged.
     */
    public SunSchemaDefinition() {
        classOrganization.copyFrom(classStdOrganization);
        attrLabeledURI.copyFrom(attrStdLabeledURI);
    }

    /**
     * Same mapping as the OpenLDAP variant, except that binary maps to its own OID rather than the
     * unbounded unicode one; an unknown omID throws IllegalArgumentException.
     */
    String getSyntaxID(AttributeDefinition attrDef) {
        switch (attrDef.getOmID()) {
        case AttributeDefinition.SYNTAX_UNICODE_STRING:
            return "1.3.6.1.4.1.1466.115.121.1.15{32768}";
        case AttributeDefinition.SYNTAX_BINARY:
            return "1.3.6.1.4.1.1466.115.121.1.5";
        case AttributeDefinition.SYNTAX_DN_STRING:
            return "1.3.6.1.4.1.1466.115.121.1.12";
        case AttributeDefinition.SYNTAX_INTEGER:
            return "1.3.6.1.4.1.1466.115.121.1.27";
        default:
            throw new IllegalArgumentException("Unknown omID: " + attrDef.getOmID());
        }
    }

	/**
	 * This method returns "Sun ONE".
	 */
	protected String getDirectoryBrandAndVersion() {
		return "Sun ONE";
	}

    String getCN(Definition attrDef) {
        return "Not relevant for Sun";
    }

    /**
     * Prefix plus camelCaseDashedName(name, true), using the capitalized prefix.
     */
    String getLDAPDisplayName(Definition attrDef) {
        return PREFIX + SchemaDefinition.camelCaseDashedName(attrDef.getName(), true);
    }

    public void generateSchema(BufferedWriter writer) throws IOException {
        generateHeader(writer, "#", '#');

        writer.newLine();
        writer.write("################################################################################");
        writer.newLine();
        writer.write("# Attributes:                                                                  #");
        writer.newLine();
        writer.write("################################################################################");
        writer.newLine();
        // Starts the single schema entry that all the attributeTypes and objectClasses lines below
        // belong to.
        writer.write("dn: cn=schema");
        writer.newLine();

        for (Iterator iterAttr = getAttrDefs().iterator(); iterAttr.hasNext();) {
            AttributeDefinition attrDef = (AttributeDefinition) iterAttr.next();
            if (!attrDef.mustAddToSchema() || attrDef.isObsolete())
                continue;

            // Each attribute is written on one line, and every line ends with the same X-ORIGIN
            // tag before the closing parenthesis.
            writer.write("attributeTypes: ( " + attrDef.getOID() + " NAME '" + attrDef.getLDAPDisplayName() + "'"
                + " DESC '" + attrDef.getDescription() + "'" + " EQUALITY "
                + ((attrDef.getOmID() == AttributeDefinition.SYNTAX_DN_STRING) ? "distinguishedNameMatch" : "caseIgnoreMatch")
                + " SUBSTR caseIgnoreSubstringsMatch" + " SYNTAX " + attrDef.getSyntaxID()
                + (attrDef.isSingleValued() ? " SINGLE-VALUE" : "") + " X-ORIGIN 'Cordys BCP 4.2' )");
            writer.newLine();

        }

        // A bare "#" ends the attribute lines before the class banner.
        writer.write("#");
        writer.newLine();
        writer.write("################################################################################");
        writer.newLine();
        writer.write("# Classes:                                                                     #");
        writer.newLine();
        writer.write("################################################################################");
        writer.newLine();

        for (Iterator iterClass = getClassDefs().iterator(); iterClass.hasNext();) {
            ClassDefinition classDef = (ClassDefinition) iterClass.next();
            if (!classDef.mustAddToSchema() || classDef.isObsolete())
                continue;

            // Unlike the OpenLDAP output, MUST and MAY are always written, so an empty list shows
            // as "MUST (  )". Both arrays must be non-null because concatSchemaNames reads their
            // length.
            writer.write("objectClasses: ( " + classDef.getOID() + " NAME '" + classDef.getLDAPDisplayName() + "'"
                + " SUP " + classDef.getSuperClass().getLDAPDisplayName() + " "
                + OpenLDAPSchemaDefinition.getClassCategoryString(classDef.getClassCategory()) + " DESC '"
                + classDef.getDescription() + "'" + " MUST ( "
                + OpenLDAPSchemaDefinition.concatSchemaNames(classDef.getMandatoryAttributes(), " $ ") + " )" + " MAY ( "
                + OpenLDAPSchemaDefinition.concatSchemaNames(classDef.getOptionalAttributes(), " $ ") + " ) )");

            writer.newLine();
        }
    }

}
