/*
 * Maps each datatype validation error code to its default English message text. Each code has a
 * public key constant, built from its number when the class initializes, and one row in the
 * contents table that pairs that key with its text. The codes run without gaps from 9901 to 9968,
 * and the rows follow the same order. First come errors in defining facets, then errors in
 * enumeration values, then errors in instance values.
 */
package com.wm.lang.schema.datatypev2.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * The messages of the simple datatypes of the 2001 XML Schema Recommendation.
 * Each key is the decimal text of its code; {n} marks where a message argument goes.
 */
public class DatatypeMessageBundle extends B2BListResourceBundle {

    /**
     * Keys 9901 to 9927 report a facet that is malformed or that clashes with a facet of the base
     * type. String.valueOf turns each int into its decimal digits, so SHOULD_NOT_HAVE_THIS_FACET
     * is the text "9901" and INVALID_LENGTH is "9903".
     */
    public static final String SHOULD_NOT_HAVE_THIS_FACET = String.valueOf(9901);
    public static final String INVALID_FACET_TYPE = String.valueOf(9902);
    public static final String INVALID_LENGTH = String.valueOf(9903);
    /**
     * Keys 9904 to 9914 split the length rules from the base type by kind: present, fixed or out
     * of range. For example, a base type with length makes both minLength (9908) and maxLength
     * (9912) errors.
     */
    public static final String LENGTH_BASE_EXISTS = String.valueOf(9904);
    public static final String LENGTH_BASE_IS_FIXED = String.valueOf(9905);
    public static final String LENGTH_OUT_OF_BOUNDARY = String.valueOf(9906);
    public static final String INVALID_MIN_LENGTH = String.valueOf(9907);
    public static final String LEN_BASE_MIN_CANNOT_CO_EXIST = String.valueOf(9908);
    public static final String MIN_LENGTH_BASE_IS_FIXED = String.valueOf(9909);
    public static final String MIN_LENGTH_OUT_OF_BOUNDARY = String.valueOf(9910);
    public static final String INVALID_MAX_LENGTH = String.valueOf(9911);
    public static final String LEN_BASE_MAX_CANNOT_CO_EXIST = String.valueOf(9912);
    public static final String MAX_LENGTH_BASE_IS_FIXED = String.valueOf(9913);
    public static final String MAX_LENGTH_OUT_OF_BOUNDARY = String.valueOf(9914);
    /**
     * The four range bounds get only a fixed-in-base key here; their invalid-value and
     * out-of-range keys come later, from 9936 to 9943.
     */
    public static final String MINI_BASE_IS_FIXED = String.valueOf(9915);
    public static final String MINE_BASE_IS_FIXED = String.valueOf(9916);
    public static final String MAXI_BASE_IS_FIXED = String.valueOf(9917);
    public static final String MAXE_BASE_IS_FIXED = String.valueOf(9918);
    public static final String INVALID_TOTAL_DIGIT = String.valueOf(9919);
    public static final String TOTAL_DIGIT_BASE_IS_FIXED = String.valueOf(9920);
    public static final String TOTAL_DIGIT_OUT_OF_BOUNDARY = String.valueOf(9921);
    public static final String INVALID_FRACTION_DIGIT = String.valueOf(9922);
    public static final String FRACTION_DIGIT_BASE_IS_FIXED = String.valueOf(9923);
    public static final String FRACTION_DIGIT_OUT_OF_BOUNDARY = String.valueOf(9924);
    public static final String WHITE_SPACE_BASE_IS_FIXED = String.valueOf(9925);
    public static final String WHITE_SPACE_OUT_OF_BOUNDARY = String.valueOf(9926);
    public static final String INVALID_WHITE_SPACE_VALUE = String.valueOf(9927);
    /**
     * Keys 9928 to 9935 concern two facets of the same type. CANNOT_CO_EXIST is the only one of
     * these whose text has placeholders, {0} and {1}, one for each facet; the other texts name
     * their facets outright.
     */
    public static final String LEN_CANNOT_CO_EXIST = String.valueOf(9928);
    public static final String CANNOT_CO_EXIST = String.valueOf(9929);
    public static final String MAXLENGTH_LESS_THAN_MIN = String.valueOf(9930);
    public static final String TOTAL_D_LESS_THAN_FRACTION_D = String.valueOf(9931);
    /**
     * The wording tracks whether equal bounds are allowed. maxInclusive equal to minInclusive is
     * fine, so only "less than" is an error there. Every pair with an exclusive bound also rejects
     * equality, hence "not greater than".
     */
    public static final String MAXI_LESS_THAN_MINI = String.valueOf(9932);
    public static final String MAXE_LESS_THAN_MINI = String.valueOf(9933);
    public static final String MAXI_LESS_THAN_MINE = String.valueOf(9934);
    public static final String MAXE_LESS_THAN_MINE = String.valueOf(9935);
    /**
     * Keys 9936 to 9943 cover two bound errors: a bound value outside the base type's value space,
     * or a bound value that is not a valid value at all.
     */
    public static final String MINI_OUT_OF_BOUNDARY = String.valueOf(9936);
    public static final String MINE_OUT_OF_BOUNDARY = String.valueOf(9937);
    public static final String MAXI_OUT_OF_BOUNDARY = String.valueOf(9938);
    public static final String MAXE_OUT_OF_BOUNDARY = String.valueOf(9939);
    public static final String INVALID_MIN_I = String.valueOf(9940);
    public static final String INVALID_MIN_E = String.valueOf(9941);
    public static final String INVALID_MAX_I = String.valueOf(9942);
    public static final String INVALID_MAX_E = String.valueOf(9943);
    /**
     * Keys 9944 to 9951 check each enumeration value against the other facets, and each text has
     * {0} for that value. With the argument abc, ENUM_LONGER_THAN_LENGTH reads "enumeration value
     * abc is longer than maxLength".
     */
    public static final String INVALID_ENUM = String.valueOf(9944);
    public static final String ENUM_NOT_EQUAL_LENGTH = String.valueOf(9945);
    public static final String ENUM_SHORTER_THAN_LENGTH = String.valueOf(9946);
    public static final String ENUM_LONGER_THAN_LENGTH = String.valueOf(9947);
    public static final String ENUM_INVALID_TOTAL_DIGIT = String.valueOf(9948);
    public static final String ENUM_INVALID_FRACTION_DIGIT = String.valueOf(9949);
    public static final String INVALID_ENUM_OUT_OF_RANGE = String.valueOf(9950);
    public static final String INVALID_ENUM_NOT_MATCH_PATTERN = String.valueOf(9951);
    /**
     * Keys 9952 to 9954 are the enumeration checks for a list as a whole, and their texts take no
     * argument.
     */
    public static final String LIST_ENUM_NOT_EQUAL_LENGTH = String.valueOf(9952);
    public static final String LIST_ENUM_SHORTER_THAN_LENGTH = String.valueOf(9953);
    public static final String LIST_ENUM_LONGER_THAN_LENGTH = String.valueOf(9954);
    /**
     * Keys 9955 to 9967 report an instance value that fails its datatype or a facet. None of these
     * texts has a placeholder, so any argument passed with them has nowhere to appear.
     */
    public static final String INVALID_VALUE = String.valueOf(9955);
    public static final String NOT_MATCH_PATTERN_MSG = String.valueOf(9956);
    public static final String NO_MATCH_CHOICE = String.valueOf(9957);
    public static final String NOT_EQUAL_LENGTH = String.valueOf(9958);
    public static final String SHORTER_THAN_LENGTH = String.valueOf(9959);
    public static final String LONGER_THAN_LENGTH = String.valueOf(9960);
    public static final String EXCEEDS_TOTAL_DIGIT = String.valueOf(9961);
    public static final String EXCEEDS_FRACTION_DIGIT = String.valueOf(9962);
    public static final String LESS_THAN_MIN_I = String.valueOf(9963);
    public static final String LESS_THAN_MIN_E = String.valueOf(9964);
    public static final String GREATER_THAN_MAX_I = String.valueOf(9965);
    public static final String GREATER_THAN_MAX_E = String.valueOf(9966);
    public static final String YEAR_ZERO_NOT_ALLOWED = String.valueOf(9967);
    /**
     * 9968 is the highest code. A new code would need both a constant here and a row in contents,
     * or a lookup by its key would find no text.
     */
    public static final String LIST_NO_DATATYPE_DEFINATION_MSG = String.valueOf(9968);

