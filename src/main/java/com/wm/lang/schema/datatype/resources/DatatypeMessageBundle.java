/*
 * Gives the texts of the legacy datatype messages, keyed by code. Each public constant turns one
 * code into its String key, and the static contents table pairs each key with its English text.
 * getContents hands that table to the B2BListResourceBundle base. The 101 codes run without gaps
 * from 9701 to 9801, one per constant, and the table's rows list them in the same order as the
 * constants.
 */
package com.wm.lang.schema.datatype.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * The messages of the simple datatypes of the 1999 and 2000 XML Schema drafts.
 * Each key is the decimal text of its code; {n} marks where a message argument goes.
 */
public class DatatypeMessageBundle extends B2BListResourceBundle {

    /**
     * Precision and scale come first. INVALID_* keys are for a facet value that is not a proper
     * number; *_OUT_OF_BOUNDARY keys are for a value that goes past what the base type allows.
     * String.valueOf makes each key text, so INVALID_PRECISION is the String "9701", and a lookup
     * has to use that text rather than the int 9701.
     */
    public static final String INVALID_PRECISION = String.valueOf(9701);
    public static final String PRECISION_OUT_OF_BOUNDARY = String.valueOf(9702);
    public static final String INVALID_SCALE = String.valueOf(9703);
    public static final String SCALE_OUT_OF_BOUNDARY = String.valueOf(9704);
    /**
     * Length, minLength and maxLength follow the same INVALID / OUT_OF_BOUNDARY pairing, with
     * codes 9705 to 9710, each INVALID key just before its OUT_OF_BOUNDARY key.
     */
    public static final String INVALID_LENGTH = String.valueOf(9705);
    public static final String LENGTH_OUT_OF_BOUNDARY = String.valueOf(9706);
    public static final String INVALID_MIN_LENGTH = String.valueOf(9707);
    public static final String MIN_LENGTH_OUT_OF_BOUNDARY = String.valueOf(9708);
    public static final String INVALID_MAX_LENGTH = String.valueOf(9709);
    public static final String MAX_LENGTH_OUT_OF_BOUNDARY = String.valueOf(9710);
    /**
     * Encoding and the four bound facets have only an OUT_OF_BOUNDARY key in this run. Their
     * INVALID_* keys come later, from INVALID_MIN_I ("9756") on.
     */
    public static final String ENCODING_OUT_OF_BOUNDARY = String.valueOf(9711);
    public static final String MAXI_OUT_OF_BOUNDARY = String.valueOf(9712);
    public static final String MINI_OUT_OF_BOUNDARY = String.valueOf(9713);
    public static final String MAXE_OUT_OF_BOUNDARY = String.valueOf(9714);
    public static final String MINE_OUT_OF_BOUNDARY = String.valueOf(9715);
    /**
     * Duration and period facets use the same INVALID / OUT_OF_BOUNDARY pairing as precision and
     * length, with codes 9716 to 9719.
     */
    public static final String INVALID_DURATION = String.valueOf(9716);
    public static final String DURATION_OUT_OF_BOUNDARY = String.valueOf(9717);
    public static final String INVALID_PERIOD = String.valueOf(9718);
    public static final String PERIOD_OUT_OF_BOUNDARY = String.valueOf(9719);
    public static final String ENUM_OUT_OF_BOUNDARY = String.valueOf(9720);
    /**
     * NOT_MATCH_PATTERN_MSG ("9721") has no argument, while NOT_MATCH_PATTERN ("9723") takes the
     * rejected duration literal as {0}. The two names differ only by a suffix, so choose by
     * whether the message should echo the value.
     */
    public static final String NOT_MATCH_PATTERN_MSG = String.valueOf(9721);
    public static final String INVALID_REGEX = String.valueOf(9722);
    public static final String NOT_MATCH_PATTERN = String.valueOf(9723);
    /**
     * The TIMEDURATION_MSG keys say where a duration literal leaves the P, years, months, days, T,
     * hours, minutes, seconds order, or has a missing or non-integer number. The number in a name
     * is neither its code nor its position: TIMEDURATION_MSG033 is "9727", between MSG006 ("9726")
     * and MSG012 ("9728").
     */
    public static final String TIMEDURATION_MSG005 = String.valueOf(9724);
    public static final String INVALID_FORMAT = String.valueOf(9725);
    public static final String TIMEDURATION_MSG006 = String.valueOf(9726);
    public static final String TIMEDURATION_MSG033 = String.valueOf(9727);
    public static final String TIMEDURATION_MSG012 = String.valueOf(9728);
    public static final String TIMEDURATION_MSG013 = String.valueOf(9729);
    public static final String TIMEDURATION_MSG014 = String.valueOf(9730);
    public static final String TIMEDURATION_MSG015 = String.valueOf(9731);
    public static final String TIMEDURATION_MSG016 = String.valueOf(9732);
    public static final String TIMEDURATION_MSG017 = String.valueOf(9733);
    public static final String TIMEDURATION_MSG018 = String.valueOf(9734);
    public static final String TIMEDURATION_MSG019 = String.valueOf(9735);
    public static final String TIMEDURATION_MSG020 = String.valueOf(9736);
    public static final String TIMEDURATION_MSG021 = String.valueOf(9737);
    public static final String TIMEDURATION_MSG022 = String.valueOf(9738);
    public static final String TIMEDURATION_MSG023 = String.valueOf(9739);
    public static final String TIMEDURATION_MSG024 = String.valueOf(9740);
    public static final String TIMEDURATION_MSG025 = String.valueOf(9741);
    public static final String TIMEDURATION_MSG026 = String.valueOf(9742);
    public static final String TIMEDURATION_MSG027 = String.valueOf(9743);
    public static final String TIMEDURATION_MSG028 = String.valueOf(9744);
    public static final String TIMEDURATION_MSG029 = String.valueOf(9745);
    public static final String TIMEDURATION_MSG030 = String.valueOf(9746);
    public static final String TIMEDURATION_MSG031 = String.valueOf(9747);
    public static final String TIMEDURATION_MSG032 = String.valueOf(9748);
    /**
     * Codes 9749 to 9755 report facets that conflict with each other rather than with the base
     * type. The ENUM_* keys among them take the offending enumeration value as {0}.
     */
    public static final String NOT_BOTH_FIX_AND_VAR = String.valueOf(9749);
    public static final String MAXLENGTH_LESS_THAN_MIN = String.valueOf(9750);
    public static final String HEX_OR_BASE = String.valueOf(9751);
    public static final String ENUM_NOT_EQUAL_LENGTH = String.valueOf(9752);
    public static final String ENUM_SHORTER_THAN_LENGTH = String.valueOf(9753);
    public static final String ENUM_LONGER_THAN_LENGTH = String.valueOf(9754);
    public static final String ENUM_NOT_MATCH_PATTERN = String.valueOf(9755);
    /**
     * Keys for lower and upper bounds: a bound that cannot be read, an inclusive and an exclusive
     * bound given together, and, from 9762, bounds that cross. For example, maxInclusive 5 with
     * minExclusive 5 fits MAXI_LESS_THAN_MINE, whose text says "not greater than" because an
     * exclusive lower bound of 5 leaves 5 itself outside the range.
     */
    public static final String INVALID_MIN_I = String.valueOf(9756);
    public static final String NOT_BOTH_MINI_AND_MINE = String.valueOf(9757);
    public static final String INVALID_MIN_E = String.valueOf(9758);
    public static final String INVALID_MAX_I = String.valueOf(9759);
    public static final String NOT_BOTH_MAXI_AND_MAXE = String.valueOf(9760);
    public static final String INVALID_MAX_E = String.valueOf(9761);
    public static final String MAXI_LESS_THAN_MINI = String.valueOf(9762);
    public static final String MAXI_LESS_THAN_MINE = String.valueOf(9763);
    public static final String MAXE_LESS_THAN_MINI = String.valueOf(9764);
    public static final String MAXE_LESS_THAN_MINE = String.valueOf(9765);
    /**
     * Codes 9766 to 9773 check a bound's digits against the scale and precision facets. The scale
     * keys run min before max, but the precision keys run MAX_I, MIN_I, MAX_E, MIN_E, so pick them
     * by name, not by neighbouring code.
     */
    public static final String EXCEEDS_SCALE_MIN_I = String.valueOf(9766);
    public static final String EXCEEDS_SCALE_MIN_E = String.valueOf(9767);
    public static final String EXCEEDS_SCALE_MAX_I = String.valueOf(9768);
    public static final String EXCEEDS_SCALE_MAX_E = String.valueOf(9769);
    public static final String EXCEEDS_PRECISION_MAX_I = String.valueOf(9770);
    public static final String EXCEEDS_PRECISION_MIN_I = String.valueOf(9771);
    public static final String EXCEEDS_PRECISION_MAX_E = String.valueOf(9772);
    public static final String EXCEEDS_PRECISION_MIN_E = String.valueOf(9773);
    /**
     * Enumeration keys from 9774 to 9777 take the rejected value as {0}. The LIST_ENUM keys that
     * follow take no argument and report the length of a whole enumeration list.
     */
    public static final String INVALID_ENUM = String.valueOf(9774);
    public static final String INVALID_ENUM_NOT_CONFORM_TYPE = String.valueOf(9775);
    public static final String INVALID_ENUM_OUT_OF_RANGE = String.valueOf(9776);
    public static final String INVALID_ENUM_NOT_MATCH_PATTERN = String.valueOf(9777);
    public static final String LIST_ENUM_NOT_EQUAL_LENGTH = String.valueOf(9778);
    public static final String LIST_ENUM_SHORTER_THAN_LENGTH = String.valueOf(9779);
    public static final String LIST_ENUM_LONGER_THAN_LENGTH = String.valueOf(9780);
    /**
     * The *_WITH_SUB keys carry a {0} argument, unlike INVALID_MIN_I, INVALID_MIN_E, INVALID_MAX_I
     * and INVALID_MAX_E earlier, whose texts have no placeholder.
     */
    public static final String INVALID_MIN_I_WITH_SUB = String.valueOf(9781);
    public static final String INVALID_MIN_E_WITH_SUB = String.valueOf(9782);
    public static final String INVALID_MAX_I_WITH_SUB = String.valueOf(9783);
    public static final String INVALID_MAX_E_WITH_SUB = String.valueOf(9784);
    public static final String DURATION_INVALID_ENUM = String.valueOf(9785);
    /**
     * The REAL_ keys speak of minimum and maximum rather than the inclusive and exclusive facet
     * names. The two OUT_OF_RANGE keys take the offending bound as {0}.
     */
    public static final String REAL_MIN_OUT_OF_RANGE = String.valueOf(9786);
    public static final String REAL_INVALID_MIN = String.valueOf(9787);
    public static final String REAL_MAX_OUT_OF_RANGE = String.valueOf(9788);
    public static final String REAL_INVALID_MAX = String.valueOf(9789);
    public static final String REAL_MAX_LESS_THAN_MIN = String.valueOf(9790);
    /**
     * Codes from 9791 judge a literal being validated, not a facet being defined. For example, a
     * value shorter than minLength maps to SHORTER_THAN_LENGTH ("9795"), while an enumeration
     * value shorter than minLength maps to ENUM_SHORTER_THAN_LENGTH ("9753").
     */
    public static final String INVALID_VALUE = String.valueOf(9791);
    public static final String INVALID_CHAR = String.valueOf(9792);
    public static final String NO_MATCH_CHOICE = String.valueOf(9793);
    public static final String NOT_EQUAL_LENGTH = String.valueOf(9794);
    public static final String SHORTER_THAN_LENGTH = String.valueOf(9795);
    public static final String LONGER_THAN_LENGTH = String.valueOf(9796);
    public static final String LESS_THAN_MIN = String.valueOf(9797);
    public static final String GREATER_THAN_MAX = String.valueOf(9798);
    public static final String VALUE_EXCEED_PRECISION = String.valueOf(9799);
    public static final String VALUE_EXCEED_SCALE = String.valueOf(9800);
    /**
     * 9801 is the last code in use. A new constant needs an unused code and its own row in
     * contents, or there is no text for it in this bundle.
     */
    public static final String LIST_NO_DATATYPE_DEFINATION_MSG = String.valueOf(9801);

