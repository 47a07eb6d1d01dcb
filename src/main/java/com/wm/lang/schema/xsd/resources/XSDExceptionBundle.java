package com.wm.lang.schema.xsd.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * The errors of reading the documents of a schema.
 * Each key is the decimal text of its code; {n} marks where a message argument goes.
 */
public class XSDExceptionBundle extends B2BListResourceBundle {

    public static final String FILE_NOT_FOUND = String.valueOf(9301);
    public static final String UNABLE_TO_PARSE = String.valueOf(9302);
    public static final String NOT_A_VALID_SCHEMA = String.valueOf(9303);
    public static final String FUTURE_SUPPORT_REDEFINE = String.valueOf(9304);

    static final Object[][] contents = {
        {FILE_NOT_FOUND, "Schema document not found: {0}"},
        {UNABLE_TO_PARSE, "Unable to parse the schema document {0}"},
        {NOT_A_VALID_SCHEMA, "{0} is not a schema document"},
        {FUTURE_SUPPORT_REDEFINE, "redefine is not supported: {0}"},
    };

    public Object[][] getContents() {
        return contents;
    }

    public int getFacility() {
        return 82;
    }
}
