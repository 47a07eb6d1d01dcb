/*
 * Supplies the messages reported when validation fails, as a list resource bundle keyed by numeric
 * strings. Each key constant is String.valueOf of a code from 9001 to 9035. contents pairs each
 * key with an English template whose {0} and {1} markers take arguments in order, and getContents
 * returns that table to the B2BListResourceBundle base. Codes 9001 to 9024 cover XML instance
 * checks against schema declarations, content models and xsi attributes; codes 9025 to 9035 cover
 * shape and type mismatches in document data.
 */
package com.wm.lang.schema.resources;

import com.wm.util.B2BListResourceBundle;

/**
  * The error messages returned when validating an instance document against
  * an XML Schema.
  */
public class ValidationMessageBundle extends B2BListResourceBundle {

    /**
     * Keys are text, not numbers: MESSAGE_ANGRY_PARSER is the string "9001", and lookups must use
     * that string. Its template puts argument {0} in quotes after Error while parsing.
     */
    public static final String MESSAGE_ANGRY_PARSER = String.valueOf(9001);
    public static final String MESSAGE_MISSING_ROOT_EII = String.valueOf(9002);
    /**
     * 9003 and 9006 are the element and attribute cases of an information item that matches no
     * declaration.
     */
    public static final String MESSAGE_MISSING_ELEMENT_DECL = String.valueOf(9003);
    public static final String MESSAGE_AIIS_FOUND = String.valueOf(9004);
    public static final String MESSAGE_EIIS_FOUND = String.valueOf(9005);
    public static final String MESSAGE_OPRHAN_AII = String.valueOf(9006);
    public static final String MESSAGE_MISSING_AII = String.valueOf(9007);
    public static final String MESSAGE_INVALID_CII = String.valueOf(9008);
    /**
     * Takes two arguments: {0} is the unexpected child element and {1} its position. 9010 takes
     * none and covers content that ends while children are still expected.
     */
    public static final String MESSAGE_INVALID_CONTENTMODEL = String.valueOf(9009);
    public static final String MESSAGE_INVALID_CONTENTMODEL2 = String.valueOf(9010);
    public static final String MESSAGE_LOST_ATTRIBUTE_DECL = String.valueOf(9011);
    /**
     * 9012 and 9013 share the same text, except that 9013 appends the type name given as {0}.
     */
    public static final String MESSAGE_LOST_TYPE_DEF = String.valueOf(9012);
    public static final String MESSAGE_LOST_TYPE_DEF2 = String.valueOf(9013);
    public static final String MESSAGE_LOST_ELEMENT_DECL = String.valueOf(9014);
    public static final String MESSAGE_AMBIGUOUS_CONTENT_MODEL = String.valueOf(9015);
    public static final String MESSAGE_UNABLE_TO_RESOLVE = String.valueOf(9016);
    /**
     * Takes two arguments in order: {0} is the type that fails the check and {1} the type it must
     * derive from.
     */
    public static final String MESSAGE_TYPE_DERIVATION_NOK = String.valueOf(9017);
    /**
     * 9018 and 9019 both take the abstract type or element name as {0}.
     */
    public static final String MESSAGE_ABSTRACT_TYPE = String.valueOf(9018);
    public static final String MESSAGE_ABSTRACT_ELEMENT = String.valueOf(9019);
    public static final String MESSAGE_INCORRECT_XSITYPE = String.valueOf(9020);
    public static final String MESSAGE_INVALID_TEXT_CONTENT = String.valueOf(9021);
    /**
     * Codes 9022 to 9024 concern xsi:nil: 9022 when the declaration is not nillable, 9023 for an
     * invalid xsi:nil value, and 9024 when a nil element still has text or children, each naming
     * the item as {0} where the template has one.
     */
    public static final String MESSAGE_NIL_SHOULD_NOT_EXIST = String.valueOf(9022);
    public static final String MESSAGE_INVALID_NIL_VALUE = String.valueOf(9023);
    public static final String MESSAGE_NO_CHAR_OR_CHILD = String.valueOf(9024);

