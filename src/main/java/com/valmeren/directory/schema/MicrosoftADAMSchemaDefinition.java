/*
 * Produces an LDIF script that extends a Microsoft ADAM schema with the attribute and class
 * definitions held by SchemaDefinition, naming them with PREFIX-based CNs and display names.
 * generateSchema walks getAttrDefs and then getClassDefs, skipping entries not marked for adding
 * or marked obsolete. For each remaining entry it writes an ntdsSchemaAdd record followed by a
 * modify record that replaces its changeable values. Schema-cache refresh records are inserted
 * after all attributes and after every class that others derive from or may sit under, so later
 * records can refer to them. The private helpers write single LDIF lines, multi-valued lines,
 * replace blocks, dn lines and refresh records.
 */
package com.valmeren.directory.schema;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MicrosoftADAMSchemaDefinition extends SchemaDefinition {
    /**
     * Prefix of every CN built by getCN; getLDAPDisplayName writes the same text as a literal, so
     * changing this constant does not change display names.
     */
    public static final String PREFIX = "cordys";

    /**
     * Containers and organizations take the standard container and organization classes through
     * copyFrom, and two standard attributes get the display names this directory uses.
     */
    public MicrosoftADAMSchemaDefinition() {
        this.classContainer.copyFrom(classStdContainer);
        this.classOrganization.copyFrom(classStdOrganization);

        this.attrStdCountryName.setLDAPDisplayName("c");
        this.attrStdObjectClass.setLDAPDisplayName("objectclass");

        // Attribute names that the directory fills in on its entries by itself; each is registered
        // through addAttrNameToIgnore.
        final String[] s = { "objectGUID", "objectCategory", "whenChanged", "uSNCreated", "uSNChanged", "whenCreated" };

        for (int i = 0; i < s.length; i++)
            addAttrNameToIgnore(s[i]);
    }

    /**
     * Maps the four supported omID constants to the attributeSyntax value written for an
     * attribute; generateSchema also writes the omID itself as oMSyntax, so both must agree. Any
     * other omID raises IllegalArgumentException naming the value.
     */
    String getSyntaxID(final SchemaDefinition.AttributeDefinition attrDef) {
        switch (attrDef.getOmID()) {
            case AttributeDefinition.SYNTAX_INTEGER:
                return "2.5.5.9";
            case AttributeDefinition.SYNTAX_BINARY:
                return "2.5.5.10";
            case AttributeDefinition.SYNTAX_UNICODE_STRING:
                return "2.5.5.12";
            case AttributeDefinition.SYNTAX_DN_STRING:
                return "2.5.5.1";
            default:
                throw new IllegalArgumentException(new StringBuffer().append("Unknown omID: ").append(attrDef.getOmID()).toString());
        }
    }

    /**
     * Builds the CN as PREFIX, a dash and the name passed through upcaseDashedName with true; this
     * CN also forms the dn, cn, name and adminDisplayName values in generateSchema.
     */
    String getCN(final SchemaDefinition.Definition attrDef) {
        return new StringBuffer().append(PREFIX).append("-").append(SchemaDefinition.upcaseDashedName(attrDef.getName(), true)).toString();
    }

    /**
     * Display names are the literal prefix and dash followed by the name passed through
     * camelCaseDashedName with true; this is the value classes use to refer to attributes and
     * superclasses in mustContain, mayContain, possSuperiors and subClassOf.
     */
    String getLDAPDisplayName(final SchemaDefinition.Definition attrDef) {
        return new StringBuffer().append("cordys-").append(SchemaDefinition.camelCaseDashedName(attrDef.getName(), true)).toString();
    }

    /**
     * @see com.valmeren.directory.schema.SchemaDefinition#generateSchema(BufferedWriter)
     */
    public void generateSchema(final BufferedWriter writer) throws IOException {
        // Passes "#" and '#' so the shared header is written with the LDIF comment marker.
        generateHeader(writer, "#", '#');

        writer.newLine();
        writer.write("################################################################################");
        writer.newLine();
        writer.write("# Attributes:                                                                  #");
        writer.newLine();
        writer.write("################################################################################");
        writer.newLine();

        for (final Iterator iterAttr = getAttrDefs().iterator(); iterAttr.hasNext();) {
            final SchemaDefinition.AttributeDefinition attrDef = (SchemaDefinition.AttributeDefinition) iterAttr.next();

            // Attributes not marked for adding, or marked obsolete, produce no records at all, not
            // even the modify block.
            if (attrDef.mustAddToSchema() && !attrDef.isObsolete()) {
                // first part (parameters set on creation)
                generateDN(writer, attrDef.getCN());
                // ntdsSchemaAdd is the changetype used for schema additions in Active Directory
                // LDIF; this record carries the values fixed at creation plus the changeable ones.
                generateNameValue(writer, "changetype", "ntdsSchemaAdd");
                generateNameValue(writer, "objectClass", "attributeSchema");
                generateNameValue(writer, "attributeID", attrDef.getOID());
                generateNameValue(writer, "attributeSyntax", attrDef.getSyntaxID());
                generateNameValue(writer, "cn", attrDef.getCN());
                // LDIF booleans are written in upper case, TRUE or FALSE.
                generateNameValue(writer, "isSingleValued", attrDef.isSingleValued() ? "TRUE" : "FALSE");
                generateNameValue(writer, "name", attrDef.getCN());
                // The same omID that getSyntaxID switches on, written as a decimal number.
                generateNameValue(writer, "oMSyntax", Integer.toString(attrDef.getOmID()));
                // The trailing colon in the name produces "schemaIDGUID::", which LDIF reads as a
                // base64-encoded value, so getGUID must return base64 text.
                generateNameValue(writer, "schemaIDGUID:", attrDef.getGUID());

                // the following ones can be changed afterwards
                generateNameValue(writer, "lDAPDisplayName", attrDef.getLDAPDisplayName());
                generateNameValue(writer, "adminDescription", attrDef.getDescription());
                generateNameValue(writer, "adminDisplayName", attrDef.getCN());
                generateNameValue(writer, "description", attrDef.getDescription());
                // The blank line ends the add record; LDIF separates records by empty lines.
                writer.newLine();

                // second part (changeable parameters)
                generateDN(writer, attrDef.getCN());
                // Second record on the same DN: each changeable value is replaced in its own block
                // ended by "-", which updates these values even on an attribute that already
                // exists.
                generateNameValue(writer, "changetype", "modify");
                generateNameValueReplace(writer, "lDAPDisplayName", attrDef.getLDAPDisplayName());
                generateNameValueReplace(writer, "adminDescription", attrDef.getDescription());
                generateNameValueReplace(writer, "adminDisplayName", attrDef.getCN());
                generateNameValueReplace(writer, "description", attrDef.getDescription());
                writer.newLine();
            }
        }

        // schema update
        generateSchemaUpdate(writer, "to make sure all attribute definitions are available for the new classes");

        // class definitions
        writer.newLine();
        // Reached after the refresh record that follows the attribute section, so every attribute
        // added above is known before any class lists it.
        writer.write("################################################################################");
        writer.newLine();
        writer.write("# Classes:                                                                     #");
        writer.newLine();
        writer.write("################################################################################");
        writer.newLine();
        final Iterator iterClass = getClassDefs().iterator();

        while (iterClass.hasNext()) {
            final SchemaDefinition.ClassDefinition classDef = (SchemaDefinition.ClassDefinition) iterClass.next();

            // Same filter as for attributes: only classes marked for adding and not obsolete are
            // written.
            if (classDef.mustAddToSchema() && !classDef.isObsolete()) {
                // create the necessary components for the class definition
                final List mandatoryAttrNames = new ArrayList();
                final SchemaDefinition.AttributeDefinition[] mandatoryAttrs = classDef.getMandatoryAttributes();
                for (int i = 0; i < mandatoryAttrs.length; i++) {
                    // Mandatory and optional attributes not marked for classes are left out of the
                    // name lists; possible superiors below are all listed without such a filter.
                    if (mandatoryAttrs[i].mustAddToClasses())
                        mandatoryAttrNames.add(mandatoryAttrs[i].getLDAPDisplayName());
                }

                // May be null; then rDNAttID is written in neither record.
                final SchemaDefinition.AttributeDefinition identifyingAttribute = classDef.getIdentifyingAttribute();

                final List optionalAttrNames = new ArrayList();
                final SchemaDefinition.AttributeDefinition[] optionalAttrs = classDef.getOptionalAttributes();
                for (int i = 0; i < optionalAttrs.length; i++) {
                    if (optionalAttrs[i].mustAddToClasses())
                        optionalAttrNames.add(optionalAttrs[i].getLDAPDisplayName());
                }

                final List possibleSuperiorNames = new ArrayList();
                final SchemaDefinition.ClassDefinition[] possibleSuperiorClasses = classDef.getPossibleSuperiors();
                for (int i = 0; i < possibleSuperiorClasses.length; i++) {
                    possibleSuperiorNames.add(possibleSuperiorClasses[i].getLDAPDisplayName());
                }

                // first part (mandatory parameters while creation)
                generateDN(writer, classDef.getCN());
                generateNameValue(writer, "changetype", "ntdsSchemaAdd");
                generateNameValue(writer, "objectClass", "classSchema");
                generateNameValue(writer, "governsID", classDef.getOID());
                generateNameValue(writer, "cn", classDef.getCN());
                generateNameValue(writer, "name", classDef.getCN());
                generateNameValue(writer, "objectClassCategory", Integer.toString(classDef.getClassCategory()));
                generateNameValue(writer, "schemaIDGUID:", classDef.getGUID());
                // getSuperClass must not return null here, since its display name is read
                // unconditionally.
                generateNameValue(writer, "subClassOf", classDef.getSuperClass().getLDAPDisplayName());
                // Writes one line per name and nothing for an empty list; mustContain appears only
                // in this add record, as the modify record below does not touch it.
                generateNameValue(writer, "mustContain", mandatoryAttrNames);

                // optional values
                if (identifyingAttribute != null)
                    generateNameValue(writer, "rDNAttID", identifyingAttribute.getLDAPDisplayName());
                generateNameValue(writer, "mayContain", optionalAttrNames);
                generateNameValue(writer, "possSuperiors", possibleSuperiorNames);
                generateNameValue(writer, "description", classDef.getDescription());
                // Class records spell this attribute ldapDisplayName; LDAP attribute names are
                // case-insensitive, so it names the same attribute as lDAPDisplayName in the
                // attribute records.
                generateNameValue(writer, "ldapDisplayName", classDef.getLDAPDisplayName());
                generateNameValue(writer, "adminDescription", classDef.getDescription());
                generateNameValue(writer, "adminDisplayName", classDef.getCN());

                // second part (changeable parameters)
                writer.newLine();
                generateDN(writer, classDef.getCN());
                generateNameValue(writer, "changetype", "modify");

                if (identifyingAttribute != null)
                    generateNameValueReplace(writer, "rDNAttID", identifyingAttribute.getLDAPDisplayName());
                // An empty list writes only the replace line and the dash, which in LDIF removes
                // all values of that attribute.
                generateNameValueReplace(writer, "mayContain", optionalAttrNames);
                generateNameValueReplace(writer, "possSuperiors", possibleSuperiorNames);
                generateNameValueReplace(writer, "description", classDef.getDescription());
                generateNameValueReplace(writer, "ldapDisplayName", classDef.getLDAPDisplayName());
                generateNameValueReplace(writer, "adminDescription", classDef.getDescription());
                generateNameValueReplace(writer, "adminDisplayName", classDef.getCN());
                writer.newLine();

                // if the class has subs, the schema has to be updated
                // so that following classes can reference this class
                if (classDef.isSuperClass() || classDef.isPossibleSuperior()) {
                    // For a class displayed as fooBar the comment line reads "# Update the schema
                    // cache because class fooBar is a base class"; the refresh lets following
                    // classes name this one as superclass or possible superior.
                    final String reason = new StringBuffer().append("because class ").append(classDef.getLDAPDisplayName())
                            .append(" is a base class").toString();
                    generateSchemaUpdate(writer, reason);
                }
            }
        }
    }

    /**
     * generates a nameValue String and writes it to the writer
     * 
     * @param writer
     *            the writer to write to
     * @param name
     *            the name
     * @param value
     *            the value
     * @throws IOException
     */
    private void generateNameValue(final BufferedWriter writer, final String name, final String value) throws IOException {
        // Writes one "name: value" line; StringBuffer appends a null value as the text null, so a
        // missing description becomes "description: null".
        writer.write(new StringBuffer().append(name).append(": ").append(value).toString());
        writer.newLine();
    }

    /**
     * generates a multiple nameValue String and writes it to the writer
     * 
     * @param writer
     *            the writer to write to
     * @param name
     *            the name
     * @param values
     *            the values
     * @throws IOException
     */
    private void generateNameValue(final BufferedWriter writer, final String name, final List values) throws IOException {
        // One line per value in list order; an empty list writes nothing.
        final Iterator iter = values.iterator();
        while (iter.hasNext()) {
            generateNameValue(writer, name, (String) iter.next());
        }
    }

    /**
     * generates a modify replace to modify a single value
     * 
     * @param writer
     *            the writer to write to
     * @param name
     *            the name
     * @param value
     *            the value
     * @throws IOException
     */
    private void generateNameValueReplace(final BufferedWriter writer, final String name, final String value) throws IOException {
        // Writes the three-part LDIF replace block: the replace line, the new value, and the "-"
        // that ends this modification within the record.
        generateNameValue(writer, "replace", name);
        generateNameValue(writer, name, value);
        writer.write("-");
        writer.newLine();
    }

    /**
     * generates a modify replace to modify multiple value
     * 
     * @param writer
     *            the writer to write to
     * @param name
     *            the name
     * @param values
     *            the values
     * @throws IOException
     */
    private void generateNameValueReplace(final BufferedWriter writer, final String name, final List values) throws IOException {
        // Multi-valued form of the replace block: all values share one replace line, so the
        // attribute ends up with exactly the listed values.
        generateNameValue(writer, "replace", name);
        final Iterator iter = values.iterator();
        while (iter.hasNext()) {
            generateNameValue(writer, name, (String) iter.next());
        }
        writer.write("-");
        writer.newLine();
    }

    private void generateDN(final BufferedWriter writer, final String cn) throws IOException {
        // Every schema record opens with this dn line, with the CN as first component under the
        // CN=Schema,CN=Configuration container.
        generateNameValue(writer, "dn",
                new StringBuffer().append("CN=").append(cn).append(",CN=Schema,CN=Configuration,DC=yourdomain,DC=com").toString());
    }

    /**
     * Writes a reason comment and a record whose empty DN addresses the root DSE; adding
     * schemaUpdateNow there asks the directory to reload its schema cache so definitions added
     * above can be referenced by the records that follow. The trailing "-" and blank line end the
     * record.
     */
    private void generateSchemaUpdate(final BufferedWriter writer, final String reason) throws IOException {
        writer.write(new StringBuffer().append("# Update the schema cache ").append(reason).toString());
        writer.newLine();
        writer.write("DN:");
        writer.newLine();
        writer.write("changetype: modify");
        writer.newLine();
        writer.write("add: schemaUpdateNow");
        writer.newLine();
        writer.write("schemaUpdateNow: 1");
        writer.newLine();
        writer.write("-");
        writer.newLine();
        writer.newLine();
    }

    /**
     * @see com.valmeren.directory.schema.SchemaDefinition#getDirectoryBrandAndVersion()
     */
    protected String getDirectoryBrandAndVersion() {
        return "Microsoft ADAM";
    }
}
