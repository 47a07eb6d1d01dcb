/*
 * Supplies the message texts for flow execution and flow-map errors. Each public constant is the
 * decimal string of a code from 9001 to 9027, and the contents table pairs every one of those 27
 * keys with exactly one text. The rows appear in a different order from the declarations. Texts
 * containing {0}, {1} or {2} hold placeholders filled by position from arguments the caller
 * passes; the others are fixed.
 */
package com.wm.lang.flow.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Exception Bundle for FlowExceptionBundle
 *
 */

public class FlowExceptionBundle extends B2BListResourceBundle
{
    public static final String NO_ANCESTOR          = String.valueOf(9001);
    public static final String NO_COMPLEX_GET       = String.valueOf(9002);
    public static final String NO_COMPLEX_PUT       = String.valueOf(9003);
    public static final String NO_COMPLEX_DELETE    = String.valueOf(9004);
    /**
     * In both the input and output validation messages, {0} is the service name and {1} is the
     * text of the validation failure.
     */
    public static final String FAILED_INPUT_VALIDATION  = String.valueOf(9005);
    public static final String FAILED_OUTPUT_VALIDATION = String.valueOf(9006);
    public static final String NO_INPUT_VALIDATOR   = String.valueOf(9007);
    public static final String NO_OUTPUT_VALIDATOR  = String.valueOf(9008);
    public static final String NO_PROP_SWITCH       = String.valueOf(9009);
    /**
     * This text uses its arguments in reverse order: {2} is the invoking service, {1} is the
     * unknown service and {0} is the location. A caller therefore passes the location first and
     * the invoking service last.
     */
    public static final String BAD_PROP_SERVICE     = String.valueOf(9010);
    public static final String NO_PROP_IN_ARRAY     = String.valueOf(9011);
    public static final String INVALID_SWITCH_LABEL = String.valueOf(9012) ;

    /**
     * TIMEOUT takes one argument, the location named after "Timeout at".
     */
    public static final String TIMEOUT              = String.valueOf(9013) ;

    /**
     * BAD_LABEL takes the exit element's name as {0} and the label that was not found as {1}.
     */
    public static final String BAD_SCOPE            = String.valueOf(9014);
    public static final String BAD_LABEL            = String.valueOf(9015);
    public static final String BAD_SCOPE_PATH       = String.valueOf(9016);

    public static final String ILLEGAL_PATH         = String.valueOf(9017);
    public static final String CANT_COPY_PATH       = String.valueOf(9018);
    public static final String BAD_COPY             = String.valueOf(9019);
    public static final String NULL_FLOWMAP         = String.valueOf(9020);
    public static final String PATH_USED            = String.valueOf(9021);
    public static final String DATA_TYPE_NOT_MATCH  = String.valueOf(9022);
    /**
     * UNLABELED maps to the plain word unlabeled rather than to an error text.
     */
    public static final String UNLABELED            = String.valueOf(9023);
    /**
     * CANNOT_COPY takes the source path as {0} and the target path as {1}, while CANT_COPY_PATH
     * above takes only the path that has been used.
     */
    public static final String CANNOT_COPY          = String.valueOf(9024);
    public static final String INVALID_SOURCE_PATH  = String.valueOf(9025);
    public static final String INVALID_TARGET_PATH  = String.valueOf(9026);
    /**
     * TRANSFORMER_LOOP_ERR puts the location of the error in {0}.
     */
    public static final String TRANSFORMER_LOOP_ERR = String.valueOf(9027);


    // -- These are the contents of the bundle ---------------------------------
    static final Object[][] contents =
    {
        { FAILED_INPUT_VALIDATION ,
            "Input validation for service ''{0}'' failed: ''{1}''" },

        { FAILED_OUTPUT_VALIDATION,
            "Output validation for service ''{0}'' failed: ''{1}''" },

        { NO_INPUT_VALIDATOR,
            "Failure creating input validator for ''{0}''" },

        { NO_OUTPUT_VALIDATOR,
            "Failure creating output validator for ''{0}''" },

        { NO_ANCESTOR,
            "FlowExit ''{0}'' -- no valid ancestor to exit from $loop" },

        { NO_COMPLEX_GET,
            "get: complex path is not supported" },

        { NO_COMPLEX_PUT,
            "put: complex path is not supported" },

        { NO_COMPLEX_DELETE,
            "delete: complex path is not supported" },

        { NO_PROP_SWITCH,
            "Missing required property 'switch' at ''{0}''" },

        { BAD_PROP_SERVICE,
            "Service ''{2}'' invoking unknown service ''{1}'' at ''{0}''. " +
            "The service may have been renamed, moved or disabled." },

        { NO_PROP_IN_ARRAY,
            "Missing required property 'in-array' at ''{0}''" },

        { INVALID_SWITCH_LABEL,
            "Cannot define 'switch' and use label conditions at ''{0}''" },
        
        { TIMEOUT,
            "Timeout at ''{0}''" },

        { BAD_SCOPE,
            "Scope ''{0}'' not found or invalid " },

        { BAD_LABEL,
            "FlowExit ''{0}'' - label not found: ''{1}''" },

        { BAD_SCOPE_PATH,
            "Invalid scope path" },

        { ILLEGAL_PATH,
            "(1) Illegal path from: ''{0}''" },

        { CANT_COPY_PATH,
            "The path has been used: {0}" },

        { BAD_COPY,
            "More than one copy into the path with different common parent(s)." },

        { NULL_FLOWMAP,
            "FlowMap is null" },

        { PATH_USED,
            "The path is used." },

        { DATA_TYPE_NOT_MATCH,
            "Data type does not match the path." },

        { UNLABELED,
            "unlabeled" },

        { CANNOT_COPY,
            "Cannot make the copy from: {0} to: {1}" },

        { INVALID_SOURCE_PATH, 
        	"Invalid source path." },

        { INVALID_TARGET_PATH, 
            "Invalid target path." },

        { TRANSFORMER_LOOP_ERR,
            "Error at {0} - Transformers cannot loop over list elements" }

    };

    /**
     * Returns the shared static table itself rather than a copy, so callers must not write into
     * it.
     */
    public Object [][] getContents() {
        return contents;
    }

    /**
     * Reports facility 49, the value all three bundles in this package return.
     */
    public int getFacility()
    {
        return 49;
    }
}
