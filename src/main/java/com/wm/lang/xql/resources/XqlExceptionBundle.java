/*
 * Holds the English texts of the XQL parser and evaluator messages as a two-column table of key
 * and text, returned whole by getContents, with a fixed facility code from getFacility. Each
 * public constant turns a message number into its decimal string, so MSG_TYPE_UNAVAILABLE is
 * "9001" and XQ_UNKOWN_TYPE is "9098". The same constants fill the first column of the table,
 * which keeps every key and its row in step. A new message needs both a constant and a row that
 * uses that constant; a constant without a row has no text in this table.
 */
package com.wm.lang.xql.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the XQL parser and evaluator. Keys are message numbers 9001 to 9098 as strings; the
 * texts insert their arguments at {0} and {1}.
 */
public class XqlExceptionBundle extends B2BListResourceBundle
{
    /**
     * The numbers run from 9001 to 9098 without a gap, one per constant, 98 in all. Only the first
     * seven names carry the MSG_ prefix, but every key shares this one numbering.
     */
    public static final String MSG_TYPE_UNAVAILABLE                = String.valueOf(9001);
    public static final String MSG_TREE_UNSUPPORTED                = String.valueOf(9002);
    public static final String MSG_EMPTY_EXPRESSION                = String.valueOf(9003);
    public static final String MSG_FLOAT_DOT_ERROR                 = String.valueOf(9004);
    public static final String MSG_MISSING_RVALUE                  = String.valueOf(9005);
    public static final String MSG_TOO_MANY_RVALUES                = String.valueOf(9006);
    public static final String MSG_PATH_MISSING                    = String.valueOf(9007);
    public static final String MISSING_COMPARE_OPERATOR            = String.valueOf(9008);
    public static final String ALLOW_ONLY_RELATIVE_QUERY           = String.valueOf(9009);
    public static final String BRACET_NOT_MATCH                    = String.valueOf(9010);
    /**
     * Its text writes '')'' with doubled quotes because it has a {0} argument. In
     * java.text.MessageFormat patterns, whose {0} form these texts follow, a doubled quote prints
     * as one literal quote. With a found token of "]", the result reads Expecting ')' but found ].
     * The text for 9012 has no argument and quotes ')' singly.
     */
    public static final String PARATHE_NOT_MATCH_TOKEN             = String.valueOf(9011);
    public static final String PARATHE_NOT_MATCH_TOKEN_END         = String.valueOf(9012);
    public static final String TERM_MISSING_OR_INVALID             = String.valueOf(9013);
    public static final String TERM_MISSPLACE_OR_INVALID           = String.valueOf(9014);
    public static final String SELECT_NODE_OR_ATTRIBUTE            = String.valueOf(9015);
    public static final String SUBSCRIPT_INVALID_ARGUMENT          = String.valueOf(9016);
    public static final String UNION_SAME_TYPE                     = String.valueOf(9017);
    public static final String PQ_CONTAIN_EX_TERMS                 = String.valueOf(9018);
    public static final String PQ_INVALID_TYPE                     = String.valueOf(9019);
    public static final String RCPATH_NODE_ATTRI                   = String.valueOf(9020);
    public static final String RCPATH_ONLY_RELATIVE                = String.valueOf(9021);
    public static final String RDPATH_NODE                         = String.valueOf(9022);
    public static final String BOOLEAN_EXPECTED                    = String.valueOf(9023);
    public static final String LEFT_PARATHE_EXPECTED               = String.valueOf(9024);
    public static final String RIGHT_PARATHE_EXPECTED              = String.valueOf(9025);
    /**
     * The text puts "()" after {0}, so the caller passes the bare name: "yes" gives Invalid
     * boolean function yes(): only true() and false() are allowed.
     */
    public static final String INVALID_BOOLEAN_METHOD              = String.valueOf(9026);
    public static final String NAME_EXPECTED                       = String.valueOf(9027);
    /**
     * Three keys report an unknown name at {0}. This one covers a name that could be either kind,
     * 9029 a function only and 9030 a method only.
     */
    public static final String NAME_NOT_RECOGNIZED                 = String.valueOf(9028);
    public static final String FUNCTION_NAME_NOT_RECOGNIZED        = String.valueOf(9029);
    public static final String METHOD_NAME_NOT_RECOGNIZED          = String.valueOf(9030);
    public static final String METHOD_APPLY_TO_NODE_ATTR           = String.valueOf(9031);
    public static final String INVOKE_MISSING_PARAMETER            = String.valueOf(9032);
    public static final String INVOKE_PARATHE_MISSING              = String.valueOf(9033);
    public static final String INVOKE_TRUNCATED_INVOKE             = String.valueOf(9034);
    /**
     * As with 9026, {0} is followed by "()" in the text, so passing "count" yields Wrong number of
     * parameters for count().
     */
    public static final String INVOKE_WRONG_PARA_NUMBER            = String.valueOf(9035);
    public static final String PARATHE_TERMINATE_LIST              = String.valueOf(9036);
    public static final String COUNT_QUERY_PARA                    = String.valueOf(9037);
    public static final String DATE_INVALID_TYPE                   = String.valueOf(9038);
    /**
     * The text takes two arguments: {0} is the rejected value, printed between double quotes, and
     * {1} follows the colon. The next key puts its {1} after "at offset".
     */
    public static final String DATE_INVALID_VALUE                  = String.valueOf(9039);
    public static final String DATE_ERROR_OFFSET                   = String.valueOf(9040);
    /**
     * Like 9042 below, {0} is filled with a result type, as in the date() message above it.
     */
    public static final String FLOAT_INVALID_TYPE                  = String.valueOf(9041);
    public static final String INTEGER_INVALID_TYPE                = String.valueOf(9042);
    public static final String ELEMENT_INVALID_OR_MISSING_NAME     = String.valueOf(9043);
    /**
     * This key has no argument. The next key adds the prefix at {0}, and 9045 prints the whole
     * name between double quotes.
     */
    public static final String ELEMENT_INVALID_NAME                = String.valueOf(9044);
    public static final String ELEMENT_INCORRECT_NAME              = String.valueOf(9045);
    public static final String ELEMENT_QUOTED_STRING               = String.valueOf(9046);
    public static final String ONLY_NODE_HAS_CHILD                 = String.valueOf(9047);
    public static final String ONLY_NODE_HAS_ATTRIBUTE             = String.valueOf(9048);
    /**
     * These three mirror the element keys 9043 to 9045: no argument, then the prefix at {0}, then
     * the full name in double quotes.
     */
    public static final String INVALID_OR_MISSING_ATTRI_NAME       = String.valueOf(9049);
    public static final String INVALID_ATTRIBUTE_NAME              = String.valueOf(9050);
    public static final String INCORRECT_ATTRIBUTE_NAME            = String.valueOf(9051);
    public static final String FUNC_ATTR_QUOTED_STRING             = String.valueOf(9052);
    public static final String ID_QUOTED_STRING                    = String.valueOf(9053);
    public static final String NAME_QUOTED_STRING                  = String.valueOf(9054);
    /**
     * Kept apart from 9054: 9054 names a missing quoted string and this one an empty string.
     */
    public static final String NAME_NON_EMPTY_STRING               = String.valueOf(9055);
    public static final String NODE_RELATIVE_TO_NODE               = String.valueOf(9056);
    public static final String TEXTNODE_RELATIVE_TO_NODE           = String.valueOf(9057);
    public static final String REGION_RELATIVE_TO_NODE             = String.valueOf(9058);
    public static final String REGION_MUST_RETURN_NODE             = String.valueOf(9059);
    /**
     * This key and 9061 have no argument; they cover a start or an end matched more than once.
     */
    public static final String REGION_NO_MUPTIPLE_START            = String.valueOf(9060);
    public static final String REGION_NO_MUPTIPLE_END              = String.valueOf(9061);
    public static final String METHOD_REGEX_QUOTED_STRING          = String.valueOf(9062);
    public static final String REGEXMATCH_QUOTED_STRING            = String.valueOf(9063);
    public static final String REGEXINSENSITIVE_QUOTED_STRING      = String.valueOf(9064);
    public static final String REGEXINSENSITIVEMATCH_QUOTED_STRING = String.valueOf(9065);
    public static final String STRINGMATCH_QUOTED_STRING           = String.valueOf(9066);
    /**
     * Two arguments: {0} is the relation and {1} the type. The next key takes two types, {0} and
     * {1}.
     */
    public static final String RSPEC_RELATION_NOT_DEFINED          = String.valueOf(9067);
    public static final String RSPEC_TYPE_NOT_COMPARABLE           = String.valueOf(9068);
    public static final String TB_INVALID_NUMBER                   = String.valueOf(9069);
    /**
     * Two arguments: {0} is the missing quote character and {1} the text it should end. The two
     * keys around it take one argument each.
     */
    public static final String TB_MISSING_TERMINAL_QUOTE           = String.valueOf(9070);
    public static final String TB_UNRECOGNIZED_OPERATOR            = String.valueOf(9071);
    /**
     * The four cast keys, 9072 to 9075, each print the rejected value between double quotes at
     * {0}.
     */
    public static final String TC_NOT_CAST_TO_BOOL                 = String.valueOf(9072);
    public static final String TC_NOT_CAST_TO_FLOAT                = String.valueOf(9073);
    public static final String TC_NOT_CAST_TO_INTEGER              = String.valueOf(9074);
    public static final String TC_NOT_CAST_TO_LONG                 = String.valueOf(9075);
    /**
     * The null checks 9076 and 9077 and the unknown type 9078 take no argument. The type keys 9079
     * and 9080 insert the type at {0}.
     */
    public static final String TE_NULL_NODE_PARA                   = String.valueOf(9076);
    public static final String TE_NULL_STRING_PARA                 = String.valueOf(9077);
    public static final String TE_UNKNOWN_TYPE                     = String.valueOf(9078);
    public static final String TE_UNRECOGNIZED_TYPE                = String.valueOf(9079);
    public static final String TE_UNSUPPORTED_TYPE                 = String.valueOf(9080);
    /**
     * Takes {0}; the other IData keys, 9082 to 9084, take none.
     */
    public static final String IDATA_HAS_RECURSION                 = String.valueOf(9081);
    public static final String IDATA_ILLEGAL_CAST                  = String.valueOf(9082);
    public static final String IDATA_REGION_UNSUPPORTED            = String.valueOf(9083);
    public static final String IDATA_SOURCE_UNAVAILABLE            = String.valueOf(9084);
    public static final String NODE_PARA_NULL                      = String.valueOf(9085);
    public static final String OBJ_TYPE_UNSUPPORTED                = String.valueOf(9086);
    public static final String XQ_NODE_TREE                        = String.valueOf(9087);
    /**
     * Keys 9088 and 9090 map to the same text, as do 9089 and 9091 below, so the printed text
     * alone does not tell either pair apart.
     */
    public static final String XQ_NODE_NO_NODE                     = String.valueOf(9088);
    public static final String XQ_NODEARRAY_NO_NODE                = String.valueOf(9089);
    public static final String XQ_NODE_IDEN_NO_NODE                = String.valueOf(9090);
    public static final String XQ_NODEARRAY_IDEN_NO_NODE           = String.valueOf(9091);
    /**
     * This key and 9093 differ only in "an IData" against "IData". The two keys after them are
     * worded differently again, and 9095 takes no argument.
     */
    public static final String XQ_IDATA_NO_NODE                    = String.valueOf(9092);
    public static final String XQ_IDATAARRAY_NO_NODE               = String.valueOf(9093);
    public static final String XQ_ONLY_IDATA                       = String.valueOf(9094);
    public static final String XQ_NO_IDATA_INSTANCE                = String.valueOf(9095);
    /**
     * Like 9097, which has the same text, it takes two arguments: the query at {0} and its result
     * type at {1}.
     */
    public static final String XQ_STRING_NO_STRING                 = String.valueOf(9096);
    public static final String XQ_STRING_IDEN_NO_STRING            = String.valueOf(9097);
    /**
     * The highest number in use; no constant here uses 9099 or above.
     */
    public static final String XQ_UNKOWN_TYPE                      = String.valueOf(9098);

