/*
 * Maps client error codes to English message templates. Each public constant holds a numeric code
 * as a decimal string, and contents pairs each of those keys with its text, some with {0} or {1}
 * slots for values supplied when the message is built. getContents exposes that table to the
 * B2BListResourceBundle base, and getFacility supplies a fixed facility number, so callers only
 * pass one of the key constants to reach a message.
 */
package com.wm.app.b2b.util.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Error messages for client classes, keyed by error code.
 */
public class ClientExceptionBundle extends B2BListResourceBundle
{
    /**
     * Codes run one after another from 9101 to 9136, one per constant, so
     * CREATE_REGION_BIND_REGION_1 holds "9101". String.valueOf makes each key a runtime value
     * rather than a compile-time constant, so other classes read it from this class instead of
     * copying the literal into their own code.
     */
    public static final String CREATE_REGION_BIND_REGION_1 = String.valueOf(9101);
    public static final String CREATE_REGION_BIND_REGION_2 = String.valueOf(9102);
    public static final String CREATE_REGION_BIND_REGION_3 = String.valueOf(9103);
    public static final String CREATE_REGION_BIND_REGION_4 = String.valueOf(9104);
    public static final String CREATE_REGION_BIND_REGION_5 = String.valueOf(9105);
    public static final String CREATE_REGION_BIND_REGION_6 = String.valueOf(9106);
    public static final String CREATE_REGION_BIND_REGION_7 = String.valueOf(9107);
    public static final String CREATE_REGION_BIND_REGION_8 = String.valueOf(9108);
    public static final String CREATE_REGION_BIND_REGION_9 = String.valueOf(9109);
    public static final String CREATE_REGIONS_BIND_FROM_PIPE_1 = String.valueOf(9110);
    public static final String CREATE_REGIONS_BIND_FROM_PIPE_2 = String.valueOf(9111);
    public static final String CREATE_REGIONS_BIND_FROM_PIPE_3 = String.valueOf(9112);
    public static final String CREATE_REGIONS_BIND_FROM_PIPE_4 = String.valueOf(9113);
    public static final String CREATE_REGIONS_BIND_FROM_PIPE_5 = String.valueOf(9114);
    /**
     * Some codes share the same text under different keys. For example, NODE_PARAM_WRONG_TYPE
     * (9116) and QUERYDOC_NODE_PARAM_BAD (9131) both read "node parameter of incorrect type", so
     * only the code tells which check failed.
     */
    public static final String NODE_PARAM_NULL = String.valueOf(9115);
    public static final String NODE_PARAM_WRONG_TYPE = String.valueOf(9116);
    public static final String BIND_PIPE_ERROR = String.valueOf(9117);
    public static final String RESULT_FIELD_NULL = String.valueOf(9118);
    public static final String QUERY_FIELD_NULL = String.valueOf(9119);
    public static final String GEN_QUERY_TYPE_PARAM_NULL = String.valueOf(9120);
    public static final String GEN_QUERY_NODE_NULL = String.valueOf(9121);
    public static final String GEN_QUERY_IDENTITY_PARAM_NULL = String.valueOf(9122);
    public static final String GEN_QUERY_BIND_FAILED = String.valueOf(9123);
    public static final String GEN_QUERY_IDATA_NOT_SUP = String.valueOf(9124);
    public static final String GEN_QUERY_IDENTITY_UNK_TYPE = String.valueOf(9125);
    public static final String GEN_QUERY_UNK_NODE_ID = String.valueOf(9126);
    public static final String QUERYDOC_PIPE_NULL = String.valueOf(9127);
    public static final String QUERYDOC_FIELD_NULL = String.valueOf(9128);
    public static final String QUERYDOC_FIELD_NAME_NULL = String.valueOf(9129);
    public static final String QUERYDOC_REF_NODE_NULL = String.valueOf(9130);
    public static final String QUERYDOC_NODE_PARAM_BAD = String.valueOf(9131);
    public static final String QUERYDOC_TYPE_NULL = String.valueOf(9132);
    public static final String QUERYDOC_IDENT_UNK_TYPE = String.valueOf(9133);
    /**
     * KEYINFO_INVALID_KEY's text has no slot, while NODE_PARAM_BAD_TYPE and NODE_MISSING_PARAM
     * each expect a parameter name for {0}.
     */
    public static final String KEYINFO_INVALID_KEY = String.valueOf(9134);
    public static final String NODE_PARAM_BAD_TYPE = String.valueOf(9135);
    public static final String NODE_MISSING_PARAM = String.valueOf(9136);

