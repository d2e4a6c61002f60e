/*
 * Turns the attribute and class definitions inherited from SchemaDefinition into OpenLDAP schema
 * text, and checks a live server's schema against the same definitions. generateSchema walks
 * getAttrDefs and then getClassDefs, skipping entries that are obsolete or not marked
 * mustAddToSchema. verifyServerSchema first calls fetchSchema, which rebuilds each server schema
 * element in a reduced form and stores its string value in serverAttributes or
 * serverObjectclasses. It then builds the expected element for each definition in that same
 * reduced form. Because both sides have the same shape, a plain string lookup is enough to find a
 * mismatch.
 */
package com.valmeren.directory.schema;

import com.novell.ldap.LDAPAttributeSchema;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPObjectClassSchema;
import com.novell.ldap.LDAPSchema;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class defines the schema for OpenLDAP. Use this class to generate the schema or to verify
 * the schema.
 * 
 */
public class OpenLDAPSchemaDefinition extends SchemaDefinition {

	public static final String PREFIX = "cordys";

	/**
	 * Holds the string values of the server's attribute types after they are rebuilt by
	 * mapAttributeSchemaElement; fetchSchema only adds to this set, so entries from earlier
	 * fetches stay in it.
	 */
	protected Set serverAttributes = new HashSet();

	/**
	 * Same as serverAttributes, but for object classes rebuilt by mapObjectClassSchemaElement.
	 */
	protected Set serverObjectclasses = new HashSet();

    public OpenLDAPSchemaDefinition() {

        // Copies the standard organization class and labeledURI attribute into the ones this
        // definition set uses, then gives the standard display-name attribute the name "name".
        classOrganization.copyFrom(classStdOrganization);
        attrLabeledURI.copyFrom(attrStdLabeledURI);

        // In OpenLDAP LDAPDisplayName is "name".
        attrStdDisplayName.setLDAPDisplayName("name");
    }

    /**
     * Maps the definition's omID to a fixed SYNTAX string; the unicode string form carries a
     * {32768} length bound, and any other omID throws IllegalArgumentException.
     */
    String getSyntaxID(AttributeDefinition attrDef) {
        switch (attrDef.getOmID()) {
        case AttributeDefinition.SYNTAX_UNICODE_STRING:
            return "1.3.6.1.4.1.1466.115.121.1.15{32768}";
        case AttributeDefinition.SYNTAX_DN_STRING:
            return "1.3.6.1.4.1.1466.115.121.1.12";
        case AttributeDefinition.SYNTAX_INTEGER:
            return "1.3.6.1.4.1.1466.115.121.1.27";
        case AttributeDefinition.SYNTAX_BINARY:
            return "1.3.6.1.4.1.1466.115.121.1.15";
        default:
            throw new IllegalArgumentException("Unknown omID: " + attrDef.getOmID());
        }
    }

    /**
     * Returns the same fixed text for every definition; the argument is not read.
     */
    String getCN(Definition attrDef) {
        return "Not relevant for OpenLDAP";
    }

    /**
     * Puts the lowercase prefix in front of camelCaseDashedName(name, true); the Sun definition
     * uses a capitalized prefix instead.
     */
    String getLDAPDisplayName(Definition attrDef) {
        return PREFIX + SchemaDefinition.camelCaseDashedName(attrDef.getName(), true);
    }