    /**
     * The rows read the key fields, so this array must stay below them. A forward reference by
     * simple name in a field initializer does not compile. The keys are results of String.valueOf,
     * not compile-time constants, so they are only set when the class initializes, in textual
     * order.
     */
    static final Object[][] contents = {
        {SHOULD_NOT_HAVE_THIS_FACET, "This facet does not apply to this datatype"},
        {INVALID_FACET_TYPE, "Unknown facet type"},
        {INVALID_LENGTH, "Invalid length: must be a non-negative integer"},
        {LENGTH_BASE_EXISTS, "length cannot be used where the base type has minLength or maxLength"},
        {LENGTH_BASE_IS_FIXED, "length is fixed in the base type"},
        {LENGTH_OUT_OF_BOUNDARY, "length differs from the length of the base type"},
        {INVALID_MIN_LENGTH, "Invalid minLength: must be a non-negative integer"},
        {LEN_BASE_MIN_CANNOT_CO_EXIST, "minLength cannot be used where the base type has length"},
        {MIN_LENGTH_BASE_IS_FIXED, "minLength is fixed in the base type"},
        {MIN_LENGTH_OUT_OF_BOUNDARY, "minLength is outside the range allowed by the base type"},
        {INVALID_MAX_LENGTH, "Invalid maxLength: must be a non-negative integer"},
        {LEN_BASE_MAX_CANNOT_CO_EXIST, "maxLength cannot be used where the base type has length"},
        {MAX_LENGTH_BASE_IS_FIXED, "maxLength is fixed in the base type"},
        {MAX_LENGTH_OUT_OF_BOUNDARY, "maxLength is outside the range allowed by the base type"},
        {MINI_BASE_IS_FIXED, "minInclusive is fixed in the base type"},
        {MINE_BASE_IS_FIXED, "minExclusive is fixed in the base type"},
        {MAXI_BASE_IS_FIXED, "maxInclusive is fixed in the base type"},
        {MAXE_BASE_IS_FIXED, "maxExclusive is fixed in the base type"},
        {INVALID_TOTAL_DIGIT, "Invalid totalDigits: must be a positive integer"},
        {TOTAL_DIGIT_BASE_IS_FIXED, "totalDigits is fixed in the base type"},
        {TOTAL_DIGIT_OUT_OF_BOUNDARY, "totalDigits exceeds the totalDigits of the base type"},
        {INVALID_FRACTION_DIGIT, "Invalid fractionDigits: must be a non-negative integer"},
        {FRACTION_DIGIT_BASE_IS_FIXED, "fractionDigits is fixed in the base type"},
        {FRACTION_DIGIT_OUT_OF_BOUNDARY, "fractionDigits exceeds the fractionDigits of the base type"},
        {WHITE_SPACE_BASE_IS_FIXED, "whiteSpace is fixed in the base type"},
        {WHITE_SPACE_OUT_OF_BOUNDARY, "whiteSpace is less restrictive than the whiteSpace of the base type"},
        {INVALID_WHITE_SPACE_VALUE, "whiteSpace must be preserve, replace or collapse"},
        {LEN_CANNOT_CO_EXIST, "length cannot be used together with minLength or maxLength"},
        {CANNOT_CO_EXIST, "{0} and {1} cannot both be used"},
        {MAXLENGTH_LESS_THAN_MIN, "maxLength is less than minLength"},
        {TOTAL_D_LESS_THAN_FRACTION_D, "totalDigits is less than fractionDigits"},
        {MAXI_LESS_THAN_MINI, "maxInclusive is less than minInclusive"},
        {MAXE_LESS_THAN_MINI, "maxExclusive is not greater than minInclusive"},
        {MAXI_LESS_THAN_MINE, "maxInclusive is not greater than minExclusive"},
        {MAXE_LESS_THAN_MINE, "maxExclusive is not greater than minExclusive"},
        {MINI_OUT_OF_BOUNDARY, "minInclusive is outside the value space of the base type"},
        {MINE_OUT_OF_BOUNDARY, "minExclusive is outside the value space of the base type"},
        {MAXI_OUT_OF_BOUNDARY, "maxInclusive is outside the value space of the base type"},
        {MAXE_OUT_OF_BOUNDARY, "maxExclusive is outside the value space of the base type"},
        {INVALID_MIN_I, "Invalid minInclusive"},
        {INVALID_MIN_E, "Invalid minExclusive"},
        {INVALID_MAX_I, "Invalid maxInclusive"},
        {INVALID_MAX_E, "Invalid maxExclusive"},
        {INVALID_ENUM, "Invalid enumeration value: {0}"},
        {ENUM_NOT_EQUAL_LENGTH, "enumeration value {0} does not have the given length"},
        {ENUM_SHORTER_THAN_LENGTH, "enumeration value {0} is shorter than minLength"},
        {ENUM_LONGER_THAN_LENGTH, "enumeration value {0} is longer than maxLength"},
        {ENUM_INVALID_TOTAL_DIGIT, "enumeration value {0} has more digits than totalDigits allows"},
        {ENUM_INVALID_FRACTION_DIGIT, "enumeration value {0} has more fraction digits than fractionDigits allows"},
        {INVALID_ENUM_OUT_OF_RANGE, "enumeration value {0} is out of range"},
        {INVALID_ENUM_NOT_MATCH_PATTERN, "enumeration value {0} does not match pattern(s)"},
        {LIST_ENUM_NOT_EQUAL_LENGTH, "enumeration list does not have the given length"},
        {LIST_ENUM_SHORTER_THAN_LENGTH, "enumeration list is shorter than minLength"},
        {LIST_ENUM_LONGER_THAN_LENGTH, "enumeration list is longer than maxLength"},
        {INVALID_VALUE, "Invalid value"},
        {NOT_MATCH_PATTERN_MSG, "Value does not match pattern(s)"},
        {NO_MATCH_CHOICE, "Value does not match enumeration"},
        {NOT_EQUAL_LENGTH, "Value does not have the given length"},
        {SHORTER_THAN_LENGTH, "Value is shorter than minLength"},
        {LONGER_THAN_LENGTH, "Value is longer than maxLength"},
        {EXCEEDS_TOTAL_DIGIT, "Value has more digits than totalDigits allows"},
        {EXCEEDS_FRACTION_DIGIT, "Value has more fraction digits than fractionDigits allows"},
        {LESS_THAN_MIN_I, "Value is less than minInclusive"},
        {LESS_THAN_MIN_E, "Value is not greater than minExclusive"},
        {GREATER_THAN_MAX_I, "Value is greater than maxInclusive"},
        {GREATER_THAN_MAX_E, "Value is not less than maxExclusive"},
        {YEAR_ZERO_NOT_ALLOWED, "Year 0000 is not allowed"},
        {LIST_NO_DATATYPE_DEFINATION_MSG, "List has no item type"},
    };

    /**
     * Returns the static table itself, not a copy, so every instance hands out the same rows.
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Returns 82 for every instance, whatever the locale or the contents.
     */
    public int getFacility() {
        return 82;
    }
}
