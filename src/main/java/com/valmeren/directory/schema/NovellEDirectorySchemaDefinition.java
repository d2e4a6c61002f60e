/*
 * Produces a Novell eDirectory schema file, an ASN.1-style module that adds the attribute and
 * class definitions held by SchemaDefinition. generateSchema walks getAttrDefs and then
 * getClassDefs, skipping entries not marked for adding or marked obsolete, and writes an ATTRIBUTE
 * or OBJECT-CLASS block per entry. Structural classes get a second MODIFY block that sets their
 * containers. getSchemaName maps the display names of four standard attributes to eDirectory names
 * through a map built once in the constructor, falling back to the display name. getClassFlag
 * turns a class category into the flag text of a class block.
 */
package com.valmeren.directory.schema;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NovellEDirectorySchemaDefinition extends SchemaDefinition {
    /**
     * Prefix of every display name built here; unlike the ADAM writer, no dash follows it.
     */
    public static final String PREFIX = "cordys";

    /**
     * Read-only after construction; keys are the display names the four standard attributes have
     * when the constructor runs, so renaming them later leaves the map keyed on the old names.
     */
    private final Map m_ldapNameToSchemaName;

    public NovellEDirectorySchemaDefinition() {
        // These display names are set first; attrLabeledURI copies the standard definition only
        // after its display name has become "labeledUri".
        this.attrStdDn.setLDAPDisplayName("dn");
        this.attrStdLabeledURI.setLDAPDisplayName("labeledUri");
        this.attrLabeledURI.copyFrom(this.attrStdLabeledURI);

        // Unmodifiable mapping from LDAP display names to eDirectory schema names.
        Map ldapNameToSchemaName = new HashMap();
        // Example: whatever display name attrStdMail has, getSchemaName returns "Internet EMail
        // Address" for it; names not in the map come back unchanged.
        ldapNameToSchemaName.put(this.attrStdCountryName.getLDAPDisplayName(), "C");
        ldapNameToSchemaName.put(this.attrStdFacsimileTelephoneNumber.getLDAPDisplayName(), "Facsimile Telephone Number");
        ldapNameToSchemaName.put(this.attrStdMail.getLDAPDisplayName(), "Internet EMail Address");
        ldapNameToSchemaName.put(this.attrStdTelephoneNumber.getLDAPDisplayName(), "Telephone Number");
        m_ldapNameToSchemaName = Collections.unmodifiableMap(ldapNameToSchemaName);
    }

    /**
     * Maps the four supported omID constants to eDirectory syntax names for the SyntaxID line; any
     * other omID raises IllegalArgumentException.
     */
    String getSyntaxID(final SchemaDefinition.AttributeDefinition attrDef) {
        switch (attrDef.getOmID()) {
            case AttributeDefinition.SYNTAX_INTEGER:
                return "SYN_INTEGER";
            case AttributeDefinition.SYNTAX_BINARY:
                return "SYN_OCTET_STRING";
            case AttributeDefinition.SYNTAX_UNICODE_STRING:
                return "SYN_CE_STRING";
            case AttributeDefinition.SYNTAX_DN_STRING:
                return "SYN_DIST_NAME";
            default:
                throw new IllegalArgumentException(new StringBuffer().append("Unknown omID: ").append(attrDef.getOmID()).toString());
        }
    }

    /**
     * Returns fixed text; generateSchema in this class writes no CN.
     */
    String getCN(final SchemaDefinition.Definition attrDef) {
        return "Not relevant for Novell eDirectory";
    }

    /**
     * PREFIX followed directly by the name passed through camelCaseDashedName with true.
     */
    String getLDAPDisplayName(final SchemaDefinition.Definition attrDef) {
        return new StringBuffer().append(PREFIX).append(SchemaDefinition.camelCaseDashedName(attrDef.getName(), true)).toString();
    }

    /**
     * Returns the name of the specified definition that is used in the schema of this directory.
     * 
     * @param definition
     *            The definition for which the schema name must be returned.
     * @return The name of the specified definition that is used in the schema of this directory.
     */
    public String getSchemaName(final SchemaDefinition.Definition definition) {
        // Looks up the definition's display name in the map; a miss returns the display name
        // itself, so only the four mapped attributes get a different schema name.
        String ldapDisplayName = definition.getLDAPDisplayName();
        String schemaName;
        schemaName = (String) m_ldapNameToSchemaName.get(ldapDisplayName);
        return schemaName == null ? ldapDisplayName : schemaName;
    }

    /**
     * @see com.valmeren.directory.schema.SchemaDefinition#generateSchema(BufferedWriter)
     */
    public void generateSchema(final BufferedWriter writer) throws IOException {
        // Passes "--" and '-' so the shared header uses this format's comment marker.
        generateHeader(writer, "--", '-');

        writer.newLine();
        // Opens the module that the final END line closes.
        writer.write("CordysSchemaExtensions DEFINITIONS ::=");
        writer.newLine();
        writer.write("BEGIN");
        writer.newLine();
        writer.write("--------------------------------------------------------------------------------");
        writer.newLine();
        writer.write("-- Attributes:                                                                --");
        writer.newLine();
        writer.write("--------------------------------------------------------------------------------");
        writer.newLine();

        for (final Iterator iterAttr = getAttrDefs().iterator(); iterAttr.hasNext();) {
            final SchemaDefinition.AttributeDefinition attrDef = (SchemaDefinition.AttributeDefinition) iterAttr.next();

            if (attrDef.mustAddToSchema() && !attrDef.isObsolete()) {
                writer.write(new StringBuffer().append("-- ").append(attrDef.getDescription()).toString());
                writer.newLine();
                // Attribute blocks are named by their quoted display name, not by getSchemaName.
                writer.write(new StringBuffer().append("\"").append(attrDef.getLDAPDisplayName()).append("\" ATTRIBUTE ::=").toString());
                writer.newLine();
                writer.write("{");
                writer.newLine();
                writer.write("\tOperation\tADD,");
                writer.newLine();
                writer.write(new StringBuffer().append("\tSyntaxID\t").append(attrDef.getSyntaxID()).append(",").toString());
                writer.newLine();

                // Only single-valued attributes get a Flags line; multi-valued ones have none.
                if (attrDef.isSingleValued()) {
                    writer.write("\tFlags\t\t{DS_SINGLE_VALUED_ATTR},");
                    writer.newLine();
                }
                // The OID is written with spaces for dots, so 1.2.3 becomes {1 2 3}; as the last
                // field of the block it takes no trailing comma.
                writer.write(new StringBuffer().append("\tASN1ObjID\t{").append(attrDef.getOID().replace('.', ' ')).append("}").toString());
                writer.newLine();
                writer.write("}");
                writer.newLine();
                writer.newLine();
            }
        }
        writer.newLine();
        writer.write("--------------------------------------------------------------------------------");
        writer.newLine();
        writer.write("-- Classes:                                                                   --");
        writer.newLine();
        writer.write("--------------------------------------------------------------------------------");
        writer.newLine();

        final Iterator iterClass = getClassDefs().iterator();

        while (iterClass.hasNext()) {
            final SchemaDefinition.ClassDefinition classDef = (SchemaDefinition.ClassDefinition) iterClass.next();

            // Same filter as for attributes; each written class gets one ADD block and, if
            // structural, a MODIFY block.
            if (classDef.mustAddToSchema() && !classDef.isObsolete()) {
                final SchemaDefinition.AttributeDefinition identifyingAttribute = classDef.getIdentifyingAttribute();
                final SchemaDefinition.AttributeDefinition[] mandatoryAttributes = classDef.getMandatoryAttributes();
                final SchemaDefinition.AttributeDefinition[] optionalAttributes = classDef.getOptionalAttributes();
                final SchemaDefinition.ClassDefinition[] possibleSuperiors = classDef.getPossibleSuperiors();

                writer.write(new StringBuffer().append("-- ").append(classDef.getDescription()).toString());
                writer.newLine();
                // Class blocks and the names inside them use schema names rather than display
                // names.
                writer.write(new StringBuffer().append("\"").append(classDef.getSchemaName()).append("\" OBJECT-CLASS ::=").toString());
                writer.newLine();
                writer.write("{");
                writer.newLine();
                writer.write("\tOperation\tADD,");
                writer.newLine();
                // getSuperClass must not return null, since its schema name is read
                // unconditionally.
                writer.write(new StringBuffer().append("\tSubClassOf\t{\"").append(classDef.getSuperClass().getSchemaName()).append("\"},")
                        .toString());
                writer.newLine();

                // An abstract class that is no possible superior gets no Flags line. Traced cases:
                // structural gives {DS_EFFECTIVE_CLASS}, structural possible superior
                // {DS_EFFECTIVE_CLASS,DS_CONTAINER_CLASS}, abstract possible superior
                // {DS_CONTAINER_CLASS} with no leading comma, auxiliary {DS_AUXILIARY_CLASS }
                // including the space getClassFlag returns.
                if ((classDef.getClassCategory() != ClassDefinition.CLASS_CATEGORY_ABSTRACT) || classDef.isPossibleSuperior()) {
                    writer.write(new StringBuffer().append("\tFlags\t\t{").append(getClassFlag(classDef.getClassCategory()))
                            .append(classDef.isPossibleSuperior() ? (classDef.getClassCategory() == ClassDefinition.CLASS_CATEGORY_ABSTRACT ? "DS_CONTAINER_CLASS" : ",DS_CONTAINER_CLASS") : "").append("},").toString());
                    writer.newLine();
                }

                // In the ADD block structural classes are contained only by top; their possible
                // superiors are set by the MODIFY block written after the class has been added.
                if (classDef.getClassCategory() == ClassDefinition.CLASS_CATEGORY_STRUCTURAL) {
                    writer.write("\tContainedBy\t{\"top\"},");
                    writer.newLine();
                }

                // NamedBy is written only when an identifying attribute exists.
                if (identifyingAttribute != null) {
                    writer.write(new StringBuffer().append("\tNamedBy\t\t{\"").append(identifyingAttribute.getSchemaName()).append(
                            "\"},").toString());
                    writer.newLine();
                }

                // Empty lists omit the line entirely; unlike the ADAM writer, attributes are not
                // filtered by mustAddToClasses.
                if (mandatoryAttributes.length != 0) {
                    writer.write(new StringBuffer().append("\tMustContain\t{").append(
                            OpenLDAPSchemaDefinition.concatSchemaNames(mandatoryAttributes, ", ", "\"")).append("},").toString());
                    writer.newLine();
                }
                if (optionalAttributes.length != 0) {
                    writer.write(new StringBuffer().append("\tMayContain\t{").append(
                            OpenLDAPSchemaDefinition.concatSchemaNames(optionalAttributes, ", ", "\"")).append("},").toString());
                    writer.newLine();
                }

                writer.write(new StringBuffer().append("\tASN1ObjID\t{").append(classDef.getOID().replace('.', ' ')).append("}").toString());
                writer.newLine();
                writer.write("}");
                writer.newLine();

                // Second block for structural classes: a MODIFY that sets ContainedBy to the
                // quoted schema names of the possible superiors.
                if (classDef.getClassCategory() == ClassDefinition.CLASS_CATEGORY_STRUCTURAL) {
                    writer.write(new StringBuffer().append("\"").append(classDef.getSchemaName()).append("\" OBJECT-CLASS ::=").toString());
                    writer.newLine();
                    writer.write("{");
                    writer.newLine();
                    writer.write("\tOperation\tMODIFY,");
                    writer.newLine();
                    writer.write(new StringBuffer().append("\tContainedBy\t{").append(
                            OpenLDAPSchemaDefinition.concatSchemaNames(possibleSuperiors, ", ", "\"")).append("}").toString());
                    writer.newLine();
                    writer.write("}");
                    writer.newLine();
                }
                writer.newLine();
            }
        }
        // Closes the module opened after the header.
        writer.write("END");
        writer.newLine();
    }

    /**
     * @see com.valmeren.directory.schema.SchemaDefinition#getDirectoryBrandAndVersion()
     */
    protected String getDirectoryBrandAndVersion() {
        return "Novell eDirectory";
    }

    /**
     * Flag text for a class category: abstract yields empty text, and generateSchema writes no
     * Flags line for an abstract class unless it is a possible superior; unknown categories raise
     * IllegalArgumentException.
     */
    static String getClassFlag(final int classCategory) {
        switch (classCategory) {
            case ClassDefinition.CLASS_CATEGORY_STRUCTURAL:
                return "DS_EFFECTIVE_CLASS";
            case ClassDefinition.CLASS_CATEGORY_ABSTRACT:
                return "";
            case ClassDefinition.CLASS_CATEGORY_AUXILIARY:
                return "DS_AUXILIARY_CLASS ";
            default:
                throw new IllegalArgumentException(new StringBuffer().append("Unknown class category: ").append(classCategory).toString());
        }
    }
}