    /**
     * From here the codes describe mismatches in data structures rather than XML items, such as a
     * missing or undefined field, a wrong dimension (list, single item or table) or a wrong value
     * type.
     */
    public static final String MESSAGE_MISSING_OBJECT = String.valueOf(9025);
    public static final String MESSAGE_ORPHAN_OBJECT = String.valueOf(9026);
    public static final String MESSAGE_ARRAY_EXPECTED = String.valueOf(9027);
    public static final String MESSAGE_SCALAR_EXPECTED = String.valueOf(9028);
    public static final String MESSAGE_TABLE_EXPECTED = String.valueOf(9029);
    public static final String MESSAGE_STRING_EXPECTED = String.valueOf(9030);
    public static final String MESSAGE_VALUES_EXPECTED = String.valueOf(9031);
    public static final String MESSAGE_OBJECT_EXPECTED = String.valueOf(9032);
    /**
     * The only entry in this group with arguments: {0} is the expected Java type and {1} the one
     * found.
     */
    public static final String MESSAGE_WRAPPER_TYPE_EXPECTED = String.valueOf(9033);
    /**
     * 9034 and 9035 separate a field that is absent from a field that is present but null where
     * null is not allowed.
     */
    public static final String MESSAGE_TAG_IS_ABSENT = String.valueOf(9034);
    public static final String MESSAGE_VALUE_IS_NULL = String.valueOf(9035);

    /**
     * Table mapping the above keys to (localizable) Msgs.
     */
    static final Object[][] contents = {
        {MESSAGE_ANGRY_PARSER,         		"Error while parsing \"{0}\""},
        {MESSAGE_MISSING_ROOT_EII,     		"Unable to retrieve root element"},
        {MESSAGE_MISSING_ELEMENT_DECL, 		"Unable to locate a matching element declaration"},
        {MESSAGE_AIIS_FOUND,           		"[attributes] property must be empty"},
        {MESSAGE_EIIS_FOUND,           		"EII (s) are not allowed in [children] property"},
        {MESSAGE_OPRHAN_AII,           		"Unable to locate a matching attribute declaration"},
        {MESSAGE_MISSING_AII,          		"Missing Attribute Information Item"},
        {MESSAGE_INVALID_CII,          		"Invalid value - does not match fixed value"},
        {MESSAGE_INVALID_CONTENTMODEL, 		"Child element {0} at position {1} is unexpected"},
        {MESSAGE_INVALID_CONTENTMODEL2,		"Incomplete content - one or more child elements are expected"},
        {MESSAGE_LOST_ATTRIBUTE_DECL,     	"Unable to locate attribute declaration"},
        {MESSAGE_LOST_TYPE_DEF,        		"Unable to locate type definition"},
        {MESSAGE_LOST_TYPE_DEF2,       		"Unable to locate type definition {0}"},
        {MESSAGE_LOST_ELEMENT_DECL,    		"Unable to locate element declaration"},
        {MESSAGE_AMBIGUOUS_CONTENT_MODEL,	"Ambiguous content model in schema - not LL(1)"},
        {MESSAGE_UNABLE_TO_RESOLVE,			"Unable to resolve QName: {0}"},
        {MESSAGE_TYPE_DERIVATION_NOK,		"{0} is not validly derived from {1}"},
        {MESSAGE_ABSTRACT_TYPE,				"{0} is an abstract type and cannot be used directly to validate content"},
        {MESSAGE_ABSTRACT_ELEMENT,			"{0} is an abstract element and cannot appear in an instance"},
        {MESSAGE_INCORRECT_XSITYPE,			"{0} - xsi:type is used incorrectly (declared type is anonymous)"},
        {MESSAGE_INVALID_TEXT_CONTENT,		"Contains invalid text"},
        {MESSAGE_NIL_SHOULD_NOT_EXIST,		" The nillable value of {0} is false, hence xsi:nil cannot appear in an instance"},
        {MESSAGE_INVALID_NIL_VALUE,			"The value of xsi:nil is invalid"},
        {MESSAGE_NO_CHAR_OR_CHILD,			"{0} cannot have content or child elements since xsi:nil is true  "},

        {MESSAGE_MISSING_OBJECT,     		"Missing Object"},
        {MESSAGE_ORPHAN_OBJECT,     		"Undefined Object found"},
        {MESSAGE_ARRAY_EXPECTED,           	"Dimension mismatch, List expected"},
        {MESSAGE_SCALAR_EXPECTED,           "Dimension mismatch, Single item expected"},
        {MESSAGE_TABLE_EXPECTED,            "Dimension mismatch, Table expected"},
        {MESSAGE_STRING_EXPECTED,           "Type mismatch, String expected"},
        {MESSAGE_VALUES_EXPECTED,           "Type mismatch, Document expected"},
        {MESSAGE_OBJECT_EXPECTED,           "Type mismatch, Object expected"},
        {MESSAGE_WRAPPER_TYPE_EXPECTED,     "Java type mismatch; expected {0}, got {1}"},
        {MESSAGE_TAG_IS_ABSENT,  			"Field is absent, field must exist"},
        {MESSAGE_VALUE_IS_NULL,  			"Value cannot be null, allow null value is false"},

    };

    /**
     * Returns the static table itself, so every call yields the same array.
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Returns facility 82, the same number the generation message bundle returns.
     */
    public int getFacility() {
        return 82;
    }
}