    /**
     * Each row is {key, text} and uses the constant, never a literal code, so a key and its text
     * cannot drift apart. Some texts are repeated under different keys: "9740" and "9742", "9755"
     * and "9777", "9774" and "9785". Changing one of those rows leaves its twin unchanged. Rows
     * whose text holds {0} need one argument when they are formatted.
     */
    static final Object[][] contents = {
        {INVALID_PRECISION, "Invalid precision: must be a positive integer"},
        {PRECISION_OUT_OF_BOUNDARY, "precision exceeds the precision of the base type"},
        {INVALID_SCALE, "Invalid scale: must be a non-negative integer"},
        {SCALE_OUT_OF_BOUNDARY, "scale exceeds the scale of the base type"},
        {INVALID_LENGTH, "Invalid length: must be a non-negative integer"},
        {LENGTH_OUT_OF_BOUNDARY, "length is outside the range allowed by the base type"},
        {INVALID_MIN_LENGTH, "Invalid minLength: must be a non-negative integer"},
        {MIN_LENGTH_OUT_OF_BOUNDARY, "minLength is outside the range allowed by the base type"},
        {INVALID_MAX_LENGTH, "Invalid maxLength: must be a non-negative integer"},
        {MAX_LENGTH_OUT_OF_BOUNDARY, "maxLength is outside the range allowed by the base type"},
        {ENCODING_OUT_OF_BOUNDARY, "encoding differs from the encoding of the base type"},
        {MAXI_OUT_OF_BOUNDARY, "maxInclusive is outside the value space of the base type"},
        {MINI_OUT_OF_BOUNDARY, "minInclusive is outside the value space of the base type"},
        {MAXE_OUT_OF_BOUNDARY, "maxExclusive is outside the value space of the base type"},
        {MINE_OUT_OF_BOUNDARY, "minExclusive is outside the value space of the base type"},
        {INVALID_DURATION, "Invalid duration"},
        {DURATION_OUT_OF_BOUNDARY, "duration is outside the range allowed by the base type"},
        {INVALID_PERIOD, "Invalid period"},
        {PERIOD_OUT_OF_BOUNDARY, "period is outside the range allowed by the base type"},
        {ENUM_OUT_OF_BOUNDARY, "enumeration value is not valid for the base type"},
        {NOT_MATCH_PATTERN_MSG, "Value does not match pattern(s)"},
        {INVALID_REGEX, "Invalid pattern (regular expression): {0}"},
        {NOT_MATCH_PATTERN, "{0} does not match the pattern of an ISO 8601 duration"},
        {TIMEDURATION_MSG005, "Duration must start with P"},
        {INVALID_FORMAT, "Invalid format"},
        {TIMEDURATION_MSG006, "Years (Y) must come before months (M)"},
        {TIMEDURATION_MSG033, "Duration must not end with T"},
        {TIMEDURATION_MSG012, "Hours (H) must follow the time separator T"},
        {TIMEDURATION_MSG013, "Hours (H) must come before minutes (M)"},
        {TIMEDURATION_MSG014, "Seconds (S) must follow the time separator T"},
        {TIMEDURATION_MSG015, "Hours (H) must come before seconds (S)"},
        {TIMEDURATION_MSG016, "Minutes (M) must come before seconds (S)"},
        {TIMEDURATION_MSG017, "Hours (H) need the time separator T"},
        {TIMEDURATION_MSG018, "Seconds (S) need the time separator T"},
        {TIMEDURATION_MSG019, "Minutes (M) need the time separator T"},
        {TIMEDURATION_MSG020, "Years (Y) have no number"},
        {TIMEDURATION_MSG021, "Years (Y) must be an integer"},
        {TIMEDURATION_MSG022, "Months (M) have no number"},
        {TIMEDURATION_MSG023, "Months (M) must be an integer"},
        {TIMEDURATION_MSG024, "Days (D) have no number"},
        {TIMEDURATION_MSG025, "Days (D) must be an integer"},
        {TIMEDURATION_MSG026, "Days (D) have no number"},
        {TIMEDURATION_MSG027, "Hours (H) or minutes (M) have no number"},
        {TIMEDURATION_MSG028, "Hours (H) must be an integer"},
        {TIMEDURATION_MSG029, "Minutes (M) have no number"},
        {TIMEDURATION_MSG030, "Minutes (M) must be an integer"},
        {TIMEDURATION_MSG031, "Seconds (S) have no number"},
        {TIMEDURATION_MSG032, "Seconds (S) must be a number"},
        {NOT_BOTH_FIX_AND_VAR, "length cannot be used together with minLength or maxLength"},
        {MAXLENGTH_LESS_THAN_MIN, "maxLength is less than minLength"},
        {HEX_OR_BASE, "encoding must be hex or base64"},
        {ENUM_NOT_EQUAL_LENGTH, "enumeration value {0} does not have the given length"},
        {ENUM_SHORTER_THAN_LENGTH, "enumeration value {0} is shorter than minLength"},
        {ENUM_LONGER_THAN_LENGTH, "enumeration value {0} is longer than maxLength"},
        {ENUM_NOT_MATCH_PATTERN, "enumeration value {0} does not match pattern(s)"},
        {INVALID_MIN_I, "Invalid minInclusive"},
        {NOT_BOTH_MINI_AND_MINE, "minInclusive and minExclusive cannot both be used"},
        {INVALID_MIN_E, "Invalid minExclusive"},
        {INVALID_MAX_I, "Invalid maxInclusive"},
        {NOT_BOTH_MAXI_AND_MAXE, "maxInclusive and maxExclusive cannot both be used"},
        {INVALID_MAX_E, "Invalid maxExclusive"},
        {MAXI_LESS_THAN_MINI, "maxInclusive is less than minInclusive"},
        {MAXI_LESS_THAN_MINE, "maxInclusive is not greater than minExclusive"},
        {MAXE_LESS_THAN_MINI, "maxExclusive is not greater than minInclusive"},
        {MAXE_LESS_THAN_MINE, "maxExclusive is not greater than minExclusive"},
        {EXCEEDS_SCALE_MIN_I, "minInclusive has more fraction digits than scale allows"},
        {EXCEEDS_SCALE_MIN_E, "minExclusive has more fraction digits than scale allows"},
        {EXCEEDS_SCALE_MAX_I, "maxInclusive has more fraction digits than scale allows"},
        {EXCEEDS_SCALE_MAX_E, "maxExclusive has more fraction digits than scale allows"},
        {EXCEEDS_PRECISION_MAX_I, "maxInclusive has more digits than precision allows"},
        {EXCEEDS_PRECISION_MIN_I, "minInclusive has more digits than precision allows"},
        {EXCEEDS_PRECISION_MAX_E, "maxExclusive has more digits than precision allows"},
        {EXCEEDS_PRECISION_MIN_E, "minExclusive has more digits than precision allows"},
        {INVALID_ENUM, "Invalid enumeration value: {0}"},
        {INVALID_ENUM_NOT_CONFORM_TYPE, "enumeration value {0} is not a value of this type"},
        {INVALID_ENUM_OUT_OF_RANGE, "enumeration value {0} is out of range"},
        {INVALID_ENUM_NOT_MATCH_PATTERN, "enumeration value {0} does not match pattern(s)"},
        {LIST_ENUM_NOT_EQUAL_LENGTH, "enumeration list does not have the given length"},
        {LIST_ENUM_SHORTER_THAN_LENGTH, "enumeration list is shorter than minLength"},
        {LIST_ENUM_LONGER_THAN_LENGTH, "enumeration list is longer than maxLength"},
        {INVALID_MIN_I_WITH_SUB, "Invalid minInclusive: {0}"},
        {INVALID_MIN_E_WITH_SUB, "Invalid minExclusive: {0}"},
        {INVALID_MAX_I_WITH_SUB, "Invalid maxInclusive: {0}"},
        {INVALID_MAX_E_WITH_SUB, "Invalid maxExclusive: {0}"},
        {DURATION_INVALID_ENUM, "Invalid enumeration value: {0}"},
        {REAL_MIN_OUT_OF_RANGE, "minimum is out of range: {0}"},
        {REAL_INVALID_MIN, "Invalid minimum"},
        {REAL_MAX_OUT_OF_RANGE, "maximum is out of range: {0}"},
        {REAL_INVALID_MAX, "Invalid maximum"},
        {REAL_MAX_LESS_THAN_MIN, "maximum is less than minimum"},
        {INVALID_VALUE, "Invalid value"},
        {INVALID_CHAR, "Invalid character"},
        {NO_MATCH_CHOICE, "Value does not match enumeration"},
        {NOT_EQUAL_LENGTH, "Value does not have the given length"},
        {SHORTER_THAN_LENGTH, "Value is shorter than minLength"},
        {LONGER_THAN_LENGTH, "Value is longer than maxLength"},
        {LESS_THAN_MIN, "Value is less than the minimum"},
        {GREATER_THAN_MAX, "Value is greater than the maximum"},
        {VALUE_EXCEED_PRECISION, "Value has more digits than precision allows"},
        {VALUE_EXCEED_SCALE, "Value has more fraction digits than scale allows"},
        {LIST_NO_DATATYPE_DEFINATION_MSG, "List has no item type"},
    };

    /**
     * Returns the same static array on every call, not a copy. A change made to a row through it
     * is seen by every instance of this bundle.
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Returns the constant 82 on every call, whatever the instance's state. No field or argument
     * affects it.
     */
    public int getFacility() {
        return 82;
    }
}