    /**
     * There is no per-instance state to set up, because all the data lives in static fields shared
     * by every instance.
     */
    public ClientExceptionBundle()
    {
    }

    /**
     * Returns the same fixed number on every call, whatever key is being looked up.
     */
    public int getFacility()
    {
        return 62;
    }

    /**
     * Returns the shared static table itself, not a copy, so every instance and caller sees the
     * same pairs.
     */
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row is {key, template}, with {0} and {1} marking the first and second inserted values.
     * For example, CREATE_REGIONS_BIND_FROM_PIPE_2 with "start" and "r1" reads
     * "bindRegionsFromPipe start of r1 is null". This field must stay below the key constants,
     * because its initializer names them and Java rejects a static initializer that refers by
     * simple name to a field declared later.
     */
    static final Object[][] contents = {
        {CREATE_REGION_BIND_REGION_1,"start query type of field {0} is null"},
        {CREATE_REGION_BIND_REGION_2,"start query string of field {0} is null"},
        {CREATE_REGION_BIND_REGION_3,"end query type of field {0} is null"},
        {CREATE_REGION_BIND_REGION_4,"end query string of field {0} is null"},
        {CREATE_REGION_BIND_REGION_5,"node parameter is null"},
        {CREATE_REGION_BIND_REGION_6,"illegal null result of start query for region {0}"},
        {CREATE_REGION_BIND_REGION_7,"illegal null result of end query for region {0}"},
        {CREATE_REGION_BIND_REGION_8,"illegal null result for field {0}"},
        {CREATE_REGION_BIND_REGION_9,"illegal non-null result for field {0}"},
        {CREATE_REGIONS_BIND_FROM_PIPE_1,"bindRegionsFromPipe pipe is null"},
        {CREATE_REGIONS_BIND_FROM_PIPE_2,"bindRegionsFromPipe {0} of {1} is null"},
        {CREATE_REGIONS_BIND_FROM_PIPE_3,"name of region {0} is null"},
        {CREATE_REGIONS_BIND_FROM_PIPE_4,"CreateRegions node parameter of {0} is null"},
        {CREATE_REGIONS_BIND_FROM_PIPE_5,"CreateRegions node parameter of incorrect type"},
        {NODE_PARAM_NULL,"node parameter null when processing field {0}"},
        {NODE_PARAM_WRONG_TYPE,"node parameter of incorrect type"},
        {BIND_PIPE_ERROR,"bindFieldsFromPipe {0} of {1} is null"},
        {RESULT_FIELD_NULL,"result type of field {0} is null"},
        {QUERY_FIELD_NULL,"query type of field {0} is null"},
        {GEN_QUERY_TYPE_PARAM_NULL,"GenerateQueryStrings String queryType parameter must not be null"},
        {GEN_QUERY_NODE_NULL,"GenerateQueryStrings Node node parameter must not be null"},
        {GEN_QUERY_IDENTITY_PARAM_NULL,"GenerateQueryStrings String[] identities parameter must not be null"},
        {GEN_QUERY_BIND_FAILED,"GenerateQueryStrings bind failed"},
        {GEN_QUERY_IDATA_NOT_SUP,"GenerateQueryStrings IData node type not supported."},
        {GEN_QUERY_IDENTITY_UNK_TYPE,"identities unknown type: {0}"},
        {GEN_QUERY_UNK_NODE_ID,"GenerateQueryStrings nodeID: {0} is not in the document subtree defined by the result set of the parent field's query"},
        {QUERYDOC_PIPE_NULL,"bindFieldsFromPipe pipe is null"},
        {QUERYDOC_FIELD_NULL,"bindFieldsFromPipe {0} of {1} is null"},
        {QUERYDOC_FIELD_NAME_NULL,"field name of field {0} is null"},
        {QUERYDOC_REF_NODE_NULL,"reference node of {0} is null"},
        {QUERYDOC_NODE_PARAM_BAD,"node parameter of incorrect type"},
        {QUERYDOC_TYPE_NULL,"query type of field {0} is null"},
        {QUERYDOC_IDENT_UNK_TYPE,"identities unknown type for field"},
        {KEYINFO_INVALID_KEY,"Invalid key"},
        {NODE_MISSING_PARAM,"Parameter {0} is missing"},
        {NODE_PARAM_BAD_TYPE,"Parameter {0} is of incorrect type"},
    };
}