    /**
     * Writes a "#"-commented header, then one attribute section and one class section, each with a
     * boxed banner.
     */
    public void generateSchema(BufferedWriter writer) throws IOException {
        generateHeader(writer, "#", '#');

        writer.newLine();
        writer.write("################################################################################");
        writer.newLine();
        writer.write("# Attributes:                                                                  #");
        writer.newLine();
        writer.write("################################################################################");
        writer.newLine();

        for (Iterator iterAttr = getAttrDefs().iterator(); iterAttr.hasNext();) {
            AttributeDefinition attrDef = (AttributeDefinition) iterAttr.next();
            if (!attrDef.mustAddToSchema() || attrDef.isObsolete())
                continue;

            // Each attribute becomes a multi-line attributetype block. EQUALITY is
            // distinguishedNameMatch for DN syntax and caseIgnoreMatch otherwise. The closing " )"
            // goes on the last line written, so a single-valued attribute ends with
            // "\tSINGLE-VALUE )".
            writer.write("attributetype ( " + attrDef.getOID() + " NAME '" + attrDef.getLDAPDisplayName() + "'");
            writer.newLine();
            writer.write("\tDESC '" + attrDef.getDescription() + "'");
            writer.newLine();
            writer.write("\tEQUALITY "
                + ((attrDef.getOmID() == AttributeDefinition.SYNTAX_DN_STRING) ? "distinguishedNameMatch" : "caseIgnoreMatch"));
            writer.newLine();
            writer.write("\tSUBSTR caseIgnoreSubstringsMatch");
            writer.newLine();
            writer.write("\tSYNTAX " + attrDef.getSyntaxID());
            if (attrDef.isSingleValued()) {
                writer.newLine();
                writer.write("\tSINGLE-VALUE");
            }
            writer.write(" )");
            writer.newLine();
            writer.newLine();
        }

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

            // The SUP line holds the superclass display name and the category keyword, for example
            // "SUP top STRUCTURAL" for a structural class whose superclass is named top.
            writer.write("objectclass ( " + classDef.getOID() + " NAME '" + classDef.getLDAPDisplayName() + "'");
            writer.newLine();
            writer.write("\tSUP " + classDef.getSuperClass().getLDAPDisplayName() + " "
                + getClassCategoryString(classDef.getClassCategory()));
            writer.newLine();
            writer.write("\tDESC '" + classDef.getDescription() + "'");
            writer.newLine();
            // The MUST line is written only when the mandatory array is non-null and non-empty.
            if (((classDef.getMandatoryAttributes() != null) && (classDef.getMandatoryAttributes().length > 0))) {
                writer.write("\tMUST ( " + concatSchemaNames(classDef.getMandatoryAttributes(), " $ ") + " )");
                writer.newLine();
            }
            // The MAY line closes both its own list and the objectclass parenthesis; without it, a
            // separate "\t)" line closes the entry.
            if (((classDef.getOptionalAttributes() != null) && (classDef.getOptionalAttributes().length > 0))) {
                writer.write("\tMAY ( " + concatSchemaNames(classDef.getOptionalAttributes(), " $ ") + " ) )");
                writer.newLine();
            }
            else {
                writer.write("\t)");
            }
            writer.newLine();

        }
    }

    /**
     * Joins the names with no quote characters around them.
     */
    static String concatSchemaNames(Definition[] attrs, String glue) {
        return concatSchemaNames(attrs, glue, "");
    }

    /**
     * Appends getSchemaName for each definition whose mustAddToClasses is true, and puts glue only
     * between names that are kept. For example, A (kept), B (dropped) and C (kept) with " $ " give
     * "a $ c". An empty array gives "", and attrs must not be null because its length is read.
     */
    static String concatSchemaNames(Definition[] attrs, String glue, String quote) {
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        for (int i = 0; i < attrs.length; i++) {
            if (attrs[i].mustAddToClasses()) {
                if (!first)
                    sb.append(glue);
                first = false;
                sb.append(quote);
                sb.append(attrs[i].getSchemaName());
                sb.append(quote);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the schema keyword for the category and throws IllegalArgumentException for any
     * other value; the Sun definition calls this too.
     */
    static String getClassCategoryString(int classCategory) {
        switch (classCategory) {
        case ClassDefinition.CLASS_CATEGORY_STRUCTURAL:
            return "STRUCTURAL";
        case ClassDefinition.CLASS_CATEGORY_ABSTRACT:
            return "ABSTRACT";
        case ClassDefinition.CLASS_CATEGORY_AUXILIARY:
            return "AUXILIARY";
        default:
            throw new IllegalArgumentException("Unknown class category: " + classCategory);
        }
    }

	/**
	 * This method returns "OpenLDAP".
	 */
    protected String getDirectoryBrandAndVersion() {
		return "OpenLDAP";
	}

	/**
	 * This method fetches the LDAP Schema from the server and added to serverAttributes and
	 * serverObjectclasses
	 * 
	 */
    protected void fetchSchema(LDAPConnection ldapConnection) throws LDAPException {
        // Reads the schema entry named by the connection's schema DN. Names whose lookup returns
        // null are skipped.
        final LDAPSchema schema = ldapConnection.fetchSchema(ldapConnection.getSchemaDN());

        for (final Enumeration enumAttributes = schema.getAttributeNames(); enumAttributes.hasMoreElements();) {
            final String attributeName = (String) enumAttributes.nextElement();
            final LDAPAttributeSchema attributeSchema = schema.getAttributeSchema(attributeName);
            if (attributeSchema != null)
                serverAttributes.add(mapAttributeSchemaElement(attributeSchema).getStringValue());
        }

        for (final Enumeration enumObjectClasses = schema.getObjectClassNames(); enumObjectClasses.hasMoreElements();) {
            final String className = (String) enumObjectClasses.nextElement();
            final LDAPObjectClassSchema classSchema = schema.getObjectClassSchema(className);
            if (classSchema != null)
                serverObjectclasses.add(mapObjectClassSchemaElement(classSchema).getStringValue());
        }

    }

	/**
	 * This passes a connection object which is used to fetch schema from the server once
	 * connection is established. Fetched schema data is stored in a serverAttributes and
	 * serverObjectclasses. This method checks standard attribute schema and standard objectclass
	 * schema against the server schema and throws a DirectorySchemaViolationException listing
	 * every difference found.
	 * 
	 */
	public void verifyServerSchema(LDAPConnection ldapConnection)
			throws LDAPException, DirectorySchemaViolationException {

		// This assert only runs when assertions are enabled.
		assert ldapConnection != null : "ldapConnection cannot be null";
		// Declared outside the class loop, so a class whose category matches none of the three
		// checks keeps the previous class's value, or STRUCTURAL if it is the first class.
		int categoryType = LDAPObjectClassSchema.STRUCTURAL;
		// Created on the first mismatch, so that every difference goes into one exception instead
		// of stopping at the first.
		DirectorySchemaViolationException schemaViolationException = null;

		this.fetchSchema(ldapConnection);

		for (Iterator iterAttr = getAttrDefs().iterator(); iterAttr.hasNext();) {
			final AttributeDefinition attrDef = (AttributeDefinition) iterAttr
					.next();
			if (!attrDef.mustAddToSchema() || attrDef.isObsolete())
				continue;

			// Built with the same argument pattern as mapAttributeSchemaElement: null description,
			// fixed substring rule and the same trailing flags. With the shapes matching, the two
			// string values are equal exactly when names, OID, syntax, single-valued flag and
			// equality rule agree. The name used is getInternalName, not the display name.
			LDAPAttributeSchema standardLDAPAttributeSchema = new LDAPAttributeSchema(
					new String[] { attrDef.getInternalName() }, attrDef
							.getOID(), null, attrDef.getSyntaxID(), attrDef
							.isSingleValued(), null, false,
					(attrDef.getOmID() == AttributeDefinition.SYNTAX_DN_STRING) ? "distinguishedNameMatch"
							: "caseIgnoreMatch", null,
					"caseIgnoreSubstringsMatch", false, true, 0);

			// Matching is exact string membership, so a difference in any compared field,
			// including the names, counts as a violation.
			if (!(serverAttributes.contains(standardLDAPAttributeSchema
					.getStringValue()))) {
				if (schemaViolationException == null)
					schemaViolationException = new DirectorySchemaViolationException(
							"SCHEMA_VIOLATION: LDAP Schema on server does not match with the Schema definition for Cordys BCP");
				schemaViolationException.addErrorMessage("ATTRIBUTE_SCHEMA_VIOLATION: "
						+ standardLDAPAttributeSchema.getStringValue());
			}
		}

		for (Iterator iterClass = getClassDefs().iterator(); iterClass
				.hasNext();) {
			final ClassDefinition classDef = (ClassDefinition) iterClass.next();
			if (!classDef.mustAddToSchema() || classDef.isObsolete())
				continue;

			// Unlike generateSchema, these arrays are read without a null check; attributes
			// whose mustAddToClasses is false are left out, as generateSchema does.
			AttributeDefinition attrDefinition[] = classDef
					.getMandatoryAttributes();
			// Stays null when the class has no mandatory attributes.
			String[] mustAttributes = null;
			if (attrDefinition.length > 0) {
				mustAttributes = new String[attrDefinition.length];
			}
			int mustCount = 0;
			for (int i = 0; i < attrDefinition.length; i++) {
				if (attrDefinition[i].mustAddToClasses())
					mustAttributes[mustCount++] = attrDefinition[i].getSchemaName();
			}
			// Shrinks the array to the names actually kept. For example, three mandatory
			// attributes with one excluded fill two slots, and the result has length 2. When none
			// are kept the result is null.
			mustAttributes = trimNames(mustAttributes, mustCount);
			AttributeDefinition optionalAttrDefinition[] = classDef
					.getOptionalAttributes();
			String[] mayAttributes = null;
			if (optionalAttrDefinition.length > 0) {
				mayAttributes = new String[optionalAttrDefinition.length];
			}
			int mayCount = 0;
			for (int i = 0; i < optionalAttrDefinition.length; i++) {
				if (optionalAttrDefinition[i].mustAddToClasses())
					mayAttributes[mayCount++] = optionalAttrDefinition[i].getSchemaName();
			}
			// Same trimming for the optional names.
			mayAttributes = trimNames(mayAttributes, mayCount);

			// Map the class category (1, 2, 3) onto the object class type used by the LDAP library.
			if (ClassDefinition.CLASS_CATEGORY_ABSTRACT == classDef.getClassCategory()) {
				categoryType = LDAPObjectClassSchema.ABSTRACT;
			} else if (ClassDefinition.CLASS_CATEGORY_AUXILIARY == classDef
					.getClassCategory()) {
				categoryType = LDAPObjectClassSchema.AUXILIARY;
			} else if (ClassDefinition.CLASS_CATEGORY_STRUCTURAL == classDef
					.getClassCategory()) {
				categoryType = LDAPObjectClassSchema.STRUCTURAL;
			}

			// Uses the superclass display name as the only superior and a null description, which
			// mirrors the fields kept by mapObjectClassSchemaElement.
			LDAPObjectClassSchema standardLDAPClassSchema = new LDAPObjectClassSchema(
					new String[] { classDef.getInternalName() }, classDef
							.getOID(), new String[] { classDef.getSuperClass()
							.getLDAPDisplayName() }, null, mustAttributes,
					mayAttributes, categoryType, false);

			if (!(serverObjectclasses.contains(standardLDAPClassSchema
					.getStringValue()))) {
				if (schemaViolationException == null)
					schemaViolationException = new DirectorySchemaViolationException(
							"SCHEMA VIOLATION: LDAP Schema on server does not match with the Schema definition for Cordys BCP");
				schemaViolationException
						.addErrorMessage("OBJECTCLASS_SCHEMA_VIOLATION:: "
								+ standardLDAPClassSchema.getStringValue());
			}
		}
		// Thrown only after both loops, so it lists every attribute and class that did not match.
		if (schemaViolationException != null)
			throw schemaViolationException;
	}

	/**
	 * Keeps names, OID, syntax, single-valued flag and equality rule. The description is dropped
	 * and the substring rule is fixed, so those fields are never compared.
	 */
	private LDAPAttributeSchema mapAttributeSchemaElement(
			final LDAPAttributeSchema attributeSchema) {

		return new LDAPAttributeSchema(attributeSchema.getNames(),
				attributeSchema.getID(), null, attributeSchema
						.getSyntaxString(), attributeSchema.isSingleValued(),
				null, false, attributeSchema.getEqualityMatchingRule(), null,
				"caseIgnoreSubstringsMatch", false, true, 0);

	}

	/**
	 * Keeps names, OID, superiors, required and optional attributes and the type, and drops the
	 * description, so the description is never compared.
	 */
	private LDAPObjectClassSchema mapObjectClassSchemaElement(
			final LDAPObjectClassSchema ldapObjectClassSchema) {

		return new LDAPObjectClassSchema(ldapObjectClassSchema.getNames(),
				ldapObjectClassSchema.getID(),
				ldapObjectClassSchema.getSuperiors(), null,
				ldapObjectClassSchema.getRequiredAttributes(),
				ldapObjectClassSchema.getOptionalAttributes(),
				ldapObjectClassSchema.getType(), false);
	}

	/**
	 * Returns null when count is 0 without reading names, so a null names array is fine in that
	 * case.
	 */
	private static String[] trimNames(String[] names, int count) {
		if (count == 0)
			return null;
		String[] trimmed = new String[count];
		System.arraycopy(names, 0, trimmed, 0, count);
		return trimmed;
	}
}
