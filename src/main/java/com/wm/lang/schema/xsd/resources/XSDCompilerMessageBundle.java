/*
 * Holds the compiler's message keys and their English texts as a list resource bundle. Each key
 * constant is the decimal string of a code from 9201 to 9219, and contents pairs every key with
 * its text. Callers such as the schema expressions pass a key to LocalizedMessage together with a
 * separate XSDC code and optional arguments, so the same key can serve several XSDC codes.
 */
package com.wm.lang.schema.xsd.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * The errors and warnings of the XSD compiler.
 * Each key is the decimal text of its code; {n} marks where a message argument goes.
 */
public class XSDCompilerMessageBundle extends B2BListResourceBundle {

    /**
     * A new message needs both a constant here and a row in contents; a constant with no row has
     * no text in this bundle.
     */
    public static final String MESSAGE_INVALID_SYNTAX = String.valueOf(9201);
    public static final String MESSAGE_UNABLE_TO_RESOLVE_QNAME = String.valueOf(9202);
    public static final String MESSAGE_INCORRECT_OCCURRENCE = String.valueOf(9203);
    public static final String MESSAGE_MISSING_DEFINITION = String.valueOf(9204);
    public static final String MESSAGE_MISSING_DECLARATION = String.valueOf(9205);
    public static final String MESSAGE_MISSING_BUILT_IN_TYPE = String.valueOf(9206);
    public static final String MESSAGE_MISSING_BASE_TYPE_DEFINITION = String.valueOf(9207);
    public static final String MESSAGE_INCORRECT_FACETS = String.valueOf(9208);
    public static final String MESSAGE_DUPLICATE_DECL_FOUND_IN_THIS_SCHEMA = String.valueOf(9209);
    public static final String MESSAGE_DUPLICATE_DEF_FOUND_IN_THIS_SCHEMA = String.valueOf(9210);
    public static final String MESSAGE_DUPLICATE_DECL_IN_ANOTHER_SCHEMA = String.valueOf(9211);
    public static final String MESSAGE_DUPLICATE_DEF_IN_ANOTHER_SCHEMA = String.valueOf(9212);
    public static final String MESSAGE_DEFAULT_FIXED_CANNOT_COEXIST = String.valueOf(9213);
    public static final String MESSAGE_MISSING_PROHIBITED_ATTRIBUTE_DECL = String.valueOf(9214);
    public static final String MESSAGE_MISSING_RESTRICTED_ATTRIBUTE_DECL = String.valueOf(9215);
    public static final String MESSAGE_INVALID_ATTRIBUTE_WILDCARD_EXTENSION = String.valueOf(9216);
    public static final String MESSAGE_INVALID_ATTRIBUTE_WILDCARD_RESTRICTION = String.valueOf(9217);
    public static final String MESSAGE_MISSING_EQUIVCLASS_DECLARATION = String.valueOf(9218);
    public static final String MESSAGE_RECURSIVE_EQUIVCLASS = String.valueOf(9219);

    /**
     * Each row is a key followed by its text; {0} and {1} are filled in order from the arguments,
     * as when TypeExp.generate gives MESSAGE_INCORRECT_FACETS the simple type's class name and the
     * exception text.
     */
    static final Object[][] contents = {
        {MESSAGE_INVALID_SYNTAX, "Invalid syntax"},
        {MESSAGE_UNABLE_TO_RESOLVE_QNAME, "Unable to resolve the namespace prefix of the name"},
        {MESSAGE_INCORRECT_OCCURRENCE, "Incorrect minOccurs or maxOccurs"},
        {MESSAGE_MISSING_DEFINITION, "Missing definition"},
        {MESSAGE_MISSING_DECLARATION, "Missing declaration"},
        {MESSAGE_MISSING_BUILT_IN_TYPE, "Missing built-in type: {0}"},
        {MESSAGE_MISSING_BASE_TYPE_DEFINITION, "Missing base type definition"},
        {MESSAGE_INCORRECT_FACETS, "Incorrect facets for {0}: {1}"},
        {MESSAGE_DUPLICATE_DECL_FOUND_IN_THIS_SCHEMA, "Duplicate declaration in this schema"},
        {MESSAGE_DUPLICATE_DEF_FOUND_IN_THIS_SCHEMA, "Duplicate definition in this schema"},
        {MESSAGE_DUPLICATE_DECL_IN_ANOTHER_SCHEMA, "Declaration already exists in schema {0}"},
        {MESSAGE_DUPLICATE_DEF_IN_ANOTHER_SCHEMA, "Definition already exists in schema {0}"},
        {MESSAGE_DEFAULT_FIXED_CANNOT_COEXIST, "default and fixed cannot both be given"},
        {MESSAGE_MISSING_PROHIBITED_ATTRIBUTE_DECL, "The prohibited attribute is not declared in the base type"},
        {MESSAGE_MISSING_RESTRICTED_ATTRIBUTE_DECL, "The restricted attribute is not declared in the base type"},
        {MESSAGE_INVALID_ATTRIBUTE_WILDCARD_EXTENSION, "The attribute wildcard is not a valid extension of the base type's wildcard"},
        {MESSAGE_INVALID_ATTRIBUTE_WILDCARD_RESTRICTION, "The attribute wildcard is not a valid restriction of the base type's wildcard"},
        {MESSAGE_MISSING_EQUIVCLASS_DECLARATION, "Missing declaration of the substitution group head"},
        {MESSAGE_RECURSIVE_EQUIVCLASS, "Recursive substitution group"},
    };

    /**
     * Returns the shared static array itself, so any change a caller makes to it changes the
     * bundle for every user.
     */
    public Object[][] getContents() {
        return contents;
    }

    public int getFacility() {
        // XSDExceptionBundle returns the same facility value, and its keys continue from 9301.
        return 82;
    }
}