    /**
     * One row per constant, 98 rows, listed in the same numeric order as the constants. The array
     * is static, so every instance of the bundle shares it. Each text must hold as many
     * placeholders as the arguments its callers pass; for example, 9039, 9040, 9067, 9068, 9070,
     * 9096 and 9097 take both {0} and {1}.
     */
    static final Object[][] contents = {
        { MSG_TYPE_UNAVAILABLE, "Requested type not available" },
        { MSG_TREE_UNSUPPORTED, "Tree type not supported" },
        { MSG_EMPTY_EXPRESSION, "Expression is empty" },
        { MSG_FLOAT_DOT_ERROR, "Floating point numbers must begin with a digit" },
        { MSG_MISSING_RVALUE, "Comparison is missing its right-hand value" },
        { MSG_TOO_MANY_RVALUES, "The right-hand side of a comparison must yield a single value" },
        { MSG_PATH_MISSING, "Path expected" },
        { MISSING_COMPARE_OPERATOR, "Comparison operator expected" },
        { ALLOW_ONLY_RELATIVE_QUERY, "Only relative queries are allowed within a filter" },
        { BRACET_NOT_MATCH, "Missing ']'" },
        { PARATHE_NOT_MATCH_TOKEN, "Expecting '')'' but found {0}" },
        { PARATHE_NOT_MATCH_TOKEN_END, "Expecting ')' but the query ended" },
        { TERM_MISSING_OR_INVALID, "Query term missing" },
        { TERM_MISSPLACE_OR_INVALID, "Misplaced or invalid term {0}" },
        { SELECT_NODE_OR_ATTRIBUTE, "A filter can only be applied to nodes or attributes" },
        { SUBSCRIPT_INVALID_ARGUMENT, "Invalid subscript argument: an integer index or range is expected" },
        { UNION_SAME_TYPE, "All operands of a union must have the same result type" },
        { PQ_CONTAIN_EX_TERMS, "Query contains extra terms after its end" },
        { PQ_INVALID_TYPE, "Invalid query type {0}" },
        { RCPATH_NODE_ATTRI, "A child path can only follow a node or an attribute" },
        { RCPATH_ONLY_RELATIVE, "Only a relative path may follow '/'" },
        { RDPATH_NODE, "A descendant path can only follow a node" },
        { BOOLEAN_EXPECTED, "Boolean function true() or false() expected" },
        { LEFT_PARATHE_EXPECTED, "'(' expected" },
        { RIGHT_PARATHE_EXPECTED, "')' expected" },
        { INVALID_BOOLEAN_METHOD, "Invalid boolean function {0}(): only true() and false() are allowed" },
        { NAME_EXPECTED, "Function or method name expected" },
        { NAME_NOT_RECOGNIZED, "Function or method {0} not recognized" },
        { FUNCTION_NAME_NOT_RECOGNIZED, "Function {0} not recognized" },
        { METHOD_NAME_NOT_RECOGNIZED, "Method {0} not recognized" },
        { METHOD_APPLY_TO_NODE_ATTR, "Methods apply only to nodes and attributes" },
        { INVOKE_MISSING_PARAMETER, "Parameter missing in function or method call" },
        { INVOKE_PARATHE_MISSING, "'(' missing in function or method call" },
        { INVOKE_TRUNCATED_INVOKE, "Function or method call is truncated" },
        { INVOKE_WRONG_PARA_NUMBER, "Wrong number of parameters for {0}()" },
        { PARATHE_TERMINATE_LIST, "')' must end the parameter list" },
        { COUNT_QUERY_PARA, "count() requires a query as its parameter" },
        { DATE_INVALID_TYPE, "date() cannot take a parameter of result type {0}" },
        { DATE_INVALID_VALUE, "Invalid date value \"{0}\": {1}" },
        { DATE_ERROR_OFFSET, "Invalid date: {0} at offset {1}" },
        { FLOAT_INVALID_TYPE, "float() cannot take a parameter of result type {0}" },
        { INTEGER_INVALID_TYPE, "integer() cannot take a parameter of result type {0}" },
        { ELEMENT_INVALID_OR_MISSING_NAME, "Element name missing or invalid" },
        { ELEMENT_INVALID_NAME, "Invalid element name after prefix {0}" },
        { ELEMENT_INCORRECT_NAME, "Incorrect element name \"{0}\"" },
        { ELEMENT_QUOTED_STRING, "element() takes a quoted string" },
        { ONLY_NODE_HAS_CHILD, "Only a node can have children" },
        { ONLY_NODE_HAS_ATTRIBUTE, "Only a node can have attributes" },
        { INVALID_OR_MISSING_ATTRI_NAME, "Attribute name missing or invalid" },
        { INVALID_ATTRIBUTE_NAME, "Invalid attribute name after prefix {0}" },
        { INCORRECT_ATTRIBUTE_NAME, "Incorrect attribute name \"{0}\"" },
        { FUNC_ATTR_QUOTED_STRING, "attribute() takes a quoted string" },
        { ID_QUOTED_STRING, "id() takes a quoted string" },
        { NAME_QUOTED_STRING, "name() takes a quoted string" },
        { NAME_NON_EMPTY_STRING, "name() takes a non-empty string" },
        { NODE_RELATIVE_TO_NODE, "node() can only be applied to a node" },
        { TEXTNODE_RELATIVE_TO_NODE, "textNode() can only be applied to a node" },
        { REGION_RELATIVE_TO_NODE, "region() can only be applied to a node" },
        { REGION_MUST_RETURN_NODE, "The parameters of region() must return nodes" },
        { REGION_NO_MUPTIPLE_START, "region() matched more than one start node" },
        { REGION_NO_MUPTIPLE_END, "region() matched more than one end node" },
        { METHOD_REGEX_QUOTED_STRING, "regex() takes a quoted string" },
        { REGEXMATCH_QUOTED_STRING, "regexMatch() takes a quoted string" },
        { REGEXINSENSITIVE_QUOTED_STRING, "regexInsensitive() takes a quoted string" },
        { REGEXINSENSITIVEMATCH_QUOTED_STRING, "regexInsensitiveMatch() takes a quoted string" },
        { STRINGMATCH_QUOTED_STRING, "stringMatch() takes a quoted string" },
        { RSPEC_RELATION_NOT_DEFINED, "Relation {0} is not defined for type {1}" },
        { RSPEC_TYPE_NOT_COMPARABLE, "Type {0} cannot be compared with type {1}" },
        { TB_INVALID_NUMBER, "Invalid number {0}" },
        { TB_MISSING_TERMINAL_QUOTE, "Missing terminating {0} in {1}" },
        { TB_UNRECOGNIZED_OPERATOR, "Unrecognized operator {0}" },
        { TC_NOT_CAST_TO_BOOL, "\"{0}\" cannot be cast to a boolean" },
        { TC_NOT_CAST_TO_FLOAT, "\"{0}\" cannot be cast to a float" },
        { TC_NOT_CAST_TO_INTEGER, "\"{0}\" cannot be cast to an integer" },
        { TC_NOT_CAST_TO_LONG, "\"{0}\" cannot be cast to a long" },
        { TE_NULL_NODE_PARA, "Root node is null" },
        { TE_NULL_STRING_PARA, "Expression type is null" },
        { TE_UNKNOWN_TYPE, "Unknown expression type" },
        { TE_UNRECOGNIZED_TYPE, "Unrecognized expression type {0}" },
        { TE_UNSUPPORTED_TYPE, "Unsupported expression type {0}" },
        { IDATA_HAS_RECURSION, "IData contains itself: {0}" },
        { IDATA_ILLEGAL_CAST, "Illegal cast of an IData value" },
        { IDATA_REGION_UNSUPPORTED, "Regions are not supported on IData" },
        { IDATA_SOURCE_UNAVAILABLE, "Source markup is not available for IData" },
        { NODE_PARA_NULL, "Node parameter is null" },
        { OBJ_TYPE_UNSUPPORTED, "Object type {0} not supported" },
        { XQ_NODE_TREE, "Query {0} needs a node tree" },
        { XQ_NODE_NO_NODE, "Query {0} does not return a node" },
        { XQ_NODEARRAY_NO_NODE, "Query {0} does not return nodes" },
        { XQ_NODE_IDEN_NO_NODE, "Query {0} does not return a node" },
        { XQ_NODEARRAY_IDEN_NO_NODE, "Query {0} does not return nodes" },
        { XQ_IDATA_NO_NODE, "Query {0} does not return an IData" },
        { XQ_IDATAARRAY_NO_NODE, "Query {0} does not return IData" },
        { XQ_ONLY_IDATA, "Query {0} returns values that are not IData" },
        { XQ_NO_IDATA_INSTANCE, "Result is not an IData" },
        { XQ_STRING_NO_STRING, "Query {0} of result type {1} cannot return a string" },
        { XQ_STRING_IDEN_NO_STRING, "Query {0} of result type {1} cannot return a string" },
        { XQ_UNKOWN_TYPE, "Unknown result type" }
    };

    /**
     * Returns the shared static array itself, not a copy. A change made to a row through the
     * result would show in every instance and in every later lookup, so callers must treat the
     * array as read-only.
     */
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * The XQL facility (83).
     */
    public int getFacility()
    {
        // The same value for every message in this bundle, independent of the 9001 to 9098 key
        // numbers.
        return 83;
    }
}
